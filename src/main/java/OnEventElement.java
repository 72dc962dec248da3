/**
 * The onevent element (level 210); event is its type attribute, such as "ontimer".
 */
public class OnEventElement extends TreeNode {
	/**
	 * The attribute text as given, e.g. "ontimer"; it is not parsed here.
	 */
	public String event;
}
