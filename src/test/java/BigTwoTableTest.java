import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Big Two from the start, keys only, against the game stand-in: the hall's 锄大地, login, its zone,
 * room and table; raise hand, the deal, a card raised and lowered by a tap, two cards on a single refused by CardHand2.canPlay, a pass,
 * plays that beat or lead, the robots' plays shown, the result, and back to the table list.
 */
public class BigTwoTableTest {

	static void raise(CardGameScreen t, int index) throws InterruptedException {
		// Steps with key -4 from the current selection, wrapping at the hand's size, until index
		// is selected.
		for (int i = t.selectedIndex; i != index; i = (i + 1) % CardGameScreen.cardCounts[1])
			Emu.keys(-4);
		// faceUp is read first so the wait below catches a toggle in either direction.
		boolean was = CardHand2.deck[index].faceUp;
		Emu.keys(-5);
		CardTables.until("card raised", () -> t.selectedIndex == index && CardHand2.deck[index].faceUp != was);
	}

	/** A tap on the first card's left edge, where the hand begins, raises or lowers it as Fire does. */
	static void tapFirstCard(CardGameScreen t, boolean up) throws Exception {
		// cursorX and cardY are private, so they are read by reflection.
		java.lang.reflect.Field x = CardGameScreen.class.getDeclaredField("cursorX"), y = CardGameScreen.class.getDeclaredField("cardY");
		x.setAccessible(true);
		y.setAccessible(true);
		// cursorX stays 0 until the hand is painted. A tap before that would miss the card.
		CardTables.until("the hand painted", () -> { try { return x.getInt(t) > 0; } catch (Exception e) { return false; } });
		// One pixel below cardY lands inside the card's top edge.
		Emu.tap(x.getInt(t), y.getInt(t) + 1);
		CardTables.until("card tapped", () -> t.selectedIndex == 0 && CardHand2.deck[0].faceUp == up);
	}

	@Test
	public void aRoundFromTheHall() throws Exception {
		CardGameScreen t = (CardGameScreen) Emu.toTable(9, "锄大地", "10001", "123456");
		GameStub.Table stub = CardTables.table(10001);
		TableGame.BigTwo round = (TableGame.BigTwo) stub.game;
		int me = CardTables.seat(stub, 10001);
		Emu.keys(-7);
		// The cardId check on the last slot ensures the thirteenth card has arrived, not just the
		// count.
		CardTables.until("13 cards dealt", () -> CardGameScreen.cardCounts[1] == 13 && CardHand2.deck[12].cardId > 0);
		tapFirstCard(t, true);
		tapFirstCard(t, false);
		boolean refused = false, passed = false;
		while (!t.recordView) {
			CardTables.until("my turn or the result", () -> t.pendingAction == 1 || t.recordView);
			if (t.recordView)
				break;
			int pick = CardHand2.findHighest();
			if (t.isLeading) {
				// The lowest card is only led while the next player holds more than one card.
				// Otherwise findHighest's pick stays, as the rules test requires.
				for (int i = 0; i < CardGameScreen.cardCounts[1] && CardGameScreen.cardCounts[0] > 1; i++)
					if (t.hasBomb ? CardHand2.deck[i].cardId == 3 : CardHand2.deck[i].points < CardHand2.deck[pick].points)
						pick = i;
			} else {
				// The first card of the play to beat appears in the slot for the seat that made
				// it.
				assertEquals("the play to beat, shown", round.last[0], t.slots[MatchSlots.directionFor(round.lastSeat)][0].cardId);
				if (!refused) {
					raise(t, 0);
					raise(t, 1);
					assertFalse("two cards on a single", t.canMerge);
					// Raising cards 0 and 1 a second time lowers them, so the hand is back as it
					// was.
					raise(t, 0);
					raise(t, 1);
					refused = true;
				}
				// Passes once, when the screen allows it, then waits for the next turn.
				if (!passed && t.canDiscard) {
					Emu.keys(-7);
					passed = true;
					continue;
				}
			}
			raise(t, pick);
			boolean plays = t.canMerge;
			int left = round.hands[me].size();
			assertTrue("a lead is always possible", plays || !t.isLeading);
			Emu.keys(-7);
			if (plays)
				CardTables.until("play sent and shown", () -> round.hands[me].size() == left - 1
						&& CardGameScreen.cardCounts[1] == left - 1);
		}
		assertTrue(refused && passed);
		assertEquals(t.infoRows[1][1], "阿甲");
		// Menu entry 8 leaves the table for the table list (screen 104).
		Emu.keys(-6, '8');
		Emu.waitScreen(104);
	}
}
