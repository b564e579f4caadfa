/*
 * Prints agent messages to standard output with a prefix; the interval overload remembers a last
 * print time per id, read and updated under the map's lock.
 */
package valvadex.agent;

import java.util.HashMap;
import java.util.Map;

public class Logger {

	private static Map<String, Long> lastTime = new HashMap<String, Long>();

	public static void println(String msg) {
		System.out.println("[valvadex] " + msg);
	}

	public static void println(String id, Throwable t) {
		println(id + " " + t);
	}

	/**
	 * Prints at most once every interval seconds for one id.
	 */
	public static void println(String id, int interval, Object msg) {
		long now = System.currentTimeMillis();
		synchronized (lastTime) {
			Long last = lastTime.get(id);
			// With interval 10, a repeat for the same id within 10000 ms is dropped.
			if (last != null && now - last < interval * 1000L) {
				return;
			}
			lastTime.put(id, now);
		}
		println(id + " " + msg);
	}
}
