/**
 * Record of hash, key, value, usage stamp and flags, chained through next.
 */
public class CacheNode
{
    int hash;
    Object key;
    Object value;
    CacheNode next;
    int lastUsed;
    short flags;

    CacheNode()
    {
        this.hash = 0;
        this.lastUsed = 0;
        this.flags = 0;
    }
}
