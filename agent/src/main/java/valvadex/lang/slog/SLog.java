/*
 * Builds a key=value text and appends further items after a space; red wraps the text in two fixed
 * escape sequences.
 */
package valvadex.lang.slog;

public class SLog {

	private StringBuilder sb = new StringBuilder();

	public static SLog n(String key, Object value) {
		SLog s = new SLog();
		s.sb.append(key).append('=').append(value);
		return s;
	}

	public SLog a(Object o) {
		sb.append(' ').append(o);
		return this;
	}

	public String red() {
		return "\u001b[31m" + sb + "\u001b[0m";
	}

	public String toString() {
		return sb.toString();
	}
}
