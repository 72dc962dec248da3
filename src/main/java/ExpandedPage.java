/**
 * A BaseModel that tracks whether its page is shown expanded.
 */
public class ExpandedPage extends BaseModel {
	public boolean expanded = false;
} // end class
