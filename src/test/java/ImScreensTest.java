import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The IM screens as a user reaches them from the start (Main in the emulator, the IM stand-in up):
 * the IM login (101) refuses an empty number itself; once logged in, the buddy list (107) holds
 * the contacts, the friends online in the first group, and a group opens on '0'; fire on the echo contact opens the chat window (113),
 * where an emoji picked in the overlay (110) and a line typed in the message editor are sent and
 * their echoes come back into the open chat;
 * the toolbar's history (114) shows the contact's messages, its right soft key returns to the
 * chat and back returns to the list; the list's menu opens a contact's details, and its right
 * soft key goes back to the hall (108); back on the list, the menu removes a friend, which the
 * search by number adds again, and sets the own status away and back, which a friend logged in
 * on the stand-in receives.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImScreensTest {

	static GameCanvas canvas;
	/**
	 * Set once the IM login shows and reused by every later test.
	 */
	static GameController im;

	@Test
	public void a_loginFormRefusesAnEmptyNumber() throws Exception {
		canvas = (GameCanvas) Emu.start();
		Emu.waitScreen(100);
		// down twice leaves the game login's text fields, which take '#' themselves
		Emu.keys(-2, -2, '#', '1');
		Emu.waitScreen(101);
		im = Main.midlet.canvas.getMapView();
		// The right soft key with an empty number is refused on the phone: no request goes out, so
		// the engine never becomes ready.
		Emu.keys(-7);
		assertEquals(0, LoginForm.state);
		assertFalse(im.engine.connectivity.isReady());
	}

	@Test
	public void b_buddyListHoldsTheContactsAndOpensAGroup() throws Exception {
		// the number field takes digits; in the password field one '#' a step: abc, ABC, 123
		Emu.keys('1', '0', '0', '0', '1', -2, '#', '#', '1', '2', '3', '4', '5', '6', -7);
		Emu.waitScreen(107);
		assertTrue(Main.midlet.canvas.getScore().inRoom);
		BuddyListView list = im.engine.messageLog;
		// The contacts arrive from the server after the list shows, so poll for 10000 for up to 5
		// s.
		for (int i = 0; i < 100 && list.findItemByKey(new Long(10000)) == null; i++)
			Thread.sleep(50);
		assertNotNull(list.findItemByKey(new Long(10000)));
		// once the statuses are in, the first group holds the friends online: the echo contact
		MenuItem online = null;
		// Group 0 holds only the echo contact once the statuses are in; until then it may be
		// empty.
		for (int i = 0; i < 100 && (online = (MenuItem) list.items.elementAt(0)).children.size() != 1; i++)
			Thread.sleep(50);
		assertEquals(new Long(10000), ((MenuItem) online.children.elementAt(0)).data);
		// the second group holds every friend; '0' opens it under its row
		int rows = list.countVisibleItems();
		Emu.keys(-2, '0');
		// Opening the all-friends group adds its three friends as rows under it.
		assertEquals(rows + 3, list.countVisibleItems());
	}

	@Test
	public void c_chatSendsAnEmojiAndTypedTextAndTheEchoesComeBack() throws Exception {
		BuddyListView list = im.engine.messageLog;
		// Up to five steps down, until a contact row (state 0) with key 10000 is selected.
		for (int i = 0; i < 5 && (list.getSelectedState() != 0 || list.getSelectedKey() != 10000); i++)
			Emu.keys(-2);
		Emu.keys(-5);
		Emu.waitScreen(113);
		// up to the toolbar, fire on its first tool: the emoji overlay; fire takes the first emoji
		Emu.keys(-1, -5);
		Emu.waitScreen(110);
		Emu.keys(-5);
		Emu.waitScreen(113);
		// Both the sent message and its echo join the entries, hence the wait for two more.
		int entries = im.engine.connectivity.getEntries().size();
		Emu.keys(-2, -5);
		for (int i = 0; i < 100 && im.engine.connectivity.getEntries().size() < entries + 2; i++)
			Thread.sleep(50);
		MessageRecord echo = (MessageRecord) im.engine.connectivity.getEntries().lastElement();
		assertEquals("10000", echo.senderId);
		// the emoji went out as its marker, which the echo brings back
		assertTrue(echo.body.endsWith("回声:\n" + ChatPanel.replaceEmojiTokens(ChatPanel.emojiCodes[0])));
		// the open chat takes the echo: nothing is left waiting for the buddy list
		for (int i = 0; i < 100 && im.engine.connectivity.getPendingCount() > 0; i++)
			Thread.sleep(50);
		assertEquals(0, im.engine.connectivity.getPendingCount());
		// fire on the empty line opens the message editor, a system TextBox, whose send the chat window takes
		Emu.keys(-5);
		for (int i = 0; i < 100 && !(GameScreen2.displayHolder.getCurrent() instanceof TextBox); i++)
			Thread.sleep(50);
		((TextBox) GameScreen2.displayHolder.getCurrent()).setString("晚上好");
		entries = im.engine.connectivity.getEntries().size();
		Emu.command(GameController2.resources.sendLabel);
		for (int i = 0; i < 100 && im.engine.connectivity.getEntries().size() < entries + 2; i++)
			Thread.sleep(50);
		echo = (MessageRecord) im.engine.connectivity.getEntries().lastElement();
		assertEquals("10000", echo.senderId);
		assertTrue(echo.body.endsWith("回声:\n晚上好"));
		// the echo shows in the chat window, its newest message
		java.lang.reflect.Field records = ChatScreen2.class.getDeclaredField("records");
		records.setAccessible(true);
		for (int i = 0; i < 100 && im.engine.connectivity.getPendingCount() > 0; i++)
			Thread.sleep(50);
		assertEquals(echo.body, ((MessageRecord) ((java.util.Vector<?>) records.get(im.engine.fileTransfer)).elementAt(0)).body);
		assertEquals(canvas, GameScreen2.displayHolder.getCurrent());
	}

	@Test
	public void d_historyShowsTheMessagesAndReturnsToTheChat() throws Exception {
		// the toolbar's third tool opens the history of this contact
		Emu.keys(-1, -4, -4, -5);
		Emu.waitScreen(114);
		// the newest message shows, and the left soft key offers the older one (the message sent)
		assertEquals(GameController2.resources.previousLabel, im.engine.gameState.getSoftKeyLabels()[0]);
		Emu.keys(-7);
		Emu.waitScreen(113);
		Emu.keys(-7);
		Emu.waitScreen(107);
	}

	@Test
	public void e_menuShowsDetailsAndBackGoesToTheHall() throws Exception {
		// the echo contact is still selected; menu entry 1 asks the server for its details
		Emu.keys(-6, '1');
		Displayable shown = canvas;
		for (int i = 0; i < 100 && (shown = GameScreen2.displayHolder.getCurrent()) == canvas; i++)
			Thread.sleep(50);
		assertEquals(GameController2.resources.detailTitle, shown.getTitle());
		// The details screen is not the canvas and key presses do not reach it, so its back
		// command goes straight to the dialogs' listener.
		im.engine.dialogs.commandAction(im.engine.dialogs.backCommand, shown);
		for (int i = 0; i < 100 && GameScreen2.displayHolder.getCurrent() != canvas; i++)
			Thread.sleep(50);
		assertEquals(canvas, GameScreen2.displayHolder.getCurrent());
		Emu.keys(-7);
		Emu.waitScreen(108);
	}

	/** True when the buddy list's group (its row: 0 online, 1 all friends, 2 strangers) holds that number. */
	static boolean inGroup(int row, long number) {
		// Row index into the list's top-level groups; true on the first child whose data equals
		// the number.
		for (Object child : ((MenuItem) im.engine.messageLog.items.elementAt(row)).children)
			if (new Long(number).equals(((MenuItem) child).data))
				return true;
		return false;
	}

	@Test
	public void f_menuRemovesAFriendAndTheSearchAddsItAgain() throws Exception {
		// '#' then '1' goes from the hall back to the IM tab, the buddy list
		Emu.keys('#', '1');
		Emu.waitScreen(107);
		for (int i = 0; i < 10 && im.engine.messageLog.getSelectedKey() != 10003; i++)
			Emu.keys(-2);
		// menu entry 2 removes the selected friend (such requests go out one per 6 s): it leaves the
		// friends for the strangers, on the server too
		Emu.keys(-6, '2');
		// Up to 300 × 50 ms, 15 s, which outlasts the 6 s spacing between such requests.
		for (int i = 0; i < 300 && inGroup(1, 10003); i++)
			Thread.sleep(50);
		assertFalse(inGroup(1, 10003));
		assertTrue(inGroup(2, 10003));
		assertFalse(ImStub.start().users.get("10001").friends.contains("10003"));
		// menu entry 4, the search by number, adds it again
		Emu.keys(-6, '4');
		for (int i = 0; i < 100 && !(GameScreen2.displayHolder.getCurrent() instanceof Form); i++)
			Thread.sleep(50);
		((TextField) ((Form) GameScreen2.displayHolder.getCurrent()).get(1)).setString("10003");
		Emu.command("查找");
		for (int i = 0; i < 300 && !inGroup(1, 10003); i++)
			Thread.sleep(50);
		assertTrue(inGroup(1, 10003));
		assertTrue(ImStub.start().users.get("10001").friends.contains("10003"));
		// the answer's close returns to the list
		Emu.command(GameController2.resources.closeLabel);
		assertEquals(canvas, GameScreen2.displayHolder.getCurrent());
	}

	@Test
	public void g_menuSetsTheStatusAwayAndBackAndAFriendSeesIt() throws Exception {
		ImStub stub = ImStub.start();
		// Logs 10002 in on ImStub with the MD5 hex of its password, so status changes pushed by
		// 10001 reach its inbox.
		stub.answer("CMD=Login&SEQ=1&UIN=10002&PS=" + ImStub.md5Hex("654321"), null);
		// 10002's status, pushed to 10001, shows it among the friends online
		for (int i = 0; i < 100 && !inGroup(0, 10002); i++)
			Thread.sleep(50);
		assertTrue(inGroup(0, 10002));
		// Each pair is the status menu key and the status ImStub then holds: away "30", then
		// online "10" again.
		for (String[] keys : new String[][] { { "2", "30" }, { "1", "10" } }) {
			// menu entry 3 opens the statuses: 1 online, 2 away, 3 invisible
			Emu.keys(-6, '3', keys[0].charAt(0));
			for (int i = 0; i < 100 && !keys[1].equals(stub.users.get("10001").status); i++)
				Thread.sleep(50);
			assertEquals(keys[1], stub.users.get("10001").status);
			// 10002, logged in on the stand-in, gets the change as a status record
			java.util.List<String[]> inbox = stub.users.get("10002").inbox;
			// The newest inbox record is type "99", sender 10001, the new status.
			assertEquals(java.util.Arrays.asList("99", "10001", keys[1]), java.util.Arrays.asList(inbox.get(inbox.size() - 1)));
		}
	}
}
