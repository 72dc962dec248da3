/**
 * Tree node holding a name string and a value string, both initially null.
 */
public class TextEntry extends TreeNode {

  public String name;
  public String value;
}
