/**
 * The u element (level 226).
 */
public class EmptyState extends TreeNode {
}
