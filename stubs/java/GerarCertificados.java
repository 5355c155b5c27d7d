/*
 * Stand-in tooling for the ICP-Brasil certificates that the certificate path needs and that can't
 * be had here: it makes, anew on every run, a test certification authority and what it signs, for
 * the stand-ins of the Windows certificate store (ProvedorSunMSCAPI), of the state's TLS endpoint
 * (ServidorTED) and of the FTP site of trusted CAs (the zip that Principal.AtualizarACsConfianca
 * reads when that site can't be had).
 *
 *     java -cp target/stubs-classes:target/stubs-lib/*:target/lib/* GerarCertificados
 *          [pasta=trabalho] [parametros=<pasta>/parametros.dat] [uf=SP] [senha=teste]
 *
 * pasta is the program's working folder; it gets
 *   certificados/ac.cer                 the test CA (DER);
 *   certificados/usuario.p12            the user's store (ProvedorSunMSCAPI's ted.repositorio):
 *                                       an e-CNPJ and an e-CPF certificate with their keys;
 *   certificados/servidor.p12           the server's key and certificate, whose SAN otherName
 *                                       2.16.76.1.3.3 is the CNPJ of the SEFA of uf in parametros
 *                                       (its field 7), and the CA as a trusted entry;
 *   certificados/servidor_outro_cnpj.p12 the same with another CNPJ (the refusal);
 *   PRO/ACCompactadoPRO.zip             the CA, for Sobre's "Atualizar..." of the trusted CAs.
 * Every .p12 has the password senha. The SAN fields are ICP-Brasil's, as
 * form_listar_certificados.parse reads them (octet strings of fixed-width fields).
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class GerarCertificados {

	static final String OUTRO_CNPJ = "99888777000166";

	public static void main(String[] args) throws Exception {
		File pasta = new File(ajuste(args, "pasta", "trabalho"));
		File parametros = new File(ajuste(args, "parametros", new File(pasta, "parametros.dat").getPath()));
		gerar(pasta, parametros, ajuste(args, "uf", "SP"), ajuste(args, "senha", "teste").toCharArray());
		System.out.println("GerarCertificados: " + new File(pasta, "certificados").getAbsolutePath() + " e "
				+ new File(pasta, "PRO/ACCompactadoPRO.zip").getAbsolutePath());
	}

	private static String ajuste(String[] args, String nome, String padrao) {
		for (String a : args)
			if (a.startsWith(nome + "="))
				return a.substring(nome.length() + 1);
		return padrao;
	}

	public static void gerar(File pasta, File parametros, String uf, char[] senha) throws Exception {
		File certificados = new File(pasta, "certificados"), pro = new File(pasta, "PRO");
		certificados.mkdirs();
		pro.mkdirs();

		KeyPair chavesAC = chaves();
		X500Name nomeAC = nome("CN=AC de Teste do TED, OU=Substituto, O=ICP-Brasil, C=BR");
		JcaX509v3CertificateBuilder b = construtor(nomeAC, nomeAC, chavesAC, 3650);
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
		X509Certificate ac = assinar(b, chavesAC.getPrivate());
		PrivateKey chaveAC = chavesAC.getPrivate();
		Files.write(new File(certificados, "ac.cer").toPath(), ac.getEncoded());
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(pro, "ACCompactadoPRO.zip")))) {
			zip.putNextEntry(new ZipEntry("ACTesteTED.cer"));
			zip.write(ac.getEncoded());
		}

		// e-CNPJ: the responsible's name, the CNPJ, the responsible's birth date+CPF+NIS+RG
		KeyStore usuario = vazio();
		chave(usuario, "EMPRESA EXEMPLO LTDA:12345678000195", ac, chaveAC, senha,
				KeyPurposeId.id_kp_clientAuth, outroNome("2.16.76.1.3.4", "01011980" + "12345678909" + "00000000000" + "000000000000000"),
				outroNome("2.16.76.1.3.2", "FULANO DE TAL"), outroNome("2.16.76.1.3.3", "12345678000195"),
				outroNome("2.16.76.1.3.7", "000000000000"));
		// e-CPF: the holder's birth date+CPF+NIS+RG+issuing body, INSS, voter's title
		chave(usuario, "BELTRANA DA SILVA:98765432100", ac, chaveAC, senha,
				KeyPurposeId.id_kp_clientAuth, outroNome("2.16.76.1.3.1", "15061975" + "98765432100" + "12345678901" + "1234567        " + "SSPSP"),
				outroNome("2.16.76.1.3.6", "000000000000"), outroNome("2.16.76.1.3.5", "000000000000" + "000" + "0000" + "SAO PAULO SP"));
		guardar(usuario, new File(certificados, "usuario.p12"), senha);

		for (String cnpj : new String[] { cnpj(parametros, uf), OUTRO_CNPJ }) {
			KeyStore servidor = vazio();
			chave(servidor, "localhost", ac, chaveAC, senha, KeyPurposeId.id_kp_serverAuth,
					new GeneralName(GeneralName.dNSName, "localhost"), outroNome("2.16.76.1.3.3", cnpj));
			servidor.setCertificateEntry("ac", ac);          // the CA whose client certificates it accepts
			guardar(servidor, new File(certificados, cnpj.equals(OUTRO_CNPJ) ? "servidor_outro_cnpj.p12" : "servidor.p12"), senha);
		}
	}

	/** Field 7 of parametros.dat's SEFA record of this UF, without punctuation. */
	static String cnpj(File parametros, String uf) throws IOException {
		for (String r : Files.readAllLines(parametros.toPath(), StandardCharsets.ISO_8859_1)) {
			String[] c = r.split(";");
			if (c.length > 7 && c[0].equals("SEFA") && c[1].trim().equals(uf))
				return c[7].trim().replaceAll("[./-]", "");
		}
		throw new IOException("sem SEFA " + uf + " com CNPJ em " + parametros);
	}

	/** A new key and its certificate "CN=cn", signed by the CA, into ks under the alias cn. */
	private static void chave(KeyStore ks, String cn, X509Certificate ac, PrivateKey chaveAC, char[] senha, KeyPurposeId uso,
			GeneralName... san) throws Exception {
		KeyPair k = chaves();
		JcaX509v3CertificateBuilder b = construtor(X500Name.getInstance(ac.getSubjectX500Principal().getEncoded()),
				nome("CN=" + cn + ", OU=Substituto, O=ICP-Brasil, C=BR"), k, 365);
		b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
		b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(uso));
		b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(san));
		ks.setKeyEntry(cn, k.getPrivate(), senha, new X509Certificate[] { assinar(b, chaveAC), ac });
	}

	/** otherName: the OID and, explicitly tagged [0], the text as an OCTET STRING (ICP-Brasil's). */
	private static GeneralName outroNome(String oid, String texto) {
		return new GeneralName(GeneralName.otherName, new DERSequence(new ASN1Encodable[] {
			new ASN1ObjectIdentifier(oid), new DERTaggedObject(true, 0, new DEROctetString(texto.getBytes(StandardCharsets.ISO_8859_1))) }));
	}

	/** The name as X500Principal encodes it (the country first). */
	private static X500Name nome(String texto) {
		return X500Name.getInstance(new X500Principal(texto).getEncoded());
	}

	private static KeyPair chaves() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private static long serie = System.currentTimeMillis();

	private static JcaX509v3CertificateBuilder construtor(X500Name emissor, X500Name titular, KeyPair k, int dias) {
		long agora = System.currentTimeMillis();
		return new JcaX509v3CertificateBuilder(emissor, BigInteger.valueOf(serie++), new Date(agora - TimeUnit.DAYS.toMillis(1)),
				new Date(agora + TimeUnit.DAYS.toMillis(dias)), titular, k.getPublic());
	}

	private static X509Certificate assinar(JcaX509v3CertificateBuilder b, PrivateKey chave) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(chave)));
	}

	private static KeyStore vazio() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		return ks;
	}

	private static void guardar(KeyStore ks, File arquivo, char[] senha) throws Exception {
		try (OutputStream out = new FileOutputStream(arquivo)) {
			ks.store(out, senha);
		}
	}
}
