import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The IM as a user reaches it from the start (Main in the emulator, the IM stand-in up): the grid
 * menu's '1' opens the IM login (101), which refuses an empty number itself and shows the server's
 * refusal of a wrong password; number and password typed on the canvas log in and the buddy list
 * (107) shows the groups, a group opens on '0'; fire on the echo contact opens the chat
 * window (113), where an emoji picked in the overlay (110) is sent and the echo comes back into
 * the open chat; the toolbar's history (114) shows the contact's messages and its right soft key
 * returns to the chat; back returns to the buddy list. The list's menu opens a contact's details,
 * and its right soft key goes back to the hall (108); logging out from the menu shows the login.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImScreensTest {

	static GameCanvas canvas;
	static GameController im;

	static void waitFor(int id) throws InterruptedException {
		for (int i = 0; i < 300 && canvas.screenId != id; i++)
			Thread.sleep(50);
		assertEquals(id, canvas.screenId);
	}

	static void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			Emu.key(code);
			Thread.sleep(150);
		}
	}

	@Test
	public void a_emptyNumberAndWrongPasswordAreRefused() throws Exception {
		canvas = (GameCanvas) Emu.start();
		waitFor(100);
		// down twice leaves the game login's text fields, which take '#' themselves
		keys(-2, -2, '#', '1');
		waitFor(101);
		im = Main.midlet.canvas.getMapView();
		keys(-7);
		assertEquals(0, LoginForm.state);
		assertFalse(im.engine.connectivity.isReady());
		// the number field takes digits; in the password field one '#' turns to digits
		keys('1', '0', '0', '0', '1', -2, '#', '0', '0', '0', '0', '0', '0', -7);
		for (int i = 0; i < 200 && GameScreen2.popups.size() == 0; i++)
			Thread.sleep(50);
		assertEquals("号码或密码错误", ((SidePanel) GameScreen2.popups.elementAt(0)).lines[0]);
		assertEquals(0, LoginForm.state);
		assertEquals(101, canvas.screenId);
	}

	@Test
	public void b_loginShowsTheBuddyList() throws Exception {
		// the refusal goes on the right soft key; '*' clears the password
		keys(-7, '*', '*', '*', '*', '*', '*', '1', '2', '3', '4', '5', '6', -7);
		waitFor(107);
		assertTrue(Main.midlet.canvas.getScore().inRoom);
		BuddyListView list = im.engine.messageLog;
		for (int i = 0; i < 100 && list.findItemByKey(new Long(10000)) == null; i++)
			Thread.sleep(50);
		assertNotNull(list.findItemByKey(new Long(10000)));
		// the second group holds every friend; '0' opens it under its row
		int rows = list.countVisibleItems();
		keys(-2, '0');
		assertEquals(rows + 3, list.countVisibleItems());
	}

	@Test
	public void c_chatSendsAnEmojiAndTheEchoComesBack() throws Exception {
		BuddyListView list = im.engine.messageLog;
		for (int i = 0; i < 5 && (list.getSelectedState() != 0 || list.getSelectedKey() != 10000); i++)
			keys(-2);
		keys(-5);
		waitFor(113);
		// up to the toolbar, fire on its first tool: the emoji overlay; fire takes the first emoji
		keys(-1, -5);
		waitFor(110);
		keys(-5);
		waitFor(113);
		int entries = im.engine.connectivity.getEntries().size();
		keys(-2, -5);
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
	}

	@Test
	public void d_historyShowsTheMessagesAndReturnsToTheChat() throws Exception {
		// the toolbar's third tool opens the history of this contact
		keys(-1, -4, -4, -5);
		waitFor(114);
		// the newest message shows, and the left soft key offers the older one (the message sent)
		assertEquals(GameController2.resources.previousLabel, im.engine.gameState.getSoftKeyLabels()[0]);
		keys(-7);
		waitFor(113);
		keys(-7);
		waitFor(107);
	}

	@Test
	public void e_menuShowsDetailsAndBackGoesToTheHall() throws Exception {
		// the echo contact is still selected; menu entry 1 asks the server for its details
		keys(-6, '1');
		Displayable shown = canvas;
		for (int i = 0; i < 100 && (shown = GameScreen2.displayHolder.getCurrent()) == canvas; i++)
			Thread.sleep(50);
		assertEquals(GameController2.resources.detailTitle, shown.getTitle());
		im.engine.dialogs.commandAction(im.engine.dialogs.backCommand, shown);
		for (int i = 0; i < 100 && GameScreen2.displayHolder.getCurrent() != canvas; i++)
			Thread.sleep(50);
		assertEquals(canvas, GameScreen2.displayHolder.getCurrent());
		keys(-7);
		waitFor(108);
	}

	@Test
	public void f_logoutReturnsToTheLogin() throws Exception {
		keys('#', '1');
		waitFor(107);
		keys(-6, '4');
		waitFor(101);
		assertFalse(Main.midlet.canvas.getScore().inRoom);
	}
}
