/**
 * Gong Zhu's sender (game slot 4): the table greeting, the hints flag, a play and the cards shown,
 * each with the player's seat.
 */
public interface GameConnection extends Display2 {
	void ping();

	void sendAck(boolean hints);

	/**
	 * seat goes out first as two bytes, then the cards.
	 */
	void sendPlay(byte[] cards, short seat);

	void sendSelection(byte[] cards, short seat);
}
