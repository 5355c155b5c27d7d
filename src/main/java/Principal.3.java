import com.sun.jna.ptr.IntByReference;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.SystemColor;
import java.awt.Toolkit;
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.help.HelpBroker;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.BadLocationException;

/**
 * Main window: five tabs (Configurar, Enviar, Agenda, Comprovante, Testar, Sobre) plus a status
 * line with the agenda and internet buttons. Many widgets are static so static methods can update
 * them through frame.
 */
public class Principal extends JFrame {
	
	/**
	 * -1 means no page has been handled yet; it is set to this value during windowOpened.
	 */
	private static int PaginaAtual;								 /* pagina selecionada agora */
	private boolean ModificouConfiguracoes;						 /* se modificou as configuracoes */
	private int Vezes;											 /* quantos duplos cliques na apresentacao com a aba 'Sobre' aberta */
	private static boolean DeveAtualizarLista;					 /* se precisa ou nao atualizar a tabela de comprovantes */
	private Enviar.TEnviar InfoAberto;							 /* arquivo aberto pelo cliente para transmissao */
	private boolean DesligarSilencioso;			      			 /* desligar em modo silencioso */
	private ArrayList<ArqAberto> ArquivoAberto;					 /* arquivos abertos para transmissao */
	private String UltimoDocTeste;                       		 /* ultimo documento que foi testado */
	private static boolean MultiplosArquivos;            		 /* NomeArquivoTransmitir e' uma listagem de arquivos */
	public static boolean DeveGerarArquivoResultado;     		 /* define se deve gerar um arquivo de resultado */
	private boolean IniciandoPrograma;   				 		 /* se esta rodando o form_load do principal */
	private boolean AtualizandoComboEnviar;              		 /* se esta atualizando o combo de enviar ou nao */
	public static int ModoAgenda;        						 /* agenda rodando, em pausa ou desativada */
	private int EstadoInterface;								 /* estado atual da interface */
	
	static String NomeArquivoTransmitir;		                 /* arquivo a abrir automaticamente ao iniciar */
	
	/* dados do arquivo a enviar */
	static String it_arq;
	/**
	 * Set by ParametrosEnviarInterface for the current document and read right after it returns
	 * true, by both the send loop and the schedule loop.
	 */
	static long it_dataarq, it_tamarq;
	static String it_usr, it_pwd;
	static String it_Destino;
	static boolean it_teste;
	static String it_params;
	static boolean it_ssl;
	
	static Principal frame;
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

	
	/**
	 * Combo entry: toString returns Nome, so the combo shows the name, while Dado carries the
	 * index used to look the entry up.
	 */
	private class NomeDado {
		String Nome;
		int Dado;
		
		public String toString() {
			return Nome;
		}
	}
	
	
	/**
	 * Lines of the receipt to show after a single-document send. The first three are drawn in
	 * bold.
	 */
	public static ArrayList<String> LinhasComprovante = new ArrayList<>();
	
	
	static HelpBroker mainHelpBroker = null;
	static JLabel lbl_DataACs;
	static String EndFTP;
	static MyTableModel tbmAgendamentos;
	MyTableModel tbmComprovantes;
	public static Interface_ted_lib ted_lib;
	

	
	/**
	 * Renders a date cell. A null value gives an empty cell.
	 */
	class MyDateCellRenderer extends DefaultTableCellRenderer {
	    
	    public MyDateCellRenderer() {

	    }
	    
	    @Override
	    public void setValue(Object value) {
	        // SimpleDateFormat.format accepts a Date or a Number of milliseconds. Any other type
	        // throws IllegalArgumentException.
	        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	        setText((value == null) ? "" : sdf.format(value));
	    }
	}
	
	
	/**
	 * Create the frame.
	 * @throws URISyntaxException 
	 */
	public Principal() throws URISyntaxException {
		
		this.addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowOpened(WindowEvent e)
			{
				IniciandoPrograma = true;
				DesligarSilencioso = false;
				Vezes = 0;
				InfoAberto = new Enviar.TEnviar();
				ArquivoAberto = new ArrayList<>();
				
				// Settings must be read before the Preencher calls, since those fill the pages
				// from the values just read.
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
				
				PaginaAtual = -1;
								
				/* se nao tem diretorio de salvamento (comprovantes) criado cria */
				if (ted_client.NomeDiretorioSalvamento != null) {
					// This branch needs a folder name. With no name configured, the else branch
					// below starts on the Configurar page.
					File f = new File(ted_client.NomeDiretorioSalvamento);
		
					if (!f.exists()) {
						try {
							// If mkdir throws, the rest of startup is skipped, including the tab
							// selection and the result-file lockdown below.
							f.mkdir();
						} catch (Exception e1) {
							ted_lib.EventoLog(0, "Não conseguiu criar " + ted_client.NomeDiretorioSalvamento + " Erro: " + e1.getMessage());
							return;
						}
					}
					
					/* se e-mail inicial esta vazio vai para pagina configurar */
					if ((ted_client.EmailContribuinte == null) || ted_client.EmailContribuinte.equals("") || !f.isDirectory()) {
						// An empty e-mail, or a save path that exists but is not a folder, starts
						// on Configurar (index 0) and marks the settings as changed, so they get
						// saved.
						ted_lib.EventoLog(3, "Configuracoes vazias: comeca na pagina Configurar.");
						tabbedPane_Aba.setSelectedIndex(0);
						TabStrip1_Click();
						ModificouConfiguracoes = true;
					} else {
						ted_lib.EventoLog(3, "Configuracoes ok: comeca na pagina Enviar.");
						tabbedPane_Aba.setSelectedIndex(1);
						TabStrip1_Click();
						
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
						
						// Cleared so the file named at startup is opened only once.
						NomeArquivoTransmitir = null;
						// IniciandoPrograma is cleared only on this path. On the Configurar paths
						// it stays true, so the authentication checkbox does not ask for
						// confirmation.
						IniciandoPrograma = false;
						ted_lib.EventoLog(3, "Encerrando form load principal.");
					}
				} else {
					ted_lib.EventoLog(3, "Configuracoes vazias: comeca na pagina Configurar.");
					tabbedPane_Aba.setSelectedIndex(0);
					TabStrip1_Click();
					ModificouConfiguracoes = true;
				}

				/* nao ha interacao possivel na parte de configurar e agenda */
				if (DeveGerarArquivoResultado) {
					// In result-file mode the user cannot pick another file, destination or
					// schedule, and the agenda is switched off (mode 0).
					btn_Agendar.setEnabled(false);
					button_BrowseEnviar.setEnabled(false);
					comboBox_ArquivoEnviar.setEnabled(false);
					comboBox_destino.setEnabled(false);
					MudaModoAgenda(0);
					btnAgenda.setEnabled(false);
				}
			}
			
			// Nothing is saved when no e-mail is set, so an unconfigured run leaves no settings
			// behind.
			public void windowClosing(WindowEvent arg0)
			{
				/* se nao tem email cadastrado encerra atoa; sem arquivo de configuracoes */
				if ((ted_client.EmailContribuinte == null) || ted_client.EmailContribuinte.equals(""))
					return;
				
				// This path is skipped entirely when DesligarSilencioso is set, so no question is
				// asked and the save below runs straight away.
				if (!DesligarSilencioso)
					if (EstadoInterface != 0) {
						/* a agenda esta em funcionamento */
						final int SIM = 0, CANCELAR = 2;
						int valor = JOptionPane.showConfirmDialog(null, "A agenda está em funcionamento.\n\nDeseja que o TED trabalhe em modo silencioso?", "Encerrando o Programa TED", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
						
						// Yes or Cancel return before the save and the agenda/internet shutdown
						// below. No, or closing the dialog (-1), falls through to the save.
						if ((valor == SIM) || (valor == CANCELAR))
							return;
					} else if (ModoAgenda == 2) {  /* esta ativada */
						String msg;
						
						/* conta os agendamentos que ainda faltam enviar */
						int contador = 0;
						for (int i=0; i<Agenda.Agendamento.size(); i++) {
							Agenda.DadoAgenda atual = Agenda.Agendamento.get(i);
							// Removed entries, and entries whose ultimo_evento is 2 or 5, are not
							// counted. With a count of zero the user is not asked.
							if (!atual.Removido)
								if (!((atual.ultimo_evento == 2) || (atual.ultimo_evento == 5)))
									contador++;
						}
						
						// Singular and plural wording is chosen by the count: 1 gives "Existe um
						// arquivo agendado", 3 gives "Existem 3 arquivos agendados".
						if (contador >= 1) {
							if (contador == 1)
								msg = "Existe um arquivo agendado";
							else
								msg = "Existem " + contador + " arquivos agendados";
							
							final int SIM = 0, CANCELAR = 2;
							int valor = JOptionPane.showConfirmDialog(null, msg + " para enviar.\n\nDeseja que o TED trabalhe em modo silencioso?", "Encerrando o Programa TED", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
							
							if ((valor == SIM) || (valor == CANCELAR))
								return;
						}
					}
					
				/* se chegou aqui desliga e salva o que tem que ser salvo */
				ted_client.SalvarConfiguracoes();
				// Order matters: settings are saved first, then the agenda is stopped, the
				// connection dropped and the schedule written to disk.
				MudaModoAgenda(0);
				Internet.DesconectarInternet();
				GravarAgenda();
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
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// All panels use null layouts with absolute bounds, so the frame is fixed at this size and
		// cannot be resized.
		setBounds(300, 200, 513, 420);
		
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		
		
		JLayeredPane layeredPane = new JLayeredPane();
		layeredPane.setBounds(5, 5, 493, 75);
		
		tabbedPane_Aba = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane_Aba.setBounds(5, 86, 494, 265);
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
				// Sending WINDOW_CLOSING runs the same save-and-shutdown path as the window's
				// close box.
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
		btnAgenda.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
				frame.setCursor(hourglassCursor);
				
				// BotaoAgenda 0 turns the agenda on (mode 2), and 1 to 4 turn it off (mode 0). Any
				// other value leaves the mode unchanged.
				switch (BotaoAgenda) {
				case 0:
					MudaModoAgenda(2);
					break;
				case 1:
				case 2:
				case 3:
				case 4:
					MudaModoAgenda(0);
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
				
				// Cases 0 and 1 both stop a running agenda (EstadoInterface 1 to 3) before
				// disconnecting. Case 2 only refreshes the internet state.
				switch (BotaoInternet) {
				case 0:
					switch (EstadoInterface) {
					case 1:
					case 2:
					case 3:
						MudaModoAgenda(0);
						break;
					}
					
					Internet.DesconectarInternet();
					break;
				case 1:
					switch (EstadoInterface) {
					case 1:
					case 2:
					case 3:
						MudaModoAgenda(0);
						break;
					}
						
					Internet.DesconectarInternet();
					break;
				case 2:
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
		
		// Fires every 800 ms. The work is done by the listener added next, which calls Timer1().
		Timer1 = new Timer(800, (ActionListener) Timer1);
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
				// Timer1 is stopped while the modal dialog is open and restarted once it is
				// closed.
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
				// The current mode is re-applied so that settings changed in the dialog take
				// effect at once.
				MudaModoAgenda(ModoAgenda);
			}
		});
		
		btn_ConfigAgenda.setFont(new Font("Arial", Font.PLAIN, 11));
		
		
		JLabel lblEmailDoRemetente = new JLabel("E-mail do Remetente:");
		lblEmailDoRemetente.setBounds(10, 71, 100, 14);
		lblEmailDoRemetente.setFont(new Font("Arial", Font.PLAIN, 11));
		
		
		textField_Email = new JTextField();
		textField_Email.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent arg0) {
				// Both keyTyped and the input-method listener set the flag, so composed (IME)
				// input also counts as a change.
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
				
				// The confirmation appears only when the box ends up checked and startup has
				// finished. Answering No (1) unchecks it. Closing the dialog leaves it checked.
				if (!IniciandoPrograma && chckbx_ExigirAutenticacao.isSelected()) {
					final int NAO = 1;
					int valor = JOptionPane.showConfirmDialog(null, "Esta opção deve ser utilizada somente em casos especiais. Você tem certeza que deseja ativá-la?", "", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		
					// ModificouConfiguracoes was already set above, so even a refused change marks
					// the settings as modified.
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
				String diretorio = modFolderBrowse.BrowseForFolder(getParent(), textField_PastaComprovantes.getText(), "Selecione a Pasta de Comprovantes.");
				// A cancelled or empty choice keeps the old text, but the settings are still
				// marked as modified.
				if ((diretorio != null) && !diretorio.equals(""))
					textField_PastaComprovantes.setText(diretorio);
				
				ModificouConfiguracoes = true;
			}
		});
		
		btn_PastaComprovantes.setFont(new Font("Arial", Font.BOLD, 11));
		
		
		JButton btnAjudaConfigurar = new JButton("Ajuda");
		btnAjudaConfigurar.setBounds(404, 205, 75, 23);
		// mainHelpBroker is used here without a check, so it must be set before a Principal is
		// constructed.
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
		
		editor.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent arg0) {
				// Enter in the editable combo's text editor loads the file, the same as pressing
				// Abrir.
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
		
		comboBox_ArquivoEnviar.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				// Any click on the file combo discards the loaded file, so the user has to press
				// Abrir again before sending.
				FecharArquivo(true);
			}
		});
		
		comboBox_ArquivoEnviar.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				// Programmatic refills of this combo must set AtualizandoComboEnviar first, or
				// each inserted item closes the file that is open.
				if (!AtualizandoComboEnviar)
					FecharArquivo(true);
			}
		});
		
		// Made editable so a path can be typed directly as well as chosen from the list.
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
		
		JLabel lbl_label11 = new JLabel("Destino:");
		lbl_label11.setBounds(29, 105, 40, 14);
		
		
		comboBox_destino = new JComboBox<>();
		comboBox_destino.setBounds(73, 102, 406, 20);
		comboBox_destino.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent arg0) {
				comboBox_destino_Click();
			}
		});
		
		comboBox_destino.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent arg0) {
				comboBox_destino_Click();;
			}
		});
		comboBox_destino.setEditable(false);
		// Hidden until a file is loaded.
		comboBox_destino.setVisible(false);

		
		/* envia os documentos do arquivo aberto */
		btn_Enviar = new JButton("Enviar");
		btn_Enviar.setBounds(333, 205, 63, 23);
		btn_Enviar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int quantos_docs, quantos_envs;
				boolean cancelou;
				String NovaVersao, UltimaVersao;
				
				// The version is built as "Maior.Menor.Revisao", for example 3 / 10 / 40 gives
				// "3.10.40". It is compared after each send to see whether the parameters changed
				// during the transmission.
				UltimaVersao = parametros.Maior_VersaoParametros + "." + parametros.Menor_VersaoParametros + "." + parametros.Revisao_VersaoParametros;
				
				// Sending is refused unless EsperaAgendaDesativa succeeds, so a manual send never
				// overlaps an agenda run.
				if (!EsperaAgendaDesativa())
					return;
				
				// The timer is held for the whole loop of modal dialogs and resumed at the end of
				// the handler.
				Timer1.stop();
				quantos_docs = 0;
				quantos_envs = 0;
				cancelou = false;
				
				// ParametrosEnviarInterface(n) loads the it_* fields for document n and returns
				// false once there is none left. quantos_docs is therefore the number of documents
				// tried.
				while (ParametrosEnviarInterface(quantos_docs)) {
					quantos_docs++;
					form_enviando.ConfigurarUpload(it_arq, it_dataarq, it_tamarq, InfoAberto.NumTipoDoc, it_Destino, it_teste, it_params, it_usr, it_pwd, it_ssl);
					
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
					
					// A document counts as sent only when both the transmission and the receipt
					// succeeded.
					if (form_enviando.Transmissao_e_Recibo_OK)
						quantos_envs++;
					
					/* para de enviar se o arquivo tornou-se invalido ou se mandou encerrar */
					if (form_enviando.ArquivoTornouSeInvalido)
						cancelou = true;
					else
						cancelou = form_enviando.MandouEncerrar;
					
					NovaVersao = parametros.Maior_VersaoParametros + "." + parametros.Menor_VersaoParametros + "." + parametros.Revisao_VersaoParametros;
					
					// If the parameter file changed while sending, the open file is
					// re-synchronised before the next document is prepared. The new version then
					// becomes the reference.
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
					// The receipt dialog is shown only for a single-document file. With several
					// documents only a summary message is given.
					if (quantos_docs == 1) {
						boolean DeveMostrarComprovante = true;
						
						if (InfoAberto.NomeDoc.equals("CONV5795-32b") || InfoAberto.NomeDoc.equals("CONV579532v2")) {
							int IndiceDocSefa = parametros.BuscaInfoDocSefa(it_Destino, InfoAberto.NomeDoc);
							// An index of -1 (destination/document pair not found) keeps the
							// receipt dialog. Only an explicit TemComprovante of false hides it.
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
										// The first three lines of the receipt are written in bold
										// and the rest in normal style, in the order held in
										// LinhasComprovante.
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
						diversos.playSound("OK");
						JOptionPane.showMessageDialog(null, "Foi enviado um documento. O respectivo comprovante de transmissão pode ser visualizado na pasta 'Comprovantes'.", "", JOptionPane.INFORMATION_MESSAGE);
					} else {
						diversos.playSound("OK");
						JOptionPane.showMessageDialog(null, "Foram enviados " + quantos_envs + " documentos. Os respectivos comprovantes de transmissão\n" +
								"podem ser visualizados na pasta 'Comprovantes'.", "", JOptionPane.INFORMATION_MESSAGE);
					}
					
					Enviar.VerificaVersao();
					
					DeveAtualizarLista = true;
					
					/* transmitiu todo mundo */
					if (quantos_docs == quantos_envs) {
						// Buttons are disabled only when every document tried was sent. A partial
						// send leaves them on, so the rest can be retried.
						btn_Agendar.setEnabled(false);
						btn_Enviar.setEnabled(false);
					}
				}
				
				Agenda.SincronizaAgendaParametros();
				
				/* se esta rodando TED e deve gerar o arquivo de resultado por ter finalizado a transmissao, tchau! */
				if (DeveGerarArquivoResultado) {
					// In result-file mode the window closes itself after one send. This goes
					// through windowClosing, so settings and the schedule are still saved.
					ted_lib.EventoLog(3, "Vai encerrar a execução do TED");
					frame.dispatchEvent(new WindowEvent(frame, java.awt.event.WindowEvent.WINDOW_CLOSING));
				}
				
				// Timer1 is restarted even after the close request above, as that request only
				// queues the closing event.
				Timer1.start();
			}
		});
		
		
		btn_Agendar = new JButton("Agendar");
		btn_Agendar.setBounds(252, 205, 73, 23);
		btn_Agendar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
				frame.setCursor(hourglassCursor);
				
				// The cursor is restored on this early exit. Timer1 has not been stopped yet here,
				// so it does not need restarting.
				if (!EsperaAgendaDesativa()) { 
					hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
					frame.setCursor(hourglassCursor);
					return;
				}
				
				Timer1.stop();
				
				int quantos_docs = 0;
				int quantos_agends = 0;
				
				while (ParametrosEnviarInterface(quantos_docs)) {
					quantos_docs++;
					
					int indice = Agenda.Agendar(it_arq, it_usr, it_pwd, it_teste, it_ssl, it_Destino, it_params);
					// Agenda.Agendar returns -1 when the document was not scheduled. Such a
					// document adds no row and is not counted.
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
						
						// The row values follow the column order of tbmAgendamentos: Documento,
						// Arquivo, Destino, Situação, Progresso. The index is stored as the row
						// tag so handlers can map a row back to Agenda.Agendamento.
						tbmAgendamentos.addRow(r, indice, 1);
					}
					
					tbmAgendamentos.fireTableDataChanged();
				}
				
				hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
				frame.setCursor(hourglassCursor);
				
				if (quantos_agends > 0) {
					try {
						GravarAgenda();
					} catch (HeadlessException e1) {
						ted_lib.EventoLog(3, "Erro interno 05: " + e1.getMessage());
					}
					
					diversos.playSound("OK");
					// The singular message is chosen from quantos_docs, not quantos_agends.
					if (quantos_docs == 1)
						JOptionPane.showMessageDialog(null, "O arquivo foi agendado com sucesso", "", JOptionPane.INFORMATION_MESSAGE);
					else
						JOptionPane.showMessageDialog(null, "Foram agendados " + quantos_agends + " documentos.", "", JOptionPane.INFORMATION_MESSAGE);
					
					/* agendou todo mundo */
					if (quantos_agends == quantos_docs) {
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
		panel_Enviar.add(lbl_label11);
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
		btn_Historico.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int i, qual = 0;
				
				if (table_ListaAgendamentos.getRowCount() == 0)
					return;
				
				i = table_ListaAgendamentos.getSelectedRow();
				if (i == -1)
					return;
				
				// With auto row sorting on, a view row must be converted to a model row before
				// reading its tag. Otherwise a sorted table selects the wrong schedule.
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
					
					// Only selected entries whose ultimo_evento is 5 are re-registered and reset
					// to "0%". Other selected rows are left as they are.
					if (Agenda.Agendamento.get(qual).ultimo_evento == 5) {
						try {
							Agenda.RegistrarEventoInternet(qual, 5);
						} catch (IOException e1) {
							ted_lib.EventoLog(3, "Erro interno 06: " + e1.getMessage());
						}
						tbmAgendamentos.trocarIcone(j, Agenda.IconeUltimoEvento(qual));
						// Column 3 is Situação and column 4 is Progresso, matching the addColumn
						// order.
						tbmAgendamentos.setValueAt(j, 3, Agenda.StringUltimoEvento(qual));
						tbmAgendamentos.setValueAt(j, 4, "0%");
					}
				}
				
				// The button is disabled after any run, even if no selected row was in state 5;
				// AtualizaBotaoReabilitar re-enables it on the next table click.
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
		// Auto sorting means view and model row indexes can differ; every handler converts them
		// before calling obterTag.
		table_ListaAgendamentos.setAutoCreateRowSorter(true);
		table_ListaAgendamentos.getColumnModel().getColumn(0).setCellRenderer(new ImageRenderer());
		
		table_ListaAgendamentos.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				/* dois cliques mostra informacao sobre */
				if (e.getClickCount() == 2) {
					// A double-click opens the information dialog and skips the Reabilitar update.
					BotaoInfo_Click();
					return;
				}
				
				AtualizaBotaoReabilitar();
			}
		});
		
		table_ListaAgendamentos.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent arg0) {
				// Key char 127 is the Delete key.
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
		tbmComprovantes.addColumn("Documento");
        tbmComprovantes.addColumn("Destino");
        tbmComprovantes.addColumn("Protocolo TED");
        tbmComprovantes.addColumn("Data e Hora");
		
		table_ListaComprovantes = new JTable(tbmComprovantes);

		// Column 3 holds the date. The renderer formats it as "dd/MM/yyyy HH:mm:ss".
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
				// The double-click path checks that this button is enabled; a click on the button
				// itself reaches BotaoAbrirComprovante_Click only while Swing has it enabled.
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
		comboBox_Filtro.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent e) { }
			// The list is reloaded every time the popup closes, even when the selection did not
			// change.
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				ListarComprovantes(false);
			}
			
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) { }
		});
		
		
		JButton btn_ImportarComprovantes = new JButton("");
		btn_ImportarComprovantes.setBounds(397, 22, 28, 31);
		btn_ImportarComprovantes.setToolTipText("Importar comprovantes...");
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
						// File.list returns null when the path is not a readable folder. The loop
						// guard then treats it as an empty folder.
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
						// Only names ending in ".rcb" or ".RCB" are taken. Mixed-case endings such
						// as ".Rcb" are skipped.
						if ((arqs[i].matches(".*\\.rcb$")) || (arqs[i].matches(".*\\.RCB$"))) {
							quantos_rcb++;
							arqF = diretorio + File.separator + arqs[i];
							arqD = ted_client.NomeDiretorioSalvamento + File.separator + arqs[i];
							
							if (ted_lib.CopiarArquivo(arqF, arqD, 0, MsgErro, Global.TamMsgErro) != 0) {
								String msg;
								msg = diversos.ByteToString(MsgErro);
								
								Object[] options = {"OK", "Cancelar"};
								// Answering "Cancelar" (index 1) stops the import. "OK" or closing
								// the dialog goes on with the next file.
								if (JOptionPane.showOptionDialog(null, "Erro importando arquivo de comprovante " + arqs[i] + ".\n" + msg, "",
										JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]) == 1)
									break;
							}
							
							quantos_copiados++;
						}
					}
					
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
						// The number reported as imported is the growth in table rows after
						// reloading. Files that replace a receipt already listed add nothing and
						// show as "Nenhum comprovante foi importado".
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
		
					// vals holds view rows; each one is converted to a model row and then to an
					// index into ted_client.Comprovantes through its tag.
					for (int i=0; i<quantos; i++) {
						j = table_ListaComprovantes.convertRowIndexToModel(vals[i]);
						int qual = tbmComprovantes.obterTag(j);
						
						NomeArqF = ted_client.NomeDiretorioSalvamento + File.separator + ted_client.Comprovantes.get(qual).Arquivo;
						NomeArqD = diretorio + File.separator + ted_client.Comprovantes.get(qual).Arquivo;
						int ret = ted_lib.CopiarArquivo(NomeArqF, NomeArqD, 0, MsgErro, Global.TamMsgErro);
						
						// The copy is retried for as long as the user picks "Repetir". A retry
						// that succeeds leaves ret at 0 and is counted below.
						while (ret != 0) {
							msg = diversos.ByteToString(MsgErro);
							Object[] options = {"Repetir", "Abortar", "Ignorar"};
							diversos.playSound("Aviso");
							switch (JOptionPane.showOptionDialog(null, "Erro exportando comprovante " + ted_client.Comprovantes.get(qual).DescricaoDoc + " de protocolo "  + ted_client.Comprovantes.get(qual).protocolo + ".\n" + msg, "", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[2])) {
							// The option index follows the order of options: 0 Repetir, 1 Abortar,
							// 2 Ignorar. Closing the dialog (-1) matches no case and acts like
							// Ignorar.
							case 0:
								/* Repetir */
								ret = ted_lib.CopiarArquivo(NomeArqF, NomeArqD, 0, MsgErro, Global.TamMsgErro);
								continue;
							// Abortar stops the whole export. Files copied before it still count
							// in the final message.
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
		
						// An ignored failure keeps ret non-zero, so that file is not counted.
						if (ret == 0)
							exportados++;
					}
					
					hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
					frame.setCursor(hourglassCursor);
					
					diversos.playSound("OK");
					// The count covers only files copied with ret 0, including those that
					// succeeded on a retry.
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

		comboBox_Teste.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuCanceled(PopupMenuEvent arg0) { }
	        public void popupMenuWillBecomeInvisible(PopupMenuEvent arg0) {
				// Choosing a destination clears and refills the document list and disables the
				// test until a document is picked again.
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
				
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				// The test button is enabled whenever the document popup closes. UltimoDocTeste is
				// updated only when something is selected.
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
		
		
		JLabel label_3 = new JLabel("3 - ");
		label_3.setBounds(36, 171, 16, 14);
		label_3.setFont(new Font("Arial", Font.PLAIN, 11));
		panel_Testar.add(label_3);
		
		
		btn_Teste = new JButton("Testar conexão");
		btn_Teste.setBounds(52, 167, 109, 23);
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
		
				// A test needs UltimoEstadoInternet to be 0; any other state stops here with a
				// message and no connection is attempted.
				if (Internet.UltimoEstadoInternet != 0) {
					diversos.playSound("OK");
					JOptionPane.showMessageDialog(null, "Para fazer o teste de conexão é necessário já estar conectado à Internet.\nClique no botão Ajuda para maiores informações.", "", JOptionPane.INFORMATION_MESSAGE);
					hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
					frame.setCursor(hourglassCursor);
					return;
				}
				
				NomeDado nd = comboBox_Teste.getItemAt(i);
				// Dado holds the index into parametros.SEFA or parametros.Documento, not the
				// position in the combo, so entries may be filtered or reordered freely.
				i = nd.Dado;
				nd = comboBox_TesteDoc.getItemAt(j);
				j = nd.Dado;
				
				// A result of -1 means no transmission address is configured for this pair.
				qual = parametros.BuscaInfoDocSefa(parametros.SEFA.get(i).UF, parametros.Documento.get(j).tipo);
		
				if (qual == -1) {
					hourglassCursor = new Cursor(Cursor.DEFAULT_CURSOR);
					frame.setCursor(hourglassCursor);
										
					diversos.playSound("OK");
					JOptionPane.showMessageDialog(null, "Não existe endereço de transmissão para este documento!" + parametros.SEFA.get(i).UF + "- " + parametros.Documento.get(j).tipo, "", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
		
				endereco = parametros.InfoDocSefa.get(qual).EndTransmissao;
				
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
		
		
		
		JLabel label_1 = new JLabel("New label");
		label_1.setBounds(31, 14, 35, 36);
		label_1.setIcon(new ImageIcon(Principal.class.getResource("/imagens/FiguraSobre.png")));
		label_1.setBackground(SystemColor.menu);
		
		
		JLabel lblNewLabel = new JLabel("TED - TRANSMISSÃO ELETRÔNICA DE DOCUMENTOS");
		lblNewLabel.setBounds(82, 12, 303, 14);
		lblNewLabel.setFont(new Font("Arial", Font.BOLD, 11));
		
		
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
		btn_SobreAtualizar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				/* guarda a ultima versao para ver se alterou ou nao ao obter do servidor */
				String UltimaVersao = lbl_VersaoArquivo.getText();
				
				if (AtualizaArquivoParametros()) {
					PreencherSobre();
					diversos.playSound("OK");
					
					// The label text from before AtualizaArquivoParametros is compared with the
					// text after PreencherSobre to choose between "já estava atualizado" and the
					// new version number.
					if (UltimaVersao.equals(lbl_VersaoArquivo.getText()))
						JOptionPane.showMessageDialog(null, "O Arquivo de Parâmetros já estava atualizado.", "", JOptionPane.INFORMATION_MESSAGE);
					else
						JOptionPane.showMessageDialog(null, "Arquivo de Parâmetros atualizado para versão " + lbl_VersaoArquivo.getText() + ".", "", JOptionPane.INFORMATION_MESSAGE);
					
					// The open file is re-synchronised only after a successful update.
					SincronizaArquivoAberto();
				}
			}
		});
		
		btn_SobreAtualizar.setBounds(368, 144, 85, 23);
		btn_SobreAtualizar.setFont(new Font("Arial", Font.PLAIN, 11));
		
		
		JLabel lblNewLabel_1 = new JLabel("New label");
		lblNewLabel_1.setBounds(379, 9, 62, 78);
		lblNewLabel_1.setIcon(new ImageIcon(Principal.class.getResource("/imagens/Brasao_RS.png")));
		
		
		panel_Sobre.setLayout(null);
		panel_Sobre.add(label_1);
		panel_Sobre.add(lblDesenvolvidoPelaSecretaria);
		panel_Sobre.add(lblEstadoDoRio);
		panel_Sobre.add(lblNewLabel);
		panel_Sobre.add(lblVerso);
		panel_Sobre.add(lbl_VersaoTED);
		panel_Sobre.add(lblVersoDoArquivo);
		panel_Sobre.add(lbl_VersaoArquivo);
		panel_Sobre.add(btn_SobreAtualizar);
		panel_Sobre.add(lblDisponiblizadoPeloEstado);
		panel_Sobre.add(lblNewLabel_1);
		
		
		JButton btnDetalhes = new JButton("Detalhes");
		btnDetalhes.addActionListener(new ActionListener() {
	        public void actionPerformed(ActionEvent arg0) {
	        	Toolkit toolkit = Toolkit.getDefaultToolkit ();
	        	Dimension dim = toolkit.getScreenSize();
	        	
	        	Runtime rt = Runtime.getRuntime();
	        	// Byte counts are divided by 1048576 with integer division, so the figures are
	        	// truncated. For example, 268435456 bytes shows as 256, and 1 MiB minus one byte
	        	// shows as 0. Used memory is total minus free.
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
		File f = new File(Global.DiretorioCorrente + File.separator + SessaoSSL.ArqTrustStore);
		// File.lastModified returns 0 when the file is missing, so the label then shows the epoch
		// instead of failing.
		lbl_DataACs.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(f.lastModified()));
		panel_Sobre.add(lbl_DataACs);
		
		
		JButton btn_AtualizarACs = new JButton("Atualizar...");
		btn_AtualizarACs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent arg0) {
				String MsgErro;
				MsgErro = AtualizarACsConfianca();
				
				// An empty string means success. A message containing "Erro FTP" gets the short
				// error. Anything else gets the HTML text with manual download steps.
				if (MsgErro.isEmpty()) {
					JOptionPane.showMessageDialog(null, "Atualização das ACs de confiança foi realizada com sucesso a partir de\n" + EndFTP + ".", "", JOptionPane.INFORMATION_MESSAGE);
				} else if (MsgErro.contains("Erro FTP")) {
					JOptionPane.showMessageDialog(null, "Falhou a atualização das ACs de confiança a partir de\n" + EndFTP + "!\n" +
				                                  "Entre em contato com a Secretaria da Fazenda do Estado do Rio Grande do Sul.", "", JOptionPane.ERROR_MESSAGE);
				} else {
					
					/* MSG contendo HTML */
					String ArqLocal, Msg;
					// This folder path is shown to the user as the target for a manually
					// downloaded file; it is not read here.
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
					
					// A non-editable JTextPane is used so the HTML message, with its colours and
					// line breaks, renders inside the option dialog.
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
		
		
		JLabel lblNewLabel_2 = new JLabel("");
		lblNewLabel_2.setBounds(356, 98, 115, 20);
		lblNewLabel_2.setIcon(new ImageIcon(Principal.class.getResource("/imagens/LogoProcergs.png")));
		panel_Sobre.add(lblNewLabel_2);
		
		// Building this URI is what makes the constructor declare URISyntaxException.
		URI uri = new URI("http://receita.fazenda.rs.gov.br/conteudo/5350/instalacao-ted");
		
		JButton btnConsultarNovaVersao = new JButton();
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
				if (arg0.getClickCount() == 2) {
					/* com a aba 'Sobre' aberta, depois de varios duplos cliques exibe a mensagem cifrada em imagens/msg.png */
					String str = "";
					IntByReference Lido = new IntByReference();
					byte []MsgErroExterno = new byte[Global.TamMsgErro];
					byte []Buffer = new byte[Global.TamBuffer];
					
					// Tab index 5 is the "Sobre" page, going by the order of the addTab calls: 0
					// Configurar, 1 Enviar, 2 Agenda, 3 Comprovante, 4 Testar, 5 Sobre. Adding or
					// reordering tabs changes this number.
					if (tabbedPane_Aba.getSelectedIndex() != 5)
						return;
					
					// Vezes counts up on every qualifying double-click: values 0 to 4 return here,
					// so the sixth double-click goes on, and the counter then restarts at 0.
					if (Vezes++ < 5)
						return;
					
					Vezes = 0;
					
					// The resource is copied to a file in the temp folder because
					// AbrirArquivoCripto takes a path, not a stream. If the resource is missing,
					// nothing is shown.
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
							
						// On an open failure the error text is converted but never shown; the
						// double-click just does nothing.
						if (ted_lib.AbrirArquivoCripto(arq, MsgErroExterno, Global.TamMsgErro) != 0) {
							diversos.ByteToString(MsgErroExterno);
							return;
						}
						
						while (ted_lib.LerArquivoCripto(Buffer, Global.TamBuffer, MsgErroExterno, Global.TamMsgErro, Lido) == 0) {
							String linha = diversos.NBytesToString(Buffer, Lido.getValue());
		
							// Any decoded line containing "XXXX" is replaced whole by the version
							// text, so the version shown always matches the one in this class.
							if (linha.contains("XXXX"))
								linha = "Versão: 5.5.2";
		
							str += linha + "\n";
						}
						
						// The native file is closed only after LerArquivoCripto stops returning 0;
						// every early return above happens before the open.
						ted_lib.FecharArquivoCripto();
						
						diversos.playSound("OK");
						JOptionPane.showMessageDialog(null, str, "", JOptionPane.INFORMATION_MESSAGE);
					}
				}
	        }
		});
		
		
		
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
}
