import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in servers, not the real ones: starts every stand-in on loopback. HTTP_PORT takes the
 * client's http:// requests through the JVM proxy setting (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=18080) and hands each to the stand-in registered for its host.
 */
public class Stubs {

	public static final int HTTP_PORT = 18080;

	static final Hashtable hosts = new Hashtable();

	static HttpHandler fallback;

	private static HttpServer http;

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stand-ins up: http proxy 127.0.0.1:" + HTTP_PORT);
		Thread.currentThread().join();
	}

	public static synchronized void start() throws IOException {
		if (http != null)
			return;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", HTTP_PORT + 1), 16);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String host = ex.getRequestURI().getHost();
				if (host == null)
					host = ex.getRequestHeaders().getFirst("Host");
				HttpHandler h = host == null ? null : (HttpHandler) hosts.get(host.split(":")[0]);
				if (h == null)
					h = fallback;
				if (h == null)
					reply(ex, 404, "text/plain", "no stand-in for " + host);
				else
					h.handle(ex);
			}
		});
		fallback = new WapStub();
		hosts.put(HallStub.HOST, new HallStub());
		http.start();
		ProxyFront.start(HTTP_PORT, HTTP_PORT + 1);
		GameStub.start();
		ImStub.start();
	}

	public static byte[] body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toByteArray();
	}

	public static void reply(HttpExchange ex, int status, String type, Object body) throws IOException {
		byte[] b = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}
}
