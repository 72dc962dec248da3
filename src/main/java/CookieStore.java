import java.util.Hashtable;

/**
 * Keeps the cookies that pages set, by host and name. Nothing sends them back.
 */
public class CookieStore {
	private final Hashtable cookies = new Hashtable();

	public void store(String url, String setCookie, boolean secure) {
		KeyValue2 cookie = HeaderParser.parseElement(setCookie);
		// Cookies without a name are dropped. The key is host;name, so a later cookie with the
		// same host and name replaces the earlier one.
		if (cookie != null && cookie.key != null)
			cookies.put(HeaderParser.extractHost(url) + ";" + cookie.key, cookie.value == null ? "" : cookie.value);
	}
}
