import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the WAP sites the browser (screen 106) opens, not the real ones: serves the .wml
 * pages and images in stubs/wap/HOST/PATH for every host no other stand-in claims; a path naming
 * a folder gives its index.wml. In a page, {{name}} becomes the value of the request's field
 * "name", from the query string or a form-encoded POST body, and {{}} the query when it is not
 * name=value. A missing file is a 404.
 */
public class WapStub implements HttpHandler {

	static final File ROOT = new File("stubs/wap");

	public void handle(HttpExchange ex) throws IOException {
		String host = ex.getRequestURI().getHost();
		if (host == null)
			host = ex.getRequestHeaders().getFirst("Host").split(":")[0];
		String path = ex.getRequestURI().getPath();
		if (path == null || path.length() == 0)
			path = "/";
		File file = new File(new File(ROOT, host), path);
		if (file.isDirectory())
			file = new File(file, "index.wml");
		if (path.indexOf("..") >= 0 || !file.isFile()) {
			Stubs.body(ex);
			Stubs.reply(ex, 404, "text/plain", "no page " + host + path);
			return;
		}
		Map fields = new HashMap();
		parseFields(ex.getRequestURI().getRawQuery(), fields);
		parseFields(new String(Stubs.body(ex), "UTF-8"), fields);
		byte[] data = read(file);
		String name = file.getName().toLowerCase();
		if (name.endsWith(".wml")) {
			String page = new String(data, "UTF-8");
			for (int at; (at = page.indexOf("{{")) >= 0;) {
				int end = page.indexOf("}}", at);
				Object value = fields.get(page.substring(at + 2, end));
				page = page.substring(0, at) + (value == null ? "" : value) + page.substring(end + 2);
			}
			Stubs.reply(ex, 200, "text/vnd.wap.wml; charset=utf-8", page);
		} else {
			String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif"
					: name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
			Stubs.reply(ex, 200, type, data);
		}
	}

	static void parseFields(String form, Map into) throws IOException {
		if (form == null)
			return;
		String[] pairs = form.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int eq = pairs[i].indexOf('=');
			if (pairs[i].length() > 0)
				into.put(eq < 0 ? "" : URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
						URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
		}
	}

	static byte[] read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			for (int n; (n = in.read(b)) > 0;)
				out.write(b, 0, n);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
