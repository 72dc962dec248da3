import java.util.Vector;

/**
 * A page in the browser's history, with the scroll position, focus index and fold states it was
 * left with.
 */
public class HistoryEntry {
	public String url;
	public byte[] content;
	public Point scrollPosition = new Point();
	/**
	 * -1 means no focus index has been saved.
	 */
	public int historyIndex = -1;
	public Vector entries;

	public HistoryEntry(String url, byte[] content) {
		this.url = url;
		this.content = content;
	}
}
