/*
 * Holds the state of one traced transaction: id, times, outcome, last downstream call and the
 * open-call marker that TxTrace and TxHttpC check under its lock.
 */
package valvadex.agent.trace;

import java.util.concurrent.atomic.AtomicLong;

import valvadex.agent.Configure;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.Response;

public class TraceContext {

	/**
	 * Seeded with the current time, so each new txid is one above the last one given in this JVM.
	 */
	private static AtomicLong nextTxid = new AtomicLong(System.currentTimeMillis());

	public long txid = nextTxid.incrementAndGet();
	public long startTime = System.currentTimeMillis();
	public long endTime;
	public boolean async;

	public String service;
	public Response response;
	public String error;
	public HttpCallSpec httpc;

	public int trace_active_transaction_yellow_time = Configure.getInstance().trace_active_transaction_yellow_time;
	public int trace_active_transaction_red_time = Configure.getInstance().trace_active_transaction_red_time;

	public String sql;
	public int active_httpc_hash;
	public boolean db_opening;
	public boolean socket_connecting;

	public long getElapsedTime() {
		// Until endTime is set, elapsed counts up to now.
		return (endTime == 0 ? System.currentTimeMillis() : endTime) - startTime;
	}

	/**
	 * Marks the context as continued asynchronously, by the Mono that ends it.
	 */
	public void asyncForward() {
		async = true;
	}

	public static boolean isActivated(TraceContext ctx) {
		// Active means created but not yet ended.
		return ctx != null && ctx.endTime == 0;
	}
}
