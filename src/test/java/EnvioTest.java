import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Enviar tab's send, through the program's own classes, to the reception-server stand-in
 * (ServidorTED, started here): a document of each processing type of the shipped parametros.dat,
 * the GIA validator's refusal, the version notices, -r's result file, and the job as the user runs
 * it in the window.
 */
public class EnvioTest {

	/**
	 * Two copies of parametros.dat exist: the server's, in PASTA, and the program's, in the
	 * working folder; parametros() writes both.
	 */
	static final File PASTA = new File("servidor"), PARAMETROS = new File(PASTA, "parametros.dat");
	/**
	 * Every server started is kept here, including those started by avisosDasVersoesDoServidor, so
	 * that desligar stops them all.
	 */
	static final List<Object> servidores = new ArrayList<>();
	static String parametrosOriginais;
	static int porta;

	@BeforeClass
	public static void iniciar() throws Exception {
		Ambiente.iniciar();
		PASTA.mkdirs();
		// Versions are given as newest;change flag;oldest allowed. Giving 5.5.2 as both newest and
		// oldest keeps the other tests free of version notices.
		porta = servidor("5.5.2;0;5.5.2");
		// The program's parameters and the server's name this server
		parametrosOriginais = new String(Files.readAllBytes(Paths.get("parametros.dat")), StandardCharsets.ISO_8859_1)
				.replace(";localhost;", ";localhost:" + porta + ";");
		// This must run after the port is put into the text, so the program's copy points at this
		// server.
		parametros(parametrosOriginais);
		Files.write(Paths.get("Ted.cfg"), ("[Config]\nE-mail do Contribuinte=fulano@exemplo.com.br\nPasta De Comprovantes="
				+ ted_client.NomeDiretorioSalvamento + "\n").getBytes(StandardCharsets.ISO_8859_1));
		// The GIA validator where the program runs it, as ted.sh puts it there
		File validador = new File("ValidadorGIA").getAbsoluteFile();
		// The script runs the ValidadorGIA class with this test's own JVM, from the folder or jar
		// that class was loaded from. Without setExecutable the program could not run it.
		Files.write(validador.toPath(), ("#!/bin/sh\nexec " + System.getProperty("java.home") + "/bin/java -cp "
				+ new File(Class.forName("ValidadorGIA").getProtectionDomain().getCodeSource().getLocation().toURI())
				+ " ValidadorGIA\n").getBytes(StandardCharsets.US_ASCII));
		validador.setExecutable(true);
		Ambiente.janela("-T");
		// The form is built on the EDT here so its labels exist before any Enviar call updates
		// them.
		Ambiente.naEDT(() -> new form_enviando());       // its status labels, which Enviar updates
	}

	@AfterClass
	public static void desligar() throws Exception {
		for (Object s : servidores)
			Ambiente.desligar(s);
	}

	@Test
	public void giaValidadaParaOutroEstado() throws Exception {
		String recibo = enviar(documento("gia.txt", "RS012024", "SC012024"), "SC", "");
		// The gap before "Data:" differs by document type: 9 spaces here, 7 for Sintegra and EFD.
		assertTrue(recibo, recibo.contains("  Protocolo TED:" + protocolo() + "         Data:"));
		assertTrue(recibo, recibo.contains("  Documento:GIA ST  Chave Transmissão:" + Enviar.InfoUpload.ChaveAleatoria + "\n"));
		// Outside RS the validator's text is cut down to the lines that speak of GIAs
		assertTrue(recibo, recibo.contains("\nComprovante de transmissão representativo de 1 GIA(s) ST.\n"));
		assertFalse(recibo, recibo.contains("maior segurança"));
		assertTrue(new File(ted_client.NomeDiretorioSalvamento, "SC_G" + protocolo() + ".RCB").exists());
	}

	@Test
	public void validadorRecusaGIA() throws Exception {
		File gia = documento("gia.txt", "GIAST0299000004", "GIAST0299000005");
		sessao();
		// PrepararEnvio stops on a modal dialog, so it runs as a FutureTask. That lets this thread
		// answer the dialog before the result is read.
		FutureTask<Boolean> preparar = Ambiente.noEDT(() -> Enviar.PrepararEnvio(false, gia.getPath(), "RS", false, "", "", null));
		assertTrue(responder("Erro de Validação!", "Fechar").contains("Registro 4: o total de registros (posições 10 a 15) é 000005, mas o arquivo tem 4."));
		assertFalse(preparar.get(30, TimeUnit.SECONDS));
		assertEquals("", Enviar.InfoUpload.MsgErro);     // form_enviando: "A transmissão do documento foi cancelada."
	}

	@Test
	public void sintegraComRemetente() throws Exception {
		String recibo = enviar(documento("conv5795.txt"), "RS", "fulano");
		assertTrue(recibo, recibo.contains("  Protocolo TED:" + protocolo() + "       Data:"));
		assertTrue(recibo, recibo.contains("  Documento:Sintegra 57/95 "));
		assertTrue(recibo, recibo.contains("Chave Transmissão:   " + Enviar.InfoUpload.ChaveAleatoria + "\n"));
		assertTrue(recibo, recibo.contains("  Remetente: fulano\n"));
		assertTrue(new File(ted_client.NomeDiretorioSalvamento, "RS_C" + protocolo() + ".RCB").exists());
	}

	/** A centred line of 69 characters, here the consultation address, on the receipt. */
	@Test
	public void enderecoDeConsultaDe69Caracteres() throws Exception {
		// The prefix is 44 characters, and 44 + 25 = 69.
		String endereco = "http://www.sefaz.rs.gov.br/consulta/recibos/" + "x".repeat(25);
		List<String> antes = new ArrayList<>();
		// Every entry is changed, so the test does not depend on which one the document uses.
		// InfoDocSefa is static, so the finally block restores it for later tests.
		for (parametros.DadoDocSefa d : parametros.InfoDocSefa) {
			antes.add(d.EndConsulta);
			d.EndConsulta = endereco;
		}
		try {
			String recibo = enviar(documento("conv5795.txt"), "RS", "");
			assertTrue(recibo, recibo.contains("\n" + endereco + "\n"));
		} finally {
			for (int i = 0; i < antes.size(); i++)
				parametros.InfoDocSefa.get(i).EndConsulta = antes.get(i);
		}
	}

	@Test
	public void especialComSeuReciboECarimbo() throws Exception {
		File doc = documento("generico_especial.txt");
		String recibo = enviar(doc, "RS", "");
		assertTrue(recibo, recibo.contains("  Protocolo TED:" + protocolo()));
		assertTrue(recibo, recibo.contains("RECIBO DE ENTREGA DA DECLARAÇÃO ESPECIAL"));     // the document's own
		assertTrue(new File(ted_client.NomeDiretorioSalvamento, "RS_E_E" + protocolo() + ".RCB").exists());
		assertEquals("ATENÇÃO: O comprovante de transmissão foi gravado no arquivo\n" + doc.getPath() + ".", carimbar());
		examinar(doc);      // the stamp read back: no IE, so no Sintegra key, whatever was sent before
		assertEquals("        ", Cabecalhos.CarimboTED.ChaveTransmissaoSintegra);
	}

	@Test
	public void convenio32bComChaveNoCarimbo() throws Exception {
		File doc = documento("conv5795_32b_carimbar.txt");
		String recibo = enviar(doc, "RS", "");
		assertTrue(recibo, recibo.contains("  Documento:Conv 57/95 32b "));
		assertTrue(new File(ted_client.NomeDiretorioSalvamento, "RS_V" + protocolo() + ".RCB").exists());
		String chave = Enviar.InfoUpload.ChaveTransmissaoSintegra;
		// The Sintegra key is exactly eight digits.
		assertTrue(chave, chave.matches("\\d{8}"));
		carimbar();
		examinar(doc);      // the stamp read back from the file
		assertEquals(protocolo(), Cabecalhos.CarimboTED.NumeroProtocoloTransmissao);
		assertEquals(chave, Cabecalhos.CarimboTED.ChaveTransmissaoSintegra);
	}

	/** An EFD, with -r: ResultadoTED.txt says OK and names the receipt, or NOK and the message. */
	@Test
	public void efdComArquivoDeResultado() throws Exception {
		File resultado = new File("ResultadoTED.txt");
		// This is a static flag, so the finally block resets it before other tests run.
		Principal.DeveGerarArquivoResultado = true;
		try {
			String recibo = enviar(documento("sped.txt"), "RS", "");
			assertTrue(recibo, recibo.contains("  Documento:EFD ICMS IPI "));
			assertTrue(new File(ted_client.NomeDiretorioSalvamento, "RS_F" + protocolo() + ".RCB").exists());
			String txt = ted_client.NomeDiretorioSalvamento + File.separator + "RS_F" + protocolo() + ".txt";
			assertEquals("OK\r\n" + txt + "\r\n", ler(resultado));
			assertTrue(ler(new File(txt)).contains("  Protocolo TED:" + protocolo() + "       Data:"));

			// The port is bound and then released when the try block ends. Nothing listens on it
			// afterwards, so the connection is refused.
			try (ServerSocket fechada = new ServerSocket(0)) {
				Ambiente.apontar("localhost:" + fechada.getLocalPort());
			}
			assertTrue(Ambiente.naEDT(Enviar::IniciarSessao));
			// Any final state will do here, since the failure is reported by ConcluirInicioSecao.
			Ambiente.esperarTransferencia(() -> Enviar.InfoUpload.UltimoEstadoIdentificacao);
			assertFalse(Ambiente.naEDT(Enviar::ConcluirInicioSecao));
			assertEquals("NOK\r\nConexão recusada no sistema SERVIDOR.\r\nTente novamente mais tarde.\r\n", ler(resultado));
		} finally {
			Principal.DeveGerarArquivoResultado = false;
			// The default server is restored even when an assertion fails.
			Ambiente.apontar("localhost:" + porta);
		}
	}

	/** The server's versoes: a newer version, a mandatory one, and 5.5.2 no longer allowed. */
	@Test
	public void avisosDasVersoesDoServidor() throws Exception {
		File sped = documento("sped.txt");
		try {
			// The send goes on; afterwards (Principal calls VerificaVersao) the notice
			Ambiente.apontar("localhost:" + servidor("5.6.0;0;5.5.2"));
			sessao();
			assertTrue(Enviar.InfoUpload.MsgErro, Ambiente.naEDT(() -> Enviar.PrepararEnvio(false, sped.getPath(), "RS", false, "", "", null)));
			// VerificaVersao shows a modal notice, so it runs as a FutureTask while responder
			// answers it.
			Ambiente.noEDT(() -> { Enviar.VerificaVersao(); return null; });
			assertTrue(responder("Nova versão do programa", "OK").contains("Recomendamos a instalação"));
			assertEquals("http://www.sefaz.rs.gov.br", form_msg_nova_versao.lbl_URL_Atualizacao.getText());

			Ambiente.apontar("localhost:" + servidor("5.6.0;1;5.5.2"));
			sessao();
			Ambiente.noEDT(() -> { Enviar.VerificaVersao(); return null; });
			assertTrue(responder("Nova versão obrigatória", "OK").contains("é obrigatória"));

			Ambiente.apontar("localhost:" + servidor("5.6.0;1;5.6.0"));
			sessao();
			FutureTask<Boolean> preparar = Ambiente.noEDT(() -> Enviar.PrepararEnvio(false, sped.getPath(), "RS", false, "", "", null));
			assertTrue(responder("Versão do programa de transmissão", "OK").contains("não pode mais ser utilizada"));
			assertFalse(preparar.get(30, TimeUnit.SECONDS));
			assertEquals("", Enviar.InfoUpload.MsgErro);     // form_enviando: "A transmissão do documento foi cancelada."
		} finally {
			Ambiente.apontar("localhost:" + porta);
		}
	}

	/** The job as the user runs it: the file typed with Enter, "Enviar como Teste" (-T), Enviar, the sender, the receipt. */
	@Test
	public void pelaJanela() throws Exception {
		// Changing the state in the EFD's header to SC makes the window ask for the sender.
		File sped = documento("sped.txt", "|RS|", "|SC|");       // SC asks the sender of an EFD
		Component editor = Principal.comboBox_ArquivoEnviar.getEditor().getEditorComponent();
		Ambiente.naEDT(() -> {
			Principal.comboBox_ArquivoEnviar.getEditor().setItem(sped.getPath());
			// Enter is sent straight to the editor, as a typed path would be confirmed.
			editor.dispatchEvent(new KeyEvent(editor, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
			return null;
		});
		Ambiente.clicar(abaEnviar(), "Enviar como Teste");
		Ambiente.clicar(abaEnviar(), "Enviar");

		JDialog autenticacao = Ambiente.dialogo("Autenticação de Remetente");
		Ambiente.naEDT(() -> Ambiente.preencher(autenticacao, "fulano", "segredo", "segredo"));
		Ambiente.clicar(autenticacao, "OK");
		responder("Arquivo Enviado", "OK");
		String recibo = responder("Comprovante de Transmissão", "Fechar");
		assertTrue(recibo, recibo.contains("TRANSMISSÃO DE TESTE"));
		assertTrue(recibo, recibo.contains("  Protocolo TED:" + protocolo()));
		assertTrue(recibo, recibo.contains("  Remetente: fulano"));
		assertTrue(new File(ted_client.NomeDiretorioSalvamento, "SC_F" + protocolo() + ".RCB").exists());
	}

	/**
	 * Several files in one send, through the window, one of them skipped at the open (files of
	 * another type refused); and the send stops at a file become invalid.
	 */
	@Test
	public void variosArquivosNumEnvio() throws Exception {
		// b differs from a only in the company name. It is a second file of the same type.
		File a = documento("gia.txt"), b = documento("gia.txt", "EMPRESA TESTE", "EMPRESA OUTRA");
		File estranho = new File("gia_estranho.txt").getAbsoluteFile();
		Files.write(estranho.toPath(), "não é documento\r\n".getBytes(StandardCharsets.ISO_8859_1));
		// The first file skipped (already sent; No): the next ones are still held to the first accepted's type
		File enviado = documento("conv5795_32b_carimbar.txt");
		enviar(enviado, "RS", "");
		carimbar();
		// The order is conv5795_32b_carimbar.txt, gia.txt, sped.txt. Skipping the first makes the
		// GIA the type that sped.txt is refused against.
		escolher(enviado, a, documento("sped.txt"));        // the chooser gives them in name order
		JOptionPane jaEnviado = Ambiente.procurar(Ambiente.dialogo("Abrindo conv5795_32b_carimbar.txt"), JOptionPane.class);
		Ambiente.naEDT(() -> { jaEnviado.setValue(JOptionPane.NO_OPTION); return null; });
		assertTrue(responder("Abrindo sped.txt", "OK").startsWith("Os documentos selecionados são de tipos diferentes!"));

		// The order is gia.txt, gia_estranho.txt, outro_gia.txt. The unreadable file is refused at
		// the open, leaving 2.
		escolher(a, estranho, b);
		responder("Abrindo gia_estranho.txt", "OK");
		assertTrue(Ambiente.texto(abaEnviar()).contains("[2 documentos]"));
		Ambiente.clicar(abaEnviar(), "Enviar");
		responder("Arquivo Enviado", "OK");
		responder("Arquivo Enviado", "OK");
		// An empty title matches whichever dialog is showing.
		assertTrue(responder("", "OK").startsWith("Foram enviados 2 documentos."));

		// The server's newer parameters: RS takes no GIA ST any more
		String novos = parametrosOriginais.replaceFirst("(?m)^VERSAO;.*$", "VERSAO;9.0.0").replace(",GIAST02;", ";");
		Files.write(PARAMETROS.toPath(), novos.getBytes(StandardCharsets.ISO_8859_1));
		try {
			escolher(a, b);
			int identificacoes = identificacoes();
			Ambiente.clicar(abaEnviar(), "Enviar");
			assertEquals("Este arquivo é destinado a Secretaria da Fazenda Rio Grande do Sul.\n"
					+ "Mas atualmente este órgão não recebe documentos GIA ST pela internet!\n", responder("Estabelecendo Sessão", "OK"));
			// This gives a second attempt, if any were made, time to leave its identification
			// file.
			Thread.sleep(2000);
			// Exactly one identification was made, for the first file.
			assertEquals(identificacoes + 1, identificacoes());    // the second file was not tried
			for (Window w : Window.getWindows())
				assertFalse(w instanceof JDialog && w.isShowing());
		} finally {
			// Both copies are restored and read again, so the static parameters match later tests.
			parametros(parametrosOriginais);
		}
	}

	// ----------------------------------------------------------------------------------------------

	/** A ServidorTED announcing these versions (newest;change flag;oldest allowed), on a free port. */
	private static int servidor(String versoes) throws Exception {
		Object s = Ambiente.servidor(0, PASTA, PARAMETROS, versoes);
		servidores.add(s);
		return Ambiente.ligar(s);
	}

	/** The parameters of the program (read again) and of the server. */
	private static void parametros(String texto) throws Exception {
		Files.write(PARAMETROS.toPath(), texto.getBytes(StandardCharsets.ISO_8859_1));
		Files.write(Paths.get("parametros.dat"), texto.getBytes(StandardCharsets.ISO_8859_1));
		// The program's copy is read again, so the static parametros fields reflect texto.
		assertTrue(parametros.MsgErro, parametros.LerParametro(new File("parametros.dat").getAbsolutePath()));
	}

	/** The last protocol number the server gave. */
	private static String protocolo() throws Exception {
		// The server writes this file on each protocol it gives.
		return ler(new File(PASTA, "protocolo.txt")).trim();
	}

	private static int identificacoes() {
		// The server writes one such file per identification. PASTA is created in iniciar, so list
		// does not return null.
		return PASTA.list((d, n) -> n.endsWith("_IDENTIF.TXT")).length;
	}

	/** A copy, in the working folder, of an example document, with de replaced by para. */
	private static File documento(String nome, String... dePara) throws Exception {
		// ISO-8859-1 maps every byte to one char, so the copy keeps the example's bytes except the
		// replaced text.
		String texto = new String(Files.readAllBytes(Paths.get(EnvioTest.class.getResource("/documentos/" + nome).toURI())),
				StandardCharsets.ISO_8859_1);
		for (int i = 0; i < dePara.length; i += 2)
			texto = texto.replace(dePara[i], dePara[i + 1]);
		// Copies with replacements are prefixed "outro_" so they never overwrite the plain copy.
		// For example, gia.txt becomes outro_gia.txt.
		File copia = new File((dePara.length > 0 ? "outro_" : "") + nome).getAbsoluteFile();
		Files.write(copia.toPath(), texto.getBytes(StandardCharsets.ISO_8859_1));
		return copia;
	}

	private static Enviar.TEnviar examinar(File doc) {
		Enviar.TEnviar info = new Enviar.TEnviar();
		info.Arquivo = doc.getPath();
		assertTrue(info.MsgErro, Enviar.ExaminarArquivo(info));
		return info;
	}

	/** Identification, as form_enviando begins. */
	private static void sessao() throws Exception {
		assertTrue(Ambiente.naEDT(Enviar::IniciarSessao));
		// The test waits for identification state 3, the one the send goes on from.
		assertEquals(3, Ambiente.esperarTransferencia(() -> Enviar.InfoUpload.UltimoEstadoIdentificacao));
		assertTrue(Enviar.InfoUpload.MsgErro, Ambiente.naEDT(Enviar::ConcluirInicioSecao));
	}

	/** The send as form_enviando runs it (Principal having called ConfigurarUpload); the receipt's text. */
	private static String enviar(File doc, String destino, String usuario) throws Exception {
		// ConfigurarUpload is called first, as Principal does, so form_enviando holds the file,
		// size and type.
		form_enviando.ConfigurarUpload(doc.getPath(), doc.lastModified(), doc.length(), examinar(doc).NumTipoDoc, destino, false, null,
				usuario, "segredo", false);
		sessao();
		assertTrue(Enviar.InfoUpload.MsgErro, Ambiente.naEDT(() -> Enviar.PrepararEnvio(false, doc.getPath(), destino, false, usuario, "segredo", null)));
		assertTrue(Ambiente.naEDT(Enviar::EnviarArq));
		// The upload is complete when the callback reaches state 3.
		assertEquals(3, Ambiente.esperarTransferencia(() -> Enviar.InfoUpload.UltimoEstadoCallback));
		assertTrue(Enviar.InfoUpload.MsgErro, Ambiente.naEDT(Enviar::TerminaTransmissaoAssincrona));
		return String.join("", Principal.LinhasComprovante);
	}

	/** The stamp written back as form_enviando does after the receipt; the message shown. */
	private static String carimbar() throws Exception {
		FutureTask<Boolean> t = Ambiente.noEDT(Enviar::GravarCarimbo);
		String msg = responder("Gravando o Carimbo", "OK");
		assertTrue(t.get(30, TimeUnit.SECONDS));
		return msg;
	}

	/** The Enviar tab. */
	private static Container abaEnviar() {
		return Principal.comboBox_ArquivoEnviar.getParent();
	}

	/** The "…" button's choice of these files. */
	private static void escolher(File... arquivos) throws Exception {
		Ambiente.clicar(abaEnviar(), "...");
		JFileChooser fc = Ambiente.procurar(Ambiente.dialogo("Escolhendo o(s) arquivo(s)"), JFileChooser.class);
		Ambiente.naEDT(() -> { fc.setSelectedFiles(arquivos); fc.approveSelection(); return null; });
		// An empty task queued behind the approval returns only after the events it posted were
		// handled.
		Ambiente.naEDT(() -> null);
	}

	/** Waits for the dialog whose title contains titulo, presses botao on it and gives its text. */
	private static String responder(String titulo, String botao) throws Exception {
		JDialog d = Ambiente.dialogo(titulo);
		String texto = Ambiente.texto(d);
		Ambiente.clicar(d, botao);
		// The dialog must close within 10 s, checked every 50 ms.
		for (long fim = System.currentTimeMillis() + 10000; d.isShowing(); Thread.sleep(50))
			assertTrue(System.currentTimeMillis() < fim);
		return texto;
	}

	private static String ler(File f) throws Exception {
		// The expected texts contain non-ASCII characters, so they match only if the file was
		// written in the default charset.
		return new String(Files.readAllBytes(f.toPath()), Charset.defaultCharset());
	}
}
