import java.io.ByteArrayOutputStream;

/**
 * Xiangqi's game data, each ending with the player's seat: 1 the flag, 2 a move (piece, square,
 * from and to), 3 the draw reply, 4 the time settings, 5 the undo reply, 6 the time reply, and
 * 7, 8, 9 the requests the player confirms (ChessScreen's confirmations 51, 52, 53).
 */
public class ChessSender extends PacketSender3 implements RenderListener {
	public ChessSender(Connection connection) {
		super(connection);
	}

	public void drawBlock(int piece, int square, int fromX, int fromY, int toX, int toY, short seat) {
		ByteArrayOutputStream out = game(2);
		// Each value goes as 4 bytes and the seat last as 2; every packet here ends with the seat.
		put(out, piece, 4);
		put(out, square, 4);
		put(out, fromX, 4);
		put(out, fromY, 4);
		put(out, toX, 4);
		put(out, toY, 4);
		put(out, seat, 2);
		sendBytes(out.toByteArray());
	}

	public void setEnabled(boolean accept, short seat) {
		reply(3, accept, seat);
	}

	public void setVisible(int gameMinutes, int gameSeconds, int stepMinutes, int stepSeconds, int byoyomiMinutes, int byoyomiSeconds, short seat) {
		// Minutes and seconds come in pairs for the game, each step and byoyomi, 4 bytes each.
		ByteArrayOutputStream out = game(4);
		put(out, gameMinutes, 4);
		put(out, gameSeconds, 4);
		put(out, stepMinutes, 4);
		put(out, stepSeconds, 4);
		put(out, byoyomiMinutes, 4);
		put(out, byoyomiSeconds, 4);
		put(out, seat, 2);
		sendBytes(out.toByteArray());
	}

	public void replyUndo(boolean accept, short seat) {
		reply(5, accept, seat);
	}

	public void replyTimeSettings(boolean accept, short seat) {
		reply(6, accept, seat);
	}

	public void selectIndex(short seat) {
		request(7, seat);
	}

	public void setSpeed(short seat) {
		request(8, seat);
	}

	public void setHighlight(short seat) {
		request(9, seat);
	}

	private void reply(int op, boolean accept, short seat) {
		ByteArrayOutputStream out = game(op);
		// One byte, 1 to accept and 0 to refuse, then the seat.
		put(out, accept ? 1 : 0, 1);
		put(out, seat, 2);
		sendBytes(out.toByteArray());
	}

	private void request(int op, short seat) {
		ByteArrayOutputStream out = game(op);
		// Requests carry only the seat.
		put(out, seat, 2);
		sendBytes(out.toByteArray());
	}
}
