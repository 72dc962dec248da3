/**
 * A TreeNode subclass that adds no fields or methods of its own.
 */
public class DefaultLayer extends TreeNode {
}
