import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Part of the stand-ins, not a server of its own: the front of their HTTP proxy port. For
 * http://portal.example the client's proxy request reads "GET http://portal.example HTTP/1.1",
 * which HttpServer cannot route (an empty path matches no context). This puts "/" into such a
 * URI, percent-encodes the raw UTF-8 bytes a URL may carry (the game search sends the typed name
 * as is, which HttpServer refuses with 400), asks that the connection close after the reply (so
 * every request comes with its own first line), and relays the bytes to the HttpServer on the
 * next port.
 */
class ProxyFront implements Runnable {

	private final Socket client;
	private final int backend;

	ProxyFront(Socket client, int backend) {
		this.client = client;
		this.backend = backend;
	}

	static void start(int port, final int backend) throws IOException {
		final ServerSocket server = new ServerSocket(port, 16, InetAddress.getByName("127.0.0.1"));
		Thread accept = new Thread() {
			public void run() {
				try {
					for (;;)
						new Thread(new ProxyFront(server.accept(), backend)).start();
				} catch (IOException e) {
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
	}

	public void run() {
		try {
			final Socket back = new Socket("127.0.0.1", backend);
			final InputStream in = client.getInputStream();
			String line = readLine(in);
			String[] part = line.split(" ");
			int host = part.length == 3 ? part[1].indexOf("://") + 3 : -1;
			if (host > 2 && part[1].indexOf('/', host) < 0) {
				int query = part[1].indexOf('?', host);
				String uri = query < 0 ? part[1] + "/" : part[1].substring(0, query) + "/" + part[1].substring(query);
				line = part[0] + " " + uri + " " + part[2];
			}
			StringBuffer ascii = new StringBuffer();
			for (int i = 0; i < line.length(); i++) {
				char c = line.charAt(i);
				ascii.append(c < 0x80 ? String.valueOf(c) : "%" + Integer.toHexString(c).toUpperCase());
			}
			line = ascii.toString();
			back.getOutputStream().write((line + "\r\nConnection: close\r\n").getBytes("ISO-8859-1"));
			new Thread() {
				public void run() {
					pipe(in, back);
				}
			}.start();
			pipe(back.getInputStream(), client);
			back.close();
		} catch (IOException e) {
			try {
				client.close();
			} catch (IOException closed) {
			}
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0 && b != '\n';)
			if (b != '\r')
				line.write(b);
		return line.toString("ISO-8859-1");
	}

	static void pipe(InputStream from, Socket to) {
		try {
			OutputStream out = to.getOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = from.read(b)) > 0;) {
				out.write(b, 0, n);
				out.flush();
			}
		} catch (IOException e) {
		}
		try {
			to.close();
		} catch (IOException e) {
		}
	}
}
