// 二维坐标；
public class Point {
	public short first;
	public short second;

	public Point() {
	}

	public Point(short f, short s) {
		this.first = f;
		this.second = s;
	}
}
