/*
 * Adapts a Reactor Netty server response to the agent's Response view, reporting its numeric HTTP
 * status.
 */
package valvadex.http.reactor;

import reactor.netty.http.server.HttpServerResponse;
import valvadex.agent.api.trace.Response;

public class ResponseReact implements Response {

	private HttpServerResponse res;

	public ResponseReact(HttpServerResponse res) {
		this.res = res;
	}

	public int getStatus() {
		return res.status().code();
	}
}
