/**
 * <p>Hält Daten für eine Nachricht fest.</p>
 * 
 * @public
 */
public class Message2 extends ExpandedPage {

	/**
	 * Starts disabled, so a new message is inactive until set.
	 */
	public boolean	enabled		= false;

	/**
	 * Starts empty instead of null.
	 */
	public String	text		= "";

	public String	sender;
	
	public Message2() {
		super();
	}
}
