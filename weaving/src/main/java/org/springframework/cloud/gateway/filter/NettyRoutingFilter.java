/*
 * Records each routed gateway request as an outgoing HTTP call when the current thread has a trace
 * context. Before OriginMethod.call() it builds an HttpCallSpec from the routed URL and starts the
 * call. The handle goes into a TrxStat, which is visible through httpTraceCtx for the duration of
 * that call. When the returned Mono finishes, it reads the client response from the exchange and
 * ends the call with its status and any captured error.
 */
package org.springframework.cloud.gateway.filter;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.net.URI;

import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;
import reactor.netty.http.client.HttpClientResponse;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.HttpCallSpec;
import valvadex.agent.api.trace.TxHttpC;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

@Weaving
public abstract class NettyRoutingFilter implements GlobalFilter, Ordered {
    /**
     * Set only inside filter and cleared in its finally block, so it holds this request's TrxStat
     * just while OriginMethod.call() runs on this thread.
     */
    static ThreadLocal<TrxStat> httpTraceCtx = new ThreadLocal();
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        TrxStat trStat = new TrxStat();

        try {
            TraceContext ctx = TraceContextManager.getLocalContext();
            if (ctx != null) {
                // getRequiredAttribute throws when the attribute is absent; the catch below logs
                // that, and routing still proceeds without a started call.
                URI requestUrl = exchange.getRequiredAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
                if (requestUrl != null) {
                    HttpCallSpec spec = new HttpCallSpec();
                    spec.driver = "SpringGateway";
                    spec.host = requestUrl.getHost();
                    spec.port = requestUrl.getPort();
                    spec.url = requestUrl.getPath();

                    trStat.hctx = TxHttpC.startHttpCall(spec);
                    httpTraceCtx.set(trStat);
                } else {
                    Logger.println("SpringGW", 60, "warning GATEWAY_REQUEST_URL_ATTR is null");
                }
            }
        } catch (Throwable e) {
            Logger.println("SpringGW", 10, "filter-start: " + e);
        }
        try {
            Mono<Void> out = (Mono<Void>) OriginMethod.call();
            // doOnError stores the failure so the doFinally handler can pass it to endHttpCall;
            // doFinally fires on completion, error or cancel, so every outcome ends the call.
            return out.doOnError(thr -> trStat.thr = thr)
                        .doFinally(signal -> {
                            try {
                                Object clientRes = exchange.getAttributes().get(ServerWebExchangeUtils.CLIENT_RESPONSE_ATTR);
                                // Any non-HttpClientResponse value, including null, leaves code
                                // and reason unchanged.
                                status(clientRes, trStat);

                                TxHttpC.endHttpCall(trStat.hctx, trStat.code, trStat.reason, trStat.thr);
                            } catch (Throwable t) {
                                Logger.println("SpringGW", 10, "filter:" + t);
                            }
                        });
        } finally {
            httpTraceCtx.set(null);
        }
    }

    private void status(Object res, TrxStat trStat) {
        try {
            if (res instanceof HttpClientResponse) {
                HttpClientResponse response = (HttpClientResponse) res;
                HttpResponseStatus status = response.status();

                trStat.code = status.code();

                // A 404 sets code to 404 and reason to "Not Found", while a 200 keeps reason
                // unset.
                if (trStat.code != 200) {
                    trStat.reason = status.reasonPhrase();
                }
            }
        } catch (Throwable t) {
		    Logger.println("SpringGW", 120, "status:" + t);
        }
    }
}
