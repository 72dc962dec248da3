/**
 * Tree node holding a text and a selected flag that starts false.
 */
public class SelectableRecord extends TreeNode
{
    public String text;
    public boolean selected;

    public SelectableRecord()
    {
        selected = false;
    }
}
