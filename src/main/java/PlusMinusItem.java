/*
 * Tree node with check, focus and level state and two Rect links; all instances share plus and
 * minus icons that the static block loads once for the class.
 */
import javax.microedition.lcdui.Image;

public class PlusMinusItem extends TreeNode {
	public boolean checked = false;
	public boolean focused = false;
	public static Image plusIcon = null;
	public static Image minusIcon = null;
	public int level2 = 0;
	public Rect firstChild = null;
	public Rect nextSibling = null;

	static {
		plusIcon = AppConfig2.loadImage("plus");
		minusIcon = AppConfig2.loadImage("minus");
	}
} // end class
