import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import com.sun.jna.Native;

/**
 * The program's surroundings for the tests, made as Principal.main makes them: the working
 * folder is the tests' working directory, holding the shipped parametros.dat; the library
 * stand-in is loaded and logs at level 7; the parameters are read; Trab, Hist and Salv exist.
 */
class Ambiente {

	static void iniciar() throws Exception {
		if (Principal.ted_lib != null)
			return;
		Global.DiretorioCorrente = new File("").getAbsolutePath();
		try (InputStream in = Ambiente.class.getResourceAsStream("/parametros.dat")) {
			Files.copy(in, Paths.get(Global.DiretorioCorrente, "parametros.dat"), StandardCopyOption.REPLACE_EXISTING);
		}
		Principal.ted_lib = Native.load("ted_lib5", Interface_ted_lib.class);
		Principal.ted_lib.LigarLog("TED", (short) 7);
		assertTrue(parametros.MsgErro, parametros.LerParametro(Global.DiretorioCorrente + File.separator + "parametros.dat"));
		ted_client.NomeDiretorioTrabalho = pasta(ted_client.PadraoDiretorioTrabalho);
		ted_client.NomeDiretorioHistorico = pasta(ted_client.PadraoDiretorioHistorico);
		ted_client.NomeDiretorioSalvamento = pasta(ted_client.PadraoDiretorioSalvamento);
	}

	/** The main window, built on the event thread as main builds it (needs a display). */
	static Principal janela() throws Exception {
		iniciar();
		if (Principal.frame == null)
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					Principal.frame = new Principal();
					Principal.frame.setVisible(true);
				}
			});
		return Principal.frame;
	}

	private static String pasta(String nome) {
		File pasta = new File(Global.DiretorioCorrente, nome);
		pasta.mkdirs();
		return pasta.getAbsolutePath();
	}
}
