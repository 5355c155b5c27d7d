/*
 * Shows a progress dialog that, on each tick of a 100 ms Swing timer, polls the connection state
 * and the shared Enviar.InfoUpload record and moves a state machine forward: identify with the
 * server, prepare the file (upload mode only), send it, and wait for the transfer to end. Callers
 * first run one of the static methods ConfigurarUpload or ConfigurarRenovacaoParametros, which
 * fill static fields and Enviar.InfoUpload.IndiceDocSefa. They then show the dialog. The first
 * windowOpened resets the public static result flags and starts the timer. Each exit path ends in
 * setVisible(false), and the hide listener then stops the timer. Callers read the result flags
 * after that.
 */
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.URL;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public class form_enviando extends JDialog {
	private static final long serialVersionUID = 1L;
	private static final String svn_id = "Acme Sistemas. $Id: form_enviando.java 6111 2015-07-11 23:42:20Z admin $";

	/**
	 * States held in estado. The normal order is MANDA_IDENTIFICACAO, ESPERANDO_IDENTIFICACAO,
	 * PREPARANDO_TRANSMISSAO (upload only), MANDA_ENVIAR, ESPERANDO_TRANSMISSAO,
	 * ESPERANDO_ENCERRAR. Retryable failures move back to MANDA_IDENTIFICACAO or MANDA_ENVIAR.
	 */
	private static final int MANDA_IDENTIFICACAO=0;
	private static final int ESPERANDO_IDENTIFICACAO=1;
	private static final int PREPARANDO_TRANSMISSAO=2;
	private static final int MANDA_ENVIAR=3;
	private static final int ESPERANDO_TRANSMISSAO=4;
	private static final int ESPERANDO_ENCERRAR=5;

	/**
	 * Static settings written by the static Configurar methods before the dialog opens and read by
	 * the instance's timer ticks. EhUpload picks between sending a file and only renewing
	 * parameters.
	 */
	private static boolean EhUpload;
	private static String nome_arq;
	private static String info_convenio;
	private static String sefa_destino;
	private static boolean testePRN;
	private static String usuarioPRN;
	private static String senhaPRN;
	
	/**
	 * Makes the reset and timer start in windowOpened run only for the first open event of this
	 * instance.
	 */
	private boolean PrimeiraVez=true;
	/**
	 * Keeps the transfer detail labels from being filled and revealed more than once per run.
	 */
	private boolean JaSabiaQueComecou;
	private int estado;
	/**
	 * Attempts made at the current step, compared with Internet.MaxTentativas in
	 * VerificarTentativas. It is cleared when the user chooses to retry and when preparation
	 * succeeds.
	 */
	private int Tentativa;
	/**
	 * Time of the last retryable failure. While Tentativa is above zero, the next attempt waits
	 * until Internet.INTERVALO_TENTATIVA seconds have passed since this time.
	 */
	private Date UltimoErro;
	/**
	 * dataarq and TamanhoArq hold the file's last-modified time and length as passed to
	 * ConfigurarUpload. They are compared with the prepared file to catch a file that was replaced
	 * in between.
	 */
	private static long dataarq;
	private static long TamanhoArq;
	/**
	 * Public static outcome flags that callers read after the dialog hides. The first windowOpened
	 * sets all four to false.
	 */
	public static boolean MandouEncerrar;
	public static boolean	Transmissao_e_Recibo_OK; 
	public static boolean RenovouParametros;
	public static boolean ArquivoTornouSeInvalido;
	/**
	 * Set on the first pass through MANDA_ENVIAR and kept across retries. The final rate therefore
	 * covers the whole time since sending first began.
	 */
	private Date InicioTx;


	private final JPanel contentPanel = new JPanel();
	/**
	 * The step and status labels are static, so every instance shares them. They stay hidden until
	 * windowOpened makes them visible.
	 */
	static JLabel		lbl_texto_etapa;
	static JLabel  		lbl_texto_status;
	private JLabel  			lbl_texto_nome_arquivo;
	private JProgressBar progressBar;
	private JLabel  			lbl_texto_destino;
	private JLabel 				lbl_texto_taxa_transferencia;
	private JLabel 				lbl_texto_tempo_estimado;
	private JLabel			lbl_progresso;
	private JButton cancelButton;
	private JLabel				lbl_tempo_estimado;
	private JLabel 					lbl_destino;
	private JLabel					lbl_taxa_transferencia;
	private Timer				TimerUpload;
	private MinhaAnimacao 		lbl_animacao;
	/**
	 * Time of the last forced repaint of the animation. It is compared on each tick to repaint
	 * about every 2 seconds.
	 */
	private long TempoInicialAnimacao;
	/**
	 * Label used as the ImageObserver of the animated GIF. Returning true from imageUpdate asks
	 * for further frame notifications, and each one triggers a repaint, so the animation keeps
	 * running.
	 */
	class MinhaAnimacao extends JLabel{
		private static final long serialVersionUID = -2094249184047531966L;
		public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
            repaint();
            
            return true;
       }
	}
	/**
	 * Builds the fixed-size, absolutely positioned layout and the timer but does not start the
	 * timer. Polling begins only from windowOpened.
	 */
	public form_enviando() {
		// Every path that ends the dialog hides it, so this listener is what stops polling after
		// success, error or cancel.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent arg0) {					
				Principal.ted_lib.EventoLog(7,"1. vai executar TimerUpload.stop()");
				TimerUpload.stop();
			}
		});
		addWindowListener(new WindowAdapter()  {
			public void windowOpened(WindowEvent arg0) {
				// Clears the outcome flags and any leftover timer, attempt count and labels so the
				// machine always starts from MANDA_IDENTIFICACAO.
				if (PrimeiraVez) {
					PrimeiraVez=false;
					JaSabiaQueComecou = false;
					MandouEncerrar = false;
					Transmissao_e_Recibo_OK = false;
					RenovouParametros = false;
					ArquivoTornouSeInvalido = false;
					Principal.ted_lib.EventoLog(7,"2. vai executar TimerUpload.stop()");
					TimerUpload.stop();
					Tentativa=0;
					InicioTx = null;
					lbl_texto_status.setText("");
					lbl_texto_etapa.setText("");
					lbl_texto_destino.setText("");
					lbl_texto_taxa_transferencia.setText("");
					lbl_texto_tempo_estimado.setText("");
					lbl_texto_nome_arquivo.setText("");
					lbl_progresso.setText("");
					// In parameter-renewal mode only the title changes. The constructor's
					// "Enviando ..." title is kept for uploads.
					if (!EhUpload)
						setTitle("Atualizando parâmetros...");					
					lbl_texto_etapa.setText("");
					lbl_texto_status.setText("");	
					lbl_texto_etapa.setVisible(true);
					lbl_texto_status.setVisible(true);
					
					Principal.ted_lib.EventoLog(7,"form_enviando.addWindowListener.windowOpened DIALOGO antes : "+ObterEstadoDialogo());
					 estado=MANDA_IDENTIFICACAO;
					 Principal.ted_lib.EventoLog(7,"form_enviando.addWindowListener.windowOpened DIALOGO depois: "+ObterEstadoDialogo());
					 
					 Principal.ted_lib.EventoLog(7,"3. vai executar TimerUpload.start()");
					 TimerUpload.start();					 
				}
			}
			@Override
			public void windowClosing(WindowEvent e) {
				Principal.ted_lib.EventoLog(7,"4. vai executar TimerUpload.stop()");
				TimerUpload.stop();
			}
			@Override
			public void windowClosed(WindowEvent e) {
				Principal.ted_lib.EventoLog(7,"5. vai executar TimerUpload.stop()");
				TimerUpload.stop();
			}
		});
		setTitle("Enviando ...");
		setResizable(false);
		setBounds(100, 100, 383, 276);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		
		// The detail widgets below start hidden. They are revealed by ESPERANDO_TRANSMISSAO once
		// Enviar reports ChamouDLL.
		lbl_texto_etapa = new JLabel("texto_etapa");
		lbl_texto_etapa.setBounds(93, 19, 283, 16);
		lbl_texto_etapa.setVisible(false);
		lbl_texto_etapa.setFont(new Font("Tahoma", Font.BOLD, 13));
		
		lbl_texto_status = new JLabel("texto_status");
		lbl_texto_status.setBounds(93, 41, 233, 14);
		lbl_texto_status.setVisible(false);
		lbl_texto_status.setFont(new Font("Tahoma", Font.PLAIN, 11));
		
		lbl_texto_nome_arquivo = new JLabel("texto_nome_arquivo");
		lbl_texto_nome_arquivo.setBounds(16, 106, 344, 14);
		lbl_texto_nome_arquivo.setVisible(false);
			
		progressBar = new JProgressBar();		
		progressBar.setBounds(16, 126, 310, 14);
		progressBar.setVisible(false);
	
		lbl_tempo_estimado = new JLabel("Tempo Estimado:");
		lbl_tempo_estimado.setBounds(16, 151, 82, 14);
		lbl_tempo_estimado.setVisible(false);			
		
		lbl_texto_tempo_estimado = new JLabel("texto_tempo_estimado");
		lbl_texto_tempo_estimado.setBounds(109, 151, 267, 14);	
		lbl_texto_tempo_estimado.setVisible(false);
		
		lbl_destino = new JLabel("Destino:");
		lbl_destino.setBounds(16, 176, 40, 14);
		lbl_destino.setVisible(false);	
		
		lbl_texto_destino = new JLabel("texto_destino");
		lbl_texto_destino.setBounds(67, 176, 309, 14);
		lbl_texto_destino.setVisible(false);	
		
		lbl_taxa_transferencia = new JLabel("Taxa de Transferência:");
		lbl_taxa_transferencia.setBounds(16, 201, 112, 14);
		lbl_taxa_transferencia.setVisible(false);
		
		lbl_texto_taxa_transferencia = new JLabel("texto_taxa_transferencia");
		lbl_texto_taxa_transferencia.setBounds(138, 201, 124, 14);
		lbl_texto_taxa_transferencia.setVisible(false);
		
		lbl_progresso = new JLabel("100%");
		lbl_progresso.setBounds(331, 126, 29, 14);
		lbl_progresso.setVisible(false);
		
		// Loads the GIF from the classpath. Toolkit.createImage gives an animated image whose
		// frames arrive through the observer set below.
		URL u = form_enviando.class.getResource("/imagens/anim.gif");
		
		Image img = Toolkit.getDefaultToolkit().createImage(u);
		ImageIcon xicon = new ImageIcon(img);

		lbl_animacao = new MinhaAnimacao();
		lbl_animacao.setBounds(23, 19, 46, 54);
		contentPanel.add(lbl_animacao);
		TempoInicialAnimacao = new Date().getTime();

		lbl_animacao.setIcon(xicon);
	    xicon.setImageObserver(lbl_animacao);
	        
	    // sem tratamento aqui; o tratamento do timer é adicionado logo abaixo
	    TimerUpload = new Timer(100,null);
	    // A javax.swing.Timer fires on the event dispatch thread, so each tick, including any
	    // JOptionPane it shows, runs on the Swing UI thread.
	    TimerUpload.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Principal.ted_lib.EventoLog(7,"6. vai executar TimerUpload_Timer()");
				TimerUpload_Timer();
			}
	    });
		// With a null layout, each component is placed only by the setBounds calls made above.
		contentPanel.setLayout(null);
		contentPanel.add(lbl_texto_nome_arquivo);
		contentPanel.add(lbl_animacao, "2, 2, 3, 3, fill, fill");
		contentPanel.add(lbl_texto_etapa);
		contentPanel.add(lbl_texto_status);
		contentPanel.add(lbl_tempo_estimado);
		contentPanel.add(lbl_texto_tempo_estimado);
		contentPanel.add(progressBar);
		contentPanel.add(lbl_progresso);
		contentPanel.add(lbl_destino);
		contentPanel.add(lbl_texto_destino);
		contentPanel.add(lbl_taxa_transferencia);
		contentPanel.add(lbl_texto_taxa_transferencia);
		
		
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		{
			// During ESPERANDO_ENCERRAR the button is relabelled "OK" on success and just hides
			// the dialog. Before that, it asks Enviar to stop and sets MandouEncerrar. The next
			// tick then shows the cancellation notice and hides the dialog.
			cancelButton = new JButton("Cancelar");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent arg0) {

					if (estado == ESPERANDO_ENCERRAR) {
						setVisible(false);
					} else {
						// Later presses while a stop is pending do nothing, so Enviar.PararEnviar
						// is not called again.
						if (!MandouEncerrar) {
							Enviar.PararEnviar();
	
							MandouEncerrar = true;
						}
					}					
				}
			});
			cancelButton.setActionCommand("Cancelar");
			buttonPane.add(cancelButton);
		}
	}
	
	/**
	 * Sets parameter-renewal mode and chooses Enviar.InfoUpload.IndiceDocSefa from the first line
	 * of a file, in the form "UF;TipoDoc", falling back to "RS". For "sp;XYZ" the UF becomes "SP"
	 * and TipoDoc "XYZ". If parametros.BuscaInfoDocSefa finds no entry, the first InfoDocSefa
	 * entry whose SEFA is "SP" is used. Returns false only when neither lookup matches.
	 */
	public static boolean ConfigurarRenovacaoParametros() {
		EhUpload = false;
		String linha;
		String SiglaUF = "RS";
		String TipoDoc = "";
		String[] campo = null;
		BufferedReader arq;
		try {
			arq = new BufferedReader(new FileReader(
					Global.DiretorioCorrente+File.separator+
							Global.ArquivoCom_UF_ParaSincronizarParametros));
			
			linha = arq.readLine();
			// An empty file falls back to the default. Any line read, even a malformed one, sets
			// SincronizarSempre to true.
			if (linha==null)
				linha="RS;";
			else
				SincronizarSempre = true;
				
			arq.close();
		} catch (FileNotFoundException e) {
			linha = "RS;";
		} catch (IOException e) {
			linha = "RS;";
		}
		// String.split drops trailing empty fields, so "RS;" gives one field and leaves TipoDoc
		// empty. Only exactly two fields are used. "RS;A;B" keeps the defaults.
		campo=linha.split(";");
		if (campo.length == 2 ) {
			// A first field shorter than 2 characters keeps "RS" and leaves TipoDoc empty, so only
			// the fallback loop runs.
			if ( campo[0].length() >= 2 ) {
				SiglaUF = campo[0].substring(0,2).toUpperCase();
				TipoDoc = campo[1];
			} else {
				SiglaUF = "RS";
			}
		}
		// An empty TipoDoc skips the exact lookup. A lookup result of -1 also falls through to the
		// UF-only search.
		if (TipoDoc.length() != 0) {
			Enviar.InfoUpload.IndiceDocSefa = parametros.BuscaInfoDocSefa(SiglaUF,TipoDoc);
			if (Enviar.InfoUpload.IndiceDocSefa != -1) 
				return true;
		}
		// Picks the first entry with a matching SEFA and returns false once the last entry fails
		// to match. If InfoDocSefa is empty, the loop does not run, the method returns true and
		// IndiceDocSefa keeps its previous value.
		for (int i=0; i<parametros.InfoDocSefa.size() ; i++ ) {
			if (parametros.InfoDocSefa.get(i).SEFA.equals(SiglaUF)) {
				Enviar.InfoUpload.IndiceDocSefa=i;
				break;
			}
			if (i==parametros.InfoDocSefa.size()-1)
				return false;
		}			
		return true;

	}
	
	/**
	 * Stores the upload arguments in static fields for PREPARANDO_TRANSMISSAO and the file-change
	 * check. It sets SSL use and resolves IndiceDocSefa from the destination and the document type
	 * at index NumTipoDoc. A result of -1 makes the first tick stop with an error.
	 */
	public static void ConfigurarUpload(String arq, long Data, long tamanho, int NumTipoDoc, String uf_sefa_destino, boolean teste, 
			String dados_convenio,String usuario, String senha, boolean EhSSL) {
		EhUpload=true;
		nome_arq=arq;
		sefa_destino=uf_sefa_destino;
		info_convenio=dados_convenio;
		testePRN=teste;
		usuarioPRN=usuario;
		senhaPRN=senha;
		TamanhoArq=tamanho;
		dataarq=Data;
		Enviar.InfoUpload.EhSSL = EhSSL;
		Enviar.InfoUpload.IndiceDocSefa = parametros.BuscaInfoDocSefa(sefa_destino, parametros.Documento.get(NumTipoDoc).tipo);		
	}
	
	/**
	 * Does nothing below Internet.MaxTentativas attempts. At the limit it prepends the attempt
	 * count to MsgErro and asks the user. Yes resets Tentativa to 0 so retries continue. No hides
	 * the dialog, which ends the run.
	 */
	private void VerificarTentativas() {
		if (Tentativa >= Internet.MaxTentativas ) {
			Enviar.InfoUpload.MsgErro = "Falhou transmissão depois de " + Tentativa + " tentativas.\n" +
					Enviar.InfoUpload.MsgErro + "\n\nDeseja tentar novamente?"; 
			lbl_texto_etapa.setText(Enviar.InfoUpload.Etapa);
			lbl_texto_status.setText(Enviar.InfoUpload.Status);
			if (JOptionPane.showConfirmDialog(null,Enviar.InfoUpload.MsgErro,
					Enviar.InfoUpload.Etapa,
				    JOptionPane.YES_NO_OPTION, 
				    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				Tentativa = 0;
			} else {
				setVisible(false);
			}
		}
	}
	/**
	 * Shows the final outcome and always hides the dialog. An empty MsgErro is treated as a
	 * cancellation and gets a warning. Otherwise the error text is shown with the error sound.
	 */
	private void MostraErro() {
		lbl_texto_etapa.setText(Enviar.InfoUpload.Etapa);
		lbl_texto_status.setText(Enviar.InfoUpload.Status);
		Principal.ted_lib.EventoLog(7,"  aqui 1001");
		if (Enviar.InfoUpload.MsgErro.equals("")) {
			if (EhUpload) {
				Principal.ted_lib.EventoLog(7,"  aqui 2008");
				diversos.playSound("Aviso");					
				JOptionPane.showMessageDialog(null, "A transmissão do documento foi cancelada.",
						Enviar.InfoUpload.Etapa, JOptionPane.WARNING_MESSAGE);
			} else {
				Principal.ted_lib.EventoLog(7,"  aqui 2009");
				diversos.playSound("Aviso");					
				JOptionPane.showMessageDialog(null, "A operação foi cancelada.",
						Enviar.InfoUpload.Etapa, JOptionPane.WARNING_MESSAGE);
			}
		} else {
			Principal.ted_lib.EventoLog(7,"  aqui 2000");
			diversos.playSound("Erro");
			Principal.ted_lib.EventoLog(7,"  aqui 2000a");
			// Msg is rebuilt line by line from MsgErro, each line followed by a newline, so the
			// dialog text ends with a trailing newline.
			String Msg = "";
			int i;
			int tam = 80;
			Principal.ted_lib.EventoLog(7,"  aqui 2000b");
			String[] campo= Enviar.InfoUpload.MsgErro.split("\n");
			Principal.ted_lib.EventoLog(7,"  aqui 2001");
			for (i =0 ; i < campo.length ; i++) {
				Principal.ted_lib.EventoLog(7,"  aqui 2002 i: "+i);
				// Wrapping applies only to a single-line message longer than 80 characters. Each
				// step replaces the last space after j and at or before j+80 with a newline. For
				// example, a 200-character line gets breaks near 80 and 160. A run with no space
				// stops the wrapping.
				if (campo.length == 1 && campo[i].length() > tam) {
					Principal.ted_lib.EventoLog(7,"  aqui 2003 campo: "+campo[i].length()+" tam: "+tam);
					StringBuilder sb = new StringBuilder(campo[i]);
					int j = 0;
					while (j + tam < sb.length()) {
						int k = sb.lastIndexOf(" ", j + tam);
						if (k > j) {
							j = k;
							Principal.ted_lib.EventoLog(7,"  aqui 2004 j: "+j+" sb.length: "+sb.length());
							sb.replace(j,j + 1,"\n");
						} else {
							break;
						}
					}
					Principal.ted_lib.EventoLog(7,"  aqui 2005");
					Msg += sb.toString() + "\n";
				} else {
					Principal.ted_lib.EventoLog(7,"  aqui 2006");
					Msg += campo[i]+"\n";
				}
			}
			Principal.ted_lib.EventoLog(7,"  aqui 2007");
			JOptionPane.showMessageDialog(null, Msg,
					Enviar.InfoUpload.Etapa, JOptionPane.ERROR_MESSAGE);
		}
		Principal.ted_lib.EventoLog(7,"  aqui 2010");
		setVisible(false);
	}
	
	/**
	 * Gives a readable name for estado, used only in the log lines.
	 */
	private String ObterEstadoDialogo() {
		switch (estado) {
			case MANDA_IDENTIFICACAO:
				return "DLG_MANDA_IDENTIFICACAO";
			case ESPERANDO_IDENTIFICACAO:
				return "DLG_ESPERANDO_IDENTIFICACAO";
			case PREPARANDO_TRANSMISSAO:
				return "DLG_PREPARANDO_TRANSMISSAO";
			case MANDA_ENVIAR:
				return "DLG_MANDA_ENVIAR";
			case ESPERANDO_TRANSMISSAO:
				return "DLG_ESPERANDO_TRANSMISSAO";
			case ESPERANDO_ENCERRAR:
				return "DLG_ESPERANDO_ENCERRAR";
		} 
		return "DLG estado estranho: "+estado;
	}
	/**
	 * One tick does three things: repaints the animation every 2 seconds, checks the connection,
	 * and runs one step of the state machine. Each outcome that ends or waits returns early, so at
	 * most one state step happens per tick.
	 */
	protected void TimerUpload_Timer() {
		
		Principal.ted_lib.EventoLog(7,"TimerUpload_Timer() DIALOGO: "+ObterEstadoDialogo());
		long tempo = ((new Date().getTime())-TempoInicialAnimacao)/1000;
		if (tempo >= 2) {
			TempoInicialAnimacao = new Date().getTime();
			lbl_animacao.revalidate();
			lbl_animacao.repaint();
		}
		Enviar.VerEstatistica();
		
		// Once the transfer has finished, the connection is no longer requested, which lets
		// Internet report without trying to connect.
		boolean quer_internet;
		if (estado == ESPERANDO_ENCERRAR)
			quer_internet = false;
		else
			quer_internet = true;
		int res = Internet.EstadoInternet(quer_internet);
		Principal.AtualizaStatusInternet();
		// After a cancel request, any state other than CONEXAO_OK disconnects, so a dial attempt
		// still in progress is not left running.
		if (res!=Internet.CONEXAO_OK && MandouEncerrar ) {
			Internet.DesconectarInternet();
		}
		// Only the listed connection states are handled here. CONEXAO_OK and any other value go
		// straight to the state step below.
		switch (res) {
		case Internet.CONEXAO_TENTANDO:
		case Internet.CONEXAO_SEM:
		case Internet.CONEXAO_FALHOU_DISCAGEM:
			// With a cancel pending, the state step below runs anyway so that a state that checks
			// MandouEncerrar can show the cancellation and hide the dialog.
			if (!MandouEncerrar ) {
				lbl_texto_etapa.setText("Tentando abrir conexão Dial-Up...");			
				lbl_texto_status.setText(Internet.StatusDialUp);

				Principal.ted_lib.EventoLog(3,"  4.UltimoEstadoIdentificacao: "+Enviar.ObterEstado(Enviar.InfoUpload.UltimoEstadoIdentificacao));
				// While dial-up is still in progress, an identification or transfer that has not
				// reached TERMINOU_TRANSMISSAO is stopped. The machine goes back to the step that
				// starts it again.
				if (estado==ESPERANDO_IDENTIFICACAO && Enviar.InfoUpload.UltimoEstadoIdentificacao!=Enviar.TERMINOU_TRANSMISSAO) {
					estado=MANDA_IDENTIFICACAO;
					Enviar.PararEnviar();
				}
				Principal.ted_lib.EventoLog(3,"  3.UltimoEstadoCallback: "+Enviar.ObterEstado(Enviar.InfoUpload.UltimoEstadoCallback));
				if (estado==ESPERANDO_TRANSMISSAO && Enviar.InfoUpload.UltimoEstadoCallback!=Enviar.TERMINOU_TRANSMISSAO) {
					estado=MANDA_ENVIAR;
					Enviar.PararEnviar();
				}
				Principal.ted_lib.EventoLog(7,"  retorno4 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
				return;
			}
			break;
		// CONEXAO_ERRO_GRAVE, CONEXAO_PERDEU and CONEXAO_DESISTIU end the dialog with an error,
		// except after the transfer has finished.
		case Internet.CONEXAO_ERRO_GRAVE:
			if (estado != ESPERANDO_ENCERRAR ) {
				Internet.DesconectarInternet();
				diversos.playSound("Erro");
				JOptionPane.showMessageDialog(null, Internet.StatusDialUp,
					"Não conseguiu acessar a conexão dial-up!", JOptionPane.ERROR_MESSAGE);
				setVisible(false);

				Principal.ted_lib.EventoLog(7,"  retorno2 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
				return;
			}
			break;
		case Internet.CONEXAO_PERDEU:
			if (estado != ESPERANDO_ENCERRAR ) {
				Internet.DesconectarInternet();
				diversos.playSound("Erro");
				JOptionPane.showMessageDialog(null, Internet.StatusDialUp,
					"Não conseguiu acessar a conexão dial-up!", JOptionPane.ERROR_MESSAGE);
				setVisible(false);

				Principal.ted_lib.EventoLog(7,"  retorno3 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
				return;
			}
			break;
		case Internet.CONEXAO_DESISTIU:
			// Unlike the two cases above, this one shows the dial-attempt count and does not call
			// Internet.DesconectarInternet.
			if (estado != ESPERANDO_ENCERRAR ) {
				diversos.playSound("Erro");
				JOptionPane.showMessageDialog(null, "Não conseguiu se conectar em "+Internet.MaxDiscagens+
						" tentativas.", "", JOptionPane.ERROR_MESSAGE);
				setVisible(false);

				Principal.ted_lib.EventoLog(7,"  retorno1 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
				return;
			}
			break;
		}
		// Each state either starts an operation in Enviar or polls the result fields Enviar fills
		// in InfoUpload. It then moves estado on or, after a failure, back.
		switch (estado) {
		case MANDA_IDENTIFICACAO:
			// -1 means ConfigurarUpload or ConfigurarRenovacaoParametros found no matching
			// document entry, so the run ends with this message.
			if (Enviar.InfoUpload.IndiceDocSefa == -1) {
				Enviar.InfoUpload.MsgErro = "Este documento não pode mais ser enviado para o órgão requisitado!";
				MostraErro();

				Principal.ted_lib.EventoLog(7,"  retorno5 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
				return;
			}
			if ( MandouEncerrar ) {
				diversos.playSound("Aviso");								
				if ( EhUpload ) {
					JOptionPane.showMessageDialog(null, "A transmissão do documento foi cancelada.",
							"", JOptionPane.WARNING_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(null, "A operação foi cancelada.",
							"", JOptionPane.WARNING_MESSAGE);						
				}
				setVisible(false);

				Principal.ted_lib.EventoLog(7,"  retorno6 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
				return;
			} else {
				// Waits between retries while updating the countdown. With INTERVALO_TENTATIVA at
				// 10 and the last error 4 seconds ago, the status reads "Esperando por 6
				// segundos." and the tick returns.
				if ( Tentativa > 0 && UltimoErro != null ) {
					tempo = ( new Date().getTime() - UltimoErro.getTime() )/ 1000;
					if ( tempo < Internet.INTERVALO_TENTATIVA ) {
						tempo = Internet.INTERVALO_TENTATIVA - tempo;
						lbl_texto_etapa.setText("Nova tentativa ("+Tentativa+"/"+Internet.MaxTentativas+")");
						lbl_texto_status.setText("Esperando por "+tempo+" segundos.");

						Principal.ted_lib.EventoLog(7,"  retorno8 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
						return;
					}
				}
				// The attempt is counted before the session starts. If Enviar.IniciarSessao itself
				// fails, the run ends without a retry.
				Tentativa++;
				if (!Enviar.IniciarSessao()) {
					MostraErro();
					Principal.ted_lib.EventoLog(7,"  retorno9 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
					return;
				}
				estado=ESPERANDO_IDENTIFICACAO;
			}
			break;
		case ESPERANDO_IDENTIFICACAO:
			Principal.ted_lib.EventoLog(3,"  5.UltimoEstadoIdentificacao: "+Enviar.ObterEstado(Enviar.InfoUpload.UltimoEstadoIdentificacao));
			// Values not listed here, including an identification still running, leave estado
			// unchanged, so the next tick polls again.
			switch (Enviar.InfoUpload.UltimoEstadoIdentificacao) {
			case Enviar.TERMINOU_TRANSMISSAO:
				if (MandouEncerrar) {
					Enviar.PararEnviar();
					diversos.playSound("Aviso");										
					if ( EhUpload ) {
						JOptionPane.showMessageDialog(null, "A transmissão do documento foi cancelada.",
								"", JOptionPane.WARNING_MESSAGE);
					} else {
						JOptionPane.showMessageDialog(null, "A operação foi cancelada.",
								"", JOptionPane.WARNING_MESSAGE);						
					}
					setVisible(false);

					Principal.ted_lib.EventoLog(7,"  retorno10 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
					return;
				}
				// Identification succeeded, so RenovouParametros is set in both modes.
				// Parameter-only renewal ends here. An upload goes on to prepare the file.
				if (Enviar.ConcluirInicioSecao() ) {

					RenovouParametros = true;
					if (EhUpload)
						estado=PREPARANDO_TRANSMISSAO;
					else {
						setVisible(false);
						Principal.ted_lib.EventoLog(7,"  retorno12 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
						return;
					}
				} else {
					Principal.ted_lib.EventoLog(7,"  aqui 1001");
					// ERRO_PERMANENTE or ERRO_SSL ends the dialog. Any other severity counts as a
					// failed attempt and goes back to identification after the 10-second wait.
					if (Enviar.InfoUpload.GravidadeErro==Enviar.ERRO_PERMANENTE ||
						Enviar.InfoUpload.GravidadeErro==Enviar.ERRO_SSL) {
						Principal.ted_lib.EventoLog(7,"  aqui 1002");
						MostraErro();
						Principal.ted_lib.EventoLog(7,"  aqui 1003");
					} else {
						UltimoErro = new Date();
						VerificarTentativas();
						estado=MANDA_IDENTIFICACAO;
					}
					Principal.ted_lib.EventoLog(7,"  aqui 1004");

					Principal.ted_lib.EventoLog(7,"  retorno11 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
					return;
				}
				break;
			case Enviar.CANCELOU_POR_PEDIDO:
				diversos.playSound("Aviso");										
				if ( EhUpload ) {
					JOptionPane.showMessageDialog(null, "A transmissão do documento foi cancelada.",
							"", JOptionPane.WARNING_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(null, "A operação foi cancelada.",
							"", JOptionPane.WARNING_MESSAGE);						
				}
				setVisible(false);

				Principal.ted_lib.EventoLog(7,"  retorno13 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
				return;
			// A certificate read failure ends the run only when it is permanent. Otherwise the
			// machine keeps waiting in ESPERANDO_IDENTIFICACAO.
			case Enviar.NAO_LEU_CERTIFICADO:
				if (Enviar.InfoUpload.GravidadeErro==Enviar.ERRO_PERMANENTE) {
					MostraErro();

					Principal.ted_lib.EventoLog(7,"  retorno7 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
					return;
				}	
				break;
			}
			break;
		case PREPARANDO_TRANSMISSAO:
			if (MandouEncerrar) {
				diversos.playSound("Aviso");										
				if ( EhUpload ) {
					JOptionPane.showMessageDialog(null, "A transmissão do documento foi cancelada.",
							"", JOptionPane.WARNING_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(null, "A operação foi cancelada.",
							"", JOptionPane.WARNING_MESSAGE);						
				}
				setVisible(false);
				Principal.ted_lib.EventoLog(7,"  retorno14 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
				return;					
			} else {
				// After Enviar.PrepararEnvio succeeds, both the last-modified time and the length
				// of the prepared file must equal the values given to ConfigurarUpload. Tentativa
				// is cleared so send attempts are counted from zero.
				if (Enviar.PrepararEnvio(false,nome_arq,sefa_destino,testePRN,usuarioPRN,senhaPRN,info_convenio)) {									
						if ((dataarq == new File(Enviar.InfoUpload.Arquivo).lastModified()) && 
							(TamanhoArq == new File(Enviar.InfoUpload.Arquivo).length()) ) {
							estado=MANDA_ENVIAR;
							Tentativa=0;
						} else {
							Enviar.InfoUpload.MsgErro = "O Arquivo do Documento foi trocado!";
							MostraErro();
							Principal.ted_lib.EventoLog(7,"  retorno16 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
							return;
						}
				} else {
					// Copies Enviar's invalid-file flag so the caller can tell this failure from
					// others.
					ArquivoTornouSeInvalido = Enviar.arquivo_invalido;
					MostraErro();
					Principal.ted_lib.EventoLog(7,"  retorno15 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
					return;
				}
			}
			break;
		case MANDA_ENVIAR:
			if (MandouEncerrar) {
				diversos.playSound("Aviso");										
				if ( EhUpload ) {
					JOptionPane.showMessageDialog(null, "A transmissão do documento foi cancelada.",
							"", JOptionPane.WARNING_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(null, "A operação foi cancelada.",
							"", JOptionPane.WARNING_MESSAGE);						
				}
				setVisible(false);

				Principal.ted_lib.EventoLog(7,"  retorno17 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
				return;
			}
			// Set only once, so retries do not restart the elapsed-time measurement used for the
			// final rate.
			if ( InicioTx  == null )
				InicioTx = new Date();
		    if ( Tentativa > 0 && UltimoErro != null ) {
				tempo = ( new Date().getTime() - UltimoErro.getTime() )/ 1000;
				if ( tempo < Internet.INTERVALO_TENTATIVA ) {
					tempo = Internet.INTERVALO_TENTATIVA - tempo;
					lbl_texto_etapa.setText("Nova tentativa ("+Tentativa+"/"+Internet.MaxTentativas+")");
					lbl_texto_status.setText("Esperando por "+tempo+" segundos.");

					Principal.ted_lib.EventoLog(7,"  retorno18 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
					return ;
				}
			}
		    Tentativa++;
			// Enviar.EnviarArq starts the transfer, and the result is polled in
			// ESPERANDO_TRANSMISSAO. A non-permanent failure stays in MANDA_ENVIAR, where the
			// retry wait above applies on later ticks.
			if (Enviar.EnviarArq()) {
				estado=ESPERANDO_TRANSMISSAO;
			} else {		
				if (Enviar.InfoUpload.GravidadeErro==Enviar.ERRO_PERMANENTE) {
					MostraErro();
				} else {
					UltimoErro = new Date();
					VerificarTentativas();
				}
			}
			break;
		case ESPERANDO_TRANSMISSAO:

			Principal.ted_lib.EventoLog(3,"  4.UltimoEstadoCallback: "+Enviar.ObterEstado(Enviar.InfoUpload.UltimoEstadoCallback));
			switch (Enviar.InfoUpload.UltimoEstadoCallback) {
			case Enviar.TRANSMITINDO:
				// While connected and sending, the count drops back to 1, so attempts that failed
				// before data began flowing do not add up toward the limit.
				if (Enviar.InfoUpload.Conectado)
					 Tentativa=1;
				lbl_texto_taxa_transferencia.setText(Enviar.StringVelocidade(Enviar.InfoUpload.Velocidade));
				double porcentagem = Enviar.InfoUpload.Porcentagem;
				double tamanho = Enviar.InfoUpload.tamanho;
				// Bytes sent so far, worked out from the percentage. At 40% of 2,000,000 bytes,
				// valor is 800,000. The cast truncates any fraction.
				int valor = (int) ((porcentagem*tamanho)/100);
				lbl_texto_tempo_estimado.setText(Enviar.StringTempo(Enviar.InfoUpload.tempo)+
						" ("+Enviar.StringTamanho(valor)+" de "+
							  Enviar.StringTamanho(Enviar.InfoUpload.tamanho)+")");
				progressBar.setValue(Enviar.InfoUpload.Porcentagem);
				lbl_progresso.setText(Enviar.InfoUpload.Porcentagem+"%");
				break;
			case Enviar.TERMINOU_TRANSMISSAO: //Terminou de enviar
				// Moving to ESPERANDO_ENCERRAR means later ticks no longer request the connection,
				// and the error cases above no longer end the dialog. The button stays disabled
				// until the end of the transfer is confirmed.
				estado=ESPERANDO_ENCERRAR;
				lbl_texto_etapa.setText(Enviar.InfoUpload.Etapa);
				lbl_texto_status.setText(Enviar.InfoUpload.Status);
				cancelButton.setEnabled(false);
				progressBar.setValue(Enviar.InfoUpload.Porcentagem);
				lbl_progresso.setText(Enviar.InfoUpload.Porcentagem+"%");

				lbl_tempo_estimado.setText("Transferido:");
				lbl_texto_tempo_estimado.setText(Enviar.StringTamanho(Enviar.InfoUpload.Transmitido)+
						" em "+Enviar.StringTempo(Enviar.InfoUpload.tempo));
				lbl_texto_taxa_transferencia.setText(Enviar.StringVelocidade(Enviar.InfoUpload.Velocidade));
				// On success, the size and rate are recomputed over the wall-clock time since
				// InicioTx. For example, 600,000 bytes in 30 s gives 20,000 per second. A zero
				// elapsed time keeps the values from Enviar and avoids dividing by zero.
				if (Enviar.TerminaTransmissaoAssincrona()) {
					tempo = ( new Date().getTime() - InicioTx.getTime() ) / 1000;
					if ( tempo >0  ) {
						lbl_texto_tempo_estimado.setText(Enviar.StringTamanho(Enviar.InfoUpload.TamanhoArquivo)+ " em "+Enviar.StringTempo((int) tempo));
						lbl_texto_taxa_transferencia.setText(Enviar.StringVelocidade((int) (Enviar.InfoUpload.TamanhoArquivo/tempo)));
					}
					setTitle("Arquivo Enviado");
					cancelButton.setText("OK");
					cancelButton.setEnabled(true);
					cancelButton.requestFocus();
					Toolkit.getDefaultToolkit().beep();
					// A wait cursor is shown on the main frame while Enviar.GravarCarimbo runs.
					// When it returns false, MsgErro is shown as information. The dialog stays
					// open until the user presses OK.
					Principal.frame.setCursor(new Cursor(Cursor.WAIT_CURSOR));
					try {
						if (!Enviar.GravarCarimbo()) {
								diversos.playSound("OK");
								JOptionPane.showMessageDialog(null, Enviar.InfoUpload.MsgErro,
									Enviar.InfoUpload.Etapa, JOptionPane.INFORMATION_MESSAGE);
						}
					} catch (HeadlessException e) {
						e.printStackTrace();
					}
					Principal.frame.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
					
					// This flag is set only on this path, after
					// Enviar.TerminaTransmissaoAssincrona succeeds.
					Transmissao_e_Recibo_OK = true;
				} else {
					// A non-permanent failure restores the "Tempo Estimado:" label and the button
					// and goes back to MANDA_ENVIAR for another attempt.
					if (Enviar.InfoUpload.GravidadeErro==Enviar.ERRO_PERMANENTE) {
						MostraErro();
					} else {
						UltimoErro = new Date();
						VerificarTentativas();
						lbl_tempo_estimado.setText("Tempo Estimado:");
						cancelButton.setEnabled(true);
						estado=MANDA_ENVIAR;
					}

					Principal.ted_lib.EventoLog(7,"  retorno19 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
					return;	
				}
				break;
			case Enviar.CANCELOU_POR_PEDIDO:
				diversos.playSound("Aviso");										
				if ( EhUpload ) {
					JOptionPane.showMessageDialog(null, "A transmissão do documento foi cancelada.",
							"", JOptionPane.WARNING_MESSAGE);
				} else {
					JOptionPane.showMessageDialog(null, "A operação foi cancelada.",
							"", JOptionPane.WARNING_MESSAGE);						
				}
				setVisible(false);
				Principal.ted_lib.EventoLog(7,"  retorno20 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
				return;
			}
			// The first time Enviar reports ChamouDLL, the file name and destination are filled in
			// and the detail widgets hidden since the constructor are revealed.
			if ( Enviar.InfoUpload.ChamouDLL && ! JaSabiaQueComecou ) {
				lbl_texto_etapa.setText(Enviar.InfoUpload.Etapa);				
				lbl_texto_status.setText(Enviar.InfoUpload.Status);
				JaSabiaQueComecou = true;
				
				lbl_texto_nome_arquivo.setText( new File(Enviar.InfoUpload.ArquivoParaEncriptar).getName());
				lbl_texto_destino.setText(parametros.NomeExtensoSefa(Enviar.InfoUpload.NumSefa));
				lbl_texto_tempo_estimado.setVisible(true);
				lbl_texto_destino.setVisible(true);
				lbl_texto_taxa_transferencia.setVisible(true);
				lbl_texto_nome_arquivo.setVisible(true);
				progressBar.setVisible(true);
				lbl_progresso.setVisible(true);
				lbl_tempo_estimado.setVisible(true);
				lbl_destino.setVisible(true);
				lbl_taxa_transferencia.setVisible(true);				
			}
			break;			
		}
		Principal.ted_lib.EventoLog(7,"  retorno21 TimerUpload_Timer DIALOGO: "+ObterEstadoDialogo());
	}
	/**
	 * Set to true by ConfigurarRenovacaoParametros when its file has a first line. Nothing in this
	 * class clears it.
	 */
	public static boolean SincronizarSempre;
}
