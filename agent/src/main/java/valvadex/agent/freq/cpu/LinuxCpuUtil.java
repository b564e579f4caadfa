/*
 * Reads the cpu lines of /proc/stat and computes the change in each jiffy counter since the
 * previous read. It returns the results as percentages in parallel lists (id, pct, user and so
 * on), with the aggregate "cpu" row first and then each core. The previous raw snapshot lives in a
 * static map that each successful read replaces, so the first call yields an empty map.
 */
package valvadex.agent.freq.cpu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;
import valvadex.util.FileUtil;
import valvadex.util.StringKeyLinkedMap;
import valvadex.util.StringUtil;

public class LinuxCpuUtil {

	/**
	 * Caches the check: 0 means not checked yet, 1 means /proc/stat exists and -1 means it does
	 * not.
	 */
	static int isLinux = 0;

	public static boolean isLinux() {
		if (isLinux == 0) {
			File proc = new File("/proc/stat");
			if (proc.exists()) {
				isLinux = 1;
			} else {
				isLinux = -1;
			}
		}
		return isLinux > 0;
	}

	static class CpuStatRaw {
		public long timestamp;
		public long user;
		public long nice;
		public long system;
		public long idle;
		public long iowait;
		public long irq;
		public long softirq;
		public long steal;
	}

	static class CpuStat {
		public long jiffies;
		public float pct;
		public float user;
		public float nice;
		public float system;
		public float idle;
		public float iowait;
		public float irq;
		public float softirq;
		public float steal;
	}

	private static StringKeyLinkedMap<CpuStatRaw> lastCpuStat = new StringKeyLinkedMap<CpuStatRaw>();

	public static MapValue getCpu() {

		List<String> ids = new ArrayList<String>(32);
		StringKeyLinkedMap<CpuStatRaw> curr = new StringKeyLinkedMap<CpuStatRaw>();

		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(new File("/proc", "stat")));
			String line = null;
			// Reading stops at the first nonblank line that does not start with "cpu", so only the
			// leading cpu block is parsed.
			while ((line = StringUtil.trim(br.readLine())) != null) {
				if (line.length() == 0) {
					continue;
				}
				if (line.startsWith("cpu")) {
					addCpuRaw(line, curr, ids);
				} else {
					break;
				}
			}
		} catch (Throwable t) {
			return null;
		} finally {
			FileUtil.close(br);
		}

		MapValue out = new MapValue();

		// Core rows are divided by the aggregate jiffy delta, not by the core's own total. For
		// example, an aggregate delta of 400 with a core user delta of 50 gives 12.5. With no
		// previous aggregate sample, nothing is appended.
		CpuStat cpu0 = calc(lastCpuStat, curr, "cpu", -1);
		if (cpu0 != null) {
			append(out, "cpu", cpu0);
			for (int i = 0; i < ids.size(); i++) {
				String id = ids.get(i);
				CpuStat core = calc(lastCpuStat, curr, id, cpu0.jiffies);
				append(out, id, core);
			}
		}

		lastCpuStat = curr;
		return out;
	}

	/**
	 * A line needs at least nine tokens: the name, then user, nice, system, idle, iowait, irq,
	 * softirq and steal in that order. Shorter lines are ignored.
	 */
	private static void addCpuRaw(String line, StringKeyLinkedMap<CpuStatRaw> curr, List<String> ids) {
		String[] words = StringUtil.tokenizer(line, " ");
		if (words.length > 8) {
			CpuStatRaw rawCPUStat = new CpuStatRaw();
			String id = getCpuCoreName(words[0], ids);

			rawCPUStat.timestamp = System.currentTimeMillis();
			rawCPUStat.user = Long.parseLong(words[1]);
			rawCPUStat.nice = Long.parseLong(words[2]);
			rawCPUStat.system = Long.parseLong(words[3]);
			rawCPUStat.idle = Long.parseLong(words[4]);
			rawCPUStat.iowait = Long.parseLong(words[5]);
			rawCPUStat.irq = Long.parseLong(words[6]);
			rawCPUStat.softirq = Long.parseLong(words[7]);
			rawCPUStat.steal = Long.parseLong(words[8]);

			curr.put(id, rawCPUStat);
		}
	}

	/**
	 * Each call adds one entry to every list, so index i of each list describes the same id; a
	 * null stat adds nothing.
	 */
	private static void append(MapValue out, String id, CpuStat c) {
		if (c == null) {
			return;
		}
		ListValue ids = out.internList("id");
		ListValue pct = out.internList("pct");

		ListValue user = out.internList("user");
		ListValue nice = out.internList("nice");
		ListValue sys = out.internList("sys");

		ListValue idle = out.internList("idle");
		ListValue iowait = out.internList("iowait");
		ListValue irq = out.internList("irq");
		ListValue softirq = out.internList("softirq");
		ListValue steal = out.internList("steal");

		ids.add(id);
		pct.add(c.pct);

		user.add(c.user);
		nice.add(c.nice);
		sys.add(c.system);

		idle.add(c.idle);
		iowait.add(c.iowait);
		irq.add(c.irq);
		softirq.add(c.softirq);
		steal.add(c.steal);
	}

	static CpuStat calc(StringKeyLinkedMap<CpuStatRaw> old, StringKeyLinkedMap<CpuStatRaw> curr, String id,
			long totJiffies) {
		CpuStatRaw oldRawCPUStat = old.get(id);
		CpuStatRaw rawCPUStat = curr.get(id);

		// An id with no previous sample yields null and is skipped by append.
		if (oldRawCPUStat != null) {
			long user = rawCPUStat.user - oldRawCPUStat.user;
			long nice = rawCPUStat.nice - oldRawCPUStat.nice;
			long system = rawCPUStat.system - oldRawCPUStat.system;
			long idle = rawCPUStat.idle - oldRawCPUStat.idle;
			long iowait = rawCPUStat.iowait - oldRawCPUStat.iowait;
			long irq = rawCPUStat.irq - oldRawCPUStat.irq;
			long softirq = rawCPUStat.softirq - oldRawCPUStat.softirq;
			long steal = rawCPUStat.steal - oldRawCPUStat.steal;

			CpuStat cpu = new CpuStat();

			// A negative totJiffies means the row uses its own total, as the aggregate row does.
			// pct excludes idle and iowait: deltas of user 30, system 10 and idle 60 give jiffies
			// 100 and pct 40.
			if (totJiffies >= 0) {
				cpu.jiffies = totJiffies;
			} else {
				cpu.jiffies = user + nice + system + idle + iowait + irq + softirq + steal;
			}

			cpu.pct = (user + nice + system + irq + softirq + steal) * 100f / cpu.jiffies;

			cpu.user = user * 100f / cpu.jiffies;
			cpu.nice = nice * 100f / cpu.jiffies;
			cpu.system = system * 100f / cpu.jiffies;
			cpu.idle = idle * 100f / cpu.jiffies;
			cpu.iowait = iowait * 100f / cpu.jiffies;
			cpu.irq = irq * 100f / cpu.jiffies;
			cpu.softirq = softirq * 100f / cpu.jiffies;
			cpu.steal = steal * 100f / cpu.jiffies;
			return cpu;
		}
		return null;
	}

	/**
	 * "cpu" maps to the aggregate row, "cpu7" to "07" and "cpu12" to "12". Core ids are recorded
	 * in file order. Longer names become "unknown" and are not listed.
	 */
	private static String getCpuCoreName(String w, List<String> ids) {
		switch (w.length()) {
		case 3:
			return "cpu";
		case 4: {
			String id = new String(new char[] { '0', w.charAt(3) });
			ids.add(id);
			return id;
		}
		case 5: {
			String id = new String(new char[] { w.charAt(3), w.charAt(4) });
			ids.add(id);
			return id;
		}
		default:
			return "unknown";
		}
	}

}
