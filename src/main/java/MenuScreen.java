/*
 * Draws the controller's menu and forwards soft-key input to GameController.handleMenu, repainting
 * after each key. drawBody copies the controller's two soft-key labels into leftSoftLabel and
 * rightSoftLabel. onSomething turns a command string equal to the map view's title or subtitle
 * into key code -6 or -7, passed with -999 as the item. The static suppressCommands flag is
 * cleared by showMainMenu and showSettings and set again by onEnter, onShow and onExit. onExit
 * sends key 35 to the ranking screen only while the flag is set.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen
extends GameScreen2
implements ScreenListener {
    private GameController controller;
    public static volatile boolean suppressCommands = true;

    public MenuScreen(GameController controller, GameScreen3 parent) {
        super(parent);
        this.controller = controller;
        kind = 0;
    }

    public void onSomething(String s) {
        if (leftSoftLabel != null && s.equals(game.getMapView().getTitle())) {
            handleKey(-999, -6);
            return;
        }
        if (rightSoftLabel != null && s.equals(game.getMapView().getSubtitle())) {
            handleKey(-999, -7);
            return;
        }
    }
    protected void handleKey(int n, int keyCode) {
        controller.handleMenu(n, keyCode);
        canvas.repaint();
    }

    @Override
    protected void onMessageButton(SidePanel messageGroup, int keyId) {
    }

    @Override
    public void onExit() {
        if (suppressCommands) {
            game.getRanking().handleKey(-999, 35);
        }
        suppressCommands = true;
    }

    @Override
    public void onEnter() {
        stateFlag = 1;
        suppressCommands = true;
    }

    protected void drawBody(Graphics graphics) {
        graphics.setColor(1930685);
        // The background width is fixed at 240, and its height comes from AppUtils2.screenHeight.
        graphics.fillRect(0, 0, 240, AppUtils2.screenHeight);
        drawMenuBar(graphics);
        graphics.setFont(AppUtils2.menuFont);
        controller.drawMenu(graphics);
        String[] labels = controller.getMenuItems();
        if (labels != null) {
            // A null label array keeps the labels from the previous paint, while a null entry
            // clears only that side.
            if (labels[0] != null) {
                leftSoftLabel = labels[0];
            } else {
                leftSoftLabel = null;
            }
            if (labels[1] != null) {
                rightSoftLabel = labels[1];
            } else {
                rightSoftLabel = null;
            }
        }
    }

    protected void onTouchAction(int n, int n2) {
    }

    protected void onTouchTap(int touchX, int touchY) {
    }

    public void onShow() {
        stateFlag = 1;
        suppressCommands = true;
    }

    public void refresh() {
        // Repaints only when this canvas is the current display and it shows screen 114, the one
        // showGameOver opens.
        if (GameScreen2.displayHolder.getCurrent().equals(canvas)) {
            if (canvas.screenId == 114) {
                canvas.repaint();
            }
        }
    }

    public void showMainMenu() {
        GameScreen2.displayHolder.setCurrent(canvas);
        canvas.setFullScreenMode(true);
        suppressCommands = false;
        canvas.showScreen((byte)107, true);
    }

    public void showSettings() {
        GameScreen2.displayHolder.setCurrent(canvas);
        canvas.setFullScreenMode(true);
        suppressCommands = false;
        canvas.showScreen((byte)113, true);
    }

    public void showGameOver() {
        GameScreen2.displayHolder.setCurrent(canvas);
        canvas.setFullScreenMode(true);
        // Unlike the other two show methods, this leaves suppressCommands as it is.
        LoadingScreen.firstShow = false;
        canvas.showScreen((byte)114, true);
    }
}
