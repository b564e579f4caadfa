/*
 * Starts an HTTP transaction trace for each Reactor Netty server request when WeaveConf enables
 * it, and adds the transaction id to the request headers. It then detaches the context from the
 * current thread. The Mono from OriginMethod.call() is returned wrapped by
 * HookReactive.traceSubscriber with that context.
 */
package org.springframework.http.server.reactive;

import reactor.core.publisher.Mono;
import reactor.netty.http.server.HttpServerRequest;
import reactor.netty.http.server.HttpServerResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;
import valvadex.agent.api.trace.Response;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.http.reactor.RequestReact;
import valvadex.http.reactor.ResponseReact;
import valvadex.reactive.HookReactive;
import valvadex.spring3.WeaveConf;

@Weaving
public class ReactorHttpHandlerAdapter {

	public Mono<Void> apply(HttpServerRequest reactorRequest, HttpServerResponse reactorResponse) {
		TraceContext ctx = null;
		if (WeaveConf.springboot_reactor_handler_enabled) {
			Request req = new RequestReact(reactorRequest);
			Response res = new ResponseReact(reactorResponse);
			// A null context means no transaction was started, so the Mono is returned unwrapped
			// below.
			ctx = TxTrace.startHttpTx(req, res);

			if (ctx != null) {
				try {
					HookReactive.hookOperator();
					// The id is sent as a decimal string, so txid 42 becomes "42".
					reactorRequest.requestHeaders().add("wtp-tx-exchange", Long.toString(ctx.txid));
				}catch (Exception e) {
					Logger.println("spring-boot-3.0", e);
				}
			}
		}
		Mono<Void> m = (Mono<Void>) OriginMethod.call();
		if (ctx == null)
			return m;

		// The context is forwarded and detached before wrapping, so the current thread no longer
		// holds it while the returned Mono runs.
		ctx.asyncForward();
		TraceContextManager.detach();
		return HookReactive.traceSubscriber(m, ctx);
	}
}
