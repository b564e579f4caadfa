package valvadex.agent;

import java.lang.instrument.Instrumentation;

import valvadex.agent.freq.app.FastPerfThread;
import valvadex.agent.freq.cpu.LinuxCpuCoreThread;

public class Agent {

	public static void premain(String args, Instrumentation inst) {
		Configure.getInstance();
		FastPerfThread.getInstance();
		LinuxCpuCoreThread.getInstance();
		Logger.println("agent started, config " + Configure.file);
	}
}
