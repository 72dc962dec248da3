/*
 * Forwards the host's game and screen calls to one GameController2 engine, and each call goes to a
 * single part of it. messageLog handles selection and list painting, navigation takes commands,
 * fileTransfer, overlay and gameState are the other drawn layers, and connectivity holds the
 * connection. Most methods first test engine.connectivity.isReady() and otherwise do nothing or
 * return -1, so they take effect only after initSession has opened the connection. Navigation
 * commands reset AppConfig2.currentSession before they run. The scene, menu, hud and listener
 * handlers are static, so the latest setter call applies to every instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameController {
    MIDlet midlet;
    public GameController2 engine;
    /**
     * startGame reads this through the class, so setScene must be called first or startGame throws
     * a NullPointerException.
     */
    public static ScreenController scene;
    public static MenuHandler menu;
    public static DisplayListener hud;
    public static ScreenListener listener;
    public static boolean active = true;
    /**
     * Copied from useSms in initSession; sendPing does nothing while it is false.
     */
    private boolean musicOn = false;

    public GameController(MIDlet midlet, Canvas canvas) {
        this.midlet = midlet;
        // Every other method reaches the message log, navigation, layers and connectivity through
        // this one engine.
        engine = new GameController2(midlet, canvas);
    }

    public void setScene(ScreenController sceneHandler) {
        scene = sceneHandler;
    }

    public void setMenu(MenuHandler menuHandler) {
        menu = menuHandler;
    }

    public void setHud(DisplayListener hudController) {
        hud = hudController;
    }

    public void setListener(ScreenListener listener2) {
        listener = listener2;
    }

    public void tick() {
        engine.resumeTimer();
    }

    public void setClip(int x, int y, int w, int h) {
        engine.messageLog.setBounds(x, y, w, h);
    }

    public int[] getClip() {
        return engine.messageLog.getBounds();
    }

    public void syncTime() {
        if (engine.connectivity.isReady()) {
            // A key of zero or less means nothing is selected, so navigation is synced only with a
            // positive key. Before the connection is ready the call does nothing.
            long elapsed = engine.messageLog.getSelectedKey();
            if (elapsed > 0) {
                engine.navigation.sync(elapsed);
            }
        }
    }

    /**
     * Returns -1 before the connection is ready, -2 when no contact is selected in the buddy list,
     * otherwise the list the selected contact is on (Navigation.getState).
     */
    public int getTimeState() {
        if (engine.connectivity.isReady()) {
            long elapsed = engine.messageLog.getSelectedKey();
            if (elapsed > 0) {
                return engine.navigation.getState(elapsed);
            }
            return -2;
        }
        return -1;
    }

    /**
     * Navigation states 2 and 3 (a stranger, a blocked number) count as not running; every other
     * state, including unknown ones, counts as running.
     */
    public boolean isRunning(long time) {
        // No readiness check here, so navigation is asked even before the connection is up.
        switch (engine.navigation.getState(time)) {
            case 3: 
            case 2: {
                return false;
            }
        }
        return true;
    }

    public int getSelected() {
        if (engine.connectivity.isReady()) {
            // Returns -1 while not connected, otherwise the state messageLog reports for the
            // selected entry.
            return engine.messageLog.getSelectedState();
        }
        return -1;
    }

    public void setMode(int mode) {
        if (engine.connectivity.isReady()) {
            engine.navigation.setMode(mode);
        }
    }

    public void reset() {
        if (engine.connectivity.isReady()) {
            // Clears the current session first, then the engine's commands.
            AppConfig2.currentSession.reset();
            engine.commands.reset();
        }
    }

    public void loadState() {
        // A volume above zero turns the IM sounds on; the invisible-login setting goes along.
        setLocked(AppConfig2.currentSession.getLevel() > 0);
        setPaused(AppConfig2.currentSession.isReady());
    }

    private void setLocked(boolean locked) {
        engine.connectivity.setLocked(locked);
    }

    public void start() {
        if (engine.connectivity.isReady()) {
            // The session is reset before the navigation command. pause, stop, skip, showMessage,
            // playIntro and finish follow the same order and are likewise skipped until the
            // connection is ready.
            AppConfig2.currentSession.reset();
            engine.navigation.start();
        }
    }

    public void pause() {
        if (engine.connectivity.isReady()) {
            AppConfig2.currentSession.reset();
            engine.navigation.pause();
        }
    }

    public void stop() {
        if (engine.connectivity.isReady()) {
            AppConfig2.currentSession.reset();
            engine.navigation.stop();
        }
    }

    public int getMode() {
        return engine.messageLog.groupingMode;
    }

    public void toggleMode() {
        // Flips between 0 and 1, and any value other than 0 becomes 0. The menu is rebuilt for the
        // new grouping, and then the scroll position is reset.
        engine.messageLog.groupingMode = engine.messageLog.groupingMode == 0 ? 1 : 0;
        engine.messageLog.rebuildMenu();
        engine.messageLog.resetScroll();
    }

    public void skip() {
        if (engine.connectivity.isReady()) {
            AppConfig2.currentSession.reset();
            engine.navigation.skip();
        }
    }

    public void showMessage(Displayable displayable, long delay) {
        if (engine.connectivity.isReady()) {
            AppConfig2.currentSession.reset();
            // A null displayable or a delay of zero or less calls hide instead of show, so
            // showMessage(null, 0) hides.
            if (displayable != null && delay > 0) {
                engine.navigation.show(displayable, delay);
            } else {
                engine.navigation.hide();
            }
        }
    }

    public void playIntro() {
        if (engine.connectivity.isReady()) {
            AppConfig2.currentSession.reset();
            engine.navigation.play(0);
        }
    }

    public void finish() {
        if (engine.connectivity.isReady()) {
            AppConfig2.currentSession.reset();
            engine.navigation.finish();
        }
    }

    public int getCount() {
        return engine.messageLog.countVisibleItems();
    }

    public void advance() {
        if (engine.connectivity.isReady()) {
            // A status above 0 means pending messages (1) or a known last contact (2 and up), and
            // only then is the selection cancelled.
            if (getStatus() > 0) {
                engine.messageLog.cancelSelection();
            }
        }
    }

    /**
     * 0 means no activity, 1 means messages are pending, and 2 or more means 2 plus the face of
     * the contact who last wrote or came online (drawn by drawBanner), a negative face clamped to
     * 0. Example: face 5 gives 7.
     */
    public int getStatus() {
        if (engine.connectivity.getPendingCount() > 0) {
            return 1;
        }
        // Reached only when nothing is pending; a last-contact time of zero or less falls through
        // to status 0.
        long lastTime = engine.connectivity.getLastContact();
        if (lastTime > 0) {
            short interval = engine.connectivity.getStatusIcon(lastTime);
            if (interval < 0) {
                interval = 0;
            }
            return 2 + interval;
        }
        return 0;
    }

    public void drawScene(Graphics g) {
        // Each draw method paints nothing until the connection is ready, which leaves whatever the
        // caller drew before in place.
        if (engine.connectivity.isReady()) {
            engine.messageLog.paint(g);
        }
    }

    public void drawHud(Graphics g) {
        if (engine.connectivity.isReady()) {
            engine.fileTransfer.paint(g);
        }
    }

    public void drawOverlay(Graphics g) {
        if (engine.connectivity.isReady()) {
            engine.overlay.paint(g);
        }
    }

    public void drawMenu(Graphics g) {
        if (engine.connectivity.isReady()) {
            engine.gameState.paint(g);
        }
    }

    public int getHudValue() {
        // getHudValue and getMenuItems skip the readiness check and query their layer directly.
        return engine.fileTransfer.getMode();
    }

    public String[] getMenuItems() {
        return engine.gameState.getSoftKeyLabels();
    }

    public void handlePointer(int x, int y) {
        if (engine.connectivity.isReady()) {
            engine.messageLog.onKeyPressed(x, y);
        }
    }

    public void handleHud(int p1, int p2) {
        if (engine.connectivity.isReady()) {
            engine.fileTransfer.onKey(p1, p2);
        }
    }

    public void handleOverlay(int flag, int param) {
        if (engine.connectivity.isReady()) {
            engine.overlay.handle(flag, param);
        }
    }

    public void handleMenu(int selected, int frame) {
        if (engine.connectivity.isReady()) {
            engine.gameState.handleKey(selected, frame);
        }
    }

    public long getElapsed() {
        // Returns the raw selected key without the readiness check, so callers see zero or less
        // when nothing is selected.
        return engine.messageLog.getSelectedKey();
    }

    public int getProgress() {
        return engine.messageLog.getRefreshDelay();
    }

    public void startGame() {
        if (!engine.connectivity.isReady()) {
            return;
        }
        // The steps run in this order: the list scene is shown, the session is dismissed, the poll
        // interval is set to 10, then connectivity and file transfer are reset.
        GameController.scene.showList();
        AppConfig2.currentSession.dismiss();
        engine.messageLog.setPollInterval(10);
        engine.connectivity.reset();
        engine.fileTransfer.reset();
    }

    public void clearState() {
        // Resets connectivity whether or not the connection is ready.
        engine.connectivity.reset();
    }

    public void switchMode() {
        if (!engine.connectivity.isReady()) {
            return;
        }
        engine.shutdown();
    }

    private void setPaused(boolean paused) {
        engine.connectivity.setPaused(paused);
    }

    public void initSession(String config, byte[] pin, boolean useSms) {
        // config must be a decimal integer string: Integer.parseInt throws NumberFormatException
        // before musicOn or connectivity is touched. The same string and the pin then go to open,
        // after setState(1) and init.
        UiConfig.mode = Integer.parseInt(config);
        musicOn = useSms;
        engine.connectivity.setState(1);
        engine.connectivity.init();
        engine.connectivity.open(config, pin);
    }

    public void sendPing() {
        if (musicOn) {
            // The status change and the poll interval both use 40.
            engine.connectivity.changeStatus(40);
            engine.messageLog.setPollInterval(40);
        }
    }

    public String getLabel(long time, int mode) {
        return engine.connectivity.getDisplayName(time);
    }

    public void drawBanner(Graphics g, int x, int y, int w, int h) {
        engine.iconSheet.drawHead(g, x, y, w, h);
    }

    public String getTitle() {
        return GameController2.resources.titleText;
    }

    public String getSubtitle() {
        return GameController2.resources.subtitleText;
    }

    /** True when the IM knows that number as a friend. */
    public boolean isFriend(long id) {
        return engine.connectivity.indexOf(1, id) >= 0;
    }

    /** Asks the IM server to add that number as a friend; the answer shows over the canvas. */
    public void addFriend(GameCanvas canvas, int id) {
        // The id is passed as its decimal string, so 1234 becomes "1234".
        engine.recordScreen.startSearch(canvas, String.valueOf(id));
    }

    /** The game login saved the sound and invisible settings: the IM takes them over. */
    public void clearRefs() {
        loadState();
    }

    /** The game logged out: the IM chat window closes. */
    public void hideChat() {
        engine.fileTransfer.close();
    }
}
