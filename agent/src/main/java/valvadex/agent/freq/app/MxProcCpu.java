/*
 * Reports process CPU as milliseconds of CPU time per elapsed second since the previous call,
 * keeping the last sample in static fields.
 */
package valvadex.agent.freq.app;

import valvadex.lang.pack.TagCountPack;
import valvadex.util.SysJMX;

class MxProcCpu {

	static final double NANO_SEC = 1000000000D;
	private static long oldTimeNano = 0;
	private static long oldCpuNano = 0;

	static void proc_cpu(TagCountPack p) {
		if (!SysJMX.isProcessCPU()) {
			return;
		}
		long now = System.nanoTime();
		long cpuNano = SysJMX.getProcessCPUnano();

		// The first call, or any call while the stored reading is not positive, only records a
		// baseline and adds nothing.
		if (oldCpuNano <= 0) {
			oldTimeNano = now;
			oldCpuNano = cpuNano;
			return;
		}

		double dTimeSec = (now - oldTimeNano) / NANO_SEC;
		long dCpuNano = cpuNano - oldCpuNano;

		oldCpuNano = cpuNano;
		oldTimeNano = now;

		if (dTimeSec > 0) {
			long cputime = (long) ((dCpuNano / 1000000D) / dTimeSec);
			p.put("proc_cputime", cputime);
		}
	}

}
