/*
 * Tree node that carries a title, a Vector of items and a Point of style data.
 */
import java.util.Vector;

public class BaseModel extends TreeNode {
    public String title;
    public Vector items;
    public Point styleInfo = new Point();
} // end class
