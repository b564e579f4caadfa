/*
 * Runs one daemon loop that, while the fast app counter setting is on, wakes every configured
 * interval and builds a pack of application metrics. Throughput is gathered first. Active
 * transaction, heap and process CPU figures are added, and the pack is sent, only when throughput
 * reports a finished window. While the setting is off, the loop clears the service window and
 * polls every ten seconds.
 */
package valvadex.agent.freq.app;

import valvadex.agent.Logger;
import valvadex.agent.conf.ConfFastPerf;
import valvadex.agent.data.DataPackSender;
import valvadex.lang.pack.TagCountPack;
import valvadex.lang.slog.SLog;
import valvadex.util.DateUtil;
import valvadex.util.ThreadUtil;

public class FastPerfThread extends Thread {

	private static FastPerfThread instance = null;

	public synchronized static FastPerfThread getInstance() {
		if (instance == null) {
			instance = new FastPerfThread();
			instance.setDaemon(true);
			instance.setName(FastPerfThread.class.getSimpleName());
			instance.start();
		}
		return instance;
	}

	boolean bRun = true;

	public void run() {

		while (bRun) {
			if (!ConfFastPerf.freq_app_counter_enabled) {
				MxService.clear();
				ThreadUtil.sleep(10000);
				continue;
			}
			ThreadUtil.sleep(ConfFastPerf.freq_app_counter_interval);
			try {
				process();
			} catch (Throwable t) {
				Logger.println("FastMon", 10, t);
			}
		}

	}

	private void process() {
		TagCountPack p = new TagCountPack();
		p.category = "freq_app_counter";
		// Truncates the timestamp to whole seconds, so a time of 12,345,678 ms becomes 12,345,000.
		p.time = (DateUtil.currentTime() / 1000) * 1000;
		boolean ok = MxService.throughput(p);
		if (ok) {
			MxActiveTx.active_tx(p);
			MxHeap.heap(p);
			MxProcCpu.proc_cpu(p);
			DataPackSender.sendCompact(p);
		}
		if (ConfFastPerf.debug_freq_app_counter_enabled) {
			Logger.println(SLog.n("debug", "fast-app").a(p.fields).toString());
		}
	}

}
