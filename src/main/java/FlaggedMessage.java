/**
 * The mttcopy element (level 304).
 */
public class FlaggedMessage extends ExpandedPage {
	/**
	 * The text the mttcopy element carries.
	 */
	public String text;
}
