/*
 * Drives MeldAnalyzer with a fixed hand against a last play and reads, in turn, the hint
 * candidates it offers. Each evaluateHand is preceded by the static reset, and one solver instance
 * is reused across the three cases.
 */
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/** MeldAnalyzer's hint, as TileHand.prepareSolver and selectHint use it against the last play. */
public class DouDizhuHintTest {

	private static Vector tiles(int... codes) {
		Vector v = new Vector();
		for (int i = 0; i < codes.length; i++)
			v.addElement(new Tile((byte) codes[i]));
		return v;
	}

	/**
	 * Joins the values of the next candidate's cards with spaces, e.g. a pair of fives gives 5 5.
	 */
	private static String next(MeldAnalyzer solver) {
		CardDeck d = solver.nextCandidate();
		String s = "";
		for (int i = 0; i < d.count(); i++)
			s += d.getCardValue(i) + " ";
		return s.trim();
	}

	@Test
	public void hintOffersTheBeatingGroupsLowestFirst() {
		// 3, 5 5, 9 9, K, 2 and the small joker
		Vector hand = tiles(3, 5, 18, 9, 22, 13, 2, 53);
		MeldAnalyzer.reset();
		MeldAnalyzer solver = new MeldAnalyzer();
		solver.evaluateHand(hand, hand.size(), tiles(4, 17), 2);
		assertEquals(2, solver.getCandidateCount());
		assertEquals("5 5", next(solver));
		assertEquals("9 9", next(solver));
		// Past the last candidate, nextCandidate wraps back to the first.
		assertEquals("5 5", next(solver));

		MeldAnalyzer.reset();
		solver.evaluateHand(hand, hand.size(), tiles(12), 1);
		assertEquals("13", next(solver));
		assertEquals("2", next(solver));
		assertEquals("14", next(solver));

		MeldAnalyzer.reset();
		solver.evaluateHand(hand, hand.size(), tiles(2, 15), 2);
		assertEquals("nothing beats a pair of twos here", 0, solver.getCandidateCount());
	}
}
