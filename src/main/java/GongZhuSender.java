import java.io.ByteArrayOutputStream;

/**
 * Gong Zhu's game data: 1 the flag, 2 the greeting, 3 the hints flag, 4 a play and 5 the cards
 * shown (each the seat, then the cards).
 */
public class GongZhuSender extends PacketSender3 implements GameConnection {
	public GongZhuSender(Connection connection) {
		super(connection);
	}

	public void ping() {
		sendBytes(game(2).toByteArray());
	}

	public void sendAck(boolean hints) {
		ByteArrayOutputStream out = game(3);
		// The hints flag goes as one byte, 1 or 0.
		put(out, hints ? 1 : 0, 1);
		sendBytes(out.toByteArray());
	}

	public void sendPlay(byte[] cards, short seat) {
		ByteArrayOutputStream out = game(4);
		// Two bytes of seat, then the cards with no count before them.
		put(out, seat, 2);
		// A null cards array throws here; pass an empty array for no cards.
		out.write(cards, 0, cards.length);
		sendBytes(out.toByteArray());
	}

	public void sendSelection(byte[] cards, short seat) {
		ByteArrayOutputStream out = game(5);
		put(out, seat, 2);
		out.write(cards, 0, cards.length);
		sendBytes(out.toByteArray());
	}
}
