/*
 * Entry point run before main: loads the configuration, adds a Weaver for the configured jar
 * (resolved beside the config file) when one is set, and starts both frequency threads.
 */
package valvadex.agent;

import java.io.File;
import java.lang.instrument.Instrumentation;

import valvadex.agent.freq.app.FastPerfThread;
import valvadex.agent.freq.cpu.LinuxCpuCoreThread;

public class Agent {

	public static void premain(String args, Instrumentation inst) {
		Configure conf = Configure.getInstance();
		if (conf.weaving != null) {
			try {
				inst.addTransformer(new Weaver(new File(Configure.file.getParentFile(), conf.weaving), inst));
			} catch (Exception e) {
				// A jar that fails to load is only logged, and startup continues without weaving.
				Logger.println("weaving", e);
			}
		}
		FastPerfThread.getInstance();
		LinuxCpuCoreThread.getInstance();
		Logger.println("agent started, config " + Configure.file);
	}
}
