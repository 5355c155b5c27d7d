/*
 * Drives the running program's main window from the test thread, acting on the event thread
 * through Ambiente and polling for results. The class setup writes a Ted.cfg with two retries and
 * windows covering every whole day, opens the window, copies parametros.dat into the server
 * folder, starts the server object on a free port and points every document type at it. Each test
 * schedules a fresh copy of an example document through Abrir and Agendar, then watches table
 * cells, the entry's history file and Agenda.dat. After each test, limpar switches the schedule
 * off and marks every entry removed. The helpers find the status-bar button by its tooltip, answer
 * message boxes through their JOptionPane and click table rows by dispatching mouse events.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The schedule through the window: Agendar on Enviar, Timer1's state machine sending to the
 * reception-server stand-in (started here), the status-bar agenda button, retries up to
 * "Erro grave!" and Reabilitar, Remover with the entry's files, switching off during a transfer.
 */
public class AgendaTest {

	static final File PASTA = new File("servidor");
	static Object servidor;         // a ServidorTED: stubs-classes is on the test run's classpath only
	static String endereco;
	/**
	 * Counts the documents copied so far. It prefixes each copy's name, so every agendar call
	 * schedules a new file.
	 */
	static int documentos;

	@BeforeClass
	public static void iniciar() throws Exception {
		Ambiente.iniciar();
		// Tentativas=2 is the count that tentativasAteErroGraveEReabilitar expects in the history:
		// "depois de 2 tentativas".
		StringBuilder cfg = new StringBuilder("[Config]\nE-mail do Contribuinte=fulano@exemplo.com.br\nTentativas=2\nNumero de faixas=7\n");
		for (int i = 0; i < 7; i++)     // every day, all day
			cfg.append("[Horarios" + i + "]\nDia=" + (i + 1) + "\nInicio=0\nFim=86400\n");
		// Written before janela, so the program reads it when its window opens.
		Files.write(new File("Ted.cfg").toPath(), cfg.toString().getBytes(StandardCharsets.ISO_8859_1));
		Ambiente.janela();
		PASTA.mkdirs();
		File parametros = new File(PASTA, "parametros.dat");
		Files.copy(new File("parametros.dat").toPath(), parametros.toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Port 0 lets the server take a free port, which ligar returns.
		servidor = Ambiente.servidor(0, PASTA, parametros, "5.5.2;0;5.5.2");
		// The address is kept so that the tests that redirect the transfer can point back to it.
		Ambiente.apontar(endereco = "localhost:" + Ambiente.ligar(servidor));
	}

	@AfterClass
	public static void parar() throws Exception {
		Ambiente.desligar(servidor);
	}

	/** The schedule switched off from the status bar, and the entries of the test out of the way. */
	@After
	public void limpar() throws Exception {
		// A click toggles the schedule, so the button is pressed only when ModoAgenda is not 0.
		// The tooltip then confirms the schedule is off.
		if (Principal.ModoAgenda != 0)
			clicarAgenda();
		esperar(() -> "Agenda Desativada.".equals(botaoAgenda().getToolTipText()), 10);
		// Run on the event thread because the entries and the table model are Swing state.
		Ambiente.naEDT(() -> {
			for (Agenda.DadoAgenda da : Agenda.Agendamento)
				da.Removido = true;
			Principal.tbmAgendamentos.ApagarDados();
			Principal.tbmAgendamentos.fireTableDataChanged();
			return null;
		});
	}

	@Test
	public void agendarEEnviarNoHorario() throws Exception {
		// agendar returns the row count read before scheduling, which is the new entry's model
		// row.
		int linha = agendar("sped.txt");
		Agenda.DadoAgenda da = Agenda.Agendamento.get(Principal.tbmAgendamentos.obterTag(linha));
		String env = Enviar.InfoUpload.ArquivoEncriptado;
		assertTrue(new File(env).exists());
		assertTrue(historico(linha).contains("Arquivo agendado com sucesso."));
		assertTrue(agendaDat().contains("ArqE|" + env + "\n"));

		// The status-bar button turns the schedule on, in time windows; none covers now
		ArrayList<Agenda.TipoFaixaHorario> faixas = new ArrayList<>(Agenda.FaixaHorario);
		// With no window at all, the current time falls outside every window, so the schedule can
		// only wait.
		Ambiente.naEDT(() -> { Agenda.FaixaHorario.clear(); return null; });
		clicarAgenda();
		esperar(() -> "Agenda Esperando Horário de transmissão.".equals(botaoAgenda().getToolTipText()), 5);
		// Two more seconds show that nothing is sent while the schedule waits.
		Thread.sleep(2000);
		assertEquals("Agendado", celula(linha, 3));
		// With the windows back, Timer1 can send the entry on its next run.
		Ambiente.naEDT(() -> Agenda.FaixaHorario.addAll(faixas));
		esperar(() -> "Enviado".equals(celula(linha, 3)), 30);
		assertEquals("100%", celula(linha, 4));
		// The receipt is saved in the save folder under a name built from the full protocol
		// number.
		assertTrue(new File(ted_client.NomeDiretorioSalvamento, "RS_F" + Enviar.InfoUpload.NumeroProtocoloCompleto + ".RCB").exists());

		// Informações (a double-click) and Histórico show the entry
		clicarLinha(linha, 2);
		JDialog info = Ambiente.dialogo("Informações sobre o documento EFD ICMS IPI");
		assertTrue(Ambiente.texto(info).contains(da.Arquivo));
		Ambiente.clicar(info, "OK");
		Ambiente.clicar(painelAgenda(), "Histórico");
		JDialog hist = Ambiente.dialogo("Histórico do Arquivo");
		assertTrue(Ambiente.texto(hist).contains("O Arquivo foi transmitido."));
		Ambiente.clicar(hist, "Fechar");

		// A restart reads the entry, sent, back from Agenda.dat
		Agenda.DadoAgenda lido = Ambiente.naEDT(() -> {
			// Emptying the list and calling LerAgenda acts as a restart. The entry is then found
			// by its history file, not by position.
			Agenda.Agendamento.clear();
			assertTrue(Agenda.LerAgenda());
			return Agenda.Agendamento.stream().filter(a -> da.arquivo_historico.equals(a.arquivo_historico)).findFirst().get();
		});
		assertEquals(da.Arquivo, lido.Arquivo);
		assertEquals(2, lido.ultimo_evento);
		assertEquals(100, lido.Porcentagem);
	}

	@Test
	public void tentativasAteErroGraveEReabilitar() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			Ambiente.apontar("localhost:" + s.getLocalPort());       // closed once s is: connection refused
		}
		try {
			Ambiente.clicar(Principal.frame, "Configurar Agenda...");
			JDialog cfg = Ambiente.dialogo("Configuração da Agenda");
			// Immediate transmission makes the first try happen without the status-bar button.
			Ambiente.clicar(cfg, "Agenda com transmissão imediata.");
			Ambiente.clicar(cfg, "OK");
			int linha = agendar("sped.txt");
			esperar(() -> "Esperando...".equals(celula(linha, 3)), 10);
			esperar(() -> "Erro grave!".equals(celula(linha, 3)), 30);       // the second try, 10 s later
			assertTrue(historico(linha).contains("Erro recuper"));
			assertTrue(historico(linha).contains("Desistiu de transmitir o arquivo depois de 2 tentativas."));

			// The server address is restored before Reabilitar, so the next try can reach it.
			Ambiente.apontar(endereco);
			clicarLinha(linha, 1);
			Ambiente.clicar(painelAgenda(), "Reabilitar");
			esperar(() -> "Enviado".equals(celula(linha, 3)), 30);
		} finally {
			// Also restored when an assertion fails, so the later tests are not left pointing at
			// the closed port.
			Ambiente.apontar(endereco);
		}
	}

	@Test
	public void removerComOsArquivos() throws Exception {
		int linha = agendar("conv5795.txt");          // processing type 1
		String env = Enviar.InfoUpload.ArquivoEncriptado;
		// A processing-type-1 entry owns three files: the encrypted file, its ".ass" companion and
		// the history file.
		File[] arquivos = { new File(env), new File(env + ".ass"),
				new File(Agenda.Agendamento.get(Principal.tbmAgendamentos.obterTag(linha)).arquivo_historico) };
		for (File f : arquivos)
			assertTrue(f.getName(), f.exists());

		clicarLinha(linha, 1);
		Runnable apagar = () -> {          // the Delete key, to the table's listeners (focus aside)
			JTable t = Principal.table_ListaAgendamentos;
			for (KeyListener l : t.getKeyListeners())
				l.keyPressed(new KeyEvent(t, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, (char) 127));
		};
		// Posted without waiting: the confirmation is modal and would block this thread, which has
		// to answer it.
		EventQueue.invokeLater(apagar);
		// The question closed without an answer: nothing is removed
		assertEquals("Você tem certeza que deseja cancelar o agendamento selecionado?", responder(JOptionPane.CLOSED_OPTION));
		// An empty step on the event thread waits for the key handler to finish after the answer,
		// before the files are checked.
		Ambiente.naEDT(() -> null);
		for (File f : arquivos)
			assertTrue(f.getName(), f.exists());
		EventQueue.invokeLater(apagar);
		assertEquals("Você tem certeza que deseja cancelar o agendamento selecionado?", responder(JOptionPane.YES_OPTION));
		// The row count falls back to linha once the entry's row is gone.
		esperar(() -> Principal.tbmAgendamentos.getRowCount() == linha, 5);
		for (File f : arquivos)
			assertFalse(f.getName(), f.exists());
		assertFalse(agendaDat().contains(env));
	}

	@Test
	public void desligarDuranteATransferencia() throws Exception {
		// Closing retem at the end makes the retentor thread's accept fail, which ends that
		// thread.
		try (ServerSocket retem = retentor()) {
			Ambiente.apontar("localhost:" + retem.getLocalPort());
			int linha = agendar("sped.txt");
			clicarAgenda();
			esperar(() -> "Transmitindo...".equals(celula(linha, 3)), 10);      // the session open, the document held
			Thread.sleep(2000);
			// Still TRANSMITINDO two seconds later, so the transfer is stuck on the held file
			// rather than finished.
			assertEquals(Enviar.TRANSMITINDO, Enviar.InfoUpload.UltimoEstadoCallback);
			assertFalse(historico(linha).contains("interrompida."));
			clicarAgenda();
			esperar(() -> "Agenda Desativada.".equals(botaoAgenda().getToolTipText()), 5);
			// Switching off cancels the upload. The entry goes back to Agendado, and the history
			// records the interruption.
			assertEquals(Enviar.CANCELOU_POR_PEDIDO, Enviar.InfoUpload.UltimoEstadoCallback);
			assertEquals("Agendado", celula(linha, 3));
			assertTrue(historico(linha).contains("interrompida."));
		} finally {
			Ambiente.apontar(endereco);
		}
	}

	/** Hands IDENTIF.TXT on to the server and holds every other file: takes its header, never answers. */
	private static ServerSocket retentor() throws Exception {
		// Backlog of 5, listening on the loopback address only.
		ServerSocket retem = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		ArrayList<Socket> retidos = new ArrayList<>();          // held open, not collected
		new Thread(() -> {
			try {
				while (true) {
					Socket c = retem.accept();
					ByteArrayOutputStream cabecalho = new ByteArrayOutputStream();
					// Read byte by byte up to the newline, so nothing after the header is taken
					// out of the stream before forwarding.
					for (int b; (b = c.getInputStream().read()) != '\n' && b != -1; )
						cabecalho.write(b);
					// ArrayList.add always returns true, so a connection whose header lacks
					// ";IDENTIF.TXT;" is kept open, gets no answer, and the loop goes back to
					// accept.
					if (!cabecalho.toString(StandardCharsets.ISO_8859_1).contains(";IDENTIF.TXT;") && retidos.add(c))
						continue;
					// The real server's port comes from endereco: "localhost:5123" gives 5123.
					Socket s = new Socket("localhost", Integer.parseInt(endereco.split(":")[1]));
					// The header was consumed above, so it is sent again with its newline before
					// the rest of the stream.
					s.getOutputStream().write((cabecalho.toString(StandardCharsets.ISO_8859_1) + "\n").getBytes(StandardCharsets.ISO_8859_1));
					// Client-to-server bytes are copied on their own thread while this thread
					// copies the server's replies back, so both directions flow at once.
					new Thread(() -> { try { c.getInputStream().transferTo(s.getOutputStream()); } catch (Exception e) { } }).start();
					s.getInputStream().transferTo(c.getOutputStream());
					// Connections are forwarded one at a time: accept runs again only after both
					// sockets are closed.
					c.close();
					s.close();
				}
			} catch (Exception e) {         // closed
			}
		}).start();
		return retem;
	}

	/**
	 * Opens the example document in Enviar and presses Agendar, answering the sender's
	 * authentication when it is asked; the model row of the new entry.
	 */
	private static int agendar(String nome) throws Exception {
		// The counter makes names such as "1sped.txt" and then "2sped.txt".
		File doc = new File(++documentos + nome).getAbsoluteFile();       // a new file each time
		try (InputStream in = AgendaTest.class.getResourceAsStream("/documentos/" + nome)) {
			Files.copy(in, doc.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The row count is read on the event thread before Abrir, so it is the row the new entry
		// will take.
		int linha = Ambiente.naEDT(() -> {
			Principal.comboBox_ArquivoEnviar.setSelectedItem(doc.getPath());
			return Principal.tbmAgendamentos.getRowCount();
		});
		Ambiente.clicar(Principal.comboBox_ArquivoEnviar.getParent(), "Abrir");
		Ambiente.clicar(Principal.comboBox_ArquivoEnviar.getParent(), "Agendar");
		// The conv documents ask for sender authentication; its three text fields get the user,
		// the password and its repetition, in that order.
		if (nome.startsWith("conv")) {
			JDialog autenticacao = Ambiente.dialogo("Autenticação de Remetente");
			Ambiente.naEDT(() -> Ambiente.preencher(autenticacao, "fulano", "segredo", "segredo"));
			Ambiente.clicar(autenticacao, "OK");
		}
		assertEquals("O arquivo foi agendado com sucesso", responder(JOptionPane.OK_OPTION));
		return linha;
	}

	private static String agendaDat() throws Exception {
		File f = new File("Agenda.dat");
		// An absent file reads as "", so a contains check on it is simply false.
		return f.exists() ? Files.readString(f.toPath(), StandardCharsets.ISO_8859_1) : "";
	}

	private static String historico(int linha) throws Exception {
		// obterTag maps the table's model row to the entry's index in Agenda.Agendamento.
		File f = new File(Agenda.Agendamento.get(Principal.tbmAgendamentos.obterTag(linha)).arquivo_historico);
		return Files.readString(f.toPath(), StandardCharsets.ISO_8859_1);
	}

	private static Object celula(int linha, int coluna) throws Exception {
		return Ambiente.naEDT(() -> Principal.tbmAgendamentos.getValueAt(linha, coluna));
	}

	private static Container painelAgenda() {
		// Climbs from the table through its viewport and scroll pane to the panel that holds the
		// schedule buttons.
		return Principal.table_ListaAgendamentos.getParent().getParent().getParent();
	}

	/** The status bar's agenda button: the one whose tip tells the schedule's state (once Timer1 set it). */
	private static JButton botaoAgenda() throws Exception {
		// The button is found only once Timer1 has given it a tooltip starting with "Agenda",
		// hence the wait.
		esperar(() -> botao(Principal.frame.getContentPane()) != null, 10);
		return botao(Principal.frame.getContentPane());
	}

	private static JButton botao(Container c) {
		for (Component f : c.getComponents()) {
			// Searches depth first and returns the first match.
			if (f instanceof JButton && ((JButton) f).getToolTipText() != null && ((JButton) f).getToolTipText().startsWith("Agenda"))
				return (JButton) f;
			JButton b = f instanceof Container ? botao((Container) f) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	private static void clicarAgenda() throws Exception {
		JButton b = botaoAgenda();
		EventQueue.invokeLater(b::doClick);
	}

	/** Selects the row and clicks it (cliques times), as the mouse does, without waiting. */
	private static void clicarLinha(int linha, int cliques) {
		EventQueue.invokeLater(() -> {
			JTable t = Principal.table_ListaAgendamentos;
			// The entry is given as a model row; the view index is the one to select and click.
			int v = t.convertRowIndexToView(linha);
			t.setRowSelectionInterval(v, v);
			// The click lands 5 pixels inside the cell of column 1.
			Rectangle r = t.getCellRect(v, 1, true);
			t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, r.x + 5, r.y + 5, cliques, false, MouseEvent.BUTTON1));
		});
	}

	/** Waits for a message box, answers it and returns its message. */
	private static String responder(int opcao) throws Exception {
		// Polls every 100 ms for up to 30 s, looking for a shown dialog whose first content is a
		// JOptionPane.
		for (long fim = System.currentTimeMillis() + 30000; System.currentTimeMillis() < fim; Thread.sleep(100))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponentCount() > 0
						&& ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					JOptionPane p = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					// Setting the value on the event thread closes the option pane's dialog, and
					// the waiting show call returns that option.
					Ambiente.naEDT(() -> { p.setValue(opcao); return null; });
					return String.valueOf(p.getMessage());
				}
		throw new AssertionError("nenhuma mensagem");
	}

	/** Polls the condition for up to that many seconds. */
	private static void esperar(Callable<Boolean> condicao, int segundos) throws Exception {
		// The condition is checked before each sleep, and the assertion fails once the deadline
		// has passed: with 10 seconds, that is about 100 polls.
		for (long fim = System.currentTimeMillis() + segundos * 1000L; !condicao.call(); Thread.sleep(100))
			assertTrue("não aconteceu em " + segundos + " s", System.currentTimeMillis() < fim);
	}
}
