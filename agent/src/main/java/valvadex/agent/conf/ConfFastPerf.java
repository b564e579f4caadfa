/*
 * Holds the frequency thread settings as static fields, which the static initializer overwrites
 * from matching configuration keys when the class first loads.
 */
package valvadex.agent.conf;

import valvadex.agent.Configure;

public class ConfFastPerf {

	public static boolean freq_app_counter_enabled = true;
	public static int freq_app_counter_interval = 5000;
	public static boolean debug_freq_app_counter_enabled = false;

	public static boolean freq_cpu_core_enabled = true;
	public static int freq_cpu_core_interval = 5000;
	public static boolean debug_freq_cpu_core_enabled = false;

	static {
		Configure.load(null, ConfFastPerf.class);
	}
}
