import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings file Ted.cfg: "[section]" headers followed by "key=value" lines. Keys may hold spaces
 * and values may hold ':' and '\', so everything up to the first '=' is the key and the rest of
 * the line is the value. Sections and keys keep the order in which they were read or set.
 */
public class IniProperties {

	private final Map<String, Map<String, String>> secoes = new LinkedHashMap<String, Map<String, String>>();

	public void load(InputStream in) throws IOException {
		BufferedReader leitor = new BufferedReader(new InputStreamReader(in));
		// Lines that come before any "[section]" header are stored under the section named "".
		String secao = "";
		String linha;
		while ((linha = leitor.readLine()) != null) {
			linha = linha.trim();
			// A line counts as a key only when '=' is past its first character. Lines without '='
			// and lines whose key would be empty, such as "=x", are skipped.
			int igual = linha.indexOf('=');
			// Headers are tested first, so "[a=b]" names a section and is not read as a key.
			if (linha.startsWith("[") && linha.endsWith("]"))
				secao = linha.substring(1, linha.length() - 1).trim();
			else if (igual > 0)
				setProperty(secao, linha.substring(0, igual).trim(), linha.substring(igual + 1).trim());
		}
	}

	/** Value of key in section, or null when it is absent. */
	public String getProperty(String section, String key) {
		Map<String, String> chaves = secoes.get(section);
		return chaves == null ? null : chaves.get(key);
	}

	public String getProperty(String section, String key, String padrao) {
		String valor = getProperty(section, key);
		return valor == null ? padrao : valor;
	}

	/** A null value is kept as an empty one. */
	public void setProperty(String section, String key, String value) {
		Map<String, String> chaves = secoes.get(section);
		if (chaves == null)
			secoes.put(section, chaves = new LinkedHashMap<String, String>());
		// A null value is written by dump as "key=", and load reads that line back as "".
		chaves.put(key, value == null ? "" : value);
	}

	/** Writes every section and key to out and closes it. */
	public void dump(PrintStream out) {
		for (Map.Entry<String, Map<String, String>> secao : secoes.entrySet()) {
			// A blank line follows each section. load skips it because it holds no '='.
			out.println("[" + secao.getKey() + "]");
			for (Map.Entry<String, String> chave : secao.getValue().entrySet())
				out.println(chave.getKey() + "=" + chave.getValue());
			out.println();
		}
		out.close();
	}
}
