import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The program started as a user starts it (Main in the emulator) and driven by keys: the hall's
 * splash (108) hands over to the login screen (100); '#' opens the grid menu, whose first cell is
 * the hall; the hall's menu opens settings (115), where a change is saved and read back, and help
 * (111), which returns to the hall; the grid's web cell opens 106, and the grid opens there on it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartScreensTest {

	static GameCanvas canvas;

	static void waitFor(int id) throws InterruptedException {
		// 300 × 50 ms, 15 s, enough to cover the splash before the login.
		for (int i = 0; i < 300 && canvas.screenId != id; i++)
			Thread.sleep(50);
		assertEquals(id, canvas.screenId);
	}

	@Test
	public void a_hallSplashThenLogin() throws Exception {
		canvas = (GameCanvas) Emu.start();
		waitFor(100);
		assertTrue(Main.midlet.canvas.getDialog().screenState >= 3);
	}

	@Test
	public void b_gridMenuToHallSettingsSavedAndHelpReturns() throws Exception {
		// on the login screen, down twice leaves the text fields, which take '#' themselves
		if (canvas.screenId == 100)
			Emu.keys(-2, -2);
		Emu.keys('#');
		assertTrue(GameScreen2.menuOpen);
		// Up to four steps left bring the grid cursor to cell 0, the hall.
		for (int i = 0; i < 4 && GameScreen2.menuCursor != 0; i++)
			Emu.keys(-3);
		Emu.keys(-5);
		waitFor(108);
		// menu, entry 2: settings; down to vibration, fire changes it; back to the hall
		Emu.keys(-6, '2');
		waitFor(115);
		boolean vibrate = Config.vibrateEnabled;
		Emu.keys(-2, -5);
		assertEquals(!vibrate, Config.vibrateEnabled);
		Emu.keys(-7);
		waitFor(108);
		// Restores the old value in memory, then reset reloads it. The flipped value coming back
		// proves the change was saved.
		Config.vibrateEnabled = vibrate;
		Config.reset();
		assertEquals(!vibrate, Config.vibrateEnabled);
		// menu, entry 6: help about the hall; back returns to the hall
		Emu.keys(-6, '6');
		waitFor(111);
		assertEquals(HelpMenuScreen.aboutPage, HelpMenuScreen.currentSection);
		Emu.keys(-7);
		waitFor(108);
		assertFalse(GameScreen2.menuActive);
		// the grid's third cell opens the web tab, where the grid opens on that cell again
		Emu.keys('#', -4, -4, -5);
		waitFor(106);
		Emu.keys('#');
		// The grid opens on the cell last chosen, the web cell at index 2.
		assertEquals(2, GameScreen2.menuCursor);
	}
}
