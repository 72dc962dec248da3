import java.io.ByteArrayOutputStream;

/**
 * Mahjong's game data: 1 the flag, 2 an item, 3 the room index, 4 a status (kind, action, tile),
 * 5 the ready flag.
 */
public class MahjongSender extends PacketSender3 implements Listener {
	public MahjongSender(Connection connection) {
		super(connection);
	}

	public void onItemChanged(Integer item) {
		ByteArrayOutputStream out = game(2);
		// item must not be null; its value goes as four bytes.
		put(out, item.intValue(), 4);
		sendBytes(out.toByteArray());
	}

	public void onIndexChanged(int index) {
		ByteArrayOutputStream out = game(3);
		put(out, index, 4);
		sendBytes(out.toByteArray());
	}

	public void onStatus(byte kind, byte action, byte tile) {
		ByteArrayOutputStream out = game(4);
		// Three one-byte fields, in the order kind, action, tile.
		put(out, kind, 1);
		put(out, action, 1);
		put(out, tile, 1);
		sendBytes(out.toByteArray());
	}

	public void setReady(boolean ready) {
		ByteArrayOutputStream out = game(5);
		// The ready flag goes as one byte, 1 or 0.
		put(out, ready ? 1 : 0, 1);
		sendBytes(out.toByteArray());
	}
}
