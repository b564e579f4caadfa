/*
 * Starts the example gateway with an extra route to a port nobody listens on, sends one routed and
 * one failing request, and reads the agent's lines on the collector until a transaction line for
 * each of /gw/hello, /hello and /closed/x has arrived.
 */
package valvadex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.cloud.gateway.route.RouteLocator;
import org.springframework.cloud.gateway.route.builder.RouteLocatorBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * Runs under the agent (surefire's argLine) with ../valvadex.conf, whose server_port is 6100.
 */
class ExampleApplicationTest {

	/**
	 * Read when the route bean is built, so it must be set before the application starts.
	 */
	static int closedPort;

	static class ClosedRoute {
		@Bean
		RouteLocator closedRoute(RouteLocatorBuilder builder) {
			return builder.routes().route("closed", r -> r.path("/closed/**").uri("http://localhost:" + closedPort)).build();
		}
	}

	/**
	 * Finds a free port by binding one and releasing it; nothing listens there afterwards.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static HttpURLConnection get(int port, String path) throws Exception {
		return (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
	}

	@Test
	void tracesInboundRequestsAndRoutedCalls() throws Exception {
		try (ServerSocket collector = new ServerSocket(6100)) {
			int port = freePort();
			closedPort = freePort();
			ConfigurableApplicationContext app = SpringApplication.run(
					new Class<?>[] { ExampleApplication.class, ClosedRoute.class }, new String[] { "--server.port=" + port });
			try {
				String txid = new String(get(port, "/gw/hello").getInputStream().readAllBytes());
				// The body is the routing transaction's txid taken from the header, and the gw
				// line must carry the same txid.
				assertTrue(txid.matches("\\d+"), txid);
				// Nothing listens on closedPort, so the routed call fails and the gateway answers
				// 500.
				assertEquals(500, get(port, "/closed/x").getResponseCode());

				collector.setSoTimeout(20000);
				Socket s = collector.accept();
				s.setSoTimeout(20000);
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
				boolean gw = false, hello = false, closed = false;
				// Lines may come in any order, so the flags accumulate until all three match.
				while (!(gw && hello && closed)) {
					String line = in.readLine();
					gw |= line.startsWith("tx ") && line.contains("{service=/gw/hello} {txid=" + txid + ",")
							&& line.contains("httpc_host=localhost, httpc_port=" + port + ", httpc_url=/hello, httpc_status=200,");
					hello |= line.startsWith("tx ") && line.contains("{service=/hello} {txid=");
					// The closed call must have recorded an error.
					closed |= line.startsWith("tx ") && line.contains("{service=/closed/x}") && line.contains("httpc_port=" + closedPort)
							&& !line.contains("httpc_error=null");
				}
			} finally {
				app.close();
			}
		}
	}
}
