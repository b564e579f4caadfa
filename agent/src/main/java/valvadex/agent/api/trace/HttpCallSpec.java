package valvadex.agent.api.trace;

import valvadex.agent.trace.TraceContext;

/**
 * One downstream HTTP call: what the caller sets, then what TxHttpC records.
 */
public class HttpCallSpec {

	public String driver;
	public String host;
	public int port;
	public String url;

	public TraceContext ctx;
	public long start;
	public int elapsed;
	public int status;
	public String reason;
	public String error;
}
