/*
 * Adds heap in use (committed total minus free), the committed total and the maximum heap, all in
 * bytes.
 */
package valvadex.agent.freq.app;

import valvadex.lang.pack.TagCountPack;

public class MxHeap {

	static void heap(TagCountPack p) {
		Runtime r = Runtime.getRuntime();
		long tot = r.totalMemory();
		long free = r.freeMemory();
		long max = r.maxMemory();
		long used = (tot - free);
		p.put("heap_use", used);
		p.put("heap_tot", tot);
		p.put("heap_max", max);
	}

}
