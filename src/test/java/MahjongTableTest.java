import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mahjong from the start, keys only, against the game stand-in: the hall's 麻将, login, its zone,
 * room and table; the table's info, raise hand, the deal, discards (a second one out of turn is
 * refused by the table), the robots' discards shown, claims offered and given up, the drawn game's
 * result, and back to the table list.
 */
public class MahjongTableTest {

	@Test
	public void aRoundFromTheHall() throws Exception {
		CardTableScreen t = (CardTableScreen) Emu.toTable(15, "麻将", "10001", "123456");
		GameStub.Table stub = CardTables.table(10001);
		TableGame.Mahjong round = (TableGame.Mahjong) stub.game;
		int me = CardTables.seat(stub, 10001);
		CardTables.until("the table's info", () -> t.infoLoaded);
		Emu.keys(-7);
		CardTables.until("13 tiles dealt", () -> t.handCards.size() >= 13);
		boolean refused = false;
		while (!CardTableScreen.showingResult) {
			// Either it is my turn (defaultLevel 1 with 14 tiles), a claim is offered, or the
			// result shows.
			CardTables.until("my turn, a claim or the result", () -> GameTable.defaultLevel == 1 && t.handCards.size() == 14
					|| t.inSelection && t.rightSoftLabel != null || CardTableScreen.showingResult);
			if (t.inSelection) {
				Emu.keys(-7); // give up the claim
			} else if (!CardTableScreen.showingResult) {
				int tile = ((Integer) t.handCards.elementAt(t.selectedIndex)).intValue(), shown = t.playedCards[1].size();
				Emu.key(-5);
				if (!refused) {
					// A second fire right after the first lands on a robot's turn; the table
					// refuses it, so the hand stays at 13.
					Emu.key(-5); // at once again: a robot's turn now
					refused = true;
				}
				// The server's hand and the shown hand must both be 13, with the tile last in my
				// discard row (1).
				CardTables.until("discard sent and shown", () -> round.hands[me].size() == 13 && t.handCards.size() == 13
						&& t.playedCards[1].size() == shown + 1 && ((Integer) t.playedCards[1].lastElement()).intValue() == tile);
			}
		}
		assertTrue(refused);
		// Rows 0 and 2 hold the robots' discards.
		assertTrue("the robots' discards shown", t.playedCards[0].size() + t.playedCards[2].size() > 0);
		assertEquals("荒牌", t.wildLabel); // the wall ran out
		Emu.keys(-6, '8');
		Emu.waitScreen(104);
	}
}
