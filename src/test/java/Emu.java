import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Sets up MicroEmulator's 240x320 device (headless, record stores in memory) once per test JVM,
 * either bare (device) or by starting the real MIDlet Main in it (start), whose canvas then takes
 * key presses through the emulator's display (key).
 */
public class Emu {

	private static boolean ready;

	private static javax.microedition.midlet.MIDlet midlet;

	public static synchronized void device() {
		// The device is set up once per JVM. start also sets ready, so device does nothing after
		// it.
		if (ready)
			return;
		// Headless mode is set before MicroEmulator first touches AWT.
		System.setProperty("java.awt.headless", "true");
		try {
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--device", "device/device.xml" });
		} catch (Throwable noMidletGiven) {
			// the device is set up before the launcher looks for a MIDlet
		}
		Font.getDefaultFont();
		ready = true;
	}

	/**
	 * Starts Main (startApp runs on this thread; its frame loop then runs on its own) with the
	 * stand-in servers up and the proxy pointing at them, and returns what it shows: the canvas.
	 */
	public static synchronized Displayable start() throws Exception {
		if (midlet == null) {
			System.setProperty("java.awt.headless", "true");
			Stubs.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(Stubs.HTTP_PORT));
			// The system class loader makes the MIDlet's classes the same ones the tests
			// reference, so their static fields are shared.
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory", "--device",
					"device/device.xml", "Main", "--propertiesjad", "src/main/resources/Main.jad" });
			midlet = MIDletBridge.getCurrentMIDlet();
			ready = true;
		}
		// setCurrent takes effect on the emulator's event thread
		for (int i = 0; i < 100 && display().getCurrent() == null; i++)
			Thread.sleep(50);
		return display().getCurrent();
	}

	/** Presses and releases a key (a device key code: -1 to -5 the arrows and fire, -6/-7 the soft keys). */
	public static void key(int code) {
		// Press and release are both sent, as a key tap would send them.
		display().keyPressed(code);
		display().keyReleased(code);
	}

	/** Keys one after another, each given time to take effect (the frame loop runs every 100 ms). */
	public static void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			key(code);
			Thread.sleep(150);
		}
	}

	/** Taps the screen at (x, y): pointer pressed and released there. */
	public static void tap(int x, int y) throws InterruptedException {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		Thread.sleep(150);
	}

	/** Runs the shown Displayable's command with that label (a TextBox's OK or Send), as its soft key does. */
	public static void command(String label) throws Exception {
		Displayable shown = display().getCurrent();
		// getCommands is not public, so it is reached by reflection.
		java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (Object c : (java.util.Vector<?>) commands.invoke(shown))
			if (((javax.microedition.lcdui.Command) c).getLabel().equals(label)) {
				display().commandAction((javax.microedition.lcdui.Command) c, shown);
				Thread.sleep(300);
				return;
			}
		// Throws when no command on the shown screen carries that label.
		throw new IllegalStateException("no command " + label + " on " + shown);
	}

	/** Waits (up to 15 s) until the canvas shows screen id. */
	public static GameCanvas waitScreen(int id) throws InterruptedException {
		GameCanvas canvas = Main.midlet.canvas.getCommandListener();
		// Up to 300 polls of 50 ms.
		for (int i = 0; i < 300 && canvas.screenId != id; i++)
			Thread.sleep(50);
		if (canvas.screenId != id)
			throw new IllegalStateException("screen " + canvas.screenId + ", not " + id);
		return canvas;
	}

	/**
	 * From the start to a seat at a table, as a user goes there: from the login screen the menu's
	 * entry 5 back to the hall, the game with that hall id picked in the hall's grid (right arrow),
	 * number and password typed into the login form's text boxes and menu entry 1 (log in), the
	 * zone of that name, its first room and its first table. Returns the table screen.
	 */
	public static GameTable toTable(int hallId, String zone, String number, String password) throws Exception {
		return toTable(hallId, zone, number, password, false);
	}

	/** As above; quick takes the table list's first row, 点这里快速开始游戏, in place of the first table. */
	public static GameTable toTable(int hallId, String zone, String number, String password, boolean quick) throws Exception {
		start();
		waitScreen(100);
		// the login screen may take a moment after it shows before its menu answers
		for (int i = 0; i < 5 && Main.midlet.canvas.getCommandListener().screenId != 108; i++) {
			keys(-6, '5');
			Thread.sleep(500);
		}
		waitScreen(108);
		java.util.Vector<?> games = null;
		// Waits up to 10 s for the hall's category 0 to be loaded, then takes its game list.
		for (int i = 0; i < 200 && games == null; i++, Thread.sleep(50))
			for (int c = 0; Main.midlet.canvas.items != null && c < Main.midlet.canvas.items.size(); c++)
				if (((GameCategory) Main.midlet.canvas.items.elementAt(c)).categoryId == 0)
					games = ((GameCategory) Main.midlet.canvas.items.elementAt(c)).gameItems;
		// Key -4 moves one cell per game until the game with hallId is selected.
		for (int i = 0; ((GameItem) games.elementAt(i)).id != hallId; i++)
			keys(-4);
		keys(-5);
		// Back on screen 100, now the chosen game's login form.
		waitScreen(100);
		keys(-5);
		((javax.microedition.lcdui.TextBox) display().getCurrent()).setString(number);
		command(AppUtils2.labelOk);
		// Key -2 moves to the password field. Fire opens its TextBox.
		keys(-2, -5);
		((javax.microedition.lcdui.TextBox) display().getCurrent()).setString(password);
		command(AppUtils2.labelOk);
		keys(-6, '1');
		waitScreen(102);
		int index = java.util.Arrays.asList(Main.midlet.canvas.getCommandHandler().items).indexOf(zone);
		// One press more than the zone's position in the list.
		for (int i = 0; i <= index; i++)
			keys(-2);
		keys(-5);
		waitScreen(103);
		keys(-2, -5);
		waitScreen(104);
		// Gives the table list time to fill before it is keyed.
		Thread.sleep(500);
		// Key -1 moves to the row above the first table, the quick-start row.
		if (quick)
			keys(-1);
		keys(-5);
		waitScreen(105);
		return Main.midlet.canvas.getTable();
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}
}
