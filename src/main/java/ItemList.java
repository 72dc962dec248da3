/*
 * Wraps a Vector of TreeNode items with add, clear, count and indexed lookup. The lookup returns
 * null for an index at or past the count.
 */
import java.util.Vector;

/**
 * class:ItemList
 */
public class ItemList {

    Vector items = new Vector();

    public TreeNode getItem(int index) {
        if (items == null) {
            return null;
        }

        if (index < getCount()) {
            return (TreeNode) items.elementAt(index);
        }

        return null;
    }

    public void addItem(TreeNode item) {
        items.addElement(item);
    }

    public void clear() {
        items.removeAllElements();
    }

    public int getCount() {
        return items.size();
    }
}
