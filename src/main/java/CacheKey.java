/**
 * Key of a cached page: its URL and the body it was requested with.
 */
public class CacheKey {
	private final String url;
	private final byte[] body;

	public CacheKey(String url, byte[] body) {
		this.url = url;
		this.body = body;
	}

	public boolean equals(Object o) {
		if (!(o instanceof CacheKey))
			return false;
		CacheKey k = (CacheKey) o;
		// Two null URLs count as equal; otherwise the URLs must match by equals.
		if (url == null ? k.url != null : !url.equals(k.url))
			return false;
		// A null body counts as length 0, so a null body and an empty body make equal keys.
		int n = body == null ? 0 : body.length;
		if (n != (k.body == null ? 0 : k.body.length))
			return false;
		for (int i = 0; i < n; i++)
			if (body[i] != k.body[i])
				return false;
		return true;
	}

	public int hashCode() {
		int h = url == null ? 0 : url.hashCode();
		for (int i = 0; body != null && i < body.length; i++)
			h = 31 * h + body[i];
		return h;
	}
}
