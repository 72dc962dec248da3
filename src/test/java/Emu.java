import javax.microedition.lcdui.Font;

/** Sets up MicroEmulator's 240x320 device (headless, record stores in memory) once per test JVM. */
public class Emu {

	private static boolean ready;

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
}
