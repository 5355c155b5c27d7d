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
import com.sun.jna.ptr.IntByReference;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import javax.swing.ComboBoxEditor;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import java.awt.Desktop;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import javax.swing.WindowConstants;
import javax.swing.plaf.basic.BasicComboBoxUI;
import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Random;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.swing.JFileChooser;

/**
 * All window state lives in fields, many of them static so that static helpers such as
 * PreencherAgenda, PreencherConfigurar and AtualizaStatusInternet can reach the controls; those
 * helpers work only after the constructor has created the controls they touch.
 */
public class Principal extends JFrame {

	private static final String svn_id = "Exemplo Sistemas $Id: principal.java 7451 2017-12-24 10:19:48Z admin $";
	
	/**
	 * Tab index that TabStrip1_Click last settled on. On the next tab click it decides which
	 * leave-actions run: validating and saving the settings when leaving Configurar, writing the
	 * schedule when leaving Agenda. It starts as PaginaInexistente.
	 */
	private static int PaginaAtual;								 /* pagina selecionada agora */
	/**
	 * Raised by typing, input-method edits, the folder button and the checkbox on the Configurar
	 * tab. TabStrip1_Click validates and saves the settings on leaving that tab only while this is
	 * true, and clears it whenever Configurar is entered.
	 */
	private boolean ModificouConfiguracoes;						 /* se modificou as configuracoes */
	/**
	 * Counts double clicks on the top banner while the Sobre tab is selected; the banner handler
	 * acts on the sixth one and sets the counter back to zero.
	 */
	private int Vezes;											 /* quantos duplos cliques na apresentacao com a aba 'Sobre' aberta */
//	 Controle da transmissão para a Agenda
	
	// Variável que indica se deve atualizar a lista da
	// agenda assim que possível.
	private static boolean DeveAtualizarLista;
	
    // O campo abaixo é utilizado para conter o arquivo atualmente aberto
    // (ele serve para identificar o arquivo selecionado para envio)
    private Enviar.TEnviar InfoAberto;
    /**
     * Seconds since the epoch when credentials were last handed to a send. When a new batch starts
     * more than 300 seconds later, UltimoRemetente and UltimaSenha are cleared so the dialog opens
     * empty; zero means credentials were never used.
     */
    private long    QuandoUltimoRemetente;
    /**
     * Cached user name and password (or certificate name and secret from Enviar.InfoUpload); they
     * prefill form_autenticacao and are copied into it_usr and it_pwd for every file that needs
     * authentication.
     */
    private String  UltimoRemetente;
    private String  UltimaSenha;
	
	// Momento em que ocorreu o último erro (em segundos
	// desde 01/01/1970)
	private long UltimoErro;
    
	/**
	 * Set by the -T switch. Only then can AbrirArquivo show the "Enviar como Teste" checkbox, and
	 * even then not for PROC_GIA documents.
	 */
	private static boolean FlagTeste;
	/**
	 * Set by the -A switch; main then only shows the help window and exits, without building the
	 * frame.
	 */
	private static boolean MostrarAjuda;
	/**
	 * When true, windowClosing skips both questions about keeping the schedule running hidden and
	 * goes straight to saving and exiting.
	 */
	private boolean DesligarSilencioso;			      			 /* desligar em modo silencioso */
	/**
	 * One entry per accepted file, holding the modification time, length and contributor UF taken
	 * when the file was opened. Entry k belongs to NomeArquivosAbertura index k+1 in a batch, or
	 * to the single file; VerificaDataHoraArquivo compares the file against it before each send.
	 */
	private ArrayList<ArqAberto> ArquivoAberto;					 /* arquivos abertos para transmissao */
	
	// Informa que estamos transmitindo um agendamento 
	// na hora correta
	private boolean bHorarioTransmissao;
	/**
	 * Description of the document last chosen on the Testar tab; PreencherComboTesteDoc reselects
	 * it when another organ is chosen.
	 */
	private String UltimoDocTeste;                       		 /* ultimo documento que foi testado */
	
    /**
     * When true, NomeArquivosAbertura holds a directory at index 0 followed by bare file names.
     * The -f switch sets it at startup and AbrirArquivo recomputes it on every open.
     */
    private static boolean MultiplosArquivos; // Indica que "NomeArquivosAbertura" contém um diretório
	/**
	 * Set by the -r switch: the result file is deleted at startup, scheduling and file or
	 * destination choice are disabled, and the window closes itself after a send from the Enviar
	 * tab.
	 */
	public static boolean DeveGerarArquivoResultado;     		 /* define se deve gerar um arquivo de resultado */

	/**
	 * Bare name of the result file; main joins it with the working directory into
	 * NomeArquivoResultadoCompleto.
	 */
	private static String NomeArquivoResultado = "ResultadoTED.txt";
	private static String NomeArquivoResultadoCompleto;
    /**
     * Files to open: either one full path, or a directory followed by file names. AbrirArquivo
     * trims it down to the accepted names, and ParametrosEnviarInterface walks it by index.
     */
    private ArrayList<String> NomeArquivosAbertura;
	/**
	 * True while windowOpened runs, so clicking the authentication checkbox asks for no
	 * confirmation then. It is set back to false at the end of the branch that starts on the
	 * Enviar tab.
	 */
	private boolean IniciandoPrograma;   				 		 /* se esta rodando o form_load do principal */
	/**
	 * Raised while AbrirArquivo writes the file combo's text, so the combo's item listener does
	 * not call FecharArquivo on the file that was just opened.
	 */
	private boolean AtualizandoComboEnviar;              		 /* se esta atualizando o combo de enviar ou nao */

	/**
	 * Sort keys for the receipts list: by description then protocol, by destination UF then
	 * description then protocol, or by date and time. ComparaComprovantes implements each key.
	 */
	private static final int ORDEM_TIPO = 0;
	private static final int ORDEM_UF = 1;
	private static final int ORDEM_TEMP = 2;

	/**
	 * Suffix appended to the file combo text when several files are open, e.g. "<dir>/a.txt, ...".
	 * It is five characters long; BotaoCarregar_Click treats any text ending in it as a request to
	 * open the file chooser again, since it is no real path.
	 */
	private static final String MULTIPLOS_ARQUIVOS = ", ...";
	
	// Qual ordenamento da lista de comprovantes
	private static int QualOrdem;
	/**
	 * Three permutations of indexes into ted_client.Comprovantes, one per sort key, rebuilt by
	 * ListarComprovantes each time it rereads the receipts folder; QualOrdem picks which one
	 * orders the table.
	 */
	private ArrayList<Integer> OrdemTipo;
	private ArrayList<Integer> OrdemUf;
	private ArrayList<Integer> OrdemTemp;
		
	/**
	 * Model column indexes in the schedule table, matching the five-element row arrays built in
	 * PreencherAgenda and by the Agendar button.
	 */
	private static final int COLUNA_AGENDA_SITUACAO = 3;
	private static final int COLUNA_AGENDA_PROGRESSO = 4;

	/**
	 * Tab indexes, in the order the constructor calls addTab. PaginaInexistente means no tab has
	 * been settled yet, so the first TabStrip1_Click runs no leave-actions; PaginaConfigurarAinda
	 * makes the next click just settle on Configurar and return.
	 */
	private static final int PaginaConfigurar = 0;
	private static final int PaginaEnviar = 1;
	private static final int PaginaAgenda = 2;
	private static final int PaginaComprovantes = 3;
	private static final int PaginaTestar = 4;
	private static final int PaginaSobre = 5;
	private static final int PaginaInexistente = -1;
	private static final int PaginaConfigurarAinda = -2;
	
	/**
	 * States of the schedule machine that Timer1 runs, kept in EstadoInterface: idle, entry being
	 * chosen or prepared, waiting for session identification, and waiting for the data upload.
	 */
	private static final int Livre = 0;
	private static final int EmAgenda = 1;
	private static final int TransmitindoIdentificacao = 2;
	private static final int TransmitindoAgenda = 3;

	// Indica se ao completar o envio do documento deve 
	// desligar a máquina
	public static boolean DeveDesligarMaquina;
	
	// Indica se ao completar o envio do documento deve
	// fechar o programa TED
	public static boolean DeveFecharTed;

	// Indica se a transmissão em andamento pode ser
	// interrompida quando sair do horário de transmissão
	public static boolean PodeInterromperTx;
	
	// Indica se a agenda deve verificar o horário
	// de transmissão.
	// 0: não utiliza a agenda (não tem agendamentos)
	// 1: transmissão permitida independente do horário
	// 2: transmissão apenas permitida dentro do horário
	public static int ModoAgenda;
	
	// Estado atual da máquina de estados usada para enviar 
	// os agendamentos
	// ( 0 - Aguardando agendamento pendente)
	// ( 1 - Escolha do agendamento e início da sessão)
	// ( 2 - Aguarda a identificação da sessão)
	// ( 3 - Aguarda o envio dos dados)
	private int EstadoInterface;

	// Indica o agendamento que está atualmente sendo processado (manual ou automaticamente)
    private static int LinhaAtual;
    /**
     * Index into Agenda.Agendamento of the entry being sent; LinhaAtual above is its model row in
     * tbmAgendamentos. Timer1 records events through this index and writes icon, status and
     * progress through the row, so the two must always refer to the same entry.
     */
    private static int AgendamentoAtual;
    
    // Se for verdadeiro, procura na tabela o próximo 
    // agendamento a ser transmitido.
    private boolean ProcuraOutroAgendamento;
    
    // Indica a tentativa atual do processo de envio. Este valor é zerado a cada novo agendamento
    // e é utilizado para controlar o re-envio (várias tentativas), se necessário.
    private int Tentativa;
	public boolean ModoDebugVB;
	
	/**
	 * The non-option command-line argument; windowOpened opens it once the Enviar tab is reached
	 * (as a listing of files when -f was given) and then clears it.
	 */
	static String NomeArquivoTransmitir;		                 /* arquivo a abrir automaticamente ao iniciar */

    // Variáveis globais usadas como parâmetro de input do envio
    static String it_arq;
    /**
     * Destination UF; ParametrosEnviarInterface sets it only on pass 0, so every file in a batch
     * goes to the same organ. it_teste and it_params follow the document's processing kind, and
     * it_ssl is true when a certificate authenticates the sender.
     */
    static String it_Destino;
    static boolean it_teste;
    static String it_params;
    static boolean it_ssl;

	// Esta variavel referencia a propria janela
	static Principal frame;

	/**
	 * What a click on the internet button does, chosen by AtualizaStatusInternet from the last
	 * connection state: cancel dialing, hang up, or connect.
	 */
	private static final int BOTAO_INTERNET_CANCELAR = 0;
	private static final int BOTAO_INTERNET_DESLIGAR = 1;
	private static final int BOTAO_INTERNET_LIGAR = 2;
	
	// Biblioteca libTED
	public static Interface_ted_lib ted_lib;

	private JPanel contentPane;
	
	// Controles principais
	private static JTextField textField_Email;
    private static JTextField textField_Email2;
    private static JTextField textField_PastaComprovantes;
		
	/**
	 * Receipts table; static so handlers can reach it as Principal.table_ListaComprovantes.
	 */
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
    
    // Tabela com a lista de agendamentos
    static JTable table_ListaAgendamentos;
	private static JButton btnAgenda;            // Botao da Agenda

	/**
	 * Mode last shown on the schedule button, set by AtualizaStatusAgenda. A click turns a
	 * disabled schedule on in AGENDA_HORARIO mode and turns any other mode off.
	 */
	private static int BotaoAgenda;

	/**
	 * Starts as BOTAO_INTERNET_CANCELAR until AtualizaStatusInternet first runs.
	 */
	private static int BotaoInternet = 0;
	private static JButton btnInternet; // botao da conexão internet

	private static JLabel lbl_ConexaoDialUp;

    /**
     * Raised by PreencheComboDestino while it rebuilds the destination combo, so the selection
     * events the rebuild fires are ignored by comboBox_destino_Click.
     */
    private static boolean EstaPreenchendoComboDestino = false;

    /**
     * One empty border shared by the status-bar buttons, so they look flat.
     */
    private static Border emptyBorder = BorderFactory.createEmptyBorder();
	
	/**
	 * Receipt filter. Item 0 (Dado -1) shows every receipt; each other item carries in Dado the
	 * index of one receipt in ted_client.Comprovantes whose description is the filter value.
	 */
	private JComboBox<NomeDado> comboBox_Filtro;
    /**
     * Destination choices: Dado is an index into parametros.SEFA, -2 for the separator line and -1
     * for the item that searches the internet for new destinations through a parameters update.
     */
    private JComboBox<NomeDado> comboBox_destino;
	private JLabel lbl_NumArquivos;
	private JLabel lbl_Tipo;
    /**
     * Read by ParametrosEnviarInterface as it_teste for every processing kind except PROC_GIA,
     * which always sends as production.
     */
    private JCheckBox chckbx_EhTeste;

	private JComboBox<NomeDado> comboBox_Teste;
	private JComboBox<NomeDado> comboBox_TesteDoc;

	private JButton btn_Teste;
    
	// Temporizador da máquina de estados
	private Timer Timer1;
	
	private JButton btn_AbrirComprovante;

	private JButton btn_Reabilitar;
	
	
	/**
	 * Receipt text lines shown after a single successful send; the first three are inserted in
	 * bold.
	 */
	public static ArrayList<String> LinhasComprovante = new ArrayList<>();
	
	
	/**
	 * Help broker built in main; the constructor's enableHelpOnButton calls need it already set.
	 */
	static HelpBroker mainHelpBroker = null;
	private static final String mainHelpSetName = "ajuda/TED5.hs";
	static JMenuItem helpItem = null;

	static JLabel lbl_DataACs;
	/**
	 * Source of the last certificate update, built by AtualizarACsConfianca as an ftp URL and
	 * replaced by the local zip path when that fallback is used; the Sobre tab messages show it.
	 */
	static String EndFTP;
	
	// Modelo da tabela de agendamentos
	static MyTableModel tbmAgendamentos;

	/**
	 * Receipts model; each row's Tag indexes ted_client.Comprovantes and its icon code is the
	 * document's Icone from parametros.
	 */
	MyTableModel tbmComprovantes;

	/**
	 * Snapshot of one opened file: modification time in milliseconds, length in bytes, and the
	 * contributor UF reported by Enviar.ExaminarArquivo.
	 */
	private class ArqAberto {
		long Data;
		long Tamanho;
		String UF;
	}

	
	/**
	 * Combo item pairing a shown text with an int payload; toString returns the text, which is
	 * what JComboBox displays.
	 */
	private class NomeDado {
		String Nome;
		int Dado;
		
		public String toString() {
			return Nome;
		}
	}

	/**
	 * One table row: the cell values, an icon code for column 0, and a Tag that points back into
	 * the source list (Agenda.Agendamento or ted_client.Comprovantes).
	 */
	class InfoLinha {
		Object[] dados;
		int Icone;
		int Tag;
	}

	/**
	 * Draws column 0 of both tables as text plus an icon chosen from the row's icon code, which it
	 * reads through the model row because both tables are sortable.
	 */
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
				int Icone = tbmComprovantes.obterIcone(table.convertRowIndexToModel(row));
				// The receipts icon file takes the code as two digits, e.g. code 7 gives
				// "imagens/ImageListGIAs07.png"; the name has no leading slash, so it is looked up
				// relative to the class's package.
				icon = new ImageIcon(getClass().getResource("imagens/ImageListGIAs" + String.format("%02d", Icone) + ".png"));
			}
			else
			if (table == table_ListaAgendamentos) {
				int Icone = tbmAgendamentos.obterIcone(table.convertRowIndexToModel(row));

				String img = null;
				// Maps schedule icon codes to image files; the codes come from
				// Agenda.IconeUltimoEvento or are set directly by Timer1 (ICONE_AGENDA_ATUAL while
				// an entry is being sent).
				switch (Icone) {
				case Agenda.ICONE_AGENDA_AGENDADO:
					img = "imagens/ImageListAgenda1_AgendaAgendado.png";
					break;
				case Agenda.ICONE_AGENDA_TRANSMITIDO:
					img = "imagens/ImageListAgenda2_AgendaTransmitido.png";
					break;
				case Agenda.ICONE_AGENDA_ERRO:
					img = "imagens/ImageListAgenda3_AgendaErro.png";
					break;
				case Agenda.ICONE_AGENDA_ATUAL:
					img = "imagens/ImageListAgenda4_AgendaAtual.png";
					break;
				case Agenda.ICONE_AGENDA_ESPERANDO:
					img = "imagens/ImageListAgenda5_AgendaRetentativa.png";
					break;
				}
				icon = new ImageIcon(getClass().getResource(img));
			}

			// The icon set here survives the super call, which sets colors, border and, through
			// setValue, the text, but leaves the icon alone. The same renderer instance is reused
			// for every cell of the column.
			setText((String) value);
			setIcon(icon);
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			return this;
		}
	}
	

	
	/**
	 * Shows a Date in column 3 of the receipts table as "dd/MM/yyyy HH:mm:ss"; a null value shows
	 * as empty text.
	 */
	class MyDateCellRenderer extends DefaultTableCellRenderer {
	    
	    public MyDateCellRenderer() {

	    }
	    
	    @Override
	    public void setValue(Object value) {
	        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	        setText((value == null) ? "" : sdf.format(value));
	    }
	}

	/**
	 * Read-only table model over two lists: column titles and InfoLinha rows. Adding and clearing
	 * rows fire no events, so callers call fireTableDataChanged after each batch.
	 */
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
			return colunas.get(col);
		}

		/**
		 * A column's class is the class of row 0's value, so the row sorter compares receipt dates
		 * as Date when the first row's date parsed; with no rows every column reports String.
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

		/**
		 * This three-argument overload takes the row first and fires no change event, unlike
		 * AbstractTableModel.setValueAt(Object,int,int); the cell shows its new value at the
		 * table's next repaint of that row.
		 */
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
		 * Replaces only the icon code and fires an update for that single row.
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
		 * Appends without firing; tag is the index the row refers back to.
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

	/**
	 * Parses the switches in one pass: -? shows usage and exits, -A shows only help, -T enables
	 * test sends, -l or -L sets the log level from the next argument, -f reads the file argument
	 * as a listing, -r writes a result file, and any other argument becomes the file to send, the
	 * last one winning.
	 */
	public static void main(String[] args) {

		short Nivel = 0;

		if (args.length > 0) {
			FlagTeste = false;
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-?")) {
					JOptionPane.showMessageDialog(null, "Sintaxe: TED [-l <nivel de LOG>] [-debugssl][-T] [<arquivo de envio>]\n"
							+ " onde todos os argumentos são opcionais e significam:\n"
					     		+ " -l <nivel de LOG>     - Deve gerar LOG no nível especificado.\n"
							+ " -debugssl                  - Deve gerar LOG de depuração da comunicação SSL.\n"
							+ " -T                                 - Funcionar no modo TESTE.\n"
							+ " <arquivo de envio> - Nome do arquivo para ser enviado pelo TED.\n");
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

		// Help-only mode polls every 100 ms until the help window closes and then exits; without a
		// help broker main just returns and no frame is built.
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
			// JNA maps "ted_lib5" to the platform's library file name. Nothing else can run
			// without the library, so the process exits when it cannot be loaded.
			ted_lib = (Interface_ted_lib) Native.loadLibrary("ted_lib5", Interface_ted_lib.class);
		} catch (UnsatisfiedLinkError e) {
			System.err.println("Não encontrou a biblioteca libted_lib5.dll: "
					+ e.getMessage());
			System.exit(0);
		}

		// Logging starts here, before every later EventoLog call; the level is 0 unless -l gave
		// one.
		ted_lib.LigarLog("TED", Nivel);

		// new File("") resolves to the working directory; parametros.dat, the help file, the
		// truststore and the result file are all taken from it.
		File curDir = new File("");
		Global.DiretorioCorrente = curDir.getAbsolutePath();

		// A result file left over from an earlier run is removed before anything is sent; if it
		// cannot be removed, main stops without opening the window.
		if (DeveGerarArquivoResultado) {
			NomeArquivoResultadoCompleto = Global.DiretorioCorrente + File.separator + NomeArquivoResultado;
			File FileResult = new File(NomeArquivoResultadoCompleto);
			if (FileResult.exists()) {
				try {
					if (!FileResult.delete())
						throw new IOException("não foi possível apagar o arquivo");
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

		// Memory figures are whole megabytes by integer division, e.g. 268435456 bytes free are
		// logged as 256.
		Runtime rt = Runtime.getRuntime();
		int mb = 1024 * 1024;
		ted_lib.EventoLog(3, "Memória Usada:  " + String.format("%4d", (rt.totalMemory() - rt.freeMemory()) / mb) + " Mbytes"
				+ "\n                                   Memória Livre:  " + String.format("%4d", rt.freeMemory() / mb) + " Mbytes"
				+ "\n                                   Memória Total:  " + String.format("%4d", rt.totalMemory() / mb) + " Mbytes"
				+ "\n                                   Memória Máxima: " + String.format("%4d", rt.maxMemory() / mb) + " Mbytes" + "\n");

		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension dim = toolkit.getScreenSize();

		ted_lib.EventoLog(3, "Resolução da Tela: " + dim.width + " x " + dim.height
				+ "\n");

		// Every system property, then every environment variable, is logged as one block at level
		// 3.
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
		// A negative result means the check itself failed and MsgErro holds the reason; a positive
		// one means the DLL is older than Global.Versao_ted_lib and Buffer holds the version
		// found; only zero lets startup go on.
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

                try {
                	// The Windows look and feel must load, or startup stops after logging; the
                	// fixed pixel layout below assumes it.
                	UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                }
                catch (java.lang.Throwable e) {
                	ted_lib.EventoLog(0, "Erro interno: Falhou UIManager! " + e.getMessage());
                	return;
                }
                
				// The frame is built and shown on the event dispatch thread; its windowOpened
				// handler then finishes startup.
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

	/**
	 * Fills the Sobre labels with the program version and the parameters file version as
	 * major.minor.revision.
	 */
	private static void PreencherSobre() {

		lbl_VersaoTED.setText("5.5.2");
		lbl_VersaoArquivo.setText(parametros.Maior_VersaoParametros + "." + parametros.Menor_VersaoParametros
			+ "." + parametros.Revisao_VersaoParametros);
	}

	/**
	 * Loads the schedule from disk, syncs it with the current parameters and appends one table row
	 * per valid entry. Each row's Tag is the entry's index in Agenda.Agendamento, so skipped
	 * entries leave gaps: with entries 0, 1 and 2 where 1 is invalid, the rows carry tags 0 and 2.
	 */
	private static void PreencherAgenda() {
		ted_lib.EventoLog(7, "PreencherAgenda()");

		// Both indexes point at the first row until Timer1 chooses an entry.
		AgendamentoAtual = 0;
		LinhaAtual = 0;
		if (!Agenda.LerAgenda()) {
			JOptionPane.showMessageDialog(null, Agenda.MsgErro);
			return;
		}

		ted_lib.EventoLog(3, "Carregou o arquivo de agenda.");

		// Sincronizar Agenda com parâmetros atuais
		Agenda.SincronizaAgendaParametros();

		ted_lib.EventoLog(3,
				"Sincronizou os agendamentos com o parametros atual.");

		// **************************************************
		// Loop principal
		// **************************************************
		int erros = 0;
		int Icone;

		for (int i = 0; i < Agenda.NumAgendamentos; i++) {
			// An entry whose document type or organ no longer exists after the sync (-1) is
			// deleted instead of shown, and counted in erros.
			if ((Agenda.Agendamento.get(i).NumTipoDoc != -1)
					&& (Agenda.Agendamento.get(i).NumSefa != -1)) {

				// Qual ícone exibir na agenda
				switch (Agenda.Agendamento.get(i).ultimo_evento) {
				case Agenda.EV_TRANSMISSAO_COMPLETA:
					Icone = Agenda.ICONE_AGENDA_TRANSMITIDO;
					break;
				case Agenda.EV_ERRO_PERMANENTE:
					Icone = Agenda.ICONE_AGENDA_ERRO;
					break;
				default:
					Icone = Agenda.ICONE_AGENDA_AGENDADO;
					break;
				}

				// Agendamento válido
				Agenda.DadoAgenda dado = Agenda.Agendamento.get(i);

				// Linha da tabela
				Object[] row = new Object[5];
				row[0] = dado.DescricaoDocumento;
				row[1] = new File(dado.Arquivo).getName();
				row[2] = dado.UFSefa;
				row[3] = Agenda.StringUltimoEvento(i);
				// Progress is left blank for a permanent error and shown as a percent otherwise,
				// e.g. "40%".
				if (Agenda.Agendamento.get(i).ultimo_evento == Agenda.EV_ERRO_PERMANENTE) {
					row[4] = "";
				} else {
					row[4] = Integer.toString(dado.Porcentagem) + "%";
				}

				// Adicionar agendamento na tabela
				tbmAgendamentos.addRow(row, i, Icone);

			} else {
				// Agendamento inválido, não deve ser exibido
				if (Agenda.ApagarAgendamento(i) == false) {
					// Agendamento inválido
					diversos.playSound("Erro");
					JOptionPane.showMessageDialog(null, "\u00cdndice inv\u00e1lido!", "",
							JOptionPane.ERROR_MESSAGE);
				}
				// Contar linha excluida
				erros++;
			}

			// Desenhar a tabela de dados
			tbmAgendamentos.fireTableDataChanged();
		}
		
		// Desenhar a tabela de dados
		tbmAgendamentos.fireTableDataChanged();
		
		// The total logged is the count before removal; NumAgendamentos is lowered by erros only
		// after the loop and this log.
		ted_lib.EventoLog(
				3,
				"Encerrou PreencherAgenda. Total de " + Agenda.NumAgendamentos
						+ " agendamentos e " + erros + " excluidos.");

		// Descontar os agendamentos excluídos
		Agenda.NumAgendamentos = Agenda.NumAgendamentos - erros;

		ted_lib.EventoLog(7, "  retorno PreencherAgenda");
	}

	/**
	 * The Enviar tab starts with its three action buttons off; AbrirArquivo and FecharArquivo turn
	 * them on when a file or typed text allows.
	 */
	private static void PreencherEnviar() {
		lbl_CaixaPostal.setText(ted_client.EmailContribuinte);
		btn_Carregar.setEnabled(false);
		btn_Enviar.setEnabled(false);
		btn_Agendar.setEnabled(false);

	}

	/**
	 * Copies the saved settings into the Configurar fields; the e-mail goes into both the field
	 * and its confirmation so they match until edited.
	 */
	private static void PreencherConfigurar() {
		if (ted_client.EmailContribuinte != null) {
			textField_Email.setText(ted_client.EmailContribuinte);
			textField_Email2.setText(ted_client.EmailContribuinte);
		}
		if (ted_client.NomeDiretorioSalvamento != null)
			textField_PastaComprovantes
					.setText(ted_client.NomeDiretorioSalvamento);
		if (ted_client.OpcaoExigirAutenticacao)
			chckbx_ExigirAutenticacao.setSelected(true);
		else
			chckbx_ExigirAutenticacao.setSelected(false);
	}

	/**
	 * The receipts list is not read here; the first visit to the Comprovantes tab builds it,
	 * sorted by document type.
	 */
	private static void PreencherComprovantes() {
		// Ordenação inicial
		QualOrdem = ORDEM_TIPO;
		// Atualizar a lista de comprovantes
		DeveAtualizarLista = true;
	}
	/**
	 * Date and size of the file being sent and the credentials for it, filled by
	 * ParametrosEnviarInterface together with the other it_* fields.
	 */
	static long it_dataarq, it_tamarq;
	static String it_usr, it_pwd;
	
	
	/**
	 * Create the frame.
	 * @throws URISyntaxException 
	 */
	public Principal() throws URISyntaxException {
		
		// Startup continues here once the window is shown. Settings are read first because the
		// fills below use ted_client's values, then the starting tab is chosen from whether those
		// settings are complete.
		this.addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowOpened(WindowEvent e)
			{
				IniciandoPrograma = true;
				DesligarSilencioso = false;
				Vezes = 0;
				InfoAberto = new Enviar.TEnviar();
				ArquivoAberto = new ArrayList<>();
				
				// LerConfiguracoes must run before any Preencher call, since they copy the e-mail,
				// folder and options it loads.
				ted_client.LerConfiguracoes();
				ted_lib.EventoLog(3, "Leu configuracoes do registry.");
				
				PreencherComprovantes();
				ted_lib.EventoLog(3, "Preencheu comprovantes.");
				PreencherConfigurar();
				ted_lib.EventoLog(3, "Preencheu configurar.");
				PreencherEnviar();
				ted_lib.EventoLog(3, "Preencheu enviar.");
				
				try {
					PreencherAgenda();
				} catch (HeadlessException e2) {
					ted_lib.EventoLog(3, "Erro interno 01: " + e2.getMessage());
				}
				ted_lib.EventoLog(3, "Preencheu agenda.");
				
				PreencherSobre();
				ted_lib.EventoLog(3, "Preencheu sobre.");
				
				// No tab is settled yet, so the TabStrip1_Click calls below run no leave-actions.
				PaginaAtual = PaginaInexistente;
								
				/* se nao tem diretorio de salvamento (comprovantes) criado cria */
				if (ted_client.NomeDiretorioSalvamento != null) {
					File f = new File(ted_client.NomeDiretorioSalvamento);
		
					if (!f.exists()) {
						try {
							f.mkdir();
						} catch (Exception e1) {
							ted_lib.EventoLog(0, "Não conseguiu criar " + ted_client.NomeDiretorioSalvamento + " Erro: " + e1.getMessage());
							return;
						}
					}
					
					/* se e-mail inicial esta vazio vai para pagina configurar */
					if ((ted_client.EmailContribuinte == null) || ted_client.EmailContribuinte.equals("") || !f.isDirectory()) {
						ted_lib.EventoLog(3, "Configuracoes vazias: comeca na pagina Configurar.");
						tabbedPane_Aba.setSelectedIndex(PaginaConfigurar);
						TabStrip1_Click();
						ModificouConfiguracoes = true;
					} else {
						ted_lib.EventoLog(3, "Configuracoes ok: comeca na pagina Enviar.");
						tabbedPane_Aba.setSelectedIndex(PaginaEnviar);
						TabStrip1_Click();
						
						// A file named on the command line is opened only now, after the Enviar
						// tab is settled; with -f the argument is a listing of files.
						if (NomeArquivoTransmitir != null) {
							ted_lib.EventoLog(3, "Vai abrir arquivo automaticamente...");
							
							if (MultiplosArquivos) {
								try {
									AbreArquivoListagem(NomeArquivoTransmitir);
								} catch (IOException e1) {
									ted_lib.EventoLog(3, "Erro interno 03: " + e1.getMessage());
								}
							} else
								AbrirArquivo(NomeArquivoTransmitir);
						}
						
						NomeArquivoTransmitir = null;
						IniciandoPrograma = false;
						ted_lib.EventoLog(3, "Encerrando form load principal.");
					}
				} else {
					ted_lib.EventoLog(3, "Configuracoes vazias: comeca na pagina Configurar.");
					tabbedPane_Aba.setSelectedIndex(PaginaConfigurar);
					TabStrip1_Click();
					ModificouConfiguracoes = true;
				}

				/* nao ha interacao possivel na parte de configurar e agenda */
				if (DeveGerarArquivoResultado) {
					btn_Agendar.setEnabled(false);
					button_BrowseEnviar.setEnabled(false);
					comboBox_ArquivoEnviar.setEnabled(false);
					comboBox_destino.setEnabled(false);
					MudaModoAgenda(Agenda.AGENDA_DESATIVADA);
					btnAgenda.setEnabled(false);
				}
			}
			
			// Decides whether closing ends the program. Without a saved e-mail it exits at once
			// and nothing is saved.
			public void windowClosing(WindowEvent arg0)
			{
				/* se nao tem email cadastrado encerra atoa; sem arquivo de configuracoes */
				if ((ted_client.EmailContribuinte == null) || ted_client.EmailContribuinte.equals(""))
					System.exit(0);
				
				// Unless DesligarSilencioso is set, the user is asked whether to keep running
				// hidden when the schedule is busy, or when it is in AGENDA_HORARIO mode with
				// entries still pending.
				if (!DesligarSilencioso)
					if (EstadoInterface != Livre) {
						/* a agenda esta em funcionamento */
						final int SIM = 0, CANCELAR = 2;
						int valor = JOptionPane.showConfirmDialog(null, "A agenda está em funcionamento.\n\nDeseja que o TED trabalhe em modo silencioso?", "Encerrando o Programa TED", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
						
						// Yes hides the window and the schedule goes on; Yes or Cancel return before
						// the save below. No, or closing the dialog (-1), falls through to the save.
						setVisible(valor == CANCELAR);
						if ((valor == SIM) || (valor == CANCELAR))
							return;
					} else if (ModoAgenda == Agenda.AGENDA_HORARIO) {  /* esta ativada */
						String msg;
						
						/* conta os agendamentos que ainda faltam enviar */
						int contador = 0;
						// Pending means not removed and last event neither complete nor permanent
						// error; e.g. one complete, one failed and two scheduled entries give
						// contador 2 and the plural message.
						for (int i=0; i<Agenda.Agendamento.size(); i++) {
							Agenda.DadoAgenda atual = Agenda.Agendamento.get(i);
							if (!atual.Removido)
								if (!((atual.ultimo_evento == Agenda.EV_TRANSMISSAO_COMPLETA) || (atual.ultimo_evento == Agenda.EV_ERRO_PERMANENTE)))
									contador++;
						}
						
						if (contador >= 1) {
							if (contador == 1)
								msg = "Existe um arquivo agendado";
							else
								msg = "Existem " + contador + " arquivos agendados";
							
							final int SIM = 0, CANCELAR = 2;
							int valor = JOptionPane.showConfirmDialog(null, msg + " para enviar.\n\nDeseja que o TED trabalhe em modo silencioso?", "Encerrando o Programa TED", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
							
							setVisible(valor == CANCELAR);
							if ((valor == SIM) || (valor == CANCELAR))
								return;
						}
					}
					
				/* se chegou aqui desliga e salva o que tem que ser salvo */
				ted_client.SalvarConfiguracoes();
				// Turning the schedule off first drives the state machine back to idle, so the
				// schedule written next holds final states.
				MudaModoAgenda(Agenda.AGENDA_DESATIVADA);
				Internet.DesconectarInternet();
				GravarAgenda();
				System.exit(0);
			}
			
			public void windowClosed(WindowEvent e) { }
			public void windowDeactivated(WindowEvent e) { }
			public void windowActivated(WindowEvent e) { }
		});
		
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {}
		});


		setIconImage(Toolkit.getDefaultToolkit().getImage(Principal.class.getResource("/imagens/ModoSilencioso.png")));
		setTitle("TED");
		setResizable(false);
		// windowClosing decides: it ends the program, hides the window or keeps it open
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Fixed-size window; every container below uses a null layout, so all bounds are absolute
		// pixels.
		setBounds(300, 200, 513, 420);
		
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		
		
		JLayeredPane layeredPane = new JLayeredPane();
		layeredPane.setBounds(5, 5, 493, 75);
		
		tabbedPane_Aba = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane_Aba.setBounds(5, 86, 494, 265);
		// Tab changes are handled on mouse click, which is when TabStrip1_Click validates the page
		// being left.
		tabbedPane_Aba.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				TabStrip1_Click();
			}
		});
		
		JButton btn_Encerrar = new JButton("Encerrar");
		btn_Encerrar.setBounds(410, 362, 75, 23);
		btn_Encerrar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Encerrar posts a closing event, so it follows windowClosing exactly like the
				// title-bar close box.
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		});
		btn_Encerrar.setFont(new Font("Arial", Font.PLAIN, 11));
		
		
		JLabel lblEmailDoRemetente_1 = new JLabel("E-mail do Remetente:");
		lblEmailDoRemetente_1.setBounds(15, 355, 105, 14);
		lblEmailDoRemetente_1.setFont(new Font("Arial", Font.PLAIN, 11));
		
	
		lbl_CaixaPostal = new JLabel("");
		lbl_CaixaPostal.setBounds(126, 355, 250, 14);
		lbl_CaixaPostal.setFont(new Font("Arial", Font.BOLD, 11));
		
		btnAgenda = new JButton("");
		btnAgenda.setBounds(15, 371, 17, 17);
		// The wait cursor stays up while MudaModoAgenda runs, which can call Timer1 in a loop
		// until the schedule is idle.
		btnAgenda.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
				frame.setCursor(hourglassCursor);
				
				switch (BotaoAgenda) {
				case Agenda.BOTAO_AGENDA_DESATIVADA:
					MudaModoAgenda(Agenda.AGENDA_HORARIO);
					break;
				case Agenda.BOTAO_AGENDA_IMEDIATA:
				case Agenda.BOTAO_AGENDA_HORARIO:
				case Agenda.BOTAO_AGENDA_ESPERANDO:
				case Agenda.BOTAO_AGENDA_ENVIANDO:
					MudaModoAgenda(Agenda.AGENDA_DESATIVADA);
					break;
				}
				
				hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
				frame.setCursor(hourglassCursor);
			}
		});
		
		btnAgenda.setIcon(new ImageIcon(Principal.class.getResource("/imagens/AgendaHorario.png")));
		btnAgenda.setBorder(emptyBorder);
		
		btnInternet = new JButton("");
		btnInternet.setBounds(38, 371, 17, 17);
		btnInternet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
				frame.setCursor(hourglassCursor);
				
				// Cancelar and Desligar both stop a running agenda (EstadoInterface 1 to 3) before
				// disconnecting. Ligar only refreshes the internet state.
				switch (BotaoInternet) {
				case BOTAO_INTERNET_CANCELAR:
					switch (EstadoInterface) {
					case EmAgenda:
					case TransmitindoIdentificacao:
					case TransmitindoAgenda:
						MudaModoAgenda(Agenda.AGENDA_DESATIVADA);
						break;
					}
					
					Internet.DesconectarInternet();
					break;
				case BOTAO_INTERNET_DESLIGAR:
					switch (EstadoInterface) {
					case EmAgenda:
					case TransmitindoIdentificacao:
					case TransmitindoAgenda:
						MudaModoAgenda(Agenda.AGENDA_DESATIVADA);
						break;
					}
						
					Internet.DesconectarInternet();
					break;
				case BOTAO_INTERNET_LIGAR:
					Internet.EstadoInternet(true);
					break;
				}
					
				hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
				frame.setCursor(hourglassCursor);
			}
		});
		
		btnInternet.setIcon(new ImageIcon(Principal.class.getResource("/imagens/Conectado.png")));
		btnInternet.setBorder(emptyBorder);
			
		lbl_ConexaoDialUp = new JLabel("New label");
		lbl_ConexaoDialUp.setBounds(65, 371, 296, 14);
		
		// The state machine ticks every 800 ms on the event thread; since the constructor runs on
		// that thread too, the first tick comes only after the frame is complete.
		Timer1 = new Timer(800, null);
		Timer1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Timer1();
			}
		});
		Timer1.start();
		
		
		JPanel panel_Configurar = new JPanel();
		panel_Configurar.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});
		tabbedPane_Aba.setFont(new Font("Arial", Font.PLAIN, 11));
		tabbedPane_Aba.addTab("Configurar", new ImageIcon(Principal.class.getResource("/imagens/Configurar.png")), panel_Configurar, null);

		
		JButton btn_ConfigInternet = new JButton("Acesso à Internet...");
		btn_ConfigInternet.setBounds(10, 30, 127, 23);
		btn_ConfigInternet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The timer is stopped while the modal dialog is open, because a modal dialog
				// keeps dispatching events and the timer would otherwise keep advancing the
				// schedule behind it.
				Timer1.stop();
				
				try {
					form_cfg_internet dialog = new form_cfg_internet();
					dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					dialog.setModal(true);
					dialog.setLocationRelativeTo(null);
					dialog.setVisible(true);
				} catch (Exception e1) {
					e1.printStackTrace();
				}

				Timer1.start();
			}
		});
		
		btn_ConfigInternet.setFont(new Font("Arial", Font.PLAIN, 11));
		
		
		JButton btn_ConfigAgenda = new JButton("Configurar Agenda...");
		btn_ConfigAgenda.setBounds(147, 30, 133, 23);
		btn_ConfigAgenda.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				Timer1.stop();
				
				try {
					form_cfg_agenda dialog = new form_cfg_agenda();
					dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
					dialog.setModal(true);
					dialog.setLocationRelativeTo(null);
					dialog.setVisible(true);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				
				Timer1.start();
				// Reapplies ModoAgenda after the schedule dialog, refreshing the schedule icon
				// and, for an active mode, clearing Internet.DialUpRuim.
				MudaModoAgenda(ModoAgenda);
			}
		});
		
		btn_ConfigAgenda.setFont(new Font("Arial", Font.PLAIN, 11));
		
		
		JLabel lblEmailDoRemetente = new JLabel("E-mail do Remetente:");
		lblEmailDoRemetente.setBounds(10, 71, 100, 14);
		lblEmailDoRemetente.setFont(new Font("Arial", Font.PLAIN, 11));
		
		
		textField_Email = new JTextField();
		// Typing and input-method edits in each of the three text fields mark the settings as
		// changed.
		textField_Email.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent arg0) {
				ModificouConfiguracoes = true;
			}
		});
		
		textField_Email.setBounds(10, 90, 192, 18);
		textField_Email.addInputMethodListener(new InputMethodListener() {
			public void caretPositionChanged(InputMethodEvent arg0) { }
			public void inputMethodTextChanged(InputMethodEvent arg0)
			{
				ModificouConfiguracoes = true;
			}
		});
		
		textField_Email.setFont(new Font("Arial", Font.PLAIN, 11));
		textField_Email.setColumns(10);
		
		
		JLabel lblConfirmcaoDoEmail = new JLabel("Confirmação do e-mail:");
		lblConfirmcaoDoEmail.setBounds(10, 116, 118, 14);
		lblConfirmcaoDoEmail.setFont(new Font("Arial", Font.PLAIN, 11));
		
		
		textField_Email2 = new JTextField();
		textField_Email2.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e)
			{
				ModificouConfiguracoes = true;
			}
		});
		
		textField_Email2.setBounds(10, 134, 192, 18);
		textField_Email2.addInputMethodListener(new InputMethodListener() {
			public void caretPositionChanged(InputMethodEvent event) { }
			public void inputMethodTextChanged(InputMethodEvent event)
			{
				ModificouConfiguracoes = true;
			}
		});
		
		textField_Email2.setFont(new Font("Arial", Font.PLAIN, 11));
		textField_Email2.setColumns(10);
		
		
		JLabel lblPastaParaComprovantes = new JLabel("Pasta para recebimento dos comprovantes:");
		lblPastaParaComprovantes.setBounds(10, 161, 250, 14);
		lblPastaParaComprovantes.setFont(new Font("Arial", Font.PLAIN, 11));
		
		
		textField_PastaComprovantes = new JTextField();
		textField_PastaComprovantes.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent arg0)
			{
				ModificouConfiguracoes = true;
			}
		});
			
		textField_PastaComprovantes.setBounds(10, 179, 290, 18);
		textField_PastaComprovantes.addInputMethodListener(new InputMethodListener() {
			public void caretPositionChanged(InputMethodEvent event) { }
			public void inputMethodTextChanged(InputMethodEvent event)
			{
				ModificouConfiguracoes = true;
			}
		});
		
		textField_PastaComprovantes.setFont(new Font("Arial", Font.PLAIN, 11));
		textField_PastaComprovantes.setColumns(10);

		
		chckbx_ExigirAutenticacao = new JCheckBox("Exibir Autenticação de Remetente na transmissão do Convênio 57/95.");
		chckbx_ExigirAutenticacao.setBounds(10, 205, 361, 23);
		chckbx_ExigirAutenticacao.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent arg0)
			{
				ModificouConfiguracoes = true;
				
				// Confirmation is asked only when the box is turned on and not during startup. NAO
				// equals JOptionPane.NO_OPTION, so closing the dialog (-1) leaves the box checked.
				if (!IniciandoPrograma && chckbx_ExigirAutenticacao.isSelected()) {
					final int NAO = 1;
					int valor = JOptionPane.showConfirmDialog(null, "Esta opção deve ser utilizada somente em casos especiais. Você tem certeza que deseja ativá-la?", "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		
					if (valor == NAO)
						chckbx_ExigirAutenticacao.setSelected(false);
				}
			}
		});
		
		chckbx_ExigirAutenticacao.setFont(new Font("Arial", Font.PLAIN, 11));

		
		JButton btn_PastaComprovantes = new JButton("...");
		btn_PastaComprovantes.setBounds(310, 179, 26, 18);
		btn_PastaComprovantes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// A cancelled folder choice returns null or empty text, and the current path is
				// kept.
				String diretorio = modFolderBrowse.BrowseForFolder(getParent(), textField_PastaComprovantes.getText(), "Selecione a Pasta de Comprovantes.");
				if ((diretorio != null) && !diretorio.equals(""))
					textField_PastaComprovantes.setText(diretorio);
				
				ModificouConfiguracoes = true;
			}
		});
		
		btn_PastaComprovantes.setFont(new Font("Arial", Font.BOLD, 11));
		
		
		JButton btnAjudaConfigurar = new JButton("Ajuda");
		btnAjudaConfigurar.setBounds(404, 205, 75, 23);
		// Every Ajuda button relies on mainHelpBroker, which main creates before the frame.
		mainHelpBroker.enableHelpOnButton(btnAjudaConfigurar, "Pagina Configurar", null);
		btnAjudaConfigurar.setFont(new Font("Arial", Font.PLAIN, 11));
	
		
		panel_Configurar.setLayout(null);
		panel_Configurar.add(chckbx_ExigirAutenticacao);
		panel_Configurar.add(btnAjudaConfigurar);
		panel_Configurar.add(textField_Email2);
		panel_Configurar.add(lblConfirmcaoDoEmail);
		panel_Configurar.add(textField_Email);
		panel_Configurar.add(lblEmailDoRemetente);
		panel_Configurar.add(btn_ConfigInternet);
		panel_Configurar.add(btn_ConfigAgenda);
		panel_Configurar.add(lblPastaParaComprovantes);
		panel_Configurar.add(textField_PastaComprovantes);
		panel_Configurar.add(btn_PastaComprovantes);

		
		JPanel panel_Enviar = new JPanel();
		panel_Enviar.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});
		panel_Enviar.setBackground(SystemColor.control);
		tabbedPane_Aba.addTab("Enviar", new ImageIcon(Principal.class.getResource("/imagens/Enviar.png")), panel_Enviar, null);
		
		
		JButton btn_AjudaEnviar = new JButton("Ajuda");
		btn_AjudaEnviar.setBounds(404, 205, 75, 23);
		mainHelpBroker.enableHelpOnButton(btn_AjudaEnviar, "Pagina Enviar", null);
		btn_AjudaEnviar.setFont(new Font("Arial", Font.PLAIN, 11));

		
		JLabel lblArquivoDoDocumento = new JLabel("Arquivo do documento:");
		lblArquivoDoDocumento.setBounds(29, 16, 112, 14);
		
		
		comboBox_ArquivoEnviar = new JComboBox<>();
		comboBox_ArquivoEnviar.setBounds(29, 37, 349, 20);
		ComboBoxEditor cbe = comboBox_ArquivoEnviar.getEditor();
		Component editor = cbe.getEditorComponent();
		
		// Enter in the editable combo's text editor opens the typed file; the combo itself handles
		// Enter on key press, type and release the same way.
		editor.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent arg0) {
				if (arg0.getKeyChar() == '\n')
					BotaoCarregar_Click();
			}
		});
		
		comboBox_ArquivoEnviar.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent arg0) {
				if (arg0.getKeyChar() == '\n')
					BotaoCarregar_Click();
			}
			public void keyTyped(KeyEvent e) {
				if (e.getKeyChar() == '\n')
					BotaoCarregar_Click();
			}
			public void keyReleased(KeyEvent e) {
				if (e.getKeyChar() == '\n')
					BotaoCarregar_Click();
			}
		});
		
		// Clicking the combo or changing its selection closes the open file, so Enviar and Agendar
		// never act on a file other than the one shown.
		comboBox_ArquivoEnviar.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				FecharArquivo(true);
			}
		});
		
		comboBox_ArquivoEnviar.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				if (!AtualizandoComboEnviar)
					FecharArquivo(true);
			}
		});
		
		comboBox_ArquivoEnviar.setEditable(true);
		
		
		btn_Carregar = new JButton("Abrir");
		btn_Carregar.setBounds(388, 36, 55, 23);
		btn_Carregar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				BotaoCarregar_Click();
			}
		});
		
		
		button_BrowseEnviar = new JButton("...");
		button_BrowseEnviar.setBounds(453, 37, 26, 21);
		button_BrowseEnviar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				BrowseEnviar_Click();
			}
		});
		
		button_BrowseEnviar.setFont(new Font("Arial", Font.BOLD, 11));
		
		JLabel lbl_TituloTipo = new JLabel("Tipo de documento:");
		lbl_TituloTipo.setBounds(29, 70, 95, 14);
		
		lbl_Tipo = new JLabel("");
		lbl_Tipo.setBounds(142, 70, 119, 14);
		
		JLabel lbl_TituloDestino = new JLabel("Destino:");
		lbl_TituloDestino.setBounds(29, 105, 40, 14);
		
		
		comboBox_destino = new JComboBox<>();
		comboBox_destino.setBounds(73, 102, 406, 20);
		// Selection changes and clicks both go to comboBox_destino_Click, which ignores them while
		// the combo is being refilled.
		comboBox_destino.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				comboBox_destino_Click();
			}
		});
		
		comboBox_destino.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				comboBox_destino_Click();
			}
		});
		// Hidden until AbrirArquivo has a file whose destination it can show.
		comboBox_destino.setEditable(false);
		comboBox_destino.setVisible(false);

		
		/* envia os documentos do arquivo aberto */
		btn_Enviar = new JButton("Enviar");
		btn_Enviar.setBounds(333, 205, 63, 23);
		// Sends the opened files one at a time through the modal form_enviando dialog, stopping
		// early when a file became invalid or the user asked to stop, then reports how many
		// succeeded.
		btn_Enviar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int quantos_docs, quantos_envs;
				boolean cancelou;
				String NovaVersao, UltimaVersao;
				
				// The parameters version is kept so that a renewal happening during a send can be
				// detected after each file.
				UltimaVersao = parametros.Maior_VersaoParametros + "." + parametros.Menor_VersaoParametros + "." + parametros.Revisao_VersaoParametros;
				
				// The schedule must be idle, or be stopped by the user, before a manual send.
				if (!EsperaAgendaDesativa())
					return;
				
				// The timer stays off for the whole batch, so Timer1 cannot start a scheduled send
				// while the dialog uploads.
				Timer1.stop();
				quantos_docs = 0;
				quantos_envs = 0;
				cancelou = false;
				
				// Each pass fills the it_* fields for file number quantos_docs; false means there
				// are no more files or a check failed.
				while (ParametrosEnviarInterface(quantos_docs)) {
					quantos_docs++;
					form_enviando.ConfigurarUpload(it_arq, it_dataarq, it_tamarq, InfoAberto.NumTipoDoc, it_Destino, it_teste, it_params, it_usr, it_pwd, it_ssl);
					
					// The internet button and status text are hidden while the dialog is up;
					// Timer1 refreshes them after the timer restarts.
					btnInternet.setVisible(false);
					lbl_ConexaoDialUp.setText("");
					
					try {
						ted_lib.EventoLog(7, "vai chamar form_enviando()");
						form_enviando dialog = new form_enviando();
						dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
						dialog.setModal(true);
						dialog.setLocationRelativeTo(null);
						dialog.setVisible(true);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					
					if (form_enviando.Transmissao_e_Recibo_OK)
						quantos_envs++;
					
					/* para de enviar se o arquivo tornou-se invalido ou se mandou encerrar */
					if (form_enviando.ArquivoTornouSeInvalido)
						cancelou = true;
					else
						cancelou = form_enviando.MandouEncerrar;
					
					// When the version changed during the send, the open file is checked again
					// against the new parameters.
					NovaVersao = parametros.Maior_VersaoParametros + "." + parametros.Menor_VersaoParametros + "." + parametros.Revisao_VersaoParametros;
					
					if (!NovaVersao.equals(UltimaVersao)) {
						/* aqui atualiza o arquivo que estiver aberto */
						SincronizaArquivoAberto();
						UltimaVersao = NovaVersao;
					}
					
					if (cancelou)
						break;
				}
				
				/* um ou mais documentos transmitidos OK */
				if (quantos_envs > 0) {
					// With a single file its receipt lines are shown, except for the two CONV
					// document types at an organ that issues no receipt, where a message tells the
					// user which file to print elsewhere.
					if (quantos_docs == 1) {
						boolean DeveMostrarComprovante = true;
						
						if (InfoAberto.NomeDoc.equals("CONV5795-32b") || InfoAberto.NomeDoc.equals("CONV579532v2")) {
							int IndiceDocSefa = parametros.BuscaInfoDocSefa(it_Destino, InfoAberto.NomeDoc);
							if ((IndiceDocSefa != -1) && !parametros.InfoDocSefa.get(IndiceDocSefa).TemComprovante)
								DeveMostrarComprovante = false;
						}
						
						if (DeveMostrarComprovante) {
							try {
								form_validacao dialog = new form_validacao();
								dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
								dialog.setModal(true);
								
								/* preenche valores */
								for (int i=0; i<LinhasComprovante.size(); i++){
									try {
										dialog.doc.insertString(dialog.doc.getLength(), LinhasComprovante.get(i), (i < 3) ? form_validacao.negrito : form_validacao.normal);
									} catch (BadLocationException e0) {
										ted_lib.EventoLog(3, "Erro interno 04: " + e0.getMessage());
									}					
								}								
								dialog.setLocationRelativeTo(null);
								dialog.setVisible(true);
							} catch (Exception e1) {
								e1.printStackTrace();
							}
						} else {
							diversos.playSound("OK");
							JOptionPane.showMessageDialog(null, "Imprima este recibo selecionando o arquivo " + new File(InfoAberto.Arquivo).getName() +
									"\nna pasta ´Mídias´ do programa Validador Sintegra.\n\n" +
									"Para maiores informações clique no botão Ajuda.", "", JOptionPane.INFORMATION_MESSAGE);
						}
					} else if (quantos_envs == 1) {
						// Several files: only a count is shown, since each receipt is saved in the
						// receipts folder.
						diversos.playSound("OK");
						JOptionPane.showMessageDialog(null, "Foi enviado um documento. O respectivo comprovante de transmissão pode ser visualizado na pasta 'Comprovantes'.", "", JOptionPane.INFORMATION_MESSAGE);
					} else {
						diversos.playSound("OK");
						JOptionPane.showMessageDialog(null, "Foram enviados " + quantos_envs + " documentos. Os respectivos comprovantes de transmissão\n" +
								"podem ser visualizados na pasta 'Comprovantes'.", "", JOptionPane.INFORMATION_MESSAGE);
					}
					
					// DeveAtualizarLista makes the Comprovantes tab reread the receipts folder on
					// its next visit.
					Enviar.VerificaVersao();
					
					DeveAtualizarLista = true;
					
					/* transmitiu todo mundo */
					if (quantos_docs == quantos_envs) {
						btn_Agendar.setEnabled(false);
						btn_Enviar.setEnabled(false);
					}
				}
				
				// Schedule entries are synced with the parameters, which may have been renewed
				// during the send.
				Agenda.SincronizaAgendaParametros();
				
				/* se esta rodando TED e deve gerar o arquivo de resultado por ter finalizado a transmissao, tchau! */
				if (DeveGerarArquivoResultado) {
					// In result-file mode the window closes itself through windowClosing once the
					// batch is over.
					ted_lib.EventoLog(3, "Vai encerrar a execução do TED");
					frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				}
				
				Timer1.start();
			}
		});
		
		
		btn_Agendar = new JButton("Agendar");
		btn_Agendar.setBounds(252, 205, 73, 23);
		// Adds one schedule entry per opened file through Agenda.Agendar and appends its row,
		// tagged with the index Agenda returns; -1 means the entry was not added.
		btn_Agendar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
				frame.setCursor(hourglassCursor);
				
				if (!EsperaAgendaDesativa()) { 
					hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
					frame.setCursor(hourglassCursor);
					return;
				}
				
				// The timer stays off while entries are added, so the machine does not pick a
				// half-built schedule.
				Timer1.stop();
				
				int quantos_docs = 0;
				int quantos_agends = 0;
				
				while (ParametrosEnviarInterface(quantos_docs)) {
					quantos_docs++;
					
					int indice = Agenda.Agendar(it_arq, it_usr, it_pwd, it_teste, it_ssl, it_Destino, it_params);
					if (indice != -1) {
						quantos_agends++;
						Agenda.DadoAgenda t;
						
						t = Agenda.Agendamento.get(indice);
						Object [] r = new Object[5];
						r[0] = InfoAberto.DescricaoDocumento;
						r[1] = new File(t.Arquivo).getName();
						r[2] = t.UFSefa;							
						r[3] = Agenda.StringUltimoEvento(indice);
						r[4] = Integer.toString(t.Porcentagem) + "%";
						
						tbmAgendamentos.addRow(r, indice, Agenda.ICONE_AGENDA_AGENDADO);
					}
					
					tbmAgendamentos.fireTableDataChanged();
				}
				
				hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
				frame.setCursor(hourglassCursor);
				
				// The schedule is written only when something was added; the single-file message
				// depends on the number of files, the count message on the number added.
				if (quantos_agends > 0) {
					try {
						GravarAgenda();
					} catch (HeadlessException e1) {
						ted_lib.EventoLog(3, "Erro interno 05: " + e1.getMessage());
					}
					
					diversos.playSound("OK");
					if (quantos_docs == 1)
						JOptionPane.showMessageDialog(null, "O arquivo foi agendado com sucesso", "", JOptionPane.INFORMATION_MESSAGE);
					else
						JOptionPane.showMessageDialog(null, "Foram agendados " + quantos_agends + " documentos.", "", JOptionPane.INFORMATION_MESSAGE);
					
					/* agendou todo mundo */
					if (quantos_agends == quantos_docs) {
						// Every file was scheduled: both buttons go off so the same files are not
						// queued twice.
						btn_Agendar.setEnabled(false);
						btn_Enviar.setEnabled(false);
					}
				}
				
				Timer1.start();
			}
		});
		
		
		chckbx_EhTeste = new JCheckBox("Enviar como Teste");
		chckbx_EhTeste.setBounds(29, 205, 113, 23);
		chckbx_EhTeste.setVisible(false);
		
		
		lbl_NumArquivos = new JLabel("");
		lbl_NumArquivos.setBounds(239, 70, 236, 0);
		panel_Enviar.setLayout(null);
		panel_Enviar.add(chckbx_EhTeste);
		panel_Enviar.add(btn_Agendar);
		panel_Enviar.add(btn_Enviar);
		panel_Enviar.add(btn_AjudaEnviar);
		panel_Enviar.add(lbl_TituloTipo);
		panel_Enviar.add(lbl_Tipo);
		panel_Enviar.add(lbl_NumArquivos);
		panel_Enviar.add(comboBox_ArquivoEnviar);
		panel_Enviar.add(btn_Carregar);
		panel_Enviar.add(button_BrowseEnviar);
		panel_Enviar.add(lblArquivoDoDocumento);
		panel_Enviar.add(lbl_TituloDestino);
		panel_Enviar.add(comboBox_destino);
		
		
		JPanel panel_Agenda = new JPanel();
		panel_Agenda.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});
		tabbedPane_Aba.addTab("Agenda", new ImageIcon(Principal.class.getResource("/imagens/Agenda.png")), panel_Agenda, null);
		
		
		JButton btn_AjudaAgenda = new JButton("Ajuda");
		btn_AjudaAgenda.setBounds(404, 205, 75, 23);
		mainHelpBroker.enableHelpOnButton(btn_AjudaAgenda, "Pagina Agenda", null);
		btn_AjudaAgenda.setFont(new Font("Arial", Font.PLAIN, 11));

		
		JLabel lblListaDosAgendamentos = new JLabel("Lista dos agendamentos:");
		lblListaDosAgendamentos.setBounds(29, 39, 120, 14);
		
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(29, 62, 430, 123);
		
		JButton btn_Historico = new JButton("Histórico");
		btn_Historico.setBounds(323, 205, 73, 23);
		// Shows the history of the first selected row, converted from the sorted view to the model
		// row before its Tag is read.
		btn_Historico.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int i, qual = 0;
				
				if (table_ListaAgendamentos.getRowCount() == 0)
					return;
				
				i = table_ListaAgendamentos.getSelectedRow();
				if (i == -1)
					return;
				
				int j = table_ListaAgendamentos.convertRowIndexToModel(i);
				qual = tbmAgendamentos.obterTag(j);			
				Agenda.MostrarHistorico(qual);
			}
		});
		
		
		JButton btn_Info = new JButton("Informações");
		btn_Info.setBounds(222, 205, 93, 23);
		btn_Info.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				BotaoInfo_Click();
			}
		});
		
		
		btn_Reabilitar = new JButton("Reabilitar");
		btn_Reabilitar.setBounds(137, 205, 77, 23);
		btn_Reabilitar.addActionListener(new ActionListener() {
			// Re-enables the selected entries that failed permanently: each gets
			// EV_INTERNET_REABILITAR, and its model row gets a fresh icon, status and 0% progress.
			// Other selected entries are left alone.
			public void actionPerformed(ActionEvent e) {
				int quantos, i, j, qual;
				int vals[];
				
				quantos = table_ListaAgendamentos.getSelectedRowCount();
				vals = table_ListaAgendamentos.getSelectedRows();
				
				if (quantos == 0) {
					diversos.playSound("Aviso");
					JOptionPane.showMessageDialog(null, "Nenhum agendamento selecionado!", "", JOptionPane.WARNING_MESSAGE);
					return;
				}
				
				for (i=0; i<quantos; i++){
					j = table_ListaAgendamentos.convertRowIndexToModel(vals[i]);
					qual = tbmAgendamentos.obterTag(j);
					
					if (Agenda.Agendamento.get(qual).ultimo_evento == Agenda.EV_ERRO_PERMANENTE) {
						try {
							Agenda.RegistrarEventoInternet(qual, Agenda.EV_INTERNET_REABILITAR);
						} catch (IOException e1) {
							ted_lib.EventoLog(3, "Erro interno 06: " + e1.getMessage());
						}
						tbmAgendamentos.trocarIcone(j, Agenda.IconeUltimoEvento(qual));
						tbmAgendamentos.setValueAt(j, COLUNA_AGENDA_SITUACAO, Agenda.StringUltimoEvento(qual));
						tbmAgendamentos.setValueAt(j, COLUNA_AGENDA_PROGRESSO, "0%");
					}
				}
				
				// The button goes off; AtualizaBotaoReabilitar turns it on again when a failed
				// entry is selected.
				btn_Reabilitar.setEnabled(false);
			}
		});
				
		
		JButton btn_RemoverAgendamento = new JButton("Remover");
		btn_RemoverAgendamento.setBounds(54, 205, 75, 23);
		btn_RemoverAgendamento.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				BotaoRemoverAgendamento_Click();
			}
		});
		
		
		// Column order matches the row arrays: document, file, destination, status
		// (COLUNA_AGENDA_SITUACAO) and progress (COLUNA_AGENDA_PROGRESSO).
		tbmAgendamentos = new MyTableModel();
		tbmAgendamentos.addColumn("Documento");
        tbmAgendamentos.addColumn("Arquivo");
        tbmAgendamentos.addColumn("Destino");
        tbmAgendamentos.addColumn("Situação");
        tbmAgendamentos.addColumn("Progresso");
		
		table_ListaAgendamentos = new JTable(tbmAgendamentos);
		scrollPane.setViewportView(table_ListaAgendamentos);
		
		
		table_ListaAgendamentos.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table_ListaAgendamentos.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		table_ListaAgendamentos.setBorder(UIManager.getBorder("ComboBox.editorBorder"));
		// With a row sorter, view rows may differ from model rows; every handler converts with
		// convertRowIndexToModel before reading a Tag.
		table_ListaAgendamentos.setAutoCreateRowSorter(true);
		table_ListaAgendamentos.getColumnModel().getColumn(0).setCellRenderer(new ImageRenderer());
		
		// A double click opens the entry's details; a single click re-evaluates whether Reabilitar
		// applies to the selection.
		table_ListaAgendamentos.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				/* dois cliques mostra informacao sobre */
				if (e.getClickCount() == 2) {
					BotaoInfo_Click();
					return;
				}
				
				AtualizaBotaoReabilitar();
			}
		});
		
		table_ListaAgendamentos.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent arg0) {
				// Key character 127 is Delete.
				if (arg0.getKeyChar() == 127)
					BotaoRemoverAgendamento_Click();
			}
		});
		
		panel_Agenda.setLayout(null);
		panel_Agenda.add(lblListaDosAgendamentos);
		panel_Agenda.add(btn_RemoverAgendamento);
		panel_Agenda.add(btn_Reabilitar);
		panel_Agenda.add(btn_Info);
		panel_Agenda.add(btn_Historico);
		panel_Agenda.add(btn_AjudaAgenda);
		panel_Agenda.add(scrollPane);
		
		
		JPanel panel_Comprovantes = new JPanel();
		panel_Comprovantes.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});
		tabbedPane_Aba.addTab("Comprovante", new ImageIcon(Principal.class.getResource("/imagens/Comprovantes.png")), panel_Comprovantes, null);
		
		
		JLabel lblComprovanteDeTransmissao = new JLabel("Comprovante de Transmissão de Arquivos:");
		lblComprovanteDeTransmissao.setBounds(29, 39, 216, 14);
		lblComprovanteDeTransmissao.setFont(new Font("Arial", Font.PLAIN, 11));

		
		JButton btn_AjudaComprovante = new JButton("Ajuda");
		btn_AjudaComprovante.setBounds(404, 205, 75, 23);
		mainHelpBroker.enableHelpOnButton(btn_AjudaComprovante, "Pagina Comprovantes", null);
		btn_AjudaComprovante.setFont(new Font("Arial", Font.PLAIN, 11));

		
		JScrollPane scrollPane_1 = new JScrollPane();
		scrollPane_1.setBounds(29, 62, 430, 123);
		
		/* adiciona as colunas */
		tbmComprovantes = new MyTableModel();
		// Receipt columns; column 3 holds a Date, or the raw date text when it did not parse.
		tbmComprovantes.addColumn("Documento");
        tbmComprovantes.addColumn("Destino");
        tbmComprovantes.addColumn("Protocolo TED");
        tbmComprovantes.addColumn("Data e Hora");
		
		table_ListaComprovantes = new JTable(tbmComprovantes);

		table_ListaComprovantes.getColumnModel().getColumn(3).setCellRenderer(new MyDateCellRenderer());
		scrollPane_1.setViewportView(table_ListaComprovantes);
		table_ListaComprovantes.setBorder(UIManager.getBorder("ComboBox.editorBorder"));
		table_ListaComprovantes.setAutoCreateRowSorter(true);
		table_ListaComprovantes.getColumnModel().getColumn(0).setCellRenderer(new ImageRenderer());
		
		table_ListaComprovantes.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				/* dois cliques mostra o comprovante */
				if ((e.getClickCount() == 2) && btn_AbrirComprovante.isEnabled())
					BotaoAbrirComprovante_Click();
			}
		});
		
		table_ListaComprovantes.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent arg0) {
				if (arg0.getKeyChar() == 127)
					BotaoRemoverComprovante_Click();
			}
		});
		
		btn_AbrirComprovante = new JButton("Abrir");
		btn_AbrirComprovante.setBounds(333, 204, 63, 23);
		btn_AbrirComprovante.setToolTipText("Abrir comprovante");
		btn_AbrirComprovante.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				BotaoAbrirComprovante_Click();
			}
		});
		
		JButton btn_RemoverComprovante = new JButton("Remover");
		btn_RemoverComprovante.setBounds(242, 205, 83, 23);
		btn_RemoverComprovante.setToolTipText("Remover comprovantes");
		btn_RemoverComprovante.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				BotaoRemoverComprovante_Click();
			}
		});
		
		comboBox_Filtro = new JComboBox<>();
		comboBox_Filtro.setBounds(29, 205, 154, 20);
		// Choosing a filter re-lists from the receipts already read, without rereading the folder.
		comboBox_Filtro.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent e) { }
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				ListarComprovantes(false);
			}
			
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }
		});
		
		
		JButton btn_ImportarComprovantes = new JButton("");
		btn_ImportarComprovantes.setBounds(397, 22, 28, 31);
		btn_ImportarComprovantes.setToolTipText("Importar comprovantes...");
		// Copies every receipt file (.rcb) from a chosen folder into the receipts folder, then
		// rereads the list and reports how many rows were added.
		btn_ImportarComprovantes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int i;
				String arqF, arqD;
				byte []MsgErro = new byte[Global.TamMsgErro];
				int quantos_rcb, quantos_copiados, quantos_comp;
				String diretorio = null;
				
				diretorio = modFolderBrowse.BrowseForFolder(getParent(), ted_client.NomeDiretorioImportacaoComprovantes, "Selecione a pasta para importação dos comprovantes");
				
				if ((diretorio != null) && !diretorio.equals("")) {
					ted_client.NomeDiretorioImportacaoComprovantes = diretorio;
					quantos_comp = 0;
					
					Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
					frame.setCursor(hourglassCursor);
					
					quantos_rcb = 0;
					quantos_copiados = 0;
					
					String nome_diretorio = diretorio;
					String[] arqs;
					File f;
					
					try {
						f = new File(nome_diretorio);
						arqs = f.list();
					} catch (SecurityException e2) {
						diversos.playSound("Aviso");
						JOptionPane.showMessageDialog(null, "Erro listando " + nome_diretorio, "", JOptionPane.WARNING_MESSAGE);
						
						hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
						frame.setCursor(hourglassCursor);
						return;
					}
					
					/* copia todos arquivos do tipo .rcb (comprovantes) */
					for (i=0; (arqs != null) && (i<arqs.length); i++) {
						// Only an all-lower or all-upper extension matches; a mixed case such as
						// ".Rcb" is not imported.
						if ((arqs[i].matches(".*\\.rcb$")) || (arqs[i].matches(".*\\.RCB$"))) {
							quantos_rcb++;
							arqF = diretorio + File.separator + arqs[i];
							arqD = ted_client.NomeDiretorioSalvamento + File.separator + arqs[i];
							
							// A nonzero result from CopiarArquivo is a failed copy with its reason
							// in MsgErro.
							if (ted_lib.CopiarArquivo(arqF, arqD, 0, MsgErro, Global.TamMsgErro) != 0) {
								String msg;
								msg = diversos.ByteToString(MsgErro);
								
								Object[] options = {"OK", "Cancelar"};
								// "Cancelar" (index 1) stops the copy loop; "OK" or closing the
								// dialog (-1) goes on to the next file.
								if (JOptionPane.showOptionDialog(null, "Erro importando arquivo de comprovante " + arqs[i] + ".\n" + msg, "",
										JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]) == 1)
									break;
							}
							
							quantos_copiados++;
						}
					}
					
					// The folder held no receipt file at all, so there is nothing to reread.
					if (quantos_rcb == 0) {
						diversos.playSound("Aviso");
						JOptionPane.showMessageDialog(null, "A pasta selecionada não tem nenhum comprovante!", "", JOptionPane.WARNING_MESSAGE);
						
						hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
						frame.setCursor(hourglassCursor);
						return;
					}
					
					if (quantos_copiados > 0) {
						/* atualiza a lista de comprovantes */
						quantos_comp = Principal.table_ListaComprovantes.getRowCount();
						ListarComprovantes(true);
						// The number reported is the growth of the table, e.g. 5 rows before and 8
						// after report 3, so copies that add no new row are not counted.
						quantos_comp = Principal.table_ListaComprovantes.getRowCount() - quantos_comp;
						
						if (quantos_comp > 1) {
							diversos.playSound("OK");
							JOptionPane.showMessageDialog(null, "Foram importados " + quantos_comp + " comprovantes.", "", JOptionPane.INFORMATION_MESSAGE);
						} else if (quantos_comp == 1) {
							diversos.playSound("OK");
							JOptionPane.showMessageDialog(null, "Foi importado 1 comprovante.", "", JOptionPane.INFORMATION_MESSAGE);
						} else {
							diversos.playSound("Aviso");
							JOptionPane.showMessageDialog(null, "Nenhum comprovante foi importado.", "", JOptionPane.WARNING_MESSAGE);
						}
					} else {
						diversos.playSound("Aviso");
						JOptionPane.showMessageDialog(null, "Nenhum comprovante foi importado.", "", JOptionPane.WARNING_MESSAGE);
					}
					
					hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
					frame.setCursor(hourglassCursor);
				}
			}
		});
		
		
		btn_ImportarComprovantes.setIcon(new ImageIcon(Principal.class.getResource("/imagens/BotaoImportacaoComprovantes.png")));
		
		
		JButton btn_ExportarComprovantes = new JButton("");
		btn_ExportarComprovantes.setBounds(433, 22, 26, 31);
		btn_ExportarComprovantes.setToolTipText("Exportar comprovantes...");
		// Copies the selected receipt files to a chosen folder, asking on each failed copy whether
		// to retry, abort the rest or skip this one.
		btn_ExportarComprovantes.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String diretorio = null;
				String NomeArqD, NomeArqF, msg;
				byte[] MsgErro = new byte[Global.TamMsgErro];
				int j, exportados;
				
				Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
				frame.setCursor(hourglassCursor);
				
				int quantos = table_ListaComprovantes.getSelectedRowCount();
				int vals[] = table_ListaComprovantes.getSelectedRows();
				
				if (quantos == 0) {
					diversos.playSound("Aviso");
					JOptionPane.showMessageDialog(null, "Nenhum comprovante selecionado!", "", JOptionPane.WARNING_MESSAGE);
					hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
					frame.setCursor(hourglassCursor);
					return;
				}
				
				diretorio = modFolderBrowse.BrowseForFolder(getParent(), ted_client.NomeDiretorioExportacaoComprovantes, "Selecione a pasta para exportação dos comprovantes");
				
				if ((diretorio != null) && !diretorio.equals("")) {
					ted_client.NomeDiretorioExportacaoComprovantes = diretorio;
					exportados = 0;
					boolean sair = false;
		
					for (int i=0; i<quantos; i++) {
						j = table_ListaComprovantes.convertRowIndexToModel(vals[i]);
						int qual = tbmComprovantes.obterTag(j);
						
						NomeArqF = ted_client.NomeDiretorioSalvamento + File.separator + ted_client.Comprovantes.get(qual).Arquivo;
						NomeArqD = diretorio + File.separator + ted_client.Comprovantes.get(qual).Arquivo;
						int ret = ted_lib.CopiarArquivo(NomeArqF, NomeArqD, 0, MsgErro, Global.TamMsgErro);
						
						// Repetir copies again and loops while it still fails; Abortar sets sair
						// and ends the batch; Ignorar skips this file, and closing the dialog (-1)
						// matches no case and skips it too.
						while (ret != 0) {
							msg = diversos.ByteToString(MsgErro);
							Object[] options = {"Repetir", "Abortar", "Ignorar"};
							diversos.playSound("Aviso");
							switch (JOptionPane.showOptionDialog(null, "Erro exportando comprovante " + ted_client.Comprovantes.get(qual).DescricaoDoc + " de protocolo "  + ted_client.Comprovantes.get(qual).protocolo + ".\n" + msg, "", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[2])) {
							case 0:
								/* Repetir */
								ret = ted_lib.CopiarArquivo(NomeArqF, NomeArqD, 0, MsgErro, Global.TamMsgErro);
								continue;
							case 1:
								/* Abortar */
								sair = true;
								break;
							case 2:
								/* Ignorar */
								break;
							}
							break;
						}
						
						if (sair)	
							break;
		
						// Only a copy that finally returned 0 counts as exported.
						if (ret == 0)
							exportados++;
					}
					
					hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
					frame.setCursor(hourglassCursor);
					
					diversos.playSound("OK");
					if (exportados > 1)
						JOptionPane.showMessageDialog(null, "Foram exportados " + exportados + " comprovantes.", "", JOptionPane.INFORMATION_MESSAGE);
					else if (exportados == 1)
						JOptionPane.showMessageDialog(null, "Foi exportado 1 comprovante.", "", JOptionPane.INFORMATION_MESSAGE);
					else
						JOptionPane.showMessageDialog(null, "Nenhum comprovante foi exportado.", "", JOptionPane.INFORMATION_MESSAGE);
				} else {
					hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
					frame.setCursor(hourglassCursor);
				}
			}
		});
		
		
		btn_ExportarComprovantes.setIcon(new ImageIcon(Principal.class.getResource("/imagens/BotaoExportacaoComprovantes.png")));
		panel_Comprovantes.setLayout(null);
		panel_Comprovantes.add(comboBox_Filtro);
		panel_Comprovantes.add(btn_RemoverComprovante);
		panel_Comprovantes.add(btn_AbrirComprovante);
		panel_Comprovantes.add(btn_AjudaComprovante);
		panel_Comprovantes.add(lblComprovanteDeTransmissao);
		panel_Comprovantes.add(btn_ImportarComprovantes);
		panel_Comprovantes.add(btn_ExportarComprovantes);
		panel_Comprovantes.add(scrollPane_1);
		
		
		JPanel panel_Testar = new JPanel();
		panel_Testar.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}
		});
		tabbedPane_Aba.addTab("Testar", new ImageIcon(Principal.class.getResource("/imagens/Testar.png")), panel_Testar, null);
		panel_Testar.setLayout(null);
		
		
		JLabel lblEscolha = new JLabel("1 - Escolha para qual orgão deseja efetuar o teste de transmissão:");
		lblEscolha.setBounds(36, 36, 331, 14);
		lblEscolha.setFont(new Font("Arial", Font.PLAIN, 11));
		panel_Testar.add(lblEscolha);
		
		comboBox_Teste = new JComboBox<>();
		comboBox_Teste.setBounds(52, 53, 415, 20);

		// Choosing an organ refills the document list for it and keeps the test button off until a
		// document is chosen.
		comboBox_Teste.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent arg0) { }
	        public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {
				comboBox_TesteDoc.removeAllItems();
				comboBox_TesteDoc.setEnabled(true);
				btn_Teste.setEnabled(false);
				PreencherComboTesteDoc();
	        }
			public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) { }
		});
		
		panel_Testar.add(comboBox_Teste);
		
		
		JLabel lblEscolha_1 = new JLabel("2 - Escolha o tipo de documento ao qual deseja testar transmissão:");
		lblEscolha_1.setBounds(36, 100, 331, 14);
		lblEscolha_1.setFont(new Font("Arial", Font.PLAIN, 11));
		panel_Testar.add(lblEscolha_1);
		
		
		comboBox_TesteDoc = new JComboBox<>();
		comboBox_TesteDoc.setBounds(52, 119, 315, 20);
		comboBox_TesteDoc.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent e) { }
				
			// Closing the document list enables the test and remembers the chosen description for
			// the next refill.
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				btn_Teste.setEnabled(true);
				
				int i = comboBox_TesteDoc.getSelectedIndex();
				if (i != -1) {
					NomeDado nd = comboBox_TesteDoc.getItemAt(i);
					UltimoDocTeste = nd.Nome;
				}
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }
		});
		
		panel_Testar.add(comboBox_TesteDoc);
		
		
		JLabel lbl_Passo3 = new JLabel("3 - ");
		lbl_Passo3.setBounds(36, 171, 16, 14);
		lbl_Passo3.setFont(new Font("Arial", Font.PLAIN, 11));
		panel_Testar.add(lbl_Passo3);
		
		
		btn_Teste = new JButton("Testar conexão");
		btn_Teste.setBounds(52, 167, 109, 23);
		// Tests the connection to the address configured for the chosen organ and document; an
		// internet connection must already be up.
		btn_Teste.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int i, j, qual;
				String endereco;
				
				Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
				frame.setCursor(hourglassCursor);
						
				i = comboBox_Teste.getSelectedIndex();
				j = comboBox_TesteDoc.getSelectedIndex();
				
				if ((i == -1) || (j == -1)) {		
					hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
					frame.setCursor(hourglassCursor);
					return;
				}
		
				if (Internet.UltimoEstadoInternet != Internet.CONEXAO_OK) {
					diversos.playSound("OK");
					JOptionPane.showMessageDialog(null, "Para fazer o teste de conexão é necessário já estar conectado à Internet.\nClique no botão Ajuda para maiores informações.", "", JOptionPane.INFORMATION_MESSAGE);
					hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
					frame.setCursor(hourglassCursor);
					return;
				}
				
				// Combo items carry indexes into parametros.SEFA and parametros.Documento;
				// BuscaInfoDocSefa finds the entry pairing them, or -1 when that organ has no
				// address for the document.
				NomeDado nd = comboBox_Teste.getItemAt(i);
				i = nd.Dado;
				nd = comboBox_TesteDoc.getItemAt(j);
				j = nd.Dado;
				
				qual = parametros.BuscaInfoDocSefa(parametros.SEFA.get(i).UF, parametros.Documento.get(j).tipo);
		
				if (qual == -1) {
					hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
					frame.setCursor(hourglassCursor);
										
					diversos.playSound("OK");
					JOptionPane.showMessageDialog(null, "Não existe endereço de transmissão para este documento!" + parametros.SEFA.get(i).UF + "- " + parametros.Documento.get(j).tipo, "", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
		
				endereco = parametros.InfoDocSefa.get(qual).EndTransmissao;
				
				// Enviar.TransmiteTeste gets the address, organ and server password; a nonzero
				// result ends the handler without a further message here.
				if (Enviar.TransmiteTeste(endereco, parametros.InfoDocSefa.get(qual).SEFA, parametros.InfoDocSefa.get(qual).SenhaTedServer) != 0) {
					hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
					frame.setCursor(hourglassCursor);
					return;
				}
				
				hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
				frame.setCursor(hourglassCursor);
			}
		});
		
		btn_Teste.setFont(new Font("Arial", Font.PLAIN, 11));
		panel_Testar.add(btn_Teste);
		
		
		JButton btn_AjudaTestar = new JButton("Ajuda");
		btn_AjudaTestar.setBounds(404, 205, 75, 23);
		mainHelpBroker.enableHelpOnButton(btn_AjudaTestar, "Pagina Testar", null);
		btn_AjudaTestar.setFont(new Font("Arial", Font.PLAIN, 11));
		panel_Testar.add(btn_AjudaTestar);
		
		
		JPanel panel_Sobre = new JPanel();
		panel_Sobre.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				AtualizarSobre();
			}
			
			private void AtualizarSobre() {				
			}
		});
		tabbedPane_Aba.addTab("Sobre", new ImageIcon(Principal.class.getResource("/imagens/Sobre.png")), panel_Sobre, null);
		
		
		
		JLabel lbl_FiguraSobre = new JLabel("New label");
		lbl_FiguraSobre.setBounds(31, 14, 35, 36);
		lbl_FiguraSobre.setIcon(new ImageIcon(Principal.class.getResource("/imagens/FiguraSobre.png")));
		lbl_FiguraSobre.setBackground(SystemColor.menu);
		
		
		JLabel lbl_NomePrograma = new JLabel("TED - TRANSMISSÃO ELETRÔNICA DE DOCUMENTOS");
		lbl_NomePrograma.setBounds(82, 12, 303, 14);
		lbl_NomePrograma.setFont(new Font("Arial", Font.BOLD, 11));
		
		
		JLabel lblVerso = new JLabel("Versão:");
		lblVerso.setBounds(82, 34, 39, 14);
		lblVerso.setFont(new Font("Arial", Font.PLAIN, 11));
		
		
		lbl_VersaoTED = new JLabel("5.5.2");
		lbl_VersaoTED.setBounds(123, 34, 47, 14);
		lbl_VersaoTED.setFont(new Font("Arial", Font.PLAIN, 11));
		
		
		JLabel lblDisponiblizadoPeloEstado = new JLabel("Disponiblizado pelo Estado do Rio Grande do Sul.");
		lblDisponiblizadoPeloEstado.setBounds(82, 105, 246, 14);
		lblDisponiblizadoPeloEstado.setFont(new Font("Arial", Font.PLAIN, 11));

		
		JLabel lblDesenvolvidoPelaSecretaria = new JLabel("Desenvolvido pela Secretaria da Fazenda do");
		lblDesenvolvidoPelaSecretaria.setBounds(82, 118, 246, 14);
		lblDesenvolvidoPelaSecretaria.setFont(new Font("Arial", Font.PLAIN, 11));

		
		JLabel lblEstadoDoRio = new JLabel("Estado do Rio Grande do Sul e PROCERGS RS.");
		lblEstadoDoRio.setBounds(82, 131, 246, 14);
		lblEstadoDoRio.setFont(new Font("Arial", Font.PLAIN, 11));

		
		JLabel lblVersoDoArquivo = new JLabel("Versão do Arquivo de Parâmetros:");
		lblVersoDoArquivo.setBounds(82, 152, 171, 14);
		lblVersoDoArquivo.setFont(new Font("Arial", Font.PLAIN, 11));
		
		
		lbl_VersaoArquivo = new JLabel("3.10.40");
		lbl_VersaoArquivo.setBounds(256, 152, 61, 14);
		lbl_VersaoArquivo.setFont(new Font("Arial", Font.PLAIN, 11));		
		
		
		JButton btn_SobreAtualizar = new JButton("Atualizar...");
		// Downloads a new parameters file, tells whether the version label changed, and rechecks
		// the open file against the new parameters.
		btn_SobreAtualizar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				/* guarda a ultima versao para ver se alterou ou nao ao obter do servidor */
				String UltimaVersao = lbl_VersaoArquivo.getText();
				
				// AtualizaArquivoParametros returns false when the schedule could not be stopped,
				// no update address exists or nothing was renewed; then nothing is shown here.
				if (AtualizaArquivoParametros()) {
					PreencherSobre();
					diversos.playSound("OK");
					
					if (UltimaVersao.equals(lbl_VersaoArquivo.getText()))
						JOptionPane.showMessageDialog(null, "O Arquivo de Parâmetros já estava atualizado.", "", JOptionPane.INFORMATION_MESSAGE);
					else
						JOptionPane.showMessageDialog(null, "Arquivo de Parâmetros atualizado para versão " + lbl_VersaoArquivo.getText() + ".", "", JOptionPane.INFORMATION_MESSAGE);
					
					SincronizaArquivoAberto();
				}
			}
		});
		
		btn_SobreAtualizar.setBounds(368, 144, 85, 23);
		btn_SobreAtualizar.setFont(new Font("Arial", Font.PLAIN, 11));
		
		
		JLabel lbl_Brasao = new JLabel("New label");
		lbl_Brasao.setBounds(379, 9, 62, 78);
		lbl_Brasao.setIcon(new ImageIcon(Principal.class.getResource("/imagens/Brasao_RS.png")));
		
		
		panel_Sobre.setLayout(null);
		panel_Sobre.add(lbl_FiguraSobre);
		panel_Sobre.add(lblDesenvolvidoPelaSecretaria);
		panel_Sobre.add(lblEstadoDoRio);
		panel_Sobre.add(lbl_NomePrograma);
		panel_Sobre.add(lblVerso);
		panel_Sobre.add(lbl_VersaoTED);
		panel_Sobre.add(lblVersoDoArquivo);
		panel_Sobre.add(lbl_VersaoArquivo);
		panel_Sobre.add(btn_SobreAtualizar);
		panel_Sobre.add(lblDisponiblizadoPeloEstado);
		panel_Sobre.add(lbl_Brasao);
		
		
		JButton btnDetalhes = new JButton("Detalhes");
		btnDetalhes.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent arg0) {
	        	Toolkit toolkit = Toolkit.getDefaultToolkit ();
	        	Dimension dim = toolkit.getScreenSize();
	        	
	        	Runtime rt = Runtime.getRuntime();
	        	int mb = 1024*1024;
	        	
	        	JOptionPane.showMessageDialog(null, "Versão do Programa TED: 5.5.2" + "\r\n\r\n" +
	        	        "Máquina Virtual JAVA\r\n" + "Versão: " + System.getProperty("java.version") + " - " + System.getProperty("java.vendor") + "\r\n" +
	        	        "Local: " + System.getProperty("java.home") + "\r\n" +
	        	        "\r\n" + "Sistema Operacional: " + System.getProperty("os.name") + "\r\n" +
	        	        "Arquitetura: " + System.getProperty("os.arch") + "\r\n" +
	        	        "Versão: " + System.getProperty("os.version") + "\r\n" +
	        	        "\r\n" + "Memória Usada:  " + ((rt.totalMemory()-rt.freeMemory())/mb) + " Mbytes" + "\r\n" +
	        	        "Memória Livre:  " + (rt.freeMemory()/mb) + " Mbytes" + "\r\n" +
	        	        "Memória Total:  " + (rt.totalMemory()/mb) + " Mbytes" + "\r\n" +
	        	        "Memória Máxima: " + (rt.maxMemory()/mb) + " Mbytes" + "\r\n" +
	        	        "\r\n" + "Resolução da Tela: " + dim.width + " x " + dim.height + "\r\n\r\n",
	        	        "Informações Sobre o Programa", JOptionPane.INFORMATION_MESSAGE);
	        }
	    });
		
		btnDetalhes.setBounds(168, 30, 85, 23);
		panel_Sobre.add(btnDetalhes);
		
		JLabel lblCertificadosDeAcs = new JLabel("ACs de confiança atualizado em:");
		lblCertificadosDeAcs.setToolTipText("O arquivo contendo os certificados de Autoridades Certificadoras de confiança foi atualizado em:");
		
		lblCertificadosDeAcs.setFont(new Font("Arial", Font.PLAIN, 11));
		lblCertificadosDeAcs.setBounds(82, 174, 168, 14);
		panel_Sobre.add(lblCertificadosDeAcs);
		
		
		lbl_DataACs = new JLabel();
		lbl_DataACs.setFont(new Font("Arial", Font.PLAIN, 11));
		lbl_DataACs.setBounds(256, 174, 115, 14);
		// A missing truststore gives lastModified 0, which shows as the start of the epoch.
		File f = new File(Global.DiretorioCorrente + File.separator + SessaoSSL.ArqTrustStore);
		lbl_DataACs.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(f.lastModified()));
		panel_Sobre.add(lbl_DataACs);
		
		
		JButton btn_AtualizarACs = new JButton("Atualizar...");
		btn_AtualizarACs.addActionListener(new ActionListener() {
			// An empty result means success. A message containing "Erro FTP" means one numbered
			// step failed; any other message is the download error returned when no local zip was
			// found either, so the user gets instructions to place the zip by hand.
			public void actionPerformed(ActionEvent arg0) {
				String MsgErro;
				MsgErro = AtualizarACsConfianca();
				
				if (MsgErro.isEmpty()) {
					JOptionPane.showMessageDialog(null, "Atualização das ACs de confiança foi realizada com sucesso a partir de\n" + EndFTP + ".", "", JOptionPane.INFORMATION_MESSAGE);
				} else if (MsgErro.contains("Erro FTP")) {
					JOptionPane.showMessageDialog(null, "Falhou a atualização das ACs de confiança a partir de\n" + EndFTP + "!\n" +
				                                  "Entre em contato com a Secretaria da Fazenda do Estado do Rio Grande do Sul.", "", JOptionPane.ERROR_MESSAGE);
				} else {
					
					/* MSG contendo HTML */
					String ArqLocal, Msg;
					// Folder named in the instructions; the fallback in AtualizarACsConfianca
					// reads the zip from this PRO subfolder, or from DES for an address containing
					// "des".
					ArqLocal = Global.DiretorioCorrente + File.separator + "PRO";
					Msg = "<html><font face=arial size=3>Falhou a atualização das ACs de confiança!<br />"
						+ "Erro ocorrido: <font color=red>" + MsgErro + ".</font>"
						+ "<br /><br />"
						+ "OUTRA SOLUÇÃO:<br /><br />"
						+ "Obtenha o arquivo <b>ACCompactadoPRO.zip</b>, usando esta máquina ou outra máquina,<br />"
						+ "a partir do endereço de internet<br />"
						+ "<font color=blue>" + EndFTP + "</font><br />"
						+ "usando Internet Explorer, FireFox, Google Chrome, FileZilla, ou outro programa e<br />"
						+ "copie para a pasta <i>" + ArqLocal + "</i>.<br />"
						+ "Em seguida repita a operação de atualização das ACs de confiança.</font></html>";
					
					// A read-only HTML text pane carries the message because it needs colors, bold
					// text and line breaks.
					JTextPane f1 = new JTextPane();
					f1.setContentType("text/html");
					f1.setEditable(false);
					f1.setBackground(null);
					f1.setBorder(null);
					f1.setText(Msg);			
					JOptionPane.showMessageDialog(null, f1, "Atualização de ACs de confiança", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		
		btn_AtualizarACs.setFont(new Font("Arial", Font.PLAIN, 11));
		btn_AtualizarACs.setBounds(368, 170, 85, 23);
		panel_Sobre.add(btn_AtualizarACs);
		
		
		JLabel lbl_Logotipo = new JLabel("");
		lbl_Logotipo.setBounds(356, 98, 115, 20);
		lbl_Logotipo.setIcon(new ImageIcon(Principal.class.getResource("/imagens/LogoProcergs.png")));
		panel_Sobre.add(lbl_Logotipo);
		
		// A malformed literal here would make the constructor throw URISyntaxException, which is
		// why it declares it.
		URI uri = new URI("http://receita.fazenda.rs.gov.br/conteudo/5350/instalacao-ted");
		
		JButton btnConsultarNovaVersao = new JButton();
		// Local class that captures uri and opens it in the system browser through open.
		class OpenUrlAction implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				open(uri);
			}
		}
		btnConsultarNovaVersao.addActionListener(new OpenUrlAction());
		btnConsultarNovaVersao.setBounds(83, 60, 171, 23);
		btnConsultarNovaVersao.setText("<HTML><FONT COLOR=blue>Verifique se há atualizações</FONT></HTML>");  //$NON-NLS-1$
		btnConsultarNovaVersao.setToolTipText(uri.toString());
		
		panel_Sobre.add(btnConsultarNovaVersao);
		
		
		JButton btn_AjudaSobre = new JButton("Ajuda");
		mainHelpBroker.enableHelpOnButton(btn_AjudaSobre, "Pagina Sobre", null);
		btn_AjudaSobre.setFont(new Font("Arial", Font.PLAIN, 11));
		btn_AjudaSobre.setBounds(404, 205, 75, 23);
		panel_Sobre.add(btn_AjudaSobre);
		
		
		/* layered pane */
		JLabel lbl_Versao = new JLabel("5.5.2");
		lbl_Versao.setForeground(Color.WHITE);
		lbl_Versao.setHorizontalAlignment(SwingConstants.RIGHT);
		lbl_Versao.setFont(new Font("Arial", Font.BOLD, 12));
		lbl_Versao.setBounds(438, 51, 46, 14);
		layeredPane.add(lbl_Versao);
		
		JLabel lbl_Apresentacao = new JLabel("New label");
		lbl_Apresentacao.addMouseListener(new MouseAdapter() {
			@Override
	        public void mouseClicked(MouseEvent arg0)
	        {        	
				// Acts only on the sixth double click with the Sobre tab (index 5) selected: the
				// first five find Vezes at 0 to 4 and return, and the sixth resets it to 0 and
				// goes on.
				if (arg0.getClickCount() == 2) {
					/* com a aba 'Sobre' aberta, depois de varios duplos cliques exibe a mensagem cifrada em imagens/msg.png */
					String str = "";
					IntByReference Lido = new IntByReference();
					byte []MsgErroExterno = new byte[Global.TamMsgErro];
					byte []Buffer = new byte[Global.TamBuffer];
					
					if (tabbedPane_Aba.getSelectedIndex() != 5)
						return;
					
					if (Vezes++ < 5)
						return;
					
					Vezes = 0;
					
					// The resource is copied to the temp folder first because
					// ted_lib.AbrirArquivoCripto opens files by path.
					InputStream is = Principal.class.getResourceAsStream("imagens/msg.png");
					if (is != null) {
						BufferedReader br = new BufferedReader(new InputStreamReader(is));
						String TempDir = System.getProperty("java.io.tmpdir");
						String arq = TempDir + File.separator + "msg.png";
						int bytesRead;
						
						try {
							FileOutputStream fos = new FileOutputStream(arq);
							byte[] buffer = new byte[1024];
	
							while ((bytesRead = is.read(buffer)) != -1) {
								fos.write(buffer, 0, bytesRead);
							}
							
							fos.flush();
							br.close();
							is.close();						
						} catch (IOException e) {
							return;
						}
							
						if (ted_lib.AbrirArquivoCripto(arq, MsgErroExterno, Global.TamMsgErro) != 0) {
							diversos.ByteToString(MsgErroExterno);
							return;
						}
						
						// Decoded lines are read until the library returns nonzero; a line
						// containing the marker "XXXX" is replaced with the program version.
						while (ted_lib.LerArquivoCripto(Buffer, Global.TamBuffer, MsgErroExterno, Global.TamMsgErro, Lido) == 0) {
							String linha = diversos.NBytesToString(Buffer, Lido.getValue());
		
							if (linha.contains("XXXX"))
								linha = "Versão: 5.5.2";
		
							str += linha + "\n";
						}
						
						ted_lib.FecharArquivoCripto();
						
						diversos.playSound("OK");
						JOptionPane.showMessageDialog(null, str, "", JOptionPane.INFORMATION_MESSAGE);
					}
				}
	        }
		});
		
		
		
		// The banner and the version label sit in the layered pane above the tabs; the content
		// pane places everything by absolute bounds.
		contentPane.setLayout(null);
		lbl_Apresentacao.setIcon(new ImageIcon(Principal.class.getResource("/imagens/BitmapApresentacao.png")));
		lbl_Apresentacao.setBounds(0, 0, 493, 76);
		layeredPane.add(lbl_Apresentacao);
		contentPane.add(layeredPane);
		contentPane.add(tabbedPane_Aba);
		contentPane.add(lblEmailDoRemetente_1);
		contentPane.add(lbl_CaixaPostal);
		contentPane.add(btnAgenda);
		contentPane.add(btnInternet);
		contentPane.add(lbl_ConexaoDialUp);
		contentPane.add(btn_Encerrar);
		
		/* thread que atende outra instancia do TED */
        new AtenderOutroTED("AtenderOutroTED").start();
	}
	
	/**
	 * Opens the URI in the system browser. Does nothing when Desktop or its browsing is
	 * unsupported, and an IOException from browse is swallowed, so the caller gets no sign of failure.
	 */
	protected void open(URI uri) {
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			try {
				Desktop.getDesktop().browse(uri);
			} catch (IOException e) {}
		}
	}
	
    /**
     * Deletes the selected receipt files after confirmation, marks them Removido, and rereads the
     * folder so the table matches the disk.
     */
    protected void BotaoRemoverComprovante_Click() {
    	
    	String Titulo = "Removendo Comprovante";

        int quantos = Principal.table_ListaComprovantes.getSelectedRowCount();
        int vals[] = Principal.table_ListaComprovantes.getSelectedRows();

    	if(quantos == 0) {
    		diversos.playSound("Aviso");
    		JOptionPane.showMessageDialog(null, "Nenhum comprovante foi selecionado!", Titulo, JOptionPane.WARNING_MESSAGE);
    		return;
    	}
    	
    	int res;
    	if(quantos == 1) 
    	    res = JOptionPane.showConfirmDialog(null, "Você tem certeza que deseja remover o comprovante selecionado?", "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
    	else
            res = JOptionPane.showConfirmDialog(null, "Você tem certeza que deseja remover os "+quantos+" comprovantes selecionados?", Titulo, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);       

    	if( res == JOptionPane.YES_OPTION ) {

    		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
    		frame.setCursor(hourglassCursor);
    		
    		// Each selected view row is converted to a model row before its Tag is read.
    		for(int i=0; i<quantos; i++) {
        		int j = Principal.table_ListaComprovantes.convertRowIndexToModel(vals[i]);
        		int qual = tbmComprovantes.obterTag(j);

        		boolean deu_erro = false;
        		
                String NomeArquivoImp = ted_client.NomeDiretorioSalvamento + File.separator + ted_client.Comprovantes.get(qual).Arquivo;
        		
                try {
	                File f = new File(NomeArquivoImp);
	                // A failed delete is an error only when the file is still there; a file
	                // already gone counts as removed.
	                if (!f.delete() && f.exists())
	                	throw new IOException("não foi possível apagá-lo");
                }                	
                catch(Exception e) {
                	diversos.playSound("Aviso");
                	JOptionPane.showMessageDialog(null, "Erro removendo arquivo "+NomeArquivoImp+". Erro "+e.getMessage(), "", JOptionPane.WARNING_MESSAGE);
                	deu_erro = true;
                }
                // Once the receipt is gone, its companion file goes too: the same path with the
                // last three characters replaced by "ENV", e.g. "x.rcb" becomes "x.ENV". A failure
                // there is ignored.
                if(!deu_erro) {
                	// se tudo correu bem com a remoção do arquivo, vamos tentar remover o seu registro 
                	
                	NomeArquivoImp = NomeArquivoImp.substring(0, NomeArquivoImp.length()-3)+"ENV";
                	try {
                		File f = new File(NomeArquivoImp);
                		f.delete();
                	}
                	catch(Exception e) {
                	}

                	ted_client.Comprovantes.get(qual).Removido = true;
                }
    		}

    		// Rereading the folder also rebuilds the filter combo and the three sort orders.
    		ListarComprovantes(true);
    		hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    		frame.setCursor(hourglassCursor);
    	}
    }

    /**
     * Removes the selected schedule entries, after stopping the schedule and confirming when any
     * of them has not finished.
     */
    protected void BotaoRemoverAgendamento_Click() {

    	if (!EsperaAgendaDesativa()) return;

        boolean incompletos = false;
    	
        int quantos = table_ListaAgendamentos.getSelectedRowCount();
        int vals[] = table_ListaAgendamentos.getSelectedRows();

        // Confirmation is needed only when at least one selected entry is not complete; removing
        // only finished entries asks nothing.
        int i, j, qual;
        
        // verificar se os itens estão completos
        for(i=0; i<quantos; i++) {
    		j = table_ListaAgendamentos.convertRowIndexToModel(vals[i]);
        	qual = tbmAgendamentos.obterTag(j);
        	if(Agenda.Agendamento.get(qual).ultimo_evento != Agenda.EV_TRANSMISSAO_COMPLETA)
        		incompletos = true;
        }
        
    	if(quantos == 0) {
    		diversos.playSound("Aviso");
    		JOptionPane.showMessageDialog(null, "Nenhum agendamento selecionado!", "", JOptionPane.WARNING_MESSAGE);
    		return;
    	}
    	
    	if(incompletos) {
        	if(quantos == 1) {
                // Only an explicit Yes goes on. Closing the dialog returns CLOSED_OPTION, which
                // cancels like No.
                if (JOptionPane.showConfirmDialog(null, "Você tem certeza que deseja cancelar o agendamento selecionado?", "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
                    return;
        	}
        	else {
                if (JOptionPane.showConfirmDialog(null, "Você tem certeza que deseja cancelar os "+quantos+" agendamentos selecionados?", "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
                    return;
        	}
            	
    	}

		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
		frame.setCursor(hourglassCursor);

        // For each entry Agenda agrees to delete, the count drops, the entry is marked Removido
        // and its history file is deleted.
        for(i=quantos-1; i>=0; i--) {

    		j = table_ListaAgendamentos.convertRowIndexToModel(vals[i]);
        	qual = tbmAgendamentos.obterTag(j);

        	if(Agenda.ApagarAgendamento(qual)) {
        		Agenda.NumAgendamentos--;
        		Agenda.Agendamento.get(qual).Removido = true;
        		
        		// Temos que remover também o arquivo do histórico deste agendamento
        		File f = new File(Agenda.Agendamento.get(qual).arquivo_historico);
        		f.delete();
        		
        	}
        	
        }

        // The schedule is written in table order, then Agenda.Agendamento and the table are
        // emptied and rebuilt from disk, so row tags line up with the reloaded list.
        GravarAgenda();

        Agenda.Agendamento.clear();
        tbmAgendamentos.ApagarDados();
        PreencherAgenda();

        hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
        frame.setCursor(hourglassCursor);
    }

    /**
     * Shows the details of the first selected entry in form_info; an entry with an unknown
     * document type or organ only gets an error message.
     */
    protected void BotaoInfo_Click() {

    	if(table_ListaAgendamentos.getRowCount() == 0) return;
    	
        // Verificando se existe algum item na lista que esteja marcado
        int i = table_ListaAgendamentos.getSelectedRow();

        if(i == -1) return;

		int j = table_ListaAgendamentos.convertRowIndexToModel(i);
    	int qual = tbmAgendamentos.obterTag(j);

    	Agenda.DadoAgenda da = Agenda.Agendamento.get(qual);
    	
    	if(da.NumTipoDoc == -1 || da.NumSefa == -1) {

    		diversos.playSound("Erro");
    		JOptionPane.showMessageDialog(null, "Este arquivo não tem informações válidas e portanto não poderá ser enviado!", "", JOptionPane.ERROR_MESSAGE);
    		return;
    		
    	}

    	String Titulo = "Informações sobre o documento "+da.DescricaoDocumento;
    	
        form_info dialog = new form_info();
        dialog.setTitle(Titulo);

		String txt;
		// Paths over 58 characters are shortened to the first 15, "..." and the last 40, 58 in
		// all; e.g. a 100-character path keeps characters 0 to 14 and 60 to 99. The tooltip keeps
		// the full path.
		if(da.Arquivo.length() > 58) {
			txt = da.Arquivo.substring(0, 15) + "..." + da.Arquivo.substring(da.Arquivo.length() - 40);
		}
		else
			txt = da.Arquivo;

        dialog.lbl_arquivo.setText(txt);
        dialog.lbl_arquivo.setToolTipText(da.Arquivo);
        dialog.lbl_destino.setText(parametros.SEFA.get(da.NumSefa).UF);
        if(da.eh_teste) dialog.lbl_teste.setVisible(true);
        
		// For the two CONV document types at an organ that issues no receipt, the e-mail line is
		// hidden.
		if(da.NomeTipoDoc.equals("CONV5795-32b") || da.NomeTipoDoc.equals("CONV579532v2")) {
            
			int IndiceDocSefa = parametros.BuscaInfoDocSefa(da.UFSefa, da.NomeTipoDoc);
			
			if(IndiceDocSefa != -1)
				if(!parametros.InfoDocSefa.get(IndiceDocSefa).TemComprovante) {
					dialog.lbl_email.setVisible(false);
					dialog.lbl_StaticEmail.setVisible(false);
				}
		}

		dialog.lbl_email.setText(da.Email);
        dialog.lbl_remetente.setText(da.Remetente);
        
        // The sender label appears only when the entry has a sender.
        if(!da.Remetente.equals("")) {
            dialog.lbl_static_remetente.setVisible(true);
        }
        
        // The size is grouped by thousands with the default locale's separator, e.g. 1234567 gives
        // "1.234.567" where the locale groups with dots.
        NumberFormat frm = new DecimalFormat("###,###,###,##0");
        dialog.lbl_tamanho.setText(frm.format(da.TamanhoArquivo)+" bytes");

        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss");
        dialog.lbl_data.setText(formatter.format(da.DataArquivo));

        // Document and library versions are shown only for PROC_ESPECIAL and PROC_PADRAO
        // documents.
        if(parametros.Documento.get(da.NumTipoDoc).Processamento == parametros.PROC_ESPECIAL || parametros.Documento.get(da.NumTipoDoc).Processamento == parametros.PROC_PADRAO) {
            dialog.lbl_static_adicional1.setText("Versão Documento:");
        	dialog.lbl_static_adicional1.setVisible(true);
            dialog.lbl_adicional1.setText(da.VersaoDoc);
            dialog.lbl_adicional1.setVisible(true);
            
            dialog.lbl_static_adicional2.setText("Versão GerarMidiaTED:");
            dialog.lbl_static_adicional2.setVisible(true);
            dialog.lbl_adicional2.setText(da.VersaoDLL);
            dialog.lbl_adicional2.setVisible(true);
        	
        }
        
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.setModal(true);
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);    	

    }

    /**
     * Called after a tab click and by windowOpened, when the selection has already changed. It
     * first runs the leave-actions of PaginaAtual, then settles on the selected tab and runs its
     * enter-action.
     */
    protected void TabStrip1_Click() {
		
        String Titulo = "Informando E-mail";

        // Leaving Configurar with changes: the e-mail must be valid and typed the same twice, and
        // the folder must pass ValidaPasta. Any failure selects Configurar again and returns with
        // PaginaAtual still Configurar.
        if(PaginaAtual == PaginaConfigurar && ModificouConfiguracoes) {

            // caso texto inválido (não é um email)
			if(!diversos.ValidaEmail(textField_Email.getText())) {
				diversos.playSound("Erro");

				JOptionPane.showMessageDialog(null, "Você precisa informar um E-mail válido", Titulo, JOptionPane.ERROR_MESSAGE);
				tabbedPane_Aba.setSelectedIndex(PaginaConfigurar);
				return;
			}
			
	        if(!textField_Email.getText().equals(textField_Email2.getText())) {
				diversos.playSound("Erro");
	        	JOptionPane.showMessageDialog(null, "O E-mail não confere", Titulo, JOptionPane.ERROR_MESSAGE);
	        	tabbedPane_Aba.setSelectedIndex(PaginaConfigurar);
	        	return;
	        }

		    // The e-mail is stored before the folder is checked, so a rejected folder still leaves
		    // the new e-mail in ted_client and on the status label.
		    ted_client.EmailContribuinte = textField_Email.getText(); 
	        lbl_CaixaPostal.setText(ted_client.EmailContribuinte);
			
			// Se o diretório não existir ele não irá entrar na variável nova
	        if(!diversos.ValidaPasta(textField_PastaComprovantes.getText(), "Pasta de Comprovantes")) {
	        	tabbedPane_Aba.setSelectedIndex(PaginaConfigurar);
	        	return;
	        }

			// Verificando se a pasta existe ou não, caso não exista mostra um aviso
	        File f = new File(textField_PastaComprovantes.getText());

	        // A folder that passed validation but does not exist only gets a warning; it is still
	        // saved.
	        if(!f.exists()) 
	            JOptionPane.showMessageDialog(null, "Pasta inválida!", "", JOptionPane.ERROR_MESSAGE);
        
	        ted_client.NomeDiretorioSalvamento = f.getPath();
	        textField_PastaComprovantes.setText(ted_client.NomeDiretorioSalvamento);
		    DeveAtualizarLista = true;

		    if(chckbx_ExigirAutenticacao.isSelected())
		    	ted_client.OpcaoExigirAutenticacao = true;
		    else
		        ted_client.OpcaoExigirAutenticacao = false;
		    
        	ted_client.SalvarConfiguracoes();
        }

	    // Leaving the Agenda tab writes the schedule to disk.
	    if(PaginaAtual == PaginaAgenda) 
	        GravarAgenda();
		
		if(PaginaAtual == PaginaConfigurarAinda) {
	        PaginaAtual = PaginaConfigurar;
	        return;
		}
		
		// Settles on the tab now selected; only Comprovantes (when stale), Sobre, Testar and
		// Agenda have enter-actions.
		PaginaAtual = getTabbedPane_AbaSelectedIndex();
		
		if(PaginaAtual == PaginaConfigurar) {
        	ModificouConfiguracoes = false;
        }
        else
        if(PaginaAtual == PaginaComprovantes && DeveAtualizarLista) { 
	        ListarComprovantes(true);
		    DeveAtualizarLista = false;
	    }
		else
		if(PaginaAtual == PaginaSobre) {
			PreencherSobre();
		}
		else
        	if(PaginaAtual == PaginaEnviar) {
        		// nada a fazer nesta aba
        	}
        	else if(PaginaAtual == PaginaTestar) {
        		PreencherTestar();
        	}
        	else if(PaginaAtual == PaginaAgenda) {
        		AtualizaBotaoReabilitar();
        	}

		tabbedPane_Aba.setSelectedIndex(PaginaAtual);
    }

	/**
	 * Shows a saved receipt: its encrypted file is opened through ted_lib and read line by line
	 * into form_validacao, the first three lines in bold.
	 */
	protected void BotaoAbrirComprovante_Click() {
			
		byte[] Buffer = new byte[Global.TamBuffer];
		byte[] MsgErro = new byte[Global.TamMsgErro];

		IntByReference Lido = new IntByReference();

		String msg;

		String Titulo = "Abrindo Comprovante";
		
        // Verificando se existe algum item na lista que esteja marcado
        int i = Principal.table_ListaComprovantes.getSelectedRow();
        if(i == -1) {
    		diversos.playSound("OK");
            JOptionPane.showMessageDialog(null, "Nenhum comprovante foi selecionado.", Titulo, JOptionPane.INFORMATION_MESSAGE);
             return;
        }

		int j = Principal.table_ListaComprovantes.convertRowIndexToModel(i);
		int IndiceComprovante = tbmComprovantes.obterTag(j);
		
        String NomeArquivoImp = ted_client.NomeDiretorioSalvamento + File.separator + ted_client.Comprovantes.get(IndiceComprovante).Arquivo;

        // Caso o recibo da secretaria da fazenda de destino seja Conv5795-32b fazer abaixo:
        if(parametros.Documento.get(ted_client.Comprovantes.get(IndiceComprovante).NumTipoDoc).tipo.equals("CONV5795-32b") || parametros.Documento.get(ted_client.Comprovantes.get(IndiceComprovante).NumTipoDoc).tipo.equals("CONV579532v2")) {
        	
			// For the two CONV types at an organ without receipts, the user is pointed to the
			// transmission file instead and nothing is opened.
			int IndiceDocSefa = parametros.BuscaInfoDocSefa(ted_client.Comprovantes.get(IndiceComprovante).UF_Destino,parametros.Documento.get(ted_client.Comprovantes.get(IndiceComprovante).NumTipoDoc).tipo);
			
			if(IndiceDocSefa != -1)
				if(!parametros.InfoDocSefa.get(IndiceDocSefa).TemComprovante) {
					
					diversos.playSound("OK");
		        	JOptionPane.showMessageDialog(null,
		        		"Imprima este recibo selecionando o arquivo "+ted_client.Comprovantes.get(IndiceComprovante).ArquivoTED+"\n"+
		        		"na pasta \u00b4Mídias\u00b4 do programa Validador Sintegra.\n\n"+
		        		"Para maiores informações clique no botão Ajuda.",
		        		Titulo, JOptionPane.INFORMATION_MESSAGE);
		        	return;
				}
		}

        if(ted_lib.AbrirArquivoCripto(NomeArquivoImp, MsgErro, Global.TamMsgErro) != 0) {
            msg = diversos.ByteToString(MsgErro);
    		diversos.playSound("Erro");
            JOptionPane.showMessageDialog(null, msg, Titulo, JOptionPane.ERROR_MESSAGE);
            return;
        }

        try {
   	        
	    	form_validacao dialog = new form_validacao();
		    int conta = 0;
		    
		    // as tres primeiras linhas sao mostradas em negrito
        	while(ted_lib.LerArquivoCripto(Buffer, Global.TamBuffer, MsgErro, Global.TamMsgErro, Lido) == 0) {
            	String linha = diversos.NBytesToString(Buffer, Lido.getValue());
        	    dialog.doc.insertString(dialog.doc.getLength(), linha+"\n",(conta++ < 3) ? form_validacao.negrito : form_validacao.normal);
		    }
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		    dialog.setModal(true);
            dialog.setLocationRelativeTo(null);
		    dialog.setVisible(true);
        }
        catch(Exception e) {
        	e.printStackTrace();
        }

        // The encrypted file is closed after the dialog returns, also when reading it failed.
        ted_lib.FecharArquivoCripto();

	}
    /**
     * Handles a destination choice: remembers the organ's UF for the next file, and on the search
     * item (-1) downloads new parameters and rebuilds the combo. Any other choice, the separator
     * (-2) included, enables sending.
     */
    protected void comboBox_destino_Click() {
    	
		if(EstaPreenchendoComboDestino) return;

		if (comboBox_destino.getSelectedIndex()!=-1) {

        	NomeDado nd = comboBox_destino.getItemAt(comboBox_destino.getSelectedIndex());
        	
        	int num = nd.Dado;
        	
        	if(num >= 0 && num < parametros.SEFA.size()) {
        		ted_client.UltimoDestinoTransmissao = parametros.SEFA.get(num).UF;
        	}
        	
        	// verificar se toda a informação é possível ser obtida novamente

        	if(num == -1) {

        		// quantos holds the item count before the update, e.g. 4 items before and 6 after
        		// report 2 new destinations; both counts include the separator and the search
        		// item.
        		int quantos = comboBox_destino.getItemCount();

            	// If the update fails or is declined, the selection is cleared.
            	if(AtualizaArquivoParametros()) {
                	SincronizaArquivoAberto();
                	if(InfoAberto.Arquivo.equals("")) {
                		diversos.playSound("Erro");
                		JOptionPane.showMessageDialog(null, InfoAberto.MsgErro, "", JOptionPane.ERROR_MESSAGE);
                	}
                	else {
                		// aviso ao usuário que os novos tipos de documentos foram encontrados e podem ser selecionados novamente
                		if(comboBox_destino.isVisible()) {
                    		diversos.playSound("OK");
                    		
                    		if(comboBox_destino.getItemCount() > quantos)
                    		    JOptionPane.showMessageDialog(null, "Foram encontrados mais "+Integer.toString(comboBox_destino.getItemCount() - quantos)+" destino(s).", "", JOptionPane.INFORMATION_MESSAGE);
                    		else
                    			JOptionPane.showMessageDialog(null, "Não foram encontrados novos destinos para este documento.", "", JOptionPane.INFORMATION_MESSAGE);
                		}
                	}
            	}
            	else
            		comboBox_destino.setSelectedIndex(-1);
            	
        		return;
        	}
        }

    	// Agendar stays off in result-file mode. ParametrosEnviarInterface rejects a negative
    	// destination later, so enabling here for the separator still sends nothing.
    	btn_Enviar.setEnabled(true);
   	   	if(DeveGerarArquivoResultado)
   	   		btn_Agendar.setEnabled(false);
   	   	else
   	   		btn_Agendar.setEnabled(true);

    }
	
	// Faz a máquina de estados funcionar
	protected void Timer1()
	{
		// Runs once per tick: refreshes statistics, the transmission-hours flag and the schedule
		// icon, reacts to internet errors, then moves the state machine by at most one step.
		int i = 0;
		int ag = 0;
		
		ted_lib.EventoLog(7,"Timer1()");
		
		Enviar.VerEstatistica();

		// Se a agenda respeita o horário de transmissão
		if( Principal.ModoAgenda == Agenda.AGENDA_HORARIO)
		{
			// Refreshed only in AGENDA_HORARIO mode; in other modes the last value is kept.
			bHorarioTransmissao = Agenda.EhHorarioTransmissao();
		}
		
		// Atualiza as informações da agenda na tabela
		AtualizaStatusAgenda();

		// *********
		// PRIMEIRO, O ESTADO DA INTERNET
		// Pode ter ocorrido um erro de internet, que deve ser refletido
		// na lista de agendados antes de processar o envio.
		// *********
		boolean QuerAcessoInternet;
		// The internet is requested only while the machine is busy and the dial-up has not been
		// marked bad.
		if((EstadoInterface != Livre) && (Internet.DialUpRuim == false))
		{ QuerAcessoInternet = true; }
		else
		{ QuerAcessoInternet = false; }
		// A grave error or a lost connection hangs up, records the error on the entry in progress
		// (one already chosen, or a session underway) and sets ModoAgenda off directly, without
		// MudaModoAgenda; a machine in EmAgenda then goes back to Livre. A failed dial only
		// records the event and keeps the mode.
		switch( Internet.EstadoInternet( QuerAcessoInternet ))
		{
		case Internet.CONEXAO_ERRO_GRAVE:
			Internet.DesconectarInternet();		
			// Atualiza o agendamento que estava sendo transmitido
			if( ((EstadoInterface == EmAgenda) && !ProcuraOutroAgendamento) || (EstadoInterface == TransmitindoAgenda) || (EstadoInterface == TransmitindoIdentificacao) )
			{
				try
				{ Agenda.RegistrarEventoInternet( AgendamentoAtual, Agenda.EV_DIALUP_ERRO); }
				catch( IOException ex )
				{ ted_lib.EventoLog( 3, "Erro interno 07: "+ex.getMessage()); }
				tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
				tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_SITUACAO, Agenda.StringUltimoEvento(AgendamentoAtual));
				tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_PROGRESSO, "");
			}
			// Desliga a Agenda
			ModoAgenda = Agenda.AGENDA_DESATIVADA;
			break;
		case Internet.CONEXAO_PERDEU:
			Internet.DesconectarInternet();		
			// Atualiza o agendamento que estava sendo transmitido
			if( ((EstadoInterface == EmAgenda) && !ProcuraOutroAgendamento) || (EstadoInterface == TransmitindoAgenda) || (EstadoInterface == TransmitindoIdentificacao) )
			{
				try
				{	Agenda.RegistrarEventoInternet( AgendamentoAtual, Agenda.EV_DIALUP_DESISTIU);
				}
				catch (IOException ex) 
				{ ted_lib.EventoLog( 3, "Erro interno 08: "+ex.getMessage()); }
				tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
				tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_SITUACAO, Agenda.StringUltimoEvento(AgendamentoAtual));
				tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_PROGRESSO, "");
			}
			// Desliga a Agenda
			ModoAgenda = Agenda.AGENDA_DESATIVADA;
			break;
		case Internet.CONEXAO_FALHOU_DISCAGEM:
			// Atualiza o agendamento que estava sendo transmitido
			if( ((EstadoInterface == EmAgenda) && !ProcuraOutroAgendamento) || (EstadoInterface == TransmitindoAgenda) || (EstadoInterface == TransmitindoIdentificacao) )
			{
				try
				{	Agenda.RegistrarEventoInternet( AgendamentoAtual, Agenda.EV_DIALUP_FALHOU_DISCAGEM);
				}
				catch (IOException ex)
				{ ted_lib.EventoLog( 3, "Erro interno 09: "+ex.getMessage()); }
			}
			break;
		}
		
		// Atualiza o estado da internet na interface
		AtualizaStatusInternet();
		
		// *********
		// MÁQUINA DE ESTADOS
		// *********

		// 0-Aguardando agendamento pendente
		// 1-Escolha do agendamento e início da sessão
		// 2-Aguarda a identificação da sessão
		// 3-Aguarda o envio dos dados
	
		switch( EstadoInterface )
		{
		// Livre starts work only when sending is allowed now: AGENDA_IMEDIATA, or AGENDA_HORARIO
		// inside the hours, since && binds before ||.
		case Livre:

			// Se a agenda está ativa (e no horário, se for o caso),
			// verifica se há algum agendamento pendente
			if( ModoAgenda!=Agenda.AGENDA_DESATIVADA && (ModoAgenda == Agenda.AGENDA_IMEDIATA || ModoAgenda == Agenda.AGENDA_HORARIO && bHorarioTransmissao) )
			{
				// Procura o primeiro agendamento da lista que não foi ainda enviado
				int proximo = -1;
				// Any entry not removed, complete or permanently failed is enough to start; which
				// one is sent is decided in EmAgenda.
				for( i=0; i<Agenda.Agendamento.size(); i++)
				{
					Agenda.DadoAgenda da = Agenda.Agendamento.get(i);
					// Ignora agendamentos removidos, já enviados (2) ou cancelados por erro (5)
					if( !da.Removido && da.ultimo_evento != Agenda.EV_ERRO_PERMANENTE && da.ultimo_evento != Agenda.EV_TRANSMISSAO_COMPLETA)
					{
						proximo = i;
						break;
					}
				}
				// E se encontrou algum documento não transmitido, permite a transmissão
				if( proximo != -1)
				{
					EstadoInterface = EmAgenda;
					// LinhaAtual 0 makes the circular search start at row 1 and reach row 0 last.
					LinhaAtual = 0;
					// Indica ao Estado 1 que deve procurar o agendamento a ser
					// transmitido
					ProcuraOutroAgendamento = true;
				}
			}
			break;

		case EmAgenda:

			// Fora do horário de transmissão, volta ao estado de espera
			if( ModoAgenda == Agenda.AGENDA_HORARIO && !bHorarioTransmissao )
			{
				// Outside the hours the machine goes idle without touching the chosen entry.
				EstadoInterface = Livre;
				return;
			}
			
			if( ModoAgenda!=Agenda.AGENDA_DESATIVADA && (ModoAgenda != Agenda.AGENDA_HORARIO || bHorarioTransmissao ))
			{
				if( ProcuraOutroAgendamento )
				{
					// Procura circularmente, a partir da linha atual, o próximo
					// agendamento pendente
					int proximo = -1;
					// Circular search over model rows: rows after LinhaAtual first, then from row
					// 0 up to LinhaAtual; e.g. with 4 rows and LinhaAtual 2 the order is 3, 0, 1,
					// 2. After either break, i is the row found and becomes LinhaAtual.
					for( i = LinhaAtual+1; i<table_ListaAgendamentos.getRowCount(); i++ )
					{
						ag = tbmAgendamentos.obterTag(i);
						Agenda.DadoAgenda da = Agenda.Agendamento.get(ag);
						// Ignora agendamentos removidos, já enviados (2) ou cancelados por erro (5)
						if( !da.Removido && da.ultimo_evento != Agenda.EV_ERRO_PERMANENTE && da.ultimo_evento != Agenda.EV_TRANSMISSAO_COMPLETA)
						{
							proximo = ag;
							break;
						}
					}
					// Se não conseguiu achar o próximo agendamento na parte final da lista,
					// agora procura o primeiro agendamento, a partir do início da lista:
					if( proximo == -1)
					{
						for( i = 0; i<=LinhaAtual; i++ )
						{
							ag = tbmAgendamentos.obterTag(i);
							Agenda.DadoAgenda da = Agenda.Agendamento.get(ag);
							// Ignora agendamentos removidos, já enviados (2) ou cancelados por erro (5)
							if( !da.Removido && da.ultimo_evento != Agenda.EV_ERRO_PERMANENTE && da.ultimo_evento != Agenda.EV_TRANSMISSAO_COMPLETA)
							{
								proximo = ag;
								break;
							}
						}
					}
					// Não há mais agendamentos para transmissão
					if( proximo == -1 )
					{
						// Nothing left to send: the machine goes idle. In AGENDA_HORARIO mode,
						// DeveFecharTed hangs up and hides the window and DeveDesligarMaquina
						// hangs up.
						EstadoInterface = Livre;
						if(ModoAgenda == Agenda.AGENDA_HORARIO)
						{
							if(DeveFecharTed){
								// Desconecta a Internet e fecha o programa
								Internet.DesconectarInternet();
								this.setVisible(false);
							}
							if(DeveDesligarMaquina){
								// Apenas desconecta a Internet
								Internet.DesconectarInternet();
							}
						}
						return;
					}
					// Informa o próximo agendamento para poder transmiti-lo
					LinhaAtual = i;
					// A new entry starts with no attempts counted.
					AgendamentoAtual = proximo;
					Tentativa = 0;
					// With the flag down, the chosen entry stays current across ticks until an
					// outcome raises it again.
					ProcuraOutroAgendamento = false;
				}
								
				// Enquanto a internet não estiver pronta, apenas indica o envio e aguarda
				if( Internet.UltimoEstadoInternet != Internet.CONEXAO_OK )
				{
					// Until the connection is up, the row only shows the current icon and this
					// step ends; the next tick checks again.
					tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.ICONE_AGENDA_ATUAL);
					return;
				}
				
				// Se a Internet for dial-up, registra o evento correspondente
				if( Internet.EhDialUp == true )
				{
					try
					{ Agenda.RegistrarEventoInternet(AgendamentoAtual, Agenda.EV_DIALUP_TENTATIVAS); }
					catch( IOException ex)
					{ ted_lib.EventoLog(3, "Erro interno 10: "+ex.getMessage()); }
				}
				
				// Se já tiver tentado anteriormente, não reinicia o procedimento em menos
				// de 10 segundos
				if(Tentativa > 0)
				{
					// After a failed attempt the next one waits, e.g. an error at second 1000 with
					// INTERVALO_TENTATIVA 10 blocks the retry until second 1010.
					long DifTime = new Date().getTime()/1000 - UltimoErro;
					if(DifTime < Internet.INTERVALO_TENTATIVA)
					{ return; }
				}
				
				// Coloca um ícone transmitindo
				tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.ICONE_AGENDA_ATUAL);
					
				// Conta a tentativa
				Tentativa++;
				
				// Confere se o documento ainda pode ser enviado ao órgão de destino
				Agenda.DadoAgenda da = Agenda.Agendamento.get(AgendamentoAtual);
				// EhAgenda marks the upload as coming from the schedule.
				Enviar.InfoUpload.EhAgenda = true;
				// An entry whose organ no longer takes its document fails permanently, and the
				// search moves to the next one.
				Enviar.InfoUpload.IndiceDocSefa = parametros.BuscaInfoDocSefa( da.UFSefa, da.NomeTipoDoc);
				if( Enviar.InfoUpload.IndiceDocSefa == -1)
				{
					Enviar.InfoUpload.MsgErro = "Este documento não pode mais ser enviado para o órgão requisitado!";
					Agenda.RegistrarEvento( AgendamentoAtual, Agenda.EV_ERRO_PERMANENTE);
					tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
					tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_SITUACAO, Agenda.StringUltimoEvento(AgendamentoAtual));
					tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_PROGRESSO, "");
					// Procura outro agendamento para transmissão
					ProcuraOutroAgendamento = true;
					return;
				}

				// Requisita o inicio da sessão
				try
				{
					// Starts the session. A permanent error fails the entry; any other failure is
					// retried until Tentativa reaches Internet.MaxTentativas, e.g. with 3 the
					// first two failures are recoverable and the third gives up.
					if( !Enviar.IniciarSessao() )
					{
						// Se der um erro grave na requisição, cancela completamente o agendamento
						if(  Enviar.InfoUpload.GravidadeErro == Enviar.ERRO_PERMANENTE)
						{
							Agenda.RegistrarEvento( AgendamentoAtual, Agenda.EV_ERRO_PERMANENTE);
							ProcuraOutroAgendamento = true;
							tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_PROGRESSO, "");
						}
						else
						{
							if( Tentativa >= Internet.MaxTentativas )
							{
								Agenda.RegistrarEventoInternet( AgendamentoAtual, Agenda.EV_INTERNET_DESISTIU);
								tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_PROGRESSO, "");
								ProcuraOutroAgendamento = true;
							}
							else
							{
								// Tenta novamente passado um tempo de 10 segundos
								Agenda.RegistrarEvento( AgendamentoAtual, Agenda.EV_ERRO_RECUPERAVEL);
								// The failure time is kept so the next attempt waits
								// INTERVALO_TENTATIVA seconds.
								UltimoErro = new Date().getTime()/1000;
							}
						}
						tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
						tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_SITUACAO, Agenda.StringUltimoEvento(AgendamentoAtual));
						return;				
					}
				} catch (UnsupportedEncodingException ex)
				{ ted_lib.EventoLog( 3, "Erro interno 12: "+ex.getMessage()); }
				catch (IOException ex)
				{ ted_lib.EventoLog( 3, "Erro interno 11: "+ex.getMessage()); }
				
				// Avança para o estado 2 (aguarda a identificação)
				EstadoInterface = TransmitindoIdentificacao;
				
			} else
			{
				// Agenda desligada: volta para o estado zero
				EstadoInterface = Livre;
				// Reached only with the mode off, since the outside-hours case returned above;
				// when an entry had been chosen, its row icon and status are restored from its
				// last event.
				if( !ProcuraOutroAgendamento )
				{
					if( ModoAgenda != Agenda.AGENDA_DESATIVADA )
					{
						Agenda.RegistrarEvento( AgendamentoAtual, Agenda.EV_CANCELAMENTO_USUARIO);
					}
					tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
					tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_SITUACAO, Agenda.StringUltimoEvento(AgendamentoAtual));
				}
			}
			break;
			

		case TransmitindoIdentificacao: // 2-Aguarda a identificação da sessão
		
			// In AGENDA_HORARIO mode, when the hours end and PodeInterromperTx allows it, the
			// running transfer is asked to stop, only while DeveInterromper is still false.
			if( ModoAgenda == Agenda.AGENDA_HORARIO && !Enviar.InfoUpload.DeveInterromper && PodeInterromperTx && !bHorarioTransmissao )
			{
				Enviar.PararEnviar();
			}
	
			ted_lib.EventoLog(3, "  6.UltimoEstadoIdentificacao: "+Enviar.ObterEstado(Enviar.InfoUpload.UltimoEstadoIdentificacao));
			
			// States other than cancelled and finished leave the machine waiting here until a
			// later tick.
			switch( Enviar.InfoUpload.UltimoEstadoIdentificacao )
			{
			// Cancelled: the entry is marked as cancelled by the user with 0% and the machine
			// looks for another entry.
			case Enviar.CANCELOU_POR_PEDIDO:
		        Enviar.InfoUpload.Transmitido = 0;
				Agenda.RegistrarEvento( AgendamentoAtual, Agenda.EV_CANCELAMENTO_USUARIO);
				tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
				tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_SITUACAO, Agenda.StringUltimoEvento(AgendamentoAtual));
				tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_PROGRESSO, "0%");
				// Volta o estado, para procurar outro agendamento.
				EstadoInterface = EmAgenda;
				ProcuraOutroAgendamento = true;
				break;
				
			case Enviar.TERMINOU_TRANSMISSAO:
				try
				{
					// Identification finished: the session is concluded. A failure follows the
					// same permanent or retry rules as session start and sends the machine back to
					// EmAgenda with the same entry.
					if( !Enviar.ConcluirInicioSecao() )
					{
						// Se der um erro grave na requisição, cancela completamente (ou marca para repetir mais tarde)
						if(  Enviar.InfoUpload.GravidadeErro == Enviar.ERRO_PERMANENTE)
						{
							Agenda.RegistrarEvento( AgendamentoAtual, Agenda.EV_ERRO_PERMANENTE);
							ProcuraOutroAgendamento = true;
							tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_PROGRESSO, "");
						}
						else
						{
							if( Tentativa >= Internet.MaxTentativas )
							{
								Agenda.RegistrarEventoInternet( AgendamentoAtual, Agenda.EV_INTERNET_DESISTIU);
								tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_PROGRESSO, "");
								ProcuraOutroAgendamento = true;
							}
							else
							{
								// Tenta novamente passado um tempo de 10 segundos
								Agenda.RegistrarEvento( AgendamentoAtual, Agenda.EV_ERRO_RECUPERAVEL);
								UltimoErro = new Date().getTime()/1000;
							}
						}
						// Volta o estado, para tentar reiniciar a sessão.
						EstadoInterface = EmAgenda;
						tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
						tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_SITUACAO, Agenda.StringUltimoEvento(AgendamentoAtual));
						return;				
					}
				} catch (UnsupportedEncodingException ex)
				{ ted_lib.EventoLog(3, "Erro interno 14: "+ex.getMessage()); }
				catch (IOException ex)
				{ ted_lib.EventoLog(3, "Erro interno 13: "+ex.getMessage()); }
				
				// Atualiza os dados do arquivo aberto antes de enviar o agendamento
				SincronizaArquivoAberto();
			
				// Starts the upload of the entry's file; the open file was resynced first because
				// the parameters may have changed. A failure either fails the entry or keeps it
				// for another attempt.
				if( !Agenda.EnviarAgendamento( AgendamentoAtual ) )
				{
					// Agendamento cancelado por erro (sem relação com a internet)
					if( Agenda.Agendamento.get(AgendamentoAtual).ultimo_evento == Agenda.EV_ERRO_PERMANENTE)
					{
						ProcuraOutroAgendamento = true;
						tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_PROGRESSO, "");
					}
					else						
					{
						if( Tentativa >= Internet.MaxTentativas )
						{
							try
							{ Agenda.RegistrarEventoInternet( AgendamentoAtual, Agenda.EV_INTERNET_DESISTIU); }
							catch( IOException ex)
							{ ted_lib.EventoLog(3, "Erro interno 15: "+ex.getMessage()); }
							tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_PROGRESSO, "");
							ProcuraOutroAgendamento = true;
						}
						else
						{
							// Mantém o documento na fila para uma nova tentativa
							UltimoErro = new Date().getTime()/1000;
						}
					}
					// Volta o estado, para tentar reiniciar a sessão.
					EstadoInterface = EmAgenda;
					tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
					tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_SITUACAO, Agenda.StringUltimoEvento(AgendamentoAtual));
					return;				
				}
				
				// The receipts list is marked stale, and the upload is followed in
				// TransmitindoAgenda.
				DeveAtualizarLista = true;
				tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_SITUACAO, Agenda.StringUltimoEvento(AgendamentoAtual));
				
				// Avança para o próximo estado da transmissão.
				EstadoInterface = TransmitindoAgenda;
			}
			break;

		case TransmitindoAgenda: // Aguarda o envio dos dados
		
			if( ModoAgenda == Agenda.AGENDA_HORARIO && !Enviar.InfoUpload.DeveInterromper && PodeInterromperTx && !bHorarioTransmissao )
			{
				Enviar.PararEnviar();
			}
			
			ted_lib.EventoLog(3, "  5.UltimoEstadoCallback: "+Enviar.ObterEstado(Enviar.InfoUpload.UltimoEstadoCallback));
			switch( Enviar.InfoUpload.UltimoEstadoCallback )
			{
			// While data flows, the progress column follows Enviar.InfoUpload.Porcentagem; an
			// established connection sets Tentativa back to 1, so later failures count from the
			// first attempt again.
			case Enviar.TRANSMITINDO: // Enviando dados
				if( Enviar.InfoUpload.Conectado) Tentativa = 1;
				tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_PROGRESSO, Enviar.InfoUpload.Porcentagem +"%");
				tbmAgendamentos.fireTableRowsUpdated( LinhaAtual, LinhaAtual);
				return;
	
			// A cancel leaves the switch and reaches the code after it.
			case Enviar.CANCELOU_POR_PEDIDO:
				break;
				
			case Enviar.TERMINOU_TRANSMISSAO: // Completou o envio dos dados
			
			    // Finished: on success the entry is complete, its percent is shown and the stamp
			    // written; a failure follows the permanent or retry rules. In every case the
			    // schedule is saved and the machine returns to EmAgenda.
			    if( !Enviar.TerminaTransmissaoAssincrona() )
			    {
					// Se deu erro na entrega, cancela (erro grave) ou marca para repetir
			        if(  Enviar.InfoUpload.GravidadeErro == Enviar.ERRO_PERMANENTE)
			        {
			        	Agenda.RegistrarEvento( AgendamentoAtual, Agenda.EV_ERRO_PERMANENTE);
			        	ProcuraOutroAgendamento = true;
						tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_PROGRESSO, "");
			        }
					else
					{
						if( Tentativa >= Internet.MaxTentativas )
						{
							try
							{ Agenda.RegistrarEventoInternet( AgendamentoAtual, Agenda.EV_INTERNET_DESISTIU); }
							catch( IOException ex)
							{ ted_lib.EventoLog(3, "Erro interno 16: "+ex.getMessage()); }
							tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_PROGRESSO, "");
							ProcuraOutroAgendamento = true;
						}
						else
						{
							// Tenta novamente passado um tempo de 10 segundos
							Agenda.RegistrarEvento( AgendamentoAtual, Agenda.EV_ERRO_RECUPERAVEL);
							UltimoErro = new Date().getTime()/1000;
						}
					}
			    } else
			    {
					// Muda o estado para "Enviado com sucesso"
					Agenda.RegistrarEvento( AgendamentoAtual, Agenda.EV_TRANSMISSAO_COMPLETA);
					DeveAtualizarLista = true;
	
					// Procura o próximo agendamento
					ProcuraOutroAgendamento = true;
					
					// Mostra a porcentagem do agendamento
					tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_PROGRESSO, "" + Agenda.Agendamento.get(AgendamentoAtual).Porcentagem + "%");

					if( !Enviar.GravarCarimbo()  )
					{
						// Event 6 only writes the warning to the history; the entry stays at event 2.
						Agenda.RegistrarEvento( AgendamentoAtual, Agenda.EV_ADVERTENCIA);
					}
			    }
			    
				// Atualiza o ícone de posição na lista.
				tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
				tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_SITUACAO, Agenda.StringUltimoEvento(AgendamentoAtual));
	
			    // Grava a agenda após terminar de enviar
				try
				{
					// The schedule is written after each finished upload, so results survive a
					// crash.
					GravarAgenda();
				} catch (HeadlessException ex)
				{ ted_lib.EventoLog(3, "Erro interno 17: "+ex.getMessage()); }

				// Prepara para um próximo envio
				EstadoInterface = EmAgenda;
				return;
				
			// Any other state: keep waiting.
			default:
				return;
			}
			
			// Libera o agendamento e procura o próximo
			Agenda.RegistrarEvento( AgendamentoAtual, Agenda.EV_CANCELAMENTO_USUARIO);
			// Reached only after a cancel: the entry is marked cancelled, the percent reached is
			// shown and another entry is sought.
			tbmAgendamentos.trocarIcone( LinhaAtual, Agenda.IconeUltimoEvento(AgendamentoAtual));
			tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_SITUACAO, Agenda.StringUltimoEvento(AgendamentoAtual));
			tbmAgendamentos.setValueAt( LinhaAtual, COLUNA_AGENDA_PROGRESSO, Enviar.InfoUpload.Porcentagem +"%");
			EstadoInterface = EmAgenda;
			ProcuraOutroAgendamento = true;
			break;
		}
	}
	
	// Confere se o tipo de documento e a UF de destino do
	// arquivo aberto ainda são aceitos; se não, fecha o arquivo
	protected void SincronizaArquivoAberto()
	{
		int i;
		
		// Nothing is open, so there is nothing to check.
		if( InfoAberto.Arquivo == null || InfoAberto.Arquivo.equals(""))
		{
			return;
		}
		
		// Confere o tipo de documento
		for( i=0; i<parametros.Documento.size(); i++)
		{
			// Document types are matched by name, since their indexes can change when the
			// parameters file is replaced.
			if(parametros.Documento.get(i).tipo.equals(InfoAberto.NomeDoc))
			{
				InfoAberto.NumTipoDoc = i;
				break;
			}
		}
		// Confere se não procurou o tipo de DOC até o fim (não achou)
		if( i >= parametros.Documento.size() )
		{
			// The reason is left in MsgErro for the caller to show once the file is closed.
			InfoAberto.MsgErro = "Este tipo de documento não existe mais." ;
			FecharArquivo(true);
			return;
		}
		
		// Confere a recepção em nível regional
		if(!(InfoAberto.NomeUFSefa).equals("  "))
		{
			// Busca o nome da UF no vetor de SEFAs
			for( i=0; i<parametros.SEFA.size(); i++)
			{
				// A UF other than two spaces is the file's own destination: it must still exist
				// among the organs and still list this document type.
				if(parametros.SEFA.get(i).UF.equals(InfoAberto.NomeUFSefa))
				{
					InfoAberto.NumSefa = i;
					break;
				}
			}
			
			// Se não encontrou o UF, fecha o arquivo
			if( i >= parametros.SEFA.size() )
			{
				InfoAberto.MsgErro = "Atualmente "+InfoAberto.NomeUFSefa+" não recebe documentos pela internet!";
				FecharArquivo(true);
				return;
			}

			// Verifica se o UF atua com o documento selecionado
			for( i=0; i<parametros.SEFA.get(InfoAberto.NumSefa).TipoDocumento.size(); i++)
			{
				if( parametros.SEFA.get(InfoAberto.NumSefa).TipoDocumento.get(i).equals(InfoAberto.NomeDoc) )
				{ break; }
			}
	
			// Se não encontrou, avisa e fecha o arquivo
			if( i >= parametros.SEFA.get(InfoAberto.NumSefa).TipoDocumento.size() )
			{
				InfoAberto.MsgErro = "Atualmente "+InfoAberto.NomeUFSefa+" não recebe documentos "+InfoAberto.NomeDoc+" pela internet!";
				FecharArquivo(true);
				return;
			}
		} else // Destinado a fila de documentos com UF "vazio"
		{
			// A file whose destination the user picks: the destination combo is rebuilt for the
			// new parameters, and the file is closed when no organ accepts it.
			if( !PreencheComboDestino() )
			{
				FecharArquivo(true);
				return;
			}
		}
	}
    
    
    /**
     * Parâmetros de entrada para o TED.
     * @param vez Se for zero, representa o primeiro arquivo.
     * @return Se for "true", EXISTE algo para enviar. Se for "false",
     *         não há o que enviar.
     */
    protected boolean ParametrosEnviarInterface(int vez)
    {
        int num_destino = 0;
        boolean tem_autenticacao = false;

        ted_lib.EventoLog(3,"ParametrosEnviarInterface(" + vez + ")");
        
        // A single file has only pass 0. In a batch NomeArquivosAbertura is [dir, name1, ...,
        // nameN] and vez runs from 0 to N-1; e.g. size 4 gives passes 0, 1 and 2 and stops at 3.
        if (vez > 0 && !MultiplosArquivos)
            return false;
        if (MultiplosArquivos) {
            if (vez > NomeArquivosAbertura.size() - 2)
                return false;
            // Path and contributor UF come from the entries at the same position: name 1+vez and
            // ArquivoAberto vez.
            InfoAberto.Arquivo = NomeArquivosAbertura.get(0) + File.separator + NomeArquivosAbertura.get(1 + vez);
            InfoAberto.UF_Contribuinte = ArquivoAberto.get(vez).UF;
            
        }
		// The file must still have the date and size recorded when it was opened; otherwise it is
		// closed and nothing is sent.
		if (vez != 0 && !MultiplosArquivos || VerificaDataHoraArquivo(vez)) {
	        // With a user-chosen destination the combo must hold an organ; the separator and
	        // search items, whose Dado is negative, are rejected.
	        if (InfoAberto.NomeUFSefa.equals("  ")) {
	            int i = comboBox_destino.getSelectedIndex();
	            if (i == -1) {
	                diversos.playSound("OK");
	                JOptionPane.showMessageDialog(null,"Escolha o local de destino.","",JOptionPane.INFORMATION_MESSAGE);
	                return false;
	            }
				NomeDado nd = comboBox_destino.getItemAt(i);
	            num_destino = nd.Dado;
	            if (num_destino < 0) {
	                // Segunda parte da verificação
	                diversos.playSound("OK");
	                JOptionPane.showMessageDialog(null,"Escolha o local de destino.","",JOptionPane.INFORMATION_MESSAGE);
	                return false;
	            }
	        } else {
	            num_destino = InfoAberto.NumSefa;
	        }

	        // Processamento 0 always sends as production; the others as "Enviar como Teste" says.
	        switch (parametros.Documento.get(InfoAberto.NumTipoDoc).Processamento) {
	        case parametros.PROC_GIA:
	            it_teste = false;
	            it_params = "";
	            break;
	        case parametros.PROC_AIM_SITAGRO:
	            it_teste = chckbx_EhTeste.isSelected();
	            it_params = "";
	            break;
	        case parametros.PROC_ESPECIAL:
	            it_teste = chckbx_EhTeste.isSelected();
	            it_params = ""; // (  por enquanto, aqui, não há este tipo de controle...
	            break;
	        case parametros.PROC_PADRAO:
	        case parametros.PROC_SPED_FISCAL:
	            it_teste = chckbx_EhTeste.isSelected();
	            it_params = ""; // (  por enquanto, aqui, não há este tipo de controle...
	            break;
	        default:
	            break;
	        }

	        // O destino é definido somente na primeira vez
	        if (vez == 0) {
	            // All later passes reuse the destination chosen on pass 0.
	            it_Destino = parametros.SEFA.get(num_destino).UF;
	        }

	        // The document must still be accepted by that organ.
	        int qual = parametros.BuscaInfoDocSefa(it_Destino,InfoAberto.NomeDoc);
	        if (qual == -1) {
	            diversos.playSound("Erro");
	            JOptionPane.showMessageDialog(null,"Este documento não pode ser enviado para o órgão requisitado!","",JOptionPane.ERROR_MESSAGE);
	            return false;
	        }
	        // Mesmo que "vez" > 0, verifica autenticação para CONV5795-32b
			// e 32v2.
	        boolean autenticacao_antecipada = false;
	        // PROC_ESPECIAL files state themselves whether they need authentication.
	        if (parametros.Documento.get(InfoAberto.NumTipoDoc).Processamento == parametros.PROC_ESPECIAL) {
	            tem_autenticacao = InfoAberto.AutenticacaoEspecial;
	        } else if (parametros.InfoDocSefa.get(qual).TemAutenticacao) {
	            // For the two CONV types, authentication depends on where the contributor is. The
	            // certificate bit is masked out, so only the value saying which contributors
	            // authenticate is compared.
	            if (parametros.InfoDocSefa.get(qual).doc.equals("CONV5795-32b") || parametros.InfoDocSefa.get(qual).doc.equals("CONV579532v2")) {
	                if (vez == 0) {
	                    // Testa agora se será necessária alguma autenticação para os arquivos
	                    arquivos: for (int i = 0; i < ArquivoAberto.size(); i++) {
	                        // On pass 0 every file of the batch is checked, so credentials are
	                        // asked once up front when any file will need them; e.g. with
	                        // AUTENTICAR_CONTRIBUINTES_DE_OUTRAS_UFS, one file from a UF other
	                        // than the destination's is enough.
	                        switch (parametros.InfoDocSefa.get(qual).TipoAutenticacao & ~parametros.AUTENTICAR_CONTRIBUINTES_COM_CERTIFICADO_DIGITAL) {
	                        case parametros.AUTENTICAR_CONTRIBUINTES_DE_TODAS_UFS: autenticacao_antecipada = true; break arquivos;
	                        case parametros.AUTENTICAR_CONTRIBUINTES_DE_OUTRAS_UFS:
	                            if (!ArquivoAberto.get(i).UF.equals(parametros.SEFA.get(num_destino).UF)) {
	                                autenticacao_antecipada = true;
	                                break arquivos;
	                            }
	                            break;
	                        case parametros.AUTENTICAR_CONTRIBUINTES_DA_UF_LOCAL:
	                            if (ArquivoAberto.get(i).UF.equals(parametros.SEFA.get(num_destino).UF)) {
	                                autenticacao_antecipada = true;
	                                break arquivos;
	                            }
	                            break;
	                        default: break arquivos;
	                        }
	                    }
	                }
	                // (e verifica para o arquivo atual...)
	                switch (parametros.InfoDocSefa.get(qual).TipoAutenticacao & ~parametros.AUTENTICAR_CONTRIBUINTES_COM_CERTIFICADO_DIGITAL) {
	                // Then the same rule decides for the current file alone.
	                case parametros.AUTENTICAR_CONTRIBUINTES_DE_TODAS_UFS: tem_autenticacao = true; break;
	                case parametros.AUTENTICAR_CONTRIBUINTES_DE_OUTRAS_UFS:
	                    if (!InfoAberto.UF_Contribuinte.equals(parametros.SEFA.get(num_destino).UF)) {
	                        tem_autenticacao = true;
	                    } else {
	                        tem_autenticacao = false;
	                    }
	                    break;
	                case parametros.AUTENTICAR_CONTRIBUINTES_DA_UF_LOCAL:
	                    if (InfoAberto.UF_Contribuinte.equals(parametros.SEFA.get(num_destino).UF)) {
	                        tem_autenticacao = true;
	                    } else {
	                        tem_autenticacao = false;
	                    }
	                    break;
	                default: tem_autenticacao = false; break;
	                }
	            } else {
	                tem_autenticacao = true;
	            }
	        } else {
	            tem_autenticacao = false;
	        }
	            
	        // The user option on the Configurar tab forces authentication for the two CONV types.
	        if (parametros.InfoDocSefa.get(qual).doc.equals("CONV5795-32b") || parametros.InfoDocSefa.get(qual).doc.equals("CONV579532v2")) {
	            if (ted_client.OpcaoExigirAutenticacao)
	            { tem_autenticacao = true; }
	        }
			// Credentials are asked only on pass 0; later passes reuse them.
			if (tem_autenticacao || autenticacao_antecipada) {
				if (vez == 0) {
					// Cached credentials expire after 300 seconds, e.g. last used at second 1000
					// and now 1400 gives 400, so they are cleared.
					if (QuandoUltimoRemetente != 0) {
						// Pedir novamente login e senha, se já fez isso à muito tempo...
						long delta = (new Date().getTime() / 1000) - QuandoUltimoRemetente;
						if (delta > 300) {
							UltimoRemetente = "";
							UltimaSenha = "";
						}
					}
					// A required certificate goes straight to the certificate list and turns
					// it_ssl on. Otherwise the user and password dialog opens, offering a
					// certificate as well when the combined flag is set.
					if ((parametros.InfoDocSefa.get(qual).TipoAutenticacao & parametros.AUTENTICAR_CONTRIBUINTES_COM_CERTIFICADO_DIGITAL) == parametros.AUTENTICAR_CONTRIBUINTES_COM_CERTIFICADO_DIGITAL) {
						it_ssl = true;
						try {
							form_listar_certificados dialog = new form_listar_certificados();
							dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
							dialog.setModal(true);
							dialog.setLocationRelativeTo(null);
							dialog.setVisible(true);
							if (!dialog.OK)
								return false;
							UltimoRemetente = Enviar.InfoUpload.NomeRemetenteSSL;
							UltimaSenha = Enviar.InfoUpload.SenhaRemetenteSSL;
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					} else {
						it_ssl = false;
						try {
							form_autenticacao dialog = new form_autenticacao();
							dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
							dialog.setModal(true);
							dialog.usuario = UltimoRemetente;
							dialog.senha = UltimaSenha;
							if ((parametros.InfoDocSefa.get(qual).TipoAutenticacao & parametros.AUTENTICAR_CONTRIBUINTES_COM_CERTIFICADO_DIGITAL_OU_USUARIO_SENHA) == parametros.AUTENTICAR_CONTRIBUINTES_COM_CERTIFICADO_DIGITAL_OU_USUARIO_SENHA) {
								// tem-se a opção de usar certificados ou usuário/senha
								dialog.HabilitarAutenticarComCertificadoDigital = true;
							}
							dialog.setLocationRelativeTo(null);
							dialog.setVisible(true);
							if (!dialog.OK)
								return false;
							if (!dialog.AutenticarComCertificadoDigital) {
								UltimoRemetente = dialog.usuario;
								UltimaSenha = dialog.senha;
							} else {
								it_ssl = true;
								try {
									form_listar_certificados dialog2 = new form_listar_certificados();
									dialog2.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
									dialog2.setModal(true);
									dialog2.setLocationRelativeTo(null);
									dialog2.setVisible(true);
									if (!dialog2.OK)
										return false;
									UltimoRemetente = Enviar.InfoUpload.NomeRemetenteSSL;
									UltimaSenha = Enviar.InfoUpload.SenhaRemetenteSSL;
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
					}
					// The file is checked again after the dialogs, which may have stayed open for
					// a while.
					if (!VerificaDataHoraArquivo(0))
						return false;
				}
			}
			// Only files that need authentication get the credentials, and each of them renews the
			// 300-second window.
			if (tem_autenticacao) {
	            it_usr = UltimoRemetente;
	            it_pwd = UltimaSenha;
	            QuandoUltimoRemetente = (new Date().getTime() / 1000);
	        } else {
	            it_usr = "";
	            it_pwd = "";
	        }

	        it_arq = InfoAberto.Arquivo; // acabou de ser verificado...
			// Size and date are taken from the ArquivoAberto entry for this pass.
			if (MultiplosArquivos) {
				it_tamarq = ArquivoAberto.get(vez).Tamanho;
				it_dataarq = ArquivoAberto.get(vez).Data;
			} else {
				it_tamarq = ArquivoAberto.get(0).Tamanho;
				it_dataarq = ArquivoAberto.get(0).Data;
			}
	        return true;
	    }
		return false;
    }
	
    /**
     * Verifica se arquivo foi alterado desde que foi aberto.
     * @return 'true' caso não seja modificado.
     */
	private boolean VerificaDataHoraArquivo(int indice) {
        byte[] MsgErro = new byte[Global.TamMsgErro];
		// The file is opened through ted_lib first, so an unreadable file fails with the library's
		// own message.
		if (ted_lib.AbrirArquivoBinario(InfoAberto.Arquivo,MsgErro,Global.TamMsgErro) != 0) {
        	String Erro = diversos.ByteToString(MsgErro);
    	    diversos.playSound("Erro");
			JOptionPane.showMessageDialog(null,Erro,"",JOptionPane.ERROR_MESSAGE);
			FecharArquivo(true);
			return false;
		}
		ted_lib.FecharArquivoBinario();
		// Both the modification time and the length must equal the values taken when the file was
		// opened.
		if (ArquivoAberto.get(indice).Data == new File(InfoAberto.Arquivo).lastModified() && ArquivoAberto.get(indice).Tamanho == new File(InfoAberto.Arquivo).length())
			return true;
	    diversos.playSound("Erro");
		JOptionPane.showMessageDialog(null,"O Arquivo do Documento foi trocado! Abra novamente.","",JOptionPane.ERROR_MESSAGE);
		FecharArquivo(true);
		return false;
	}

    private void FecharArquivo(boolean atualiza_botoes)
    {
    	// Marks that no file is open (empty Arquivo) and hides the controls that depend on one;
    	// ArquivoAberto and NomeArquivosAbertura are left as they are.
    	InfoAberto.Arquivo = "";
    	
		lbl_Tipo.setText("");
    	chckbx_EhTeste.setVisible(false);
    	comboBox_destino.setVisible(false);
    	lbl_NumArquivos.setVisible(false);

    	// With atualiza_botoes, sending and scheduling go off, and Abrir follows whether the combo
    	// has text.
    	if (atualiza_botoes) {
    		btn_Enviar.setEnabled(false);
            btn_Agendar.setEnabled(false);
    		
            Object obj = comboBox_ArquivoEnviar.getSelectedItem();
            
    		if (obj == null || obj.toString().length() == 0) {
                btn_Carregar.setEnabled(false);
            } else {
                btn_Carregar.setEnabled(true);
            }
    	}
    }
    
    /**
     * Opens and checks files for sending. A non-empty name is used directly; otherwise
     * NomeArquivosAbertura supplies one full path or a directory with names. Accepted files get an
     * ArquivoAberto entry, the first accepted one fills InfoAberto, and the Enviar controls are
     * set up for it.
     */
    protected void AbrirArquivo(String NomeArquivoSimples)
    {
    	boolean abriu_ok = false;
    	boolean pula_arquivo;
    	Enviar.TEnviar InfoArqTmp = new Enviar.TEnviar();
    	
        Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
        frame.setCursor(hourglassCursor);

        String Titulo = "Abrindo arquivo...";

        InfoAberto.Etapa = "Abrindo Arquivo";
        
        if (NomeArquivoSimples.length() > 0) {
            comboBox_ArquivoEnviar.setSelectedItem(NomeArquivoSimples); 
    		MultiplosArquivos = false;
    		ted_client.NomeDiretorioParaEnviar = new File(NomeArquivoSimples).getParent();
    		InfoAberto.Arquivo = NomeArquivoSimples;
    		ArquivoAberto.clear();
    	} else if (NomeArquivosAbertura.size() == 1) {
            comboBox_ArquivoEnviar.setSelectedItem(NomeArquivosAbertura.get(0));
    		MultiplosArquivos = false;
    		ted_client.NomeDiretorioParaEnviar = new File(NomeArquivosAbertura.get(0)).getParent();
    		InfoAberto.Arquivo = NomeArquivosAbertura.get(0);
    		ArquivoAberto.clear();
    	} else {
    		// Considera como múltiplos arquivos também quando o diretório tem um arquivo...
    		MultiplosArquivos = true;
    		// A directory with a single name is still treated as several files.
    		ted_client.NomeDiretorioParaEnviar = NomeArquivosAbertura.get(0);
    		comboBox_ArquivoEnviar.setSelectedItem("");
    		InfoAberto.Arquivo = NomeArquivosAbertura.get(0) + File.separator + NomeArquivosAbertura.get(1);
    		ArquivoAberto.clear();
    	}
        InfoAberto.UF_Contribuinte = "";
        
        Titulo = "Abrindo " + new File(InfoAberto.Arquivo).getName() + "...";
        
		int IndArq;
    	// ExaminarArquivo fills InfoAberto with type, organ, UF and MsgErro. When it asks for
    	// newer parameters, the user may update them and the file is examined once more.
    	abriu_ok = Enviar.ExaminarArquivo(InfoAberto);
    	if (!abriu_ok && Enviar.deve_renovar) {
			String MsgErro;
			MsgErro = InfoAberto.MsgErro;
			MsgErro += "\n\nDeseja atualizar o Arquivo de Parâmetros do TED?";
			if (JOptionPane.showConfirmDialog(null,MsgErro,Titulo,JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
	        	InfoAberto.Arquivo = "";
	        	hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
				frame.setCursor(hourglassCursor);

				return;
			}
			if (!AtualizaArquivoParametros()) {
	        	InfoAberto.Arquivo = "";
	        	
	        	hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
				frame.setCursor(hourglassCursor);
				
				return;
			}
			// Tenta novamente...
        	abriu_ok = Enviar.ExaminarArquivo(InfoAberto);
    	}

    	pula_arquivo = false; // o mais comum é aceitar o arquivo
    	// A failed first file ends the open when it is alone; in a batch it is skipped with a
    	// warning.
    	if (!abriu_ok) {
			if (!MultiplosArquivos) {
				// Quando só tem um documento para abrir, o erro deve ser "fatal"...
	        	InfoAberto.Arquivo = "";
	        	
	        	hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
				frame.setCursor(hourglassCursor);
				
        	    diversos.playSound("Erro");
				JOptionPane.showMessageDialog(null,InfoAberto.MsgErro,Titulo,JOptionPane.ERROR_MESSAGE);
				return;
			} else {
				diversos.playSound("Aviso");
		    	JOptionPane.showMessageDialog(null,InfoAberto.MsgErro,Titulo,JOptionPane.WARNING_MESSAGE);
				pula_arquivo = true;
			}
    	} else {
        	// A non-empty MsgErro after success is a warning. Alone, only No drops the file; in a
        	// batch, No skips it and Cancel drops the whole open.
        	if (InfoAberto.MsgErro != "") {
    			InfoAberto.MsgErro += "\n\nVocê deseja abri-lo assim mesmo?";

            	if (MultiplosArquivos) {
            		switch (JOptionPane.showConfirmDialog(null,InfoAberto.MsgErro,Titulo,JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE)) {
            		case JOptionPane.YES_OPTION: break;
            		case JOptionPane.NO_OPTION: pula_arquivo = true; break;
            		case JOptionPane.CANCEL_OPTION:
	                    InfoAberto.Arquivo = "";
	                    hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
            			frame.setCursor(hourglassCursor);
                		return;
            		}
            	} else {
            		if (JOptionPane.showConfirmDialog(null,InfoAberto.MsgErro,Titulo,JOptionPane.YES_NO_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION) {
	                    InfoAberto.Arquivo = "";
	                    hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
            			frame.setCursor(hourglassCursor);
	                    return;
	                }
            	}
            }
    	}
    	
    	// IndArq counts accepted files, and it also marks the slot in NomeArquivosAbertura where
    	// the next accepted name goes.
    	if (!pula_arquivo) {
			ArqAberto abe = new ArqAberto();
			File f = new File(InfoAberto.Arquivo);
	    	abe.Data = f.lastModified();
	    	abe.Tamanho = f.length();
	    	abe.UF = InfoAberto.UF_Contribuinte;
			ArquivoAberto.add(abe);
			IndArq = 1;
    	} else {
    		IndArq = 0;
    	}

    	if (MultiplosArquivos) {
	    	// The remaining files are examined in InfoArqTmp and must share the document type and
	    	// organ of the first accepted file, or the whole open stops.
	    	for (int i = 2; i < NomeArquivosAbertura.size(); i++) {
	    		InfoArqTmp.Arquivo = NomeArquivosAbertura.get(0) + File.separator + NomeArquivosAbertura.get(i);
		    	Titulo = "Abrindo " + NomeArquivosAbertura.get(i) + "...";
		    	abriu_ok = Enviar.ExaminarArquivo(InfoArqTmp);

		    	pula_arquivo = false; // o mais comum é aceitar o arquivo
		    	if (!abriu_ok) {
		    		// OK skips this file; Cancel drops the whole open.
		    		if (JOptionPane.showConfirmDialog(null,InfoArqTmp.MsgErro,Titulo,JOptionPane.OK_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE) == JOptionPane.CANCEL_OPTION) {
		                InfoAberto.Arquivo = "";
		                hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	        			frame.setCursor(hourglassCursor);
		            	return;
	        		}
		    		pula_arquivo = true;
		    	} else {
		    		if (IndArq > 0) {
		    			if (InfoAberto.NumTipoDoc != InfoArqTmp.NumTipoDoc) {
		    				String MsgErro;
		    				MsgErro = "Os documentos selecionados são de tipos diferentes!\nSelecione-os separadamente.";
		                    hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		        			frame.setCursor(hourglassCursor);
		        			JOptionPane.showMessageDialog(null,MsgErro,Titulo,JOptionPane.ERROR_MESSAGE);
		                    return;
		    			} else if (InfoAberto.NumSefa != InfoArqTmp.NumSefa) {
		    				String MsgErro;
		    				MsgErro = "Os documentos selecionados têm destinos diferentes!\nSelecione-os separadamente.";
		                    hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		        			frame.setCursor(hourglassCursor);
		        			JOptionPane.showMessageDialog(null,MsgErro,Titulo,JOptionPane.ERROR_MESSAGE);
		                    return;
		    			}
		    		}
		    		if (InfoArqTmp.MsgErro != "") {
		    			InfoArqTmp.MsgErro += "\n\nVocê deseja abri-lo assim mesmo?";
			    		switch (JOptionPane.showConfirmDialog(null,InfoArqTmp.MsgErro,Titulo,JOptionPane.YES_NO_CANCEL_OPTION,JOptionPane.QUESTION_MESSAGE)) {
			    		case JOptionPane.YES_OPTION: break;
			    		case JOptionPane.NO_OPTION: pula_arquivo = true; break;
			    		case JOptionPane.CANCEL_OPTION:
		                    InfoAberto.Arquivo = "";
		                    hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	            			frame.setCursor(hourglassCursor);
		                    return;
			    		}
		            }
		    	}
		    	
		    	if (!pula_arquivo) {
		    		// Accepted names are packed toward the front: with [dir, a, b, c] and b
		    		// skipped, c moves to index 2 and the list ends as [dir, a, c], matching the
		    		// two ArquivoAberto entries.
		    		if (IndArq + 1 < i)
		    			NomeArquivosAbertura.set(IndArq + 1, NomeArquivosAbertura.get(i));
					ArqAberto abe = new ArqAberto();
					File f = new File(InfoArqTmp.Arquivo);
			    	abe.Data = f.lastModified();
			    	abe.Tamanho = f.length();
			    	abe.UF = InfoArqTmp.UF_Contribuinte;
					ArquivoAberto.add(abe);
		    		// Ou seja, trata o primeiro arquivo como o principal...
		    		// (the next files are examined in a new object, so this one keeps its data)
		    		if (IndArq == 0) {
		    			InfoAberto = InfoArqTmp;
		    			InfoArqTmp = new Enviar.TEnviar();
		    		}
					IndArq++;
		    	}
	    	}
	    	// Only the directory and the accepted names (entries 0..IndArq) are left to send.
	    	NomeArquivosAbertura.subList(IndArq + 1, NomeArquivosAbertura.size()).clear();

			// No file was accepted, so nothing is open.
			if (IndArq == 0) {
		 		InfoAberto.Arquivo = "";
				frame.setCursor(hourglassCursor);
				
				hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
				frame.setCursor(hourglassCursor);
		 		
		 		return;
			}
    	} else {
    		// Coloca nos recentes, SOMENTE se for UM DOCUMENTO!
    		IncluiArquivoRecente(InfoAberto.Arquivo);	
    	}
        Titulo = "Abrindo arquivo(s)...";
        
    	// NumSefa -1 means the file does not fix its destination, so the user picks it from the
    	// filled combo; otherwise the combo shows the single organ with its arrow hidden.
    	if (InfoAberto.NumSefa == -1) {
    		// Não foi definido, ainda...
			if (!PreencheComboDestino()) {
                hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
    			frame.setCursor(hourglassCursor);
		 		return;
    		}

	        comboBox_destino.setBorder(BorderFactory.createEtchedBorder());

	        comboBox_destino.setUI(new BasicComboBoxUI() {
	        });

			comboBox_destino.setVisible(true);
    	} else {
            // já foi definido
            String Orgao = parametros.SEFA.get(InfoAberto.NumSefa).UF + " - " + parametros.NomeExtensoSefa(InfoAberto.NumSefa);
	        comboBox_destino.removeAllItems();
            NomeDado dst = new NomeDado();
            dst.Nome = Orgao;
            dst.Dado = InfoAberto.NumSefa;
            comboBox_destino.addItem(dst);

            Border emptyBorder = BorderFactory.createEmptyBorder();
            comboBox_destino.setBorder(emptyBorder);
            // Esconde o botão de seta do combo
            comboBox_destino.setUI(new BasicComboBoxUI() {
                // The arrow button reports zero width, so the combo looks like a plain label.
                @Override
                protected JButton createArrowButton() { 
                    return new JButton() {
                        @Override
                        public int getWidth() {
                            return 0;
                        }
                    };
                }
            });
            
            comboBox_destino.setFocusable(false);
            comboBox_destino.setVisible(true);
    	}
    	
    	lbl_Tipo.setText(InfoAberto.DescricaoDocumento);
    	
    	AtualizandoComboEnviar = true;

    	if (MultiplosArquivos) {
    		if (NomeArquivosAbertura.size() > 2) {
    			// Shows the file count, e.g. [dir, a, c] gives "[2 documentos]" and the combo text
    			// "<dir>/a, ..."; with one name the plain path is shown.
    			lbl_NumArquivos.setText("[" + (NomeArquivosAbertura.size() - 1) + " documentos]");
    			lbl_NumArquivos.setVisible(true);

    	    	comboBox_ArquivoEnviar.setSelectedItem(NomeArquivosAbertura.get(0) + File.separator + NomeArquivosAbertura.get(1) + MULTIPLOS_ARQUIVOS);
    		} else {
    	    	comboBox_ArquivoEnviar.setSelectedItem(NomeArquivosAbertura.get(0) + File.separator + NomeArquivosAbertura.get(1));
    		}
    	} else {
    		comboBox_ArquivoEnviar.setSelectedItem(InfoAberto.Arquivo);
    	}

    	// The guard comes down only after the combo text is set, so the listener ignored that
    	// change.
    	AtualizandoComboEnviar = false;
        
		// Permite o enviar.
        btn_Agendar.setEnabled(true);
        btn_Enviar.setEnabled(true);

		btn_Carregar.setEnabled(false);
		btn_Enviar.requestFocus();

		// The test checkbox appears only in -T mode and never for PROC_GIA documents; it always
		// starts unchecked.
		if (FlagTeste) {
			if (parametros.Documento.get(InfoAberto.NumTipoDoc).Processamento == parametros.PROC_GIA) {
		    	chckbx_EhTeste.setVisible(false);
			} else {
		    	chckbx_EhTeste.setVisible(true);
			}
		} else {
	    	chckbx_EhTeste.setVisible(false);
		}
    	chckbx_EhTeste.setSelected(false);

    	hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		frame.setCursor(hourglassCursor);
    }
	    
	/**
	 * Lists every organ that accepts the open document's type, then the separator (-2) and the
	 * search item (-1), and selects the organ used last. Returns false with MsgErro set when no
	 * organ qualifies; the two fixed items are added even then.
	 */
	private boolean PreencheComboDestino() {
		boolean PodeIncluir=false;
		
		EstaPreenchendoComboDestino=true;
		
		int selecionado , quantos, i, j, qual;
		quantos=0;

		comboBox_destino.removeAllItems();
		
		NomeDado dst;
		selecionado=-1;
		for	(i=0; i<parametros.SEFA.size(); i++) {
			for (j=0; j<parametros.SEFA.get(i).TipoDocumento.size(); j++) 
				if (parametros.SEFA.get(i).TipoDocumento.get(j).equals(parametros.Documento.get(InfoAberto.NumTipoDoc).tipo)) {
				
					// Eu tenho um documento "especial", que só é aceito por SEFs que irão especificar se ele é permitido para
					// ser passado para um grupo especial...
					if (parametros.SEFA.get(i).TipoDocumento.get(j).equals("CONV5795-32b") || parametros.SEFA.get(i).TipoDocumento.get(j).equals("CONV579532v2")) {
						// For the two CONV types the organ also limits which contributors it
						// takes: all, only from other UFs, or only its own, compared with the
						// file's contributor UF.
						qual=parametros.BuscaInfoDocSefa(parametros.SEFA.get(i).UF,parametros.SEFA.get(i).TipoDocumento.get(j));
						switch(parametros.InfoDocSefa.get(qual).TipoContribuintes) {
						case parametros.CONTRIBUINTES_DE_TODAS_UFS:	// Pode todos os contribuintes...
							PodeIncluir=true;
							break;
						case parametros.CONTRIBUINTES_DE_OUTRAS_UFS:	// Não pode os contribuintes do próprio Estado. Então serve se o contribuinte não for deste Estado.
							if (InfoAberto.UF_Contribuinte.equals(parametros.SEFA.get(i).UF))
								PodeIncluir=false;
							else
								PodeIncluir=true;
							break;
						case parametros.CONTRIBUINTES_DA_UF_LOCAL:	// Só pode os contribuintes do próprio Estado.
							if (InfoAberto.UF_Contribuinte.equals(parametros.SEFA.get(i).UF))
								PodeIncluir=true;
							else
								PodeIncluir=false;
							break;
						}
					}
					else
						PodeIncluir=true;
					
					if (PodeIncluir) {					
						dst = new NomeDado();
						dst.Nome= parametros.SEFA.get(i).UF+ " - " + parametros.NomeExtensoSefa(i);
						dst.Dado=i;
						comboBox_destino.addItem(dst);
						// The last destination is remembered as a SEFA index and matched against
						// each item's Dado after the list is built.
						if (parametros.SEFA.get(i).UF.equals(ted_client.UltimoDestinoTransmissao)) 
							selecionado=i;
						
						quantos++;
					}
				}
		}
		
		dst = new NomeDado();
		dst.Nome="---------------------------------------------------------------------------";
		dst.Dado=-2;
		comboBox_destino.addItem(dst);				
		dst = new NomeDado();
		dst.Nome="Procurar novos destinos na Internet...";
		dst.Dado=-1;
		comboBox_destino.addItem(dst);
		if (quantos==0) {	
			InfoAberto.MsgErro="Não existe órgãos cadastrados que aceitam esse documento!";
			EstaPreenchendoComboDestino=false;
			return false;
		}
		if (selecionado!=-1) {
			for (j=0; j<comboBox_destino.getItemCount(); j++) {
				dst=comboBox_destino.getItemAt(j);
				if (dst.Dado==selecionado){
					comboBox_destino.setSelectedIndex(j);
					break;
				}
			}
		}
		
		EstaPreenchendoComboDestino=false;
		return true;
	}


	/**
	 * Puts one opened file at the top of the file combo's list, once; does nothing before the
	 * combo exists.
	 */
	static void IncluiArquivoRecente (String Nome) {
		if (comboBox_ArquivoEnviar==null) return; // Ainda não foi criado o combo esse...
		
		int i, quantos;
		
		quantos=comboBox_ArquivoEnviar.getItemCount();
		for (i=0; i<quantos; i++) {
			if (Nome.equals(comboBox_ArquivoEnviar.getItemAt(i))) return;
		}
		comboBox_ArquivoEnviar.insertItemAt(Nome, 0);
		
	}

	
	
	

	/**
	 * Fills the document combo with the types the chosen organ accepts, sorted by description; the
	 * last tested document is reselected, which enables the test button.
	 */
	private void PreencherComboTesteDoc() {
		int d,j;
		
		int i=comboBox_Teste.getSelectedIndex();
		if (i==-1) return;
		
		NomeDado nd = comboBox_Teste.getItemAt(i);
		i=nd.Dado;
		
		comboBox_TesteDoc.removeAllItems();
		int sel=-1;
		
		ArrayList<NomeDado> docs = new ArrayList<NomeDado>();
		
		// For each type name the organ lists, the first document with that name supplies the item;
		// Dado is its index in parametros.Documento.
		for (j=0; j<parametros.SEFA.get(i).TipoDocumento.size(); j++) 
			for (d=0; d<parametros.Documento.size(); d++)
				if (parametros.Documento.get(d).tipo.equals(parametros.SEFA.get(i).TipoDocumento.get(j))) {
					nd = new NomeDado();
					nd.Nome=parametros.Documento.get(d).Descricao;
					nd.Dado=d;
					docs.add(nd);
					
					if (parametros.Documento.get(d).Descricao.equals(UltimoDocTeste)) sel=d;
					
					break;
				}

		
		Collections.sort(docs, new Comparator() {
			public int compare(Object o1, Object o2) {
				NomeDado p1 = (NomeDado) o1;
				NomeDado p2 = (NomeDado) o2;
				
				return p1.Nome.compareTo(p2.Nome);
				
			}
		});
		
		for (j=0; j<docs.size(); j++) {
			comboBox_TesteDoc.addItem(docs.get(j));
		}
		
		if (sel==-1 ) {
			comboBox_TesteDoc.setSelectedIndex(-1);
			btn_Teste.setEnabled(false);
		}
		else {

			for (j=0; j<comboBox_TesteDoc.getItemCount(); j++) {
				nd=comboBox_TesteDoc.getItemAt(j);
				if (nd.Dado==sel){
					comboBox_TesteDoc.setSelectedIndex(j);
					btn_Teste.setEnabled(true);
					break;
				}
			}

		}
		
	}
	
	
	
	
	/**
	 * Lists every organ with none selected and the document step disabled, so a test always starts
	 * from step 1.
	 */
	private void PreencherTestar() {

		comboBox_Teste.removeAllItems();
		int i;
		NomeDado nd;
		for	(i=0; i<parametros.SEFA.size(); i++) {			
			nd = new NomeDado();
			nd.Nome=parametros.SEFA.get(i).UF+ " - " + parametros.NomeExtensoSefa(i);
			nd.Dado=i;
			comboBox_Teste.addItem(nd);
		}
		
		comboBox_Teste.setSelectedIndex(-1);
		comboBox_TesteDoc.removeAllItems();
		comboBox_TesteDoc.setEnabled(false);
		btn_Teste.setEnabled(false);
		
	}
	
	
	
	/**
	 * Writes the schedule in the order of the table's model rows by passing their tags; an empty
	 * table removes the schedule file instead.
	 */
	private void GravarAgenda() {
		int i;
		int ordem[]=null;
		
		if (table_ListaAgendamentos.getRowCount()==0) {
			Agenda.RemoverAgenda();
			return;
		}
		ordem = new int[table_ListaAgendamentos.getRowCount()];
					
		for (i=0; i<table_ListaAgendamentos.getRowCount(); i++)
			ordem[i]=tbmAgendamentos.obterTag(i);

		if (!Agenda.SalvarAgenda(ordem)) {
			diversos.playSound("Aviso");
			JOptionPane.showMessageDialog(null, Agenda.MsgErro, "Gravando Agenda", JOptionPane.WARNING_MESSAGE);
		}
			

	}

		
	/**
	 * Three-way comparison of two receipts, given as indexes into ted_client.Comprovantes, by the
	 * chosen key; negative, zero or positive as for compareTo.
	 */
	private int ComparaComprovantes (int ordenamento, int primeiro, int segundo) {

		Date data1=null, data2=null;
		
		switch (ordenamento) {
		case ORDEM_TIPO: // Tipo...
			if (ted_client.Comprovantes.get(primeiro).DescricaoDoc.compareTo(ted_client.Comprovantes.get(segundo).DescricaoDoc)<0) return -1;
			if (ted_client.Comprovantes.get(primeiro).DescricaoDoc.compareTo(ted_client.Comprovantes.get(segundo).DescricaoDoc)>0) return 1;
			if (ted_client.Comprovantes.get(primeiro).protocolo.compareTo(ted_client.Comprovantes.get(segundo).protocolo)<0) return -1;
			if (ted_client.Comprovantes.get(primeiro).protocolo.compareTo(ted_client.Comprovantes.get(segundo).protocolo)>0) return 1;
			return 0;			

		case ORDEM_UF: // UF
			if (ted_client.Comprovantes.get(primeiro).UF_Destino.compareTo(ted_client.Comprovantes.get(segundo).UF_Destino)<0) return -1;
			if (ted_client.Comprovantes.get(primeiro).UF_Destino.compareTo(ted_client.Comprovantes.get(segundo).UF_Destino)>0) return 1;
			if (ted_client.Comprovantes.get(primeiro).DescricaoDoc.compareTo(ted_client.Comprovantes.get(segundo).DescricaoDoc)<0) return -1;
			if (ted_client.Comprovantes.get(primeiro).DescricaoDoc.compareTo(ted_client.Comprovantes.get(segundo).DescricaoDoc)>0) return 1;
			if (ted_client.Comprovantes.get(primeiro).protocolo.compareTo(ted_client.Comprovantes.get(segundo).protocolo)<0) return -1;
			if (ted_client.Comprovantes.get(primeiro).protocolo.compareTo(ted_client.Comprovantes.get(segundo).protocolo)>0) return 1;
			return 0;			

		// Date and time are parsed as "dd/MM/yyyy HH:mm:ss"; a receipt whose date does not parse
		// always compares as the smaller one (when both fail, the first).
		case ORDEM_TEMP:
			SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
			
			
			try {
				data1 = sd.parse(ted_client.Comprovantes.get(primeiro).Data+" "+ted_client.Comprovantes.get(primeiro).hora);
			} catch (ParseException e) {
				return -1;
			}
			
			try {
				data2 = sd.parse(ted_client.Comprovantes.get(segundo).Data+" "+ted_client.Comprovantes.get(segundo).hora);
			} catch (ParseException e) {
				return 1;
			}
			
			if (data1.getTime()<data2.getTime()) return -1;
			if (data1.getTime()>data2.getTime()) return 1;

			return 0;
			
		}
			
		// An unknown key compares as smaller.
		return -1;
	}
			

	
	/**
	 * Recursive quicksort of List between min (inclusive) and Max (exclusive) by
	 * ComparaComprovantes, with a random pivot. The pivot's slot becomes a hole at min; the scan
	 * fills the hole alternately from the right with a smaller value and from the left with a
	 * value not smaller, until lo and hi meet and the pivot goes there.
	 */
	private void OrdenaComprovantes(int ordenamento,  ArrayList<Integer> List, int min, int Max) {
		
		
		Random diceRoller = new Random();
		
		// Max é exclusivo; daqui em diante passa a ser o último índice.
		if (min >= --Max) {
			// Fewer than two elements: e.g. min 3 and Max 4 turn Max into 3 and return.
			return;
		}

		// Select a random value r, min <= r <= Max
		int i = diceRoller.nextInt(Max - min + 1) + min;
		int med_value = List.get(i);
		
		//Em vez de procurar os extremos para serem permutados, apenas troque o pivô com o primeiro valor do vetor.
		List.set(i,  List.get(min));
		
		int lo = min;
		int hi = Max;
		while (true) {

			// From the right, values not less than the pivot stay where they are.
			while (ComparaComprovantes(ordenamento, List.get(hi), med_value) >= 0) {
				hi--;
				if (hi <= lo) break;
			}
			if (hi <= lo) {
				// Terminou de varrer o vetor.
				List.set (lo, med_value);
				break;
			}
			
			// Achei um menor que o pivô.
			List.set (lo, List.get(hi));
			lo = lo + 1;

			// From the left, values less than the pivot stay where they are.
			while (ComparaComprovantes(ordenamento, List.get(lo),  med_value) < 0) {
				lo++;
				if (lo >= hi) break;
			}
			if (lo >= hi) {
				// Terminou de varrer o vetor.
				lo = hi;
				List.set (hi, med_value);
				break;
			}
			
			// Achei um acima que o pivô, então troque de lugar.
			List.set (hi, List.get(lo));
		}
		
		// Sorts the left part [min, lo) and the right part [lo+1, Max+1); Max+1 turns the
		// inclusive bound back into an exclusive one.
		OrdenaComprovantes(ordenamento, List, min, lo);
		OrdenaComprovantes(ordenamento, List, lo+1, Max+1);
	}
	
	//============================================================================
	
	public void ListarComprovantes(boolean lista_diretorio) {
		// Fills the receipts table. With lista_diretorio it first rereads every .rcb file of the
		// receipts folder into ted_client.Comprovantes and rebuilds the filter combo and the three
		// sort orders; then it lists the receipts in QualOrdem's order, skipping removed ones and
		// those not matching the filter.
		String Nomes[];
		int NumDocEspecial=0, i,j=0, Icone;
		ted_client.TComprovante t;
		NomeDado nd;
		
		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
		frame.setCursor(hourglassCursor);
		
		if (lista_diretorio) {
			// The last PROC_ESPECIAL document index is used for receipts of unknown type.
			for (i=0; i<parametros.Documento.size(); i++)
				if (parametros.Documento.get(i).Processamento==parametros.PROC_ESPECIAL) NumDocEspecial=i;
			
			// Recarregar os dados...

			comboBox_Filtro.removeAllItems();
			nd = new NomeDado();
			nd.Nome="Todos os documentos";
			nd.Dado=-1;
			comboBox_Filtro.addItem(nd);

			// Fazer a leitura dos dados para que eu possa atualizar os status...
			ted_client.Comprovantes.clear();
			
			File folder = new File(ted_client.NomeDiretorioSalvamento);
			Nomes = folder.list();
			// A folder that does not exist (list() gives null) has no receipts.
			for (int k=0; (Nomes != null) && (k< Nomes.length); k++) {
				if (Nomes[k].matches(".*\\.rcb") || Nomes[k].matches(".*\\.RCB")) {
					int lidos = ted_client.Comprovantes.size();
					
					// A nonzero result stops the whole listing, with the cursor restored. On zero,
					// the receipt just read is the last element of Comprovantes, unless it did
					// not parse and none was added: that file is skipped.
					if (ted_client.VerComprovante(Nomes[k])!=0) {						
						hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
						frame.setCursor(hourglassCursor);
						return;
					}
					if (ted_client.Comprovantes.size() == lidos) continue;
					
					t=ted_client.Comprovantes.get(ted_client.Comprovantes.size()-1);
					// The receipt's document text is matched first against descriptions, then
					// against type names (taking that type's description); with no match it keeps
					// its own text and takes NumDocEspecial.
					for (i=0; i<parametros.Documento.size(); i++) 
						if (parametros.Documento.get(i).Descricao.equals(t.Documento)) {
							t.DescricaoDoc=t.Documento;
							t.NumTipoDoc=i;
							break;
						}
					if (i>=parametros.Documento.size())
						for (i=0; i<parametros.Documento.size(); i++) 
							if (parametros.Documento.get(i).tipo.equals(t.Documento)) {
								t.DescricaoDoc=parametros.Documento.get(i).Descricao;
								t.NumTipoDoc=i;
								break;
							}
					if (i>=parametros.Documento.size()) { // Não achou... tipo é insconhecido...
						t.DescricaoDoc=t.Documento;
						t.NumTipoDoc=NumDocEspecial;
					}
					
					// One filter item per distinct description, pointing at the first receipt that
					// has it.
					for (i=0; i<comboBox_Filtro.getItemCount(); i++) {
						nd=comboBox_Filtro.getItemAt(i);
						if (nd.Dado>=0) 
							if (ted_client.Comprovantes.get(nd.Dado).DescricaoDoc.equals(t.DescricaoDoc))
								break;
					}
					if (i>=comboBox_Filtro.getItemCount()) {
						nd = new NomeDado();
						nd.Nome="Somente "+t.DescricaoDoc;
						nd.Dado=ted_client.Comprovantes.size()-1;
						comboBox_Filtro.addItem(nd);
						
						
					}
				}
			}

			// Agora fazer o ordenamento dos comprovantes.
			
			if (ted_client.Comprovantes.size()>0) {
				// Orders are rebuilt only when there are receipts; with none the old lists stay,
				// and the listing loop below runs zero times.
				OrdemTipo = new ArrayList<Integer>();
				OrdemUf = new ArrayList<Integer>();
				OrdemTemp = new ArrayList<Integer>();
				
				for (i=0; i<ted_client.Comprovantes.size(); i++) {
					OrdemTipo.add(i);
					OrdemUf.add(i);
					OrdemTemp.add(i);
				}
				
				OrdenaComprovantes(ORDEM_TIPO, OrdemTipo, 0, OrdemTipo.size());
				OrdenaComprovantes(ORDEM_UF, OrdemUf, 0, OrdemUf.size());
				OrdenaComprovantes(ORDEM_TEMP, OrdemTemp, 0, OrdemTemp.size());
				
			}
		}		
		
	
		// No selection means "all"; item 0 always gives an empty filter.
		if (comboBox_Filtro.getSelectedIndex()==-1) comboBox_Filtro.setSelectedIndex(0);
		String filtro;
		if (comboBox_Filtro.getSelectedIndex()==0) filtro="";
		else {
			nd=comboBox_Filtro.getItemAt(comboBox_Filtro.getSelectedIndex());
			filtro=ted_client.Comprovantes.get(nd.Dado).DescricaoDoc;
		}

		
		// The switch has only a default branch, so the table is always rebuilt here.
		switch (QualOrdem) {
		default:
			tbmComprovantes.ApagarDados();
			for (i=0; i<ted_client.Comprovantes.size(); i++) {
				switch (QualOrdem) {
				case ORDEM_TIPO:
					j=OrdemTipo.get(i); break;
				case ORDEM_UF:
					j=OrdemUf.get(i); break;
				case ORDEM_TEMP:
					j=OrdemTemp.get(i); break;
				}
					
				t=ted_client.Comprovantes.get(j);
				if (t.Removido) continue;
				if (!filtro.equals("")) 
					if (!t.DescricaoDoc.equals(filtro)) continue;
				
				Icone = parametros.Documento.get(t.NumTipoDoc).Icone;
				
				Object [] r = new Object[4];
				r[0]=t.DescricaoDoc;
				r[1]=t.UF_Destino;
				r[2]=t.protocolo;
				
				SimpleDateFormat sd = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				// A date that does not parse is kept as text, which MyDateCellRenderer receives as
				// is.
				try {
					r[3] = sd.parse(t.Data+" "+t.hora);
				} catch (ParseException e) {
					r[3]=t.Data+" "+t.hora;
				}
				// The row's Tag is the receipt's index, used by the open, remove and export
				// handlers.
				tbmComprovantes.addRow(r, j, Icone);	
				
			}
			
			tbmComprovantes.fireTableDataChanged();			

			
			// Abrir is enabled only while the table has rows.
			if (table_ListaComprovantes.getRowCount()==0) btn_AbrirComprovante.setEnabled(false);
			else btn_AbrirComprovante.setEnabled(true);
			
		}
		
		hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		frame.setCursor(hourglassCursor);
		
		
	}

	/**
	 * Rebuilds the trusted-CA truststore from a zip of certificates: download over ftp (or a local
	 * zip when that fails), copy to ACs.zip, load every entry as an X.509 certificate into a new
	 * JKS store, write it beside the truststore and rename it over the old one. Returns "" on
	 * success or the error text.
	 */
	protected String AtualizarACsConfianca()
	{
		String ArqLocal = "";
		String MsgErro = "";

		ted_lib.EventoLog(3, "AtualizarACsConfianca()");
		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
		frame.setCursor(hourglassCursor);			

		// Pegar o endereço de transmissão da SEFA RS
		hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		// hourglassCursor was just switched to the default cursor and is not changed back, so
		// every later setCursor(hourglassCursor) restores the normal cursor.
		String EndTransmissao = "";
		// The ftp host is derived from the first InfoDocSefa address whose organ is "RS".
		for (int indiceDoc = 0; indiceDoc < parametros.InfoDocSefa.size(); indiceDoc++)
		{
			if (parametros.InfoDocSefa.get(indiceDoc).SEFA.equals("RS"))
			{
				EndTransmissao = parametros.InfoDocSefa.get(indiceDoc).EndTransmissao;
				break;
			}
		}

		// Modo DES ou PRO?
		EndFTP = "ftp://ftp";
		String ArqACsDES = "DES/ACCompactadoDES.zip";
		String ArqACsPRO = "PRO/ACCompactadoPRO.zip";
		String ArqACs = "";

		String[] campo = EndTransmissao.split("\\.");

		for (int indiceCampo = 1; indiceCampo < campo.length; indiceCampo++)
		{
			EndFTP += "." + campo[indiceCampo];
		}

		ArqACs = EndTransmissao.contains("des") ? ArqACsDES : ArqACsPRO;
		EndFTP += "/ACCompactado/" + ArqACs;

		URL url;
		
	    try 
	    {
			url = new URL(EndFTP);
		} 
	    catch (MalformedURLException ex) 
	    {
			MsgErro = "Erro FTP 01: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}

	    URLConnection con;
	    
		try 
		{
			con = url.openConnection();
		} 
		catch (IOException ex) 
		{
			MsgErro = "Erro FTP 02: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}
	    
		// Thirty-second limits on connecting and on each read.
		con.setConnectTimeout(30000);  // 30 segundos
		con.setReadTimeout(30000);  // 30 segundos
	    
	    long TempoInicial = new Date().getTime();
	    long TempoFinal;
	    BufferedInputStream in;
	    
	    try
	    {
	    in = new BufferedInputStream(con.getInputStream());
	    TempoFinal = new Date().getTime();
	    
	    long delta = (TempoFinal - TempoInicial);
	    long segundos = delta / 1000;
	    long milisegundos = delta % 1000;
	    ted_lib.EventoLog(3, "Acessou o FTP em " + segundos + " segundos e " + milisegundos + " milisegundos!");
	    }
	    catch (IOException ex)
	    {
			// When the download fails, a zip already placed in the DES or PRO subfolder is used
			// instead; without it the bare exception message is returned, which the Sobre handler
			// turns into instructions.
			MsgErro = "Erro FTP 03: " + ex.getMessage();
	    	ted_lib.EventoLog(0, MsgErro);
			
	    	// Leitura online não funcionou, vamos ver se encontra arquivo local válido
			if (EndTransmissao.contains("des"))  
			{
				ArqLocal = Global.DiretorioCorrente + File.separator + "DES" + File.separator + "ACCompactadoDES.zip";
			}
			else
			{
				ArqLocal = Global.DiretorioCorrente + File.separator + "PRO" + File.separator + "ACCompactadoPRO.zip";
			}					
			
			File arquivoLocal = new File(ArqLocal);
			if (!arquivoLocal.exists())
			{
				MsgErro = ex.getMessage();
				frame.setCursor(hourglassCursor);
				return MsgErro;
			}
			
			FileInputStream entradaLocal;
			try 
			{
				entradaLocal = new FileInputStream(arquivoLocal);
			} 
			catch (FileNotFoundException ex2) 
			{
				MsgErro = "Erro FTP 04: " + ex2.getMessage();
				ted_lib.EventoLog(0, MsgErro);
				frame.setCursor(hourglassCursor);
				return MsgErro;
			}

			in = new BufferedInputStream(entradaLocal);
			
			// Messages then name the local zip as the source.
			EndFTP = ArqLocal;
	    }
	    
	    // Gerar arquivo local
	    String ArqTemp = Global.DiretorioCorrente + File.separator + "ACs.zip";
	    FileOutputStream out;
	    
		try 
		{
			out = new FileOutputStream(ArqTemp);
		} 
		catch (FileNotFoundException ex) 
		{
			MsgErro = "Erro FTP 05: " + ex.getMessage();
	    	ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}

		int bytesLidos = 0;
	    byte[] bytesIn = new byte[1024];
	   
	    try 
	    {
			// The whole download is copied to ACs.zip before it is read as a zip.
			while ((bytesLidos = in.read(bytesIn)) >= 0) 
			{
			        out.write(bytesIn, 0, bytesLidos);
			}
		} 
	    catch (IOException ex) 
	    {
	    	MsgErro = "Erro FTP 06: " + ex.getMessage();
	    	ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}

	    try 
	    {
			out.close();
		} 
	    catch (IOException ex) 
	    {
	    	MsgErro = "Erro FTP 07: " + ex.getMessage();
	    	ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}
		try
		{
			in.close();
		} 
		catch (IOException ex) 
		{
			MsgErro = "Erro FTP 08: " + ex.getMessage();
	    	ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}
		
		long TempoFinal2 = new Date().getTime();
		
	    long delta = (TempoFinal2 - TempoInicial);
	    long segundos = delta / 1000;
	    long milisegundos = delta % 1000;
        ted_lib.EventoLog(3, "Fim da leitura do arquivo no FTP em " + segundos + " segundos e " + milisegundos + " milisegundos!");
		
		// Carregar nesse arquivo todos os arquivos .cer do arquivo .zip
		KeyStore ks;
		try 
		{
			ks = KeyStore.getInstance("JKS");
		} 
		catch (KeyStoreException ex) 
		{
			MsgErro = "Erro FTP 09: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}

		try 
		{
			// keystore vazio
			ks.load(null, null); 
		} 
		catch (NoSuchAlgorithmException ex) 
		{
			MsgErro = "Erro FTP 10: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		} 
		catch (CertificateException ex) 
		{
			MsgErro = "Erro FTP 11: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		} 
		catch (IOException ex) 
		{
			MsgErro = "Erro FTP 12: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}

		FileInputStream fis = null; 
		ZipInputStream zipIs = null; 
		ZipEntry zEntry = null; 
		String opFilePath = Global.DiretorioCorrente + File.separator + "arq.cer";
		FileOutputStream fos = null;
		
		int contadorCert = 0;
		
		try 
		{
			fis = new FileInputStream(ArqTemp); 
			zipIs = new ZipInputStream(new BufferedInputStream(fis));

			// Each zip entry is written to arq.cer and read back as one X.509 certificate, stored
			// under the alias "Cert0", "Cert1" and so on; the entry's name is only logged.
			while ((zEntry = zipIs.getNextEntry()) != null) 
			{  
				try 
				{  
					fos = new FileOutputStream(opFilePath); 
				} 
				catch (FileNotFoundException ex) 
				{
					MsgErro = "Erro FTP 13: " + ex.getMessage();
			    	ted_lib.EventoLog(0, MsgErro);
					frame.setCursor(hourglassCursor);
					zipIs.close();
					return MsgErro;
				}
				
				// extrair o arquivo
				try 
				{ 
					byte[] tmp = new byte[4 * 1024]; 
					ted_lib.EventoLog(3, "Extraindo o arquivo: " + zEntry.getName());
					int size = 0;

					while ((size = zipIs.read(tmp)) != -1) 
					{
						fos.write(tmp, 0, size);
					}
				} 
				catch (Exception ex) 
				{
					MsgErro = "Erro FTP 14: " + ex.getMessage();
					ted_lib.EventoLog(0, MsgErro);
					frame.setCursor(hourglassCursor);
					zipIs.close();
					fos.close();
					return MsgErro;
				}  
				
				fos.close(); 

				try 
				{
					// Read the certificate from the file 
					fis = new FileInputStream(opFilePath);
				} 
				catch (FileNotFoundException ex) 
				{
					MsgErro = "Erro FTP 15: " + ex.getMessage();
			    	ted_lib.EventoLog(0, MsgErro);
					frame.setCursor(hourglassCursor);
					zipIs.close();
					return MsgErro;
				}
				
				CertificateFactory cf;
				Certificate cert = null;
				
				try 
				{
					cf = CertificateFactory.getInstance("X.509");
				} 
				catch (CertificateException ex) 
				{
					try 
					{
						fis.close(); 
					} 
					catch (IOException ex2) 
					{
						MsgErro = "Erro FTP 16: " + ex2.getMessage();
				    	ted_lib.EventoLog(0, MsgErro);
						frame.setCursor(hourglassCursor);
						zipIs.close();
						return MsgErro;
					}
					
					MsgErro = "Erro FTP 17: " + ex.getMessage();
			    	ted_lib.EventoLog(0, MsgErro);
					frame.setCursor(hourglassCursor);
					zipIs.close();
					return MsgErro;
				}  
				
				try 
				{
					cert = cf.generateCertificate(fis);
				} 
				catch (CertificateException ex) 
				{
					MsgErro = "Erro FTP 18: " + ex.getMessage();
			    	ted_lib.EventoLog(0, MsgErro);
					frame.setCursor(hourglassCursor);
					zipIs.close();
					fis.close();						
					return MsgErro;
				}  
				
				try 
				{
					// Add the certificate 
					ks.setCertificateEntry("Cert" + contadorCert, cert);
					contadorCert++;
				} 
				catch (KeyStoreException ex) 
				{
					MsgErro = "Erro FTP 19: " + ex.getMessage();
			    	ted_lib.EventoLog(0, MsgErro);
					frame.setCursor(hourglassCursor);
					zipIs.close();
					fis.close();						
					return MsgErro;
				}
				fis.close();
		    }
			
			zipIs.close();
			
			// Apaga arquivo temporário com todos cerificados
			File fileApaga = new File(ArqTemp);
			// The downloaded zip copy is no longer needed once every entry is loaded.
			fileApaga.delete();
		} 
		catch (FileNotFoundException ex) 
		{
			MsgErro = "Erro FTP 20: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		} 
		catch (IOException ex) 
		{
			MsgErro = "Erro FTP 21: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}
		
		// Apaga arquivo temporário do certificado extraído
		File arquivo = new File(opFilePath);
		arquivo.delete();
					
		// The new store is written to a ".temp" file beside the truststore, protected with
		// SessaoSSL.trustStorePassword, so a failure before the rename leaves the current
		// truststore in place.
		String ArqX = Global.DiretorioCorrente + File.separator + SessaoSSL.ArqTrustStore + ".temp";

		try 
		{
			fos = new FileOutputStream(ArqX);
		} 
		catch (FileNotFoundException ex2) 
		{
			MsgErro = "Erro FTP 22: " + ex2.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}
		
		try 
		{
			ks.store(fos, SessaoSSL.trustStorePassword.toCharArray());  // guarda arquivo temp
		} 
		catch (KeyStoreException ex) 
		{
				MsgErro = "Erro FTP 23: " + ex.getMessage();
				ted_lib.EventoLog(0, MsgErro);
				frame.setCursor(hourglassCursor);
				return MsgErro;
		} 
		catch (NoSuchAlgorithmException ex) 
		{
			MsgErro = "Erro FTP 24: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		} 
		catch (CertificateException ex) 
		{
			MsgErro = "Erro FTP 25: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		} 
		catch (FileNotFoundException ex) 
		{
			MsgErro = "Erro FTP 26: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		} 
		catch (IOException ex) 
		{
			MsgErro = "Erro FTP 27: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}  		
			
		try 
		{
			fos.close();
		} 
		catch (IOException ex2) 
		{
			MsgErro = "Erro FTP 28: " + ex2.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}			
		
		// Renomear ArquivoX --> TrustStore			
		File arquivoX = new File(ArqX);
		// The old truststore is deleted before the rename, because renameTo can fail when the
		// target already exists.
		File arquivoFinal = new File(Global.DiretorioCorrente + File.separator + SessaoSSL.ArqTrustStore);

		// Apaga trustore antigo
		arquivoFinal.delete();
	      	
		try
		{
		if (!arquivoX.renameTo(arquivoFinal))
		{
			MsgErro = "Erro FTP 29: Não conseguiu renomear " + arquivoX.getName() + " para " + arquivoFinal.getName();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
			}
		} 
		catch(Exception ex)
		{
			MsgErro = "Erro FTP 30: " + ex.getMessage();
			ted_lib.EventoLog(0, MsgErro);
			frame.setCursor(hourglassCursor);
			return MsgErro;
		}
		
		// Apaga arquivo zip local, 
		// se leu da internet o arquivo não existe, se não existir não faz nada
		if (!ArqLocal.isEmpty())
		{
			// ArqLocal is set only on the fallback path, so only a local zip that was actually
			// used is deleted.
			File arquivoAntigo = new File(ArqLocal);
			arquivoAntigo.delete();
		}

		// Atualiza a data no FORM principal
		lbl_DataACs.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(arquivoFinal.lastModified()));
		
		frame.setCursor(hourglassCursor);
		ted_lib.EventoLog(3, "  retorno AtualizarACsConfianca: true");
		return "";
	}

	/**
	 * Downloads a new parameters file through the form_enviando dialog once the schedule is idle;
	 * returns true only when the dialog reports a renewal, after schedule entries have been synced
	 * with it.
	 */
	protected boolean AtualizaArquivoParametros()
	{
		boolean retorno = false;

		Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
		frame.setCursor(hourglassCursor);

		if (EsperaAgendaDesativa() == false)
		{
			hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
			frame.setCursor(hourglassCursor);
			return false;
		}

		hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
		frame.setCursor(hourglassCursor);

		if (!form_enviando.ConfigurarRenovacaoParametros())
    	{
			diversos.playSound("Erro");
			JOptionPane.showMessageDialog( null, "Não encontrou URL para atualização de parâmetros!" , "",
					JOptionPane.ERROR_MESSAGE);
			return false;
    	}

		// The timer stays off during the modal dialog, as in a manual send.
		Timer1.stop();

		btnInternet.setVisible(false);
		lbl_ConexaoDialUp.setText("");
		
		try 
		{
			form_enviando dialog = new form_enviando();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setModal(true);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}

		if (form_enviando.RenovouParametros == true)
		{			
			Agenda.SincronizaAgendaParametros();
			retorno = true;
		}
		
		Timer1.start();
		return retorno;
	}

	
	/**
	 * Returns true when the schedule is idle, or when the user agrees to stop it and
	 * MudaModoAgenda has driven it back to idle; No or closing the dialog return false.
	 */
	protected boolean EsperaAgendaDesativa()
	{
		boolean val = false;

		switch(EstadoInterface)
		{
			case Livre:
			{
				val = true;
				break;
			}
			case EmAgenda:
			case TransmitindoIdentificacao:
			case TransmitindoAgenda:
			{
				if (JOptionPane.showConfirmDialog( null, "A agenda está em funcionamento. Deseja desativá-la para concluir a operação?","",JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
				{
					val = false;
				}
				else
				{
					MudaModoAgenda(Agenda.AGENDA_DESATIVADA);
					val = true;
				}
				break;
			}
		}
		return val;
	}
	
	/**
	 * Switches the schedule mode and refreshes the schedule icon.
	 */
	private void MudaModoAgenda(int novo_modo)
	{
		switch (novo_modo)
		{
			case Agenda.AGENDA_DESATIVADA:
			{
				ModoAgenda = Agenda.AGENDA_DESATIVADA;

				// Turning off while busy: the transfer is asked to stop and the window disabled,
				// then Timer1 is called directly in a loop until the machine reaches Livre; the
				// Swing timer cannot tick meanwhile because this runs on the event thread.
				if (EstadoInterface != Livre) 
				{
					Enviar.PararEnviar();

					this.setEnabled(false);

					// Processa o timer até a interface voltar ao estado de repouso
					while (EstadoInterface != Livre)
					{
							Timer1();
							// the session may have been identified already: the document send it began stops too
							if (!Enviar.InfoUpload.DeveInterromper) Enviar.PararEnviar();
					}

					this.setEnabled(true);
				}
				break;
			}
			case Agenda.AGENDA_IMEDIATA:
			case Agenda.AGENDA_HORARIO:
			{
				ModoAgenda = novo_modo;
				// Turning on clears the bad dial-up mark, so Timer1 asks for the internet again.
				Internet.DialUpRuim = false;
				break;
			}
		}
		AtualizaStatusAgenda();
	}

	/**
	 * Chooses the schedule button's icon, tooltip and BotaoAgenda: "sending" while the machine is
	 * busy whatever the mode; otherwise by mode and, in AGENDA_HORARIO, by whether it is inside
	 * the hours. An unknown mode clears the icon and keeps BotaoAgenda.
	 */
	private void AtualizaStatusAgenda()
	{
		String ToolTip = "";
		ImageIcon icon;
		
		if ((EstadoInterface == EmAgenda) || (EstadoInterface == TransmitindoAgenda) || (EstadoInterface == TransmitindoIdentificacao))
		{
			btnAgenda.setVisible(true);
			icon = new ImageIcon(getClass().getResource("imagens/AgendaEnviando.png"));
			btnAgenda.setIcon(icon);
			btnAgenda.setBorder(emptyBorder);
			BotaoAgenda = Agenda.BOTAO_AGENDA_ENVIANDO;
			btnAgenda.setToolTipText("Agenda Enviando Documentos.");
			return;
		}

		switch(ModoAgenda)
		{
			case Agenda.AGENDA_DESATIVADA:
			{
				icon = new ImageIcon(getClass().getResource("imagens/AgendaDesativada.png"));
				BotaoAgenda = Agenda.BOTAO_AGENDA_DESATIVADA;		
				ToolTip = "Agenda Desativada.";
				break;
			}
			case Agenda.AGENDA_IMEDIATA:
			{
				icon = new ImageIcon(getClass().getResource("imagens/AgendaImediata.png"));
				BotaoAgenda = Agenda.BOTAO_AGENDA_IMEDIATA;		
				ToolTip = "Agenda com Transmissão Imediata.";
				break;
			}
			case Agenda.AGENDA_HORARIO:
			{
				if (bHorarioTransmissao)
				{
					icon = new ImageIcon(getClass().getResource("imagens/AgendaHorario.png"));
					BotaoAgenda = Agenda.BOTAO_AGENDA_HORARIO;		
					ToolTip = "Agenda no Horário de transmissão.";
				}
				else
				{
					icon = new ImageIcon(getClass().getResource("imagens/AgendaEsperando.png"));
					BotaoAgenda = Agenda.BOTAO_AGENDA_ESPERANDO;
					ToolTip = "Agenda Esperando Horário de transmissão.";
				}
				break;
			}
			default:
			{
				icon = null;
				break;
			}
		}
		
		btnAgenda.setIcon(icon);
		btnAgenda.setBorder(emptyBorder);
		btnAgenda.setToolTipText(ToolTip);
	}

	/**
	 * Reads a listing file whose non-blank lines are a directory followed by file names and opens
	 * them as one batch. A read error is shown and nothing opens; a listing with no text opens
	 * nothing.
	 */
	protected void AbreArquivoListagem(String NomeArquivo) throws IOException
	{
		BufferedReader arq = null;
		String TodasLinhas = ""; 

		try 
		{
			arq = new BufferedReader(new FileReader(NomeArquivo));
		} 
		catch (IOException ex) 
		{
			diversos.playSound("Erro");
			JOptionPane.showMessageDialog( null, "Erro (" + ex.getMessage() + ") na leitura de " +  NomeArquivo , "Abrindo listagem de arquivos...",
		    	          JOptionPane.ERROR_MESSAGE);
			return;
		}

		String linha;
		NomeArquivosAbertura = new ArrayList<String>();
		while ((linha = arq.readLine()) != null) 
		{
			if (linha.trim().length() > 0)
			{
				NomeArquivosAbertura.add(linha);
				TodasLinhas += linha;
			}
		}

		arq.close();
		
		if (TodasLinhas.length() == 0)
		{
			return;
		}
		
		// Uma pasta e um so arquivo: abre como arquivo unico
		if (NomeArquivosAbertura.size() == 2)
		{
			// A directory with one name becomes a single full path, e.g. "<dir>" and "a.txt" give
			// "<dir>/a.txt" with the platform separator, so AbrirArquivo opens it as one file.
			NomeArquivosAbertura.set(0, NomeArquivosAbertura.get(0) + File.separator + NomeArquivosAbertura.remove(1));
		}
		AbrirArquivo("");
	}

	/**
	 * Opens what the combo's editor holds; text ending in ", ..." (a batch shown by AbrirArquivo)
	 * reopens the file chooser instead.
	 */
	private void BotaoCarregar_Click()
	{
		String arq;
	
		// The editor's text: on Enter it is not yet the combo's selected item
		Object obj = comboBox_ArquivoEnviar.getEditor().getItem();

		if (obj != null)
		{
			arq = obj.toString();
		}
		else
		{
			arq = comboBox_ArquivoEnviar.getEditor().getItem().toString();
		}

		// Item terminado em ", ..." abre a janela de escolha de arquivo
		if (arq.length() > MULTIPLOS_ARQUIVOS.length()) 
		{			
			// The text must be longer than the five-character suffix before its end is compared.
			String msg = arq.substring(arq.length() - MULTIPLOS_ARQUIVOS.length());
			if (msg.equals(MULTIPLOS_ARQUIVOS))
			{
				BrowseEnviar_Click();
			}
			else
			{
				AbrirArquivo(arq);
			}
		}
		else
		{
			AbrirArquivo(arq);
		}
	}

	/**
	 * Opens one file given by full path in place of whatever is open, then iconifies and restores
	 * the window to bring it forward.
	 */
	public void AtualizarArquivosAbertura(String NomeArquivo)
	{
		if (NomeArquivosAbertura == null)
		{
			NomeArquivosAbertura = new ArrayList<String>();
		}
		NomeArquivosAbertura.clear();
		NomeArquivosAbertura.add(NomeArquivo);

		FecharArquivo(true);
		AbrirArquivo("");
		
		setState(JFrame.ICONIFIED);
		setState(JFrame.NORMAL);
	}

	/**
	 * Lets the user pick one or more files, starting in the last send folder. One file is stored
	 * as its full path; several as their shared folder followed by the names, the form
	 * AbrirArquivo expects.
	 */
	private void BrowseEnviar_Click() {

		JFileChooser fc = new JFileChooser();
		fc.setDialogTitle("Escolhendo o(s) arquivo(s) para enviar ...");
		fc.setMultiSelectionEnabled(true);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setCurrentDirectory(new File(ted_client.NomeDiretorioParaEnviar));
		int returnVal = fc.showOpenDialog(this.getParent());

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			if (NomeArquivosAbertura == null)
				NomeArquivosAbertura = new ArrayList<String>();
			NomeArquivosAbertura.clear();

			File[] files = fc.getSelectedFiles();
			/*
			 * Salva o nome simples do(s) arquivo(s) selecionado(s). Se for
			 * somente um arquivo, salva o caminho completo. Se forem varios
			 * arquivos, salva o caminho somente no primeiro. Grava o caminho
			 * e o nome simples do(s) arquivo(s) na lista NomeArquivosAbertura.
			 */
			if (files.length != 1) {
				for (int i = 0; i < files.length; i++) {
					if (i == 0) {
						NomeArquivosAbertura.add(files[i].getParent());
					}
					NomeArquivosAbertura.add(files[i].getName());
				}
			} else {
				NomeArquivosAbertura.add(files[0].getAbsolutePath());
			}
			FecharArquivo(true);
			AbrirArquivo("");
		}

	}

	/**
	 * Enables Reabilitar when at least one selected entry has failed permanently, reading each
	 * through its model row.
	 */
	private void AtualizaBotaoReabilitar() {
		int quantos = table_ListaAgendamentos.getSelectedRowCount();
		int[] vals = table_ListaAgendamentos.getSelectedRows();
		int j, qual;
		boolean erro_grave = false;

		for (int i = 0; i < quantos; i++) {
			j = table_ListaAgendamentos.convertRowIndexToModel(vals[i]);
			qual = tbmAgendamentos.obterTag(j);
			// 5: ultimo evento foi um erro grave
			if (Agenda.Agendamento.get(qual).ultimo_evento == Agenda.EV_ERRO_PERMANENTE)
				erro_grave = true;
		}

		if (erro_grave)
			btn_Reabilitar.setEnabled(true);
		else
			btn_Reabilitar.setEnabled(false);

	}

	public int getTabbedPane_AbaSelectedIndex() {
		return tabbedPane_Aba.getSelectedIndex();
	}

	public void setTabbedPane_AbaSelectedIndex(int selectedIndex) {
		tabbedPane_Aba.setSelectedIndex(selectedIndex);
	}

	public String getTabbedPane_AbaSelectedName() {
		return tabbedPane_Aba.getTitleAt(tabbedPane_Aba.getSelectedIndex());
	}

	/*
	 * Analisa o estado da conexao Internet e muda a figura do botao da barra de
	 * status. 0 Conectado. 2 Em discagem. Demais estados: desconectado.
	 */
	public static void AtualizaStatusInternet() {
		// The button is shown only for dial-up, where its icon and BotaoInternet follow the last
		// connection state; the status text is refreshed in every case.
		ImageIcon icon = null;
		String ToolTip = "";

		if (Internet.EhDialUp) {
			switch (Internet.UltimoEstadoInternet) {
			case Internet.CONEXAO_OK:
				icon = new ImageIcon(frame.getClass().getResource(
						"imagens/Conectado.png"));
				BotaoInternet = BOTAO_INTERNET_DESLIGAR;
				ToolTip = "Clique aqui para desconectar.";
				break;
			case Internet.CONEXAO_TENTANDO:
				icon = new ImageIcon(frame.getClass().getResource(
						"imagens/Desconectado.png"));
				BotaoInternet = BOTAO_INTERNET_CANCELAR;
				ToolTip = "Clique aqui para cancelar a discagem.";
				break;
			default:
				icon = new ImageIcon(frame.getClass().getResource(
						"imagens/Desconectado.png"));
				BotaoInternet = BOTAO_INTERNET_LIGAR;
				ToolTip = "Clique aqui para conectar.";
				break;
			}

			btnInternet.setVisible(true);
			btnInternet.setIcon(icon);
			btnInternet.setToolTipText(ToolTip);
		} else
			btnInternet.setVisible(false);

		lbl_ConexaoDialUp.setText(Internet.StatusDialUp);

	}
}
