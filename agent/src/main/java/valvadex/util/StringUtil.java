package valvadex.util;

import java.util.StringTokenizer;

public class StringUtil {

	public static String trim(String s) {
		return s == null ? null : s.trim();
	}

	/**
	 * Runs of delimiters give no empty tokens, e.g. "cpu  1 2" gives "cpu", "1", "2".
	 */
	public static String[] tokenizer(String line, String delims) {
		StringTokenizer st = new StringTokenizer(line, delims);
		String[] out = new String[st.countTokens()];
		for (int i = 0; i < out.length; i++) {
			out[i] = st.nextToken();
		}
		return out;
	}
}
