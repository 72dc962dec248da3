/**
 * Mutable x/y position with a visibility flag; copyFrom copies all three fields, while equals
 * compares only x and y.
 */
public class Point2 {
	public int x = 0;
	public int y = 0;
	public boolean visible;

	public void copyFrom(Point2 source) {
		x = source.x;
		y = source.y;
		visible = source.visible;
	} // end method

	public boolean equals(Object obj) {
		Point2 pos = (Point2) obj;
		return pos.x == x && pos.y == y;
	} // end method
}
