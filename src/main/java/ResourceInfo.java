/**
 * What the browser tells about the page it shows: URL, title, base URL and request body.
 */
public class ResourceInfo {
	/**
	 * All fields are null until the browser fills them.
	 */
	public String url;
	public String title;
	public String mimeType;
	public byte[] data;
}
