import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Sheng Ji from the start, keys only, against the game stand-in: the hall's 升级, login, its zone,
 * room and the table list's quick start, which seats the player at a Sheng Ji table; the greeting
 * answered, raise hand, the deal, trump called when a level card is held, the bottom buried by the
 * declarer (7 cards are not enough), two cards refused by the table's play check, plays that
 * follow, the robots' plays shown, the scores, and back to the list.
 */
public class ShengJiTableTest {

	/** Toggles hand card index: fire twice finds the cursor, then right to the card and fire. */
	static void toggle(int index) throws InterruptedException {
		ByteFlags[] hand = RoundState.hand;
		boolean[] was = new boolean[hand.length];
		for (int i = 0; i < hand.length; i++)
			was[i] = hand[i].enabled;
		// The first fire toggles the card under the hidden cursor. The changed flag gives the
		// cursor's index, and the second fire undoes it.
		Emu.keys(-5);
		CardTables.until("cursor found", () -> !java.util.Arrays.equals(was, enabled(hand)));
		int cursor = 0;
		while (hand[cursor].enabled == was[cursor])
			cursor++;
		Emu.keys(-5);
		CardTables.until("cursor back", () -> java.util.Arrays.equals(was, enabled(hand)));
		// Shortest way round the hand. Example: n 25, cursor 3, index 1 gives right 23, so min(23,
		// 2) makes two steps left.
		int n = hand.length, right = (index - cursor + n) % n;
		for (int i = 0; i < Math.min(right, n - right); i++)
			Emu.keys(right <= n - right ? -4 : -3);
		Emu.keys(-5);
		CardTables.until("card picked", () -> hand[index].enabled != was[index]);
	}

	static boolean[] enabled(ByteFlags[] hand) {
		boolean[] on = new boolean[hand.length];
		for (int i = 0; i < hand.length; i++)
			on[i] = hand[i].enabled;
		return on;
	}

	static int code(ByteFlags card) {
		// valueC in the high four bits and valueD in the low four, the form the server's trick
		// entries use.
		return card.valueC << 4 | card.valueD;
	}

	@Test
	public void aRoundFromTheHall() throws Exception {
		RoundState t = (RoundState) Emu.toTable(48, "升级", "10001", "123456", true);
		GameStub.Table stub = CardTables.table(10001);
		TableGame.ShengJi round = (TableGame.ShengJi) stub.game;
		int me = CardTables.seat(stub, 10001);
		CardTables.until("greeting answered", () -> RoundState.ready);
		Emu.keys(-7);
		CardTables.until("25 cards dealt", () -> t.state == 1 && RoundState.hand != null && RoundState.hand.length == 25);
		// One frame, so the callable suits are shown before they are read.
		Thread.sleep(300);
		if (t.slotEnabled[0] || t.slotEnabled[1] || t.slotEnabled[2] || t.slotEnabled[3] || t.slotEnabled[4]) {
			Emu.keys(-4, -5); // to a suit that may be called, and call it
			CardTables.until("trump called and shown", () -> round.callSeat == me && t.flagSeat == 1 && RoundState.seatHands[1] != null);
		}
		Thread.sleep(5000); // calling closes when the table's countdown runs out
		CardTables.until("the bottom cards", () -> t.state >= 2);
		if (t.ownSeat == 1) {
			// The declarer holds the 25 dealt cards plus the 8 bottom cards: 33.
			assertEquals(33, RoundState.hand.length);
			for (int i = 0; i < 7; i++)
				toggle(i);
			Thread.sleep(300); // a frame: the soft keys follow the selection
			assertNull("7 cards are no bottom", t.rightSoftLabel);
			toggle(7);
			CardTables.until("8 cards: the bottom", () -> "扣底".equals(t.rightSoftLabel));
			Emu.keys(-7);
			CardTables.until("bottom buried", () -> round.state == 3 && RoundState.hand.length == 25);
		}
		boolean refused = false;
		for (int turns = 0; turns < 3; turns++) {
			CardTables.until("my turn", () -> t.state == 3 && t.phase == 1 && t.currentSeat < 4);
			ByteFlags[] hand = RoundState.hand, lead = t.currentSeat == 1 ? null : RoundState.seatHands[t.currentSeat];
			if (lead != null)
				assertEquals("the lead, shown", round.trick[round.leader][0], code(lead[0]));
			int other = 1;
			// The first card whose kind (valueA) differs from card 0. Two kinds together make no
			// valid play.
			while (other < hand.length && hand[other].valueA == hand[0].valueA)
				other++;
			if (!refused && other < hand.length) {
				toggle(0);
				toggle(other);
				CardTables.until("two cards of two kinds: no play", () -> t.rightSoftLabel == null);
				toggle(0);
				toggle(other);
				refused = true;
			}
			int pick = 0;
			// Scans down so the lowest index of the lead's kind wins; with no lead, or none of its
			// kind, card 0 is played.
			for (int i = hand.length - 1; i >= 0; i--)
				if (lead != null && hand[i].valueA == lead[0].valueA)
					pick = i;
			toggle(pick);
			CardTables.until("a play", () -> "出牌".equals(t.rightSoftLabel));
			int left = hand.length;
			Emu.keys(-7);
			CardTables.until("play sent", () -> round.hands[me].size() == left - 1 && RoundState.hand.length == left - 1);
		}
		assertTrue(refused);
		Emu.keys('9'); // auto play: the server plays the turns the table gives up, the hand follows
		while (!t.rankingOpen) {
			int left = round.hands[me].size();
			CardTables.until("played for me", () -> round.hands[me].size() < left && RoundState.hand.length == left - 1
					|| t.rankingOpen);
		}
		assertTrue("the last trick, shown", t.seatPlays[0] != null && t.seatPlays[2] != null && t.seatPlays[3] != null);
		assertEquals("阿甲", t.scoreRows[1][1]);
		assertEquals("the defenders' points", round.points, t.turnCount);
		Emu.keys(-6, '8');
		// A quick-start table returns to the zone list (102), not the table list.
		Emu.waitScreen(102); // a table taken by quick start is left to the zone list
	}
}
