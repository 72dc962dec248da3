import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** CardHand2.classify and canPlay as CardGameScreen checks the raised cards of the hand. */
public class BigTwoPlayRulesTest {

	@BeforeClass
	public static void device() {
		Emu.device(); // canPlay reads CardGameScreen's statics
	}

	// Card codes: suit blocks of 13 (1 = ace, 13 = king)
	private static int[] classify(int... codes) {
		// classify always gets five Card slots. Slots past codes.length stay as new Cards with no
		// setCard, and the count passed says how many are real.
		Card[] cards = new Card[5];
		for (int i = 0; i < 5; i++) {
			cards[i] = new Card();
			if (i < codes.length)
				cards[i].setCard((byte) codes[i]);
		}
		return CardHand2.classify(cards, (short) codes.length);
	}

	/** Deals the hand and raises the cards at the given codes, as the cursor key does. */
	private static void raise(int[] hand, int... raised) {
		// raise only ever sets faceUp. Lowering the cards an earlier call raised rests on this
		// constructor call.
		new CardHand2();
		for (int i = 0; i < hand.length; i++) {
			CardHand2.deck[i].setCard((byte) hand[i]);
			for (int j = 0; j < raised.length; j++)
				if (raised[j] == hand[i])
					CardHand2.deck[i].faceUp = true;
		}
	}

	@Test
	public void fiveCardPlaysAreClassified() {
		// 17 is the 4 and 19 is the 6 of the second suit block, so the five cards run 3 to 7
		// across suits.
		assertEquals(4, classify(3, 17, 5, 19, 7)[0]); // straight
		// 3, 4, 5, 6, 7 with 20 as the 7: the height is 7.
		assertEquals(7, classify(3, 17, 5, 19, 20)[2]); // height of the straight is its top card
		assertEquals(5, classify(3, 5, 8, 10, 12)[0]); // flush
		// 3, 16 and 29 are three 3s; 4 and 17 are two 4s.
		assertEquals(6, classify(3, 16, 29, 4, 17)[0]); // full house
		assertEquals(8, classify(3, 4, 5, 6, 7)[0]); // straight flush
		assertNull("two pairs and a single", classify(3, 16, 4, 17, 9));
		assertEquals(15, classify(2, 15)[2]); // a pair of twos is the highest pair
	}

	@Test
	public void raisedCardsMustBeatTheTrick() {
		// The hand holds a pair of 6s (6, 19), a pair of 4s (4, 17), three 9s (9, 22, 35) and
		// three 2s (2, 15, 28).
		int[] hand = { 3, 6, 19, 4, 17, 9, 22, 35, 12, 1, 2, 15, 28 };
		raise(hand, 6, 19);
		assertTrue("pair of sixes on fives", CardHand2.canPlay(false, false, 2, 2, 5, 4));
		raise(hand, 4, 17);
		assertFalse("pair of fours on fives", CardHand2.canPlay(false, false, 2, 2, 5, 4));
		raise(hand, 9);
		assertFalse("single on a pair", CardHand2.canPlay(false, false, 2, 2, 5, 4));
		// Three 9s and the pair of 4s make the full house.
		raise(hand, 9, 22, 35, 4, 17);
		assertTrue("full house on a straight", CardHand2.canPlay(false, false, 5, 4, 7, 2));
		raise(hand, 6, 19);
		assertFalse("the first play must hold the three of the first suit", CardHand2.canPlay(true, true, 0, 0, 0, 0));
		raise(hand, 3, 6, 19);
		assertFalse("three cards that are no triple", CardHand2.canPlay(true, true, 0, 0, 0, 0));
		raise(hand, 3);
		assertTrue(CardHand2.canPlay(true, true, 0, 0, 0, 0));
	}

	@Test
	public void nextPlayerOnOneCardGetsOnlyTheHighestSingle() {
		int[] hand = { 3, 6, 19, 4, 17, 9, 22, 35, 12, 1, 2, 15, 28 };
		// The next player holds one card. The count is set back to 0 at the end so later tests see
		// the default.
		CardGameScreen.cardCounts[0] = 1;
		raise(hand, 1);
		assertFalse(CardHand2.canPlay(true, false, 0, 0, 0, 0));
		// 28, a two, is accepted where the ace was refused.
		raise(hand, 28);
		assertTrue(CardHand2.canPlay(true, false, 0, 0, 0, 0));
		CardGameScreen.cardCounts[0] = 0;
	}
}
