/*
 * A tree node holding a Rect, a parent link, an ordered Vector of child nodes, a level that
 * defaults to 1 and a public leaf flag.
 */
import java.util.Vector;

public class TreeNode {

    TreeNode parent = null;
    Vector children = new Vector();
    Rect data = null;
    int level = 1;
    public boolean isLeaf = false;

    public void setData(Rect rect) {
        if (rect == null) {
            throw new NullPointerException();
        }
        data = rect;
    }

    public Rect getData() {
        return data;
    }

    public TreeNode getParent() {
        return parent;
    }

    /**
     * Sets the child's parent to this node but does not detach it from any earlier parent.
     */
    public void addChild(TreeNode child) {
        if (child == null) {
            throw new NullPointerException();
        }
        child.parent = this;
        children.addElement(child);
    }

    /**
     * Returns null when the node was not a child. A removed child keeps its parent link.
     */
    public TreeNode removeChild(TreeNode child) {
        if (child == null) {
            throw new NullPointerException();
        }
        if (children.removeElement(child)) {
            return child;
        }
        return null;
    }

    /**
     * The removed children keep their parent links to this node.
     */
    public void removeAllChildren() {
        children.removeAllElements();
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * An index out of range gives null rather than an exception.
     */
    public TreeNode getChild(int index) {
        if (index >= 0 && index < children.size()) {
            return (TreeNode) children.elementAt(index);
        }
        return null;
    }

    /**
     * Rejects only negative values, so 0 is allowed.
     */
    public void setLevel(int i) {
        if (i < 0) {
            throw new IllegalArgumentException();
        }
        level = i;
    }

    public int getLevel() {
        return level;
    }
}
