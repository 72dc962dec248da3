/*
 * Turns WML-style markup text into a WmlDeck tree and hands that tree to a WmlBrowser. parse walks
 * the characters with a numbered state machine that collects text, tag names and attributes, and
 * it calls handleTag each time a tag ends; text between tags goes through addText. handleTag keeps
 * the open elements on nodeStack and attaches each new node to the element on top. It also
 * registers some nodes with the deck or with the image, input, event and timer lists, and it pops
 * on closing tags. An opening wml tag resets the deck through initDeck, and a closing one calls
 * finishDeck, which gives the lists and the deck to the listener. A second parse call made while
 * one is running asks the first to stop at its next completed tag.
 */
import java.util.Stack;

public class WmlParser {

	// ========================================================================
	// // Member variables
	// //
	// ========================================================================
	private int index = 0;
	/**
	 * Deck being built. initDeck replaces it on each opening wml tag, and finishDeck passes it to
	 * the listener. Text nodes and many tag nodes are registered on it with addItem.
	 */
	private WmlDeck deck;
	/**
	 * Raw stack of TreeNode elements that are still open. Its top is the parent for new nodes and
	 * text. Pops happen under its own monitor, and parse empties it in its finally block.
	 */
	private Stack nodeStack = new Stack();
	/**
	 * Zero-length array used only as the monitor that lets one parse call run at a time.
	 */
	private int[] parseLock = new int[0];
	/**
	 * A parse call sets this when it finds another one running. The running call checks it after
	 * each completed tag and returns early.
	 */
	private volatile boolean abortRequested = false;
	/**
	 * True while a parse call holds parseLock and reset in parse's finally block. It is volatile
	 * so that a caller on another thread sees the current value.
	 */
	private volatile boolean parsing = false;

	/**
	 * Element that receives the next child node. handleTag reloads it from the top of nodeStack
	 * before each opening tag when the stack is not empty, and addText reloads it before adding
	 * text.
	 */
	TreeNode currentParent; 
	/**
	 * Per-deck collections that handleTag fills: images, input and select fields, onevent elements
	 * and timer cards, and timers. initDeck creates them fresh, and finishDeck hands them to the
	 * deck and then sets them to null.
	 */
	ItemList imageList;
	ItemList inputList;
	ItemList eventList;
	ItemList timerList;
	WmlBrowser deckListener;

	/**
	 * initDeck copies these into the next deck as its userName, host and payload. Set them through
	 * the setters before the wml tag is parsed, because a deck that already exists keeps the old
	 * values.
	 */
	String deckTitle = null;
	String deckSubject = null;
	byte[] deckBytes = null;

	// ========================================================================
	// // Construction
	// //
	// ========================================================================

	public WmlParser(WmlBrowser deckListener) {
		// The listener receives each finished deck in finishDeck, and its styleId decides whether
		// mttapp elements are kept.
		this.deckListener = deckListener;
	}

	// =========================================================================
	// // Methods
	// //
	// =========================================================================
	
	public void setDeckTitle(String deckTitle) {
		this.deckTitle = deckTitle;
	}
	
	public void setDeckSubject(String deckSubject) {
		this.deckSubject = deckSubject;
	}
	
	public void setDeckBytes(byte[] deckBytes) {
		this.deckBytes  = deckBytes;
	}
	
	public void initDeck() {
		// Clears the reference to the previous deck and then requests a garbage collection, so the
		// old tree can be freed before the new one is allocated.
		deck = null;
		System.gc();

		deck = new WmlDeck();
		deck.userName = deckTitle;
		deck.host = deckSubject;
		deck.payload = deckBytes;

		// Fresh lists for each deck. handleTag adds to these directly, so img, input, select,
		// onevent, timer and cards with ontimer must come after an opening wml tag that has
		// created them.
		imageList = new ItemList();
		inputList = new ItemList();
		eventList = new ItemList();
		timerList = new ItemList();
	}

	public void finishDeck() {
		// Pops the one element that the closing-tag branch of handleTag leaves behind, normally
		// the wml root. That branch only pops while more than one element remains.
		synchronized (nodeStack) {
			if (nodeStack.size() > 0) {
				nodeStack.pop();
			}
		}

		currentParent = null;

		// Each list is handed over under a fixed short code (1 images, 6 inputs, 7 events, 8
		// timers), and then the parser drops its own reference.
		deck.setHandler(imageList, (short) 1);
		imageList = null;
		deck.setHandler(inputList, (short) 6);
		inputList = null;
		deck.setHandler(eventList, (short) 7);
		eventList = null;
		deck.setHandler(timerList, (short) 8);
		timerList = null;

		// Within this class, the listener gets a deck only here: after a closing wml tag, or after
		// parse catches an exception.
		deckListener.setPage(deck);
	}

	private void addText(String text) {
		// Whitespace-only runs between tags are dropped, so indentation never becomes a text node.
		if (text.trim().length() == 0)
			return;

		String newString = new String();

		newString = Utils.trimText(text);

		// Text that comes before the first element, or after the stack has been emptied, has no
		// parent and is discarded.
		if (nodeStack.empty())
			return;

		currentParent = (TreeNode) nodeStack.peek();
		if (currentParent != null) {
			BaseModel newNode = new BaseModel();
			// Text nodes share the level code 0xda with mtttext elements and carry the trimmed
			// string in title. Each one is attached to the open element and also registered on the
			// deck.
			newNode.setLevel((short) 0xda);
			newNode.title = newString;
			currentParent.addChild(newNode);
			deck.addItem(newNode);
		}
	}

	public void parse(String text) {
		// Holds the attributes of the current tag. A new table is created after each tag is
		// handled.
		AttributeTable attributes = new AttributeTable();
		String tagName = null;
		// Position of the last attribute added to attributes. It starts at -1 and grows only when
		// a named attribute is added, so setValue targets the most recent one. This local hides
		// the field of the same name.
		short index = -1;
		// closing quote of the current attribute value
		char endQuote = '"';
		// tag type: 0x01 opening tag, 0x02 closing tag, 0x03 empty tag
		short tagType = 0x01;
		// bool for reading a value
		boolean isValue = false;
		// char or string buffer used for parsing
		StringBuffer buf = new StringBuffer();
		// complete text to parse
		String xMsg = text;

		// returns if the xml text is null
		if (xMsg == null)
			return;

		// character array from xml text
		char[] chars = xMsg.toCharArray();
		// numerical index
		int i = 0;
		// parse state
		int state = 0;
		// true while "--" may still start a comment after "<!"
		boolean possibleComment = true;
		// true if an escaped comment tag was detected
		boolean guardedComment = false;

		// A call that arrives while another parse is running flags that parse to stop. This call
		// then blocks on parseLock until the running call returns, which happens after its next
		// completed tag or at the end of its text.
		if (parsing) {
			abortRequested = true;
		}

		synchronized (parseLock) {
			try {
				parsing = true;

				// loop while parsing the character array
				while (i < chars.length) {

					// States: 0 text, 1 just after '<', 2 tag name, 3 between attributes, 4
					// attribute name, 5 after '=', 6 quoted value, 7 tag complete, 8 processing
					// instruction, 9 after '<!', 10 inside a comment. Several branches step i back
					// so that the current character is read again in the new state.
					switch (state) {
					// collecting text, looking for an opening tag
					case 0:
						switch (chars[i]) {

						case '<': {
							state = 1;

							// flush the pending text
							if (buf.length() > 0) {
								// Pending text is entity-decoded and flushed when a tag starts.
								// Each run of text between two tags therefore becomes at most one
								// text node.
								addText(EntityDecoder.decodeEntities(buf.toString()));

								buf = null;

								buf = new StringBuffer();
							}
						}
							break;

						default:

							buf.append(chars[i]);
							break;
						}
						break;
					// start or end of tag detected
					case 1:
						// Characters outside these cases and the four punctuation checks below,
						// such as whitespace after '<', are skipped while the state stays at 1. In
						// '</card>' the '/' only sets the closing type, and the next character
						// starts the name.
						if (
						// XML name start character
						(chars[i] >= 0x61) && (chars[i] <= 0x7A) ||
								(chars[i] >= 0x41) && (chars[i] <= 0x5A) ||
								(chars[i] == 0x3A) || (chars[i] == 0x5F)
								|| (chars[i] >= 0x00C0) && (chars[i] <= 0x00D6)
								|| (chars[i] >= 0x00D8) && (chars[i] <= 0x00F6)
								|| (chars[i] >= 0x00F8) && (chars[i] <= 0x00FF)
								|| (chars[i] >= 0x0370) && (chars[i] <= 0x037D)
								|| (chars[i] >= 0x037F) && (chars[i] <= 0x1FFF)
								|| (chars[i] >= 0x200C) && (chars[i] <= 0x200D)
								|| (chars[i] >= 0x2070) && (chars[i] <= 0x218F)
								|| (chars[i] >= 0x2C00) && (chars[i] <= 0x2FEF)
								|| (chars[i] >= 0x3001) && (chars[i] <= 0xD7FF)
								|| (chars[i] >= 0xF900) && (chars[i] <= 0xFDCF)
								|| (chars[i] >= 0xFDF0) && (chars[i] <= 0xFFFD)) {

							state = 2;
							// Stepping back makes state 2 see this first letter again, so it
							// becomes part of the tag name.
							i--;
						} else if (chars[i] == 0x2F) {
							// closing tag

							tagType = 0x02;
						} else if (chars[i] == 0x3F) {
							// xml header or processing instruction

							state = 8;
						} else if (chars[i] == 0x21) {
							// comment or declaration

							state = 9;
						} else if (chars[i] == 0x3E) {
							// end of tag
							state = 7;
							// process on next pass
							i--;
						}

						break;
					// tag name until first white space or '>'
					case 2:
						// The name ends at the first space, tab, CR or LF, where attributes
						// follow, or at '>'. A '/' followed by '>' or '-->' marks an empty tag and
						// is not added to the name.
						if (chars[i] == 0x20 || chars[i] == 0x09
								|| chars[i] == 0x0D || chars[i] == 0x0A) {

							state = 3;
							tagName = buf.toString();
							buf = null;
							buf = new StringBuffer();
							
						} else if (chars[i] == 0x3E) {
							// end of tag
							state = 7;
							tagName = buf.toString();
							buf = null;
							buf = new StringBuffer();

							// process on next pass
							i--;

							// check for guarded comment " //-->"
							if (guardedComment && chars[i] == '-'
									&& chars[i - 1] == '-') {

								// Inside a guarded comment such as '<!--mtttext-->', the name
								// arrives as 'mtttext--'. The two dashes are cut off, and i moves
								// back so that after state 7 runs, state 10 rereads the dashes,
								// finds '-->' and leaves the comment.
								tagName = tagName.substring(0,
										tagName.length() - 2);
								i = i - 3;
							}
						} else if (chars[i] == 0x2F
								&& (chars.length > (i + 1) && chars[i + 1] == 0x3E
									|| chars.length > (i + 3)
											&& chars[i + 1] == '-'
											&& chars[i + 2] == '-'
											&& chars[i + 3] == '>')) {
							// empty tag
							tagType = 0x03;
						} else {

							buf.append(chars[i]);
						}
						break;
					// look for attributes
					case 3:
						// Between attributes, a name-start letter begins an attribute name, a '/'
						// before '>' or '-->' marks an empty tag, and '>' completes the tag.
						// Whitespace and other characters are skipped.
						if (
						// XML name start character
						(chars[i] >= 0x61) && (chars[i] <= 0x7A) ||
								(chars[i] >= 0x41) && (chars[i] <= 0x5A) ||
								(chars[i] == 0x3A) || (chars[i] == 0x5F)
								|| (chars[i] >= 0x00C0) && (chars[i] <= 0x00D6)
								|| (chars[i] >= 0x00D8) && (chars[i] <= 0x00F6)
								|| (chars[i] >= 0x00F8) && (chars[i] <= 0x00FF)
								|| (chars[i] >= 0x0370) && (chars[i] <= 0x037D)
								|| (chars[i] >= 0x037F) && (chars[i] <= 0x1FFF)
								|| (chars[i] >= 0x200C) && (chars[i] <= 0x200D)
								|| (chars[i] >= 0x2070) && (chars[i] <= 0x218F)
								|| (chars[i] >= 0x2C00) && (chars[i] <= 0x2FEF)
								|| (chars[i] >= 0x3001) && (chars[i] <= 0xD7FF)
								|| (chars[i] >= 0xF900) && (chars[i] <= 0xFDCF)
								|| (chars[i] >= 0xFDF0) && (chars[i] <= 0xFFFD)) {

							state = 4;
							// Reread the letter in state 4 so that it starts the attribute name.
							i--;
						} else if (chars[i] == 0x2F) {
							// empty tag?
							if (chars.length >= (i + 1)
									&& chars[i + 1] == 0x3E
									|| chars.length > (i + 3)
											&& chars[i + 1] == '-'
											&& chars[i + 2] == '-'
											&& chars[i + 3] == '>') {
								tagType = 0x03;
							}
						} else if (chars[i] == 0x3E) {
							// end of tag
							state = 7;
							// process on next pass
							i--;

							// check for guarded comment " //-->"
							if (guardedComment && chars[i] == '-'
									&& chars[i - 1] == '-') {

								// For a guarded comment that ends in ' -->', moving back two
								// characters lets state 10 find the dashes and end the comment
								// after the tag is handled. Unlike state 2, there is no name to
								// trim here.
								i = i - 2;
							}
						}
						break;
					// attribute name
					case 4:
						// Whitespace is dropped from the name, so 'a b=' yields the name 'ab'. On
						// '=' the attribute is added with an empty value, which states 5 and 6
						// later overwrite.
						if (chars[i] == '=') {
							// /* attribute value reading */
							state = 5;
							isValue = false;
							// add the attribute
							String attrName = buf.toString();
							if (attrName != null && attrName.length() > 0) {
								// An empty name, as with a stray '=', adds nothing and leaves
								// index on the previous attribute.
								index++;
								attributes.add("", attrName, "", "", "");
							}

							buf = null;

							buf = new StringBuffer();
						} else
						// /* skip white-space */
						if ((chars[i] != 0x20) && (chars[i] != 0x09)
								&& (chars[i] != 0x0D) && (chars[i] != 0x0A)) {

							buf.append(chars[i]);
						}
						break;
					// check for quotes, also add unquoted attribute value
					case 5:

						// A quote opens a quoted value (state 6). Otherwise the characters up to
						// whitespace or '>' form an unquoted value. isValue records that such a
						// value has started, so leading whitespace is skipped and trailing
						// whitespace ends the value.
						if ((chars[i] == '\'' || chars[i] == '"')
								&& isValue == false) {
							endQuote = chars[i];
							state = 6;
						} else if (chars[i] == 0x3E) {
							// /* end tag */
							state = 7;

							// add attribute value
							String attValue = buf.toString();
							if (attValue != null && attValue.length() > 0) {
								// An unquoted value that ends at '>' is stored before the tag
								// completes; for example, size=5> stores '5'. Unlike quoted
								// values, it is not entity-decoded.
								attributes.setValue(index, attValue);
							} else
								attributes.setValue(index, "");

							buf = null;
							buf = new StringBuffer();

							i--;

							// check for guarded comment " //-->"
							if (guardedComment && chars[i] == '-'
									&& chars[i - 1] == '-') {

								i = i - 2;
							}
						} else

						// empty tag?
						if ((chars[i] == '/')
								&& (chars.length >= (i + 1) && chars[i + 1] == '>' || chars.length > (i + 3)
										&& chars[i + 1] == '-'
										&& chars[i + 2] == '-'
										&& chars[i + 3] == '>')) {

							// empty tag
							tagType = 0x03;
						} else
						// /* skip white-space */
						if ((chars[i] != 0x20) && (chars[i] != 0x09)
								&& (chars[i] != 0x0D) && (chars[i] != 0x0A)) {

							// The '/' test runs before this one, so a '/' directly before '>' is
							// never part of an unquoted value.
							isValue = true;

							buf.append(chars[i]);
						} else

						// /* attribute value reading */
						if (isValue) {

							// Whitespace after an unquoted value ends it. The value is stored and
							// the parser goes back to looking for the next attribute.
							state = 3;

							// add attribute value
							String attValue = buf.toString();
							if (attValue != null && attValue.length() > 0) {
								attributes.setValue(index, attValue);
							} else
								attributes.setValue(index, "");

							buf = null;
							buf = new StringBuffer();

							isValue = false;
						}
						break;
					// quoted attribute value
					case 6:

						// /* end of the (attribute) value */
						if (chars[i] == endQuote) {
							// Only the quote character that opened the value can close it, so a
							// double-quoted value such as it's keeps its apostrophe. The collected
							// text is entity-decoded before it is stored.
							state = 3;

							// add attribute value
							String attValue = EntityDecoder.decodeEntities(buf.toString());
							if (attValue != null && attValue.length() > 0) {
								attributes.setValue(index, attValue);
							} else
								attributes.setValue(index, "");

							buf = null;
							buf = new StringBuffer();

						} else {
							buf.append(chars[i]);
						}
						break;

					// Handle open and close
					case 7:

						// tagType 0x03 takes both branches of handleTag, so an empty tag like
						// <br/> is pushed and popped at once.
						handleTag(tagName, attributes, tagType);

						tagName = null;

						// reset state
						// if guarded comment, jump to state looking for trailing
						// tag
						if (guardedComment) {
							// After a tag found inside a comment, parsing continues in comment
							// mode. Stepping back lets state 10 test this same position.
							tagType = 0x01;
							state = 10;
							i--;
						} else {
							state = 0;
							tagType = 0x01;
						}

						// Fresh attribute table and index for the next tag. The old table stays
						// with any GenericElement that took it.
						attributes = new AttributeTable();

						index = -1;

						// Abort point: a newer parse call is waiting on parseLock. The stack is
						// cleared and the method returns, and the finally block then resets the
						// flags again. The deck is left unfinished and is not passed to the
						// listener.
						if (abortRequested) {
							nodeStack.removeAllElements();
							System.gc();
							parsing = false;
							abortRequested = false;
							
							return;
						}

						break;
					// Xml header or processing instruction
					case 8:
						// Everything up to the next '>' is skipped, for example an '<?xml ...?>'
						// header.
						if (chars[i] == 0x3E) {
							state = 0;
						}

						break;

					// declaration or comment after "<!"
					case 9:
						// possibleComment stays true only while nothing but '-' has followed '<!'.
						// So '<!--' opens a comment, while '<!DOCTYPE ...>' is skipped up to its
						// '>'.
						if (chars[i] == 0x3E) {
							// declaration ended
							state = 0;
							// Reset so that the next '<!' can start a comment again.
							possibleComment = true;
						} else if (chars[i] == '-'
								&& (chars.length >= i + 1 && chars[i + 1] == '-')
								&& possibleComment == true) {
							// two dashes found here, valid comment start found

							// set state to looking for end of comment
							state = 10;

							// reset possible comment
							possibleComment = true;

							// swallow up second dash
							i++;

						} else {
							// any other character = no comment
							possibleComment = false;
						}
						break;
					// Inside a comment nothing is output until '-->' returns to text mode. The
					// exception is an 'mtt' or '/mtt' sequence anywhere in the comment, which is
					// parsed as an opening or closing tag with guardedComment set. Matching
					// ignores case, and the check below runs even on the pass that found '-->'.
					case 10:

						// stop state when trailing chars are found
						if (chars[i] == '-' && (chars.length >= i + 2)
								&& chars[i + 1] == '-' && chars[i + 2] == '>') {

							// Skipping two positions plus the loop's i++ resumes text right after
							// the '>'.
							guardedComment = false;
							state = 0;
							i = i + 2;
						}

						// an mtt tag inside the comment is read as a tag
						if (chars.length > (i + 3)
								&& chars[i] == '/'
								&& (chars[i + 1] == 'm' || chars[i + 1] == 'M')
								&& (chars[i + 2] == 't' || chars[i + 2] == 'T')
								&& (chars[i + 3] == 't' || chars[i + 3] == 'T')) {

							// For '/mtt', state 2 starts on the next character, so the '/' is
							// consumed and the tag counts as a closing one.
							guardedComment = true;
							tagType = 0x02;
							state = 2;
						} else if (chars.length > (i + 2)
								&& (chars[i] == 'm' || chars[i] == 'M')
								&& (chars[i + 1] == 't' || chars[i + 1] == 'T')
								&& (chars[i + 2] == 't' || chars[i + 2] == 'T')) {

							guardedComment = true;
							tagType = 0x01;
							state = 2;
							// The 'm' is reread in state 2 so that it begins the tag name, for
							// example mttmore.
							i--;
						}

						break;
					}
					i++;
				}

			} catch (Exception e) {

				// Any runtime failure, such as a non-numeric size attribute, ends parsing. The
				// open elements are discarded, and finishDeck still delivers whatever deck has
				// been built so far.
				nodeStack.removeAllElements();
				System.gc();

				e.printStackTrace();
				finishDeck();
				
			} finally {
				// Runs after normal completion, an abort return or an exception, so the stack is
				// empty and both flags are false whenever parseLock is released.
				nodeStack.removeAllElements();
				System.gc();
				parsing = false;
				abortRequested = false;
			}
		}
	}

	/**
	 * Bit 0x01 runs the opening branch and bit 0x02 the closing one; 0x03 runs both. Each opening
	 * tag creates a node whose class and setLevel code depend on the case-insensitive tag name.
	 * Known attributes are copied into that node's fields, and the node is attached to
	 * currentParent and pushed. Unknown names become GenericElement nodes.
	 */
	private void handleTag(String tagName, AttributeTable attributes,
			short tagType) {
		// bitwise AND comparison
		if ((tagType & 0x01) > 0) {
			// With an empty stack, currentParent keeps its previous value.
			if (!nodeStack.empty())
				currentParent = (TreeNode) nodeStack.peek();

			if (Utils.equalsIgnoreCase(tagName, "wml")) {
				// Starts a new deck: initDeck replaces the deck and lists, and a Caption with
				// level 0xc8 becomes the deck root. In a normal document it is pushed first, so it
				// is the element the closing branch never pops.
				initDeck();

				Caption dummyElement = new Caption();
				dummyElement.setLevel((short) 0xc8);
				deck.setRoot(dummyElement);

				if (currentParent != null) {
					currentParent.addChild(dummyElement);
				}
				nodeStack.push(dummyElement);

			} else if (Utils.equalsIgnoreCase(tagName, "meta")) {
				// create meta element
				AccountRecord metaElement = new AccountRecord();
				// meta name goes to displayName and content to email. The node is attached but not
				// registered on the deck.
				metaElement.setLevel((short) 0xd0);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// meta name
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"name")) {
							metaElement.displayName = attributes.getValue(i);
						}

						// meta content
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"content")) {
							metaElement.email = attributes.getValue(i);
						}
					}
				}

				if (currentParent != null) {
					currentParent.addChild(metaElement);
				}
				nodeStack.push(metaElement);

			} else if (Utils.equalsIgnoreCase(tagName, "onevent")) {
				// create onevent element
				OnEventElement oneventElement = new OnEventElement();
				oneventElement.setLevel((short) 0xd2);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// event type
						if (Utils.equalsIgnoreCase("type", attributes.getTitle(i))) {

							oneventElement.event = attributes.getValue(i);
						}
					}
				}

				if (currentParent != null)
					currentParent.addChild(oneventElement);

				// onevent nodes keep their type in event, are registered on the deck, and are also
				// collected in eventList alongside cards that carry an ontimer attribute.
				deck.addItem(oneventElement);

				nodeStack.push(oneventElement);
				eventList.addItem(oneventElement);

			} else if (Utils.equalsIgnoreCase(tagName, "card")) {
				// card element
				ConfigNode cardElement = new ConfigNode();
				// Card attributes map as follows: title to value, id to key, onenterforward to
				// type, onenterbackward to description, and ontimer to defaultValue.
				cardElement.setLevel((short) 0xc9);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// card title
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"title")) {
							cardElement.value = attributes.getValue(i);
							// The first card with a title also gives the deck its token; later
							// cards leave it unchanged.
							if (deck.token == null)
								deck.token = cardElement.value;
						}
						// card id
						else if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"id")) {
							cardElement.key = attributes.getValue(i);
						} else 
						// onenterforward event
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"onenterforward")) {
							cardElement.type = attributes.getValue(i);
						}
						// onenterbackward event
						else if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"onenterbackward")) {
							cardElement.description = attributes.getValue(i);
						} else 
						// ontimer event
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"ontimer")) {

							// Trimmed, so a value made only of spaces becomes empty and the card
							// is not put in eventList below.
							String timerCardId = attributes.getValue(i).trim();

							cardElement.defaultValue = timerCardId;
						}
					}
				}

				if (currentParent != null) {
					currentParent.addChild(cardElement);
				}

				// add cards with timer events to event list
				if (cardElement.defaultValue != null
						&& cardElement.defaultValue.length() > 0) {
					eventList.addItem(cardElement);
				}

				nodeStack.push(cardElement);

			} else if (Utils.equalsIgnoreCase(tagName, "anchor")
					|| Utils.equalsIgnoreCase(tagName, "access")) {
				// create anchor group element
				AnchorGroupElement anchorElement = new AnchorGroupElement();
				// anchor and access share one node type. Only title is read, and the node is
				// registered on the deck.
				anchorElement.setLevel((short) 0xcb);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"title")) {

							anchorElement.title = attributes.getValue(i);
						}
					}
				}

				if (currentParent != null) {
					currentParent.addChild(anchorElement);
				}
				currentParent = anchorElement;

				deck.addItem(anchorElement);

				nodeStack.push(anchorElement);
			} else if (Utils.equalsIgnoreCase(tagName, "a")) {
				// create anchor element
				SelectableRecord anchorElement = new SelectableRecord();
				// Only href is kept, in the node's text field, and the node is registered on the
				// deck.
				anchorElement.setLevel((short) 0xca);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// src url
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"href"))
							anchorElement.text = attributes.getValue(i);
					}
				}

				if (currentParent != null) {
					currentParent.addChild(anchorElement);
				}

				deck.addItem(anchorElement);

				nodeStack.push(anchorElement);

			} else if (Utils.equalsIgnoreCase(tagName, "do")) {
				// create do element
				DoElement doElement = new DoElement();
				// type, name and label are copied. do nodes are attached to the tree but not
				// registered on the deck.
				doElement.setLevel((short) 0xcc);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// do type
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"type"))
							doElement.type = attributes.getValue(i);
						else
						// do name
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"name"))
							doElement.name = attributes.getValue(i);
						else
						// do label
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"label"))
							doElement.label = attributes.getValue(i);
					}
				}

				if (currentParent != null) {
					currentParent.addChild(doElement);
				}

				nodeStack.push(doElement);

			} else if (Utils.equalsIgnoreCase(tagName, "go")) {
				// create go element
				HttpRequest2 goElement = new HttpRequest2();
				// href goes to url and method to method. sendreferer sets enabled only when its
				// value equals 'true' ignoring case; any other value clears it.
				goElement.setLevel((short) 0xcd);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// target url
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"href"))
							goElement.url = attributes.getValue(i);
						else
						// request method
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"method"))
							goElement.method = attributes.getValue(i);
						else
						// send referer
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"sendreferer")) {
							if (Utils.equalsIgnoreCase(
									attributes.getValue(i), "true")) {

								goElement.enabled = true;
							} else

								goElement.enabled = false;
						}

					}
				}
				if (currentParent != null) {
					currentParent.addChild(goElement);
				}

				deck.addItem(goElement);

				nodeStack.push(goElement);

			} else if (Utils.equalsIgnoreCase(tagName, "img")) {
				// image element
				ImageNode imgElement = new ImageNode();
				// src and alt are copied. Images are collected in imageList rather than registered
				// on the deck.
				imgElement.setLevel((short) 0xce);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// image source url
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"src"))
							imgElement.src = attributes.getValue(i);
						else
						// image altText
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"alt"))
							imgElement.alt = attributes.getValue(i);
					}
				}

				if (currentParent != null) {
					currentParent.addChild(imgElement);
				}

				imageList.addItem(imgElement);
				nodeStack.push(imgElement);

			} else if (Utils.equalsIgnoreCase(tagName, "input")) {
				// input element
				ProfileInfo inputElement = new ProfileInfo();
				// Mapping: emptyok to hash, name to name, value and defaultvalue both to locale
				// (the later one wins), size to timestamp, title to author, type to version,
				// format to path, maxlength to maxSize, tabindex to signature. size and maxlength
				// go through Long.parseLong, so a non-numeric value throws and parse ends the deck
				// early.
				inputElement.setLevel((short) 0xcf);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// emptyok
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"emptyok"))
							inputElement.hash = attributes.getValue(i);
						else
						// name
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"name"))
							inputElement.name = attributes.getValue(i);
						else
						// value
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"value"))
							inputElement.locale = attributes.getValue(i);
						else
						// size
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"size"))
							inputElement.timestamp = Long.parseLong(attributes
									.getValue(i));
						else
						// title
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"title"))
							inputElement.author = attributes.getValue(i);
						else
						// type
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"type"))
							inputElement.version = attributes.getValue(i);
						else
						// format
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"format"))
							inputElement.path = attributes.getValue(i);
						else
						// defaultvalue
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"defaultvalue"))
							inputElement.locale = attributes.getValue(i);
						else
						// maxlength
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"maxlength"))
							inputElement.maxSize = Long.parseLong(attributes
									.getValue(i));
						else
						// tabindex
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"tabindex"))
							inputElement.signature = attributes.getValue(i);
					}
				}

				if (currentParent != null) {
					currentParent.addChild(inputElement);
				}

				// Input fields go to inputList, which select elements also use.
				inputList.addItem(inputElement);
				nodeStack.push(inputElement);

			} else if (Utils.equalsIgnoreCase(tagName, "option")) {
				// create option element
				TripleText optionElement = new TripleText();
				// title, value and onpick map to title, summary and body.
				optionElement.setLevel((short) 0xd3);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// option title
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"title")) {
							optionElement.title = attributes.getValue(i);
						}
						// option value
						else if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"value")) {
							optionElement.summary = attributes.getValue(i);
						} else 
						// onpick event
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"onpick")) {
							optionElement.body = attributes.getValue(i);
						}
					}
				}

				if (currentParent != null) {
					currentParent.addChild(optionElement);
				}
				nodeStack.push(optionElement);

			} else if (Utils.equalsIgnoreCase(tagName, "p")) {
				// paragraph element
				KeyValue2 pElement = new KeyValue2();
				// mode is stored in value, and the attribute named 'aligh' is stored in key.
				// Paragraphs are registered on the deck.
				pElement.setLevel((short) 0xd4);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// paragraph mode
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"mode")) {
							pElement.value = attributes.getValue(i);
						}
						// paragraph align
						else if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"aligh")) {
							pElement.key = attributes.getValue(i);
						}
					}
				}

				if (currentParent != null) {
					currentParent.addChild(pElement);
				}

				deck.addItem(pElement);
				nodeStack.push(pElement);

			} else if (Utils.equalsIgnoreCase(tagName, "postfield")) {
				// postfield element
				NamedItem postfieldElement = new NamedItem();
				// postfield name and value map to title and text.
				postfieldElement.setLevel((short) 0xd5);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// field name
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"name")) {
							postfieldElement.title = attributes.getValue(i);
						}
						// field value
						else if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"value")) {
							postfieldElement.text = attributes.getValue(i);
						}
					}
				}

				if (currentParent != null) {
					currentParent.addChild(postfieldElement);
				}
				nodeStack.push(postfieldElement);

			} else if (Utils.equalsIgnoreCase(tagName, "prev")) {
				// prev element
				ListEntry prevElement = new ListEntry();
				// prev reads no attributes; the node is only attached and pushed.
				prevElement.setLevel((short) 0xd6);

				if (currentParent != null) {
					currentParent.addChild(prevElement);
				}
				nodeStack.push(prevElement);

			} else if (Utils.equalsIgnoreCase(tagName, "refresh")) {
				// refresh element
				Contact refreshElement = new Contact();
				// refresh reads no attributes but, unlike prev, is registered on the deck.
				refreshElement.setLevel((short) 0xd7);

				if (currentParent != null)
					currentParent.addChild(refreshElement);

				deck.addItem(refreshElement);

				nodeStack.push(refreshElement);

			} else if (Utils.equalsIgnoreCase(tagName, "select")) {
				// select element
				ContactRecord selectElement = new ContactRecord();
				// select name, title and value map to address, name and nickname. The node joins
				// inputList with the input fields.
				selectElement.setLevel((short) 0xd8);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// name
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"name"))
							selectElement.address = attributes.getValue(i);
						else
						// title
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"title"))
							selectElement.name = attributes.getValue(i);
						else
						// value
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"value"))
							selectElement.nickname = attributes.getValue(i);
					}
				}

				if (currentParent != null) {
					currentParent.addChild(selectElement);
				}

				inputList.addItem(selectElement);
				nodeStack.push(selectElement);

			} else if (Utils.equalsIgnoreCase(tagName, "timer")) {
				// timer element
				TimerElement pElement = new TimerElement();
				// timer name goes to key, and value goes to delay as the raw string. Each timer is
				// collected in timerList.
				pElement.setLevel((short) 0xd9);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// timer name
						if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"name")) {
							pElement.key = attributes.getValue(i);
						}
						// timer value
						else if (Utils.equalsIgnoreCase(attributes.getTitle(i),
								"value")) {
							pElement.delay = attributes.getValue(i);
						}
					}
				}

				if (currentParent != null) {
					currentParent.addChild(pElement);
				}

				timerList.addItem(pElement);
				nodeStack.push(pElement);

			} else if (Utils.equalsIgnoreCase(tagName, "b")) {
				GameCanvasSub bElement = new GameCanvasSub();
				bElement.setLevel((short) 0xdd);

				if (currentParent != null)
					currentParent.addChild(bElement);

				// currentParent is reloaded from the top of nodeStack by the next opening tag and
				// by addText. After the push below, this assignment and the stack top agree.
				currentParent = bElement;

				deck.addItem(bElement);

				nodeStack.push(bElement);

			} else if (Utils.equalsIgnoreCase(tagName, "small")) {
				ContactItem smallElement = new ContactItem();
				smallElement.setLevel((short) 0xde);

				if (currentParent != null)
					currentParent.addChild(smallElement);

				currentParent = smallElement;

				deck.addItem(smallElement);

				nodeStack.push(smallElement);

			} else if (Utils.equalsIgnoreCase(tagName, "i")) {
				ItalicElement iElement = new ItalicElement();
				iElement.setLevel((short) 0xe1);

				if (currentParent != null)
					currentParent.addChild(iElement);

				currentParent = iElement;

				deck.addItem(iElement);

				nodeStack.push(iElement);

			} else if (Utils.equalsIgnoreCase(tagName, "u")) {
				// u, big and em are attached and pushed but not registered on the deck, unlike b,
				// small, i and strong.
				EmptyState uElement = new EmptyState();
				uElement.setLevel((short) 0xe2);

				if (currentParent != null)
					currentParent.addChild(uElement);

				currentParent = uElement;

				nodeStack.push(uElement);

			} else if (Utils.equalsIgnoreCase(tagName, "strong")) {
				// strong element
				DefaultLayer strongElement = new DefaultLayer();
				strongElement.setLevel((short) 0xdf);

				if (currentParent != null)
					currentParent.addChild(strongElement);

				currentParent = strongElement;

				deck.addItem(strongElement);

				nodeStack.push(strongElement);

			} else if (Utils.equalsIgnoreCase(tagName, "big")) {
				// big element
				ItemEntry bigElement = new ItemEntry();
				bigElement.setLevel((short) 0xe0);

				if (currentParent != null)
					currentParent.addChild(bigElement);

				currentParent = bigElement;

				nodeStack.push(bigElement);

			} else if (Utils.equalsIgnoreCase(tagName, "em")) {
				// em element
				EmphasisElement emElement = new EmphasisElement();
				emElement.setLevel((short) 0xe3);

				if (currentParent != null)
					currentParent.addChild(emElement);

				currentParent = emElement;

				nodeStack.push(emElement);

			} else if (Utils.equalsIgnoreCase(tagName, "br")) {
				// br element
				BaseScreen brElement = new BaseScreen();
				// br and mttbr use the same node type and level code 0xdc, and both are registered
				// on the deck.
				brElement.setLevel((short) 0xdc);

				if (currentParent != null)
					currentParent.addChild(brElement);

				currentParent = brElement;

				deck.addItem(brElement);

				nodeStack.push(brElement);

			} else if (Utils.equalsIgnoreCase(tagName, "setvar")) {
				// setvar element
				TextEntry setvarElement = new TextEntry();
				// setvar name and value are copied. The node is attached but not registered on the
				// deck.
				setvarElement.setLevel((short) 0xe4);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {

						// name
						if (Utils.equalsIgnoreCase("name", attributes.getTitle(i))) {

							setvarElement.name = attributes.getValue(i);
						}
						// value
						else if (Utils.equalsIgnoreCase("value", attributes.getTitle(i))) {

							setvarElement.value = attributes.getValue(i);
						}
					}
				}
				if (currentParent != null)
					currentParent.addChild(setvarElement);

				nodeStack.push(setvarElement);

			} else if (Utils.equalsIgnoreCase(tagName, "mttmore")) {
				// more element
				PlusMinusItem moreElement = new PlusMinusItem();
				moreElement.setLevel((short) 0x12d);

				// The mtt branches call addChild without a null check, so they rely on an
				// enclosing element. With none, the NullPointerException reaches parse's catch
				// block and the deck is finished early.
				currentParent.addChild(moreElement);

				deck.addItem(moreElement);

				nodeStack.push(moreElement);

			} else if (Utils.equalsIgnoreCase(tagName, "mtttext")) {
				// mtttext element
				BaseModel mtttextElement = new BaseModel();
				// mtttext uses the same class and level code 0xda as plain text nodes, taking its
				// text from the defaultvalue attribute.
				mtttextElement.setLevel((short) 0xda);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// defaultvalue
						if (Utils.equalsIgnoreCase("defaultvalue", attributes.getTitle(i))) {
							mtttextElement.title = attributes.getValue(i);
						}
					}
				}

				currentParent.addChild(mtttextElement);

				deck.addItem(mtttextElement);

				nodeStack.push(mtttextElement);

			} else if (Utils.equalsIgnoreCase(tagName, "mttmark")) {
				// mttmark element
				TitledMessage mttmarkElement = new TitledMessage();
				// defaultvalue, href and title map to title, title2 and body.
				mttmarkElement.setLevel((short) 0x12f);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// defaultvalue
						if (Utils.equalsIgnoreCase("defaultvalue", attributes.getTitle(i))) {
							mttmarkElement.title = attributes.getValue(i);

						}
						// href
						else if (Utils.equalsIgnoreCase("href", attributes.getTitle(i))) {
							mttmarkElement.title2 = attributes.getValue(i);

						}
						// title
						else if (Utils.equalsIgnoreCase("title", attributes.getTitle(i))) {
							mttmarkElement.body = attributes.getValue(i);
						}
					}
				}

				currentParent.addChild(mttmarkElement);

				deck.addItem(mttmarkElement);

				nodeStack.push(mttmarkElement);

			} else if (Utils.equalsIgnoreCase(tagName, "mttcopy")) {
				// mttcopy element
				FlaggedMessage mttcopyElement = new FlaggedMessage();
				// Only defaultvalue is read, into title.
				mttcopyElement.setLevel((short) 0x130);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// defaultvalue
						if (Utils.equalsIgnoreCase("defaultvalue", attributes.getTitle(i))) {
							mttcopyElement.title = attributes.getValue(i);

						}
					}
				}

				currentParent.addChild(mttcopyElement);

				deck.addItem(mttcopyElement);

				nodeStack.push(mttcopyElement);

			} else if (Utils.equalsIgnoreCase(tagName, "mttsms")) {
				// mttsms element
				Message mttsmsElement = new Message();
				// mttsms maps defaultvalue, value and href to title, sender and text.
				mttsmsElement.setLevel((short) 0x131);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						if (Utils.equalsIgnoreCase("defaultvalue", attributes.getTitle(i))) {
							mttsmsElement.title = attributes.getValue(i);

						}
						// value
						else if (Utils.equalsIgnoreCase("value", attributes.getTitle(i))) {
							mttsmsElement.sender = attributes.getValue(i);

						}
						// href
						else if (Utils.equalsIgnoreCase("href", attributes.getTitle(i))) {
							mttsmsElement.text = attributes.getValue(i);
						}
					}
				}

				currentParent.addChild(mttsmsElement);

				deck.addItem(mttsmsElement);

				nodeStack.push(mttsmsElement);

			} else if (Utils.equalsIgnoreCase(tagName, "mttmms")) {
				// mttmms element
				MttMmsElement mttmmsElement = new MttMmsElement();
				// mttmms maps defaultvalue, value and href to title, label and text.
				mttmmsElement.setLevel((short) 0x132);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						if (Utils.equalsIgnoreCase("defaultvalue", attributes.getTitle(i))) {
							mttmmsElement.title = attributes.getValue(i);

						}

						// value
						else if (Utils.equalsIgnoreCase("value", attributes.getTitle(i))) {
							mttmmsElement.label = attributes.getValue(i);

						}
						// href
						else if (Utils.equalsIgnoreCase("href", attributes.getTitle(i))) {
							mttmmsElement.text = attributes.getValue(i);

						}

					}
				}

				currentParent.addChild(mttmmsElement);

				deck.addItem(mttmmsElement);

				nodeStack.push(mttmmsElement);

			} else if (Utils.equalsIgnoreCase(tagName, "mtttel")) {
				// mtttel element
				Message2 mtttelElement = new Message2();
				// mtttel maps defaultvalue to title, while value and href go to text and sender,
				// the reverse of mttsms.
				mtttelElement.setLevel((short) 0x135);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// defaultvalue
						if (Utils.equalsIgnoreCase("defaultvalue", attributes.getTitle(i))) {
							mtttelElement.title = attributes.getValue(i);

						}

						else if (Utils.equalsIgnoreCase("value", attributes.getTitle(i))) {
							mtttelElement.text = attributes.getValue(i);

						}

						else if (Utils.equalsIgnoreCase("href", attributes.getTitle(i))) {
							mtttelElement.sender = attributes.getValue(i);

						}

					}
				}

				currentParent.addChild(mtttelElement);

				deck.addItem(mtttelElement);

				nodeStack.push(mtttelElement);

			} else if (Utils.equalsIgnoreCase(tagName, "mttclose")) {
				// mttclose element
				ControlMessage mttcloseElement = new ControlMessage();
				// Only defaultvalue is read, into title.
				mttcloseElement.setLevel((short) 0x133);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// defaultvalue
						if (Utils.equalsIgnoreCase("defaultvalue", attributes.getTitle(i))) {
							mttcloseElement.title = attributes.getValue(i);

						}

					}
				}

				currentParent.addChild(mttcloseElement);

				deck.addItem(mttcloseElement);

				nodeStack.push(mttcloseElement);

			} else if (Utils.equalsIgnoreCase(tagName, "mttapp")) {
				// mttapp element
				ConfigEntry mttappElement = new ConfigEntry();
				// defaultvalue, value and cmd map to title, label and title3. app is read with
				// Short.parseShort, so a non-numeric value throws and parse ends the deck early.
				mttappElement.setLevel((short) 0x134);

				if (attributes != null) {
					for (int i = 0; i < attributes.size(); i++) {
						// defaultvalue
						if (Utils.equalsIgnoreCase("defaultvalue", attributes.getTitle(i))) {
							mttappElement.title = attributes.getValue(i);

						}
						// value
						else if (Utils.equalsIgnoreCase("value", attributes.getTitle(i))) {
							mttappElement.label = attributes.getValue(i);

						}
						// cmd
						else if (Utils.equalsIgnoreCase("cmd", attributes.getTitle(i))) {
							mttappElement.title3 = attributes.getValue(i);

						}
						// app
						else if (Utils.equalsIgnoreCase("app", attributes.getTitle(i))) {
							mttappElement.priority = Short.parseShort(attributes.getValue(i));

						}

					}
				}

				// only added to the tree if the listener's flags include the app, but always
				// pushed so that its closing tag pops it
				if ((deckListener.styleId & mttappElement.priority) != 0) {
					// Example: styleId 6 (binary 110) with app 2 gives 2 & 6 = 2, so the element
					// is kept. app 1 gives 0, and the element is left out of both the tree and the
					// deck.
					currentParent.addChild(mttappElement);

					deck.addItem(mttappElement);
				}

				nodeStack.push(mttappElement);

			} else if (Utils.equalsIgnoreCase(tagName, "mttbr")) {
				// br element
				BaseScreen mttbrElement = new BaseScreen();
				mttbrElement.setLevel((short) 0xdc);

				if (currentParent != null)
					currentParent.addChild(mttbrElement);

				currentParent = mttbrElement;

				deck.addItem(mttbrElement);

				nodeStack.push(mttbrElement);

			} else {

				// default generic element
				GenericElement genericElement = new GenericElement();
				// Unknown tags become GenericElement nodes with level 0 that keep the raw name and
				// the whole attribute table, so they still take part in nesting and receive text.
				genericElement.setLevel((short) 0);
				genericElement.tagName = tagName;
				genericElement.attributes = attributes;

				if (currentParent != null)
					currentParent.addChild(genericElement);

				currentParent = genericElement;

				nodeStack.push(genericElement);
			}
		}

		// closing tag
		if ((tagType & 0x02) > 0) {

			// remove old parent
			synchronized (nodeStack) {

				// Pops whatever is on top without comparing names, and never the last element. A
				// closing tag whose name differs from the top still pops it, but the stack cannot
				// be emptied here; finishDeck pops the remaining root.
				if (nodeStack.size() > 1)
					nodeStack.pop();
			}

			// check for terminating wml tag
			if (Utils.equalsIgnoreCase(tagName, "wml")) {
				// A closing wml tag, or an empty <wml/>, completes the deck and hands it to the
				// listener.
				finishDeck();
			}

		}
	}
}
