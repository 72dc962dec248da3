/*
 * A plain holder with public fields and no logic; gameItems is an untyped Vector, so its elements
 * must be cast when read.
 */
import java.util.Vector;

// 大厅的一个分类：编号和其中的 GameItem；
public class GameCategory {
	public int categoryId;
	public Vector gameItems;
	public byte defaultSelection;
}
