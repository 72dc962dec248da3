/**
 * Big Two's sender (game slot 0): the shown flag, a play (the card ids; none is a pass) and the
 * pass.
 */
public interface GameSession extends Display2 {
	void setShown(boolean shown);

	/**
	 * Sending no card ids is a pass.
	 */
	void handleData(byte[] cardIds);

	void refreshView();
}
