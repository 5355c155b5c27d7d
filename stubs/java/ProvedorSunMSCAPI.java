/*
 * Stand-in for the Windows certificate store as the JDK on Windows offers it: the security
 * provider "SunMSCAPI" with the KeyStore type "Windows-MY" (the user's personal certificates and
 * their private keys), which ProcurandoCertificados and SessaoSSL open with load(null, null).
 *
 * Here the store is a PKCS#12 file, read on every load, named by a setting:
 *   ted.repositorio       (system property) or TED_REPOSITORIO       (environment): the file;
 *                         none set: an empty store, as on a machine without certificates.
 *   ted.repositorio.senha (system property) or TED_REPOSITORIO_SENHA (environment): its password
 *                         (default "teste", the one GerarCertificados gives its files).
 * As on Windows, the store hands out a private key whatever password the caller gives
 * (KeyManagerFactory.init(store, null)); its own password comes from the setting. It is read-only.
 *
 * Registered without changing the program: stubs/provedor.security adds it to the JDK's list of
 * providers (java -Djava.security.properties=stubs/provedor.security, with the stand-ins'
 * classes on the class path); ted.sh and the tests do so.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;

public class ProvedorSunMSCAPI extends Provider {
	private static final long serialVersionUID = 1L;

	public ProvedorSunMSCAPI() {
		super("SunMSCAPI", "17", "Repositório de certificados do Windows (substituto: arquivo PKCS#12)");
		put("KeyStore.Windows-MY", RepositorioWindowsMY.class.getName());
	}

	static String ajuste(String propriedade, String variavel, String padrao) {
		String v = System.getProperty(propriedade);
		if (v == null)
			v = System.getenv(variavel);
		return v == null || v.isEmpty() ? padrao : v;
	}

	public static class RepositorioWindowsMY extends KeyStoreSpi {
		private KeyStore p12;
		private char[] senha;

		@Override
		public void engineLoad(InputStream ignorado, char[] ignorada) throws IOException {
			String arquivo = ajuste("ted.repositorio", "TED_REPOSITORIO", null);
			senha = ajuste("ted.repositorio.senha", "TED_REPOSITORIO_SENHA", "teste").toCharArray();
			try {
				p12 = KeyStore.getInstance("PKCS12");
				if (arquivo == null) {
					p12.load(null, null);
					return;
				}
				try (InputStream in = new FileInputStream(arquivo)) {
					p12.load(in, senha);
				}
			} catch (IOException e) {
				throw new IOException("Repositório de certificados " + arquivo + ": " + e.getMessage(), e);
			} catch (Exception e) {
				throw new IOException("Repositório de certificados " + arquivo + ": " + e, e);
			}
		}

		@Override
		public Key engineGetKey(String alias, char[] ignorada) {
			try {
				return p12.getKey(alias, senha);
			} catch (Exception e) {
				return null;
			}
		}

		/** As an X509Certificate[], which is what the Windows store gives (SessaoSSL casts it). */
		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			Certificate[] cadeia = chamar(() -> p12.getCertificateChain(alias));
			return cadeia == null ? null : Arrays.copyOf(cadeia, cadeia.length, X509Certificate[].class);
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return chamar(() -> p12.getCertificate(alias));
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return chamar(() -> p12.getCreationDate(alias));
		}

		@Override
		public Enumeration<String> engineAliases() {
			return chamar(p12::aliases);
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return chamar(() -> p12.containsAlias(alias));
		}

		@Override
		public int engineSize() {
			return chamar(p12::size);
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return chamar(() -> p12.isKeyEntry(alias));
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return chamar(() -> p12.isCertificateEntry(alias));
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return chamar(() -> p12.getCertificateAlias(cert));
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("somente leitura");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("somente leitura");
		}

		/**
		 * Adding and deleting are refused in this stub, unlike the JDK's Windows-MY store on
		 * Windows, which writes such changes to the user's certificate store.
		 */
		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("somente leitura");
		}

		@Override
		public void engineDeleteEntry(String alias) throws KeyStoreException {
			throw new KeyStoreException("somente leitura");
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException("somente leitura");
		}

		private interface Acesso<T> {
			T obter() throws KeyStoreException;
		}

		/** The inner store is loaded whenever this one is (KeyStore refuses calls before load). */
		private static <T> T chamar(Acesso<T> a) {
			try {
				return a.obter();
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
