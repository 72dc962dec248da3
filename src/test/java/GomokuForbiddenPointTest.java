/*
 * Checks the result codes GameBoard.performAction gives under renju rules on fresh boards; play
 * alternates sides by move count and collects one code per x,y pair.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** GameBoard's renju rules for black, through performAction as placeStone sends a move. */
public class GomokuForbiddenPointTest {

	private static int[] play(GameBoard g, int... xy) {
		int[] codes = new int[xy.length / 2];
		for (int i = 0; i < xy.length; i += 2)
			codes[i / 2] = g.performAction(g.hasOddMoveCount(), (byte) 0, (byte) xy[i], (byte) xy[i + 1], (byte) 0, (byte) 0);
		return codes;
	}

	private static GameBoard board(int centreRule) {
		GameBoard g = new GameBoard(null);
		// Flag 1 enables forbidden points; centerRuleFlag 1 demands 7,7 first.
		g.forbiddenRuleFlag = 1;
		g.centerRuleFlag = (byte) centreRule;
		return g;
	}

	@Test
	public void firstMoveMustTakeTheCentre() {
		GameBoard g = board(1);
		// Off-centre returns 1 and places nothing; the centre returns 3.
		assertEquals(1, play(g, 3, 3)[0]);
		assertEquals(0, g.stoneCount);
		assertEquals(3, play(g, 7, 7)[0]);
	}

	@Test
	public void blackDoubleThreeAndOverlineAreForbiddenButFiveWins() {
		GameBoard g = board(1);
		play(g, 7, 7, 0, 0, 8, 7, 0, 2, 9, 8, 0, 4, 9, 9, 0, 6);
		// Black's 9,7 completes a three on row 7 and another on column 9.
		assertEquals("double three", 10, play(g, 9, 7)[0]);

		g = board(0);
		play(g, 2, 10, 0, 0, 3, 10, 0, 2, 4, 10, 0, 4, 6, 10, 0, 6, 7, 10, 0, 8);
		// Black already holds 2,3,4,6,7, so 5 makes six in a row.
		assertEquals("overline", 8, play(g, 5, 10)[0]);

		g = board(0);
		play(g, 2, 12, 0, 0, 3, 12, 0, 2, 4, 12, 0, 4, 5, 12, 0, 6);
		assertEquals("exact five", 16, play(g, 6, 12)[0]);
	}

	@Test
	public void whiteHasNoForbiddenPoints() {
		GameBoard g = board(0);
		play(g, 0, 0, 7, 7, 0, 2, 8, 7, 0, 4, 9, 8, 0, 6, 9, 9, 0, 8);
		// The same double-three shape made by white returns an ordinary 3.
		assertEquals(3, play(g, 9, 7)[0]);
	}
}
