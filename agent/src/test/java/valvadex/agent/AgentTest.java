/*
 * Starts the agent against a temporary config and a local listener, then reads lines until both
 * frequency counter categories have arrived, checking a few fields of each.
 */
package valvadex.agent;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AgentTest {

	@Test
	void premainSendsBothCounterPacksToTheConfiguredPort() throws Exception {
		// Port 0 picks a free port, which is written into the config as server_port.
		try (ServerSocket server = new ServerSocket(0)) {
			File conf = File.createTempFile("valvadex", ".conf");
			Files.writeString(conf.toPath(), "server_port=" + server.getLocalPort()
					+ "\nfreq_app_counter_interval=200\nfreq_cpu_core_interval=200\n");
			// Set before premain, since Configure reads this property when its class initializes.
			System.setProperty("valvadex.config", conf.getPath());
			Agent.premain(null, null);

			server.setSoTimeout(10000);
			Socket s = server.accept();
			s.setSoTimeout(10000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			Set<String> seen = new HashSet<String>();
			while (seen.size() < 2) {
				String line = in.readLine();
				// The category is the text before the first space, because TagCountPack.toString
				// begins with it.
				seen.add(line.substring(0, line.indexOf(' ')));
				if (line.startsWith("freq_app_counter")) {
					assertTrue(line.contains("tps=") && line.contains("active_tx_0=") && line.contains("heap_use="), line);
				}
				if (line.startsWith("freq_cpu_core")) {
					assertTrue(line.contains("id=[cpu, "), line);
				}
			}
		}
	}
}
