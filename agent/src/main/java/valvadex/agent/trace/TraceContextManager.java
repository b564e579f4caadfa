package valvadex.agent.trace;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {

	private static ConcurrentHashMap<Long, TraceContext> running = new ConcurrentHashMap<Long, TraceContext>();

	public static Enumeration<TraceContext> getContextEnumeration() {
		return running.elements();
	}
}
