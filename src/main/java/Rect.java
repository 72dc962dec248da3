/**
 * A rectangle by its edges: right and bottom are absolute coordinates, not a width and height.
 */
public class Rect {
	public short left;
	public short top;
	/**
	 * The width is right - left, so a Rect from 10 to 30 is 20 wide.
	 */
	public short right;
	public short bottom;

	public Rect() {
	}

	public Rect(short left, short top, short right, short bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
