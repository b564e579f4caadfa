/*
 * Counts activated trace contexts for one pack. Each context is classified by what it is waiting
 * on and by its elapsed time against its own yellow and red thresholds. The five status counts,
 * the total and the three age slices are then written to the pack.
 */
package valvadex.agent.freq.app;

import java.util.Enumeration;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.TagCountPack;

class MxActiveTx {

	static void active_tx(TagCountPack p) {
		int tot = 0;
		int[] slice = new int[3];

		short[] active_stat = new short[active_stat_keys.length];

		for (Enumeration<TraceContext> en = TraceContextManager.getContextEnumeration(); en.hasMoreElements();) {
			TraceContext ctx = en.nextElement();
			if (TraceContext.isActivated(ctx) == false) {
				continue;
			}

			countingStatus(ctx, active_stat);

			int elapsed = (int) ctx.getElapsedTime();
			// Elapsed time below yellow goes to slice 0, time below red goes to slice 1, and
			// anything at or past red goes to slice 2.
			if (elapsed < ctx.trace_active_transaction_yellow_time) {
				slice[0]++;
			} else if (elapsed < ctx.trace_active_transaction_red_time) {
				slice[1]++;
			} else {
				slice[2]++;
			}

			tot++;
		}
		p.put("act_method", active_stat[0]);
		p.put("act_sql", active_stat[1]);
		p.put("act_httpc", active_stat[2]);
		p.put("act_dbc", active_stat[3]);
		p.put("act_socket", active_stat[4]);

		p.put("active_tx_count", tot);

		p.put("active_tx_0", slice[0]);
		p.put("active_tx_3", slice[1]);
		p.put("active_tx_8", slice[2]);
	}

	public static final String[] active_stat_keys = new String[] { "method" , "sql", "httpc", "dbc", "socket" };

	/**
	 * The checks run in a fixed priority, so each context lands in exactly one bucket. For
	 * example, a context with SQL set and a nonzero httpc hash counts only as sql.
	 */
	private static void countingStatus(TraceContext ctx, short[] active_stat) {
		if (ctx.sql != null) {
			active_stat[1]++;
		} else if (ctx.active_httpc_hash != 0) {
			active_stat[2]++;
		} else if (ctx.db_opening) {
			active_stat[3]++;
		} else if (ctx.socket_connecting) {
			active_stat[4]++;
		} else {
			active_stat[0]++;
		}
	}

}
