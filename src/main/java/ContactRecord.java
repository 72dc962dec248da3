/**
 * Tree node for a contact, whose group id starts at -1 and whose status, icon and sort order start
 * at zero.
 */
public class ContactRecord extends TreeNode
{
    public String name;
    public String address;
    public String nickname;
    public int groupId;
    public int status;
    public int iconIndex;
    public int sortOrder;

    public ContactRecord()
    {
        groupId = -1;
        status = 0;
        iconIndex = 0;
        sortOrder = 0;
    }
}
