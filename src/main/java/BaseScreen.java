/**
 * A TreeNode subclass that adds no fields or behavior of its own.
 */
public class BaseScreen extends TreeNode {

}
