import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

/**
 * Thread that looks for the digital certificates of the user's Windows store ("Windows-MY") and
 * keeps, in Certificado, one entry for each one that has a private key. form_listar_certificados
 * reads the list once isRunning turns false.
 */
class ProcurandoCertificados extends Thread {

	/**
	 * The constructor sets this to true and run sets it to false at its end, even when the search
	 * fails.
	 */
	static boolean EmExecucao = false;

	static class DadoCertificado {
		X509Certificate cert;
		String alias;
		String CN;
		String Validade;
		boolean NaValidade;
		boolean EhCNPJ;
		boolean EhCPF;
		boolean EhBANRISUL;
	}
	static List<DadoCertificado> Certificado = new ArrayList<DadoCertificado>();

	public ProcurandoCertificados(String nome) {
		super(nome);
		// Set here, so the caller's timer never sees the search as finished before it starts.
		EmExecucao = true;
	}

	static boolean isRunning() {
		return EmExecucao;
	}

	public void run() {
		Principal.ted_lib.EventoLog(3, "ProcurandoCertificados() - inicio");
		// Each run starts from an empty list, so results from an earlier search are replaced
		// rather than added to.
		Certificado.clear();
		try {
			KeyStore cac = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
			// The Windows store is read with no stream and no password.
			cac.load(null, null);
			// This runs after load and before aliases(), so the enumeration already sees the
			// renamed entries.
			_fixAliases(cac);
			for (Enumeration<String> aliases = cac.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				// Entries without a private key, and certificates that are not X.509, get no
				// DadoCertificado.
				if (!cac.isKeyEntry(alias) || !(cac.getCertificate(alias) instanceof X509Certificate))
					continue;
				DadoCertificado dc = new DadoCertificado();
				dc.alias = alias;
				dc.cert = (X509Certificate) cac.getCertificate(alias);
				dc.CN = ValorCN(dc.cert.getSubjectX500Principal().getName());
				// Validade is only text for display. NaValidade comes from checkValidity, which
				// compares the dates against the current time.
				dc.Validade = new SimpleDateFormat("dd/MM/yyyy").format(dc.cert.getNotAfter());
				try {
					dc.cert.checkValidity();
					dc.NaValidade = true;
				} catch (Exception e) {
					dc.NaValidade = false;
				}
				Collection<?> nomes = X509ExtensionUtil.getSubjectAlternativeNames(dc.cert);
				for (Object nome : nomes) {
					// Each alternative name is a list holding a tag and a value. Only a value
					// given as an ASN1Sequence is read, and its OID sits at position 0.
					Object valor = ((List<?>) nome).get(1);
					if (valor instanceof ASN1Sequence) {
						ASN1ObjectIdentifier oid = (ASN1ObjectIdentifier) ((ASN1Sequence) valor).getObjectAt(0);
						// The flags are combined with |=, so a certificate carrying both OIDs gets
						// both flags whatever their order.
						dc.EhCNPJ |= oid.equals(form_listar_certificados.OID_PJ_CNPJ);
						dc.EhCPF |= oid.equals(form_listar_certificados.OID_PF_DADOS_TITULAR);
					}
				}
				// Upper-casing the issuer's CN lets "Banrisul" match in any letter case.
				dc.EhBANRISUL = ValorCN(dc.cert.getIssuerX500Principal().getName()).toUpperCase().contains("BANRISUL");
				Principal.ted_lib.EventoLog(3, "  certificado: " + dc.CN + " v\u00e1lido at\u00e9 " + dc.Validade);
				Certificado.add(dc);
			}
		} catch (Exception e) {
			// A failure keeps the entries added before it, and EmExecucao is still cleared below.
			Principal.ted_lib.EventoLog(0, "ProcurandoCertificados(): " + e);
		}
		EmExecucao = false;
		Principal.ted_lib.EventoLog(3, "ProcurandoCertificados() - fim: " + Certificado.size() + " certificado(s)");
	}

	/** Text of the CN attribute of an RFC 2253 name, or "" when it has none. */
	private static String ValorCN(String nome) {
		// Only commas without a backslash before them split the name, and every backslash is then
		// removed. For example "CN=Silva\, Ana,O=X" gives "Silva, Ana".
		for (String parte : nome.split("(?<!\\\\),"))
			if (parte.startsWith("CN="))
				return parte.substring(3).replace("\\", "");
		return "";
	}

	/**
	 * The Windows store names each entry after its friendly name, so two certificates with the
	 * same name would hide each other. Inside the store's entry list each repeated alias gets
	 * " (n)" appended. Stores that do not keep such a list, or a JVM that does not open its
	 * internals to reflection, are left as they are.
	 */
	static void _fixAliases(KeyStore cac) {
		try {
			Field campo = KeyStore.class.getDeclaredField("keyStoreSpi");
			campo.setAccessible(true);
			Object spi = campo.get(cac);
			// The entry list is declared in the superclass of the store's own class.
			campo = spi.getClass().getSuperclass().getDeclaredField("entries");
			campo.setAccessible(true);
			Set<String> vistos = new HashSet<String>();
			for (Object entrada : (Collection<?>) campo.get(spi)) {
				Field alias = entrada.getClass().getDeclaredField("alias");
				alias.setAccessible(true);
				String nome = (String) alias.get(entrada);
				// Each retry is built from the entry's first alias. Three entries named "A" become
				// "A", "A (1)" and "A (2)".
				for (int n = 1; !vistos.add(nome); n++)
					nome = alias.get(entrada) + " (" + n + ")";
				alias.set(entrada, nome);
			}
		} catch (Exception e) {
			// A failure midway leaves the entries before it renamed.
			Principal.ted_lib.EventoLog(7, "_fixAliases: " + e);
		}
	}
}
