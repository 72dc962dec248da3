import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Gomoku from the start against the game stand-in, whose robot plays white: stones are tapped on
 * the board. A forbidden point for black is played, sent and loses the game (GameBoard counts
 * results 8/9/10 as moves to send, as renju has it; the client refuses nothing itself); an undo
 * asked from the menu takes the board back to the player's turn, and five in a row wins; a draw
 * asked from the menu is agreed, and resigning loses. Then the
 * table's chat list (109): a phrase edited is sent and kept in the record store, an empty text is
 * not sent. Last, playing white (the game start and black's move given to the session handler as
 * the decoder does): no stone before black's move, then a white one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GomokuTableTest {

	/**
	 * The four line directions. Each is walked both ways, so together they cover all eight
	 * neighbours.
	 */
	static final int[][] DIRS = { { 1, 0 }, { 0, 1 }, { 1, 1 }, { 1, -1 } };

	static String[] phrases;

	static GomokuScreen table;

	static GameBoard board;

	@BeforeClass
	public static void toTable() throws Exception {
		// Copied before the chat test edits ChatScreen.phrases, so that test can restore the
		// defaults.
		phrases = ChatScreen.phrases.clone();
		table = (GomokuScreen) Emu.toTable(8, "五子棋", "10001", "123456");
		board = table.game;
	}

	static void await(java.util.concurrent.Callable<Boolean> c) throws Exception {
		// Polls up to 200 times, 50 ms apart (10 s), then asserts once more so a timeout fails.
		for (int i = 0; i < 200 && !c.call(); i++)
			Thread.sleep(50);
		assertTrue(c.call());
	}

	/** The stand-in's round at this table. */
	static TableGame.Gomoku server() throws Exception {
		GameStub stub = GameStub.start();
		// Locked on the stub because its own threads change the tables.
		synchronized (stub) {
			for (GameStub.Table t : stub.tables.values())
				for (GameStub.Player p : t.seats)
					if (p != null && p.number == 10001)
						return (TableGame.Gomoku) t.game;
		}
		return null;
	}

	static void raiseHand() throws Exception {
		await(() -> AppUtils2.labelRaiseHand.equals(GameScreen2.rightSoftLabel));
		Emu.keys(-7);
		await(() -> GameTable.gameStarted && board.networked);
	}

	/** Taps the point and waits for the stone, then for the robot's answer (black's turn again) or the game's end. */
	static void play(int[] p) throws Exception {
		int before = board.stoneCount;
		// The board origin is at (22, 63) with 14 px between points; point (7,7) is tapped at
		// (120, 161).
		Emu.tap(22 + 14 * p[0], 63 + 14 * p[1]);
		await(() -> board.stoneCount > before);
		// An even stone count with black to move means the robot has answered.
		await(() -> !GameTable.gameStarted || board.stoneCount % 2 == 0 && board.turn == GameBoard.activePlayer);
	}

	static PlayerEntry seat(int seat) {
		return MatchSlots.findByKey((short) seat, table.playerTable.items);
	}

	/**
	 * Black's next point: a five (when wanted), a forbidden point (when wanted), a point that stops
	 * white's five, else the one with the longest own lines, while seeking a forbidden point the
	 * one leaving the most forbidden points around it.
	 */
	static int[] pick(boolean forbidden) {
		if (board.stoneCount == 0)
			return new int[] { 7, 7 };
		int best = -1;
		int[] at = null;
		for (int x = 0; x < 15; x++)
			for (int y = 0; y < 15; y++) {
				if (board.board[x][y] != 0)
					continue;
				int score = 0;
				// Cells are set to 1 and 2 for the probes and reset to 0 before any return. Bit 2
				// marks black, and 6 and 5 are black and white marked as the last move.
				board.board[x][y] = 1;
				score += board.hasFourThreat(x, y, board.board) || board.hasOpenFourThreat(x, y, board.board) ? 1000 : 0;
				board.board[x][y] = 2;
				boolean five = board.hasFourThreat(x, y, board.board);
				for (int[] d : DIRS) {
					int n = 1;
					for (int s = -1; s <= 1; s += 2)
						for (int k = 1; board.isOnBoard(x + s * k * d[0], y + s * k * d[1])
								&& (board.board[x + s * k * d[0]][y + s * k * d[1]] & 2) > 0; k++)
							n++;
					score += n * n;
				}
				board.board[x][y] = 0;
				// classifyCell not 3 means a forbidden point for black. A five is returned unless
				// a forbidden point is wanted, and a forbidden point only when one is wanted.
				if (five || board.classifyCell(x, y, board.board) != 3) {
					if (five != forbidden)
						return new int[] { x, y };
					continue;
				}
				if (forbidden) {
					// A marked black stone is placed temporarily to count the empty forbidden
					// points within 3 of it, 100 each.
					board.board[x][y] = 6;
					for (int i = x - 3; i <= x + 3; i++)
						for (int j = y - 3; j <= y + 3; j++)
							if (board.isOnBoard(i, j) && board.board[i][j] == 0 && board.classifyCell(i, j, board.board) != 3)
								score += 100;
					board.board[x][y] = 0;
				}
				if (score > best) {
					best = score;
					at = new int[] { x, y };
				}
			}
		return at;
	}

	@Test
	public void a_aForbiddenPointIsSentAndLosesTheGame() throws Exception {
		raiseHand();
		assertEquals(0, GameBoard.activePlayer); // the player has black against the robot
		int[] p = null;
		// Stops right after the forbidden point is played, or after 40 black moves.
		for (int i = 0; i < 40 && GameTable.gameStarted; i++) {
			p = pick(true);
			boolean last = board.classifyCell(p[0], p[1], board.board) != 3;
			play(p);
			if (last)
				break;
		}
		await(() -> !GameTable.gameStarted);
		assertEquals(6, board.board[p[0]][p[1]]); // black's stone, marked as the last move
		// The stub's board holds black there too, so the move was sent, not refused by the client.
		assertEquals(2, server().rules.board[p[0]][p[1]] & 2);
		assertEquals(0, seat(0).extra);
		assertEquals(1, seat(1).extra);
		assertEquals(2, seat(0).rank);
	}

	@Test
	public void b_anUndoTakesBackToTheTurnAndFiveWins() throws Exception {
		raiseHand();
		play(pick(false));
		play(pick(false));
		int stones = board.stoneCount;
		Emu.keys(-6, '5', '1'); // menu, game actions, undo
		Emu.keys(-6); // yes
		// An undo removes two stones, the robot's answer and the player's move.
		await(() -> board.stoneCount == stones - 2 && !board.awaitingReply && !GameScreen2.loading);
		assertEquals(board.stoneCount, server().rules.stoneCount);
		assertEquals(GameBoard.activePlayer, board.turn);
		for (int i = 0; i < 60 && GameTable.gameStarted; i++)
			play(pick(false));
		assertTrue(fiveOnBoard());
		assertEquals(1, seat(0).extra);
	}

	@Test
	public void b_drawAndResignFromTheMenuEndTheGame() throws Exception {
		raiseHand();
		play(pick(false));
		Emu.keys(-6, '5', '2', -6); // menu, game actions, draw, yes: the robot agrees
		await(() -> !GameTable.gameStarted);
		int wins = seat(1).extra;
		raiseHand();
		play(pick(false));
		Emu.keys(-6, '5', '3', -6); // resign, yes
		await(() -> !GameTable.gameStarted);
		assertEquals(wins + 1, seat(1).extra);
	}

	static boolean fiveOnBoard() {
		for (int x = 0; x < 15; x++)
			for (int y = 0; y < 15; y++)
				if ((board.board[x][y] & 2) > 0 && board.hasFourThreat(x, y, board.board))
					return true;
		return false;
	}

	@Test
	public void c_aPhraseEditedIsSentAndKeptButAnEmptyTextIsNot() throws Exception {
		Emu.keys(-6, '1'); // the table menu's chat opens the list
		Emu.waitScreen(109);
		ChatScreen chat = Main.midlet.canvas.getNetwork();
		assertEquals("<现写信息>", chat.currentItems[0]);
		Emu.keys(-2, -6, '2'); // the first phrase, menu: change
		TextBox box = (TextBox) Main.midlet.display.getCurrent();
		assertEquals(phrases[0], box.getString());
		box.setString("马上就来");
		Emu.command(AppUtils2.labelSend);
		Emu.waitScreen(105);
		await(() -> "阿甲:马上就来".equals(GameScreen2.toastText)); // relayed back as 129
		assertEquals("马上就来", ChatScreen.phrases[0]);

		// a start builds the list anew from the record store, the phrases being the defaults
		Main.midlet.canvas.releaseScreen(chat);
		// Restoring the defaults means the edited phrase in row 1 can only come from the record
		// store. Row 0 is the write-new row.
		ChatScreen.phrases = phrases.clone();
		Emu.keys(-6, '1');
		Emu.waitScreen(109);
		assertNotEquals(chat, Main.midlet.canvas.getNetwork());
		assertEquals("马上就来", Main.midlet.canvas.getNetwork().currentItems[1]);

		String history = ChatScreen.chatHistory;
		Emu.keys(-5); // the write-new row: an empty box
		box = (TextBox) Main.midlet.display.getCurrent();
		box.setString("  ");
		Emu.command(AppUtils2.labelSend);
		// Whitespace-only text keeps the box open and adds nothing to the history.
		assertSame(box, Main.midlet.display.getCurrent());
		assertEquals(history, ChatScreen.chatHistory);
		Emu.command(AppUtils2.labelBack);
		Emu.keys(-7);
		Emu.waitScreen(105);
	}

	@Test
	public void d_playingWhiteThePlayerWaitsForBlack() throws Exception {
		// the game start and black's move as the handler takes them when the other seat has black
		GameSessionHandler server = Main.midlet.canvas.getPanel();
		byte[] block = new byte[128];
		server.sendLongBlock((byte) 1, (byte) 1, new byte[2], (byte) 1, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0, 600, 600, 0,
				0, 0, 0, 0, block, block, block, block, block, block);
		table.startGame();
		// Black has not moved yet, so this tap must place nothing.
		Emu.tap(22 + 14 * 7, 63 + 14 * 7);
		assertEquals(0, board.stoneCount);
		server.sendBytesWithInt((byte) 0, (byte) 7, (byte) 7, (byte) 0, (byte) 0, 600, (byte) 0, (byte) 0);
		Emu.tap(22 + 14 * 8, 63 + 14 * 8);
		assertEquals(5, board.board[8][8]); // white, marked as the last move
		assertEquals(1, board.turn);
	}
}
