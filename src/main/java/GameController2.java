/*
 * Glue class for a MIDP chat and game client. It builds the network, screen and resource objects
 * in a fixed order, receives network callbacks and routes each one to the chat log, record list,
 * info, input or file screens or to the shared scene. A 500 ms timer drives the periodic ticks of
 * connectivity, the message log and file transfer. It also plays two MIDI cues and vibrates
 * according to the sound and vibration settings, shows forms, alerts and text boxes, hands URLs
 * and phone numbers to the platform, and offers static drawing helpers for the status bar, boxes
 * and gradients.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class GameController2 extends TimerTask implements NetworkListener, AppController, CommandListener, 
        PlayerListener {

    public static final Font labelFont = AppConfig2.smallFont;
    public static final Font textFont = AppConfig2.smallFont;
    /**
     * Static and shared by all instances; the constructor overwrites it from
     * AppConfig2.retryDelay, and drawStatusBar uses it as the bar height for vertically centring
     * text.
     */
    public static int itemHeight = 25;
    private final int timeoutTicks = 6;
    /**
     * The font height, raised to at least 16, plus 4 px; a 12 px font gives 20, an 18 px font
     * gives 22.
     */
    public static final int lineHeight = (textFont.getHeight() > 16 ? textFont.getHeight() : 16) + 4;
    public ColorScheme settings;
    public static int colorIndex = 0;
    public static Display display;
    public static Resources resources;
    public Navigation navigation;
    public BuddyListView messageLog;
    public InfoScreen dialogs;
    public RecordListScreen recordScreen;
    public RequestQueue serverLink;
    public Overlay overlay;
    public SessionClient sessionClient;
    public IconSheet iconSheet;
    public InputHandler commands;
    public ChatScreen3 gameState;
    public Connectivity connectivity;
    private MIDlet midlet;
    public ChatScreen2 fileTransfer;
    private InputScreen tasks;
    private Form form;
    private Alert alert = null;
    private Displayable alertReturnScreen = null;
    private Player musicPlayer;
    private InputStream musicStream;
    private Player effectPlayer;
    private InputStream effectStream;
    private Timer timer = null;
    private int pendingState = 0;
    private int selectedIndex = -1;
    public static Rect2 statusBarArea;
    /**
     * Filled once by the static initializer below; read-only afterwards.
     */
    static int[] crcTable = new int[256];
    public Canvas canvas;
    private String statusText = null;
    private int statusTextWidth;
    private long statusTextTime;
    private long statusTextDuration;

    // CRC-32 lookup table (reflected polynomial)
    static {
        // Each entry is its byte value put through eight shift-and-conditional-xor steps, so
        // crcTable[0] stays 0.
        for (int i = 0; i < 256; i++) {
            int value = i;
            for (int bit = 0; bit < 8; bit++) {
                if ((value & 1) != 0) {
                    value = 0xedb88320 ^ value >>> 1;
                } else {
                    value >>>= 1;
                }
            }
            crcTable[i] = value;
        }
    }

    public GameController2(MIDlet midlet, Canvas canvas) {
        this.canvas = canvas;
        // Since itemHeight is static, each new controller resets it for every user.
        itemHeight = AppConfig2.retryDelay;
        this.midlet = midlet;
        display = Display.getDisplay(midlet);
        resources = new Resources();
        // The record-store index is read before Connectivity is built (it loads its settings and
        // the last account), and the language is set before any screen object is created, so
        // later constructors see the configured language.
        RmsTools.init();
        connectivity = new Connectivity(this, resources, midlet);
        connectivity.setLanguage(Resources.getLanguage());
        // Static, so the latest controller's rectangle is the one all static drawing code sees.
        statusBarArea = new Rect2(0, 0, AppConfig2.loginState, AppConfig2.sequenceNumber);
        // Uses the queue that Connectivity owns, so both refer to one request queue.
        serverLink = connectivity.queue;
        // Each screen gets this while settings, sessionClient and later fields are still null, so
        // a screen constructor that reads them through this sees null.
        navigation = new Navigation(this);
        messageLog = new BuddyListView(this);
        dialogs = new InfoScreen(this);
        recordScreen = new RecordListScreen(this);
        iconSheet = new IconSheet();
        commands = new InputHandler(this);
        tasks = new InputScreen(this);
        fileTransfer = new ChatScreen2(this);
        gameState = new ChatScreen3(this);
        overlay = new Overlay(this);
        settings = new ColorScheme();
        sessionClient = new SessionClient();
        // colorIndex is static and indexes ColorPalette.listTextColors in drawStatusBar, so it must stay
        // within that array's bounds.
        colorIndex = connectivity.getColorScheme();
    }

    /**
     * Runs run() every 500 ms, starting 500 ms after scheduling.
     */
    public void startTimer() {
        // A java.util.Timer cannot reschedule a task it has already run. Calling startTimer again
        // while running does nothing. After stopTimer a new Timer gets a fresh TimerTask that
        // delegates to run.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new TimerTask() {
                public void run() {
                    GameController2.this.run();
                }
            }, 500L, 500L);
        }
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void resumeTimer() {
        startTimer();
    }

    /**
     * Settings are saved before the timer stops, so a tick that is still running cannot delay the
     * save.
     */
    public void shutdown() {
        connectivity.saveSettings();
        stopTimer();
    }

    /**
     * Builds a new Form on each call. The extra info command is added only when the main command's
     * label equals resources.detailsLabel. The listener is set even when it is null.
     */
    public void showForm(String title, String text, CommandListener listener, Command command, Command extra) {
        form = new Form(title);
        form.append(text);
        if (command != null) {
            form.addCommand(command);
        }
        if (command != null && command.getLabel().equals(resources.detailsLabel)) {
            form.addCommand(RecordListScreen.getInfoCommand);
        }
        if (extra != null) {
            form.addCommand(extra);
        }
        form.setCommandListener(listener);
        display.setCurrent(form);
    }

    public void vibrate(int duration) {
        if (connectivity.isVibrationEnabled()) {
            display.vibrate(duration);
        }
    }

    /**
     * Closes streams before players and clears each field. An exception thrown by any close is
     * discarded.
     */
    private void stopAllPlayers() {
        try {
            if (musicStream != null) {
                musicStream.close();
                musicStream = null;
            }
            if (musicPlayer != null) {
                musicPlayer.close();
                musicPlayer = null;
            }
            if (effectStream != null) {
                effectStream.close();
                effectStream = null;
            }
            if (effectPlayer != null) {
                effectPlayer.close();
                effectPlayer = null;
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Type 1 is the music cue and type 2 the effect cue; any other value does nothing. The state
     * is checked again before deallocate, because stop may leave the player closed. The field is
     * cleared so that startPlayer builds a new player.
     */
    void stopPlayer(int type) {
        try {
            if (musicPlayer != null && type == 1) {
                if (musicPlayer.getState() != musicPlayer.CLOSED) {
                    musicPlayer.stop();
                }
                if (musicPlayer.getState() != musicPlayer.CLOSED) {
                    musicPlayer.deallocate();
                }
                musicPlayer.close();
                musicPlayer = null;
            }
            if (effectPlayer != null && type == 2) {
                if (effectPlayer.getState() != effectPlayer.CLOSED) {
                    effectPlayer.stop();
                }
                if (effectPlayer.getState() != effectPlayer.CLOSED) {
                    effectPlayer.deallocate();
                }
                effectPlayer.close();
                effectPlayer = null;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * A cue that is already playing is not restarted, so repeated triggers while it plays are
     * dropped. Otherwise stopPlayer releases a stopped or finished player, and the switch then
     * normally creates a fresh Player from the bundled MIDI resource. Any failure tears down both
     * cues through stopAllPlayers.
     */
    private void startPlayer(int type) {
        try {
            if (!connectivity.isSoundEnabled()) {
                return;
            }
            if (type == 1 && musicPlayer != null
                    && musicPlayer.getState() == Player.STARTED) {
                return;
            }
            if (type == 2 && effectPlayer != null
                    && effectPlayer.getState() == Player.STARTED) {
                return;
            }
            stopPlayer(type);
        } catch (Exception exception) {
            stopAllPlayers();
        }
        try {
            switch (type) {
                case 1: {
                    if (musicPlayer == null) {
                        musicStream = getClass().getResourceAsStream("/msg.mid");
                        musicPlayer = Manager.createPlayer(musicStream, "audio/midi");
                        musicPlayer.addPlayerListener(this);
                    }
                    musicPlayer.prefetch();
                    musicPlayer.start();
                    break;
                }
                case 2: {
                    if (effectPlayer == null) {
                        effectStream = getClass().getResourceAsStream("/Global.mid");
                        effectPlayer = Manager.createPlayer(effectStream, "audio/midi");
                        effectPlayer.addPlayerListener(this);
                    }
                    effectPlayer.prefetch();
                    effectPlayer.start();
                    break;
                }
            }
        } catch (Exception exception) {
            stopAllPlayers();
        }
    }

    public void playIfEnabled(int type) {
        if (connectivity.isSoundEnabled()) {
            startPlayer(type);
        }
    }

    /**
     * While the alert is on screen, this returns the screen stored by the last showAlert that was
     * given a return screen, not the Alert itself.
     */
    public Displayable getCurrentScreen() {
        Displayable current = display.getCurrent();
        if (current == alert) {
            return alertReturnScreen;
        }
        return current;
    }

    /**
     * With a return screen the alert closes after 3 s and shows that screen. Without one it stays
     * 5 s and Display restores the screen that was current before it.
     */
    public void showAlert(String title, String message, AlertType type,
            Displayable returnScreen) {
        try {
            alert = new Alert(title, message, null, type);
            if (returnScreen != null) {
                alertReturnScreen = returnScreen;
                alert.setTimeout(3000);
                display.setCurrent(alert, alertReturnScreen);
            } else {
                alert.setTimeout(5000);
                display.setCurrent(alert);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public void openUrl(String url) {
        String urlString = url.trim();
        if (!urlString.startsWith("http://")) {
            urlString = "http://".concat(urlString);
        }
        try {
            if (midlet.platformRequest(urlString)) {
                showAlert(resources.infoTitle, resources.browserNotice, AlertType.INFO, null);
            }
        } catch (ConnectionNotFoundException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * "123" becomes "tel:123". The platform's answer changes nothing here: the method returns in
     * either case.
     */
    public void dialPhone(String phone) {
        String number = phone.trim();
        if (!number.startsWith("tel:")) {
            number = "tel:".concat(number);
        }
        try {
            if (midlet.platformRequest(number)) {
                return;
            }
        } catch (ConnectionNotFoundException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Stopping and deallocating at end of media leaves the player non-null but not STARTED, so the
     * next startPlayer releases it and builds a new one.
     */
    public void playerUpdate(Player player, String event, Object data) {
        if (event == "endOfMedia") {
            try {
                player.stop();
                player.deallocate();
            } catch (Exception exception) {
            }
        }
    }

    public void showNotice(String text) {
        GameController.scene.showNotice(text);
    }

    public void onResult(int frameId, int contentType) {
    }

    public void onMessage(String message, String method, String url,
            String headers, String status, String params, String body,
            String action, String imageUrl, int id) {
        dialogs.showDetail(message, url, headers, status, method, params, imageUrl);
    }

    /**
     * A type 0 result first rebuilds the chat menu; the record screen gets the result for every
     * type. onCodeResult follows the same pattern.
     */
    public void onNumberResult(int messageType, String mimeType, int frameId) {
        if (messageType == 0) {
            messageLog.rebuildMenu();
        }
        recordScreen.handleResult(messageType, mimeType);
    }

    public void onCodeResult(int messageType, String data, int frameId) {
        if (messageType == 0) {
            messageLog.rebuildMenu();
        }
        recordScreen.handleNotice(messageType, data);
    }

    /**
     * Only type 0 with a text other than "0" sets the unread notice and rebuilds the menu; all
     * other calls do nothing.
     */
    public void onHangup(int messageType, String text, int frameId) {
        if (messageType == 0) {
            if (!text.equals("0")) {
                messageLog.setMessage(resources.unreadNotice);
                messageLog.rebuildMenu();
            }
        }
    }

    public void onBatch(String list, String[] names, String[] titles,
            String[] subtitles, String[] timestamps, String[] types, String[] imageUrls,
            int frameId) {
        recordScreen.loadRecords(list, names, titles, subtitles, timestamps,
                types, imageUrls);
    }

    /**
     * Clears the logged-in flag on the score shared with the canvas before closing file transfer,
     * then switches the scene to offline.
     */
    public void onDisconnected(int frameId, int secondsRemaining) {
        Main.displayHolder.canvas.getScore().loggedIn = false;
        fileTransfer.close();
        GameController.scene.showOffline();
    }

    public void onSoundEnded(String url, String title, String artist, int type) {
        playIfEnabled(1);
        vibrate(500);
    }

    /**
     * Sound and vibration fire even when disconnected. The name with an up-arrow mark goes to the
     * log and to the status text for 3000 ms only while connected.
     */
    public void onContactOnline(long bytes, int totalPackets) {
        playIfEnabled(2);
        vibrate(500);
        if (connectivity.isConnected()) {
            messageLog.setMessage(connectivity.getDisplayName(bytes) + '\u2191');
            showStatusText(connectivity.getDisplayName(bytes) + '\u2191', 3000);
            messageLog.rebuildMenu();
        }
    }

    public void onLoggedIn() {
        Main.displayHolder.canvas.getScore().loggedIn = true;
        // The number joins the accounts the login forms offer (with its hash when "save password"
        // is ticked), and is the logged-in user whose hash the game login checks, as a game
        // login's is.
        GameScreen3.turnCount = Integer.parseInt(connectivity.getAccountId());
        GameScreen3.dataBuffer = connectivity.getPasswordHash();
        Main.displayHolder.canvas.getCards().saveAccount(GameScreen3.turnCount, GameScreen3.dataBuffer);
        messageLog.rebuildMenu();
        messageLog.start();
        GameController.scene.onSynced();
    }

    public void onRecords(String[] inputs, String[] params, String[] menuTitle,
            boolean cancelled) {
        messageLog.rebuildMenu();
    }

    public void onSyncFinished() {
        messageLog.rebuildMenu();
    }

    public void onBackPressed() {
        if (tasks.isWaiting()) {
            tasks.setWaiting(false);
        }
    }

    /**
     * Leaves any waiting input state and resets the activity counter before the scene opens the
     * text.
     */
    public void showStatus(String text) {
        if (tasks.isWaiting()) {
            tasks.setWaiting(false);
        }
        connectivity.resetActivity();
        GameController.scene.openText(text);
    }

    public void onUrlCommand(String url) {
        openUrl(url);
    }

    public void onPhoneCommand(String phone) {
        dialPhone(phone);
    }

    /**
     * Commands and the listener are attached only when the array is non-empty, so with null or no
     * commands the listener is ignored. The MIDP TextBox constructor rejects an initial text
     * longer than maxSize.
     */
    public TextBox createTextBox(String title, String initialText,
            int maxSize, int inputType, Command[] commands,
            CommandListener listener) {
        TextBox textBox = new TextBox(title, initialText, maxSize, inputType);

        if (commands != null && commands.length > 0) {
            for (int i = 0; i < commands.length; i++) {
                textBox.addCommand(commands[i]);
            }
            textBox.setCommandListener(listener);
        }
        display.setCurrent(textBox);

        return textBox;
    }

    public void onConnected() {
        if (connectivity.isConnected()) {
            GameController.scene.showOnline();
        } else {
            GameController.scene.showOffline();
        }
    }

    public void setScreen(Displayable displayable) {
        display.setCurrent(displayable);
    }

    /**
     * Does nothing while sessionClient is null.
     */
    public void requestWithCallback(String param1, String param2,
            NetworkListener callback) {
        if (sessionClient != null) {
            sessionClient.request(param1, param2, callback);
        }
    }

    public void onTextStart(int frameId, String title) {
    }

    public boolean isFileBusy() {
        return GameController.scene.isBusy();
    }

    public void onStatusUpdate(int statusCode, String message) {
        connectivity.resetActivity();
        GameController.scene.showStatus(message);
    }

    /**
     * The menu is rebuilt only when file transfer reports that it did not handle the result.
     */
    public void onFileReady(String filename, String sessionId) {
        playIfEnabled(1);
        vibrate(500);
        if (!fileTransfer.onSendResult(filename, sessionId)) {
            messageLog.rebuildMenu();
        }
    }

    /**
     * Formats the time as 24-hour "HH:mm" in the default Calendar time zone, for example 9:05
     * becomes "09:05".
     */
    public static String formatTime(long millis) {
        Date date = new Date(millis);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(padNumber(calendar.get(Calendar.HOUR_OF_DAY), 2));
        stringbuffer.append(':').append(padNumber(calendar.get(Calendar.MINUTE), 2));
        return stringbuffer.toString();
    }

    /**
     * Left-pads with '0' characters to the given width: (7, 2) gives "07", while (123, 2) stays
     * "123" because the loop count is negative.
     */
    public static String padNumber(int value, int width) {
        StringBuffer stringbuffer = new StringBuffer();
        stringbuffer.append(value);
        width -= stringbuffer.length();
        for (int i = 0; i < width; i++) {
            stringbuffer.insert(0, 0);
        }
        return stringbuffer.toString();
    }

    /**
     * Called from the timer thread. Any exception is swallowed so that java.util.Timer, which
     * stops for good when a task throws, keeps ticking. A throw in an earlier tick skips the later
     * ones for that round only.
     */
    public void run() {
        try {
            connectivity.tick();
            messageLog.tick();
            fileTransfer.onTick();
        } catch (Exception exception) {
        }
    }

    public void commandAction(Command command, Displayable disp) {
    }

    public void onDataStart(int requestId, int status, String name) {
    }

    public void onIncoming(int requestId, int status, String name, byte[] data) {
        tasks.handleResponse(requestId, status, name, data);
    }

    /**
     * A null text clears the status message. Width, start time and duration then keep their
     * previous values.
     */
    public void showStatusText(String text, long duration) {
        statusText = text;
        if (text == null) {
            return;
        }
        statusTextWidth = textFont.stringWidth(statusText);
        statusTextTime = System.currentTimeMillis();
        statusTextDuration = duration;
    }

    /**
     * Clips to a clipX by clipY window placed at (x, y) according to the anchor. The image is
     * shifted by (clipW, clipH), so the part of the image starting at that offset shows through.
     * Anchor 3 centres the window on the point; anchor 17 centres it horizontally with its top at
     * y; anything else puts its top-left at the point. For example, anchor 3 with x=50 and
     * clipX=20 clips x to 40..59 and draws at 40-clipW. clipRect intersects the existing clip, and
     * the saved clip is restored afterwards.
     */
    public static void drawClippedImage(Image image, int x, int y, int clipW, int clipH,
            int clipX, int clipY, int anchor, Graphics g) {
        int clipSave_x = g.getClipX();
        int clipSave_y = g.getClipY();
        int clipSave_width = g.getClipWidth();
        int clipSave_height = g.getClipHeight();
        int drawX;
        int drawY;
        switch (anchor) {
            case 3: {
                drawX = x - clipW - clipX / 2;
                drawY = y - clipH - clipY / 2;
                g.clipRect(x - clipX / 2, y - clipY / 2, clipX, clipY);
                break;
            }
            case 17: {
                drawX = x - clipW - clipX / 2;
                drawY = y - clipH;
                g.clipRect(x - clipX / 2, y, clipX, clipY);
                break;
            }
            default: {
                drawX = x - clipW;
                drawY = y - clipH;
                g.clipRect(x, y, clipX, clipY);
                break;
            }
        }
        // Anchor 20 is Graphics.TOP|LEFT.
        g.drawImage(image, drawX, drawY, 20);
        g.setClip(clipSave_x, clipSave_y, clipSave_width, clipSave_height);
    }

    /**
     * Anchor 1 centres the text, 2 right-aligns it 6 px from the bar's edge, and anything else
     * left-aligns it 6 px in. Each case is vertically centred within itemHeight. The text colour
     * comes from the static colorIndex.
     */
    public void drawStatusBar(String text, int anchor, boolean showIndicator,
            int y, Graphics g) {
        AppConfig2.currentSession.draw(g);
        g.setColor(ColorPalette.listTextColors[colorIndex]);
        g.setFont(textFont);
        int textHeight = textFont.getHeight();
        if (anchor == 1) {
            g.drawString(text, statusBarArea.x + statusBarArea.width / 2,
                    y + (itemHeight - textHeight) / 2, 17);
        } else if (anchor == 2) {
            g.drawString(text, statusBarArea.x + statusBarArea.width - 6, y
                    + (itemHeight - textHeight) / 2, 24);
        } else {
            g.drawString(text, statusBarArea.x + 6,
                    y + (itemHeight - textHeight) / 2, 20);
        }
        int iconWidth = 16;
        int iconHeight = 16;
        int iconX = -1;
        int iconY = 0;
        // The indicator draws the clock 50 px from the right edge, then a 16x16 frame from the
        // icon sheet. Column 0 means sound only, 1 neither, 2 both, and 3 vibration only. Anchor
        // 10 (VCENTER|RIGHT) places the icon's right edge at width-4 and its centre at mid-bar.
        if (showIndicator) {
            g.drawString(formatTime(System.currentTimeMillis()),
                    statusBarArea.x + statusBarArea.width - 50,
                    y + (itemHeight - textHeight) / 2, 20);
            // icon frame depends on the sound and vibration settings
            if (!connectivity.isVibrationEnabled() && !connectivity.isSoundEnabled()) {
                iconX = 1;
            } else if (connectivity.isSoundEnabled() && connectivity.isVibrationEnabled()) {
                iconX = 2;
            } else if (connectivity.isSoundEnabled() && !connectivity.isVibrationEnabled()) {
                iconX = 0;
            } else if (!connectivity.isSoundEnabled() && connectivity.isVibrationEnabled()) {
                iconX = 3;
            }
            g.drawRegion(iconSheet.onlineIcons, iconX * iconWidth, iconY,
                    iconWidth, iconHeight, 0, statusBarArea.width - 4,
                    y + itemHeight / 2, 10);
        }
    }

    /**
     * Draws a box in the colour scheme's gradient and border colours.
     */
    public void drawFrame(int x, int y, int width, int height, Graphics g) {
        drawBorderedBox(x, y, width, height, settings.gradientStart, settings.gradientEnd,
                settings.borderColor, g);
    }

    /**
     * Fills the inside 1 px in from the edges, then draws four sides that stop short of the
     * corners. A 10 px wide box gets a top line from x+1 to x+8, so its corner pixels show the
     * background.
     */
    public static void drawBorderedBox(int x, int y, int width, int height,
            int color1, int color2, int borderColor, Graphics g) {
        fillGradient(x + 1, y + 1, width - 2, height - 2, color1, color2, 1, false, g);
        g.setColor(borderColor);
        g.drawLine(x + 1, y, x + width - 2, y);
        g.drawLine(x + 1, y + height - 1, x + width - 2, y + height - 1);
        g.drawLine(x, y + 1, x, y + height - 2);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 2);
    }

    /**
     * Draws bands step pixels thick along the chosen axis. Each band's colour is blended at
     * offset/length, so the first band is exactly color1 and the last nears color2. Because total
     * is width or height and the loop only runs when it is positive, blendColor never divides by
     * zero here.
     */
    public static void fillGradient(int x, int y, int width, int height,
            int color1, int color2, int step, boolean horizontal, Graphics g) {
        if (horizontal) {
            for (int offset = 0; offset < width; offset += step) {
                g.setColor(blendColor(color1, color2, offset, width));
                g.fillRect(x + offset, y, step, height);
            }
        } else {
            for (int offset = 0; offset < height; offset += step) {
                g.setColor(blendColor(color1, color2, offset, height));
                g.fillRect(x, y + offset, width, step);
            }
        }
    }

    // linear interpolation of each ARGB channel from color1 to color2
    public static int blendColor(int color1, int color2, int step, int total) {
        return (((color2 >>> 24 & 0xFF) * step + (color1 >>> 24 & 0xFF)
                * (total - step))
                / total << 24 & 0xFF000000)
                | (((color2 >> 16 & 0xFF) * step + (color1 >>> 16 & 0xFF)
                * (total - step))
                / total << 16 & 0xFF0000)
                | (((color2 >> 8 & 0xFF) * step + (color1 >>> 8 & 0xFF)
                * (total - step))
                / total << 8 & 0xFF00)
                | ((color2 & 0xFF) * step + (color1 & 0xFF) * (total - step))
                / total & 0xFF;
    }
}
