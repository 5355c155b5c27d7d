/*
 * Stand-in for the state's reception server (the "SERVIDOR" of the program's messages), which
 * receives the files that the native library ted_lib5 transmits and answers each with a reply
 * file. It speaks the stand-ins' own protocol below with stubs/ted_lib5/transmissao.c.
 *
 * Start (from the repository root, after the build):
 *     java -cp target/stubs-classes ServidorTED [porta=8017] [pasta=./servidor]
 *          [parametros=src/main/resources/parametros.dat] [versoes=5.5.2;0;5.5.2]
 * Each setting may also be given as a system property ted.<name> (-Dted.porta=8018); an argument
 * wins. It listens on this machine only (the loopback address).
 *   porta       TCP port.
 *   pasta       folder where it keeps every file it received and its protocol counter
 *               (protocolo.txt), so that numbers stay unique across restarts.
 *   parametros  the parameters file it offers (plain Latin-1 records); re-read on every request.
 *   versoes     the program versions it announces: newest;change flag (1 = mandatory);oldest allowed.
 *   certificado the PKCS#12 store of its TLS side (GerarCertificados' certificados/servidor.p12:
 *               its key and certificate, whose SAN otherName 2.16.76.1.3.3 carries the SEFA's CNPJ,
 *               and the CA whose client certificates it accepts); re-read on every connection;
 *               none: TLS connections are refused.
 *   senha       that store's password (default "teste").
 *
 * WIRE PROTOCOL (TCP; text lines are Latin-1 and end with "\n")
 * 1. Client -> server, header line:
 *      TED;<uf>;<senha>;<id_ted>;<versao_ted>;<arquivo>;<tamanho>\n
 *    uf         destination UF as the caller passes it ("RS")
 *    senha      the server password: the bytes the caller passes (at most 20); empty when none
 *    id_ted     trimmed, may be empty
 *    versao_ted trimmed ("5.5.2")
 *    arquivo    bare file name (IDENTIF.TXT, TESTECNX.TXT, ASAIDA.ENV, A20261212101010_0.ENV ...)
 *    tamanho    decimal byte count of the file
 * 2. Server -> client, one of:
 *      SIGA\n                          send the next block (only while bytes remain)
 *      ERRO;<codigo>;<texto>\n         refusal; then the server closes. <codigo> is one of the codes
 *                                      enviar_aux.ObterMsgErro knows (99 = <texto> is the message
 *                                      shown, 19 wrong server password, 26 file not accepted,
 *                                      51 not recognised, 50 internal server error). <texto> has
 *                                      '\n' escaped as '\r'.
 *      RESPOSTA;<nome>;<n>\n<n bytes>  the reply file, when the whole file has arrived; then closes.
 * 3. Client -> server, on each SIGA:
 *      BLOCO;<n>\n<n raw bytes>        1 <= n <= 16384, the next part of the file
 *    The server answers each block with SIGA while bytes remain, else with RESPOSTA or ERRO.
 *    A file of 0 bytes: the server answers the header directly with RESPOSTA/ERRO.
 * 4. The client writes the RESPOSTA bytes as <directory of the sent file>/<nome> and reports
 *    (0, <nome>) through InfoTransmissao / m_spd_clnt's 8th argument; ERRO gives the code (and, for
 *    99, the text for ObterMsgErroServidor). Network failures are the library's codes: 21 host not
 *    resolved, 16 connection refused, 15 timeout, 17 connection dropped.
 * Reply names: <arquivo without its extension>.RET (IDENTIF.RET, TESTECNX.RET, ASAIDA.RET ...).
 * Replies:
 *   IDENTIF.TXT  ("VERSAO;<chk>;<M.m.r>;..."): "VERSAO;<newest>;<flag>;<oldest>;<params version>\n",
 *                followed by every record of the parameters file when its version is newer than
 *                <M.m.r>, or when <M.m.r> is "01.01.01" (the client's "always synchronise").
 *   TESTECNX.TXT its first line, echoed.
 *   *.ENV        "<7-digit protocol><ddMMyyyy><HHmmss><class letter><5 digits>\n": the class letter
 *                is read from the envelope, the 5 digits are the sum of the document's bytes
 *                modulo 100000.
 *   The password must equal the SenhaTedServer of a DOCSEFA of that UF in the parameters file
 *   (as the client sends it: its bytes, at most 20), else 19. Other file names: 26.
 *
 * The same exchange runs over TLS in the certificate path: SessaoSSL writes the header that
 * m_spd_clnt_ssl returns, then hands every received chunk to AnalisarMensagemRecebidaEx, which
 * accumulates bytes until a whole line (and, for RESPOSTA, its n bytes) is there, answers SIGA with
 * "BLOCO;n\n"+bytes (n <= 16384, so the answer fits Java's 20000-byte buffer), and returns <0 when
 * RESPOSTA or ERRO is complete. The server tells TLS from plain text by the first byte (0x16 = TLS
 * handshake) on the same port, and requires a client certificate. SessaoSSL's port is 8017 (fixed):
 * for the certificate path the server must run on 8017.
 *
 * .ENV files (written by Encriptar):  TEDENV;<tipo>;<tamEnvelope>\n<envelope bytes><document bytes>
 *   tipo = Encriptar's 1st argument (0 GIA/PRN, 1 generic, 2 SPED); the envelope may hold any byte.
 *   The class letter (ClasseDocumento) is at offset 81 of a generic envelope, at 461 of a PRN one
 *   (also SPED's), and at 18 of a GIA one (which starts "AAAA": the first letter of
 *   NumeroProtocoloTransmissao); see Enviar.ConstruirEnvelopeGIA/PRN/GENERICO.
 */
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class ServidorTED {

	static final int TAM_BLOCO = 16384;

	/** A refusal: the code and text of an ERRO line. */
	static class Recusa extends Exception {
		private static final long serialVersionUID = 1L;
		final int codigo;

		Recusa(int codigo, String texto) {
			super(texto);
			this.codigo = codigo;
		}
	}

	final int portaPedida;
	final File pasta, parametros;
	final String versoes;
	private ServerSocket servidor;
	private Thread aceitador;
	private int sequencia;
	/** The TLS settings certificado (a PKCS#12 store; none: TLS refused) and senha. */
	File certificado = System.getProperty("ted.certificado") == null ? null : new File(System.getProperty("ted.certificado"));
	String senha = System.getProperty("ted.senha", "teste");

	public ServidorTED(int porta, File pasta, File parametros, String versoes) {
		this.portaPedida = porta;
		this.pasta = pasta;
		this.parametros = parametros;
		this.versoes = versoes;
	}

	public static void main(String[] args) throws Exception {
		ServidorTED s = new ServidorTED(Integer.parseInt(ajuste(args, "porta", "8017")),
				new File(ajuste(args, "pasta", "servidor")),
				new File(ajuste(args, "parametros", "src/main/resources/parametros.dat")),
				ajuste(args, "versoes", "5.5.2;0;5.5.2"));
		String certificado = ajuste(args, "certificado", null);
		s.certificado = certificado == null ? null : new File(certificado);
		s.senha = ajuste(args, "senha", s.senha);
		s.iniciar();
		System.out.println("ServidorTED: escutando em " + s.servidor.getLocalSocketAddress() + ", pasta "
				+ s.pasta.getAbsolutePath() + ", parametros " + s.parametros.getAbsolutePath());
	}

	private static String ajuste(String[] args, String nome, String padrao) {
		for (String a : args)
			if (a.startsWith(nome + "="))
				return a.substring(nome.length() + 1);
		return System.getProperty("ted." + nome, padrao);
	}

	/** Binds and starts accepting; returns the port (a free one when 0 was asked). */
	public int iniciar() throws IOException {
		pasta.mkdirs();
		servidor = new ServerSocket();
		servidor.setReuseAddress(true);      // a test restarts it on the same port
		servidor.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), portaPedida), 50);
		aceitador = new Thread(() -> {
			while (!servidor.isClosed()) {
				try {
					Socket s = servidor.accept();
					new Thread(() -> atender(s), "ServidorTED " + s.getPort()).start();
				} catch (IOException e) {
					if (!servidor.isClosed())
						System.out.println("ServidorTED: " + e);
				}
			}
		}, "ServidorTED");
		aceitador.start();
		return servidor.getLocalPort();
	}

	/** Closes the port; it is free again once the accepting thread has left accept(). */
	public void parar() throws IOException, InterruptedException {
		servidor.close();
		aceitador.join();
	}

	private void atender(Socket s) {
		try (Socket socket = s) {
			socket.setSoTimeout(60000);
			InputStream in = new BufferedInputStream(socket.getInputStream());
			OutputStream out = new BufferedOutputStream(socket.getOutputStream());
			in.mark(1);
			boolean tls = in.read() == 0x16;
			in.reset();
			Socket canal = socket;
			if (tls) {
				// TLS handshake: the certificate path (SessaoSSL), the same exchange inside TLS.
				canal = aceitarTLS(socket, in);
				in = new BufferedInputStream(canal.getInputStream());
				out = new BufferedOutputStream(canal.getOutputStream());
			}
			try {
				conversar(new DataInputStream(in), out);
			} catch (Recusa r) {
				System.out.println("ServidorTED: ERRO " + r.codigo + " " + r.getMessage());
				escrever(out, "ERRO;" + r.codigo + ";" + r.getMessage().replace('\n', '\r') + "\n");
				out.flush();
			}
			canal.close();
		} catch (IOException e) {
			System.out.println("ServidorTED: " + e);
		}
	}

	/**
	 * The server's side of TLS over the accepted socket, whose first bytes the caller has already
	 * buffered in lidos: the key and certificate of the PKCS#12 store named by the setting
	 * certificado (read on every connection), and the client's certificate required, issued by a
	 * CA that the same store trusts.
	 */
	private SSLSocket aceitarTLS(Socket socket, InputStream lidos) throws IOException {
		if (certificado == null)
			throw new IOException("conexão TLS recusada: falta o ajuste certificado");
		SSLSocket tls;
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			try (InputStream arq = new FileInputStream(certificado)) {
				ks.load(arq, senha.toCharArray());
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(ks, senha.toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
			tmf.init(ks);
			SSLContext contexto = SSLContext.getInstance("TLS");
			contexto.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			byte[] consumidos = lidos.readNBytes(lidos.available());
			tls = (SSLSocket) contexto.getSocketFactory().createSocket(socket, new ByteArrayInputStream(consumidos), true);
		} catch (GeneralSecurityException e) {
			throw new IOException("conexão TLS recusada: " + certificado + ": " + e, e);
		}
		tls.setNeedClientAuth(true);
		tls.startHandshake();
		System.out.println("ServidorTED: TLS de " + ((X509Certificate) tls.getSession().getPeerCertificates()[0]).getSubjectX500Principal());
		return tls;
	}

	private void conversar(DataInputStream in, OutputStream out) throws IOException, Recusa {
		String[] c = lerLinha(in).split(";", -1);
		long tamanho;
		try {
			tamanho = Long.parseLong(c[6]);
		} catch (RuntimeException e) {
			throw new Recusa(51, "Cabeçalho de transmissão inválido.");
		}
		if (c.length != 7 || !c[0].equals("TED") || tamanho < 0)
			throw new Recusa(51, "Cabeçalho de transmissão inválido.");
		String uf = c[1], arquivo = c[5], nome = arquivo.toUpperCase();
		List<String> registros = registros();
		if (!senhaConfere(registros, uf, c[2]))
			throw new Recusa(19, "Senha do servidor inválida para " + uf + ".");
		if (!nome.equals("IDENTIF.TXT") && !nome.equals("TESTECNX.TXT") && !nome.endsWith(".ENV")
				|| arquivo.contains("/") || arquivo.contains("\\") || tamanho > 1L << 31)
			throw new Recusa(26, "Arquivo não aceito: " + arquivo);

		File recebido = File.createTempFile("recebendo", ".tmp", pasta);
		try {
			try (OutputStream arq = new FileOutputStream(recebido)) {
				byte[] bloco = new byte[TAM_BLOCO];
				for (long falta = tamanho; falta > 0;) {
					escrever(out, "SIGA\n");
					out.flush();
					String l = lerLinha(in);
					int n = l.startsWith("BLOCO;") ? Integer.parseInt(l.substring(6)) : -1;
					if (n < 1 || n > TAM_BLOCO || n > falta)
						throw new Recusa(51, "Bloco inválido: " + l);
					in.readFully(bloco, 0, n);
					arq.write(bloco, 0, n);
					falta -= n;
				}
			} catch (NumberFormatException e) {
				throw new Recusa(51, "Bloco inválido.");
			}
			byte[] resposta;
			String guardar;
			if (nome.endsWith(".ENV")) {
				String resto = recibo(recebido), protocolo = proximoProtocolo();
				resposta = (protocolo + resto).getBytes(StandardCharsets.ISO_8859_1);
				guardar = uf + "_" + protocolo + "_" + arquivo;
			} else {
				String linha = new String(Files.readAllBytes(recebido.toPath()), StandardCharsets.ISO_8859_1).split("\r?\n", 2)[0];
				resposta = (nome.equals("IDENTIF.TXT") ? identificacao(linha, registros) : linha + "\n")
						.getBytes(StandardCharsets.ISO_8859_1);
				guardar = uf + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + "_"
						+ proximaSequencia() + "_" + arquivo;
			}
			Files.move(recebido.toPath(), new File(pasta, guardar).toPath());
			String nomeResposta = arquivo.replaceFirst("\\.[^.]*$", "") + ".RET";
			System.out.println("ServidorTED: " + uf + " " + arquivo + " (" + tamanho + " bytes) -> " + nomeResposta);
			escrever(out, "RESPOSTA;" + nomeResposta + ";" + resposta.length + "\n");
			out.write(resposta);
			out.flush();
		} finally {
			recebido.delete();
		}
	}

	/** The reply to IDENTIF.TXT, whose line is "VERSAO;<chk>;<M.m.r>;...". */
	private String identificacao(String linha, List<String> registros) throws Recusa {
		String[] c = linha.split(";");
		if (c.length < 3 || !c[0].equalsIgnoreCase("VERSAO") || !c[1].equals(Integer.toString(dobra(c[2]))))
			throw new Recusa(99, "Identificação do TED inválida.");
		String versao = null;
		for (String r : registros)
			if (r.startsWith("VERSAO;"))
				versao = r.substring(7).trim();
		if (versao == null)
			throw new Recusa(50, "Arquivo de parâmetros do servidor sem VERSAO.");
		StringBuilder sb = new StringBuilder("VERSAO;" + versoes + ";" + versao + "\n");
		if (c[2].equals("01.01.01") || comparar(versao, c[2]) > 0)
			for (String r : registros)
				sb.append(r).append('\n');
		return sb.toString();
	}

	/** The checksum the program puts before its version: v = v*2 + each character. */
	private static int dobra(String s) {
		int v = 0;
		for (int i = 0; i < s.length(); i++)
			v = v * 2 + s.charAt(i);
		return v;
	}

	private static int comparar(String a, String b) throws Recusa {
		try {
			String[] x = a.split("\\."), y = b.split("\\.");
			for (int i = 0; i < 3; i++) {
				int d = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
				if (d != 0)
					return d;
			}
			return 0;
		} catch (RuntimeException e) {
			throw new Recusa(99, "Versão inválida: " + b);
		}
	}

	/** "<ddMMyyyy><HHmmss><class letter><5 digits>\n" for the .ENV just received. */
	private static String recibo(File env) throws IOException, Recusa {
		byte[] b = Files.readAllBytes(env.toPath());
		int fim = 0;
		while (fim < b.length && fim < 64 && b[fim] != '\n')
			fim++;
		String[] c = new String(b, 0, fim, StandardCharsets.ISO_8859_1).split(";");
		int inicio = fim + 1, tam = -1, pos = 0;
		try {
			tam = Integer.parseInt(c[2]);
			boolean gia = tam >= 4 && new String(b, inicio, 4, StandardCharsets.ISO_8859_1).equals("AAAA");
			pos = c[1].equals("1") ? 81 : gia ? 18 : 461;
		} catch (RuntimeException e) {
			// no header, or a file shorter than it says: refused below
		}
		if (!c[0].equals("TEDENV") || tam <= pos || inicio + tam > b.length || b[inicio + pos] < 'A' || b[inicio + pos] > 'Z')
			throw new Recusa(99, "Arquivo sem envelope de transmissão válido.");
		long soma = 0;
		for (int i = inicio + tam; i < b.length; i++)
			soma += b[i] & 0xff;
		return new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date()) + (char) b[inicio + pos]
				+ String.format("%05d", soma % 100000) + "\n";
	}

	/** The next protocol number, 7 digits, kept in <pasta>/protocolo.txt. */
	private synchronized String proximoProtocolo() throws IOException {
		File contador = new File(pasta, "protocolo.txt"), novo = new File(pasta, "protocolo.txt.novo");
		int n = 1000000;
		if (contador.exists())
			n = Integer.parseInt(new String(Files.readAllBytes(contador.toPath()), StandardCharsets.US_ASCII).trim());
		n = n >= 9999999 ? 1000001 : n + 1;
		Files.write(novo.toPath(), (n + "\n").getBytes(StandardCharsets.US_ASCII));
		Files.move(novo.toPath(), contador.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		return Integer.toString(n);
	}

	private synchronized int proximaSequencia() {
		return ++sequencia;
	}

	private List<String> registros() throws Recusa {
		try {
			return Files.readAllLines(parametros.toPath(), StandardCharsets.ISO_8859_1);
		} catch (IOException e) {
			throw new Recusa(50, "Não conseguiu ler " + parametros + ": " + e.getMessage());
		}
	}

	/**
	 * Whether some DOCSEFA of the UF has this server password, compared as the client sends it:
	 * the bytes of the program's String.getBytes(), at most 20, up to a control byte or ';'.
	 */
	private static boolean senhaConfere(List<String> registros, String uf, String recebida) {
		for (String r : registros) {
			String[] c = r.split(";");
			if (c.length < 6 || !c[0].equals("DOCSEFA") || !c[1].trim().equals(uf))
				continue;
			byte[] b = (c.length > 9 ? c[9].trim() : "").getBytes(Charset.defaultCharset());
			int n = 0;
			while (n < b.length && n < 20 && (b[n] & 0xff) >= ' ' && b[n] != ';')
				n++;
			if (new String(b, 0, n, StandardCharsets.ISO_8859_1).trim().equals(recebida))
				return true;
		}
		return false;
	}

	private static String lerLinha(InputStream in) throws IOException, Recusa {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n';) {
			if (c < 0)
				throw new EOFException("conexão caiu");
			if (b.size() > 4096)
				throw new Recusa(51, "Linha longa demais.");
			b.write(c);
		}
		return b.toString(StandardCharsets.ISO_8859_1);
	}

	private static void escrever(OutputStream out, String s) throws IOException {
		out.write(s.getBytes(StandardCharsets.ISO_8859_1));
	}
}
