/**
 * Tree node holding one key string and its value string.
 */
public class KeyValue2 extends TreeNode {
    public String key;

    public String value;
}
