/**
 * The mttclose element (level 307).
 */
public class ControlMessage extends ExpandedPage {
	/**
	 * The element's text; null until set.
	 */
	public String text;
}
