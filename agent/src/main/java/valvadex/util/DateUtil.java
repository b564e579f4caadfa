/*
 * Gives the current wall-clock time in milliseconds since the epoch.
 */
package valvadex.util;

public class DateUtil {

	public static long currentTime() {
		return System.currentTimeMillis();
	}
}
