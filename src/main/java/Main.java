/*
 * Runs the MIDlet's lifecycle: the first startApp gets the Display, builds the GameScreen3, then
 * shows and starts its canvas; destroyApp stops that canvas's loop and closes the record stores,
 * and exitApp does this before telling the platform the MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: creates the display, the screen registry and its canvas, and starts the frame loop. */
public class Main extends MIDlet {

	public static Main displayHolder, midlet, app, instance;

	public Display display, game;

	public GameScreen3 canvas;

	public Main() {
		displayHolder = midlet = app = instance = this;
	}

	protected void startApp() {
		// startApp runs again when the MIDlet resumes; the canvas then already exists, so it is
		// only shown again and its thread is not started a second time.
		if (canvas != null) {
			display.setCurrent(canvas.getCommandListener());
			return;
		}
		display = game = Display.getDisplay(this);
		canvas = new GameScreen3();
		GameCanvas c = canvas.getCommandListener();
		display.setCurrent(c);
		c.startThread();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (canvas != null)
			canvas.getCommandListener().stopLoop();
		AppUtils2.closeRecords();
	}

	public void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}

	public void exit() {
		exitApp();
	}
}
