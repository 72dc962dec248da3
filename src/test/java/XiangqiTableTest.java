import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * Xiangqi from the start against the game stand-in, whose robot moves with the client's
 * ChessBoard: points are tapped on the board. The player sets the time, an illegal move is refused
 * on the board and never sent, a legal one is sent and the robot's answer shown, and after ten
 * moves resigning from the menu ends the game in the score panel.
 */
public class XiangqiTableTest {

	static ChessScreen table;

	static ChessBoard board;

	static void await(java.util.concurrent.Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 200 && !c.call(); i++)
			Thread.sleep(50);
		assertTrue(c.call());
	}

	/** The stand-in's round at this table. */
	static TableGame.Xiangqi server() throws Exception {
		GameStub stub = GameStub.start();
		synchronized (stub) {
			for (GameStub.Table t : stub.tables.values())
				for (GameStub.Player p : t.seats)
					if (p != null && p.number == 10001)
						return (TableGame.Xiangqi) t.game;
		}
		return null;
	}

	/** Taps a board point; the board is shown turned when the player holds the top half. */
	static void tap(int x, int y) throws Exception {
		// The turned board maps x to 10 - x and y to 11 - y: (1,10) becomes (9,1).
		if (board.playerSide == 1) {
			x = 10 - x;
			y = 11 - y;
		}
		// Points are 26 px apart, the 241 px board is centred vertically, and rows below the river
		// sit 7 px lower. y = 6 gives top + 5 * 26 + 7.
		Emu.tap(16 + (x - 1) * 26, (AppUtils2.screenHeight - 241) / 2 + (y - 1) * 26 + (y > 5 ? 7 : 0));
	}

	/** A legal move of the player's after which no piece of the robot's can take the general. */
	static int[] safeMove() {
		List<int[]> moves = new ArrayList<int[]>();
		// Piece index own is the side's general: it is the target checked below.
		int own = board.playerSide * 16;
		for (int i = own; i < own + 16; i++)
			for (int x = 1; x <= 9 && board.pieces[i][0] > 0; x++)
				for (int y = 1; y <= 10; y++)
					if (board.canMoveTo(i, new int[] { x, y })) {
						// The trial move runs on row-by-row copies, so the shown board never
						// changes.
						ChessBoard after = new ChessBoard();
						for (int k = 0; k < 11; k++)
							after.indexGrid[k] = board.indexGrid[k].clone();
						for (int k = 0; k < 32; k++)
							after.pieces[k] = board.pieces[k].clone();
						after.move(i, new int[] { x, y });
						boolean safe = true;
						for (int k = 16 - own; k < 32 - own; k++)
							safe &= after.pieces[k][0] == 0 || !after.canMoveTo(k, after.pieces[own]);
						if (safe)
							moves.add(new int[] { i, x, y });
					}
		Collections.shuffle(moves);
		// Throws if the player has no safe move left.
		return moves.get(0);
	}

	@Test
	public void theTimeIsSetAnIllegalMoveRefusedLegalOnesAnsweredAndResigningEndsIt() throws Exception {
		table = (ChessScreen) Emu.toTable(27, "象棋", "10001", "123456");
		board = table.board;
		await(() -> AppUtils2.labelRaiseHand.equals(GameScreen2.rightSoftLabel));
		Emu.keys(-7);
		await(() -> table.phase == 1); // this player sets the time
		Emu.keys(-1, -6); // one minute of game time, OK
		await(() -> table.phase == 5);
		assertEquals(1, server().time[0]);
		assertEquals(board.mySide, board.currentSide); // red moves first

		int chariot = board.playerSide * 16 + 7;
		int[] from = board.pieces[chariot].clone();
		// Index 7 is a chariot. Its target lies past its own soldier (row 10 to 5, or row 1 to 6),
		// so the move is refused.
		int toward = from[1] == 10 ? 5 : 6; // past its own soldier
		tap(from[0], from[1]);
		tap(from[0], toward);
		// The chariot stays selected, nothing moves, and nothing reaches the server.
		assertEquals(chariot, board.selectedIndex);
		assertArrayEquals(from, board.pieces[chariot]);
		assertEquals(0, board.moveCount);
		assertEquals(0, server().moves.size());

		while (board.moveCount < 10) {
			int[] move = safeMove();
			int count = board.moveCount;
			tap(board.pieces[move[0]][0], board.pieces[move[0]][1]);
			tap(move[1], move[2]);
			// Two more moves (the player's and the robot's answer) and the turn back; up to 10 s.
			await(() -> board.moveCount == count + 2 && board.currentSide == board.mySide);
			List<int[]> sent = server().moves;
			// The server records moves in play order, so index count is this move and count + 1
			// the robot's answer.
			assertArrayEquals(move, sent.get(count));
			int[] answer = sent.get(count + 1);
			assertArrayEquals(new int[] { answer[1], answer[2] }, board.pieces[answer[0]]);
			assertArrayEquals(new int[] { answer[1], answer[2] }, board.hint);
		}

		Emu.keys(-6, '5', '3'); // menu, game actions, resign
		Emu.keys(-6); // yes
		await(() -> table.phase == 6);
		assertFalse(GameTable.gameStarted);
		assertFalse(table.waitingReply);
		int me = GameScreen3.config.seat;
		// Resigning costs 10 points, and the other seat gains them.
		assertEquals(-10, table.points[me]);
		assertEquals(10, table.points[1 - me]);
	}
}
