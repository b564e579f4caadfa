/*
 * Tracks transactions in two ways: running maps each txid to its context for enumeration, and a
 * thread-local binds the current context. start does both; end only removes from the map, leaving
 * the thread binding.
 */
package valvadex.agent.trace;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {

	private static ConcurrentHashMap<Long, TraceContext> running = new ConcurrentHashMap<Long, TraceContext>();

	private static ThreadLocal<TraceContext> local = new ThreadLocal<TraceContext>();

	public static Enumeration<TraceContext> getContextEnumeration() {
		return running.elements();
	}

	public static TraceContext getLocalContext() {
		return local.get();
	}

	/**
	 * Binds ctx (null unbinds) to this thread and returns the context bound before.
	 */
	public static TraceContext bind(TraceContext ctx) {
		TraceContext old = local.get();
		local.set(ctx);
		return old;
	}

	public static void detach() {
		// Unlike bind(null), removes the thread's entry.
		local.remove();
	}

	public static void start(TraceContext ctx) {
		running.put(ctx.txid, ctx);
		local.set(ctx);
	}

	public static void end(TraceContext ctx) {
		running.remove(ctx.txid);
	}
}
