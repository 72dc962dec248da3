import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Gong Zhu from the start, keys only, against the game stand-in: the hall's 拱猪, login, its zone,
 * room and table; raise hand, the deal, a showable card shown (or none), two odd cards refused by
 * MoveValidator with the table's message, plays that follow suit, the robots' plays shown, the
 * points, and back to the table list.
 */
public class GongZhuTableTest {

	static void pick(CardTableScreen2 t, int index) throws InterruptedException {
		for (int i = t.cursor; i != index; i = (i + 1) % t.hand.getSize())
			Emu.keys(-4);
		Point2 card = t.hand.getCard(index);
		boolean was = card.visible;
		Emu.keys(-5);
		CardTables.until("card picked", () -> t.cursor == index && card.visible != was);
	}

	@Test
	public void aRoundFromTheHall() throws Exception {
		CardTableScreen2 t = (CardTableScreen2) Emu.toTable(10, "拱猪", "10001", "123456");
		GameStub.Table stub = CardTables.table(10001);
		TableGame.GongZhu round = (TableGame.GongZhu) stub.game;
		int me = CardTables.seat(stub, 10001);
		CardTables.until("举手 offered", () -> AppUtils2.labelRaiseHand.equals(GameScreen2.rightSoftLabel));
		Emu.keys(-7);
		CardTables.until("13 cards dealt, showing open", () -> t.hand.getSize() == 13 && t.phase == 1);
		assertTrue("the show panel drawn", t.autoPlaying);
		int shown = 4; // the show panel: four cards, 不亮; below them 亮牌 (9)
		for (int c = 0; c < 4; c++)
			if (t.sellFlags[0][c])
				shown = c;
		for (int i = 0; i < shown; i++)
			Emu.keys(-4);
		Emu.keys(-5);
		if (shown < 4) {
			assertTrue(t.hand.getCard(t.sellSlots[0][shown]).visible);
			for (int i = shown; i < 9; i++)
				Emu.keys(-4);
			Emu.keys(-5);
		}
		CardTables.until("showing over", () -> round.shown[me] && t.phase == 2);

		boolean refused = false;
		while (!t.helpOpen) {
			CardTables.until("my turn or the points", () -> t.round == 1 && t.awaitingTurn || t.helpOpen);
			if (t.helpOpen)
				break;
			CardHand lead = t.playedSets[t.seatIndex];
			if (round.plays > 0)
				assertEquals("the lead, shown", round.trick[round.leader][0], CardHand.encodeCard(lead.getCard(0)));
			int left = t.hand.getSize();
			if (!refused && left > 1 && (t.hand.getCard(0).x != t.hand.getCard(1).x || t.hand.getCard(0).y != t.hand.getCard(1).y)) {
				pick(t, 0);
				pick(t, 1);
				Emu.keys(-7);
				CardTables.until("refused with a message", () -> GameScreen2.popups.size() == 1);
				assertEquals("选择牌有误", ((SidePanel) GameScreen2.popups.elementAt(0)).lines[0]);
				assertEquals(left, round.hands[me].size());
				Emu.keys(-6);
				pick(t, 0);
				pick(t, 1);
				refused = true;
			}
			int card = -1; // the led suit and no shown card if it can (MoveValidator holds a shown card back)
			for (int pass = 0; pass < 3 && card < 0; pass++)
				for (int i = 0; i < left && card < 0; i++) {
					Point2 c = t.hand.getCard(i);
					boolean shownCard = false;
					for (int j = 0; j < t.selections[1].getSize(); j++)
						shownCard |= c.x == t.selections[1].getCard(j).x && c.y == t.selections[1].getCard(j).y;
					if ((pass == 2 || lead.getSize() == 0 || c.x == lead.getCard(0).x) && (pass > 0 || !shownCard))
						card = i;
				}
			pick(t, card);
			Emu.keys(-7);
			CardTables.until("play sent and shown", () -> round.hands[me].size() == left - 1 && t.hand.getSize() == left - 1);
		}
		assertTrue(refused);
		assertTrue("the last trick, shown", t.playedSets[0].getSize() * t.playedSets[2].getSize() * t.playedSets[3].getSize() > 0);
		assertEquals("阿甲", t.infoRows[1][1]);
		// while the points show, the left soft key is off: 继续 closes them, then the menu takes 8.离开游戏
		CardTables.until("继续 offered", () -> AppUtils2.labelContinue.equals(GameScreen2.rightSoftLabel));
		Emu.keys(-7, -6, '8');
		Emu.waitScreen(104);
	}
}
