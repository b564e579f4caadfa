/*
 * Closes a possibly null Closeable, ignoring any failure.
 */
package valvadex.util;

import java.io.Closeable;

public class FileUtil {

	public static void close(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		} catch (Exception e) {
		}
	}
}
