import java.io.ByteArrayOutputStream;

/**
 * Big Two's game data: 1 the flag, 2 the shown flag, 3 a play (the card ids), 4 a pass.
 */
public class BigTwoSender extends PacketSender3 implements GameSession {
	public BigTwoSender(Connection connection) {
		super(connection);
	}

	public void setShown(boolean shown) {
		ByteArrayOutputStream out = game(2);
		// One byte: 1 when shown, 0 otherwise.
		put(out, shown ? 1 : 0, 1);
		sendBytes(out.toByteArray());
	}

	public void handleData(byte[] cardIds) {
		ByteArrayOutputStream out = game(3);
		// The ids are appended as they are after what game(3) returns, with no count before them.
		out.write(cardIds, 0, cardIds.length);
		sendBytes(out.toByteArray());
	}

	public void refreshView() {
		sendBytes(game(4).toByteArray());
	}
}
