import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * Dou Dizhu from the start, keys only, against the game stand-in: hall, login, zone, room, table;
 * raise hand, the deal, no bid (a robot takes the bid and the bottom cards), a play of two ranks
 * refused by TileHandEvaluator, a pass, a single that beats the landlord's, the free leads to the
 * end, the result, and back to the table list.
 */
public class DouDizhuTableTest {

	static void pick(int index) throws InterruptedException {
		for (int i = TileHand.selectedIndex; i != index; i = (i + 1) % TileHand.cards.size())
			Emu.keys(-4);
		Tile card = (Tile) TileHand.cards.elementAt(index);
		boolean was = card.selected;
		Emu.keys(-5);
		CardTables.until("card picked", () -> TileHand.selectedIndex == index && card.selected != was);
	}

	@Test
	public void aRoundFromTheHall() throws Exception {
		GameScreen t = (GameScreen) Emu.toTable(69, "一区", "10001", "123456");
		// A new mutable image starts white, so a non-white pixel at (120, 100) means the table
		// painted there.
		javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(240, 320); // white
		t.drawBody(shot.getGraphics());
		int[] pixel = new int[1];
		shot.getRGB(pixel, 0, 1, 120, 100, 1, 1);
		assertNotEquals("the table paints its background over what was shown", 0xffffff, pixel[0] & 0xffffff);
		GameStub.Table stub = CardTables.table(10001);
		int me = CardTables.seat(stub, 10001);
		Emu.keys(-7);
		CardTables.until("17 cards dealt", () -> TileHand.cards.size() == 17);
		// Fire is pressed whenever bidding is open, for at most 200 rounds.
		for (int i = 0; i < 200 && t.turnSeat > 2; i++)
			if (GameScreen.callPhase)
				Emu.keys(-5); // the selector starts on no bid
			else
				Thread.sleep(50);
		int landlord = t.turnSeat;
		// Seat 1 is this player's own, so the landlord is a robot.
		assertNotEquals(1, landlord); // a robot bid and took the bottom cards
		assertEquals(stub.bottom[2], GameScreen.lastPlays[2].id);
		CardTables.until("the landlord led", () -> GameScreen.leadSeat == 1);
		// 17 dealt and 3 bottom cards make 20, less the one card led.
		assertEquals(20 - 1, GameScreen.slotFlags[landlord]);
		Vector lead = GameScreen.playedCards[GameScreen.currentSlot];
		assertEquals(1, lead.size());
		int one = 0, other = 1; // two ranks, not the two jokers (a rocket beats anything)
		// Ranks above 13 are the jokers and are skipped.
		while (((Tile) TileHand.cards.elementAt(one)).rank > 13)
			one++;
		while (other == one || ((Tile) TileHand.cards.elementAt(other)).rank == ((Tile) TileHand.cards.elementAt(one)).rank)
			other++;
		pick(one);
		pick(other);
		Emu.keys('3');
		CardTables.until("two ranks on a single: refused", () -> GameScreen2.flashActive);
		assertEquals(17, stub.hands[me].size());
		// Picking both again lowers them before the pass.
		pick(one);
		pick(other);
		Emu.keys(-7); // pass: the landlord leads again only after it
		// The landlord's hand falls to 18 after its second lead.
		CardTables.until("the landlord led again", () -> stub.hands[stub.landlord].size() == 18
				&& GameScreen.slotFlags[landlord] == 18 && GameScreen.leadSeat == 1);
		Vector beaten = GameScreen.playedCards[GameScreen.currentSlot];
		int higher = 0;
		Vector single = new Vector();
		// Takes the first card in hand order that beats the lead.
		do {
			single.removeAllElements();
			single.addElement(TileHand.cards.elementAt(higher++));
		} while (!TileHandEvaluator.canBeatHand(beaten, single));
		pick(higher - 1);
		Emu.keys(-7);
		CardTables.until("play relayed", () -> stub.hands[me].size() == 16 && GameScreen.slotFlags[1] == 16);
		while (!GameScreen.gameEnded) { // robots never follow: free leads to the end
			CardTables.until("my lead", () -> GameScreen.leadSeat == 1 || GameScreen.gameEnded);
			if (!GameScreen.gameEnded) {
				pick(0);
				Emu.keys(-7);
			}
		}
		// The result puts a positive score in the seat's third column.
		CardTables.until("result", () -> t.seatInfo[me][2] != null && Integer.parseInt(t.seatInfo[me][2]) > 0);
		Emu.keys(-6, '8');
		Emu.waitScreen(104);
	}
}
