import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import com.sun.jna.Native;

/**
 * The program's surroundings for the tests (each test class runs in its own JVM), made as
 * Principal.main makes them: the working folder is the tests' working directory, emptied and
 * given the shipped parametros.dat; the library stand-in is loaded and logs at level 7; the
 * parameters are read; Trab, Hist and Salv exist.
 */
class Ambiente {

	static void iniciar() throws Exception {
		// This runs once per JVM. A loaded ted_lib means it has already run.
		if (Principal.ted_lib != null)
			return;
		Global.DiretorioCorrente = new File("").getAbsolutePath();
		try (Stream<java.nio.file.Path> arquivos = Files.walk(Paths.get(Global.DiretorioCorrente))) {
			// Reverse order deletes children before their folder, so each folder is empty by then.
			// The working folder itself is kept.
			arquivos.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)
				.filter(f -> !f.getAbsolutePath().equals(Global.DiretorioCorrente)).forEach(File::delete);
		}
		try (InputStream in = Ambiente.class.getResourceAsStream("/parametros.dat")) {
			Files.copy(in, Paths.get(Global.DiretorioCorrente, "parametros.dat"), StandardCopyOption.REPLACE_EXISTING);
		}
		Principal.ted_lib = Native.load("ted_lib5", Interface_ted_lib.class);
		Principal.ted_lib.LigarLog("TED", (short) 7);
		// On failure, the assertion message is parametros.MsgErro.
		assertTrue(parametros.MsgErro, parametros.LerParametro(Global.DiretorioCorrente + File.separator + "parametros.dat"));
		ted_client.NomeDiretorioTrabalho = pasta(ted_client.PadraoDiretorioTrabalho);
		ted_client.NomeDiretorioHistorico = pasta(ted_client.PadraoDiretorioHistorico);
		ted_client.NomeDiretorioSalvamento = pasta(ted_client.PadraoDiretorioSalvamento);
	}

	/**
	 * Starts the program as a user does, Principal.main with these options, in the working folder
	 * (a Ted.cfg written before this call is read), and waits for its window (needs a display).
	 */
	static Principal janela(String... opcoes) throws Exception {
		iniciar();
		Principal.main(opcoes);
		// Polls every 50 ms for up to 30 s.
		for (long fim = System.currentTimeMillis() + 30000; Principal.frame == null || !Principal.frame.isShowing(); Thread.sleep(50))
			assertTrue("a janela não abriu", System.currentTimeMillis() < fim);
		EventQueue.invokeAndWait(() -> { });     // the event that shows it, which posts WINDOW_OPENED,
		EventQueue.invokeAndWait(() -> { });     // then windowOpened, which reads Ted.cfg and opens the file
		return Principal.frame;
	}

	private static String pasta(String nome) {
		File pasta = new File(Global.DiretorioCorrente, nome);
		pasta.mkdirs();
		return pasta.getAbsolutePath();
	}

	/**
	 * Waits (up to 30 s) for a shown dialog whose title contains titulo (called off the event
	 * thread), and until its windowOpened has run: the event that shows it posts WINDOW_OPENED,
	 * which is dispatched before the second of two steps on the event thread.
	 */
	static JDialog dialogo(String titulo) throws Exception {
		for (long fim = System.currentTimeMillis() + 30000; System.currentTimeMillis() < fim; Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getTitle().contains(titulo)) {
					EventQueue.invokeAndWait(() -> { });
					EventQueue.invokeAndWait(() -> { });
					return (JDialog) w;
				}
		throw new AssertionError("não apareceu o diálogo " + titulo);
	}

	/**
	 * Clicks, on the event thread and without waiting, the button of janela with this text: its
	 * action, then the mouse click that some of the program's listeners wait for.
	 */
	static void clicar(Container janela, String texto) {
		AbstractButton botao = (AbstractButton) procurar(janela, texto);
		if (botao == null)
			throw new AssertionError("não achou o botão " + texto);
		EventQueue.invokeLater(botao::doClick);
		// Both steps are queued on the event thread, so the mouse click always follows the action.
		EventQueue.invokeLater(() -> botao.dispatchEvent(new MouseEvent(botao, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, 1, false)));
	}

	/** The message of a JOptionPane dialog, or the text of every text component of janela. */
	static String texto(Container janela) {
		StringBuilder sb = new StringBuilder();
		for (Component c : janela.getComponents()) {
			if (c instanceof JOptionPane)
				return String.valueOf(((JOptionPane) c).getMessage());
			if (c instanceof JTextComponent)
				sb.append(((JTextComponent) c).getText()).append('\n');
			if (c instanceof javax.swing.JLabel)
				sb.append(((javax.swing.JLabel) c).getText()).append('\n');
			if (c instanceof Container)
				sb.append(texto((Container) c));
		}
		return sb.toString();
	}

	/** The dialog's text fields, in order, given these values. */
	static Void preencher(Container janela, String... valores) {
		preencher(janela, Arrays.asList(valores).iterator());
		return null;
	}

	private static void preencher(Container janela, Iterator<String> valores) {
		for (Component c : janela.getComponents())
			if (c instanceof JTextComponent)
				((JTextComponent) c).setText(valores.next());
			else if (c instanceof Container)
				preencher((Container) c, valores);
	}

	/** The first component of this class inside c, or null. */
	static <T extends Component> T procurar(Container c, Class<T> classe) {
		for (Component f : c.getComponents()) {
			// A match is returned before its own children are searched.
			T achou = classe.isInstance(f) ? classe.cast(f) : f instanceof Container ? procurar((Container) f, classe) : null;
			if (achou != null)
				return achou;
		}
		return null;
	}

	/** Starts the step on the event thread, where the program runs it, without waiting. */
	static <T> FutureTask<T> noEDT(Callable<T> passo) {
		FutureTask<T> t = new FutureTask<>(passo);
		EventQueue.invokeLater(t);
		return t;
	}

	/** Runs the step on the event thread and gives its result. */
	static <T> T naEDT(Callable<T> passo) throws Exception {
		// Waits up to 30 s. A failure in the step comes back wrapped in an ExecutionException.
		return noEDT(passo).get(30, TimeUnit.SECONDS);
	}

	/** Polls the transfer as form_enviando's timer does, until it is no longer transmitting. */
	static int esperarTransferencia(Callable<Integer> estado) throws Exception {
		// At most 200 rounds of 100 ms, about 20 s. After that the last state is returned whatever
		// it is.
		for (int i = 0; i < 200; i++) {
			naEDT(() -> { Enviar.VerEstatistica(); return null; });
			if (estado.call() != Enviar.TRANSMITINDO)
				break;
			Thread.sleep(100);
		}
		return estado.call();
	}

	/**
	 * A reception server stand-in on porta (0: a free one), not started yet. ServidorTED is on
	 * the tests' class path at run time only (stubs-classes), hence the reflection.
	 */
	static Object servidor(int porta, File pasta, File parametros, String versoes) throws Exception {
		return Class.forName("ServidorTED").getConstructor(int.class, File.class, File.class, String.class)
				.newInstance(porta, pasta, parametros, versoes);
	}

	/** Starts the server; its port. */
	static int ligar(Object servidor) throws Exception {
		return (Integer) servidor.getClass().getMethod("iniciar").invoke(servidor);
	}

	static void desligar(Object servidor) throws Exception {
		servidor.getClass().getMethod("parar").invoke(servidor);
	}

	/** Every DOCSEFA transmits to this address. */
	static void apontar(String endereco) {
		// This changes only the loaded parameters, not parametros.dat.
		for (parametros.DadoDocSefa d : parametros.InfoDocSefa)
			d.EndTransmissao = endereco;
	}

	static Component procurar(Container janela, String texto) {
		for (Component c : janela.getComponents()) {
			// Only buttons are matched, including check boxes and radio buttons, and only on their
			// exact text.
			if (c instanceof AbstractButton && texto.equals(((AbstractButton) c).getText()))
				return c;
			Component achou = c instanceof Container ? procurar((Container) c, texto) : null;
			if (achou != null)
				return achou;
		}
		return null;
	}
}
