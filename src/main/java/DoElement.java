/**
 * The do element (level 204).
 */
public class DoElement extends TreeNode {
	/**
	 * Holds the type, name and label attributes of the do element.
	 */
	public String type;
	public String name;
	public String label;
}
