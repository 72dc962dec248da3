/**
 * Adds to ExpandedPage a text (empty by default), a label and a visible flag that starts false.
 */
public class MttMmsElement extends ExpandedPage {
	public String text = "";
	public String label;
	public boolean visible = false;
}
