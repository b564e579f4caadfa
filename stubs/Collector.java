// Stand-in for the collector server, which is outside this project: it accepts the agent's
// connections on the given port (default 6100) and prints every pack line that it receives.
// Run as: java stubs/Collector.java [port]

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

public class Collector {

	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 6100);
		System.out.println("collector listening on " + server.getLocalPort());
		while (true) {
			Socket s = server.accept();
			new Thread(() -> {
				try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"))) {
					for (String line; (line = in.readLine()) != null;) {
						System.out.println(line);
					}
				} catch (Exception e) {
					System.out.println("closed " + s.getRemoteSocketAddress() + ": " + e);
				}
			}).start();
		}
	}
}
