/*
 * Adapts a Reactor Netty server request to the agent's Request view, reporting its full path as
 * the URI.
 */
package valvadex.http.reactor;

import reactor.netty.http.server.HttpServerRequest;
import valvadex.agent.api.trace.Request;

public class RequestReact implements Request {

	private HttpServerRequest req;

	public RequestReact(HttpServerRequest req) {
		this.req = req;
	}

	public String getRequestURI() {
		return req.fullPath();
	}
}
