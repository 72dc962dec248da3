import java.io.ByteArrayOutputStream;

/**
 * Gomoku's game data: 1 the flag, 2 a move or request (code, five ints, two bytes), 3 the end.
 */
public class GomokuSender extends PacketSender3 implements NetSession {
	public GomokuSender(Connection connection) {
		super(connection);
	}

	/**
	 * Wire order is the order of the puts: 23 bytes after the header, as code 1, five ints of 4,
	 * flag 1, mode 1.
	 */
	public void onTransfer(byte code, int value, int amount, int offset, int length, int total, byte flag, byte mode) {
		ByteArrayOutputStream out = game(2);
		put(out, code, 1);
		put(out, value, 4);
		put(out, amount, 4);
		put(out, offset, 4);
		put(out, length, 4);
		put(out, total, 4);
		put(out, flag, 1);
		put(out, mode, 1);
		sendBytes(out.toByteArray());
	}

	public void onFinish() {
		// The end message has no body.
		sendBytes(game(3).toByteArray());
	}
}
