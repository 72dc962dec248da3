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
		if (ready)
			return;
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
		display().keyPressed(code);
		display().keyReleased(code);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}
}
