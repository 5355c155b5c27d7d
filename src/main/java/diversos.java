/*
 * Static helpers for a desktop client: e-mail format checking, checking that a folder exists with
 * an offer to create it, comparing a dotted version with 5.5.2, turning NUL-terminated ISO-8859-1
 * byte buffers into strings, and playing a short bundled sound chosen by a keyword. ValidaPasta
 * calls playSound("Erro") before each of its dialogs. playSound writes a level-7 trace line
 * through Principal.ted_lib.EventoLog around each step. On each failure it catches, it logs and
 * returns without throwing. When playback starts, it blocks the calling thread until the clip
 * stops.
 */
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class diversos {

	private static final String svn_id = "Exemplo Soft. $Id: diversos.java 6909 2016-10-20 00:02:22Z admin $";
	public int Argc;

	
	public static boolean ValidaEmail(final String Email) {
	    boolean isEmailIdValid = false;
	    if (Email != null && Email.length() > 0) {
	        String expression = "^[\\w\\.+-]+@([\\w\\-]+\\.)+[A-Z]{2,}$";
	        Pattern pattern = Pattern.compile(expression,
					Pattern.CASE_INSENSITIVE);
	        Matcher matcher = pattern.matcher(Email);
	        if (matcher.matches()) {
	            isEmailIdValid = true;
	        }
	    }
	    return isEmailIdValid;
	}

	/**
	 * Returns true if the folder already exists or the user accepts creating it and it was created.
	 */
	public static boolean ValidaPasta(String Pasta, String tipoPasta) {
		File f;
		
		f = new File(Pasta);
		// An existing path returns true at once, with no sound or dialog. A regular file with this
		// name also counts as existing.
		if (!(f.exists())) {
			playSound("Erro");
			// Only an explicit No returns false here. Closing the dialog gives CLOSED_OPTION,
			// which is not NO_OPTION, so creation goes ahead.
			if (JOptionPane.showConfirmDialog(null,
							"A " + tipoPasta + " não existe! Deseja criá-la?",
							"Validando Pasta", JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE) == JOptionPane.NO_OPTION) {

				return false;
			}
			try {
				// mkdir creates only the last path level and returns false if the parent is
				// missing. Turning that into an IOException sends it to the same error dialog as a
				// thrown failure.
				if (!f.mkdir())
					throw new IOException(Pasta);
			  }
			  catch(Exception e1) {
				  playSound("Erro");
				  JOptionPane.showMessageDialog(null,
								"Não foi possível criar a " + tipoPasta + "!",
								"Criando Pasta", JOptionPane.ERROR_MESSAGE);
					return false;
			  }
		}
		return true;
	}

	// compara a versão informada com a versão 5.5.2 do TED
	public static int TestarVersaoTED(String versao) {
		String[] campo;
		int maior, menor, revisao;

		// The result is -1 when the given version is newer than 5.5.2, 1 when it is older and 0
		// when equal, comparing major, then minor, then revision. For example, "5.6.0" gives -1 at
		// the minor step and "5.5.1" gives 1 at the revision step. The input needs at least three
		// numeric dot-separated fields; fields after the third are ignored.
		campo = versao.split("\\.");
		maior = Integer.parseInt(campo[0]);
		menor = Integer.parseInt(campo[1]);
		revisao = Integer.parseInt(campo[2]);
		if (5 < maior) {
			return -1;
		} else if (5 > maior) {
			return 1;
		} else if (5 < menor) {
			return -1;
		} else if (5 > menor) {
			return 1;
		} else if (2 < revisao) {
			return -1;
		} else if (2 > revisao) {
			return 1;
		} else
			return 0;
	}

	/**
	 * ISO-8859-1 turns each byte into one char, and the text is cut at the first NUL. A
	 * zero-filled buffer holding "abc" therefore yields "abc", and a buffer whose first byte is 0
	 * yields "". The catch leaves "" only if the encoding name is not supported.
	 */
	public static String ByteToString(byte[] Bytes) {
		String msg;

		try {
			msg = new String(Bytes, "ISO8859_1");
			if (msg.indexOf(0) != -1)
				msg = msg.substring(0, msg.indexOf(0));
		} catch (UnsupportedEncodingException e) {
			msg = "";
		}
		return msg;
	}

	/**
	 * Works like ByteToString but decodes only the first Tam bytes. A Tam larger than the array
	 * throws an IndexOutOfBoundsException.
	 */
	public static String NBytesToString(byte[] Bytes, int Tam) {
		String msg;

		try {
			msg = new String(Bytes, 0, Tam, "ISO8859_1");
			if (msg.indexOf(0) != -1)
				msg = msg.substring(0, msg.indexOf(0));
		} catch (UnsupportedEncodingException e) {
			msg = "";
		}
		return msg;
	}

	/**
	 * "OK", "Aviso" and "Erro" choose a wav file under sons/. Any other keyword leaves arq null.
	 */
	public static void playSound(String Tipo) 
	{
		Clip dadosClip;
		AudioInputStream stream;
		String arq = null;
		
		Principal.ted_lib.EventoLog(7, "  aqui    3000");
		switch (Tipo)
		{
		case "OK":
			arq = "OK_65_hey.wav";
			break;
		case "Aviso":
			arq = "Exclamation_sounds-742-successful.wav";
			break;
		case "Erro":
			arq = "Error_BeepPure.wav";
			break;
		}
		Principal.ted_lib.EventoLog(7, "  aqui    3001 arq: "+arq);

		try {
			// executa o playSound apenas se a JVM não tiver problemas
			// com a execução do Áudio (SecurityException)
			Principal.ted_lib.EventoLog(7, "  aqui    3002");
			// Getting the clip comes first, so a machine without usable audio returns before the
			// resource is looked up.
			dadosClip = AudioSystem.getClip();
			Principal.ted_lib.EventoLog(7, "  aqui    3003");
		} catch (LineUnavailableException e) {
			Principal.ted_lib.EventoLog(7, "  aqui      3003a "+e.getMessage());
			return;
		} catch (SecurityException S) {
			Principal.ted_lib.EventoLog(7, "  aqui      3003b "+S.getMessage());
			// executa a aplicação normalmente sem a execução dos sons
			return;
		} catch (IllegalArgumentException iae)
        {
			Principal.ted_lib.EventoLog(7, "  aqui      3003c "+iae.getMessage());
			// IllegalArgumentException - não encontrou pelo menos um Clip
			return;
		} catch (Exception e) {
			Principal.ted_lib.EventoLog(7, "  aqui      3003d "+e.getMessage());
			return;
		}
		Principal.ted_lib.EventoLog(7, "  aqui    3004");
		// diversos has no package declaration, so the path is resolved from the classpath root.
		URL url = diversos.class.getResource("sons/" + arq);
		Principal.ted_lib.EventoLog(7, "  aqui    3005");
		// open and connect to this file
		try {
			Principal.ted_lib.EventoLog(7, "  aqui    3006");
			Principal.ted_lib.EventoLog(7, "  aqui      3006a");
			stream = AudioSystem.getAudioInputStream(url);
			Principal.ted_lib.EventoLog(7, "  aqui      3006b");
		} catch (UnsupportedAudioFileException uafe) {
			Principal.ted_lib.EventoLog(7, "  aqui      3006c "+uafe.getMessage());
			return;
		} catch (IOException ioe) {
			Principal.ted_lib.EventoLog(7, "  aqui      3006d "+ioe.getMessage());
			return;
		}

		// now get the sound
		try {
			Principal.ted_lib.EventoLog(7, "  aqui    3007");
			Principal.ted_lib.EventoLog(7, "  aqui      3007a");
			dadosClip.open(stream);
			Principal.ted_lib.EventoLog(7, "  aqui      3007b");
		} catch (LineUnavailableException l) {
			Principal.ted_lib.EventoLog(7, "  aqui      3007c "+l.getMessage());
			return;
		} catch (IOException io) {
			Principal.ted_lib.EventoLog(7, "  aqui      3007d "+io.getMessage());
			return;
		}
		catch (IllegalArgumentException iae) {
			Principal.ted_lib.EventoLog(7, "  aqui      3007e "+iae.getMessage());
			return;
		}
		catch (IllegalStateException iae) {
			Principal.ted_lib.EventoLog(7, "  aqui      3007f "+iae.getMessage());
			return;
		}
		catch (SecurityException S) {
			Principal.ted_lib.EventoLog(7, "  aqui      3007g "+S.getMessage());
			return;
		}
		// The clip holds the whole sound once open, so the stream is closed on every way out.
		finally {
			try {
				stream.close();
			} catch (IOException io) {
			}
		}
		
		Principal.ted_lib.EventoLog(7, "  aqui    3008");
		try {
			Principal.ted_lib.EventoLog(7, "  aqui      3008a");
			// start returns at once and the sound plays asynchronously.
			dadosClip.start();
			Principal.ted_lib.EventoLog(7, "  aqui      3008b");
		}
		catch (IllegalArgumentException iae) {
			Principal.ted_lib.EventoLog(7, "  aqui      3008c "+iae.getMessage());
			return;
		}
		catch (IllegalStateException iae) {
			Principal.ted_lib.EventoLog(7, "  aqui      3008d "+iae.getMessage());
			return;
		}
		catch (SecurityException S) {
			Principal.ted_lib.EventoLog(7, "  aqui      3008e "+S.getMessage());
			return;
		}
		Principal.ted_lib.EventoLog(7, "  aqui    3009");
		try {
			Principal.ted_lib.EventoLog(7, "  aqui      3009a");
			// The short pause lets the line begin running, so isRunning can report true when the
			// loop below checks it.
			Thread.sleep(10);
			Principal.ted_lib.EventoLog(7, "  aqui      3009b");
		} catch (Exception e) {
			Principal.ted_lib.EventoLog(7, "  aqui      3009c "+e.getMessage());
			return;
		}
		Principal.ted_lib.EventoLog(7, "  aqui    3010");
		int i = 0;
		// Polls every 50 ms until the clip stops, so the caller waits about as long as the sound
		// lasts. An exception during a sleep returns without reaching close.
		while (dadosClip.isRunning()) {
			Principal.ted_lib.EventoLog(7, "  aqui    3011 i: "+ ++i);
			Principal.ted_lib.EventoLog(7, "  aqui    3012");
			try {
				Principal.ted_lib.EventoLog(7, "  aqui      3012a");
				Thread.sleep(50); // aguarda enquanto o som toca
				Principal.ted_lib.EventoLog(7, "  aqui      3012b");
			} catch (Exception e) {
				Principal.ted_lib.EventoLog(7, "  aqui      3012c "+e.getMessage());
				return;
			}
		}
		Principal.ted_lib.EventoLog(7, "  aqui    3013");
		dadosClip.close();
		Principal.ted_lib.EventoLog(7, "  aqui    3014");
	}

	/**
	 * This is a non-static inner class, so it needs a diversos instance. Its constructor builds a
	 * text from a new exception's message, its toString and each stack frame, then shows it in a
	 * scrollable 5-row by 25-column text area dialog.
	 */
	class Show {
		Show(){
		    //Now create an exception to work with
		    Exception e = new Exception("Blah");
		    
		    StringBuilder sb = new StringBuilder();
		    final String eol = "\n";
		    sb.append(e.getMessage()).append(eol);
		    sb.append(e.toString()).append(eol);
		    for(StackTraceElement element : e.getStackTrace()) {
		        sb.append(element.toString()).append(eol);
		    }
		    
		    JTextArea msg = new JTextArea(sb.toString(), 5, 25);
		    JOptionPane.showMessageDialog(null, new JScrollPane(msg));
		}
	}
}
