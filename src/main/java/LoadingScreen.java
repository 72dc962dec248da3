import javax.microedition.lcdui.Graphics;

/**
 * Screen 113: the IM chat window (GameController2.fileTransfer) inside the canvas. Keys go to the
 * window as (game action, key code); the soft keys arrive as their labels and are turned back into
 * -6 (send) and -7 (back).
 */
public class LoadingScreen
extends GameScreen2
implements MenuHandler {
    private GameController controller;
    /**
     * Cleared by MenuScreen.showGameOver when the history opens over the chat; while it is set,
     * leaving this screen closes the chat window by passing it key 35.
     */
    public static boolean firstShow = true;

    public LoadingScreen(GameController controller, GameScreen3 parent) {
        super(parent);
        this.controller = controller;
    }

    public void onSomething(String s) {
        // Matches by label text, so a soft key acts only after drawBody has set the labels.
        if (leftSoftLabel != null && s.equals(leftSoftLabel)) {
            // Passes -999 where a game action goes, with the soft key's code after it.
            handleKey(-999, -6);
        } else if (rightSoftLabel != null && s.equals(rightSoftLabel)) {
            handleKey(-999, -7);
        }
    }

    public void handleKey(int n, int keyCode) {
        controller.handleHud(n, keyCode);
        canvas.repaint();
    }

    protected void onMessageButton(SidePanel messageGroup, int keyId) {
    }

    public void onEnter() {
        stateFlag = 1;
    }

    public void onExit() {
        // Sends key 35 to close the chat, unless the overlay or the history cleared firstShow.
        if (firstShow) {
            handleKey(-999, 35);
        }
        // Reset so the next exit closes the chat again, unless it is cleared anew.
        firstShow = true;
    }

    public void onShow() {
        stateFlag = 1;
    }

    protected void drawBody(Graphics graphics) {
        graphics.setFont(AppUtils2.menuFont);
        controller.drawHud(graphics);
        leftSoftLabel = AppUtils2.labelSend;
        rightSoftLabel = AppUtils2.labelBack;
    }

    protected void onTouchAction(int n, int n2) {
    }

    protected void onTouchTap(int touchX, int touchY) {
    }

    /**
     * Brings the chat window to the front: the canvas back from the chat's text box or phrase
     * list, and this screen when another one is in the canvas (the chat was just opened).
     */
    public void repaint() {
        displayHolder.setCurrent(canvas);
        // Switches only when another screen is up, so an open chat is not entered again.
        if (canvas.screenId != 113) {
            canvas.showScreen((byte)113, true);
        }
        canvas.repaint();
    }

    /**
     * The chat window's timer tick (every 500 ms while it is open) blinks its caret; it repaints
     * only while the chat is on screen.
     */
    public void tick() {
        // Skips the repaint when another screen is up, so the tick does not redraw it.
        if (canvas.screenId == 113) {
            canvas.repaint();
        }
    }
}
