/*
 * Runs a daemon loop that sends per-core CPU percentages, tagged with the processor count. It
 * exits at once with a warning when /proc/stat is absent. While the setting is on, it sleeps the
 * configured interval and then samples. While the setting is off, it polls every ten seconds.
 */
package valvadex.agent.freq.cpu;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfFastPerf;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.slog.SLog;
import valvadex.lang.value.MapValue;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class LinuxCpuCoreThread extends Thread {

	private static LinuxCpuCoreThread instance = null;

	public synchronized static LinuxCpuCoreThread getInstance() {
		if (instance == null) {
			instance = new LinuxCpuCoreThread();
			instance.setDaemon(true);
			instance.setName("LinuxCoreThread");
			instance.start();
		}
		return instance;
	}

	boolean bRun = true;

	public void run() {

		if (!LinuxCpuUtil.isLinux()) {
			Logger.println(SLog.n("Warning", "System is not linux").red());
			return;
		}
		while (bRun) {
			if (!ConfFastPerf.freq_cpu_core_enabled) {
				ThreadUtil.sleep(10000);
				continue;
			}
			ThreadUtil.sleep(ConfFastPerf.freq_cpu_core_interval);
			try {
				process();
			} catch (Throwable t) {
				Logger.println("LinuxCore", 10, t);
			}
		}
	}

	public int cores = Runtime.getRuntime().availableProcessors();

	private void process() {
		MapValue cpu = LinuxCpuUtil.getCpu();

		// getCpu needs a previous sample to compute deltas, so its first call returns an empty map
		// and nothing is sent that cycle.
		if (cpu.size() > 0) {
			TagCountPack p = new TagCountPack();
			p.category = "freq_cpu_core";
			p.time = (DateUtil.currentTime() / 1000) * 1000;
			p.tags.put("cores", cores);

			p.fields = cpu;
			DataPackSender.sendCompact(p);
			if (ConfFastPerf.debug_freq_cpu_core_enabled) {
				Logger.println(SLog.n("debug", "fast-cpu-core").a(cpu).toString());
			}
		}
	}

}
