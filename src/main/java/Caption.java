/**
 * Tree node that carries one text string, null until assigned.
 */
public class Caption extends TreeNode {

  public String text = null;

  public Caption() {
  }
}
