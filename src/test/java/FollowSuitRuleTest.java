import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** MoveValidator: the follow-suit rule for one- and two-card plays. */
public class FollowSuitRuleTest {

	private static CardHand hand(int... xy) {
		CardHand h = new CardHand();
		for (int i = 0; i < xy.length; i += 2) {
			Point2 p = new Point2();
			p.x = xy[i];
			p.y = xy[i + 1];
			h.addCard(p);
		}
		return h;
	}

	@Test
	public void singleMustFollowTheLedSuitWhenHeld() {
		MoveValidator v = new MoveValidator();
		CardHand held = hand(1, 5, 1, 9, 2, 3);
		assertFalse(v.isValidMove(hand(2, 3), hand(1, 12), held, hand()));
		assertTrue(v.isValidMove(hand(1, 9), hand(1, 12), held, hand()));
		// void in the led suit: anything goes
		assertTrue(v.isValidMove(hand(2, 3), hand(3, 12), held, hand()));
	}

	@Test
	public void pairLedMustBeAnsweredWithTheHeldPair() {
		MoveValidator v = new MoveValidator();
		CardHand held = hand(1, 5, 1, 5, 1, 9, 2, 3);
		assertFalse(v.isValidMove(hand(1, 9, 1, 5), hand(1, 7, 1, 7), held, hand()));
		assertTrue(v.isValidMove(hand(1, 5, 1, 5), hand(1, 7, 1, 7), held, hand()));
		// a lead of another size than the play is refused
		assertFalse(v.isValidMove(hand(1, 5), hand(1, 7, 1, 7), held, hand()));
		// an unmatched pair may not open
		assertFalse(v.isValidMove(hand(1, 5, 1, 9), hand(), held, hand()));
	}
}
