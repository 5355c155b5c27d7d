import com.sun.jna.Native;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

public class Principal extends JFrame {

	private static final String svn_id = "Exemplo Sistemas $Id: principal.java 7451 2017-12-24 10:19:48Z admin $";

	private static int PaginaAtual;

	private boolean ModificouConfiguracoes;
	
	private int Vezes;

	private static boolean DeveAtualizarLista;

	private Enviar.TEnviar InfoAberto;

	private long QuandoUltimoRemetente;
	private String UltimoRemetente;
	private String UltimaSenha;
	private long UltimoErro;

	private static boolean FlagTeste;
	private static boolean MostrarAjuda;
	private boolean DesligarSilencioso;

	private ArrayList<ArqAberto> ArquivoAberto;
	private boolean bHorarioTransmissao;
	private String UltimoDocTeste;
	private static boolean MultiplosArquivos;

	public static boolean DeveGerarArquivoResultado;

	private static String NomeArquivoResultado = "ResultadoTED.txt";
	private static String NomeArquivoResultadoCompleto;
	private ArrayList<String> NomeArquivosAbertura;
	private boolean IniciandoPrograma;
	private boolean AtualizandoComboEnviar;

	private static final int ORDEM_TIPO = 0;
	private static final int ORDEM_UF = 1;
	private static final int ORDEM_TEMP = 2;

	private static final String MULTIPLOS_ARQUIVOS = ", ...";

	private static int QualOrdem;
	private ArrayList<Integer> OrdemTipo;
	private ArrayList<Integer> OrdemUf;
	private ArrayList<Integer> OrdemTemp;
		
	private static final int COLUNA_AGENDA_SITUACAO = 3;
	private static final int COLUNA_AGENDA_PROGRESSO = 4;

	private static final int PaginaConfigurar = 0;
	private static final int PaginaEnviar = 1;
	private static final int PaginaAgenda = 2;
	private static final int PaginaComprovantes = 3;
	private static final int PaginaTestar = 4;
	private static final int PaginaSobre = 5;
	private static final int PaginaInexistente = -1;
	private static final int PaginaConfigurarAinda = -2;
	
	private static final int Livre = 0;
	private static final int EmAgenda = 1;
	private static final int TransmitindoIdentificacao = 2;
	private static final int TransmitindoAgenda = 3;
	
	public static boolean DeveDesligarMaquina;
	public static boolean DeveFecharTed;
	public static boolean PodeInterromperTx;
	public static int ModoAgenda;
	private int EstadoInterface;
	private static int LinhaAtual;
	private static int AgendamentoAtual;
	private boolean ProcuraOutroAgendamento;
	private int Tentativa;
	public boolean ModoDebugVB;
	static String NomeArquivoTransmitir;
	static String it_arq;
	static long it_dataarq;
	static long it_tamarq;
	static String it_usr;
	static String it_pwd;
	static String it_Destino;
	static boolean it_teste;
	static String it_params;
	static boolean it_ssl;

	static Principal frame;

	private static final int BOTAO_INTERNET_CANCELAR = 0;
	private static final int BOTAO_INTERNET_DESLIGAR = 1;
	private static final int BOTAO_INTERNET_LIGAR = 2;

	public static Interface_ted_lib ted_lib = null;

	private JPanel contentPane;
	private static JTextField textField_Email;
	private static JTextField textField_Email2;
	private static JTextField textField_PastaComprovantes;

	static JTable table_ListaComprovantes;
	private JTabbedPane tabbedPane_Aba;
	private static JCheckBox chckbx_ExigirAutenticacao;
	private static JLabel lbl_CaixaPostal;
	private static JButton btn_Carregar;
	private static JButton btn_Enviar;
	private static JButton btn_Agendar;
	private static JButton button_BrowseEnviar;

	private static JLabel lbl_VersaoTED;
	private static JLabel lbl_VersaoArquivo;
	static JComboBox<String> comboBox_ArquivoEnviar;
	static JTable table_ListaAgendamentos;

	private static JButton btnAgenda;

	private static int BotaoAgenda;
	private static int BotaoInternet;

	private static JButton btnInternet;
	private static JLabel lbl_ConexaoDialUp;

	private static boolean EstaPreenchendoComboDestino = false;

	private static Border emptyBorder = BorderFactory.createEmptyBorder();
	private JComboBox<NomeDado> comboBox_Filtro;
	private JComboBox<NomeDado> comboBox_destino;
	private JLabel lbl_NumArquivos;
	private JLabel lbl_Tipo;
	private JCheckBox chckbx_EhTeste;
	private JComboBox<NomeDado> comboBox_Teste;
	private JComboBox<NomeDado> comboBox_TesteDoc;
	private JButton btn_Teste;
	private Timer Timer1;
	private JButton btn_AbrirComprovante;

	private JButton btn_Reabilitar;

	public static ArrayList<String> LinhasComprovante = new ArrayList<String>();

	static HelpBroker mainHelpBroker = null;
	private static final String mainHelpSetName = "ajuda/TED5.hs";
	static JMenuItem helpItem = null;

	static JLabel lbl_DataACs;
	static String EndFTP;

	static MyTableModel tbmAgendamentos;

	MyTableModel tbmComprovantes;

	/**
	 * Date, size and UF kept for each file opened.
	 */
	private class ArqAberto {
		long Data;
		long Tamanho;
		String UF;
	}

	/**
	 * toString returns Nome so a combo box shows the name while Dado carries the value.
	 */
	private class NomeDado {
		String Nome;
		int Dado;

		@Override
		public String toString() {
			return Nome;
		}
	}

	/**
	 * dados holds one cell per column; Icone picks the row image and Tag is an extra number kept
	 * with the row.
	 */
	class InfoLinha {
		Object[] dados;
		int Icone;
		int Tag;
	}

	class ImageRenderer extends DefaultTableCellRenderer {
		ImageIcon icon = null;

		public Component getTableCellRendererComponent(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int row,
			int column)
		{
			ImageIcon icon = null;

			if (table == table_ListaComprovantes) {
				int Icone = tbmComprovantes.obterIcone(row);
				// The icon number is padded to two digits, so 7 loads ImageListGIAs07.png.
				icon = new ImageIcon(getClass().getResource("imagens/ImageListGIAs" + String.format("%02d", Icone) + ".png"));
			}
			else
			if (table == table_ListaAgendamentos) {
				int Icone = tbmAgendamentos.obterIcone(row);

				String img = null;
				// Only the values 1 to 5 have an agenda image.
				switch (Icone) {
				case 1:
					img = "imagens/ImageListAgenda1_AgendaAgendado.png";
					break;
				case 2:
					img = "imagens/ImageListAgenda2_AgendaTransmitido.png";
					break;
				case 3:
					img = "imagens/ImageListAgenda3_AgendaErro.png";
					break;
				case 4:
					img = "imagens/ImageListAgenda4_AgendaAtual.png";
					break;
				case 5:
					img = "imagens/ImageListAgenda5_AgendaRetentativa.png";
					break;
				}
				icon = new ImageIcon(getClass().getResource(img));
			}

			setText((String) value);
			setIcon(icon);
			// The super call applies selection colours, border and text from value but leaves the
			// icon set above.
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			return this;
		}
	}

	class MyDateCellRenderer extends DefaultTableCellRenderer {
		public MyDateCellRenderer() {
		}

		public void setValue(Object value) {
			// The formatter is made on each call; null shows as an empty cell.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			setText((value == null) ? "" : sdf.format(value));
		}
	}

	class MyTableModel extends AbstractTableModel {
		private ArrayList<String> colunas = new ArrayList<String>();
		private ArrayList<InfoLinha> linhas = new ArrayList<InfoLinha>();

		public int getColumnCount() {
			return colunas.size();
		}

		public int getRowCount() {
			return linhas.size();
		}

		public String getColumnName(int col) {
			return (String) colunas.get(col);
		}

		/**
		 * The type of the first row's value decides the column's renderer; with no rows every
		 * column reports String.
		 */
		public Class getColumnClass(int c) {
			if (linhas.size() > 0) {
				return getValueAt(0, c).getClass();
			}

			return String.class;
		}

		public Object getValueAt(int row, int col) {
			return linhas.get(row).dados[col];
		}

		public void setValueAt(int row, int col, Object str) {
			linhas.get(row).dados[col] = str;
		}

		public int obterTag(int row) {
			return linhas.get(row).Tag;
		}

		public int obterIcone(int row) {
			return linhas.get(row).Icone;
		}

		/**
		 * Fires an update for that row only, so just it is repainted.
		 */
		public void trocarIcone(int row, int Icone) {
			linhas.get(row).Icone = Icone;
			fireTableRowsUpdated(row, row);
		}

		public boolean isCellEditable(int row, int col) {
			return false;
		}

		public void addColumn(String nome) {
			colunas.add(nome);
		}

		/**
		 * addRow and ApagarDados fire no table event, so the caller must notify the table after
		 * changing rows.
		 */
		public void addRow(Object[] linha, int tag, int Icone) {
			InfoLinha il = new InfoLinha();
			il.dados = linha;
			il.Tag = tag;
			il.Icone = Icone;
			linhas.add(il);
		}

		public void ApagarDados() {
			linhas.clear();
		}

	}

	public static void main(String[] args) {

		short Nivel = 0;

		if (args.length > 0) {
			// Test mode is cleared only when arguments are given, and -T sets it again.
			FlagTeste = false;
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-?")) {
					JOptionPane.showMessageDialog(null, "Sintaxe: TED [-l <nivel de LOG>] [-debugssl][-T] [<arquivo de envio>]\n"
							+ " onde todos os argumentos são opcionais e significam:\n"
					     		+ " -l <nivel de LOG>     - Deve gerar LOG no nível especificado.\n"
							+ " -debugssl                  - Deve gerar LOG de depuração da comunicação SSL.\n"
							+ " -T                                 - Funcionar no modo TESTE.\n"
							+ " <arquivo de envio> - Nome do arquivo para ser enviado pelo TED.\n");
					// The syntax dialog ends the process before any other argument is handled.
					System.exit(0);
				}
				else if (args[i].equals("-A")) {
					MostrarAjuda = true;
				}
				else if (args[i].equals("-T")) {
					FlagTeste = true;
				}
				else if (args.length > i + 1 && (args[i].equals("-l") || args[i].equals("-L"))) {
					i++;
					Nivel = Short.parseShort(args[i]);
				}
				else if (args.length >= i + 1 && (args[i].equals("-f") || args[i].equals("-F"))) {
					MultiplosArquivos = true;
				}
				else if (args.length >= i + 1 && (args[i].equals("-r") || args[i].equals("-R"))) {
					DeveGerarArquivoResultado = true;
				}
				else {
					// Any unrecognised argument is taken as the file to send, so with several the
					// last one wins.
					NomeArquivoTransmitir = args[i];
				}
			}
		}

		// Abre o HELP do TED
		if (mainHelpBroker == null) {
			HelpSet mainHelpSet = null;
			try {
				URL hsURL = HelpSet.findHelpSet(null, mainHelpSetName);
				if (hsURL == null) {
					JOptionPane.showMessageDialog(null, "Não foi encontrado " + mainHelpSetName, "", JOptionPane.WARNING_MESSAGE);
				}
				else {
					mainHelpSet = new HelpSet(null, hsURL);
				}
			} catch (HelpSetException ee) {
				JOptionPane.showMessageDialog(null, "Não conseguiu abrir " + mainHelpSetName + ".\nErro: " + ee.getMessage(), "", JOptionPane.WARNING_MESSAGE);
			}
			if (mainHelpSet != null) {
				mainHelpBroker = mainHelpSet.createHelpBroker();
				Dimension dm = new Dimension(1000, 600);
				mainHelpBroker.setSize(dm);
			}
		}

		// With -A the program only shows the help; the main window is never built, and without a
		// help set it just returns.
		if (MostrarAjuda) {
			if (mainHelpBroker != null) {
				try {
					UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
				}
				catch (java.lang.Throwable e) {
					e.printStackTrace();
				}

				mainHelpBroker.setCurrentID("Apresentacao");
				mainHelpBroker.setDisplayed(true);

				// Polls every 100 ms until the help window is closed, then ends the process.
				while (mainHelpBroker.isDisplayed()) {
					try {
						Thread.sleep(100);
					}
					catch (InterruptedException e) {
						ted_lib.EventoLog(3, "Erro interno 02: " + e.getMessage());
					}
				}

				System.exit(0);
			}
			return;
		}

		try {
			// JNA resolves the name "ted_lib5" to the platform library file; if it is missing the
			// program exits before any logging.
			ted_lib = (Interface_ted_lib) Native.loadLibrary("ted_lib5", Interface_ted_lib.class);
		} catch (UnsatisfiedLinkError e) {
			System.err.println("Não encontrou a biblioteca libted_lib5.dll: "
					+ e.getMessage());
			System.exit(0);
		}

		// Logging is switched on here, so all EventoLog calls that follow use the level given with
		// -l, 0 by default.
		ted_lib.LigarLog("TED", Nivel);

		// An empty path made absolute gives the working directory; parametros.dat, Ted.hlp and the
		// result file are all resolved against it.
		File curDir = new File("");
		Global.DiretorioCorrente = curDir.getAbsolutePath();

		// An earlier result file is removed so the file only ever holds this run's result.
		if (DeveGerarArquivoResultado) {
			NomeArquivoResultadoCompleto = Global.DiretorioCorrente + File.separator + NomeArquivoResultado;
			File FileResult = new File(NomeArquivoResultadoCompleto);
			if (FileResult.exists()) {
				try {
					FileResult.delete();
				} catch (Exception ex) {
					ted_lib.EventoLog(0, "Não conseguiu remover " + NomeArquivoResultado + " ERRO: " + ex.getMessage());
					return;
				}
			}
		}

		ted_client.ArquivoHelp = Global.DiretorioCorrente + File.separator + "Ted.hlp";

		ted_lib.EventoLog(3, "TED Versao: " + "5.5.2");
		ted_lib.EventoLog(3, "Máquina Virtual JAVA\n                                   Versão: " 
				+ System.getProperty("java.version") + " - " + System.getProperty("java.vendor")
				+ "\n                                   Local: " + System.getProperty("java.home")
				+ "\n                                   Sistema Operacional: " + System.getProperty("os.name")
				+ "\n                                   Arquitetura: " + System.getProperty("os.arch")
				+ "\n                                   Versão: " + System.getProperty("os.version") + "\n");

		Runtime rt = Runtime.getRuntime();
		// Integer division truncates, so 1.5 MB of memory is logged as 1.
		int mb = 1024 * 1024;
		ted_lib.EventoLog(3, "Memória Usada:  " + String.format("%4d", (rt.totalMemory() - rt.freeMemory()) / mb) + " Mbytes"
				+ "\n                                   Memória Livre:  " + String.format("%4d", rt.freeMemory() / mb) + " Mbytes"
				+ "\n                                   Memória Total:  " + String.format("%4d", rt.totalMemory() / mb) + " Mbytes"
				+ "\n                                   Memória Máxima: " + String.format("%4d", rt.maxMemory() / mb) + " Mbytes" + "\n");

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension dim = toolkit.getScreenSize();

		ted_lib.EventoLog(3, "Resolução da Tela: " + dim.width + " x " + dim.height
				+ "\n");

		// All system properties and environment variables go to the log at level 3.
		Properties props = System.getProperties();
		Enumeration enuProp = props.propertyNames();
		String propertyName;
		String propertyValue;
		String txt = "";
		while (enuProp.hasMoreElements()) {
			propertyName = (String) enuProp.nextElement();
			propertyValue = props.getProperty(propertyName);
			txt += propertyName + ": " + propertyValue + "\n";
		}
		ted_lib.EventoLog(3, "PROPRIEDADES do SISTEMA:\n" + txt);

		Map<String, String> env = System.getenv();

		txt = "";
		Iterator envIter = env.keySet().iterator();
		String envName;
		while (envIter.hasNext()) {
			envName = (String) envIter.next();
			txt += String.format("%s=%s\n", envName, env.get(envName));
		}
		ted_lib.EventoLog(3, "VARIÁVEIS DE AMBIENTE:\n" + txt);

		// Verifica Versão da DLL
		byte[] MsgErro = new byte[Global.TamMsgErro];
		byte[] Buffer = new byte[Global.TamBuffer];
		// Negative means failure, with the text in MsgErro; positive means the DLL is older than
		// Global.Versao_ted_lib, with the found version in Buffer; only zero lets startup go on.
		int valor = ted_lib.VerificarVersaoDLL(Global.DLL_ted_lib, Global.Versao_ted_lib, Buffer, Global.TamBuffer, MsgErro, Global.TamMsgErro);
		if (valor < 0) {
			String msg = diversos.ByteToString(MsgErro);
			diversos.playSound("Erro");

			JOptionPane.showMessageDialog(null, msg, "Obtendo Versão da DLL " + Global.DLL_ted_lib, JOptionPane.ERROR_MESSAGE);
			return;
		}
		// versão encontrada inferior à mínima exigida
		String VersaoEncontrada = null;
		if (valor > 0) {
			VersaoEncontrada = diversos.ByteToString(Buffer);
			diversos.playSound("Erro");

			JOptionPane.showMessageDialog(null, "A DLL " + Global.DLL_ted_lib + " é da versão " + VersaoEncontrada
				+ " e deveria ser no mínimo da versão " + Global.Versao_ted_lib + ".\n"
				+ "O programa TED não consegue ser executado.\n"
				+ "Reinstale o programa TED.",
				"Obtendo Versão da DLL " + Global.DLL_ted_lib, JOptionPane.ERROR_MESSAGE);
			return;
		}

		ted_lib.EventoLog(3, "Versao das DLLs ok.");

		// Ler o arquivo parametros.dat
		if (!parametros.LerParametro(Global.DiretorioCorrente + File.separator + "parametros.dat")) {
			diversos.playSound("Erro");
			JOptionPane.showMessageDialog(null, parametros.MsgErro, "Lendo o arquivo parametros.dat",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		
                ted_lib.EventoLog(3, "Leu arquivo de parametros versão: " + parametros.Maior_VersaoParametros
                	+ "." + parametros.Menor_VersaoParametros + "." + parametros.Revisao_VersaoParametros);

                // Must run before the frame is created so the components pick up the Windows look;
                // here a failure stops startup, unlike the help path.
                try {
                	UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                }
                catch (java.lang.Throwable e) {
                	ted_lib.EventoLog(0, "Erro interno: Falhou UIManager! " + e.getMessage());
                	return;
                }
                
				// The frame is built and shown on the event dispatch thread; the static frame is
				// set only there.
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						try {
							frame = new Principal();
							frame.setLocationRelativeTo(null);
							frame.setVisible(true);
						} catch (Exception e) {
							ted_lib.EventoLog(0, "Erro interno: Falhou ativação Principal()! " + e.getMessage());
						}
					}
				});
	}

	private static void PreencherSobre() {

		// Same version literal as the one logged at startup; both must be changed together.
		lbl_VersaoTED.setText("5.5.2");
		lbl_VersaoArquivo.setText(parametros.Maior_VersaoParametros + "." + parametros.Menor_VersaoParametros
			+ "." + parametros.Revisao_VersaoParametros);
	}

}
