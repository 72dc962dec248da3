/**
 * Tree node carrying an account's display name and email.
 */
public class AccountRecord extends TreeNode
{
    public String displayName;
    public String email;
}
