import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Comprovante page, from the window, on receipts of two documents really sent to the
 * reception-server stand-in: the list (ListarComprovantes over VerComprovante), its filter and
 * column sorting, Abrir, export, Remover, import, and a receipts folder that
 * does not exist.
 */
public class ComprovanteTest {

	static JTable tabela;
	static Container pagina;     // the Comprovante page

	/**
	 * The zone's offset in minutes is 750 (12:30) minus the UTC minute of the day, folded into
	 * -720..719. At 10:00 UTC (600) it is +150, which is +02:30; at 20:00 UTC (1200) it is -450,
	 * which is -07:30; both give 12:30 local. The hour stays 12 only until 13:00 local.
	 */
	@BeforeClass
	public static void enviarDoisDocumentos() throws Exception {
		// The clock reads 12:30 here, so the receipts' hour is 12: the hour a 12-hour pattern shows as 00.
		TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(60 *
			(Math.floorMod(750 - LocalTime.now(ZoneOffset.UTC).toSecondOfDay() / 60 + 720, 1440) - 720))));
		Ambiente.iniciar();
		Files.write(new File("Ted.cfg").toPath(), ("[Config]\nE-mail do Contribuinte=teste@exemplo.com.br\nPasta De Comprovantes="
			+ ted_client.NomeDiretorioSalvamento + "\n").getBytes(StandardCharsets.ISO_8859_1));
		Ambiente.janela();
		File pasta = new File("servidor");
		// Port 0 takes any free port; ligar returns the one bound, and apontar points the program
		// at it.
		Object servidor = Ambiente.servidor(0, pasta, new File("parametros.dat"), "5.5.2;0;5.5.2");
		Ambiente.apontar("localhost:" + Ambiente.ligar(servidor));
		enviar("sped.txt");
		enviar("conv5795_32b.txt");
		tabela = Principal.table_ListaComprovantes;
		// The table sits in a viewport, the viewport in a scroll pane, and three parents up is the
		// page.
		pagina = tabela.getParent().getParent().getParent();
	}

	/** Enviar on a copy of the example document: the transfer, its OK, and the receipt shown. */
	static void enviar(String nome) throws Exception {
		File doc = new File(nome).getAbsoluteFile();
		try (InputStream in = ComprovanteTest.class.getResourceAsStream("/documentos/" + nome)) {
			Files.copy(in, doc.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		EventQueue.invokeAndWait(() -> Principal.frame.AbrirArquivo(doc.getPath()));
		Ambiente.clicar(Principal.frame, "Enviar");
		JDialog enviando = Ambiente.dialogo("Enviando");
		// The transfer shows OK when it ends; on a 30 s timeout the failure carries the dialog's
		// text.
		for (long fim = System.currentTimeMillis() + 30000; Ambiente.procurar(enviando, "OK") == null; Thread.sleep(50))
			assertTrue(Ambiente.texto(enviando), System.currentTimeMillis() < fim);
		Ambiente.clicar(enviando, "OK");
		Ambiente.clicar(Ambiente.dialogo("Comprovante de Transmissão"), "Fechar");
	}

	@Test
	public void listaFiltraOrdenaEAbre() throws Exception {
		// A receipt file with a lowercase .rcb that does not parse, so the count of 2 shows it is
		// skipped, not listed.
		Files.write(new File(ted_client.NomeDiretorioSalvamento, "outro.rcb").toPath(), "Documento: sem a chave\n".getBytes());
		EventQueue.invokeAndWait(() -> Principal.frame.ListarComprovantes(true));
		assertEquals(2, tabela.getRowCount());          // the receipt that does not parse is not listed

		// The filter: "Somente <descrição>", as its popup closing relists
		JComboBox<?> filtro = (JComboBox<?>) Ambiente.procurar(pagina, JComboBox.class);
		assertEquals(3, filtro.getItemCount());
		EventQueue.invokeAndWait(() -> {
			filtro.setSelectedIndex(2);
			Principal.frame.ListarComprovantes(false);
		});
		assertEquals(1, tabela.getRowCount());
		assertEquals(filtro.getItemAt(2).toString(), "Somente " + tabela.getValueAt(0, 0));

		// Sorted by a column, each row keeps its own icon, and its time is the receipt's
		EventQueue.invokeAndWait(() -> {
			filtro.setSelectedIndex(0);
			Principal.frame.ListarComprovantes(false);
			// Two toggles leave the column sorted descending; rows are then mapped back to the
			// model through convertRowIndexToModel.
			tabela.getRowSorter().toggleSortOrder(0);
			tabela.getRowSorter().toggleSortOrder(0);
		});
		for (int linha = 0; linha < 2; linha++) {
			// obterTag turns a model row into the receipt's index in ted_client.Comprovantes.
			ted_client.TComprovante c = ted_client.Comprovantes.get(Principal.frame.tbmComprovantes.obterTag(tabela.convertRowIndexToModel(linha)));
			// The icon file ends with Icone as two digits, so 7 gives "07.png".
			assertTrue(celula(linha, 0).getIcon().toString().endsWith(String.format("%02d.png", parametros.Documento.get(c.NumTipoDoc).Icone)));
			assertEquals(c.Data + " " + c.hora, celula(linha, 3).getText());
		}

		// Abrir shows the selected receipt
		EventQueue.invokeAndWait(() -> tabela.setRowSelectionInterval(1, 1));
		Ambiente.clicar(pagina, "Abrir");
		JDialog comprovante = Ambiente.dialogo("Comprovante de Transmissão");
		assertTrue(Ambiente.texto(comprovante).contains("Protocolo TED:" + tabela.getValueAt(1, 2) + " "));
		Ambiente.clicar(comprovante, "Fechar");
	}

	@Test
	public void exportaRemoveEImporta() throws Exception {
		EventQueue.invokeAndWait(() -> {
			Principal.frame.ListarComprovantes(true);
			tabela.setRowSelectionInterval(0, 0);
		});
		String arquivo = ted_client.Comprovantes.get(Principal.frame.tbmComprovantes.obterTag(tabela.convertRowIndexToModel(0))).Arquivo;
		File salvo = new File(ted_client.NomeDiretorioSalvamento, arquivo), pasta = new File("exportados").getAbsoluteFile();
		File impedimento = new File(pasta, arquivo);
		// mkdirs returns true only if it created the folder, so one left from an earlier run fails
		// here.
		assertTrue(impedimento.mkdirs());               // a folder in the receipt's place: the copy fails

		// Exportar: the failure asks Repetir / Abortar / Ignorar; Repetir, the place freed, copies it
		clicar("Exportar comprovantes...");
		escolherPasta("exportação", pasta);
		JOptionPane erro = mensagem();
		assertTrue(String.valueOf(erro.getMessage()).startsWith("Erro exportando comprovante "));
		// The blocking folder is removed before Repetir, so the retried copy succeeds.
		assertTrue(impedimento.delete());
		responder(erro, "Repetir");
		assertEquals("Foi exportado 1 comprovante.", responder(mensagem(), JOptionPane.OK_OPTION));
		assertEquals(Files.size(salvo.toPath()), Files.size(impedimento.toPath()));

		// Remover: asked, then gone from the folder and the list
		Ambiente.clicar(pagina, "Remover");
		responder(mensagem(), JOptionPane.YES_OPTION);
		// Remover relists after the answer; this polls for up to 10 s.
		for (long fim = System.currentTimeMillis() + 10000; tabela.getRowCount() != 1; Thread.sleep(50))
			assertTrue(System.currentTimeMillis() < fim);
		assertFalse(salvo.exists());

		// Importar from that folder (the import folder not set yet, as on a first run): it is back
		ted_client.NomeDiretorioImportacaoComprovantes = null;
		clicar("Importar comprovantes...");
		escolherPasta("importação", pasta);
		assertEquals("Foi importado 1 comprovante.", responder(mensagem(), JOptionPane.OK_OPTION));
		assertTrue(salvo.exists());
		assertEquals(2, tabela.getRowCount());
	}

	@Test
	public void pastaDeComprovantesQueNaoExiste() throws Exception {
		String salv = ted_client.NomeDiretorioSalvamento;
		// The shared receipts folder is restored in finally, because the other tests list from it.
		ted_client.NomeDiretorioSalvamento = new File("nao_existe").getAbsolutePath();
		try {
			EventQueue.invokeAndWait(() -> Principal.frame.ListarComprovantes(true));
			assertEquals(0, tabela.getRowCount());
		} finally {
			ted_client.NomeDiretorioSalvamento = salv;
		}
	}

	/** Presses, without waiting, the Comprovante page's icon button with this tooltip. */
	static void clicar(String dica) {
		for (Component c : pagina.getComponents())
			if (c instanceof JButton && dica.equals(((JButton) c).getToolTipText()))
				EventQueue.invokeLater(((JButton) c)::doClick);
	}

	/** The message box shown next (waits for it). */
	static JOptionPane mensagem() throws Exception {
		// A JOptionPane's dialog holds the pane as the first component of its content pane; polls
		// every 50 ms for up to 30 s.
		for (long fim = System.currentTimeMillis() + 30000; System.currentTimeMillis() < fim; Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane)
					return (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
		throw new AssertionError("nenhuma mensagem");
	}

	/** Answers the message box with valor (an option's text, or a JOptionPane value); its text. */
	static String responder(JOptionPane p, Object valor) throws Exception {
		// setValue on the pane closes the dialog built around it; invokeAndWait returns after that
		// has happened.
		EventQueue.invokeAndWait(() -> p.setValue(valor));
		return String.valueOf(p.getMessage());
	}

	/** The folder chooser titled "... <titulo> ...": pasta chosen and approved. */
	static void escolherPasta(String titulo, File pasta) throws Exception {
		JFileChooser fc = (JFileChooser) Ambiente.procurar(Ambiente.dialogo(titulo), JFileChooser.class);
		EventQueue.invokeAndWait(() -> {
			fc.setSelectedFile(pasta);
			fc.approveSelection();
		});
	}

	static JLabel celula(int linha, int coluna) {
		// prepareRenderer gives the renderer with this cell's text and icon set, as it would be
		// painted.
		return (JLabel) tabela.prepareRenderer(tabela.getCellRenderer(linha, coluna), linha, coluna);
	}
}
