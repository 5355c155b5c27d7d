/*
 * Drives the program's own static classes (parametros, Agenda, Enviar, ted_client, Cabecalhos)
 * directly, without the window, on example documents copied from the test resources into
 * Global.DiretorioCorrente. The helper documento copies a resource. The helper enviado examines
 * that copy with Enviar.ExaminarArquivo and then fills in the fields a server reply would give, so
 * that later steps such as writing the receipt or the stamp have what they need. All tests share
 * the static state these classes hold, so a test that loads other parameters reloads
 * parametros.dat before it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The program's own code on the library stand-in (files, records, the generic header and its
 * stamp): parameters, the schedule, receipts and the examination of documents.
 */
public class BibliotecaTest {

	/**
	 * Ambiente.iniciar prepares the shared state once for the whole class.
	 * leOsParametrosEmTextoLatin1 reads the parameters without loading them itself, so it relies
	 * on this.
	 */
	@BeforeClass
	public static void iniciar() throws Exception {
		Ambiente.iniciar();
	}

	/** A copy, in the working folder, of an example document of src/test/resources/documentos. */
	private static String documento(String nome) throws Exception {
		// REPLACE_EXISTING makes each call overwrite the earlier copy, so changes an earlier test
		// made to that file, such as a stamp, are dropped.
		Path copia = Paths.get(Global.DiretorioCorrente, nome);
		// The resource is reached as a file path, so the test resources must sit on disk as plain
		// files.
		Files.copy(Paths.get(BibliotecaTest.class.getResource("/documentos/" + nome).toURI()), copia, StandardCopyOption.REPLACE_EXISTING);
		return copia.toString();
	}

	/** The document opened in Enviar.InfoUpload, then given what the server's reply gives (LerRecibo). */
	private static Enviar.TEnviar enviado(String nome) throws Exception {
		// GravarCarimbo takes no argument, and its message is read from the returned object
		// afterwards, so the shared Enviar.InfoUpload is filled here rather than a new TEnviar.
		// Each call overwrites what the previous test left in it.
		Enviar.TEnviar info = Enviar.InfoUpload;
		info.Arquivo = documento(nome);
		// The document must be recognised before the reply fields are added; on failure MsgErro
		// becomes the assertion message.
		assertTrue(info.MsgErro, Enviar.ExaminarArquivo(info));
		// This marks the send as one made by the schedule, which changes how GravarCarimbo reports
		// (see documentoCarimbadoVoltaComoJaEnviado).
		info.EhAgenda = true;
		// The protocol reappears in the receipt's file name RS_E_E1234567.RCB and in the receipt
		// read back.
		info.NumeroProtocoloCompleto = "1234567";
		// Date and time use the packed forms DDMMYYYY and HHMMSS: 24122024 and 101948 come back as
		// 24/12/2024 and 10:19:48 in the stamp test's message.
		info.DataEntrega = "24122024";
		info.HoraEntrega = "101948";
		info.ChaveAleatoria = "12345678";
		info.Email = "contribuinte@exemplo.com.br";
		info.Remetente = "";
		// Size and modification time are taken after the copy, so they describe the file the
		// receipt and the stamp are written for.
		info.TamanhoArquivo = new File(info.Arquivo).length();
		info.DataArquivo = new File(info.Arquivo).lastModified();
		return info;
	}

	@Test
	public void leOsParametrosEmTextoLatin1() {
		// The "ã" in São Paulo matches only if parametros.dat was decoded as ISO-8859-1.
		assertTrue(parametros.DadoUF.stream().anyMatch(uf -> uf.Nome.equals("São Paulo")));
		assertTrue(parametros.Documento.stream().anyMatch(d -> d.tipo.equals("GENESPECIAL") && d.Processamento == 3));
	}

	@Test
	public void agendaSalvaVoltaComoEra() throws Exception {
		String arquivo = documento("generico_especial.txt");
		// Agendar returns the entry's index in Agenda.Agendamento, or a negative value on failure,
		// with the reason in Enviar.InfoUpload.MsgErro.
		int qual = Agenda.Agendar(arquivo, "", "", false, false, "RS", null);
		assertTrue(Enviar.InfoUpload.MsgErro, qual >= 0);
		Agenda.DadoAgenda agendado = Agenda.Agendamento.get(qual);
		assertTrue(Agenda.MsgErro, Agenda.SalvarAgenda(new int[] { qual }));
		// Only the listed indexes are saved. Clearing the list makes what LerAgenda reads the
		// list's whole content, so index 0 is the saved entry.
		Agenda.Agendamento.clear();
		assertTrue(Agenda.MsgErro, Agenda.LerAgenda());
		Agenda.DadoAgenda lido = Agenda.Agendamento.get(0);
		assertEquals(arquivo, lido.Arquivo);
		assertEquals("Decl Especial", lido.DescricaoDocumento);
		assertEquals(agendado.TamanhoArquivo, lido.TamanhoArquivo);
		assertEquals(agendado.ArquivoComprovante, lido.ArquivoComprovante);
		assertTrue(new File(lido.ArquivoComprovante).exists()); // the document's receipt text, moved to Trab
	}

	@Test
	public void agendaComArquivoAcimaDe2GB() throws Exception {
		int qual = Agenda.Agendar(documento("generico_especial.txt"), "", "", false, false, "RS", null);
		assertTrue(Enviar.InfoUpload.MsgErro, qual >= 0);
		// 3000000000 exceeds Integer.MAX_VALUE (2147483647), so the size survives the save and the
		// read only if both keep it as a long.
		Agenda.Agendamento.get(qual).TamanhoArquivo = 3000000000L;
		assertTrue(Agenda.MsgErro, Agenda.SalvarAgenda(new int[] { qual }));
		Agenda.Agendamento.clear();
		assertTrue(Agenda.MsgErro, Agenda.LerAgenda());
		assertEquals(3000000000L, Agenda.Agendamento.get(0).TamanhoArquivo);
	}

	/** An older document line (10 fields), a SEFA line with its CNPJ, over 255 characters and with no comma to split at. */
	@Test
	public void parametrosAntigosRegravados() throws Exception {
		Path antigo = Paths.get(Global.DiretorioCorrente, "antigo.dat");
		// The URL part is 34 characters plus 21 × 11 = 231 for the repeated "parametros/", 265 in
		// all, so the field passes 255 before the 21-character ";SEFAZ;12345678000195".
		String sefa = "http://atualizacao.exemplo.gov.br/" + "parametros/".repeat(21) + ";SEFAZ;12345678000195";
		Files.write(antigo, ("VERSAO;1.0.0\nDOCUMENTO;CLASSE;DOCANTIGO;V;100; ;0;DOCANTIGO;RS;0\nSEFA;RS;DOCANTIGO; ; ;" + sefa
			+ "\nUF;RS;Rio Grande do Sul\nDOCSEFA;RS;DOCANTIGO;False;localhost;localhost\n").getBytes(StandardCharsets.ISO_8859_1));
		try {
			// This loads the older file into the shared static parameters; the finally block
			// restores the real ones.
			assertTrue(parametros.MsgErro, parametros.LerParametro(antigo.toString()));
			// AtualizarParametro returns 0 here and writes the rewritten file beside the original,
			// with .NOVO appended to the name.
			assertEquals(0, new parametros().AtualizarParametro(antigo.toString(), ""));
			String novo = new String(Files.readAllBytes(Paths.get(antigo + ".NOVO")), StandardCharsets.ISO_8859_1);
			// The long field must come through unchanged and end its line, and no CONTSEFA line
			// may appear.
			assertTrue(novo, novo.contains(";ERRO;" + sefa + "\n") && !novo.contains("CONTSEFA"));
		} finally {
			// Reloading in finally keeps the older parameters out of later tests, even when an
			// assertion above fails.
			assertTrue(parametros.MsgErro, parametros.LerParametro(Global.DiretorioCorrente + File.separator + "parametros.dat"));
		}
	}

	@Test
	public void comprovanteDoDocumentoGravadoEListado() throws Exception {
		Enviar.TEnviar info = enviado("generico_especial.txt");
		assertEquals(1, info.TemComprovante);
		info.ArquivoComprovante = Global.DiretorioCorrente + File.separator + "SAIDA_COMPROVANTE.TXT";
		// GravarComprovanteDoArquivo is private, so it is reached by reflection; invoke with a
		// null target works because the method is static.
		Method gravar = Enviar.class.getDeclaredMethod("GravarComprovanteDoArquivo", Enviar.TEnviar.class);
		gravar.setAccessible(true);
		assertTrue(info.MsgErro, (Boolean) gravar.invoke(null, info));
		// The .RCB file lands in ted_client.NomeDiretorioSalvamento, named with the UF RS and the
		// protocol 1234567 set in enviado.
		assertTrue(new File(ted_client.NomeDiretorioSalvamento, "RS_E_E1234567.RCB").exists());
		// Clearing first makes the receipt read by VerComprovante the list's only entry, at index
		// 0; VerComprovante returns 0 on success.
		ted_client.Comprovantes.clear();
		assertEquals(0, ted_client.VerComprovante("RS_E_E1234567.RCB"));
		ted_client.TComprovante lido = ted_client.Comprovantes.get(0);
		assertEquals(Arrays.asList("1234567", "24/12/2024", "RS", "Decl Especial"), Arrays.asList(lido.protocolo, lido.Data, lido.UF_Destino, lido.Documento));
	}

	@Test
	public void examinarReconheceERecusa() throws Exception {
		// A fresh TEnviar, not InfoUpload, so this test leaves the shared object alone.
		Enviar.TEnviar info = new Enviar.TEnviar();
		info.Arquivo = documento("conv5795_32b.txt");
		assertTrue(info.MsgErro, Enviar.ExaminarArquivo(info));
		assertEquals(Arrays.asList("CONV5795-32b", "RS", "00001234567890", "20250131"),
			Arrays.asList(info.NomeDoc, info.NomeUFSefa, info.IE_Contribuinte, info.DataFinal_Referencia));

		Path errado = Paths.get(Global.DiretorioCorrente, "errado.txt");
		// A line that matches no document type gets the general content error.
		Files.write(errado, "Não é um documento.\r\n".getBytes(StandardCharsets.ISO_8859_1));
		info.Arquivo = errado.toString();
		assertFalse(Enviar.ExaminarArquivo(info));
		assertEquals("Arquivo tem conteúdo inválido!", info.MsgErro);

		// Only the first line of a generic document: recognised, but its header is refused.
		Files.write(errado, Arrays.copyOf(Files.readAllBytes(Paths.get(documento("conv5795_32b.txt"))), 91));
		assertFalse(Enviar.ExaminarArquivo(info));
		assertTrue(info.MsgErro, info.MsgErro.endsWith("o cabeçalho do documento está incompleto."));
	}

	/** The Sintegra record 10 with accented letters keeps its 126 bytes, so it reads back as it was. */
	@Test
	public void registro10ComAcentosVoltaComoEra() {
		String registro = "10112223330001811234567890    EMPRESA AÇÚCAR E CAFÉ LTDA         SÃO JOSÉ DOS CAMPOS           "
				+ "SP51333344442024010120240131331";
		// LerRegistroFIXO is called on the class, and a new instance's GerarRegistroFIXO_Bytes
		// then reproduces the record, so the fields it reads are held statically.
		Cabecalhos.Cabecalho_CONVENIO_TXT.LerRegistroFIXO(registro.getBytes(StandardCharsets.ISO_8859_1));
		assertEquals(registro, new String(new Cabecalhos.Cabecalho_CONVENIO_TXT().GerarRegistroFIXO_Bytes(), StandardCharsets.ISO_8859_1));
	}

	@Test
	public void documentoCarimbadoVoltaComoJaEnviado() throws Exception {
		Enviar.TEnviar info = enviado("generico_especial.txt");
		assertEquals(1, info.DeveCarimbar);
		assertFalse(Enviar.GravarCarimbo()); // in the schedule's mode a stamp written is reported in MsgErro
		assertTrue(info.MsgErro, info.MsgErro.startsWith("ATENÇÃO: O comprovante de transmissão foi gravado"));
		// Examining the stamped file again succeeds but reports in MsgErro that it was already
		// sent, with the date, time and protocol set in enviado.
		assertTrue(Enviar.ExaminarArquivo(info));
		assertTrue(info.MsgErro, info.MsgErro.startsWith("Este arquivo já foi enviado em 24/12/2024 as 10:19:48"));
		assertTrue(info.MsgErro, info.MsgErro.contains("com protocolo número 1234567."));
	}
}
