/*
 * Holds a weaving switch, on by default; the static block hands this class to Configure.load.
 */
package valvadex.spring3;

import valvadex.agent.Configure;

public class WeaveConf {

	public static boolean springboot_reactor_handler_enabled = true;

	static {
		Configure.load(null, WeaveConf.class);
	}
}
