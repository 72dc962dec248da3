/**
 * <p>Diese Klasse hält ein Profil.</p>
 * 
 * @public
 */
public class ProfileInfo extends TreeNode {
	
	public String	name;
	
	public String	author;
	
	public String	version;
	
	public String	url;
	
	public String	locale		= "";
	
	public String	path;
	
	public long		maxSize		= 256;
	
	
	public String	hash;
	
	public long		timestamp;
	
	public String	signature;
	
	public boolean	active		= false;
	
	/**
	 * Only runs the TreeNode constructor; fields keep their declared defaults, so maxSize starts
	 * at 256 and active at false.
	 */
	public ProfileInfo() {
		super();
	}
}
