/**
 * The browser's cache: pages by URL and body, images by URL, each in a fixed-size HashTable.
 */
public class CacheManager {
	private final HashTable pages;
	private final HashTable images;

	public CacheManager(int pageSlots, int imageSlots) {
		pages = new HashTable(pageSlots);
		images = new HashTable(imageSlots);
	}

	public void clear() {
		pages.clear();
		images.clear();
	}

	public CacheValue find(CacheKey key) {
		// Pages are keyed by URL and body, so one URL sent with two different bodies makes two
		// entries.
		return (CacheValue) pages.get(key);
	}

	public void put(CacheKey key, CacheValue value) {
		pages.put(key, value);
	}

	public ByteHolder findByName(String url) {
		// Images are keyed by the URL string alone.
		return (ByteHolder) images.get(url);
	}

	public void putByName(String url, ByteHolder data) {
		images.put(url, data);
	}
}
