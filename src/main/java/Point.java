// 二维坐标；
public class Point {
	public short x;
	public short y;

	/**
	 * Leaves both coordinates at zero.
	 */
	public Point() {
	}

	/**
	 * Takes x first, then y.
	 */
	public Point(short f, short s) {
		this.x = f;
		this.y = s;
	}
}
