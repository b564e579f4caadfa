/*
 * Opens and closes traced HTTP transactions: startHttpTx creates a context, registers and binds it
 * and counts the arrival; endHttpTx, possibly called a second time from TxHttpC, classifies the
 * result and sends it.
 */
package valvadex.agent.api.trace;

import valvadex.agent.Configure;
import valvadex.agent.counter.meter.MeterService;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.freq.app.MxService;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.pack.TagCountPack;

public class TxTrace {

	public static TraceContext startHttpTx(Request req, Response res) {
		TraceContext ctx = new TraceContext();
		ctx.service = req.getRequestURI();
		ctx.response = res;
		TraceContextManager.start(ctx);
		MeterService meter = MeterService.getInstance();
		// arrival is a plain field, so increments are guarded by the meter's monitor.
		synchronized (meter) {
			meter.arrival++;
		}
		return ctx;
	}

	/**
	 * Counts the ended transaction into MxService and sends it as one "tx" pack. While a
	 * downstream call is still open (its end can run after the Mono's), TxHttpC ends it instead.
	 */
	public static void endHttpTx(TraceContext ctx, Throwable thr) {
		synchronized (ctx) {
			// Keeps the first end time when a deferred end calls this again with thr null.
			if (ctx.endTime == 0) {
				ctx.endTime = System.currentTimeMillis();
			}
			if (thr != null && ctx.error == null) {
				ctx.error = thr.toString();
			}
			if (ctx.active_httpc_hash != 0) {
				return;
			}
		}
		TraceContextManager.end(ctx);
		int elapsed = (int) ctx.getElapsedTime();
		int status = ctx.response.getStatus();
		// A thrown error wins; otherwise a status of 500 or more, e.g. 502, gives "status 502".
		String error = ctx.error != null ? ctx.error : status >= 500 ? "status " + status : null;

		int apdex = Configure.getInstance().apdex_time;
		if (error != null) {
			MxService.addErr(elapsed);
		} else if (elapsed <= apdex) {
			MxService.addApdexSatisfied(elapsed);
		} else if (elapsed <= apdex * 4) {
			MxService.addApdexTolerated(elapsed);
		} else {
			MxService.addApdexSlow(elapsed);
		}

		TagCountPack p = new TagCountPack();
		p.category = "tx";
		p.time = ctx.endTime;
		p.tags.put("service", ctx.service);
		p.put("txid", ctx.txid);
		p.put("elapsed", elapsed);
		p.put("status", status);
		p.put("error", error);
		HttpCallSpec c = ctx.httpc;
		if (c != null) {
			p.put("httpc_host", c.host);
			p.put("httpc_port", c.port);
			p.put("httpc_url", c.url);
			p.put("httpc_status", c.status);
			p.put("httpc_reason", c.reason);
			p.put("httpc_elapsed", c.elapsed);
			p.put("httpc_error", c.error);
		}
		DataPackSender.sendCompact(p);
	}
}
