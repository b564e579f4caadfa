/*
 * Reads process CPU time from the platform OS bean; getProcessCPUnano casts to the com.sun
 * extension, so check isProcessCPU first.
 */
package valvadex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

public class SysJMX {

	private static OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();

	public static boolean isProcessCPU() {
		return os instanceof com.sun.management.OperatingSystemMXBean;
	}

	public static long getProcessCPUnano() {
		return ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuTime();
	}
}
