package org.springframework.cloud.gateway.filter;

import valvadex.agent.api.trace.HttpCallSpec;

/**
 * The state of one routed call, shared by the woven NettyRoutingFilter.filter and its lambdas.
 */
public class TrxStat {

	public HttpCallSpec hctx;
	public int code;
	public String reason;
	public Throwable thr;
}
