import java.util.Hashtable;

/**
 * Usage counters kept for the session: how often screens, menus, messages, keys and commands were
 * used, and when the program and the first login started. record counts one use of a menu or
 * message by its code; counts holds one counter per chat phrase.
 */
public class UsageStats {
    public static long startTime;
    public static long firstLoginTime;
    public static int loginCount;
    public static int logoutCount;
    public static int messageOpens;
    public static int menuOpens;
    public static int searchCount;
    public static int inputCount;
    public static int pageCount;
    public static int count;
    public static int hintCount;
    public static int trusteeCount;
    public static int spriteKeyCount;
    public static int playerListKeyCount;
    public static int passKeyCount;
    public static int playKeyCount;
    public static int passCommandCount;
    public static int playCommandCount;
    public static int[] counts = new int[12];
    public static Hashtable records = new Hashtable();

    public static void record(int code) {
        add(new Integer(code));
    }

    public static void record(int category, int item) {
        // For example, record(3, 7) counts under "3.7" and recordCategory(3) counts under "3.".
        // The trailing dot keeps the two apart.
        add(category + "." + item);
    }

    public static void recordCategory(int category) {
        add(category + ".");
    }

    /**
     * Menu codes and categories never share a counter because their keys differ in type. Codes are
     * Integer keys, and categories are "c.i" or "c." strings. A key's first use stores 1.
     */
    private static void add(Object key) {
        Integer n = (Integer) records.get(key);
        records.put(key, new Integer(n == null ? 1 : n.intValue() + 1));
    }
}
