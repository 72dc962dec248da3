import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * MoveValidator: the follow-suit rule for one- and two-card plays; and Sheng Ji's RoundState, whose
 * check of the selected cards follows a pair or tractor led by another seat.
 */
public class FollowSuitRuleTest {

	/**
	 * Each pair of numbers fills one card's x and y.
	 */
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
		// The play comes first, then the lead, then the cards held. Suit 1 is held, so a suit 2
		// card may not follow a suit 1 lead.
		assertFalse(v.isValidMove(hand(2, 3), hand(1, 12), held, hand()));
		assertTrue(v.isValidMove(hand(1, 9), hand(1, 12), held, hand()));
		// void in the led suit: anything goes
		assertTrue(v.isValidMove(hand(2, 3), hand(3, 12), held, hand()));
	}

	@Test
	public void pairLedMustBeAnsweredWithTheHeldPair() {
		MoveValidator v = new MoveValidator();
		CardHand held = hand(1, 5, 1, 5, 1, 9, 2, 3);
		// The held pair (1,5 1,5) must answer the led pair, not 1,9 with 1,5.
		assertFalse(v.isValidMove(hand(1, 9, 1, 5), hand(1, 7, 1, 7), held, hand()));
		assertTrue(v.isValidMove(hand(1, 5, 1, 5), hand(1, 7, 1, 7), held, hand()));
		// a lead of another size than the play is refused
		assertFalse(v.isValidMove(hand(1, 5), hand(1, 7, 1, 7), held, hand()));
		// an unmatched pair may not open
		assertFalse(v.isValidMove(hand(1, 5, 1, 9), hand(), held, hand()));
	}

	/** Sheng Ji cards, suit << 4 | rank, picked or not, valued and sorted by the table. */
	private static ByteFlags[] cards(RoundState t, boolean picked, int... codes) {
		ByteFlags[] c = new ByteFlags[codes.length];
		for (int i = 0; i < codes.length; i++) {
			c[i] = new ByteFlags();
			// The high nibble goes to valueC and the low one to valueD: 0x25 gives 2 and 5.
			c[i].valueC = (byte) (codes[i] >> 4);
			c[i].valueD = (byte) (codes[i] & 15);
			c[i].enabled = picked;
		}
		return t.applyValues(t.cardValues, c);
	}

	@Test(timeout = 20000)
	public void shengJiTractorLedIsFollowedWithTheHeldTractor() throws Exception {
		Emu.start(); // a table is built on the running app's canvas
		RoundState t = new RoundState(Main.midlet.canvas);
		for (int s = 1; s <= 4; s++)
			for (int r = 1; r <= 13; r++)
				t.cardValues[s][r] = new int[] { r, s }; // no trumps: suit s is class s
		// calledThisRound is private. Its value after updatePlay is the verdict on the picked
		// cards.
		java.lang.reflect.Field playable = RoundState.class.getDeclaredField("calledThisRound");
		playable.setAccessible(true);
		// the right-hand seat leads 5566 of suit 2, a tractor of two pairs; 7788 of it picked
		t.currentSeat = 0;
		t.stateTable[0][0] = new int[] { 4, 0, 0, 2 };
		t.updatePlay(cards(t, false, 0x25, 0x25, 0x26, 0x26),
				t.appendCards(cards(t, true, 0x27, 0x27, 0x28, 0x28), cards(t, false, 0x23, 0x2d, 0x19)));
		assertTrue("the held tractor follows", playable.getBoolean(t));
		// it leads a pair of 5s: holding 99, two odd cards of the suit are refused
		t.stateTable[0][0] = new int[] { 2, 0, 0, 1 };
		t.updatePlay(cards(t, false, 0x25, 0x25),
				t.appendCards(cards(t, true, 0x23, 0x2d), cards(t, false, 0x29, 0x29, 0x19)));
		assertFalse("the held pair must follow", playable.getBoolean(t));
	}
}
