import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The certificate path from the window: Sobre's "Atualizar..." of the trusted CAs builds cacert
 * from the zip of the stand-ins' tooling (GerarCertificados); Enviar on an SP EFD document (a
 * certificate document) lists the certificates of the Windows store's stand-in
 * (ProvedorSunMSCAPI, registered by the build's security properties) and sends over TLS
 * (SessaoSSL) to the server's stand-in, which must run on SessaoSSL's port 8017.
 */
public class CertificadoTest {

	/**
	 * Both folders are relative to the working folder.
	 */
	static final File PASTA = new File("servidor"), CERTIFICADOS = new File("certificados");
	/**
	 * Declared as Object because ServidorTED is only on the test classpath; its fields are reached
	 * through reflection.
	 */
	Object servidor;        // a ServidorTED: stubs-classes is on the test run's classpath only

	@BeforeClass
	public static void iniciar() throws Exception {
		Ambiente.iniciar();
		Files.write(Paths.get("Ted.cfg"), ("[Config]\nE-mail do Contribuinte=teste@exemplo.com.br\nPasta De Comprovantes="
				+ ted_client.NomeDiretorioSalvamento + "\n").getBytes(StandardCharsets.ISO_8859_1));
		// Called by name for the same classpath reason. The arguments are the base folder, the
		// parameters file, the UF and the keystore password.
		Class.forName("GerarCertificados").getMethod("gerar", File.class, File.class, String.class, char[].class)
				.invoke(null, new File("").getAbsoluteFile(), new File("parametros.dat"), "SP", "teste".toCharArray());
		// Set before Ambiente.janela(), so that the window and the lookup Enviar starts see the
		// property from the beginning.
		System.setProperty("ted.repositorio", new File(CERTIFICADOS, "usuario.p12").getAbsolutePath());
		Ambiente.janela();

		// Sobre, the trusted CAs' "Atualizar..." (the page's second): the FTP site can't be had
		List<AbstractButton> atualizar = new ArrayList<>();
		botoes(Principal.frame, "Atualizar...", atualizar);
		// invokeLater rather than invokeAndWait, because the click shows a modal message that
		// would block; mensagem() reads that message and closes it.
		EventQueue.invokeLater(atualizar.get(1)::doClick);
		assertEquals("Atualização das ACs de confiança foi realizada com sucesso a partir de\n"
				+ new File("PRO", "ACCompactadoPRO.zip").getAbsolutePath() + ".", mensagem());
		assertTrue(new File("cacert").isFile());
	}

	@After
	public void desligar() throws Exception {
		// The server is stopped after each test so that the next enviar can bind port 8017 again.
		Ambiente.desligar(servidor);
	}

	@Test
	public void eCNPJAteORecibo() throws Exception {
		JDialog lista = enviar("servidor.p12", "EMPRESA EXEMPLO LTDA");
		String dados = Ambiente.texto(lista);
		assertTrue(dados, dados.contains("\n12.345.678/0001-95\n") && dados.contains("\nFULANO DE TAL\n") && dados.contains("\n123.456.789-09\n"));
		Ambiente.clicar(lista, "OK");

		Ambiente.clicar(Ambiente.dialogo("Arquivo Enviado"), "OK");
		JDialog recibo = Ambiente.dialogo("Comprovante de Transmissão de Arquivo");
		String texto = Ambiente.texto(recibo);
		assertTrue(texto, texto.contains("Remetente: 12.345.678/0001-95  123.456.789-09"));
		// (?s) lets .* cross line breaks, so the whole receipt text collapses to the protocol's
		// digits.
		String protocolo = texto.replaceFirst("(?s).*Protocolo TED:(\\d+).*", "$1");
		// The server keeps each document as SP_<protocolo>_FSAIDA.ENV in PASTA.
		assertTrue(texto, new File(PASTA, "SP_" + protocolo + "_FSAIDA.ENV").exists());
		Ambiente.clicar(recibo, "Fechar");
	}

	@Test
	public void servidorComOutroCNPJ() throws Exception {
		JDialog lista = enviar("servidor_outro_cnpj.p12", "BELTRANA DA SILVA");
		String dados = Ambiente.texto(lista);
		assertTrue(dados, dados.contains("\n987.654.321-00\n"));
		Ambiente.clicar(lista, "OK");
		assertEquals("ATENÇÃO: O CNPJ 99888777000166 do certificado do TED_SERVER não confere com o CNPJ 44555666000181"
				+ " configurado no arquivo de parâmetros!\nEntre em contato com a Secretaria da Fazenda São Paulo.\n", mensagem());
	}

	/** SP's SEFA line gives its CNPJ as "-", as the file gives its other absent fields: no server is trusted. */
	@Test
	public void sefaSemCNPJ() throws Exception {
		byte[] original = Files.readAllBytes(Paths.get("parametros.dat"));
		// Only SP's CNPJ is replaced by "-"; the rest of the file stays byte for byte.
		Files.write(Paths.get("parametros.dat"), new String(original, StandardCharsets.ISO_8859_1)
				.replace(";44555666000181", ";-").getBytes(StandardCharsets.ISO_8859_1));
		try {
			assertTrue(parametros.MsgErro, parametros.LerParametro(new File("parametros.dat").getAbsolutePath()));
			Ambiente.clicar(enviar("servidor.p12", "EMPRESA EXEMPLO LTDA"), "OK");
			assertEquals("Erro interno 613: Não foi configurado o CNPJ para a SEFAZ-SP no arquivo de parâmetros! ", mensagem().replace('\n', ' '));
		} finally {
			// The original bytes are restored and read again, so later tests see the configured
			// CNPJ.
			Files.write(Paths.get("parametros.dat"), original);
			parametros.LerParametro(new File("parametros.dat").getAbsolutePath());
		}
	}

	/**
	 * Starts the server on 8017 with this certificate, opens a copy of the SP EFD document, presses
	 * Enviar, and in the certificate list (both certificates there) chooses the one named so.
	 */
	private JDialog enviar(String certificado, String nome) throws Exception {
		servidor = Ambiente.servidor(8017, PASTA, new File("parametros.dat"), "5.5.2;0;5.5.2");
		// The certificate is set before ligar, so the server starts with it.
		servidor.getClass().getDeclaredField("certificado").set(servidor, new File(CERTIFICADOS, certificado));
		Ambiente.ligar(servidor);

		// The file name comes from the holder's name, for example EMPRESA_EXEMPLO_LTDA.txt.
		File doc = new File(nome.replace(' ', '_') + ".txt").getAbsoluteFile();
		try (InputStream in = getClass().getResourceAsStream("/documentos/sped_sp.txt")) {
			Files.copy(in, doc.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		EventQueue.invokeAndWait(() -> Principal.frame.AtualizarArquivosAbertura(doc.getPath()));
		Ambiente.clicar(Principal.frame, "Enviar");

		JDialog lista = Ambiente.dialogo("Procurando Certificados Digitais");
		@SuppressWarnings("unchecked")
		JComboBox<Object> combo = (JComboBox<Object>) Ambiente.procurar(lista, JComboBox.class);
		// The list fills in after the dialog shows; this polls every 50 ms and fails after 30 s if
		// both certificates are not there.
		for (long fim = System.currentTimeMillis() + 30000; combo.getItemCount() < 2; Thread.sleep(50))
			assertTrue("a lista de certificados não veio", System.currentTimeMillis() < fim);
		String itens = "";
		int escolhido = -1;
		for (int i = 0; i < combo.getItemCount(); i++) {
			itens += combo.getItemAt(i) + "\n";
			// The last item starting with nome wins; if none matches, escolhido stays -1.
			escolhido = combo.getItemAt(i).toString().startsWith(nome) ? i : escolhido;
		}
		// Each item is "name:CNPJ or CPF válido até dd/mm/yyyy", and both certificates of the
		// store must be listed.
		assertTrue(itens, itens.matches("(?s)(.*\n)?EMPRESA EXEMPLO LTDA:12345678000195 válido até \\d\\d/\\d\\d/\\d{4}\n.*")
				&& itens.matches("(?s)(.*\n)?BELTRANA DA SILVA:98765432100 válido até \\d\\d/\\d\\d/\\d{4}\n.*"));
		// Copied into an effectively final variable for the lambda.
		int indice = escolhido;
		EventQueue.invokeAndWait(() -> combo.setSelectedIndex(indice));
		return lista;
	}

	/** The message of the next JOptionPane shown (up to 60 s), which is then closed. */
	private static String mensagem() throws Exception {
		// Polls every 50 ms and gives up after 60 s with an AssertionError.
		for (long fim = System.currentTimeMillis() + 60000; System.currentTimeMillis() < fim; Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && Ambiente.procurar((JDialog) w, JOptionPane.class) != null) {
					String texto = Ambiente.texto((JDialog) w);
					// Disposed later, on the event thread, so the code that showed the modal
					// message carries on.
					EventQueue.invokeLater(w::dispose);
					return texto;
				}
		throw new AssertionError("não apareceu a mensagem");
	}

	/**
	 * Depth first in component order, so the page's second "Atualizar..." is at index 1.
	 */
	private static void botoes(Container c, String texto, List<AbstractButton> achados) {
		for (Component f : c.getComponents()) {
			if (f instanceof AbstractButton && texto.equals(((AbstractButton) f).getText()))
				achados.add((AbstractButton) f);
			if (f instanceof Container)
				botoes((Container) f, texto, achados);
		}
	}
}
