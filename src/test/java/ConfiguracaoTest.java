/*
 * Exercises configuration through the main window as a user would. Ambiente opens the window once,
 * and the tests reach Swing components by type and screen position (achar) or by label
 * (Ambiente.clicar). Component work runs on the event thread through Ambiente.naEDT or EventQueue.
 * Actions that may open a modal message are queued without waiting; responder then finds the
 * JOptionPane, answers it and returns its text. The tests share the window, the static settings of
 * ted_client, form_cfg_socks, Internet and Agenda, and Ted.cfg in the working folder, so several
 * restore them in finally blocks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Configurar page's checks, Ted.cfg written and read back, the settings dialogs (internet,
 * dial-up, SOCKS, schedule time windows) and the Testar page, as the user runs them in the window.
 * The dial-up connections are those of TED_DIALUP (pom.xml): "Provedor Um;Provedor Dois".
 */
public class ConfiguracaoTest {

	/**
	 * The window's tab pane, found once. Pages are reached by index: 0 is the Configurar page and
	 * 4 the page with "Testar conexão".
	 */
	static JTabbedPane abas;

	@BeforeClass
	public static void iniciar() throws Exception {
		Ambiente.iniciar();
		// an e-mail configured: the program starts on Enviar
		Files.write(new File("Ted.cfg").toPath(), "[Config]\nE-mail do Contribuinte=fulano@exemplo.com.br\n".getBytes(StandardCharsets.UTF_8));
		// The window opens only after Ted.cfg is written, so the start reads that e-mail.
		Ambiente.janela();
		// achar sorts by position, so index 0 is the topmost tab pane in the frame.
		abas = (JTabbedPane) achar(Principal.frame, JTabbedPane.class).get(0);
	}

	@Test
	public void configurarConfereAoSair() throws Exception {
		ir(0);
		List<Component> campos = achar(abas.getComponentAt(0), JTextField.class);       // e-mail, confirmation, folder
		File recibos = new File("Recibos").getAbsoluteFile();

		// Both fields agree here, so the refusal is for the address itself. Each check runs when
		// the page is left, through sair, and is answered through responder.
		digitar(campos.get(0), "fulano@exemplo");
		digitar(campos.get(1), "fulano@exemplo");
		sair(1);
		assertEquals("Você precisa informar um E-mail válido", responder(JOptionPane.OK_OPTION));
		digitar(campos.get(0), "beltrano@exemplo.com.br");
		sair(1);
		assertEquals("O E-mail não confere", responder(JOptionPane.OK_OPTION));
		digitar(campos.get(1), "beltrano@exemplo.com.br");
		// Recibos does not exist yet, so its subfolder 2024 cannot be created: after Yes the
		// program reports the failure and stays on the page.
		digitar(campos.get(2), new File(recibos, "2024").getPath());
		sair(1);
		assertEquals("A Pasta de Comprovantes não existe! Deseja criá-la?", responder(JOptionPane.YES_OPTION));
		assertEquals("Não foi possível criar a Pasta de Comprovantes!", responder(JOptionPane.OK_OPTION));
		digitar(campos.get(2), recibos.getPath());
		sair(1);
		assertEquals("A Pasta de Comprovantes não existe! Deseja criá-la?", responder(JOptionPane.YES_OPTION));
		// An empty task on the event thread returns only after the events queued by the last
		// answer, the folder creation and the page change, have run.
		Ambiente.naEDT(() -> null);
		// The page change went through only once every check passed.
		assertEquals(1, abas.getSelectedIndex());
		assertTrue(recibos.isDirectory());
		String cfg = new String(Files.readAllBytes(new File("Ted.cfg").toPath()), StandardCharsets.UTF_8);
		// Leaving the page wrote Ted.cfg with the new e-mail and the folder's path.
		assertTrue(cfg, cfg.contains("E-mail do Contribuinte=beltrano@exemplo.com.br\n") && cfg.contains("Pasta De Comprovantes=" + recibos + "\n"));
	}

	@Test
	public void tedCfgLidoNoInicioSeguinte() throws Exception {
		// Configurar Agenda...: time windows, without Monday's, with Saturday 08:00 to 12:30
		Ambiente.clicar(Principal.frame, "Configurar Agenda...");
		JDialog agenda = Ambiente.dialogo("Configuração da Agenda");
		// Choosing transmission at the marked times sets Principal.ModoAgenda, which reads back
		// below as 2.
		Ambiente.clicar(agenda, "Agenda com transmissão nos horários marcados.");
		Ambiente.clicar(agenda, "Configurar Horários de Transmissão");
		JDialog horarios = Ambiente.dialogo("Horários de Transmissão da Agenda");
		// Row 0 is selected for Remover; combo index 5 with 08:00 to 12:30 is the window Incluir
		// adds. Read back, it is day 6, from 28800 = 8 × 3600 to 45000 = 12 × 3600 + 30 × 60
		// seconds.
		Ambiente.naEDT(() -> {
			((JTable) achar(horarios, JTable.class).get(0)).setRowSelectionInterval(0, 0);
			((JComboBox<?>) achar(horarios, JComboBox.class).get(0)).setSelectedIndex(5);
			List<Component> horas = achar(horarios, JTextField.class);
			((JTextField) horas.get(0)).setText("08:00");
			((JTextField) horas.get(1)).setText("12:30");
			return null;
		});
		// After Remover and Incluir the reload finds seven windows, the first on day 2 and the new
		// one last.
		Ambiente.clicar(horarios, "Remover");
		Ambiente.clicar(horarios, "Incluir");
		Ambiente.clicar(horarios, "OK");
		Ambiente.clicar(agenda, "OK");
		// values with ':', '\' and '=' under keys with spaces
		Ambiente.naEDT(() -> {
			ted_client.NomeDiretorioExportacaoComprovantes = "C:\\TED\\Exportados";
			form_cfg_socks.UsuarioSOCKS = "DOMINIO\\fulano";
			form_cfg_socks.SenhaSOCKS = "a:b=c";
			ted_client.SalvarConfiguracoes();           // as the exit does
			return null;
		});
		String cfg = new String(Files.readAllBytes(new File("Ted.cfg").toPath()), StandardCharsets.UTF_8);
		// Separators inside a value are written unescaped: the first "=" on a line ends the key,
		// so "Senha=a:b=c" must read back as a:b=c.
		assertTrue(cfg, cfg.contains("\nPasta De Exportacao de Comprovantes=C:\\TED\\Exportados\n") && cfg.contains("\nSenha=a:b=c\n"));

		Ambiente.naEDT(() -> {          // the next start
			// The fields are emptied first, so the values checked below can only come from reading
			// Ted.cfg.
			ted_client.NomeDiretorioExportacaoComprovantes = form_cfg_socks.UsuarioSOCKS = form_cfg_socks.SenhaSOCKS = null;
			Principal.ModoAgenda = 0;
			Agenda.FaixaHorario.clear();
			ted_client.LerConfiguracoes();
			return null;
		});
		assertEquals("C:\\TED\\Exportados DOMINIO\\fulano a:b=c 2", ted_client.NomeDiretorioExportacaoComprovantes + " "
				+ form_cfg_socks.UsuarioSOCKS + " " + form_cfg_socks.SenhaSOCKS + " " + Principal.ModoAgenda);
		assertEquals(7, Agenda.FaixaHorario.size());
		assertEquals(2, Agenda.FaixaHorario.get(0).dia);
		Agenda.TipoFaixaHorario sabado = Agenda.FaixaHorario.get(6);
		assertEquals("6 28800 45000", sabado.dia + " " + sabado.SegundoInicial + " " + sabado.SegundoFinal);
	}

	@Test
	public void discagemPeloBotaoDaBarra() throws Exception {
		JDialog internet = internet();
		assertEquals(2, (int) Ambiente.naEDT(() -> ((JComboBox<?>) achar(internet, JComboBox.class).get(0)).getItemCount()));
		Ambiente.clicar(internet, "Discar para a Internet");
		Ambiente.clicar(internet, "OK");
		try {
			// Each click is queued without waiting, and the next esperar waits for the status it
			// leads to.
			EventQueue.invokeLater(esperar("Clique aqui para conectar.", "Desconectado de Provedor Um.")::doClick);
			EventQueue.invokeLater(esperar("Clique aqui para desconectar.", "Conectado por ainda ")::doClick);
			esperar("Clique aqui para conectar.", "Desconectado de Provedor Um.");
		} finally {
			// Putting the always-connected mode back in finally keeps later tests from dialling.
			JDialog lan = internet();
			Ambiente.clicar(lan, "Sempre conectado à Internet");
			Ambiente.clicar(lan, "OK");
		}
	}

	@Test
	public void testarConexaoPelaAba() throws Exception {
		File pasta = new File("servidor"), oferecidos = new File(pasta, "parametros.dat");
		// The server offers its own copy of the parameter file, taken from the test resources.
		pasta.mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/parametros.dat")) {
			Files.copy(in, oferecidos.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Port 0 lets the server take a free port. ligar returns that port, and Ambiente.apontar
		// is given localhost on it.
		Object servidor = Ambiente.servidor(0, pasta, oferecidos, "5.5.2;0;5.5.2");
		Ambiente.apontar("localhost:" + Ambiente.ligar(servidor));
		try {
			ir(4);
			Ambiente.naEDT(() -> {          // the órgão, then the document, as their lists close
				for (Component c : achar(abas.getComponentAt(4), JComboBox.class)) {
					((JComboBox<?>) c).setSelectedIndex(0);
					((JComboBox<?>) c).firePopupMenuWillBecomeInvisible();
				}
				return null;
			});
			Ambiente.clicar(Principal.frame, "Testar conexão");
			assertTrue(responder(JOptionPane.OK_OPTION).startsWith("Teste de conexão realizado com sucesso.\nTempo do teste: "));

			// Avançado: a SOCKS server where nothing listens; the test goes through it and fails
			JDialog avancado = socks();
			Ambiente.clicar(avancado, "Utilizar Servidor SOCKS");
			Ambiente.naEDT(() -> { form_cfg_socks.textField_EnderecoServidorSOCKS.setText("localhost"); return null; });
			// The socket takes a free port and closes at the end of the try, so nothing listens
			// there when the test connects through it.
			try (ServerSocket s = new ServerSocket(0)) {
				Ambiente.naEDT(() -> { form_cfg_socks.textField_PortaServidorSOCKS.setText("" + s.getLocalPort()); return null; });
			}
			Ambiente.clicar(avancado, "OK");
			Ambiente.clicar(Ambiente.dialogo("Configuração de Internet"), "OK");
			Ambiente.clicar(Principal.frame, "Testar conexão");
			assertTrue(responder(JOptionPane.OK_OPTION).startsWith("Ocorreu um erro no teste:"));

			avancado = socks();         // unchecked: straight to the server again
			// Clicking the checked box again unchecks it.
			Ambiente.clicar(avancado, "Utilizar Servidor SOCKS");
			Ambiente.clicar(avancado, "OK");
			Ambiente.clicar(Ambiente.dialogo("Configuração de Internet"), "OK");
			Ambiente.clicar(Principal.frame, "Testar conexão");
			assertTrue(responder(JOptionPane.OK_OPTION).startsWith("Teste de conexão realizado com sucesso."));
		} finally {
			Ambiente.desligar(servidor);
		}
	}

	@Test
	public void emailComEtiquetaOuDominioLongo() {
		// A "+" tag in the local part and a seven-letter top-level domain are both accepted.
		assertTrue(diversos.ValidaEmail("fulano+ted@exemplo.com.br"));
		assertTrue(diversos.ValidaEmail("fulano@exemplo.digital"));
	}

	/** The first start, with neither Ted.cfg nor the registry: the receipts folder is Salv, as when Ted.cfg names none. */
	@Test
	public void primeiroInicioSemTedCfgNemRegistro() throws Exception {
		// registro.txt is moved aside rather than deleted, and Ted.cfg's bytes and the time
		// windows are kept, so the finally block can put all three back.
		File cfg = new File("Ted.cfg"), registro = new File("registro.txt"), guardado = new File("registro.guardado");
		byte[] texto = Files.readAllBytes(cfg.toPath());
		ArrayList<Agenda.TipoFaixaHorario> faixas = new ArrayList<>(Agenda.FaixaHorario);
		cfg.delete();
		registro.renameTo(guardado);
		try {
			// Nulling the folder first means the value checked is the one LerConfiguracoes chose
			// with nothing to read.
			Ambiente.naEDT(() -> { ted_client.NomeDiretorioSalvamento = null; ted_client.LerConfiguracoes(); return null; });
			assertEquals(new File("Salv").getAbsolutePath(), ted_client.NomeDiretorioSalvamento);
		} finally {
			guardado.renameTo(registro);
			Files.write(cfg.toPath(), texto);
			// After the reread the list is cleared and refilled from the saved copy, so it ends as
			// it was before this test.
			Ambiente.naEDT(() -> { ted_client.LerConfiguracoes(); Agenda.FaixaHorario.clear(); return Agenda.FaixaHorario.addAll(faixas); });
		}
	}

	/** Settings dialogs: a field left empty is told and changes nothing; a checkbox toggled by the keyboard (doClick). */
	@Test
	public void dialogosComCampoVazioOuTeclado() throws Exception {
		JDialog internet = internet();
		// The old value is kept to show that OK with an empty field saves nothing, not even the
		// field that was filled in.
		int inatividade = Internet.MaxInatividade;
		Ambiente.clicar(internet, "Discar para a Internet");
		Ambiente.naEDT(() -> {          // attempts, inactivity, interval, retries
			List<Component> campos = achar(internet, JTextField.class);
			((JTextField) campos.get(1)).setText("" + (inatividade + 1));
			((JTextField) campos.get(2)).setText("");
			return null;
		});
		Ambiente.clicar(internet, "OK");
		// Waits until the queued OK handling has run before reading the setting.
		Ambiente.naEDT(() -> null);
		assertEquals(inatividade, Internet.MaxInatividade);
		assertEquals("Informe apenas números nos campos de tentativas e de tempo.", responder(JOptionPane.OK_OPTION));
		Ambiente.clicar(internet, "Cancelar");
		Ambiente.naEDT(() -> null);

		JDialog avancado = socks();
		String usuario = form_cfg_socks.UsuarioSOCKS;
		Ambiente.naEDT(() -> {
			((AbstractButton) Ambiente.procurar(avancado, "Utilizar Servidor SOCKS")).doClick();      // as the space bar does
			assertTrue(form_cfg_socks.textField_EnderecoServidorSOCKS.isEnabled());
			((AbstractButton) Ambiente.procurar(avancado, "Usar Autenticação")).doClick();
			form_cfg_socks.textField_EnderecoServidorSOCKS.setText("localhost");
			form_cfg_socks.textField_UsuarioSOCKS.setText("fulano");
			// Every password field gets the same text, so the empty port is what OK refuses.
			for (Component c : achar(avancado, JPasswordField.class))
				((JTextField) c).setText("segredo");
			return null;
		});
		Ambiente.clicar(avancado, "OK");
		Ambiente.naEDT(() -> null);
		// The user is unchanged because the refused OK saved nothing.
		assertEquals(usuario, form_cfg_socks.UsuarioSOCKS);
		assertEquals("Informe o número da porta do servidor SOCKS.", responder(JOptionPane.OK_OPTION));
		Ambiente.clicar(avancado, "Cancelar");
		Ambiente.clicar(Ambiente.dialogo("Configuração de Internet"), "Cancelar");
	}

	/** The sender's authentication, confirmed, then shown again and closed by its frame: not confirmed. */
	@Test
	public void autenticacaoMostradaDeNovo() throws Exception {
		form_autenticacao dialogo = Ambiente.naEDT(form_autenticacao::new);
		Ambiente.naEDT(() -> { dialogo.setVisible(true); return null; });
		Ambiente.dialogo("Autenticação de Remetente");
		Ambiente.naEDT(() -> Ambiente.preencher(dialogo, "fulano", "segredo", "segredo"));
		Ambiente.clicar(dialogo, "OK");
		// OK must both set dialogo.OK and hide the dialog.
		assertTrue(Ambiente.naEDT(() -> dialogo.OK && !dialogo.isShowing()));
		Ambiente.naEDT(() -> { dialogo.setVisible(true); return null; });
		Ambiente.dialogo("Autenticação de Remetente");
		// A WINDOW_CLOSING event acts as the frame's close button. After the earlier confirmation,
		// OK must still end false, so a true from before does not carry over.
		Ambiente.naEDT(() -> { dialogo.dispatchEvent(new WindowEvent(dialogo, WindowEvent.WINDOW_CLOSING)); return null; });
		assertFalse(dialogo.OK || dialogo.isShowing());
		dialogo.dispose();
	}

	/** "Acesso à Internet..." of the Configurar page. */
	private static JDialog internet() throws Exception {
		Ambiente.clicar(Principal.frame, "Acesso à Internet...");
		return Ambiente.dialogo("Configuração de Internet");
	}

	/** Its "Avançado". */
	private static JDialog socks() throws Exception {
		Ambiente.clicar(internet(), "Avançado");
		return Ambiente.dialogo("Configuração Avançada da Internet");
	}

	/** Waits for the status bar's internet button with this tooltip and for the status text. */
	private static JButton esperar(String dica, String estado) throws Exception {
		// Polls every 100 ms for up to 10 s. Each look runs on the event thread, where Swing
		// components are meant to be read.
		for (long fim = System.currentTimeMillis() + 10000; System.currentTimeMillis() < fim; Thread.sleep(100)) {
			JButton b = Ambiente.naEDT(() -> {
				for (Component c : achar(Principal.frame, JButton.class))
					if (c.isVisible() && dica.equals(((JButton) c).getToolTipText()) && Ambiente.texto(Principal.frame).contains(estado))
						return (JButton) c;
				return null;
			});
			if (b != null)
				return b;
		}
		// The failure message carries the frame's whole text, showing the status actually reached.
		throw new AssertionError(dica + " / " + estado + ": " + Ambiente.texto(Principal.frame));
	}

	/** Goes to that page as a click on its tab does. */
	private static void ir(int pagina) throws Exception {
		// Both steps are done, the selection and then TabStrip1_Click, as a click on the tab would
		// do them.
		Ambiente.naEDT(() -> { abas.setSelectedIndex(pagina); Principal.frame.TabStrip1_Click(); return null; });
	}

	/** Leaves for that page as a click on its tab does, without waiting (its checks may ask). */
	private static void sair(int pagina) {
		// invokeLater is needed because leaving may open a modal message, which would block a
		// waiting caller until responder answers it.
		EventQueue.invokeLater(() -> { abas.setSelectedIndex(pagina); Principal.frame.TabStrip1_Click(); });
	}

	/** Types the text into the field, key by key, over what it held. */
	private static void digitar(Component campo, String texto) throws Exception {
		Ambiente.naEDT(() -> {
			((JTextField) campo).setText("");
			for (char c : texto.toCharArray())
				campo.dispatchEvent(new KeyEvent(campo, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, c));
			return null;
		});
		// This is checked after naEDT has returned, so all the typed events have been handled.
		assertEquals(texto, ((JTextField) campo).getText());
	}

	/** Waits for a message box, answers it and returns its text. */
	private static String responder(int resposta) throws Exception {
		// Polls every 50 ms for up to 30 s for a showing dialog whose content pane holds a
		// JOptionPane first.
		for (long fim = System.currentTimeMillis() + 30000; System.currentTimeMillis() < fim; Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					JOptionPane p = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					// The answer is set on the event thread, and the loop below waits for the
					// dialog to close, so the next call does not find the same message again.
					EventQueue.invokeLater(() -> p.setValue(resposta));
					while (w.isShowing())
						Thread.sleep(20);
					return String.valueOf(p.getMessage());
				}
		throw new AssertionError("nenhuma mensagem");
	}

	/** The components of that class in c, top to bottom, left to right. */
	private static List<Component> achar(Component c, Class<?> classe) {
		List<Component> achados = new ArrayList<>();
		juntar(c, classe, achados);
		// Sorting by each component's position relative to c, by y and then x, gives fixed
		// indexes, such as campos.get(0) for the topmost field.
		achados.sort(Comparator.comparingInt((Component f) -> SwingUtilities.convertPoint(f, 0, 0, c).y)
				.thenComparingInt(f -> SwingUtilities.convertPoint(f, 0, 0, c).x));
		return achados;
	}

	private static void juntar(Component c, Class<?> classe, List<Component> achados) {
		// The search does not look inside a match, so a component of the class nested within
		// another match is not listed.
		if (classe.isInstance(c))
			achados.add(c);
		else if (c instanceof Container)
			for (Component f : ((Container) c).getComponents())
				juntar(f, classe, achados);
	}
}
