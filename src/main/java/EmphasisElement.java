/**
 * The em element (level 227).
 */
public class EmphasisElement extends TreeNode {
}
