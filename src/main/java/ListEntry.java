/**
 * Tree node with no members beyond TreeNode.
 */
public class ListEntry extends TreeNode {
}
