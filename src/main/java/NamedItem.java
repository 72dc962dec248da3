/**
 * A TreeNode that carries a title and a body text.
 */
public class NamedItem extends TreeNode {

    public String title;
    public String text;
}
