import java.util.Enumeration;

/**
 * A fixed-size cache table: it never grows, and when full it drops older entries by age instead.
 */
public class HashTable {

    private transient CacheNode[] table;
    private transient int elementCount;
    private transient int ageCounter;
    private transient int oldestAge;
    private transient int cutoffAge;
    private int threshold;

    /**
     * <p>
     * Constructs a new, empty hashtable with the specified initial capacity and default load factor, which is
     * <tt>0.75</tt>.
     *
     * @param initialCapacity the initial capacity of the hashtable.
     * @exception IllegalArgumentException if the initial capacity is less than zero.
     */
    public HashTable(int initialCapacity) {
        if (initialCapacity < 0) {
            throw new IllegalArgumentException();
        }
        // A capacity of 0 becomes 1 so the modulo on the table length cannot divide by zero.
        if (initialCapacity == 0) {
            initialCapacity = 1;
        }
        table = new CacheNode[initialCapacity];
        // Threshold is 75% of capacity with integer division, so 11 gives 8 entries.
        threshold = (initialCapacity * 75) / 100;
    }

    /**
     * Constructs a new, empty hashtable with a default capacity and load factor, which is <tt>0.75</tt>.
     */
    public HashTable() {
        this(11);
    }

    /**
     * Returns the number of entries in this hashtable.
     *
     * @return the number of entries in this hashtable.
     */
    public int size() {
        return elementCount;
    }

    /**
     * Returns an enumeration of the keys in this hashtable.
     *
     * @return an enumeration of the keys in this hashtable.
     */
    public synchronized Enumeration keys() {
        return new HashtableEnumerator(this, table, true);
    }

    /**
     * Returns an enumeration of the values in this hashtable. Use the Enumeration methods on the returned object to
     * fetch the elements sequentially.
     *
     * @return an enumeration of the elements in this hashtable.
     */
    public synchronized Enumeration elements() {
        return new HashtableEnumerator(this, table, false);
    }

    /**
     * Tests if the specified object is a key in this hashtable.
     *
     * @param key possible key.
     * @return <code>true</code> if and only if the specified object is a key in this hashtable, as determined by the
     * <tt>equals</tt> method; <code>false</code> otherwise.
     * @see #get(Object)
     */
    public synchronized boolean containsKey(Object key) {
        CacheNode table[] = this.table;
        int hash = key.hashCode();
        // Masks the sign bit so a negative hash still gives a valid index.
        int index = (hash & 0x7FFFFFFF) % table.length;
        for (CacheNode e = table[index]; e != null; e = e.next) {
            if ((e.hash == hash) && e.key.equals(key)) {
                // A hit counts a use in flags but does not refresh lastUsed, unlike get.
                e.flags++;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the value to which the specified key is mapped in this hashtable.
     *
     * @param key a key in the hashtable.
     * @return the value to which the key is mapped in this hashtable; <code>null</code> if the key is not mapped to any
     * value in this hashtable.
     * @see #put(Object, Object)
     */
    public synchronized Object get(Object key) {
        CacheNode table[] = this.table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % table.length;
        for (CacheNode e = table[index]; e != null; e = e.next) {
            if ((e.hash == hash) && e.key.equals(key)) {
                // A read stamps the entry with a new age so purge keeps it longer.
                e.lastUsed = ++ageCounter;
                return e.value;
            }
        }
        return null;
    }

    /**
     * Drops entries not used since the cutoff age from the count and tracks the oldest remaining age.
     *
     * @param entry
     */
    protected synchronized void purgeEntry(CacheNode entry) {
        if (entry.next != null) {
            // Recursion depth equals the chain length.
            purgeEntry(entry.next);
            if (entry.next.lastUsed <= cutoffAge) {
                entry.next = entry.next.next;
            }
        }
        int age = entry.lastUsed;
        if (age <= cutoffAge) {
            Object removed = null;
            elementCount--;
        } else {
            if (oldestAge > age) {
                oldestAge = age;
            }
        }
    }

    protected synchronized boolean purge() {
        CacheNode[] tab = this.table;

        // A table of one bucket cannot purge, so put then adds nothing once full.
        if (tab.length < 2) {
            return false;
        }

        // Cutoff is midway between the oldest seen age and the current one; ages 10 and 30 give
        // 20.
        cutoffAge = (ageCounter + oldestAge) / 2;
        // Starts oldestAge at the newest age so purgeEntry can lower it to the oldest kept.
        oldestAge = ageCounter;

        int k = tab.length;
        while (--k >= 0) {
            if (tab[k] == null) {
                continue;
            }
            purgeEntry(tab[k]);
            if (tab[k].lastUsed <= cutoffAge) {
                tab[k] = tab[k].next;
            }
        }
        return true;
    }

    /**
     * Maps the specified <code>key</code> to the specified <code>value</code> in this hashtable.
     * <p>
     * The key cannot be <code>null</code>.
     *
     * @param key the hashtable key.
     * @param value the value.
     * @return the previous value to which the key was mapped in this hashtable, or <code>null</code> if the key did not
     * have a previous value.
     * @see java.lang.Object#equals(java.lang.Object)
     * @see #get(Object)
     */
    public synchronized Object put(Object key, Object value) {

        // Null values are refused; a null key throws when hashCode is called.
        if (value == null) {
            throw new NullPointerException();
        }

        // Makes sure the key is not already in the hashtable.
        CacheNode table[] = this.table;
        int hash = key.hashCode();
        int index = (hash & 0x7FFFFFFF) % table.length;
        CacheNode e = table[index];
        for (; e != null; e = e.next) {
            // An existing key has its value replaced, with no effect on elementCount.
            if ((e.hash == hash) && e.key.equals(key)) {
                Object old = e.value;
                e.value = value;
                ++ageCounter;
                e.lastUsed = ageCounter;
                e.flags++;
                return old;
            }
        }

        if (elementCount >= threshold) {
            if (purge()) {
                // Retries after a purge; if the purge freed nothing the retry purges again.
                return put(key, value);
            } else {
                // table can't grow
                return null;
            }
        }

        // Creates the new entry.
        e = new CacheNode();
        e.hash = hash;
        e.key = key;
        e.value = value;
        ++ageCounter;
        e.lastUsed = ageCounter;
        // New entries go at the head of their bucket's chain.
        e.next = table[index];
        table[index] = e;
        elementCount++;
        return null;
    }

    /**
     * Clears this hashtable so that it contains no keys.
     */
    public synchronized void clear() {
        CacheNode table[] = this.table;
        for (int index = table.length; --index >= 0;) {
            table[index] = null;
        }
        elementCount = 0;
        // Ages restart at 0 together with the count.
        ageCounter = 0;
        oldestAge = 0;
    }

    /**
     * Returns a string representation of this hashtable.
     *
     * @return a string representation of this hashtable.
     */
    public synchronized String toString() {
        // Walks keys and values in step, relying on both enumerations visiting entries in the same
        // order.
        int max = size() - 1;
        StringBuffer strbuff = new StringBuffer();
        Enumeration keys = keys();
        Enumeration values = elements();

        strbuff.append("{");
        for (int i = 0; i <= max; i++) {
            String k = keys.nextElement().toString();
            String v = values.nextElement().toString();
            strbuff.append(k + "=" + v);
            if (i < max) {
                strbuff.append(", ");
            }
        }
        strbuff.append("}");
        return strbuff.toString();
    }
}
