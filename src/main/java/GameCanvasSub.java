/**
 * An empty subclass of TreeNode that declares no members.
 */
public class GameCanvasSub extends TreeNode { 
	 
	 
}
