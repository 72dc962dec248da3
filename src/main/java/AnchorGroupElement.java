/**
 * The anchor and access elements (level 203): a link made of go, prev or refresh children.
 */
public class AnchorGroupElement extends TreeNode {
	public String title;
	/**
	 * A new element starts unselected; title stays null until assigned.
	 */
	public boolean selected = false;
}
