/**
 * The i element (level 225).
 */
public class ItalicElement extends TreeNode {
}
