/**
 * A TreeNode subtype that declares no members of its own.
 */
public class Contact extends TreeNode {
}
