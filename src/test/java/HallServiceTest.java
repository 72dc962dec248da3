import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hall service as the program drives it, against the hall stand-in: Main started, so
 * GameCanvas.run starts HttpCommunicator and the hall screen calls AppConfig.refresh, whose
 * RequestSender posts Protocol's requests to the JAD's Hall-Url.
 */
public class HallServiceTest {

	static GameScreen3 game;
	static AppConfig hall;

	@BeforeClass
	public static void start() throws Exception {
		Emu.start();
		game = Main.midlet.canvas;
		// Eight entries are expected: the seven games and one type-1003 entry.
		for (int i = 0; i < 200 && (category(0) == null || category(0).gameItems.size() < 8); i++)
			Thread.sleep(50); // the hall screen's refresh brings the catalogue
		hall = game.getNetworkLayer();
		// Waits up to 5 s for isReady to turn false.
		for (int i = 0; i < 100 && hall.isReady(); i++)
			Thread.sleep(50);
	}

	static GameCategory category(int id) {
		for (int i = 0; game.items != null && i < game.items.size(); i++)
			if (((GameCategory) game.items.elementAt(i)).categoryId == id)
				return (GameCategory) game.items.elementAt(i);
		return null;
	}

	@Test
	public void catalogueEndsInCategoriesWithTheSevenGamesAndTheirIcons() throws Exception {
		Vector games = category(0).gameItems;
		int[] ids = { 9, 8, 69, 15, 10, 48, 27 };
		// The seven games and, last, an entry whose id names a category holding the same seven.
		assertEquals(ids.length + 1, games.size());
		for (int i = 0; i < ids.length; i++) {
			GameItem item = (GameItem) games.elementAt(i);
			assertEquals(ids[i], item.id);
			assertEquals(0, item.type);
			assertEquals(HallStub.NAMES[i], item.label);
			assertTrue(item.url.startsWith("http://"));
		}
		GameItem rank = (GameItem) games.elementAt(ids.length);
		assertEquals(1003, rank.type);
		assertEquals(ids.length, category(rank.id).gameItems.size());
		GameItem last = (GameItem) category(rank.id).gameItems.lastElement();
		// Icons arrive after the list, so the last one is awaited for up to 10 s.
		for (int i = 0; i < 200 && last.icon == null; i++)
			Thread.sleep(50);
		assertNotNull(last.icon);
	}

	@Test
	public void serverListGivesTheGameServerAddress() {
		hall.requestLogout(); // as Connection does once connected: start from the first server
		assertFalse(hall.isReady());
		assertEquals("127.0.0.1:18600", hall.getName());
		assertTrue(hall.isReady()); // every listed server tried: Connection gives up
		hall.requestLogout();
		assertEquals("127.0.0.1:18600", hall.getName());
		assertTrue(Protocol.getEntries()[0].updated); // the hall's newer version of entry 5
	}

	@Test
	public void systemMessageReachesTheQueueAndIsReleasedToHistory() throws Exception {
		for (int i = 0; i < 200 && MessageQueue2.historyCount == 0; i++)
			Thread.sleep(50); // GameScreen2 releases it after its delay (3 s)
		GameInfo message = game.getHelper().restoreFromHistory();
		assertEquals(HallStub.MESSAGE, message.content);
		assertEquals(3, message.delaySecond);
		assertEquals(0, game.getHelper().getQueueSize());
	}

	@Test
	public void shortOrMalformedReplyIsRefused() throws Exception {
		final byte[][] got = new byte[1][];
		// Request 5 is posted to the hall's URL; the listener keeps the reply body.
		Chat job = new Chat((short) 5, AppConfig.serverUrl, hall.getProtocol().buildRequestCode5(), new ItemMoveListener() {
			public void notifySwap(Chat src, Chat des) {
				got[0] = des.getBody();
			}
			public boolean canSwap(Chat src, Chat des, int movePos) {
				return true;
			}
			public void notifyMove(Chat src, Chat des) {
			}
		});
		job.setMethod("POST");
		game.getMenu().enqueue(job);
		for (int i = 0; i < 200 && got[0] == null; i++)
			Thread.sleep(50);
		Vector before = game.items;
		Chat reply = new Chat(null, null, null);
		// Prefixes of length 0, 11, 22 and so on, each shorter than the reply. No partial reply
		// may replace game.items.
		for (int n = 0; n < got[0].length - 1; n += 11) { // cut before its last byte
			reply.setBody(Arrays.copyOf(got[0], n));
			hall.notifySwap(job, reply);
			assertSame(before, game.items);
		}
		byte[] bad = got[0].clone();
		// A changed first byte must be refused as well.
		bad[0] = 7;
		reply.setBody(bad);
		hall.notifySwap(job, reply);
		assertSame(before, game.items);
		// The whole reply is accepted and installs a new Vector.
		reply.setBody(got[0]);
		hall.notifySwap(job, reply);
		assertNotSame(before, game.items);
	}
}
