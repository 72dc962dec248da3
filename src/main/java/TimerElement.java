/**
 * The timer element (level 217); delay is its value attribute, in tenths of a second.
 */
public class TimerElement extends TreeNode {
	public String key;
	/**
	 * Kept as text; a value of 15 means 1.5 s.
	 */
	public String delay;
}
