import javax.microedition.lcdui.Graphics;

/**
 * Screen 107: the IM buddy list (GameController2.messageLog) under the tab bar, once logged in to
 * the IM. Keys go to the list as (game action, key code); up on the first row moves the focus to
 * the tab bar. The option menu opens the selected contact's details, removes the selected friend,
 * sets the own status (online, away, invisible), opens the search, the IM help, logs out (the
 * engine then calls showOffline) or goes back to the hall. As GameController.scene it also switches the IM screens for the engine.
 */
public class BuddyMenuScreen
extends GameScreen2
implements ScreenController {
    private GameController controller;

    public BuddyMenuScreen(GameController controller, GameScreen3 parent) {
        super(parent);
        this.controller = controller;
        kind = 1;
        menuAllowed = true;
        // The list fills the body between the tab bar and the bottom bar.
        controller.setClip(0, 26, 240, AppUtils2.screenHeight - 26);
    }

    public void onSomething(String s) {
        if (menuActive && s.equals(AppUtils2.labelSelect)) {
            UsageStats.record(screenId);
            // Rows follow onShow's menu: 0 details, 1 remove, 2 status, 3 search, 4 help, 5 log
            // out, 6 hall.
            switch (AppUtils2.getSelection()[0]) {
            case 0:
                controller.syncTime();
                break;
            case 1:
                // Only a friend is removed (it moves to the strangers).
                if (controller.getTimeState() == 1) {
                    controller.stop();
                }
                break;
            case 2:
                // A negative submenu choice means the status row itself was picked, so its submenu
                // opens instead.
                if (AppUtils2.getSelection()[1] < 0) {
                    AppUtils2.setSubmenuOpen(true);
                } else {
                    // The status choice maps to a mode: online 10, away 30, invisible 40.
                    controller.setMode(new int[] { 10, 30, 40 }[AppUtils2.getSelection()[1]]);
                }
                break;
            case 3:
                controller.playIntro();
                break;
            case 4:
                new MenuController(controller).showMenu(canvas);
                break;
            case 5:
                controller.finish();
                break;
            case 6:
                // Same as the right soft key: back to the hall, screen 108.
                game.getDialog().setScreen((byte) 3, 0);
                canvas.showScreen((byte) 108, false);
                break;
            default:
                break;
            }
        } else if (rightSoftLabel != null && s.equals(rightSoftLabel)) {
            game.getDialog().setScreen((byte) 3, 0);
            canvas.showScreen((byte) 108, false);
        }
    }

    protected void handleKey(int n, int keyCode) {
        // styleVariant other than 0 means the list holds the focus. Up on its first row, or on an
        // empty list where the index is -1, gives the focus to the tab bar and clears
        // GameController.active with it.
        if (n == 1 && controller.engine.messageLog.getSelectedIndex() <= 0 && styleVariant != 0) {
            styleVariant = 0;
            GameController.active = false;
        } else {
            controller.handlePointer(n, keyCode);
        }
        canvas.repaint();
    }

    protected void onMessageButton(SidePanel messageGroup, int keyId) {
    }

    public void onEnter() {
        // Keeps GameController.active in step with styleVariant, as handleKey expects.
        GameController.active = styleVariant != 0;
    }

    public void onExit() {
    }

    public void onShow() {
        stateFlag = 1;
        AppUtils2.setMenu(new String[] { "1.查看资料", "2.删除好友", "3.我的状态", "4.查找", "5.帮助", "6.注销", "7.回主菜单" },
                new boolean[] { true, true, true, true, true, true, true },
                new String[][] { null, null, { "1.在线", "2.离开", "3.隐身" }, null, null, null, null },
                new boolean[][] { null, null, { true, true, true }, null, null, null, null });
    }

    protected void drawBody(Graphics graphics) {
        drawStripes(graphics);
        drawMenuBar(graphics);
        graphics.setFont(AppUtils2.menuFont);
        controller.drawScene(graphics);
        // The soft keys are set again on every paint.
        leftSoftLabel = AppUtils2.labelMenu;
        rightSoftLabel = AppUtils2.labelBack;
        if (menuOpen) {
            drawTabBar(graphics);
        }
    }

    protected void onTouchAction(int n, int n2) {
    }

    protected void onTouchTap(int touchX, int touchY) {
    }

    /**
     * The IM screen of the tab: the buddy list once logged in, the login form otherwise.
     */
    public void showMainMenu() {
        showScreen(true);
    }

    public void showList() {
        showMainMenu();
    }

    /**
     * Back from the chat window and the search forms to the buddy list.
     */
    public void goBack() {
        displayHolder.setCurrent(canvas);
        canvas.showScreen((byte) 107, false);
    }

    /**
     * Logged in: the IM tab shows the buddy list from now on; a login form still waiting gives
     * way to it. The contacts' statuses have come with the session, so the list's groups are
     * built again.
     */
    public void showOnline() {
        controller.engine.messageLog.rebuildMenu();
        game.getScore().inRoom = true;
        LoginForm.state = 0;
        // Only the login form (101) is replaced; any other screen stays where it is.
        if (canvas.screenId == 101) {
            canvas.showScreen((byte) 107, true);
        }
        canvas.repaint();
    }

    /**
     * The contact list has arrived: the login is complete.
     */
    public void onSynced() {
        showOnline();
    }

    /**
     * Logged out, refused or disconnected: the IM tab shows the login form again.
     */
    public void showOffline() {
        game.getScore().inRoom = false;
        LoginForm.state = 0;
        // Only from the IM screens 107, 110, 113 and 114 is the user sent back to the login form;
        // elsewhere the screen stays.
        if (canvas.screenId == 107 || canvas.screenId == 110 || canvas.screenId == 113 || canvas.screenId == 114) {
            // Makes the canvas current again in case another displayable is shown in its place.
            displayHolder.setCurrent(canvas);
            canvas.showScreen((byte) 101, true);
        }
        canvas.repaint();
    }

    public void showNotice(String text) {
        AppUtils2.enqueueScreen(new SidePanel((byte) 1, null, text, null, AppUtils2.labelOk, 4000, -7));
        canvas.repaint();
    }

    public void openText(String text) {
        showNotice(text);
    }

    public void showStatus(String message) {
        showNotice(message);
    }

    /**
     * True while the buddy list is not what the user sees.
     */
    public boolean isBusy() {
        // Busy also when the canvas shows another screen, not only when another displayable is
        // current.
        return displayHolder.getCurrent() != canvas || canvas.screenId != 107;
    }

    /**
     * Called by the buddy list on every timer tick; repaints only while the list is on screen.
     */
    public void refresh() {
        // The counterpart of isBusy: this repaints only when isBusy would return false.
        if (displayHolder.getCurrent() == canvas && canvas.screenId == 107) {
            canvas.repaint();
        }
    }
}
