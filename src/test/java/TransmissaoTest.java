import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Transfers to the reception-server stand-in (ServidorTED, started here on a free port), through
 * the program's code: the connection test, the session and a document send, the parameter update,
 * cancelling, and a SOCKS proxy (Debian's danted).
 */
public class TransmissaoTest {

	/**
	 * Both paths are relative to the working folder; the server keeps its received files and
	 * protocolo.txt in PASTA.
	 */
	static final File PASTA = new File("servidor"), PARAMETROS = new File(PASTA, "parametros.dat");
	Object servidor;        // a ServidorTED: stubs-classes is on the test run's classpath only

	@BeforeClass
	public static void iniciar() throws Exception {
		Ambiente.janela();
		PASTA.mkdirs();
		Ambiente.naEDT(() -> new form_enviando());       // its status labels, which Enviar updates
	}

	@Before
	public void ligar() throws Exception {
		// Restored before every test because parametrosNovosDoServidor rewrites this file with a
		// higher version. REPLACE_EXISTING is needed because the file is left over from the
		// previous test.
		try (InputStream in = getClass().getResourceAsStream("/parametros.dat")) {
			Files.copy(in, PARAMETROS.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Port 0 lets the server pick a free port. The versions read newest;flag;oldest, and flag
		// 0 means the update is not mandatory.
		servidor = Ambiente.servidor(0, PASTA, PARAMETROS, "5.5.2;0;5.5.2");
		Ambiente.apontar("localhost:" + Ambiente.ligar(servidor));
	}

	@After
	public void desligar() throws Exception {
		// testeDeConexao has already stopped the server itself, so this second stop must be
		// harmless.
		Ambiente.desligar(servidor);
	}

	@Test
	public void testeDeConexao() throws Exception {
		assertEquals("Teste de conexão realizado com sucesso.", mensagem(this::testar).split("\n")[0]);
		// With the server stopped, the same call meets a refused connection. The program reports
		// that as an error message, not an exception.
		desligar();
		assertEquals("Ocorreu um erro no teste:\nConexão recusada no sistema SERVIDOR.\nTente novamente mais tarde.",
				mensagem(this::testar));
	}

	/** A Sintegra document to RS, set up for the send as Enviar does. */
	private static File configurarUpload() throws Exception {
		File doc = new File("conv5795.txt");
		// One 126-character line plus CRLF, 128 bytes: "10" at offset 0, "RS" at offset 95, "11 "
		// at offset 123.
		Files.write(doc.toPath(), String.format("10%-93sRS%-26s11 \r\n", "", "").getBytes(StandardCharsets.ISO_8859_1));
		// ConfigurarUpload takes the index of the document type, not its name.
		int tipo = 0;
		while (!parametros.Documento.get(tipo).tipo.equals("CONV57/95TXT"))
			tipo++;
		form_enviando.ConfigurarUpload(doc.getAbsolutePath(), doc.lastModified(), doc.length(), tipo, "RS", true, null, "fulano", "x", false);
		return doc;
	}

	@Test
	public void sessaoEDocumento() throws Exception {
		File doc = configurarUpload();

		// The order matters: the identification must reach state 3 before the session is
		// concluded, and only then is the document prepared and sent.
		assertTrue(Ambiente.naEDT(Enviar::IniciarSessao));
		assertEquals(3, Ambiente.esperarTransferencia(() -> Enviar.InfoUpload.UltimoEstadoIdentificacao));
		assertTrue(Enviar.InfoUpload.MsgErro, Ambiente.naEDT(Enviar::ConcluirInicioSecao));

		assertTrue(Enviar.InfoUpload.MsgErro, Ambiente.naEDT(() -> Enviar.PrepararEnvio(false, doc.getAbsolutePath(), "RS", true, "fulano", "x", null)));
		assertTrue(Ambiente.naEDT(Enviar::EnviarArq));
		assertEquals(3, Ambiente.esperarTransferencia(() -> Enviar.InfoUpload.UltimoEstadoCallback));
		// The callback has reached state 3 here, so the whole file has gone.
		assertEquals(100, Enviar.InfoUpload.Porcentagem);
		assertTrue(Enviar.InfoUpload.MsgErro, Ambiente.naEDT(Enviar::TerminaTransmissaoAssincrona));
		// The server kept the document under the protocol number the receipt line gave
		assertTrue(new File(PASTA, "RS_" + Enviar.InfoUpload.NumeroProtocoloCompleto + "_CSAIDA.ENV").exists());
	}

	@Test
	public void parametrosNovosDoServidor() throws Exception {
		// One revision above the program's own parameters, M.m.r becomes M.m.(r+1). The server
		// therefore finds its version newer and sends every record.
		String versao = parametros.Maior_VersaoParametros + "." + parametros.Menor_VersaoParametros + "."
				+ (parametros.Revisao_VersaoParametros + 1);
		// (?m) lets ^ and $ match at each line, and replaceFirst changes only the first VERSAO
		// line.
		String novos = new String(Files.readAllBytes(PARAMETROS.toPath()), StandardCharsets.ISO_8859_1)
				.replaceFirst("(?m)^VERSAO;.*$", "VERSAO;" + versao);
		Files.write(PARAMETROS.toPath(), novos.getBytes(StandardCharsets.ISO_8859_1));

		// Sobre, the parameters' "Atualizar..." (the page's first)
		assertEquals("Arquivo de Parâmetros atualizado para versão " + versao + ".", mensagem(() -> {
			((AbstractButton) Ambiente.procurar(Principal.frame, "Atualizar...")).doClick();
			// The value is ignored; only the message box matters.
			return 0;
		}));
		// The server sends the records with "\n" only, so the expected text drops the CRs of the
		// resource file.
		assertEquals(novos.replace("\r", ""), new String(Files.readAllBytes(new File("parametros.dat").toPath()), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void cancelar() throws Exception {
		// Backlog 1 on loopback: the connection is taken into the queue but never accepted or
		// answered, so the identification stays in state 1.
		try (ServerSocket mudo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Ambiente.apontar("localhost:" + mudo.getLocalPort());          // accepts, never answers
			Enviar.InfoUpload.IndiceDocSefa = 0;
			assertTrue(Ambiente.naEDT(Enviar::IniciarSessao));
			Ambiente.naEDT(() -> { Enviar.VerEstatistica(); return null; });
			assertEquals(1, Enviar.InfoUpload.UltimoEstadoIdentificacao);
			// Stop and re-read in one event-thread task, so nothing else runs between them.
			Ambiente.naEDT(() -> { Enviar.PararEnviar(); Enviar.VerEstatistica(); return null; });
			assertEquals(2, Enviar.InfoUpload.UltimoEstadoIdentificacao);
		}
	}

	/** The parameter update when the sync file names a UF that no organ serves: refused. */
	@Test
	public void sincronizacaoParaUFSemOrgao() throws Exception {
		File uf = new File(Global.ArquivoCom_UF_ParaSincronizarParametros);
		Files.write(uf.toPath(), "PR;EFD\r\n".getBytes(StandardCharsets.ISO_8859_1));
		try {
			assertFalse(form_enviando.ConfigurarRenovacaoParametros());
		} finally {
			uf.delete();
			// Shared static state, reset so later tests do not synchronise every time.
			form_enviando.SincronizarSempre = false;
		}
	}

	/** The capture of the TLS debug output, stopped as SessaoSSL stops it, reports it no longer runs. */
	@Test
	public void capturaDaSaidaParada() throws Exception {
		LendoStdout.pin = new PipedInputStream();
		// The pipe is connected before the reader starts, so it has a stream to read.
		LendoStdout.pout = new PipedOutputStream(LendoStdout.pin);
		LendoStdout.Parar = false;
		LendoStdout leitor = new LendoStdout("ler stdout");
		leitor.start();
		// Set right after start: the reader must notice the stop whether or not it has read
		// anything.
		LendoStdout.Parar = true;
		// The bounded join makes a reader that never stops fail the assertion instead of hanging
		// the run.
		leitor.join(5000);
		assertFalse(LendoStdout.isRunning());
	}

	/**
	 * Dial-up (a connection the build gives the library stand-in in TED_DIALUP) dropping and dialled
	 * again while the dialog waits for the identification, then for the transfer (to a server that
	 * never answers): each starts again, as form_enviando's timer ticks.
	 */
	@Test
	public void discagemDuranteIdentificacaoETransferencia() throws Exception {
		configurarUpload();
		// The real address is kept so that finally can point the program back at it for the later
		// tests.
		String servidor = parametros.InfoDocSefa.get(0).EndTransmissao;
		Internet.EhDialUp = true;
		Internet.AtivarConexaoDialUp("Provedor Um");
		form_enviando f = Ambiente.naEDT(() -> new form_enviando());
		Callable<Void> tique = () -> { f.TimerUpload_Timer(); return null; };
		try (ServerSocket mudo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Ambiente.apontar("localhost:" + mudo.getLocalPort());
			Ambiente.naEDT(tique);          // dials
			Ambiente.naEDT(tique);          // connected: the identification starts
			Principal.ted_lib.DesconectarProvedor("Provedor Um", new byte[Global.TamMsgErro], Global.TamMsgErro);
			Ambiente.naEDT(tique);          // dials again; the identification is stopped
			Ambiente.apontar(servidor);
			Ambiente.naEDT(tique);          // connected: the identification again
			// At most 100 ticks 100 ms apart, about 10 s, for the identification to finish.
			for (int i = 0; i < 100 && Enviar.InfoUpload.UltimoEstadoIdentificacao != Enviar.TERMINOU_TRANSMISSAO; i++) {
				Thread.sleep(100);
				Ambiente.naEDT(tique);
			}
			Ambiente.naEDT(tique);          // the document prepared
			Ambiente.apontar("localhost:" + mudo.getLocalPort());
			Ambiente.naEDT(tique);          // the transfer starts
			Principal.ted_lib.DesconectarProvedor("Provedor Um", new byte[Global.TamMsgErro], Global.TamMsgErro);
			Ambiente.naEDT(tique);          // dials again; the transfer is stopped
			Ambiente.naEDT(tique);          // connected: the transfer again
			Ambiente.naEDT(() -> { Enviar.VerEstatistica(); return null; });
			assertEquals(Enviar.TRANSMITINDO, Enviar.InfoUpload.UltimoEstadoCallback);
		} finally {
			// Stopped and reset even on failure, since the dial-up flag and the address are static
			// and shared by the other tests.
			Enviar.PararEnviar();
			Internet.EhDialUp = false;
			Ambiente.apontar(servidor);
		}
	}

	@Test
	public void pelaProxySocks() throws Exception {
		// Skipped where danted is not installed.
		assumeTrue(new File("/usr/sbin/danted").canExecute());
		// Each port is closed again at once, so danted can bind it.
		int portaSemSenha = livre(), portaComSenha = livre();
		Process semSenha = danted("none", portaSemSenha), comSenha = danted("username", portaComSenha);
		try {
			socks(portaSemSenha, "", "");
			assertEquals("Teste de conexão realizado com sucesso.", mensagem(this::testar).split("\n")[0]);
			// The second proxy requires a user name; a refused login is reported with the SOCKS
			// server's address.
			socks(portaComSenha, "fulano", "senha errada");
			assertTrue(mensagem(this::testar).contains("servidor SOCKS no endereço localhost."));
			semSenha.destroy();             // the proxy gone, the server up: the test went through it
			semSenha.waitFor();
			socks(portaSemSenha, "", "");
			assertEquals("Ocorreu um erro no teste:\nConexão recusada no sistema SERVIDOR.\nTente novamente mais tarde.",
					mensagem(this::testar));
		} finally {
			semSenha.destroy();
			comSenha.destroy();
			// Cleared in the library as well, so later tests connect directly.
			form_cfg_socks.EnderecoServidorSOCKS = "";
			Principal.ted_lib.Informacoes_SOCKS("", (short) 0, (short) 0, "", "");
		}
	}

	/** The Testar page's call. */
	private int testar() {
		parametros.DadoDocSefa d = parametros.InfoDocSefa.get(0);
		return Enviar.TransmiteTeste(d.EndTransmissao, d.SEFA, d.SenhaTedServer);
	}

	/** The SOCKS 5 settings of form_cfg_socks, handed to the library as its OK button does. */
	private static void socks(int porta, String usuario, String senha) {
		form_cfg_socks.EnderecoServidorSOCKS = "localhost";
		form_cfg_socks.PortaServidorSOCKS = porta;
		Principal.ted_lib.Informacoes_SOCKS("localhost", (short) form_cfg_socks.PortaServidorSOCKS, (short) 1, usuario, senha);
	}

	private static int livre() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** danted on that loopback port, with that SOCKS method. */
	private static Process danted(String metodo, int porta) throws Exception {
		// The file is made in the working folder; its log is written next to it as <name>.log.
		File cfg = File.createTempFile("danted", ".conf", new File("").getAbsoluteFile());
		// logoutput stderr ends up in the .log because the error stream is merged into the output.
		Files.write(cfg.toPath(), ("logoutput: stderr\ninternal: 127.0.0.1 port = " + porta + "\nexternal: 127.0.0.1\n"
				+ "socksmethod: " + metodo + "\nclientmethod: none\nuser.unprivileged: nobody\n"
				+ "client pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\nsocks pass { from: 127.0.0.0/8 to: 0.0.0.0/0 }\n")
				.getBytes(StandardCharsets.US_ASCII));
		Process p = new ProcessBuilder("/usr/sbin/danted", "-f", cfg.getPath())
				.redirectErrorStream(true).redirectOutput(new File(cfg.getPath() + ".log")).start();
		// Up to 50 tries 100 ms apart, about 5 s, until the port accepts a connection.
		for (int i = 0; i < 50; i++) {
			try (Socket s = new Socket("127.0.0.1", porta)) {
				return p;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		fail("danted não começou: " + new String(Files.readAllBytes(new File(cfg.getPath() + ".log").toPath())));
		// Not reached, since fail throws.
		return null;
	}

	/** Runs the step on the event thread and returns the text of the message box it shows. */
	private static String mensagem(Callable<Integer> passo) throws Exception {
		// The step runs later on the event thread, because a modal box blocks it. This thread
		// polls for the box and closes it.
		FutureTask<Integer> t = new FutureTask<>(passo);
		EventQueue.invokeLater(t);
		// 300 rounds of 100 ms: the box must appear within about 30 s.
		for (int i = 0; i < 300; i++) {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					JOptionPane p = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					// Setting the value closes the box and lets the step return; get then waits up
					// to 10 s for that.
					EventQueue.invokeLater(() -> p.setValue(JOptionPane.OK_OPTION));
					t.get(10, TimeUnit.SECONDS);
					return String.valueOf(p.getMessage());
				}
			Thread.sleep(100);
		}
		fail("nenhuma mensagem");
		return null;
	}
}
