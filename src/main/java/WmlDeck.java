import java.util.Vector;

/**
 * One parsed WML deck: its root, the nodes the browser handles by kind, and the focus state the
 * view keeps while the deck is shown.
 */
public class WmlDeck {
	/** base URL that relative links resolve against */
	public String userName;
	/** URL the deck was requested with */
	public String host;
	/** body the deck was requested with */
	public byte[] payload;
	/** title of the first card that has one */
	public String token;
	/** images (1), inputs and selects (6), onevent elements and ontimer cards (7), timers (8) */
	public ItemList handlerType1;
	public ItemList handlerType6;
	public ItemList handlerType7;
	public ItemList handlerType8;
	/** the focused node, whether one has focus, and its index in sentItems */
	public TreeNode mainRoot;
	public boolean connected;
	public int sequence;
	/** focusable nodes in document order, and the folds (level 301) */
	public Vector sentItems = new Vector();
	public Vector receivedItems = new Vector();
	/** images that finished loading, well or not */
	public int errorCode;

	private TreeNode root;
	private Vector items = new Vector();

	/**
	 * Kinds other than 1, 6, 7 and 8 are dropped without a word. getHandler then gives null for
	 * them.
	 */
	public void setHandler(ItemList list, short kind) {
		switch (kind) {
		case 1:
			handlerType1 = list;
			break;
		case 6:
			handlerType6 = list;
			break;
		case 7:
			handlerType7 = list;
			break;
		case 8:
			handlerType8 = list;
			break;
		}
	}

	public ItemList getHandler(short kind) {
		switch (kind) {
		case 1:
			return handlerType1;
		case 6:
			return handlerType6;
		case 7:
			return handlerType7;
		case 8:
			return handlerType8;
		}
		// Also null for a kind listed above whose list was never set.
		return null;
	}

	public void addItem(TreeNode node) {
		items.addElement(node);
	}

	public void setRoot(TreeNode node) {
		root = node;
	}

	/** the wml element; its children are the cards */
	public TreeNode getActiveRoot() {
		return root;
	}

	/** true: inline elements flow on the line */
	public boolean getReady() {
		return true;
	}

	/** drops the nodes so the deck can be collected */
	public void reset() {
		items.removeAllElements();
		sentItems.removeAllElements();
		receivedItems.removeAllElements();
		mainRoot = null;
		connected = false;
	}
}
