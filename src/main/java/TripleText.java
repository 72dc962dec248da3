/**
 * Tree node holding three strings: a title, a summary and a body.
 */
public class TripleText extends TreeNode {

    public String title;
    public String summary;
    public String body;

}
