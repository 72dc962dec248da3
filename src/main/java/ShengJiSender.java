import java.io.ByteArrayOutputStream;

/**
 * Sheng Ji's game data: 1 the flag, 2 the table greeting, 3 a trump call (card, count, seat),
 * 4 the buried cards (count, then cards), 5 the round's end, 6 a timeout, 7 a play, 8 the
 * auto-start flag.
 */
public class ShengJiSender extends PacketSender3 implements DataSink {
	public ShengJiSender(Connection connection) {
		super(connection);
	}

	public void onComplete() {
		sendBytes(game(2).toByteArray());
	}

	public void onProgress(int card, int count, int seat) {
		ByteArrayOutputStream out = game(3);
		// card, count and seat take four bytes each.
		put(out, card, 4);
		put(out, count, 4);
		put(out, seat, 4);
		sendBytes(out.toByteArray());
	}

	public void onData(byte[] cards, int seat) {
		ByteArrayOutputStream out = game(4);
		// A four-byte seat, then the cards as raw bytes, one per card.
		put(out, seat, 4);
		out.write(cards, 0, cards.length);
		sendBytes(out.toByteArray());
	}

	public void onEnd() {
		sendBytes(game(5).toByteArray());
	}

	public void onCancel() {
		sendBytes(game(6).toByteArray());
	}

	public void onChunk(byte[] cards) {
		ByteArrayOutputStream out = game(7);
		out.write(cards, 0, cards.length);
		sendBytes(out.toByteArray());
	}

	public void start(boolean auto) {
		ByteArrayOutputStream out = game(8);
		// One byte: 1 for auto-start, 0 for not.
		put(out, auto ? 1 : 0, 1);
		sendBytes(out.toByteArray());
	}
}
