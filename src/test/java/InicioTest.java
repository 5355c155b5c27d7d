import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/** The start: its options, the -f listing and the files another program hands over port 8020. */
public class InicioTest {

	@Test
	public void opcoesListagemEPorta8020() throws Exception {
		// This test sets up its own Ted.cfg and starts its own window, independent of EnvioTest.
		Ambiente.iniciar();
		File docs = new File("docs").getAbsoluteFile();
		docs.mkdir();
		for (String nome : new String[] { "conv5795.txt", "sped.txt" })
			Files.copy(InicioTest.class.getResourceAsStream("/documentos/" + nome), Paths.get(docs.getPath(), nome), StandardCopyOption.REPLACE_EXISTING);
		Files.write(Paths.get("Ted.cfg"), ("[Config]\nE-mail do Contribuinte=teste@exemplo.com.br\nPasta De Comprovantes="
			+ ted_client.NomeDiretorioSalvamento + "\n").getBytes(StandardCharsets.ISO_8859_1));
		File listagem = new File("listagem.txt").getAbsoluteFile();
		// The listing holds the folder, then the file name in it, then a blank line.
		Files.write(listagem.toPath(), (docs + "\nconv5795.txt\n\n").getBytes());

		// -f com uma pasta e um arquivo: abre esse arquivo; -T mostra "Enviar como Teste"; -r pede o resultado
		Ambiente.janela("-T", "-l", "7", "-r", "-f", listagem.getPath());
		aberto(docs + File.separator + "conv5795.txt");
		assertTrue(Ambiente.procurar(Principal.frame, "Enviar como Teste").isVisible());
		assertTrue(Principal.DeveGerarArquivoResultado);
		assertTrue(new String(Files.readAllBytes(Paths.get("TED.log")), StandardCharsets.ISO_8859_1).contains("LerConfiguracoes()"));

		// Outro programa entrega um arquivo pela porta 8020; "Bye." encerra a conversa sem abrir nada
		String sped = docs + File.separator + "sped.txt";
		// The port is fixed at 8020. The program takes each path in quotes, and "Bye." ends the
		// exchange.
		try (Socket s = new Socket("127.0.0.1", 8020); PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
			out.println("\"" + sped + "\"");
			out.println("Bye.");
		}
		aberto(sped);
		// After half a second the selection is checked again, to confirm "Bye." opened nothing
		// else.
		Thread.sleep(500);
		assertEquals(sped, Principal.comboBox_ArquivoEnviar.getSelectedItem());
	}

	/** Waits (up to 10 s) for the Enviar tab to hold this file: the window opens it after it shows. */
	private static void aberto(String arquivo) throws InterruptedException {
		for (long fim = System.currentTimeMillis() + 10000; !arquivo.equals(Principal.comboBox_ArquivoEnviar.getSelectedItem()); Thread.sleep(50))
			assertTrue("não abriu " + arquivo, System.currentTimeMillis() < fim);
	}
}
