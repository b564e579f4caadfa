/*
 * Sleeps for the given milliseconds, returning early and silently if interrupted.
 */
package valvadex.util;

public class ThreadUtil {

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
