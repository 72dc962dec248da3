/**
 * Friend entry with a user id, nickname, remark, and a group index starting at -1.
 */
public class FriendRecord
{
    public long userId;
    public String nickname;
    public int groupIndex;
    public String remark;

    public FriendRecord()
    {
        groupIndex = -1;
    }
}
