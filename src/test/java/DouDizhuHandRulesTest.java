/*
 * Checks TileHandEvaluator on Vectors of Tile built from card codes: evaluateHand returns a
 * numeric play type, and 0 when the cards form none. canBeatHand takes the last play first and the
 * selection second, and answers whether the selection beats it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** TileHandEvaluator as GameScreen uses it: the type of a play, and whether a selection beats the last play. */
public class DouDizhuHandRulesTest {

	// Card codes: suit blocks of 13 (1 = ace, 13 = king), 53 and 54 the jokers.
	private static Vector tiles(int... codes) {
		Vector v = new Vector();
		for (int i = 0; i < codes.length; i++)
			v.addElement(new Tile((byte) codes[i]));
		return v;
	}

	@Test
	public void playsAreClassified() {
		// Type codes the test expects: 1 single, 2 pair, 6 straight, 8 airplane, 10 airplane with
		// wings, 15 bomb, 16 rocket.
		assertEquals("single", 1, TileHandEvaluator.evaluateHand(tiles(5)));
		assertEquals("pair", 2, TileHandEvaluator.evaluateHand(tiles(5, 18)));
		assertEquals("straight", 6, TileHandEvaluator.evaluateHand(tiles(3, 17, 5, 19, 7)));
		assertEquals("airplane", 8, TileHandEvaluator.evaluateHand(tiles(3, 16, 29, 4, 17, 30)));
		assertEquals("airplane with wings", 10, TileHandEvaluator.evaluateHand(tiles(3, 16, 29, 4, 17, 30, 9, 11)));
		assertEquals("bomb", 15, TileHandEvaluator.evaluateHand(tiles(6, 19, 32, 45)));
		assertEquals("rocket", 16, TileHandEvaluator.evaluateHand(tiles(53, 54)));
		assertEquals("no type", 0, TileHandEvaluator.evaluateHand(tiles(3, 4)));
		// Codes 11, 12, 13, 1, 2 run from jack to two; a run ending on the two gets type 0.
		assertEquals("a straight may not reach the two", 0, TileHandEvaluator.evaluateHand(tiles(11, 12, 13, 1, 2)));
	}

	@Test
	public void selectionMustBeatTheLastPlay() {
		assertTrue(TileHandEvaluator.canBeatHand(tiles(4, 17), tiles(5, 18)));
		assertFalse("lower pair", TileHandEvaluator.canBeatHand(tiles(5, 18), tiles(4, 17)));
		assertFalse("pair on a single", TileHandEvaluator.canBeatHand(tiles(4), tiles(5, 18)));
		// Code 1 is the ace and code 2 the two, so the two ranks higher.
		assertTrue("two over ace", TileHandEvaluator.canBeatHand(tiles(1), tiles(2)));
		// Five cards against six: straights compare only at equal length.
		assertFalse("straights of other lengths", TileHandEvaluator.canBeatHand(tiles(3, 4, 5, 6, 7), tiles(4, 5, 6, 7, 8, 9)));
		assertTrue("bomb on a straight", TileHandEvaluator.canBeatHand(tiles(3, 4, 5, 6, 7), tiles(6, 19, 32, 45)));
		assertTrue("rocket on a bomb", TileHandEvaluator.canBeatHand(tiles(6, 19, 32, 45), tiles(53, 54)));
		assertFalse("nothing beats the rocket", TileHandEvaluator.canBeatHand(tiles(53, 54), tiles(2, 15, 28, 41)));
	}
}
