/**
 * Tree node subtype that adds no fields or behaviour of its own.
 */
public class ItemEntry extends TreeNode {

  public ItemEntry() {
  }
}
