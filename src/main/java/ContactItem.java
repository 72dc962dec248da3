/**
 * A TreeNode with no added members, kept as its own type.
 */
public class ContactItem extends TreeNode {
}
