/*
 * Tracks one downstream HTTP call inside the thread's current transaction: startHttpCall records
 * its start and marks it open on the context, and endHttpCall stores the outcome and, if the
 * transaction ended meanwhile, finishes it.
 */
package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxHttpC {

	/**
	 * Returns the handle of the call on the thread's context, or null when there is none.
	 */
	public static HttpCallSpec startHttpCall(HttpCallSpec spec) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null) {
			return null;
		}
		spec.ctx = ctx;
		spec.start = System.currentTimeMillis();
		ctx.active_httpc_hash = spec.hashCode();
		return spec;
	}

	public static void endHttpCall(HttpCallSpec call, int code, String reason, Throwable thr) {
		if (call == null) {
			return;
		}
		TraceContext ctx = call.ctx;
		call.elapsed = (int) (System.currentTimeMillis() - call.start);
		call.status = code;
		call.reason = reason;
		synchronized (ctx) {
			if (thr != null) {
				call.error = thr.toString();
				if (ctx.error == null) {
					ctx.error = call.error;
				}
			}
			ctx.httpc = call;
			ctx.active_httpc_hash = 0;
			// The transaction ended while this call was open, so its deferred end runs here, now
			// that the marker is cleared.
			if (ctx.endTime != 0) {
				TxTrace.endHttpTx(ctx, null);
			}
		}
	}
}
