import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** ChessBoard's move rules, driven as ChessScreen.handleKey drives them: select, then move. */
public class XiangqiMoveRulesTest {

	/** Selects the piece at (fx,fy) and moves it to (tx,ty) if the board allows it. */
	private static boolean play(ChessBoard b, int fx, int fy, int tx, int ty) {
		// Same steps as ChessScreen.handleKey: select first, then choose a destination.
		if (!b.isSelectable(new int[] { fx, fy }))
			return false;
		b.selectedIndex = b.indexGrid[fx][fy];
		int[] to = { tx, ty };
		// A destination holding one of the mover's own pieces would be a reselection, so it counts
		// as refused here.
		if (b.isSelectable(to) || !b.canMoveTo(b.selectedIndex, to))
			return false;
		b.move(b.selectedIndex, to);
		return true;
	}

	@Test
	public void piecesMoveByTheirOwnRulesAndBlocking() {
		ChessBoard b = new ChessBoard();
		// x runs 1..9 and y 1..10; red moves first and black holds rows 1..5.
		assertFalse("black may not open", play(b, 2, 3, 5, 3));
		assertFalse("horse leg blocked by the elephant", play(b, 2, 10, 4, 9));
		assertFalse("chariot may not pass its soldier", play(b, 1, 10, 1, 5));
		assertFalse("cannon takes only over one screen", play(b, 8, 8, 8, 3));
		assertFalse("soldier may not step sideways before the river", play(b, 3, 7, 4, 7));
		assertFalse("advisor stays in the palace", play(b, 4, 10, 3, 9));
		assertTrue(play(b, 2, 8, 2, 1)); // cannon takes the horse over the black cannon
		// A taken piece's x is 0.
		assertEquals(0, b.pieces[21][0]);
		// hintFrom and hint record the last move's origin and destination.
		assertEquals(2, b.hintFrom[0]);
		assertEquals(1, b.hint[1]);
		assertEquals(1, b.currentSide);
		assertTrue(play(b, 3, 4, 3, 5)); // black soldier
		assertTrue(play(b, 3, 10, 5, 8)); // elephant
		assertTrue(play(b, 3, 5, 3, 6)); // black soldier crosses the river
		assertTrue(play(b, 5, 8, 7, 6));
		assertTrue(play(b, 3, 6, 4, 6)); // crossed soldiers may step sideways
		assertFalse("soldier never steps back", play(b, 7, 7, 7, 8));
		assertFalse("elephant may not cross the river", play(b, 7, 6, 9, 4));
		assertFalse("general steps one point along a line", play(b, 5, 10, 5, 8) || play(b, 5, 10, 4, 9));
		// Only the six legal moves count; refused attempts leave moveCount alone.
		assertEquals(6, b.moveCount);
	}

	@Test
	public void generalsMayNotFaceEachOther() {
		ChessBoard b = new ChessBoard();
		assertTrue(play(b, 5, 7, 5, 6));
		assertTrue(play(b, 5, 4, 5, 5));
		assertTrue(play(b, 5, 6, 5, 5)); // takes the black soldier; it stands alone between generals
		assertTrue(play(b, 1, 1, 1, 2));
		assertFalse("leaving the file would face the generals", play(b, 5, 5, 4, 5));
		assertTrue(play(b, 5, 5, 5, 4));
	}

	@Test
	public void blackSeatMovesOnlyAfterRed() {
		ChessBoard b = new ChessBoard();
		b.mySide = 1;
		b.playerSide = 1;
		assertFalse(b.isSelectable(new int[] { 5, 1 }));
		assertTrue(b.isSelectable(new int[] { 5, 10 }));
		// A red move made directly on the board hands the turn to black's seat.
		b.move(b.indexGrid[8][8], new int[] { 5, 8 });
		assertTrue(b.isSelectable(new int[] { 5, 1 }));
	}
}
