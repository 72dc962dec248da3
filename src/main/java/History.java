import java.util.Vector;

/**
 * The pages visited, in order. popBack and popForward only look; the position moves when the page
 * has loaded and commitBack or commitForward is called.
 */
public class History {
	private Vector entries = new Vector();
	private int index = -1;

	/** adds a page after the current one; the pages ahead of it are dropped */
	public void push(HistoryEntry entry) {
		// Drops every entry after index; on an empty history index is -1 and nothing is removed.
		while (entries.size() > index + 1)
			entries.removeElementAt(entries.size() - 1);
		entries.addElement(entry);
		// The new entry becomes current.
		index = entries.size() - 1;
	}

	public HistoryEntry current() {
		return index >= 0 ? (HistoryEntry) entries.elementAt(index) : null;
	}

	public HistoryEntry popBack() {
		// Null at the first page or when the history is empty.
		return index > 0 ? (HistoryEntry) entries.elementAt(index - 1) : null;
	}

	public HistoryEntry popForward() {
		return index + 1 < entries.size() ? (HistoryEntry) entries.elementAt(index + 1) : null;
	}

	public void commitBack() {
		// Does nothing at the first page, so index never goes below 0.
		if (index > 0)
			index--;
	}

	public void commitForward() {
		if (index + 1 < entries.size())
			index++;
	}

	public void saveState(String url, byte[] content, Point scroll) {
		HistoryEntry entry = find(url, content);
		if (entry != null) {
			entry.scrollPosition.x = scroll.x;
			entry.scrollPosition.y = scroll.y;
		}
	}

	public void saveFormState(String url, byte[] content, int focusIndex, Vector checks) {
		HistoryEntry entry = find(url, content);
		if (entry != null) {
			entry.historyIndex = focusIndex;
			entry.entries = checks;
		}
	}

	private HistoryEntry find(String url, byte[] content) {
		CacheKey key = new CacheKey(url, content);
		// Searches from the newest, so when a page was visited twice its latest visit gets the
		// state.
		for (int i = entries.size() - 1; i >= 0; i--) {
			HistoryEntry entry = (HistoryEntry) entries.elementAt(i);
			if (key.equals(new CacheKey(entry.url, entry.content)))
				return entry;
		}
		return null;
	}
}
