/*
 * Enumerates the nodes of the table bucket by bucket, starting from the last bucket and following
 * each chain's next links. The keys flag chooses whether each step returns a node's key or its
 * value.
 */
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks a HashTable's buckets and their chains, giving the keys or the values.
 */
class HashtableEnumerator implements Enumeration {
	private final CacheNode[] table;
	private final boolean keys;
	private int index;
	private CacheNode entry;

	HashtableEnumerator(HashTable owner, CacheNode[] table, boolean keys) {
		this.table = table;
		this.keys = keys;
		this.index = table.length;
	}

	public boolean hasMoreElements() {
		// Skips empty buckets while moving downward; once index reaches 0 and entry is still null,
		// there is nothing left to enumerate.
		while (entry == null && index > 0)
			entry = table[--index];
		return entry != null;
	}

	public Object nextElement() {
		if (!hasMoreElements())
			throw new NoSuchElementException("HashtableEnumerator");
		CacheNode e = entry;
		entry = e.next;
		return keys ? e.key : e.value;
	}
}
