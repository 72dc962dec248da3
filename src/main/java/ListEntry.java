/**
 * Tree node; Protocol also fills it as a hall list record (reply 4099).
 */
public class ListEntry extends TreeNode {
	public short groupIndex, sortOrder;
	public String name, remark, link;
}
