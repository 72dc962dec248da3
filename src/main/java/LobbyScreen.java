import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Screen 110: the IM emoji overlay (GameController2.overlay) inside the canvas. The overlay names
 * the screen to return to (setDisplayable), brings this screen up (onFocus) and leaves it (onHide).
 */
public class LobbyScreen
extends GameScreen2
implements DisplayListener {
    private GameController controller;
    private Displayable returnScreen;

    public LobbyScreen(GameController controller, GameScreen3 parent) {
        super(parent);
        this.controller = controller;
    }

    public void onSomething(String s) {
        if (leftSoftLabel != null && s.equals(leftSoftLabel)) {
            handleKey(-999, -6);
        } else if (rightSoftLabel != null && s.equals(rightSoftLabel)) {
            handleKey(-999, -7);
        }
    }

    /**
     * Same soft-key mapping as the chat screen: -999, then -6 or -7.
     */
    protected void handleKey(int n, int keyCode) {
        controller.handleOverlay(n, keyCode);
        canvas.repaint();
    }

    protected void onMessageButton(SidePanel messageGroup, int keyId) {
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public void onShow() {
        stateFlag = 1;
    }

    protected void drawBody(Graphics graphics) {
        graphics.setFont(AppUtils2.menuFont);
        controller.drawOverlay(graphics);
        leftSoftLabel = AppUtils2.labelSelect;
        rightSoftLabel = AppUtils2.labelCancel;
    }

    protected void onTouchAction(int n, int n2) {
    }

    protected void onTouchTap(int touchX, int touchY) {
    }

    public void setDisplayable(Displayable displayable) {
        // May be null; onHide then returns to the chat window.
        returnScreen = displayable;
    }

    /**
     * The chat window stays open under the overlay, so leaving screen 113 for it does not close
     * the chat.
     */
    public void onFocus() {
        // Must be cleared before showScreen leaves screen 113, or LoadingScreen.onExit closes the
        // chat.
        LoadingScreen.firstShow = false;
        displayHolder.setCurrent(canvas);
        canvas.showScreen((byte)110, true);
    }

    /**
     * Goes back to the screen named by setDisplayable: the chat window when that is the canvas,
     * otherwise the system screen itself (the chat's text box).
     */
    public void onHide() {
        // A null return screen also goes back to the chat window.
        if (returnScreen == null || returnScreen == canvas) {
            displayHolder.setCurrent(canvas);
            canvas.showScreen((byte)113, false);
        } else {
            displayHolder.setCurrent(returnScreen);
        }
    }
}
