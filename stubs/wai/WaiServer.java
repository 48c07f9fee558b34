// Stand-in for the WhereAmI web server's u.php, which the project does not hold: an HTTP server
// on 127.0.0.1 that takes the app's POST at /wai/u.php, decodes its form fields, keeps each
// position and prints one line per position. Start: java stubs/wai/WaiServer.java PORT
package wai;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class WaiServer {

	public final List<Map<String, String>> positions = new CopyOnWriteArrayList<Map<String, String>>();
	private final HttpServer server;

	public WaiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/wai/u.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				InputStream in = ex.getRequestBody();
				for (int b = in.read(); b != -1; b = in.read()) {
					body.write(b);
				}
				Map<String, String> pos = new LinkedHashMap<String, String>();
				for (String field : body.toString("UTF-8").split("&")) {
					String[] kv = field.split("=", 2);
					pos.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
				}
				positions.add(pos);
				System.out.println("position " + pos);
				byte[] ok = "OK".getBytes("UTF-8");
				ex.sendResponseHeaders(200, ok.length);
				ex.getResponseBody().write(ok);
				ex.close();
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new WaiServer(Integer.parseInt(args[0]));
		System.out.println("Listening on http://127.0.0.1:" + args[0] + "/wai/u.php");
	}
}
