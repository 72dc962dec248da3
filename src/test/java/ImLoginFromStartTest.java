import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The IM as a user reaches it from the start (Main in the emulator, keys only), against the IM
 * stand-in: '#' then '1' opens the IM login (101); a number and password log in, the buddy list
 * (107) shows the friends' groups and the number joins the saved accounts; a game's login then
 * logs in with that number; the list's menu entry 6 logs out back to 101; a wrong password
 * shows the server's refusal and leaves the form ready again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ImLoginFromStartTest {

	/**
	 * Static because the tests run in name order on one started program. Each test goes on from
	 * the screen the one before left.
	 */
	static GameCanvas canvas;

	/**
	 * Polls up to 200 times at 50 ms, about 10 s, for the screen id. The final assert makes a
	 * timeout fail and show the id actually reached.
	 */
	static void waitFor(int id) throws InterruptedException {
		for (int i = 0; i < 200 && canvas.screenId != id; i++)
			Thread.sleep(50);
		assertEquals(id, canvas.screenId);
	}

	static Connectivity engine() {
		return Main.midlet.canvas.getMapView().engine.connectivity;
	}

	@Test
	public void a_loginShowsTheBuddyList() throws Exception {
		canvas = (GameCanvas) Emu.start();
		waitFor(100);
		// down twice leaves the game login's text fields, which take '#' themselves
		Emu.keys(-2, -2, '#', '1');
		waitFor(101);
		// the number, then the password field, where '#','#' switch to digits; the right soft key logs in
		Emu.keys('1', '0', '0', '0', '1', -2, '#', '#', '1', '2', '3', '4', '5', '6', -7);
		waitFor(107);
		// the statuses arrive after the list shows; only then does a logout go to the server
		for (int i = 0; i < 60 && !engine().isConnected(); i++)
			Thread.sleep(50);
		assertTrue(engine().isLoggedIn() && engine().isConnected());
		assertEquals(4, Main.midlet.canvas.getMapView().getCount());
		// ImStub keeps 10001's status as the string "10" while online. The logout test expects
		// "20" instead.
		assertEquals("10", ImStub.start().users.get("10001").status);
		// the number is saved with the accounts the login forms offer
		assertEquals(10001, Main.midlet.canvas.getCards().accountIds[0]);
	}

	@Test
	public void b_aGameLoginThenTakesTheImNumber() throws Exception {
		Emu.keys(-6, '7'); // the list's menu: back to the hall
		waitFor(108);
		Emu.keys(-5); // the first game: its login, locked to the IM's number
		waitFor(100);
		Emu.keys(-7);
		waitFor(102);
		assertEquals(10001, Main.midlet.canvas.getCards().qqNumber);
		Emu.keys('#', '1');
		waitFor(107);
	}

	/**
	 * Runs after b_aGameLoginThenTakesTheImNumber in name order, so it starts on the buddy list
	 * (107) that test ends on.
	 */
	@Test
	public void b_logoutReturnsToTheLoginForm() throws Exception {
		Emu.keys(-6, '6');
		waitFor(101);
		for (int i = 0; i < 40 && !"20".equals(ImStub.start().users.get("10001").status); i++)
			Thread.sleep(50);
		assertEquals("20", ImStub.start().users.get("10001").status);
		assertFalse(engine().isReady());
	}

	@Test
	public void c_wrongPasswordIsRefused() throws Exception {
		// Down to the password field; six '*' delete the six digits left there, and the wrong
		// password goes in.
		Emu.keys(-2, '*', '*', '*', '*', '*', '*', '1', '2', '3', -7);
		for (int i = 0; i < 60 && GameScreen2.popups.size() == 0; i++)
			Thread.sleep(50);
		assertEquals("号码或密码错误", ((SidePanel) GameScreen2.popups.elementAt(0)).lines[0]);
		waitFor(101);
		// State 0 after the refusal means the form takes a new login at once.
		assertEquals(0, LoginForm.state);
		assertFalse(engine().isReady());
	}
}
