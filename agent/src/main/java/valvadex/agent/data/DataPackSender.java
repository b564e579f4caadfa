package valvadex.agent.data;

import java.io.OutputStream;
import java.net.Socket;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.lang.pack.TagCountPack;
import valvadex.util.FileUtil;

/**
 * Sends each pack as one text line over TCP to server_host:server_port.
 */
public class DataPackSender {

	private static Socket socket;
	private static OutputStream out;

	public static synchronized void sendCompact(TagCountPack p) {
		try {
			if (out == null) {
				Configure conf = Configure.getInstance();
				socket = new Socket(conf.server_host, conf.server_port);
				out = socket.getOutputStream();
			}
			out.write((p + "\n").getBytes("UTF-8"));
			out.flush();
		} catch (Exception e) {
			// Dropped here and connected again on a later send.
			FileUtil.close(socket);
			out = null;
			Logger.println("DataPackSender", 10, e);
		}
	}
}
