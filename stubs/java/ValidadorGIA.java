/*
 * Stand-in for the state's GIA ST validator program, which the program runs before it sends a
 * GIAST02 document (DOCUMENTO field 3 of parametros.dat names it "ValidadorGIA"). The state's
 * program can't be had; this one checks the record layout and answers as Enviar.ResultadoValidador
 * and Enviar.GravarComprovanteGIA read it.
 *
 * Enviar.ExecutaValidador runs <working folder>/ValidadorGIA with no arguments, in that folder:
 * ted.sh (and the tests) put there an executable script of that name that runs
 *     java -cp <stubs-classes> ValidadorGIA
 *
 * Input: PARAM.TXT in the current folder, the one line of Enviar.CriaParametrosValidador (no line
 * end): "PARAM" (8), document type (12), the document's path (128, longer when the path is),
 * e-mail (70), consultation address (70), órgão (70), name of the destination state (30).
 * The document: records of 100 characters, "GIAST02" and the register type (2 characters):
 *   01  a GIA's header: CNPJ 9-22 (14 digits), IE 23-36, UF 37-38, reference MMAAAA 39-44,
 *       name 45-79;
 *   10  a detail of the GIA before it: three values of 15 digits at 9, 24 and 39;
 *   99  the trailer, the last record: the number of records of the file (itself included) at 9-14.
 * A file holds one or more GIAs (a 01 and its 10s) and ends with the 99.
 * Output:
 *   valid    PARAM.TXT gets "OK" as its second line; SAIDA.TXT (Latin-1) is the receipt template:
 *            the protocol line "  Protocolo TED:0000000         Data:00/00/000     Hora:00:00:00"
 *            (GravarComprovanteGIA fills columns 16-22, 37-45 and 56 on), the line
 *            "  Documento:GIA ST  Chave Transmissão:" (the key goes from column 38), the state's
 *            name alone on a line, "    Nome:    <file>", and the text of the receipt.
 *   invalid  PARAM.TXT's second line is "ERRO"; SAIDA.TXT lists the errors, one a line.
 * Exit status: 0 valid, 1 invalid, 2 PARAM.TXT unreadable or the results unwritable.
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class ValidadorGIA {

	public static void main(String[] args) {
		File param = new File("PARAM.TXT"), saida = new File("SAIDA.TXT");
		String linha;
		try {
			linha = new String(Files.readAllBytes(param.toPath()), Charset.defaultCharset()).split("\r?\n")[0];
		} catch (IOException e) {
			System.out.println("ValidadorGIA: não conseguiu ler " + param.getAbsolutePath() + ": " + e.getMessage());
			System.exit(2);
			return;
		}
		// The fields after the path have fixed widths: read from the end, a long path shifts none.
		int fim = linha.length();
		String arquivo = linha.substring(20, Math.max(20, fim - 240)).trim();
		String email = linha.substring(fim - 240, fim - 170).trim(), consulta = linha.substring(fim - 170, fim - 100).trim();
		String orgao = linha.substring(fim - 100, fim - 30).trim(), estado = linha.substring(fim - 30).trim();

		List<String> erros = new ArrayList<>(), registros = new ArrayList<>();
		try {
			for (String r : new String(Files.readAllBytes(new File(arquivo).toPath()), StandardCharsets.ISO_8859_1).split("\r?\n"))
				registros.add(r);
		} catch (IOException e) {
			erros.add("Não conseguiu ler o arquivo " + arquivo + ": " + e.getMessage());
		}
		List<String[]> gias = new ArrayList<>();   // CNPJ, IE, reference, name of each 01
		boolean fechado = false;
		for (int i = 0; i < registros.size(); i++) {
			String r = registros.get(i), onde = "Registro " + (i + 1) + ": ";
			if (fechado) {
				erros.add(onde + "há registros depois do registro 99.");
				break;
			}
			if (r.length() != 100) {
				erros.add(onde + "tem " + r.length() + " posições em vez de 100.");
				continue;
			}
			String tipo = r.substring(7, 9);
			if (!r.startsWith("GIAST02"))
				erros.add(onde + "não começa por GIAST02.");
			else if (i == 0 && !tipo.equals("01"))
				erros.add(onde + "o arquivo deve começar por um registro 01.");
			else if (tipo.equals("01")) {
				if (!r.substring(9, 23).matches("\\d{14}"))
					erros.add(onde + "CNPJ (posições 10 a 23) inválido.");
				if (r.substring(23, 37).isBlank())
					erros.add(onde + "falta a Inscrição Estadual (posições 24 a 37).");
				if (!r.substring(37, 39).matches("[A-Z]{2}"))
					erros.add(onde + "UF (posições 38 e 39) inválida.");
				if (!r.substring(39, 45).matches("(0[1-9]|1[0-2])\\d{4}"))
					erros.add(onde + "referência (posições 40 a 45) não é um mês MMAAAA.");
				if (r.substring(45, 80).isBlank())
					erros.add(onde + "falta o nome do contribuinte (posições 46 a 80).");
				gias.add(new String[] { r.substring(9, 23), r.substring(23, 37).trim(), r.substring(39, 41) + "/" + r.substring(41, 45), r.substring(45, 80).trim() });
			} else if (tipo.equals("10")) {
				for (int v = 0; v < 3; v++)
					if (!r.substring(9 + 15 * v, 24 + 15 * v).matches("\\d{15}"))
						erros.add(onde + "valor " + (v + 1) + " (posições " + (10 + 15 * v) + " a " + (24 + 15 * v) + ") não é numérico.");
			} else if (tipo.equals("99")) {
				fechado = true;
				if (!r.substring(9, 15).equals(String.format("%06d", registros.size())))
					erros.add(onde + "o total de registros (posições 10 a 15) é " + r.substring(9, 15) + ", mas o arquivo tem " + registros.size() + ".");
			} else
				erros.add(onde + "tipo de registro " + tipo + " desconhecido.");
		}
		if (!fechado && erros.isEmpty())
			erros.add("Falta o registro 99 no final do arquivo.");

		List<String> texto = new ArrayList<>();
		if (erros.isEmpty()) {
			texto.add(centro("COMPROVANTE DE TRANSMISSÃO DE ARQUIVO"));
			texto.add(centro(orgao));
			texto.add(centro(estado));
			texto.add("");
			texto.add("  Protocolo TED:0000000         Data:00/00/000     Hora:00:00:00");
			texto.add("  Documento:GIA ST  Chave Transmissão:00000000");
			texto.add("");
			texto.add("  E-Mail: " + email);
			texto.add("");
			texto.add("  INFORMAÇÕES SOBRE O ARQUIVO:");
			texto.add("    Nome:    " + new File(arquivo).getName());
			texto.add("    Tamanho: " + new File(arquivo).length() + " bytes");
			for (String[] g : gias)
				texto.add("    GIA ST:  CNPJ " + g[0] + "  IE " + g[1] + "  Referência " + g[2] + "  " + g[3]);
			texto.add("");
			texto.add("  Apontamos  o  recebimento  do  arquivo  descrito  acima.   Para  sua");
			texto.add("maior segurança quanto  à  entrega  de  seus documentos,  recomendamos");
			texto.add("verificar  na  caixa postal  que V.Sa. escolheu  quando da transmissão");
			texto.add("do arquivo, os  recibos  definitivos  dos  documentos  remetidos.");
			texto.add("  Caso haja qualquer  problema  no  recebimento  de suas mensagens, os");
			texto.add("recibos definitivos  poderão  ser  consultados  on-line  no  endereço:");
			texto.add("");
			texto.add(centro(consulta));
			texto.add("");
			// Its eighth word is the number of GIAs: for other states than RS, GravarComprovanteGIA
			// keeps only it of this line and drops the lines that start as the next two do.
			texto.add("Comprovante de entrega do arquivo que contém " + gias.size() + " GIA(s) ST (sem valor");
			texto.add("fiscal). Este comprovante será substituído pelo recibo definitivo de");
			texto.add("entrega após o processamento das informações.");
		} else {
			texto.add("Erros encontrados na validação do arquivo " + arquivo + ":");
			texto.add("");
			texto.addAll(erros);
		}
		try {
			Files.write(saida.toPath(), texto, StandardCharsets.ISO_8859_1);
			Files.write(param.toPath(), ("\r\n" + (erros.isEmpty() ? "OK" : "ERRO") + "\r\n").getBytes(StandardCharsets.US_ASCII), StandardOpenOption.APPEND);
		} catch (IOException e) {
			System.out.println("ValidadorGIA: não conseguiu gravar o resultado: " + e.getMessage());
			System.exit(2);
		}
		System.out.println("ValidadorGIA: " + arquivo + (erros.isEmpty() ? ": OK" : ": " + erros.size() + " erro(s)"));
		System.exit(erros.isEmpty() ? 0 : 1);
	}

	/** Centred in a line of 70 characters, as the program centres its receipt's title lines. */
	private static String centro(String s) {
		return " ".repeat(Math.max(0, (70 - s.length()) / 2)) + s;
	}
}
