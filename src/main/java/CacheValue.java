/**
 * A cached page: its markup, the URL it was requested with and the URL it came from.
 */
public class CacheValue {
	private final String content;
	private final String url;
	private final String title;

	/**
	 * The order is the markup, the requested URL, then the URL after redirects.
	 */
	public CacheValue(String content, String url, String title) {
		this.content = content;
		this.url = url;
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public String getUrl() {
		return url;
	}

	/** the URL after redirects, which the deck takes as its base */
	public String getTitle() {
		return title;
	}
}
