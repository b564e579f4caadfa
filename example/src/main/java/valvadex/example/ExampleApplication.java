package valvadex.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.http.server.reactive.ServerHttpRequest;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * A gateway whose route /gw/** leads to its own /hello, so that one request runs both woven
 * classes.
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}

	/**
	 * Answers with the first wtp-tx-exchange header: through the gateway, the routing request's txid.
	 */
	@GetMapping("/hello")
	public String hello(ServerHttpRequest request) {
		return request.getHeaders().getFirst("wtp-tx-exchange");
	}
}
