/*
 * Shares one set of static images, layout numbers, popups and animation counters among all
 * full-screen views, loaded by the first constructor call and then drawn and updated by every
 * subclass. paint lays out the bottom status bar and soft keys around the subclass's drawBody,
 * while drawMenuBar, drawTabBar and the draw helpers paint headers, the grid menu, frames, chat
 * bubbles and card effects. Key presses enter through dispatchKey, and touches through
 * pointerReleased, which turns taps into the same virtual key codes. onKeyPressed then serves, in
 * order, the popup queue, the grid menu, the list menu and finally the subclass's handleKey.
 * onTick counts down every timer and effect at 200, 400 and 1000 ms cadences derived from the
 * canvas frame time, and repaints only when something changed.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Subclasses supply the body drawing, key, touch, command and popup-button handling. Nearly all
 * state is static, so whichever screen is current reads and writes the same fields.
 */
public abstract class GameScreen2 {
    public static Display displayHolder;
    /**
     * Set only by the first constructor call. Its non-null value is what keeps later constructors
     * from loading the shared images again.
     */
    public static GameScreen3 game;
    public static GameCanvas canvas;
    public static boolean menuReady = false;
    public static Image headsImage;
    private static Image headImage;
    public static int headSize;
    public static Image sysIcon;
    public static Image sqqIcon;
    public static Image superQqImage;
    public static Image superQqSmall;
    public static Image chatPopImage;
    public static ChatBubble chatMessage;
    /**
     * Three card effect slots. placeCard stores a position in count (x) and mode (y), and onTick
     * steps slot through eight large frames and then offset through three small ones before
     * clearing dirty.
     */
    public static ConnState[] cards;
    /**
     * Indexed by ConnState.kind. placeCard raises a flag and onTick lowers it as soon as that card
     * has passed its eight large frames.
     */
    public static boolean[] cardActive = {false, false, false};
    public static String holder = "http://portal.example/i/214/@{MGHALLGID}";
    public static boolean inviteMode = false;
    public static Image[] msgBackgrounds;
    public static boolean bannerActive = false;
    /**
     * Counted down by one on each 1000 ms step of onTick; bannerActive drops once it reaches zero.
     */
    public static int bannerTicks = 0;
    public static boolean unusedFlag3 = false;
    public static MenuEntry popupMessage;
    public static boolean unusedFlag4 = false;
    public static int unusedCount1 = 0;
    public static boolean unusedFlag5 = false;
    public static int unusedCount2 = 0;
    public static boolean flashActive = false;
    /**
     * showFlash sets 15. onTick subtracts one per tick, but only while screen 105 is current, so
     * the flash lasts 15 ticks of that screen.
     */
    public static int flashCount = 0;
    public static MenuEntry infoMessage;
    public static boolean unusedFlag6 = false;
    public static Image fogImage;
    public static int[] fogSize;
    public static boolean[] slotActive = {false, false, false};
    /**
     * activateSlot resets an age to 0. onTick adds one per effect step to each active slot and
     * switches the slot off once its age reaches 5.
     */
    public static int[] slotAges = {0, 0, 0};
    public static boolean shaking = false;
    public static Image openCardImage;
    public static int shakeTicks = 0;
    public static boolean pulseOn = false;
    public static boolean unusedFlag1 = false;
    public static int pulsePhase = 0;
    public static boolean unusedFlag2 = false;
    public static boolean fogActive = false;
    /**
     * fogX starts at the right edge and moves left by fogStep on each effect step. With 240 and 8
     * frames the step is 30, so nine steps take it from 240 to -30, and the sweep ends when
     * fogFrames drops below zero.
     */
    public static int fogX = 240;
    public static int fogFrames = 8;
    public static int fogStep = fogX / fogFrames;
    public static boolean sparkleOn = false;
    public static int sparkleTicks = 0;
    public static int sparklePhase = 0;
    protected byte screenId = -1;
    /**
     * Decides the header drawMenuBar paints: 1 (and 0 on some screens) gets the tab bar, 2 a fixed
     * caption and 3 the titleText. Kind 1 also enables tab switching with '7' and '9', and paint
     * hides the notice on kind 3 screens.
     */
    protected byte kind = 0;
    protected String titleText = null;
    private final int initialState = 3;
    /**
     * Set to 3 on every tab change and counted down once per onTick. Tab switches by key or touch
     * are refused until it is back to zero, which stops one long press from skipping several tabs.
     */
    private int cooldownTicks = 0;
    protected static Image tabIcon;
    /**
     * Tab captions indexed by tabIndex. drawMenuBar skips index 1 in the tab bar and only loops
     * over indexes 0 to 3.
     */
    protected static String[] menuLabels = {"QQ游戏", "手机QQ", "游戏中心", "热门推荐", "单机游戏"};
    public static byte sendValue = 1;
    /**
     * Selected tab, 0 to 3. openSelectedMenu maps 0 to the screen for the current score state, 1
     * to the start menu, 2 to the web page and 3 to screen 108. Switching by key or touch skips 1.
     */
    protected static byte tabIndex = 0;
    /**
     * -1 means the tab bar does not have focus. 0 selects the first palette in drawMenuBar and
     * lets the left and right keys switch tabs; any other value selects the second palette.
     */
    protected static byte styleVariant = -1;
    public static int headsHeight;
    public static String leftSoftLabel = null;
    public static String rightSoftLabel = null;
    /**
     * Hour and zero-padded minute text written by updateClock and drawn by paint when no caption
     * is shown.
     */
    private static String clockText;
    private static Calendar calendar;
    public static boolean loading = false;
    /**
     * Queue of SidePanel popups. Only element 0 is painted and receives input, and it is removed
     * after its button has been handled.
     */
    public static Vector popups = new Vector();
    /**
     * Monitor for changes to popups made by onKeyPressed and onTimeoutFlag. Any object can be
     * locked, and a zero-length array is a small one.
     */
    private static int[] popupLock = new int[0];
    /**
     * True while the list menu drawn by AppUtils2.drawMenu is up. It takes key and touch input
     * ahead of the normal screen handling and replaces the soft keys with Select and Cancel.
     */
    public static boolean menuActive;
    public static short pendingShort;
    public static boolean waitingReturn = false;
    public static String hintLine = null;
    /**
     * Left edge of long toast text. It starts one scrollStep inside the info box and moves left by
     * scrollStep until the text's right end fits inside the box.
     */
    private static int toastX;
    protected static int boxX;
    protected static int boxY;
    protected static int boxW;
    protected static int boxH;
    protected static String toastText;
    private static int toastWidth = 0;
    /**
     * showToast sets -3. See onTick for the full sequence of values up to 104, where the text is
     * cleared.
     */
    private static int toastTimer = 0;
    public static int hintTicks = 0;
    /**
     * Recomputed by every paint. onKeyPressed lets '5' recall a pending message only when the last
     * paint left this false.
     */
    private static boolean showNotice = false;
    private static String hintMessage;
    public Image screenImage;
    public TextField inputField;
    public byte phase;
    public String subtitle;
    public String startHint;
    public static String searchErrorText = "搜索关键字错误，请重新输入";
    public static int[] spareBounds1 = {0, 0, 0, 0};
    public static int[] spareBounds2 = {0, 0, 0, 0};
    /**
     * Soft-key touch rectangles as {x, y, width, height}, filled by the constructor and tested by
     * pointerReleased.
     */
    public static int[] leftKeyBounds = {0, 0, 0, 0};
    public static int[] rightKeyBounds = {0, 0, 0, 0};
    public static int[] menuKeyBounds = {0, 0, 0, 0};
    private static int gapX = 10;
    private static int gapY = 10;
    public static int margin;
    protected static int barY;
    protected static int scrollStep;
    public static int cjkCharWidth;
    public static int chatAvailWidth;
    /**
     * Vertical text adjustment. Index 1 is added to the y of most strings drawn here.
     */
    public static int[] textOffset = {-1, -1};
    public static Form recommendForm;
    public static TextField[] recommendFields;
    public static int chatEdgeMargin = 3;
    public static int chatY = 52;
    /**
     * Outer bubble width. With the chatpop pieces it fixes chatAvailWidth and the horizontal
     * placement in drawChatBubble.
     */
    public static int chatWidth = 168;
    public static int[] chatPopSize = new int[2];
    /**
     * Parallel rectangle tables read column-wise. Index 1 frames the popup and alert text, and
     * index 2 frames the invalid-move tip, whose centre x is 26 + 188 / 2 = 120.
     */
    public static int[] panelX = {15, 33, 26, 0};
    public static int[] panelY = {98, 44, 141, 249};
    public static int[] panelW = {210, 174, 188, 240};
    public static int[] panelH = {84, 28, 35, 46};
    public static boolean menuUnlocked = false;
    public static boolean menuOpen = false;
    /**
     * Cell of the four-cell grid menu. Cell 0 opens dialog state 3 on screen 108, cell 1 maps to
     * tab 0, and cells 2 and 3 map to tabs 2 and 3.
     */
    protected static byte menuCursor = 0;
    public static Image iconSheet;
    public static int iconSize;
    public static int focusWidth;
    public static int[] gridNumSize;
    public static Image gridFocusImage;
    public static Image gridNumImage;
    public boolean menuAllowed = false;
    /**
     * Geometry of the grid menu panel. It spans from y 216 for 80 rows, with a 20-row title strip
     * and a 57-row icon band; the icon cells start 31 rows below the panel top.
     */
    public static int menuPanelY = 216;
    public static int menuPanelH = 80;
    public static int menuTitleH = 20;
    public static int menuRowH = 57;
    private static String[] tabNames = {"主菜单", "QQ游戏", "游戏中心", "游戏推荐"};
    private static int[] headerGradient;
    public static int[] softGradient;
    private static int[] selectedTabGradientA;
    private static int[] selectedTabGradientB;
    private static int[] tabSeparatorColors;
    private static int panelOffsetX = 15;
    public static int[] stripeColors;
    public static Object lock = new Object();
    public static int[] overlayColors;
    public static String[] defaultNames;
    public static String defaultUrl;
    public static String gameName = "";
    public int[] layoutBounds = {0, 0, 0, 0};
    /**
     * Touch rectangles {x, y, width, height} for tabs 0 to 3, rewritten by layoutTabs after each
     * tab-bar paint. hitTab tests them in index order.
     */
    public static int[][] hitRects = new int[4][4];
    public static boolean poundEnabled = true;
    public static boolean poundHeld = false;
    public static boolean repaintPending = false;
    public static int errorCode = 0;
    public static boolean inSubScreen = false;
    public static byte stateFlag = 0;
    public static String centerLabel = null;

    /**
     * Only the first construction loads the shared images and gradients and fixes the layout;
     * every construction recomputes the soft-key rectangles, the name-field bounds and boxY. With
     * screenHeight 295 and a 16-pixel CJK width, the left soft key is {2, 298, 50, 25}, the right
     * one starts at x 188 with the same size, and the centre key is {88, 295, 64, 25}.
     */
    public GameScreen2(GameScreen3 game) {
        startHint = "点这里快速开始游戏";
        if (GameScreen2.game == null) {
            GameScreen2.game = game;
            canvas = game.getCommandListener();
            displayHolder = Main.midlet.display;
            iconSheet = AppUtils2.loadImage("ico");
            iconSize = iconSheet.getHeight();
            gridFocusImage = AppUtils2.loadImage("gridfocus");
            gridNumImage = AppUtils2.loadImage("gridnum");
            focusWidth = gridFocusImage.getWidth();
            gridNumSize = new int[2];
            // gridnum holds six frames side by side, so one frame is a sixth of the image width.
            gridNumSize[0] = gridNumImage.getWidth() / 6;
            gridNumSize[1] = gridNumImage.getHeight();
            sqqIcon = AppUtils2.loadImage("sqq1");
            superQqImage = AppUtils2.loadImage("superQQ");
            superQqSmall = AppUtils2.loadImage("superQQs");
            headsImage = AppUtils2.loadImage("heads");
            headsHeight = headsImage.getHeight();
            if (headImage == null) headImage = AppUtils2.loadImage("head");
            // head is four rows of faces, so one face is a quarter of the image height; drawHead
            // picks among 25 columns per row.
            headSize = headImage.getHeight() >> 2;
            tabIcon = AppUtils2.loadImage("tabico");
            sysIcon = AppUtils2.loadImage("sysIc");
            cjkCharWidth = AppUtils2.menuFont.stringWidth("国");
            chatPopImage = AppUtils2.loadImage("chatpop");
            // chatpop is cut into six equal pieces. drawChatBubble uses piece 0 as the left end,
            // piece 5 as the right end and piece 4 as the repeating fill, and places piece 1, 2 or
            // 3 according to direction.
            chatPopSize[0] = chatPopImage.getWidth() / 6;
            chatPopSize[1] = chatPopImage.getHeight();
            chatMessage = new ChatBubble(this, "", 0, (byte) 0);
            cards = new ConnState[3];
            for (int index = 0; index < 3; ++index)
                cards[index] = new ConnState(this);

            // Text width inside a bubble. A 12-pixel piece leaves 168 - 24 = 144 pixels, the limit
            // both showChat and drawChatBubble wrap against, so the two always agree on the line
            // count.
            chatAvailWidth = chatWidth - chatPopSize[0] * 2;

            msgBackgrounds = new Image[2];
            msgBackgrounds[0] = AppUtils2.loadImage("msgback");
            msgBackgrounds[1] = AppUtils2.loadImage("sysmsgback1");
            popupMessage = new MenuEntry(this, null, 0);
            infoMessage = new MenuEntry(this, null, 0);
            fogImage = AppUtils2.loadImage("fog");
            fogSize = new int[2];
            // The fog image holds five frames side by side.
            fogSize[0] = fogImage.getWidth() / 5;
            fogSize[1] = fogImage.getHeight();
            openCardImage = AppUtils2.loadImage("opencard");
            // The status bar covers y 295 to 320, and the rest follows from that: boxH is 320 -
            // 295 - 7 = 18, barY is 270, and a 16-pixel CJK width gives boxX 38 and boxW 164, an
            // info box centred between two-character soft-key areas.
            AppUtils2.screenHeight = 295;
            boxH = 320 - AppUtils2.screenHeight - 7;
            barY = AppUtils2.screenHeight - 25;
            margin = 5;
            boxX = 2 + cjkCharWidth * 2 + 4;
            boxW = 240 - (boxX) * 2;
            scrollStep = cjkCharWidth;
            // clockText must be set before the first paint, which draws it on every idle screen
            // without a caption.
            updateClock();
            // Each colour ramp is sized to its use. The 60 header entries, drawn two pixels wide
            // from each edge, meet at the middle of the 240-pixel width, and the 30-entry stripe
            // and overlay ramps give 30 two-pixel bands.
            headerGradient = AppUtils2.makeGradient(60, 2311520, 7709902);
            softGradient = AppUtils2.makeGradient(12, 3164256, 1650754);
            selectedTabGradientA = AppUtils2.makeGradient(11, 2708345, 1457502);
            selectedTabGradientB = AppUtils2.makeGradient(11, 5356028, 1084652);
            tabSeparatorColors = AppUtils2.makeGradient(15, 458495, 104657);
            overlayColors = AppUtils2.makeGradient(30, 2717885, 1067646);
            stripeColors = AppUtils2.makeGradient(30, 666954, 1462661);
        }
        // Soft-key rectangles depend on screenHeight and cjkCharWidth, so they are rebuilt on
        // every construction, not only inside the one-time block.
        leftKeyBounds[0] = 2;
        leftKeyBounds[1] = AppUtils2.screenHeight + 3;
        leftKeyBounds[2] = cjkCharWidth * 3 + 2;
        leftKeyBounds[3] = 320 - AppUtils2.screenHeight;
        rightKeyBounds[0] = 238 - leftKeyBounds[2];
        rightKeyBounds[1] = leftKeyBounds[1];
        rightKeyBounds[2] = leftKeyBounds[2];
        rightKeyBounds[3] = leftKeyBounds[3];
        // The centre key is four characters wide and centred horizontally: (240 - 64) / 2 = 88 for
        // 16-pixel characters.
        menuKeyBounds[0] = (240 - cjkCharWidth * 4) / 2;
        menuKeyBounds[1] = AppUtils2.screenHeight;
        menuKeyBounds[2] = cjkCharWidth * 4;
        menuKeyBounds[3] = 320 - AppUtils2.screenHeight;
        // layoutMenu computes the game-name field from the same numbers drawGameNameBox uses, so a
        // touch on that field lines up with what is drawn.
        layoutMenu();
        boxY = AppUtils2.screenHeight + 4;
    }

    /**
     * Handles commands from the displayable that shows a message. Back returns to the canvas, and
     * the menu command acts on the message according to GameScreen3.messageType. Types 76 and 108
     * open messageBody as a URL on screen 106, and types 77 and 109 split the body into a digit
     * string and a text for AppUtils2.setPending. Types 84 and 116 and any other type do nothing.
     */
    public static void onCommand(String text) {
        if (text.equals(AppUtils2.labelBack)) {
            // Switching back to full-screen mode and repainting before setCurrent readies the
            // canvas for its return.
            canvas.setFullScreenMode(true);
            canvas.repaint();
            GameScreen3.messageShown = false;
            // Returning to screen 100 leaves the login wait (mode 0).
            if (canvas.screenId == 100)
                game.getCards().mode = 0;

            displayHolder.setCurrent(canvas);
        } else if (text.equals(GameScreen3.menuCommand.getLabel())) {
            if (GameScreen3.messageType == 76 || GameScreen3.messageType == 108) {
                // An empty body gives nothing to open, so the command is ignored and the message
                // stays on display.
                if (!GameScreen3.messageBody.equals("")) {
                    ++UsageStats.messageOpens;
                    UsageStats.record(GameScreen3.messageCode);
                    displayHolder.setCurrent(canvas);
                    GameScreen3.messageShown = false;
                    // Screen 106 is shown before the browser is started, so the page opens on the
                    // browser screen.
                    canvas.showScreen((byte) 106, true);
                    game.getKeyHandler().startBrowser();
                    game.getKeyHandler().openUrl(GameScreen3.messageBody, null, AppConfig.pageEncoding);
                }
            } else if (GameScreen3.messageType != 84 && GameScreen3.messageType != 116) {
                if (GameScreen3.messageType == 77 || GameScreen3.messageType == 109) {
                    ++UsageStats.messageOpens;
                    UsageStats.record(GameScreen3.messageCode);
                    if (!GameScreen3.messageBody.equals("")) {
                        // body is "<digits>,<message>"
                        int comma = GameScreen3.messageBody.indexOf(",");
                        String phone = "";
                        // For body "123,see you" the digits are "123" and the text is "see you". A
                        // body with no comma, or a non-digit part before it, leaves the message on
                        // display and sets nothing pending, although the open is still counted in
                        // UsageStats.
                        if (comma != -1 && AppUtils2.isDigits(phone = GameScreen3.messageBody.substring(0, comma))) {
                            String msg = GameScreen3.messageBody.substring(comma + 1);
                            canvas.setFullScreenMode(true);
                            canvas.repaint();
                            GameScreen3.messageShown = false;
                            displayHolder.setCurrent(canvas);
                            AppUtils2.setPending(phone, msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * Paints the shared bottom area and overlays; each subclass's drawBody is sandwiched between
     * the status line and the soft keys. The status area shows, in order of preference, the
     * scrolling info bar, a caption or the clock, or the blinking login status.
     */
    public void paint(Graphics graphics) {
        int y = AppUtils2.screenHeight;
        graphics.setColor(202277);
        // Java evaluates the arguments left to right, so the separator is drawn on row
        // screenHeight and y moves to the next row only afterwards.
        graphics.drawLine(0, y, 240, y++);

        // Each colour covers two pixels from both edges, so the 60-entry ramp mirrors into one
        // 240-pixel row.
        for (int offset = 0; offset < headerGradient.length; ++offset) {
            graphics.setColor(headerGradient[offset]);
            graphics.drawLine(offset * 2, y, offset * 2 + 1, y);
            graphics.drawLine(240 - offset * 2 - 1, y, 240 - offset * 2 - 2, y);
        }
        ++y;
        // Starting at index 1 means a 12-entry ramp adds 11 one-pixel rows below the header row.
        for (int offset = 1; offset < softGradient.length; ++offset) {
            graphics.setColor(softGradient[offset]);
            graphics.drawLine(0, y, 240, y++);
        }
        graphics.setColor(202019);
        graphics.fillRect(0, y, 240, 320 - y);
        graphics.setFont(AppUtils2.menuFont);
        // showNotice ends true only when nothing else claims the status bar: no loading, list
        // menu, popup, download prompt or kind 3 screen, no pending message, map status or return
        // wait, and canInteract holds.
        showNotice = true;
        if (!loading && !menuActive && popups.size() <= 0 && !BookmarkScreen.downloadPrompted
                && canvas.getScreen().kind != 3) {
            if (MessageQueue2.historyCount <= 0
                    && (!game.getScore().inRoom || game.getMapView().getStatus() <= 0) && !waitingReturn) {
                if (!canInteract()) {
                    showNotice = false;
                }
            } else {
                showNotice = false;
            }
        } else {
            showNotice = false;
        }
        // The info bar replaces the status line only on screens 105 and 109 while toast text is
        // present. Everywhere else, idle screens show a caption or the clock, and screens with
        // something pending show the login status.
        if (canvas.screenId != 105 && canvas.screenId != 109 || toastText == null || toastText.length() <= 0) {
            if (MessageQueue2.historyCount <= 0
                    && (!game.getScore().inRoom || game.getMapView().getStatus() <= 0) && !waitingReturn) {
                // && binds tighter than ||, so screen 102 shows the caption only while the grid
                // menu is closed, whereas screens 103 and 104 always show it; every other screen
                // gets the clock.
                if (!menuOpen && canvas.screenId == 102 || canvas.screenId == 103 || canvas.screenId == 104) {
                    graphics.setColor(6196924);
                    String text = "";
                    // The caption follows the score state: state 0 shows a fixed zone-list
                    // caption, 1 shows GameScreen3.label and 2 shows GameScreen3.footer, with null
                    // drawn as empty. Other states draw an empty string.
                    if (game.getScore().state == 0) {
                        text = "分区列表";
                    } else if (game.getScore().state == 1) {
                        text = GameScreen3.label != null ? GameScreen3.label : "";
                    } else if (game.getScore().state == 2) {
                        text = GameScreen3.footer != null ? GameScreen3.footer : "";
                    }
                    graphics.drawString(text, 120, boxY, 17);
                } else {
                    graphics.setColor(10987756);
                    graphics.drawString(clockText, 120, boxY, 17);
                }
            } else {
                drawLoginStatus(graphics);
            }
        } else {
            drawInfoBar(graphics);
        }
        // The body is drawn after the status bar and before the soft keys and overlays, so popups
        // and menus land on top of it.
        drawBody(graphics);
        graphics.setFont(AppUtils2.menuFont);
        // Exactly one soft-key set is drawn: the grid menu's labels when it is open, none under a
        // popup (which is painted instead), Select and Cancel for the list menu, or the screen's
        // own labels.
        if (menuOpen) {
            drawSoftKeys(graphics, leftSoftLabel, rightSoftLabel);
        } else if (popups.size() > 0) {
            drawSoftKeys(graphics, null, null);
            SidePanel popup = (SidePanel) popups.elementAt(0);
            popup.paint(graphics);
        } else if (menuActive) {
            AppUtils2.drawMenu(graphics);
            drawSoftKeys(graphics, AppUtils2.labelSelect, AppUtils2.labelCancel);
        } else if (!menuActive && popups.size() == 0) {
            drawSoftKeys(graphics, leftSoftLabel, rightSoftLabel);
        }
    }

    /**
     * Draws the blinking notice in the status bar. GameScreen3.level advances 0, 1, 2 once per
     * second in onTick while something is pending, so the icon, hint and text alternate. With
     * headsHeight 20, the icon sits at (110, 297).
     */
    protected static void drawLoginStatus(Graphics graphics) {
        int unread = MessageQueue2.historyCount;
        int mapStatus = 0;
        if (game.getScore().inRoom) mapStatus = game.getMapView().getStatus();
        if (GameScreen3.level == 0) {
            int X = (240 - headsHeight) / 2;
            int Y = AppUtils2.screenHeight + (320 - AppUtils2.screenHeight - headsHeight) / 2;
            if (waitingReturn) {
                // During the return wait the icon is the same lastStyle frame that drawMenuBar
                // uses for tab 0.
                AppUtils2.drawAnchoredImage(tabIcon, X, Y, UiConfig.lastStyle * headsHeight, 0, headsHeight, headsHeight, 20, graphics);
            } else {
                // Level 0 clears hintLine, so level 1 shows text only if something sets hintLine
                // again in between.
                hintLine = null;
                // Unread messages or map status 1 show the system icon frame at source x 64.
                // Status 2 or more shows map banner status - 2, so status 2 gives banner 0.
                if (unread <= 0 && mapStatus != 1) {
                    if (mapStatus >= 2) {
                        game.getMapView().drawBanner(graphics, X, Y, mapStatus - 2, 10);
                    }
                } else {
                    AppUtils2.drawAnchoredImage(sysIcon, X, Y, 64, 0, headsHeight, headsHeight, 20, graphics);
                }
            }
        } else if (GameScreen3.level == 1 && hintLine != null) {
            int Y = AppUtils2.screenHeight + (320 - AppUtils2.screenHeight - AppUtils2.menuFont.getHeight()) / 2;
            graphics.setColor(11384053);
            graphics.drawString(hintLine, 120, Y, 17);
        } else if (GameScreen3.level == 2) {
            int Y = AppUtils2.screenHeight + (320 - AppUtils2.screenHeight - AppUtils2.menuFont.getHeight()) / 2;
            graphics.setColor(11384053);
            // The text tells the player to return to the game or to press '5', the key
            // onKeyPressed uses to recall a pending message.
            graphics.drawString(waitingReturn ? "请回游戏" : "按5", 120, Y, 17);
        }
    }

    protected abstract void drawBody(Graphics graphics);

    public abstract void onEnter();

    public abstract void onExit();

    public abstract void onShow();

    /**
     * Paints the 25-row header for the current screen. Kind 1, and kind 0 on screen 100 or on
     * screen 101 with tab 1, get the tab bar, whose touch rectangles layoutTabs records
     * afterwards. Kinds 2 and 3 get a gradient strip with a fixed caption or the screen's
     * titleText.
     */
    public static void drawMenuBar(Graphics graphics) {
        int x = 0;
        int y = 0;
        int width = 240;
        // The header is built from three filled bands (6, 6 and 9 rows) and five lines from row 21
        // down, coloured by styleVariant.
        if (canvas.getScreen().kind == 1 || (canvas.getScreen().kind == 0 && (canvas.screenId == 100 || (tabIndex == 1 && canvas.screenId == 101)))) {
            graphics.setColor(134936);
            graphics.fillRect(x, y, width, 6);
            graphics.setColor(202019);
            graphics.fillRect(x, y + 6, width, 6);
            graphics.setColor(202279);
            graphics.fillRect(x, y + 12, width, 9);
            int y2 = 21;
            graphics.setColor(533051);
            graphics.drawLine(x, y2, x + width, y2++);
            int color1;
            int color2;
            int color3;
            int color4;
            if (styleVariant != 0) {
                color1 = 535369;
                color2 = 799832;
                color3 = 998499;
                color4 = 1990551;
            } else {
                color1 = 275030;
                color2 = 348298;
                color3 = 290498;
                color4 = 104657;
            }
            graphics.setColor(color1);
            graphics.drawLine(x, y2, x + width, y2++);
            graphics.setColor(color2);
            graphics.drawLine(x, y2, x + width, y2++);
            graphics.setColor(color3);
            graphics.drawLine(x, y2, x + width, y2++);
            graphics.setColor(color4);
            graphics.drawLine(x, y2, x + width, y2++);
            // x2 is the fixed y (5) of the tab icons and labels, and x starts 33 pixels in,
            // leaving room at the left.
            int x2 = 5;
            x += 3;
            x += 30;
            graphics.setFont(AppUtils2.menuFont);
            // tab 1 is skipped in the tab bar
            for (byte index = 0; index < 4; ++index) {
                int value = 0;
                if (index == 1) {
                    continue;
                }
                if (tabIndex == index) {
                    value = AppUtils2.menuFont.stringWidth(menuLabels[index]);
                    // The selected block holds the icon, the label and a 9-pixel margin: 20 +
                    // labelWidth + 9.
                    int blockWidth = 20 + value + 9;
                    int top = 2;
                    int y3 = top + 1;
                    if (styleVariant == 0) {
                        for (int n = 0; n < selectedTabGradientB.length; ++n) {
                            graphics.setColor(selectedTabGradientB[n]);
                            graphics.drawLine(x + 1, y3, x + blockWidth - 1, y3++);
                        }
                        graphics.setColor(292560);
                        graphics.fillRect(x + 1, y3, blockWidth - 1, 12);
                        int y4 = top;
                        graphics.setColor(104657);
                        graphics.drawLine(x + 2, y4, x + blockWidth - 2, y4);
                        ++y4;
                        graphics.drawLine(x + 1, y4, x + 1, y4);
                        graphics.drawLine((x - 1) + blockWidth, y4, (x - 1) + blockWidth, y4);
                        ++y4;
                        graphics.drawLine(x, y4, x, y4 + 25 - 4);
                        graphics.drawLine(x + blockWidth, y4, x + blockWidth, y4 + 25 - 4);
                        y4 -= 2;
                        graphics.setColor(24971);
                        graphics.drawLine(x + 1, y4, x + 1, y4);
                        graphics.drawLine(x, y4 + 1, x, y4 + 1);
                        graphics.drawLine((x - 1) + blockWidth, y4, (x - 1) + blockWidth, y4);
                        graphics.drawLine(x + blockWidth, y4 + 1, x + blockWidth, y4 + 1);
                        graphics.setColor(492519);
                        // Redraws row 26 across the full width, then fades the separator from the
                        // tab's centre outward in three-pixel steps, 15 colours each way.
                        graphics.drawLine(0, 26, 240, 26);
                        int fromX = x + blockWidth / 2;
                        for (int n = 0; n < tabSeparatorColors.length; ++n) {
                            graphics.setColor(tabSeparatorColors[n]);
                            graphics.drawLine(fromX + n * 3, 25, fromX + n * 3 + 3, 25);
                            graphics.drawLine(fromX - n * 3, 25, fromX - n * 3 - 3, 25);
                        }
                    } else {
                        for (int n = 0; n < selectedTabGradientA.length; ++n) {
                            graphics.setColor(selectedTabGradientA[n]);
                            graphics.drawLine(x + 1, y3, (x - 1) + blockWidth, y3++);
                        }
                        graphics.setColor(336961);
                        graphics.fillRect(x + 1, y3, blockWidth - 1, 9);
                        graphics.setColor(534597);
                        graphics.drawLine(x + 1, y3 + 25 - 16, x + blockWidth, y3 + 25 - 16);
                        graphics.drawLine(x + 1, y3 + 25 - 15, x + blockWidth, y3 + 25 - 15);
                        graphics.setColor(666954);
                        graphics.drawLine(x + 1, y3 + 25 - 14, x + blockWidth, y3 + 25 - 14);
                        int y4 = top;
                        graphics.setColor(3965372);
                        graphics.drawLine(x + 2, y4, x + blockWidth - 2, y4);
                        ++y4;
                        graphics.drawLine(x + 1, y4, x + 1, y4);
                        graphics.drawLine((x - 1) + blockWidth, y4, (x - 1) + blockWidth, y4);
                        ++y4;
                        graphics.drawLine(x, y4, x, y4 + 9);
                        graphics.drawLine(x + blockWidth, y4, x + blockWidth, y4 + 9);
                        graphics.setColor(2186901);
                        graphics.drawLine(x, y4 + 10, x, y4 + 25 - 4);
                        graphics.drawLine(x + blockWidth, y4 + 10, x + blockWidth, y4 + 25 - 4);
                        y4 -= 2;
                        graphics.setColor(1326692);
                        graphics.drawLine(x + 1, y4, x + 1, y4);
                        graphics.drawLine(x, y4 + 1, x, y4 + 1);
                        graphics.drawLine((x - 1) + blockWidth, y4, (x - 1) + blockWidth, y4);
                        graphics.drawLine(x + blockWidth, y4 + 1, x + blockWidth, y4 + 1);
                    }
                    x += 9;
                }
                // Tab 0's icon follows the last chosen style while the score state is above -2;
                // otherwise tab n uses icon frame n + 7.
                if (index == 0 && game.getScore().state > -2) {
                    AppUtils2.drawAnchoredImage(tabIcon, x, x2, UiConfig.lastStyle * headsHeight, 0, headsHeight, headsHeight, 20, graphics);
                } else {
                    AppUtils2.drawAnchoredImage(tabIcon, x, x2, (index + 7) * headsHeight, 0, headsHeight, headsHeight, 20, graphics);
                }
                // Icons overlap by 3 pixels, and the selected tab also advances past its label;
                // only tabs 0 to 2 get the 8-pixel gap after them.
                x += headsHeight - 3;
                if (tabIndex == index) {
                    x += 5;
                    graphics.setColor(16777215);
                    if (styleVariant == 0) {
                        graphics.drawString(menuLabels[index], x - 3, x2 - 1, 20);
                    } else {
                        graphics.setColor(7515358);
                        graphics.drawString(menuLabels[index], x - 3, x2, 20);
                    }
                    x += value + 9;
                }
                if (index != 3)
                    x += 8;
            }

            // The touch rectangles depend on the label width just drawn, so they are refreshed on
            // every paint of the tab bar.
            layoutTabs();
        } else if (canvas.getScreen().kind == 2 || canvas.getScreen().kind == 3) {
            for (int index = 0; index < headerGradient.length; ++index) {
                graphics.setColor(headerGradient[index]);
                graphics.drawLine(x + index * 2, y, x + index * 2 + 1, y);
                graphics.drawLine(240 - index * 2 - 1, y, 240 - index * 2 - 2, y);
            }
            ++y;
            for (int index = 0; index < softGradient.length; ++index) {
                graphics.setColor(softGradient[index]);
                graphics.drawLine(x, y, 240, y++);
            }
            graphics.setColor(202279);
            // Fills the rest of the 25-row header above the fixed lines; with a 12-entry ramp that
            // is rows 13 to 21.
            graphics.fillRect(x, y, 240, 25 - (softGradient.length) - 4);

            int y2 = 21;
            graphics.setColor(533051);
            graphics.drawLine(x, y2, x + 240, y2++);
            graphics.setColor(535369);
            graphics.drawLine(x, y2, x + 240, y2++);
            graphics.setColor(799832);
            graphics.drawLine(x, y2, x + 240, y2++);
            graphics.setColor(998499);
            graphics.drawLine(x, y2, x + 240, y2++);
            graphics.setColor(202277);
            graphics.drawLine(x, y2, x + 240, y2);
            if (canvas.getScreen().kind == 2) {
                // Text is drawn shifted by panelOffsetX, so the title centred at 105 lands at 120,
                // the middle of the screen.
                graphics.translate(panelOffsetX, 0);
                int X = 3;
                AppUtils2.drawAnchoredImage(tabIcon, X, (25 - headsHeight) / 2, 7 * headsHeight, 0, headsHeight, headsHeight, 20, graphics);
                X += headsHeight;
                X += 10;
                graphics.setColor(7645913);
                graphics.setFont(AppUtils2.menuFont);
                graphics.drawString("手机QQ游戏大厅", X, (25 - cjkCharWidth) / 2 + textOffset[1] - 2, 20);
                graphics.translate(-panelOffsetX, 0);
            } else {
                graphics.translate(panelOffsetX, 0);
                graphics.setColor(16777215);
                graphics.setFont(AppUtils2.baseFont);
                if (canvas.getScreen().titleText != null)
                    graphics.drawString(canvas.getScreen().titleText, 105, (25 - cjkCharWidth) / 2 + textOffset[1], 17);
                graphics.translate(-panelOffsetX, 0);
            }
        }
    }

    /**
     * Paints two-pixel stripes inward from both the top (y 26) and the bottom, and fills the band
     * between. With 30 colours and screenHeight 295, the top stripes cover 26 to 86, the bottom
     * ones 235 to 295, and the fill 86 to 235.
     */
    public static void drawStripes(Graphics graphics) {
        int numStripes = stripeColors.length;
        int startY = 26;
        int endY = AppUtils2.screenHeight - 2;

        for (int index = 0; index < numStripes; ++index) {
            graphics.setColor(stripeColors[index]);
            graphics.fillRect(0, startY + index * 2, 240, 2);
            graphics.fillRect(0, endY - index * 2, 240, 2);
        }
        graphics.setColor(1397125);
        graphics.fillRect(0, startY + 2 * stripeColors.length, 240, AppUtils2.screenHeight - 25 - 1 - 4 * stripeColors.length);
    }

    /**
     * The first call wires the map view to its scene, menu, HUD and listener and ticks it once;
     * menuReady keeps that from repeating. With toStartMenu set, the canvas becomes current and
     * shows screen 107 in a room or 101 otherwise.
     */
    public static void showScreen(boolean toStartMenu) {
        if (!menuReady) {
            game.getMapView().setScene(game.getTableScreen());
            game.getMapView().setMenu(game.getRanking());
            game.getMapView().setHud(game.getLobby());
            game.getMapView().setListener(game.getPopup());
            game.getMapView().tick();
            menuReady = true;
        }
        if (toStartMenu) {
            displayHolder.setCurrent(canvas);
            if (game.getScore().inRoom) {
                canvas.showScreen((byte) 107, true);
            } else {
                // The second argument is true only when LoginForm.state is 0.
                canvas.showScreen((byte) 101, LoginForm.state == 0);
            }
        }
    }

    /**
     * Draws a 64-row box ending at screenHeight with centred text, unless a popup is queued. With
     * screenHeight 295 and 16-pixel characters the box starts at 231 and the text top is at 231 +
     * (64 - 16 + 4) / 2 = 257.
     */
    public static void drawTitleBox(Graphics graphics, String number) {
        if (popups.size() > 0) return;
        graphics.setFont(AppUtils2.menuFont);
        int boxHeight = 64;

        int boxTop = AppUtils2.screenHeight - boxHeight;

        int restHeight = AppUtils2.screenHeight - boxTop - 1;
        graphics.setColor(205115);
        graphics.drawRect(0, boxTop, 239, restHeight);
        graphics.setColor(4101343);
        graphics.drawRect(1, boxTop + 1, 237, restHeight - 2);

        // Thirty overlay colours give 60 rows of two-pixel bands, from y 233 to 293 inside the
        // double border.
        int separatorCount = overlayColors.length;
        for (int separator = 0; separator < separatorCount; ++separator) {
            graphics.setColor(overlayColors[separator]);
            graphics.fillRect(2, boxTop + 2 + separator * 2, 236, 2);
        }

        graphics.setColor(10543102);
        graphics.drawString(number, 120, boxTop + ((boxHeight - cjkCharWidth) + 4) / 2, 17);
    }

    /**
     * Draws hintMessage on a band of height cjkCharWidth + 8 resting on screenHeight. The message
     * disappears when onTick's hintTicks countdown reaches zero and clears it.
     */
    public static void drawTip(Graphics graphics) {
        if (hintMessage == null)
            return;
        graphics.setColor(1594243);
        graphics.fillRect(0, AppUtils2.screenHeight - cjkCharWidth - 8, 240, cjkCharWidth + 8);
        graphics.setFont(AppUtils2.menuFont);
        graphics.setColor(10474751);
        graphics.drawString(hintMessage, 120, (AppUtils2.screenHeight - cjkCharWidth - 4) + textOffset[1], 17);
    }

    /**
     * Draws the soft-key labels vertically centred in the 25-row status bar, the left one anchored
     * TOP|LEFT at x 2 and the right one TOP|RIGHT at x 238. A null label is skipped, and when
     * game.image is non-null no labels are drawn.
     */
    public static void drawSoftKeys(Graphics graphics, String leftkey, String rightkey) {
        if (game.image == null) {
            graphics.setColor(8169938);
            if (leftkey != null) {
                int left = 2;
                int center = AppUtils2.screenHeight + (320 - AppUtils2.screenHeight - cjkCharWidth) / 2 + textOffset[1];
                graphics.drawString(leftkey, (left), center, 20);
            }
            if (rightkey != null) {
                int right = 240 - 2;
                int center = AppUtils2.screenHeight + (320 - AppUtils2.screenHeight - cjkCharWidth) / 2 + textOffset[1];
                int col = 0;
                // This one right label is drawn in yellow, and the previous colour is restored
                // afterwards so later drawing is unaffected.
                if (rightkey == "出牌") {
                    col = graphics.getColor();
                    graphics.setColor(255, 230, 50);
                }
                graphics.drawString(rightkey, right, center, 24);
                if (col != 0) graphics.setColor(col);
            }
        }
    }

    /**
     * Outside a room this is always true; in a room it is false on screens 110 and 114.
     */
    public static boolean canInteract() {
        return !game.getScore().inRoom || (canvas.screenId != 110 && canvas.screenId != 114);
    }


    /**
     * Draws the toast in the centred info box, clipped to the box's inner area. Text wider than
     * the box is drawn left-anchored at toastX, which onTick scrolls; shorter text is centred at x
     * 120.
     */
    public static void drawInfoBar(Graphics graphics) {
        graphics.setColor(989492);
        graphics.fillRect(boxX, boxY, boxW, boxH);
        graphics.setColor(342386);
        graphics.drawRect(boxX, boxY, boxW - 1, boxH - 1);
        graphics.setFont(AppUtils2.menuFont);

        graphics.setColor(8574503);
        graphics.setClip(boxX + 1, boxY + 1, boxW - 2, boxH - 2);
        // Centres the font vertically: an 18-row box with a 16-pixel font gives a margin of 1.
        int margin = (boxH - AppUtils2.menuFont.getHeight()) / 2;
        if (toastWidth > boxW)
            graphics.drawString(toastText, toastX, boxY + margin + textOffset[1], 0);
        else
            graphics.drawString(toastText, 120, boxY + margin + textOffset[1], 17);
        // Drawing code in this file resets the clip to the full 240 by 320 screen afterwards, so
        // later drawing is not cut off.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Paints the grid menu panel with four icon cells and the selected cell's name above them. As
     * a side effect it sets the soft labels to Select and Cancel, which paint then shows while
     * menuOpen holds.
     */
    public static void drawTabBar(Graphics graphics) {
        graphics.setColor(469579);
        graphics.drawRect(0, menuPanelY, 240, menuPanelH);
        graphics.setColor(8699891);
        graphics.drawRect(1, menuPanelY + 1, 240 - 2, menuPanelH - 2);
        AppUtils2.drawGradientBar(graphics, menuTitleH, 3376062, 1398670, 2, menuPanelY + 1, 240 - 3);
        AppUtils2.drawGradientBar(graphics, menuRowH + 1, 473454, 3308475, 2, menuPanelY + menuTitleH + 1, 240 - 3);

        // Four pairs of two-pixel-thick lines form a '<' at the left and a '>' at the right of the
        // icon band, centred on its middle row.
        graphics.setColor(12115711);
        graphics.drawLine(5, menuPanelY + menuTitleH + 1 + (menuRowH >> 1), 3, menuPanelY + menuTitleH + (menuRowH >> 1) + 3);
        graphics.drawLine(6, menuPanelY + menuTitleH + 1 + (menuRowH >> 1), 4, menuPanelY + menuTitleH + (menuRowH >> 1) + 3);
        graphics.drawLine(233, menuPanelY + menuTitleH + 1 + (menuRowH >> 1), 235, menuPanelY + menuTitleH + (menuRowH >> 1) + 3);
        graphics.drawLine(234, menuPanelY + menuTitleH + 1 + (menuRowH >> 1), 236, menuPanelY + menuTitleH + (menuRowH >> 1) + 3);

        graphics.drawLine(3, menuPanelY + menuTitleH + (menuRowH >> 1) + 3, 5, menuPanelY + menuTitleH + (menuRowH >> 1) + 5);
        graphics.drawLine(4, menuPanelY + menuTitleH + (menuRowH >> 1) + 3, 6, menuPanelY + menuTitleH + (menuRowH >> 1) + 5);
        graphics.drawLine(235, menuPanelY + menuTitleH + (menuRowH >> 1) + 3, 233, menuPanelY + menuTitleH + (menuRowH >> 1) + 5);
        graphics.drawLine(236, menuPanelY + menuTitleH + (menuRowH >> 1) + 3, 234, menuPanelY + menuTitleH + (menuRowH >> 1) + 5);

        // The four cells are centred: with focusWidth 50, the margin is 20 and the cells start at
        // 20, 70, 120 and 170. pointerReleased tests touches against the same cells.
        int X_MARGIN = (240 - 4 * focusWidth) >> 1;
        int Y_MARGIN = menuPanelY + 31;
        // Icon-sheet frames for cells 0 to 3, drawn centred in each cell.
        int[] indexes = {12, 2, 8, 9};
        for (int index = 0; index < 4; ++index) {
            if (menuCursor == index) {
                AppUtils2.drawAnchoredImage(gridFocusImage, X_MARGIN, Y_MARGIN, 0, 0, gridFocusImage.getWidth(), gridFocusImage.getHeight(), 20, graphics);
                graphics.setColor(221, 239, 255);
                graphics.drawString(tabNames[menuCursor], X_MARGIN + (focusWidth >> 1), menuPanelY + 2, 17);
            }
            AppUtils2.drawAnchoredImage(iconSheet, X_MARGIN + (focusWidth >> 1), Y_MARGIN + (focusWidth >> 1), indexes[index] * iconSize, 0, iconSize, iconSize, 3, graphics);
            X_MARGIN += focusWidth;
        }

        leftSoftLabel = AppUtils2.labelSelect;
        rightSoftLabel = AppUtils2.labelCancel;
    }

    /**
     * Draws two sets of 50 parallel diagonals 10 pixels apart, sloping in opposite directions.
     * Their y range from -220 to 510 covers the whole 240 by 320 screen at both slopes.
     */
    public static void drawGrid(Graphics graphics, int clr) {
        graphics.setColor(clr);
        for (int index = 0; index < 50; ++index) {
            graphics.drawLine(0, -220 + index * 10, 240, 20 + index * 10);
            graphics.drawLine(240, -220 + index * 10, 0, 20 + index * 10);
        }
    }

    /**
     * Arms the info-bar toast. A null text is ignored, the width gets 4 pixels of padding, and the
     * timer starts at -3 so three scroll steps pass before the text moves.
     */
    public static void showToast(String text) {
        if (text != null) {
            toastTimer = -3;
            toastText = text;
            toastWidth = AppUtils2.menuFont.stringWidth(toastText) + 4;
            toastX = boxX + scrollStep;
        }
    }

    /**
     * Draws the chat bubble for its direction (0 at the right edge, 1 centred, 2 at the left edge)
     * and the text one line at a time through a single-line clip window. onTick lowers textY so
     * the next line, 30 pixels below, slides into the window.
     */
    protected void drawChatBubble(Graphics graphics) {
        if (chatMessage == null || !chatMessage.visible) return;
        int startX = 0;
        switch (chatMessage.direction) {
            case 0:
                // With 12-pixel pieces: left end at 69, fill 132 pixels to 213, piece 3 at 213 and
                // right end at 225, so the bubble spans 69 to 237 with a 3-pixel edge margin.
                startX = 240 - chatWidth - chatEdgeMargin;
                AppUtils2.drawAnchoredImage(chatPopImage, startX, chatY, 0, 0, chatPopSize[0], chatPopSize[1], 20, graphics);
                drawChatFill(graphics, startX + chatPopSize[0], chatY, chatWidth - chatPopSize[0] * 3);
                AppUtils2.drawAnchoredImage(chatPopImage, 240 - chatPopSize[0] * 2 - 3, chatY, chatPopSize[0] * 3, 0, chatPopSize[0], chatPopSize[1], 20, graphics);
                AppUtils2.drawAnchoredImage(chatPopImage, 240 - 3 - chatPopSize[0], chatY, chatPopSize[0] * 5, 0, chatPopSize[0], chatPopSize[1], 20, graphics);
                break;

            case 1: {
                // With 12-pixel pieces the bubble starts at 36, each fill half is 66 pixels, piece
                // 2 sits at 114, and the right end sits at 192. The odd remainder of the fill goes
                // to the right half.
                startX = (240 - chatWidth) / 2;
                AppUtils2.drawAnchoredImage(chatPopImage, startX, chatY, 0, 0, chatPopSize[0], chatPopSize[1], 20, graphics);
                drawChatFill(graphics, startX + chatPopSize[0], chatY, (chatWidth - chatPopSize[0] * 3) / 2);
                int midX = startX + chatPopSize[0] + (chatWidth - chatPopSize[0] * 3) / 2;
                AppUtils2.drawAnchoredImage(chatPopImage, midX, chatY, chatPopSize[0] * 2, 0, chatPopSize[0], chatPopSize[1], 20, graphics);
                drawChatFill(graphics, midX + chatPopSize[0], chatY, (chatWidth - chatPopSize[0] * 3) / 2 + (chatWidth - chatPopSize[0] * 3) % 2);
                AppUtils2.drawAnchoredImage(chatPopImage, (240 + chatWidth) / 2 - chatPopSize[0], chatY, chatPopSize[0] * 5, 0, chatPopSize[0], chatPopSize[1], 20, graphics);
            }
            break;

            case 2: {
                // Left-aligned at x 3, with piece 1 drawn next to the left end.
                startX = 3;
                AppUtils2.drawAnchoredImage(chatPopImage, startX, chatY, 0, 0, chatPopSize[0], chatPopSize[1], 20, graphics);
                AppUtils2.drawAnchoredImage(chatPopImage, startX + chatPopSize[0], chatY, chatPopSize[0], 0, chatPopSize[0], chatPopSize[1], 20, graphics);
                drawChatFill(graphics, startX + chatPopSize[0] * 2, chatY, chatWidth - chatPopSize[0] * 3);
                AppUtils2.drawAnchoredImage(chatPopImage, startX + chatWidth - chatPopSize[0], chatY, chatPopSize[0] * 5, 0, chatPopSize[0], chatPopSize[1], 20, graphics);
            }
            break;

            default:
                break;
        }
        // The window is as high as the taller of the font and a 22-pixel emoji, and as wide as the
        // space between the end pieces.
        graphics.setClip(startX + chatPopSize[0], chatY + 5, chatWidth - chatPopSize[0] * 2, AppUtils2.menuFontMetrics[1] > 22 ? AppUtils2.menuFontMetrics[1] : 22);
        graphics.setColor(16777215);
        graphics.setFont(AppUtils2.menuFont);
        int lineWidth = 0;
        int index = 0;
        int y = chatMessage.textY;
        // Greedy wrapping: characters are added until the width exceeds chatAvailWidth. Character
        // 20 plus the code after it counts as one 22-pixel emoji.
        while (index < chatMessage.text.length()) {
            char toTest = 0;
            int lineStart = index;
            while (lineWidth <= chatAvailWidth && index < chatMessage.text.length()) {
                toTest = chatMessage.text.charAt(index);
                // '\u0014' marks an emoji: the following char is its code
                if (toTest == 20) {
                    lineWidth += 22;
                    index += 2;
                } else {
                    lineWidth += AppUtils2.menuFont.charWidth(toTest);
                    ++index;
                }
            }
            // The element that overflowed is taken back, two characters for an emoji, so it starts
            // the next line.
            if (lineWidth > chatAvailWidth) {
                if (toTest == 20) {
                    lineWidth -= 22;
                    index -= 2;
                } else {
                    lineWidth -= AppUtils2.menuFont.charWidth(toTest);
                    --index;
                }
            }
            // Shift binds looser than minus, so this centres the line in the bubble: (chatWidth -
            // lineWidth) / 2 from startX.
            int x = startX + (chatWidth - lineWidth >> 1);
            drawChatLine(chatMessage.text.substring(lineStart, index), x, y, y + (AppUtils2.menuFontMetrics[1] - 22) / 2, 20, graphics);
            // Lines are 30 pixels apart, the distance onTick scrolls textY during one ten-tick
            // lifetime step.
            y += 30;
            lineWidth = 0;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws text left to right from lineX, drawing each character with the font at fontY and each
     * emoji at emojiY. emojiY centres a 22-pixel emoji on the text line: a 16-pixel font gives an
     * offset of (16 - 22) / 2 = -3.
     */
    private static void drawChatLine(String text, int lineX, int fontY, int emojiY, int baseline, Graphics graphics) {
        int drawX = lineX;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == 20) {
                ++index;
                ChatPanel.drawEmoji(text.charAt(index), drawX, emojiY, graphics);
                drawX += 22;
            } else {
                graphics.drawChar(text.charAt(index), drawX, fontY, baseline);
                drawX += AppUtils2.menuFont.charWidth(text.charAt(index));
            }
        }
    }

    /**
     * Tiles chatpop piece 4 across length pixels: whole pieces first, then a partial piece for the
     * remainder. Rows are drawn at chatY.
     */
    private void drawChatFill(Graphics graphics, int x, int y, int length) {
        int index;
        for (index = 0; index < length / chatPopSize[0]; ++index)
            AppUtils2.drawAnchoredImage(chatPopImage, x + index * chatPopSize[0], chatY, chatPopSize[0] * 4, 0, chatPopSize[0], chatPopSize[1], 20, graphics);
        if (length % chatPopSize[0] != 0)
            AppUtils2.drawAnchoredImage(chatPopImage, x + index * chatPopSize[0], chatY, chatPopSize[0] * 4, 0, length % chatPopSize[0], chatPopSize[1], 20, graphics);
    }

    /**
     * Prepares the bubble for drawChatBubble and onTick. The text is converted by
     * replaceEmojiTokens, and its lines are counted with the same wrap rule drawChatBubble uses. A
     * null text leaves the current bubble unchanged.
     */
    public static void showChat(String text, byte direction) {
        if (text == null) return;
        int line = 0;
        int lineWidth = 0;
        int index = 0;
        chatMessage.text = ChatPanel.replaceEmojiTokens(text);
        while (index < chatMessage.text.length()) {
            char toTest = 0;
            while (lineWidth <= chatAvailWidth && index < chatMessage.text.length()) {
                toTest = chatMessage.text.charAt(index);
                if (toTest == 20) {
                    lineWidth += 22;
                    index += 2;
                } else {
                    lineWidth += AppUtils2.menuFont.charWidth(toTest);
                    ++index;
                }
            }
            if (lineWidth > chatAvailWidth) {
                if (toTest == 20) {
                    index -= 2;
                } else {
                    --index;
                }
            }
            line++;
            lineWidth = 0;
        }
        // Each line gets three ten-tick lifetime steps minus one. For 2 lines the lifetime is 5:
        // the first line shows through steps 5 and 4, scrolls away during step 3, and the second
        // line shows for steps 2 and 1 before the bubble hides at 0.
        chatMessage.lifetime = line * 3 - 1;
        chatMessage.ticks = 0;
        chatMessage.direction = direction;
        // Puts the first line's centre 15 pixels below the bubble top: a 16-pixel font gives 52 +
        // 15 - 8 = 59.
        chatMessage.textY = chatY + 15 - (AppUtils2.menuFontMetrics[1] >> 1);
        chatMessage.visible = true;
    }

    public static void hideChat() {
        chatMessage.visible = false;
    }

    /**
     * Stops all three card effects; drawCards skips a card once its dirty flag is false.
     */
    public static void resetCards() {
        for (int index = 0; index < 3; ++index) {
            cardActive[index] = false;
            if (cards[index] != null)
                cards[index].dirty = false;
        }
    }

    /**
     * Draws a frame of the given type. Types 0 and 2 are the same nine-slice from
     * msgBackgrounds[0] cut into 3 by 3 cells, type 1 is a one-row three-slice from
     * msgBackgrounds[1], type 3 is two bordered rectangles with a fill, and any other type draws
     * nothing.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int type) {
        int totalWidth = 0;
        int totalHeight = 0;
        int rectHint = 0;
        switch (type) {
            case 0: {
                totalWidth = msgBackgrounds[0].getWidth() / 3;
                totalHeight = msgBackgrounds[0].getHeight() / 3;
                drawTiledImage(graphics, x, y, totalWidth, totalHeight, 0, 0, msgBackgrounds[0], 3, 3);
                drawTiledImage(graphics, x + totalWidth, y, width - 2 * totalWidth, totalHeight, 1, 0, msgBackgrounds[0], 3, 3);
                drawTiledImage(graphics, x + width - totalWidth, y, totalWidth, totalHeight, 2, 0, msgBackgrounds[0], 3, 3);
                int index;
                // The middle rows fill the space between the top and bottom rows. For height 84
                // and 10-pixel cells, rows 1 to 6 are whole, a 4-pixel row follows at offset 70,
                // and the bottom row sits at 74.
                for (index = 1; index < height / totalHeight - 1; ++index) {
                    drawTiledImage(graphics, x, y + index * totalHeight, totalWidth, totalHeight, 0, 1, msgBackgrounds[0], 3, 3);
                    drawTiledImage(graphics, x + totalWidth, y + index * totalHeight, width - 2 * totalWidth, totalHeight, 1, 1, msgBackgrounds[0], 3, 3);
                    drawTiledImage(graphics, x + width - totalWidth, y + index * totalHeight, totalWidth, totalHeight, 2, 1, msgBackgrounds[0], 3, 3);
                }
                if (height % totalHeight != 0) {
                    drawTiledImage(graphics, x, y + index * totalHeight, totalWidth, height % totalHeight, 0, 1, msgBackgrounds[0], 3, 3);
                    drawTiledImage(graphics, x + totalWidth, y + index * totalHeight, width - 2 * totalWidth, height % totalHeight, 1, 1, msgBackgrounds[0], 3, 3);
                    drawTiledImage(graphics, x + width - totalWidth, y + index * totalHeight, totalWidth, height % totalHeight, 2, 1, msgBackgrounds[0], 3, 3);
                }
                drawTiledImage(graphics, x, y + height - totalHeight, totalWidth, totalHeight, 0, 2, msgBackgrounds[0], 3, 3);
                drawTiledImage(graphics, x + totalWidth, y + height - totalHeight, width - 2 * totalWidth, totalHeight, 1, 2, msgBackgrounds[0], 3, 3);
                drawTiledImage(graphics, x + width - totalWidth, y + height - totalHeight, totalWidth, totalHeight, 2, 2, msgBackgrounds[0], 3, 3);
            }
            break;

            // The image is three pieces wide and one piece high. The middle piece repeats for
            // indexes 1 up to width / pieceWidth - 1, and the right end goes right after the last
            // one; for width 174 and 10-pixel pieces the middles reach x + 160 and the end sits at
            // x + 170.
            case 1: {
                totalWidth = msgBackgrounds[1].getWidth() / 3;
                totalHeight = msgBackgrounds[1].getHeight();
                AppUtils2.drawAnchoredImage(msgBackgrounds[1], x, y, 0, 0, totalWidth, totalHeight, 20, graphics);
                int index;
                for (index = 1; index < width / totalWidth; ++index)
                    AppUtils2.drawAnchoredImage(msgBackgrounds[1], x + index * totalWidth, y, totalWidth, 0, totalWidth, totalHeight, 20, graphics);
                AppUtils2.drawAnchoredImage(msgBackgrounds[1], x + index * totalWidth, y, totalWidth * 2, 0, totalWidth, totalHeight, 20, graphics);
            }
            break;

            case 2: {
                totalWidth = msgBackgrounds[0].getWidth() / 3;
                totalHeight = msgBackgrounds[0].getHeight() / 3;
                drawTiledImage(graphics, x, y, totalWidth, totalHeight, 0, 0, msgBackgrounds[0], 3, 3);
                drawTiledImage(graphics, x + totalWidth, y, width - 2 * totalWidth, totalHeight, 1, 0, msgBackgrounds[0], 3, 3);
                drawTiledImage(graphics, x + width - totalWidth, y, totalWidth, totalHeight, 2, 0, msgBackgrounds[0], 3, 3);
                int index;
                for (index = 1; index < height / totalHeight - 1; ++index) {
                    drawTiledImage(graphics, x, y + index * totalHeight, totalWidth, totalHeight, 0, 1, msgBackgrounds[0], 3, 3);
                    drawTiledImage(graphics, x + totalWidth, y + index * totalHeight, width - 2 * totalWidth, totalHeight, 1, 1, msgBackgrounds[0], 3, 3);
                    drawTiledImage(graphics, x + width - totalWidth, y + index * totalHeight, totalWidth, totalHeight, 2, 1, msgBackgrounds[0], 3, 3);
                }
                if (height % totalHeight != 0) {
                    drawTiledImage(graphics, x, y + index * totalHeight, totalWidth, height % totalHeight, 0, 1, msgBackgrounds[0], 3, 3);
                    drawTiledImage(graphics, x + totalWidth, y + index * totalHeight, width - 2 * totalWidth, height % totalHeight, 1, 1, msgBackgrounds[0], 3, 3);
                    drawTiledImage(graphics, x + width - totalWidth, y + index * totalHeight, totalWidth, height % totalHeight, 2, 1, msgBackgrounds[0], 3, 3);
                }
                drawTiledImage(graphics, x, y + height - totalHeight, totalWidth, totalHeight, 0, 2, msgBackgrounds[0], 3, 3);
                drawTiledImage(graphics, x + totalWidth, y + height - totalHeight, width - 2 * totalWidth, totalHeight, 1, 2, msgBackgrounds[0], 3, 3);
                drawTiledImage(graphics, x + width - totalWidth, y + height - totalHeight, totalWidth, totalHeight, 2, 2, msgBackgrounds[0], 3, 3);
            }
            break;

            // Draws an outer border, a double inner border and a fill inset by 3 on each side.
            case 3:
                graphics.setColor(0x02203B);
                graphics.drawRect(x, y, width, height);
                graphics.setColor(0x4EB0EB);
                graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
                graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
                graphics.setColor(0x3379B8);
                graphics.fillRect(x + 3, y + 3, width - 6, height - 6);
                break;

            default:
                break;
        }
    }

    /**
     * Fills a width by height area with cell (col, row) of an image split into colNum by rowNum
     * cells, using whole cells and then clipped partial cells at the right and bottom. For 10 by
     * 10 cells and a 25 by 14 area, row 0 gets cells at 0 and 10 plus a 5-wide piece at 20, and a
     * 4-high row follows at y + 10.
     */
    public static void drawTiledImage(Graphics graphics, int x, int y, int width, int height, int col, int row, Image image, int colNum, int rowNum) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        imageWidth /= colNum;
        imageHeight /= rowNum;
        int index;
        for (index = 0; index < height / imageHeight; ++index) {
            int index2;
            for (index2 = 0; index2 < width / imageWidth; ++index2)
                AppUtils2.drawAnchoredImage(image, x + index2 * imageWidth, y + index * imageHeight, imageWidth * col, imageHeight * row, imageWidth, imageHeight, 20, graphics);
            if (width % imageWidth != 0)
                AppUtils2.drawAnchoredImage(image, x + index2 * imageWidth, y + index * imageHeight, imageWidth * col, imageHeight * row, width % imageWidth, imageHeight, 20, graphics);
        }
        if (height % imageHeight != 0) {
            int index2;
            for (index2 = 0; index2 < width / imageWidth; ++index2)
                AppUtils2.drawAnchoredImage(image, x + index2 * imageWidth, y + index * imageHeight, imageWidth * col, imageHeight * row, imageWidth, height % imageHeight, 20, graphics);
            if (width % imageWidth != 0)
                AppUtils2.drawAnchoredImage(image, x + index2 * imageWidth, y + index * imageHeight, imageWidth * col, imageHeight * row, width % imageWidth, height % imageHeight, 20, graphics);
        }
    }

    /**
     * Draws each dirty card. While slot is below 8 it shows large frame slot of eight at the
     * card's (count, mode) position; after that it shows one third of the small image, chosen by
     * offset, at an offset position with anchor 40.
     */
    public static void drawCards(Graphics graphics) {
        for (int index = 0; index < cards.length; ++index) {
            if (cards[index].dirty) {
                int w = superQqImage.getWidth() / 8;
                int h = superQqImage.getHeight();
                if (cards[index].slot < 8) {
                    AppUtils2.drawAnchoredImage(superQqImage, cards[index].count, cards[index].mode, cards[index].slot * w, 0, w, h, 20, graphics);
                } else {
                    AppUtils2.drawAnchoredImage(superQqSmall, cards[index].count + w, cards[index].mode + h, cards[index].offset * (superQqSmall.getWidth() / 3), 0, superQqSmall.getWidth() / 3, superQqSmall.getHeight(), 40, graphics);
                }
            }
        }
    }

    /**
     * Starts card effect index at (x, y). slot and offset start at -1, so the first onTick effect
     * step brings slot to 0, the first large frame.
     */
    public static void placeCard(int x, int y, byte index) {
        cards[index].count = x;
        cards[index].mode = y;
        cards[index].dirty = true;
        cards[index].slot = -1;
        cards[index].offset = -1;
        cards[index].kind = index;
        cardActive[index] = true;
    }

    /**
     * Shows the invalid-move tip in panel 2 with the text centred on x 120 and vertically centred
     * for the base font.
     */
    public static void drawInvalidTip(Graphics graphics) {
        drawFrame(graphics, panelX[2], panelY[2], panelW[2], panelH[2], 2);
        graphics.setFont(AppUtils2.baseFont);
        graphics.setColor(122, 193, 255);
        graphics.drawString("您选的牌不符合出牌规则", panelX[2] + panelW[2] / 2, panelY[2] + ((panelH[2] - AppUtils2.baseFontMetrics[1])) / 2, 17);
    }

    /**
     * Starts a 15-tick flash counted down on screen 105 by onTick.
     */
    public static void showFlash() {
        flashActive = true;
        flashCount = 15;
    }

    /**
     * Draws popupMessage as one visible line at a time in panel 1, wrapped to the panel width
     * minus two menu-font widths. popupMessage.titleX is the y of the first line, and onTick
     * lowers it to bring later lines into the window.
     */
    public static void drawPopup(Graphics graphics) {
        if (!popupMessage.selected)
            return;
        drawFrame(graphics, panelX[1], panelY[1], panelW[1], panelH[1], 1);
        graphics.setClip(panelX[1], panelY[1] + 3, panelW[1], AppUtils2.menuFontMetrics[1] > 22 ? AppUtils2.menuFontMetrics[1] : 22);
        graphics.setColor(84, 131, 188);
        graphics.setFont(AppUtils2.menuFont);
        int lineLength = 0;
        int index = 0;
        int line = 0;
        int startY = popupMessage.titleX;
        int availWidth = panelW[1] - 2 * AppUtils2.menuFontMetrics[0];
        popupMessage.title = ChatPanel.replaceEmojiTokens(popupMessage.title);
        while (index < popupMessage.title.length()) {
            char toTest = 0;
            line = index;
            while (lineLength <= availWidth && index < popupMessage.title.length()) {
                toTest = popupMessage.title.charAt(index);
                if (toTest == 20) {
                    lineLength += 22;
                    index += 2;
                } else {
                    lineLength += AppUtils2.menuFont.charWidth(toTest);
                    ++index;
                }
            }
            if (lineLength > availWidth) {
                if (toTest == 20) {
                    lineLength -= 22;
                    index -= 2;
                } else {
                    lineLength -= AppUtils2.menuFont.charWidth(toTest);
                    --index;
                }
            }
            int x = panelX[1] + (panelW[1] - lineLength >> 1);
            drawChatLine(popupMessage.title.substring(line, index), x, startY, startY + (AppUtils2.menuFontMetrics[1] - 22) / 2, 20, graphics);
            startY += 30;
            lineLength = 0;
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Replaces popupMessage with a new entry whose countdown is three steps per wrapped line minus
     * one, the same rule showChat uses. A null text keeps the current popup.
     */
    public static void showPopup(String text) {
        if (text != null) {
            int lineCount = countLines(text) * 3 - 1;
            popupMessage = new MenuEntry(game.table, text, lineCount);
            popupMessage.selected = true;
            popupMessage.scrollX = 0;
        }
    }

    public static void resetPopup() {
    }


    /**
     * Draws infoMessage like drawPopup but with a clip of panelH - 10 rows. It returns as soon as
     * infoMessage or its title is null at any step, and any exception thrown during layout ends
     * the drawing.
     */
    public static void drawAlert(Graphics graphics) {
        graphics.setFont(AppUtils2.menuFont);
        int lineLength = 0;
        int index = 0;
        int line = 0;
        if (infoMessage != null && infoMessage.title != null) {
            drawFrame(graphics, panelX[1], panelY[1], panelW[1], panelH[1], 1);
            graphics.setClip(panelX[1], panelY[1] + 5, panelW[1], panelH[1] - 10);
            graphics.setColor(84, 131, 188);
            if (infoMessage == null || infoMessage.title == null)
                return;
            int startY = infoMessage.titleX;
            int availWidth = panelW[1] - 2 * AppUtils2.menuFontMetrics[0];
            try {
                infoMessage.title = ChatPanel.replaceEmojiTokens(infoMessage.title);
                while (index < infoMessage.title.length()) {
                    if (infoMessage == null || infoMessage.title == null)
                        return;
                    char toTest = 0;
                    line = index;
                    while (lineLength <= availWidth && index < infoMessage.title.length()) {
                        if (infoMessage == null || infoMessage.title == null)
                            return;
                        toTest = infoMessage.title.charAt(index);
                        if (toTest == 20) {
                            lineLength += 22;
                            index += 2;
                        } else {
                            lineLength += AppUtils2.menuFont.charWidth(toTest);
                            ++index;
                        }
                    }
                    if (lineLength > availWidth) {
                        if (toTest == 20) {
                            lineLength -= 22;
                            index -= 2;
                        } else {
                            lineLength -= AppUtils2.menuFont.charWidth(toTest);
                            --index;
                        }
                    }
                    if (infoMessage == null || infoMessage.title == null)
                        return;
                    int x = panelX[1] + (panelW[1] - lineLength >> 1);
                    drawChatLine(infoMessage.title.substring(line, index), x, startY, startY + (AppUtils2.menuFontMetrics[1] - 22) / 2, 20, graphics);
                    startY += 30;
                    lineLength = 0;
                }
            } catch (Exception e) {
            }
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Counts how many lines drawPopup will produce for text, using the same width limit and emoji
     * rule. An empty text counts 0 lines, which makes showPopup's countdown -1.
     */
    private static int countLines(String text) {
        text.trim();

        int availWidth = panelW[1] - 2 * AppUtils2.menuFontMetrics[0];
        int line = 0;
        int lineWidth = 0;
        int index = 0;
        text = ChatPanel.replaceEmojiTokens(text);
        while (index < text.length()) {
            char toTest = 0;
            while (lineWidth <= availWidth && index < text.length()) {
                toTest = text.charAt(index);
                if (toTest == 20) {
                    lineWidth += 22;
                    index += 2;
                } else {
                    lineWidth += AppUtils2.menuFont.charWidth(toTest);
                    ++index;
                }
            }
            if (lineWidth > availWidth) {
                if (toTest == 20) {
                    index -= 2;
                } else {
                    --index;
                }
            }
            ++line;
            lineWidth = 0;
        }
        return line;
    }

    /**
     * Starts the shake and restarts all three slot effects. When Config.effectsEnabled is off,
     * none of this state changes.
     */
    public static void startShake() {
        if (!Config.effectsEnabled)
            return;
        shaking = true;
        for (int index = 0; index < 3; ++index)
            activateSlot((byte) index);
        shakeTicks = 0;
    }

    /**
     * Restarts the fog sweep from x 240 in 8 frames of 30 pixels; it does nothing when effects are
     * off.
     */
    public static void resetFog() {
        if (!Config.effectsEnabled)
            return;
        fogActive = true;
        fogX = 240;
        fogFrames = 8;
        fogStep = fogX / fogFrames;
    }

    /**
     * Starts four effect steps of sparkle, with sparklePhase toggling between 0 and 1 on each
     * step; it does nothing when effects are off.
     */
    public static void startFog() {
        if (!Config.effectsEnabled)
            return;
        sparkleOn = true;
        sparkleTicks = 0;
        sparklePhase = 0;
    }

    /**
     * Draws face index from a 25-column sheet: index 57 is column 7 of row 2. Indexes of 100 or
     * more fall back to face 0, and the sheet is loaded again if headImage is still null.
     */
    public static void drawHead(int index, int x, int y, Graphics graphics) {
        int col;
        int row;
        if (index >= 100) {
            col = 0;
            row = 0;
        } else {
            col = index % 25;
            row = index / 25;
        }
        if (headImage == null) headImage = AppUtils2.loadImage("head");
        AppUtils2.drawAnchoredImage(headImage, x, y, col * headSize, row * headSize, headSize, headSize, 20, graphics);
    }

    /**
     * Restarts slot index at age 0. onTick ends it at age 5; it does nothing when effects are off.
     */
    public static void activateSlot(byte index) {
        if (!Config.effectsEnabled)
            return;
        slotActive[index] = true;
        slotAges[index] = 0;
    }

    /**
     * Draws a 71-row box ending at screenHeight with a label and an input-style field showing
     * gameName. A null or blank name is replaced by a random entry of defaultNames, which defaults
     * to a one-entry list. With screenHeight 295 the box starts at 224 and the 23-row field at
     * 248.
     */
    public static void drawGameNameBox(Graphics graphics) {
        if (gameName == null || gameName.trim().length() <= 0) {
            if (defaultNames == null)
                defaultNames = new String[]{"QQ游戏"};
            gameName = defaultNames[AppUtils2.randomBelow(defaultNames.length)];
            if (defaultUrl == null)
                defaultUrl = "http://app.example?";
        }

        int boxHeight = 71;
        int edgeMargin = 1;
        int borderSize = 9;
        int fieldHeight = 23;
        int fieldWidth = 159;
        int fieldPadding = 6;
        int screenBottom = AppUtils2.screenHeight - boxHeight;
        int screenLeft = edgeMargin;
        int screenRight = 240 - 2 * edgeMargin;

        graphics.setColor(2310506);
        graphics.drawRect(screenLeft, screenBottom, screenRight - 1, boxHeight - 1);

        graphics.setColor(16645887);
        graphics.drawRect(screenLeft + 1, screenBottom + 1, screenRight - 3, boxHeight - 3);

        AppUtils2.drawGradientBar(graphics, boxHeight - 4, 16777215, 13360625, screenLeft + 2, screenBottom + 2, screenRight - 4);

        graphics.setColor(4021382);
        graphics.setFont(AppUtils2.menuFont);
        String label = "游戏名: ";
        int labelX = screenLeft + borderSize;
        graphics.drawString(label, labelX, screenBottom + (boxHeight - cjkCharWidth) / 2 + textOffset[1], 20);
        int fieldGap = 2;
        // The field starts 2 pixels after the label. layoutMenu derives its touch bounds from the
        // same label width.
        int fieldArray = labelX + AppUtils2.menuFont.stringWidth(label) + fieldGap;
        int fieldObj = screenBottom + (boxHeight - fieldHeight) / 2;

        graphics.setColor(12045527);
        graphics.drawRect(fieldArray, fieldObj, fieldWidth - 1, fieldHeight - 1);
        graphics.setColor(3497880);
        graphics.drawLine(fieldArray + 1, fieldObj + 1, fieldArray + 1, fieldObj + fieldHeight - 2);
        graphics.setColor(2309989);
        graphics.drawLine(fieldArray + 1, fieldObj + 1, fieldArray + fieldWidth - 2, fieldObj + 1);
        graphics.setColor(10273783);
        graphics.drawLine(fieldArray + 1, fieldObj + fieldHeight - 2, fieldArray + fieldWidth - 2, fieldObj + fieldHeight - 2);
        graphics.setColor(5543921);
        graphics.fillRect(fieldArray + 2, fieldObj + 2, fieldWidth - 3, fieldHeight - 3);

        graphics.setClip(fieldArray + 2, fieldObj + 2, fieldWidth - 3, fieldHeight - 3);
        if (gameName != null) {
            graphics.setColor(16777215);
            graphics.drawString(gameName, fieldArray + fieldPadding, screenBottom + (boxHeight - cjkCharWidth) / 2 + textOffset[1], 20);
        }
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Routes a key to the first layer that owns input: the head popup, the open grid menu, the
     * list menu, the soft keys, the tab shortcuts, and finally the subclass's handleKey. partNum
     * carries key codes such as -6 and -7 (soft keys), 35 ('#'), 42 ('*') and 49 to 57 ('1' to
     * '9'); keyCode carries values 1, 6, 2, 5 and 8, which match the Canvas UP, DOWN, LEFT, RIGHT
     * and FIRE game actions.
     */
    public void onKeyPressed(int keyCode, int partNum) {
        if (popups.size() != 0) {
            // With a popup up, only the soft keys, FIRE, UP and DOWN do anything.
            if (!(partNum == -6 || partNum == -7 || keyCode == 8 || keyCode == 1 || keyCode == 6)) {
                return;
            }
            // The queue is re-checked under the lock because onTimeoutFlag may have emptied it
            // meanwhile.
            synchronized (popupLock) {
                if (popups.size() == 0) return;
                SidePanel popup = (SidePanel) popups.elementAt(0);
                // UP and DOWN only scroll a popup with more lines than SidePanel.maxVisibleRows,
                // and they never close it.
                if (keyCode == 1 || keyCode == 6) {
                    if (popup.lines.length > SidePanel.maxVisibleRows)
                        popup.scrollBar.handleKey(keyCode, partNum);
                    canvas.repaint();
                    return;
                }
                // A soft key whose label is null does nothing, and a popup with both labels null
                // cannot be closed by keys.
                if ((partNum == -6 && popup.softKeyLabels[0] == null) ||
                        (partNum == -7 && popup.softKeyLabels[1] == null) ||
                        (popup.softKeyLabels[0] == null && popup.softKeyLabels[1] == null))
                    return;
                // Kind 3 returns to tab 0 on screen 100, kind 1 is simply closed, and other kinds
                // run their button action. FIRE presses the popup's focused soft key.
                if (popup.kind == 3) {
                    tabIndex = 0;
                    canvas.showScreen((byte) 100, false);
                } else if (popup.kind != 1) {
                    if (keyCode == 8)
                        partNum = popup.focusedKey;
                    handleMessageAction(popup, partNum);
                }
                // handleMessageAction may insert a follow-up popup at position 1, so removing
                // element 0 afterwards makes the follow-up the new head.
                if (popups.size() > 0)
                    popups.removeElementAt(0);
                canvas.repaint();
            }
            return;
        }
        // Grid menu keys. RIGHT and LEFT cycle menuCursor through 0 to 3 with wrap-around, FIRE or
        // the left soft key activates the cell, '*' opens dialog state 3, '1' to '3' jump to tabs
        // 1 to 3 ('1' not in invite mode), and the right soft key closes the menu.
        if (menuOpen && menuAllowed) {
            if (keyCode == 5) {
                if (menuCursor < 3) menuCursor++;
                else menuCursor = 0;
            } else if (keyCode == 2) {
                if (menuCursor > 0) {
                    --menuCursor;
                } else
                    menuCursor = 3;
            } else if (keyCode == 8 || partNum == -6) {
                // Cell 1 becomes tab 0 and cells 2 and 3 keep their number; cell 0 opens dialog
                // state 3 on screen 108.
                if (menuCursor != 0) {
                    tabIndex = (byte) (menuCursor - 1);
                    tabIndex = (menuCursor == 1) ? (byte) (menuCursor - 1) : menuCursor;
                    openSelectedMenu();
                } else {
                    canvas.showScreen((byte) 108, false);
                    game.getDialog().setScreen((byte) 3, 0);
                }
                menuOpen = false;
            } else if (partNum == 35) {
                tabIndex = 0;
                openSelectedMenu();
            } else if (partNum == 42) {
                menuCursor = 0;
                canvas.showScreen((byte) 108, false);
                game.getDialog().setScreen((byte) 3, 0);
                menuOpen = false;
            } else if (partNum == 49 && !inviteMode) {
                tabIndex = 1;
                menuCursor = (byte) (tabIndex + 1);
                openSelectedMenu();
                menuOpen = false;
            } else if (partNum == 50) {
                tabIndex = 2;
                menuCursor = (byte) (tabIndex + 1);
                openSelectedMenu();
                menuOpen = false;
            } else if (partNum == 51) {
                tabIndex = 3;
                menuCursor = (byte) (tabIndex + 1);
                openSelectedMenu();
                menuOpen = false;
            } else if (partNum == -7) {
                menuOpen = false;
            }
            canvas.repaint();
        } else {
            // List menu keys. The selection is a pair {entry, subentry}, with subentry -1 at the
            // top level. UP and DOWN move, the left soft key, FIRE and RIGHT open a submenu or
            // choose, LEFT leaves a submenu, and the right soft key leaves the submenu or closes
            // the menu.
            if (menuActive && !loading) {
                if (keyCode == 1) {
                    AppUtils2.menuPrevious();
                } else if (keyCode == 6) {
                    AppUtils2.menuNext();
                } else if (partNum == -6 || keyCode == 5 || keyCode == 2 || keyCode == 8) {
                    // Disabled entries ignore the key, except that LEFT still leaves a disabled
                    // submenu entry.
                    if ((AppUtils2.getSelection()[1] < 0 && !AppUtils2.menuEnabled[AppUtils2.getSelection()[0]])
                            || (AppUtils2.getSelection()[1] >= 0 && !AppUtils2.submenuEnabled[AppUtils2.getSelection()[0]][AppUtils2.getSelection()[1]] && keyCode != 2))
                        return;
                    if (AppUtils2.submenuEnabled != null && AppUtils2.submenuEnabled[AppUtils2.getSelection()[0]] != null
                            && AppUtils2.getSelection()[1] < 0 && keyCode != 2) {
                        AppUtils2.setSubmenuOpen(true);
                    } else if (AppUtils2.getSelection()[1] >= 0 && keyCode == 2) {
                        AppUtils2.setSubmenuOpen(false);
                    } else if (partNum == -6 || keyCode == 8) {
                        onSomething(AppUtils2.labelSelect);
                        AppUtils2.resetMenu();
                    }
                } else if (partNum == -7) {
                    if (AppUtils2.getSelection()[1] >= 0) {
                        AppUtils2.setSubmenuOpen(false);
                    } else {
                        AppUtils2.resetMenu();
                    }
                } else {
                    // Digit keys pick entries directly: '1' is slot 1, and slot - 1 is the entry
                    // index, so '3' selects entry 2 of the current level. Other keys return
                    // without repainting.
                    if (partNum < 49 || partNum > 57)
                        return;
                    int[] selection = {0, -1};
                    int slot;
                    if (partNum == 49)
                        slot = 1;
                    else if (partNum == 50)
                        slot = 2;
                    else if (partNum == 51)
                        slot = 3;
                    else if (partNum == 52)
                        slot = 4;
                    else if (partNum == 53)
                        slot = 5;
                    else if (partNum == 54)
                        slot = 6;
                    else if (partNum == 55)
                        slot = 7;
                    else if (partNum == 56)
                        slot = 8;
                    else
                        slot = 9;
                    // At the top level a digit selects top entry slot - 1 when the list is long
                    // enough and the entry is enabled.
                    if (AppUtils2.getSelection()[1] < 0 && AppUtils2.menuEnabled.length >= slot) {
                        if (AppUtils2.menuEnabled.length >= slot - 1 && !AppUtils2.menuEnabled[slot - 1])
                            return;
                        selection[0] = slot - 1;
                        selection[1] = -1;
                    } else {
                        // Otherwise the digit picks subentry slot - 1 of the open submenu, if it
                        // exists and is enabled.
                        if (AppUtils2.getSelection()[1] < 0 || AppUtils2.submenuEnabled[AppUtils2.getSelection()[0]].length < slot)
                            return;
                        if (AppUtils2.submenuEnabled.length >= AppUtils2.getSelection()[0] && AppUtils2.submenuEnabled[AppUtils2.getSelection()[0]].length >= slot - 1
                                && !AppUtils2.submenuEnabled[AppUtils2.getSelection()[0]][slot - 1])
                            return;
                        selection[0] = AppUtils2.getSelection()[0];
                        selection[1] = slot - 1;
                    }
                    AppUtils2.setSelection(selection);
                    if (AppUtils2.submenuEnabled != null && AppUtils2.submenuEnabled[AppUtils2.getSelection()[0]] != null
                            && AppUtils2.getSelection()[1] < 0 && keyCode != 2) {
                        AppUtils2.setSubmenuOpen(true);
                        canvas.repaint();
                        return;
                    }
                    if (AppUtils2.getSelection()[1] >= 0 && keyCode == 2) {
                        AppUtils2.setSubmenuOpen(false);
                        canvas.repaint();
                        return;
                    }
                    onSomething(AppUtils2.labelSelect);
                    AppUtils2.resetMenu();
                    return;
                }
                canvas.repaint();
            } else {
                // Plain soft keys. The left key opens the list menu when its label is the menu
                // label and nothing is loading; otherwise it passes its label to onSomething. The
                // right key always passes its label.
                if (partNum == -6 && leftSoftLabel != null) {
                    if (leftSoftLabel.equals(AppUtils2.labelMenu) && !loading) {
                        // On screen 104 while the player panel is not shown, menu entries 0 and 2
                        // are enabled only with a non-zero style and a table selected.
                        if (canvas.screenId == 104 && !game.getPlayers().ready && (AppUtils2.menuEnabled != null && AppUtils2.menuEnabled.length > 2)) {
                            int type = (styleVariant != 0) && (game.getPainter().selectedIndex >= 0) ? 0 : 1;
                            AppUtils2.menuEnabled[0] = type == 0;
                            AppUtils2.menuEnabled[2] = type == 0;
                        }
                        menuActive = true;
                        canvas.repaint();
                    } else {
                        onSomething(leftSoftLabel);
                    }
                } else if (partNum == -7 && rightSoftLabel != null) {
                    onSomething(rightSoftLabel);
                } else if (!loading && game.image == null) {
                    // '#' on a hall screen jumps to tab 0. On screen 113 in a room the ranking
                    // view first receives the key, and cooldownTicks blocks repeated tab changes
                    // for 3 ticks.
                    if (partNum == 35 && menuUnlocked && (!inviteMode || canvas.screenId != 106) && canInteract()) {
                        if (game.getScore().inRoom && canvas.screenId == 113)
                            game.getRanking().handleKey(-999, 35);
                        cooldownTicks = 3;
                        tabIndex = 0;
                        openSelectedMenu();
                        return;
                    }
                    // '5' recalls a pending message, but only when the last paint hid the notice
                    // and something is pending. It shows the next history entry if there is one,
                    // otherwise advances the map view in a room.
                    if (partNum == 53 && !showNotice && (MessageQueue2.historyCount > 0 || game.getScore().inRoom && game.getMapView().getStatus() > 0 || waitingReturn)) {
                        if (partNum == 53) {
                            GameInfo info = game.getHelper().restoreFromHistory();
                            if (info != null)
                                GameScreen3.showMessage(info);
                            else if (game.getScore().inRoom)
                                game.getMapView().advance();
                        }
                    } else if (cooldownTicks == 0 && (partNum == 55 && kind == 1 && !BookmarkScreen.downloadPrompted || keyCode == 2 && styleVariant == 0 && kind == 1)) {
                        // While the player panel is shown on tab 0, '7' and '9' are ignored.
                        if (partNum == 55 && game.getPlayers().ready && tabIndex == 0)
                            return;
                        cooldownTicks = 3;
                        // Moves one tab left with wrap-around and skips tab 1: from 2 it goes to 1
                        // and then 0, and from 0 it goes to 3. The same move runs for '7' on kind
                        // 1 screens and for LEFT while the tab bar has focus.
                        tabIndex = tabIndex == 0 ? 3 : (byte) (tabIndex - 1);
                        if (tabIndex == 1)
                            tabIndex--;
                        menuCursor = (byte) (tabIndex + 1);
                        openSelectedMenu();
                    } else if (cooldownTicks == 0 && (partNum == 57 && kind == 1 && !BookmarkScreen.downloadPrompted || keyCode == 5 && styleVariant == 0 && kind == 1)) {
                        if (partNum == 57 && game.getPlayers().ready && tabIndex == 0)
                            return;
                        cooldownTicks = 3;
                        // Moves one tab right and skips tab 1: from 0 it goes to 2, and from 3 it
                        // wraps to 0.
                        tabIndex = tabIndex == 3 ? 0 : (byte) (tabIndex + 1);
                        if (tabIndex == 1)
                            tabIndex++;
                        menuCursor = (byte) (tabIndex + 1);
                        openSelectedMenu();
                    } else if (!(styleVariant == 0 && keyCode == 8)) {
                        // DOWN moves focus off the tab bar by setting styleVariant to -1, and
                        // hands it to the browser cursor on tab 2 or the game controller on tab 1.
                        // On screen 108 the key also reaches handleKey with the page-wrap flag
                        // set. FIRE while the tab bar has focus is swallowed.
                        if (styleVariant >= 0 && keyCode == 6 && canvas.screenId != 105) {
                            styleVariant = -1;
                            if (tabIndex == 2)
                                game.getKeyHandler().browser.setCursorHidden(true);
                            else if (tabIndex == 1)
                                GameController.active = true;
                            else if (canvas.screenId == 108) {
                                GameHallScreen.pageWrapFlag = true;
                                handleKey(keyCode, partNum);
                            }
                            canvas.repaint();
                        } else {
                            handleKey(keyCode, partNum);
                        }
                    }
                }
            }
        }
    }

    /**
     * When this returns true, dispatchKey ignores '#' presses that would otherwise open or close
     * the grid menu.
     */
    public boolean isPaused() {
        return false;
    }

    /**
     * Keys are ignored until the dialog load stage reaches 3. '#' toggles the grid menu when
     * allowed. Everything else goes to onKeyPressed.
     */
    public void dispatchKey(int keyCode, int partNum) {
        if (game.getDialog().screenState < 3) return;
        // '#' opens the grid here only while menuUnlocked is false, whereas onKeyPressed's '#'
        // branch needs menuUnlocked true, so the two routes never both act on one press.
        if (partNum == 35 && !inviteMode && (!inviteMode || canvas.screenId != 106)) {
            if (isPaused()) return;
            if (!menuUnlocked && menuAllowed && !menuOpen) {
                menuOpen = true;
                menuActive = false;
                // On screen 108 with a kind 2 screen the cursor starts on cell 0. Otherwise tab 0
                // starts on cell 1, tab 1 on cell 2, and tabs 2 and 3 on their own number.
                if (canvas.screenId == 108 && kind == 2)
                    menuCursor = 0;
                else menuCursor = (byte) (tabIndex < 2 ? tabIndex + 1 : tabIndex); // cells 2 and 3 are tabs 2 and 3
                canvas.repaint();
                if (canvas.screenId == 105)
                    ++UsageStats.menuOpens;
                return;
            } else if (menuOpen) {
                menuOpen = false;
                canvas.repaint();
                return;
            }
        }
        onKeyPressed(keyCode, partNum);
    }

    protected abstract void handleKey(int keyCode, int partNum);

    /**
     * Key release, from GameCanvas.keyReleased; presses go through dispatchKey. Nothing by default.
     */
    public void handleKeyEvent(int keyCode, int partNum) {
    }

    /**
     * Builds and shows a form with a numeric phone field of up to 15 characters and a message
     * field of up to 65 characters with preset text, plus Send and Cancel commands. The canvas is
     * its command listener, and showSmsResult later drops the form and its fields.
     */
    public static void showRecommendDialog() {
        recommendForm = null;
        GameScreen3.refreshScreen();
        recommendForm = new Form("推荐好友");
        recommendForm.addCommand(new Command(AppUtils2.labelSend, Command.OK, 1));
        recommendForm.addCommand(new Command(AppUtils2.labelCancel, Command.BACK, 1));

        recommendFields = new TextField[2];
        recommendFields[0] = new TextField(" 朋友的手机号:", "", 15, TextField.NUMERIC);
        recommendForm.append(recommendFields[0]);
        recommendFields[1] = new TextField(" 给朋友的留言:", "我在用手机玩QQ游戏,很方便,下载一个咱一起玩吧,用手机去这个网址下载即可: http://app.example,等你哦!", 65, TextField.ANY);
        recommendForm.append(recommendFields[1]);
        recommendForm.append("  推荐信息将以短信方式发给您的好友.\n  本过程只产生普通短信费用,无其他收费.");
        displayHolder.setCurrent(recommendForm);
        recommendForm.setCommandListener(canvas);
    }

    /**
     * Opens the screen for tabIndex and repaints. Tab 0 depends on the score state: 0, 1 and 2
     * give screens 102 to 104, 3 gives screen 105 with tab focus dropped and the cards reset, and
     * any other state gives screen 100. Tab 1 shows the start menu, tab 2 the web page, and tab 3
     * dialog state 11 on screen 108.
     */
    public void openSelectedMenu() {
        if (tabIndex == 0) {
            GameTable.pendingReturn = false;
            if (game.getScore().state == 0)
                canvas.showScreen((byte) 102, false);
            else if (game.getScore().state == 1)
                canvas.showScreen((byte) 103, false);
            else if (game.getScore().state == 2)
                canvas.showScreen((byte) 104, false);
            else if (game.getScore().state == 3) {
                styleVariant = -1;
                canvas.showScreen((byte) 105, false);
                resetCards();
            } else
                canvas.showScreen((byte) 100, false);
        } else if (tabIndex == 1)
            showScreen(true);
        else if (tabIndex == 2)
            openWebPage(1);
        else if (tabIndex == 3) {
            if (canvas.screenId != 108)
                canvas.showScreen((byte) 108, false);
            game.getDialog().setScreen((byte) 11, sendValue);
        }
        canvas.repaint();
    }

    /**
     * Index 1 shows screen 106 and starts the browser on its default URL only when none exists
     * yet, keeping the page already open. Index 2 switches to invite mode on tab 2, discards any
     * browser and opens holder in a new one. Other indexes do nothing.
     */
    public void openWebPage(int menuIndex) {
        if (1 == menuIndex) {
            inviteMode = false;
            canvas.showScreen((byte) 106, false);
            if (game.getKeyHandler().browser == null) {
                game.getKeyHandler().startBrowser();
                game.getKeyHandler().openUrl(game.getKeyHandler().defaultUrl, null, AppConfig.pageEncoding);
            }
        } else if (2 == menuIndex) {
            inviteMode = true;
            tabIndex = 2;
            game.getKeyHandler().browser = null;
            canvas.showScreen((byte) 106, false);
            game.getKeyHandler().startBrowser();
            game.getKeyHandler().openUrl(holder, null, AppConfig.pageEncoding);
        }
    }

    /**
     * Queues a kind 1 popup reporting the send result with an OK label, and drops the recommend
     * form and its fields before requesting garbage collection.
     */
    public static void showSmsResult(boolean success) {
        AppUtils2.enqueueScreen(new SidePanel((byte) 1, null, success ? "发送成功!" : "短信发送失败!", null
                , AppUtils2.labelOk, 8000, -7));
        recommendForm = null;
        recommendFields = null;
        canvas.repaint();
        System.gc();
    }

    /**
     * Formats the time as hour:minute with the minutes padded to two digits and the hour unpadded,
     * so 9 h 5 min becomes "9:05".
     */
    public static void updateClock() {
        calendar = Calendar.getInstance();
        String minutes = Integer.toString(calendar.get(Calendar.MINUTE));
        if (minutes.length() < 2)
            minutes = "0" + minutes;
        clockText = Integer.toString(calendar.get(Calendar.HOUR_OF_DAY)) + ":" + minutes;
    }

    /**
     * Runs a popup's soft-key action. Kind 4 category 3 handles a send or a link, kind 4 category
     * 2 handles an update prompt, and every other popup goes to the subclass's onMessageButton.
     */
    private void handleMessageAction(SidePanel popup, int key) {
        if (popup.kind == 4 && popup.category == 3) {
            if (key == -6) {
                if (popup.mode == 1) {
                    SidePanel sending = new SidePanel((byte) 4, "提示", "正在发送信息...", null, null,
                            -1, -999);
                    sending.mode = popup.mode;
                    sending.alignment = popup.alignment;
                    sending.cancelExits = popup.cancelExits;
                    sending.url = popup.url;
                    sending.extra = popup.extra;
                    sending.category = 3;
                    // A "sending" popup inherits the link fields and goes in right behind the
                    // head, so it becomes the head once onKeyPressed removes this one. Task 2 then
                    // performs the send, and finishMessage reports back on that head.
                    popups.insertElementAt(sending, 1);
                    AppUtils2.scheduleTask((byte) 2);
                } else if (popup.mode == 2 && (popup.url != null && popup.url.length() > 0)) {
                    // A bare address gets the http scheme so platformRequest receives a full URL.
                    if (popup.url.indexOf("://") == -1) {
                        popup.url = "http://" + popup.url;
                    }
                    try {
                        // MIDlet.platformRequest returns true when the app must exit before the
                        // request can be served. The app also exits when alignment is 1, after an
                        // 800 ms pause.
                        if (Main.midlet.platformRequest(popup.url) || popup.alignment == 1) {
                            AppUtils2.sleep(800);
                            Main.midlet.exitApp();
                        }
                    } catch (ConnectionNotFoundException e) {
                    }
                }
            } else if (key == -7 && popup.softKeyLabels[1] != null && popup.cancelExits == 1) {
                // The right soft key exits the app only when it has a label and cancelExits is 1.
                AppUtils2.sleep(800);
                Main.midlet.exitApp();
            }
        } else if (popup.kind == 4 && popup.category == 2) {
            // The left key requests the update URL and exits even if the request throws. The right
            // key exits when game.exitMode is 1 and otherwise ends loading.
            if (key == -6) {
                try {
                    Main.midlet.platformRequest(game.updateUrl);
                } catch (ConnectionNotFoundException e) {
                }
                AppUtils2.sleep(800);
                Main.midlet.exitApp();
            } else if (key == -7) {
                if (game.exitMode == 1) {
                    Main.midlet.exitApp();
                } else {
                    loading = false;
                }
            }
        } else {
            onMessageButton(popup, key);
        }
    }

    protected abstract void onMessageButton(SidePanel popup, int key);

    /**
     * Computes the game-name field bounds from the constants drawGameNameBox uses, with width 240
     * minus the label inset on both sides. With screenHeight 295 the field top is 295 - 71 + 24 =
     * 248.
     */
    public void layoutMenu() {
        int boxHeight = 71;
        int edgeMargin = 1;
        int borderSize = 9;
        int fieldHeight = 23;
        int fieldWidth = 240 - 2 * (edgeMargin + borderSize + AppUtils2.menuFont.stringWidth("游戏名: ") + 2);
        layoutBounds[0] = edgeMargin + borderSize + AppUtils2.menuFont.stringWidth("游戏名: ") + 2;
        layoutBounds[1] = AppUtils2.screenHeight - boxHeight + (boxHeight - fieldHeight) / 2;
        layoutBounds[2] = fieldWidth;
        layoutBounds[3] = fieldHeight;
    }

    // mirrors the tab layout of drawMenuBar to record touch areas
    public static void layoutTabs() {
        // Every rectangle is cleared first, so tab 1, which is never laid out, keeps a zero
        // rectangle.
        try {
            for (int index = 0; index < hitRects.length; index++) {
                hitRects[index][0] = 0;
                hitRects[index][1] = 0;
                hitRects[index][2] = 0;
                hitRects[index][3] = 0;
            }
            int x = 0;
            x += 3;
            x += 30;
            for (byte index = 0; index < 4; index++) {
                int value = 0;
                if (index != 1) {
                    if (tabIndex == index) {
                        value = AppUtils2.menuFont.stringWidth(menuLabels[index]);
                        int blockWidth = 27 + value + 9;
                        int top = 2;
                        int rectY = top + 2;
                        if (index < hitRects.length) {
                            // For the selected tab, this block rectangle is overwritten a few
                            // lines down by the icon rectangle, so each entry ends as an
                            // icon-sized box, headsHeight wide and 25 high.
                            hitRects[index][0] = x + 1;
                            hitRects[index][1] = rectY;
                            hitRects[index][2] = blockWidth - 1;
                            hitRects[index][3] = 25;
                        }
                        x += 9;
                    }
                    if (index < hitRects.length) {
                        hitRects[index][0] = x;
                        hitRects[index][1] = 0;
                        hitRects[index][2] = headsHeight;
                        hitRects[index][3] = 25;
                    }
                    // The same advances as drawMenuBar: icons overlap by 3 pixels, the selected
                    // tab adds its label width plus 14, and tabs 0 to 2 add an 8-pixel gap.
                    x += headsHeight - 3;
                    if (tabIndex == index) {
                        x += 5;
                        x += value + 9;
                    }
                    if (index != 3) {
                        x += 8;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while a popup is up. Over the list menu a drag moves the selection to the entry
     * under the finger; otherwise the subclass's onTouchAction handles the move.
     */
    public void pointerMoved(int x, int y) {
        if (popups.size() > 0) {
            return;
        }
        if (menuActive) {
            int[] hit = AppUtils2.hitTestMenu(x, y);
            if (hit[0] != -1) {
                AppUtils2.setSelection(hit);
                canvas.repaint();
            }
        } else {
            onTouchAction(x, y);
        }
    }

    /**
     * Turns a release into a virtual key and replays it through onKeyPressed with keyCode -999.
     * Soft-key areas become -6 and -7, the centre status key becomes '#' while waiting to return
     * or '5' otherwise, and a tap on the already selected, enabled list entry becomes -6.
     */
    public void pointerReleased(int x, int y) {
        int key = -999;
        if (popups.size() != 0) {
            int[] leftBounds = SidePanel.leftBounds;
            if (leftBounds != null && AppUtils2.isInsideRect(x, y, leftBounds)) {
                key = -6;
            } else {
                int[] rightBounds = SidePanel.rightBounds;
                if (rightBounds != null && AppUtils2.isInsideRect(x, y, rightBounds)) {
                    key = -7;
                } else if (((SidePanel) popups.elementAt(0)).scrollBar != null) {
                    ((SidePanel) popups.elementAt(0)).scrollBar.handleTouch(x, y);
                }
            }
        } else if (menuActive) {
            if (AppUtils2.isInsideRect(x, y, rightKeyBounds)) {
                key = -7;
            } else if (AppUtils2.isInsideRect(x, y, leftKeyBounds)) {
                key = -6;
            } else {
                int[] hit = AppUtils2.hitTestMenu(x, y);
                // A first tap selects (pointerMoved moves the selection), and releasing on the
                // entry that is already selected confirms it, provided the entry and any subentry
                // are enabled.
                if (hit[0] > -1 && AppUtils2.getSelection()[0] == hit[0] && AppUtils2.getSelection()[1] == hit[1]
                        && (AppUtils2.menuEnabled[hit[0]] && hit[1] < 0 || hit[1] >= 0 && AppUtils2.menuEnabled[hit[0]] && AppUtils2.submenuEnabled[hit[0]][hit[1]])) {
                    key = -6;
                }
            }
        } else if (AppUtils2.isInsideRect(x, y, leftKeyBounds) && leftSoftLabel != null) {
            key = -6;
        } else if (AppUtils2.isInsideRect(x, y, rightKeyBounds) && rightSoftLabel != null) {
            key = -7;
        } else if (AppUtils2.isInsideRect(x, y, menuKeyBounds)) {
            // During play the centre area belongs to the game, so the tap goes to onTouchTap
            // instead of becoming a key.
            if (GameTable.playing) {
                onTouchTap(x, y);
            } else if (waitingReturn) {
                key = 35;
            } else {
                key = 53;
            }
        } else {
            byte tab;
            // Tab touches are handled only when the player is not seated and tabs are visible. A
            // hit gives the tab bar focus with styleVariant 0 and, outside the cooldown, opens
            // that tab; the release is consumed either way.
            if (!isSeated() && tabsVisible() && (tab = hitTab(x, y)) != -1) {
                if (tab >= 50) {
                    styleVariant = 0;
                    byte tabNumber = (byte) (tab - 50);
                    if (tabNumber >= 0 && tabNumber < (hitRects != null ? hitRects.length : 0) && cooldownTicks == 0) {
                        cooldownTicks = 3;
                        tabIndex = tabNumber;
                        openSelectedMenu();
                    }
                }
                return;
            }
            if (menuOpen && menuAllowed) {
                // Grid cells span focusWidth pixels from the centred left margin. A tap on a new
                // cell only moves the cursor, and a second tap on the same cell activates it with
                // the same mapping as FIRE.
                int top = menuPanelY + 31;
                if (y > top && y < top + focusWidth) {
                    int left = 240 - 4 * focusWidth >> 1;
                    if (x > left && x < left + 4 * focusWidth) {
                        byte cursor = (byte) ((x - left) / focusWidth);
                        if (menuCursor != cursor) {
                            menuCursor = cursor;
                        } else {
                            if (menuCursor != 0) {
                                tabIndex = menuCursor == 1 ? (byte) (menuCursor - 1) : menuCursor;
                                openSelectedMenu();
                            } else {
                                canvas.showScreen((byte) 108, false);
                                game.getDialog().setScreen((byte) 3, 0);
                            }
                            menuOpen = false;
                        }
                        canvas.repaint();
                    }
                }
            } else {
                onTouchTap(x, y);
            }
        }
        if (key != -999) {
            onKeyPressed(-999, key);
        }
    }

    /**
     * Mirrors the tab-bar condition of drawMenuBar, but compares screen objects instead of screen
     * ids.
     */
    protected boolean tabsVisible() {
        return kind == 1 || kind == 0 && (canvas.getScreen() == game.getCards() || tabIndex == 1 && canvas.getScreen() == game.getMenuScreen());
    }

    private boolean isSeated() {
        return game.getPlayers().ready;
    }

    /**
     * Returns 50 plus the index of the first rectangle containing the point, or -1 when none does.
     * pointerReleased subtracts 50 to get the tab.
     */
    public byte hitTab(int x, int y) {
        int none = -1;
        for (int index = 0; index < (hitRects != null ? hitRects.length : 0); index++) {
            if (AppUtils2.isInsideRect(x, y, hitRects[index])) {
                return (byte) (50 + index);
            }
        }
        return (byte) none;
    }

    protected abstract void onTouchAction(int x, int y);

    protected abstract void onTouchTap(int x, int y);

    public abstract void onSomething(String text);

    /**
     * Removes queued kind 2 popups under the lock, closes the list menu and makes sure the canvas
     * is the current displayable again.
     */
    public static void onTimeoutFlag() {
        synchronized (popupLock) {
            if (popups.size() > 0) {
                for (int index = 0; index < popups.size(); ++index) {
                    if (((SidePanel) popups.elementAt(index)).kind == 2 && popups.size() > 0)
                        popups.removeElementAt(index);
                }
            }
        }
        menuActive = false;
        if (displayHolder.getCurrent() != canvas)
            displayHolder.setCurrent(canvas);
    }

    /**
     * Starts entering a game unless checkNetwork reports a disconnect, in which case the reconnect
     * notice takes over. Id 4 asks for a quick match and sets quickEnter; any other id retries
     * with type 2 and remembers the id in GameTable.enterGameId. The toast is cleared and loading
     * set first.
     */
    protected static void enterGame(byte gid) {
        if (!checkNetwork((byte) 2)) {
            styleVariant = -1;
            GameTable.enterState = 0;
            loading = true;
            toastText = "";
            toastWidth = 0;
            UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).retryMatch(gid == 4 ? (short) gid : (short) 2);
            if (gid != 4) {
                GameTable.enterGameId = gid;
            } else {
                GameTable.quickEnter = true;
            }
            game.getScore().entering = true;
        }
    }

    /**
     * Completes the send started from handleMessageAction; it expects the queue head to be the
     * "sending" popup. Success removes it, exiting after 800 ms when alignment is 1. Failure turns
     * the head into a retry prompt.
     */
    public static void finishMessage(boolean success) {
        SidePanel popup = (SidePanel) (popups.elementAt(0));
        if (success) {
            if (popup.alignment == 1) {
                popups.removeElementAt(0);
                AppUtils2.sleep(800);
                Main.midlet.exitApp();
            } else {
                popups.removeElementAt(0);
            }
        } else {
            popup.lines = new String[]{"短信发送失败!"};
            popup.softKeyLabels = new String[]{"重试", AppUtils2.labelCancel};
            // onTick takes 1000 from highlight per second, so 6000 presses the right soft key
            // automatically after six seconds.
            popup.highlight = 6000;
            popup.focusedKey = -7;
            // Rebuilds the popup soft-key touch areas for the new labels. With a 16-pixel base
            // font the left area is at (8, 298), and the right area mirrors it at 240 - 8 - width.
            SidePanel.leftBounds = new int[4];
            SidePanel.rightBounds = new int[4];
            SidePanel.leftBounds[0] = 8;
            SidePanel.leftBounds[1] = 320 - 6 - AppUtils2.baseFont.getHeight();
            SidePanel.leftBounds[2] = AppUtils2.baseFont.stringWidth(AppUtils2.labelOk);
            SidePanel.leftBounds[3] = AppUtils2.baseFont.getHeight();
            SidePanel.rightBounds[0] = 240 - 8 - SidePanel.leftBounds[2];
            SidePanel.rightBounds[1] = SidePanel.leftBounds[1];
            SidePanel.rightBounds[2] = SidePanel.leftBounds[2];
            SidePanel.rightBounds[3] = SidePanel.leftBounds[3];
        }
        canvas.repaint();
    }

    /**
     * Queues a kind 1 popup with the result of the service-activation text message and an OK
     * label.
     */
    public static void showSmsFailure(boolean success) {
        AppUtils2.enqueueScreen(new SidePanel((byte) 1, null,
                success ? "短信发送成功,请注意接收确认短信并回复开通." :
                        "短信发送失败,请退出程序手工发短信\"QQY\"到10655500000开通超级玩家服务.",
                null, AppUtils2.labelOk, 6000, -7));
        canvas.repaint();
    }

    public static void resetFlag(boolean flag) {
    }

    /**
     * Advances all timed state for one tick; tick is a running frame count, and intervals are
     * converted to ticks with the canvas frame time. With a 50 ms frame, effects step every 4
     * ticks, scrolling every 8 and the one-second work every 20. A repaint is requested only when
     * some step reports a change.
     */
    public void onTick(int tick) {
        // Screen 108's dialog, the screen-100 card view and tab 1's menu outside a room each get a
        // per-tick update, one at most per tick.
        if (canvas.screenId == 108)
            game.getDialog().onTick2(tick);
        else if (canvas.screenId == 100 || game.getCards().mode == 5)
            game.getCards().tick();
        else if (!game.getScore().inRoom && kind == 1) {
            if (tabIndex == 1)
                game.getMenuScreen().tick();
        }

        boolean dirty = false;

        // Counts the tab-change cooldown down to zero.
        if (cooldownTicks > 0)
            cooldownTicks--;
        if (canvas.screenId == 105) {
            if (chatMessage.visible) {
                // ticks counts 0 to 9, and lifetime drops once per ten ticks. While lifetime is a
                // multiple of 3 the text rises 3 pixels per tick, 30 pixels over the ten ticks,
                // exactly one line.
                chatMessage.ticks = (++chatMessage.ticks) % 10;
                if (chatMessage.ticks == 0) {
                    --chatMessage.lifetime;
                    if (chatMessage.lifetime <= 0) chatMessage.visible = false;
                }
                if (chatMessage.lifetime % 3 == 0)
                    chatMessage.textY -= 3;
                dirty = true;
            }

            if (popupMessage.selected) {
                // Same scheme as the chat bubble: scrollX counts ten ticks, popupMessage.tabIndex
                // is the lifetime, and titleX rises 3 pixels per tick whenever that lifetime is a
                // multiple of 3.
                popupMessage.scrollX = (++popupMessage.scrollX) % 10;
                if (popupMessage.scrollX == 0) {
                    --popupMessage.tabIndex;
                    if (popupMessage.tabIndex <= 0) popupMessage.selected = false;
                }
                if (popupMessage.tabIndex % 3 == 0)
                    popupMessage.titleX -= 3;
                dirty = true;
            }

            if (flashActive) {
                --flashCount;
                if (flashCount == 0)
                    flashActive = false;
            }
            // Card effects advance every 200 ms of ticks on screen 105 only. From placeCard, slot
            // goes 0 to 7 through the large frames; slots 8, 9 and 10 bring offset to 0, 1 and 2
            // for the small frames; and at slot 11 offset reaches 3 and the card stops drawing.
            if ((tick % (200 / canvas.getMaxFrameMs()) == 0) && Config.effectsEnabled) {
                for (int index = 0; index < cards.length; ++index) {
                    if (cards[index].dirty) {
                        ++cards[index].slot;
                        if (cards[index].slot >= 8) {
                            ++cards[index].offset;
                            cardActive[cards[index].kind] = false;
                        }
                        if (cards[index].offset >= 3)
                            cards[index].dirty = false;
                        dirty = true;
                    }
                }

                // An active slot ages by one per effect step and switches off at age 5. The loop
                // marks the screen dirty whether or not any slot is active.
                for (int index = 0; index < slotActive.length; ++index) {
                    if (slotActive[index])
                        ++slotAges[index];
                    if (slotAges[index] >= 5)
                        slotActive[index] = false;
                    dirty = true;
                }

                // The shake lasts two effect steps.
                if (shaking) {
                    ++shakeTicks;
                    if (shakeTicks >= 2)
                        shaking = false;
                    dirty = true;
                }

                if (pulseOn) {
                    pulsePhase = ++pulsePhase % 2;
                    dirty = true;
                }

                // Each step moves the fog 30 pixels left; the ninth step drops fogFrames to -1 and
                // ends the sweep.
                if (fogActive) {
                    --fogFrames;
                    if (fogFrames < 0)
                        fogActive = false;
                    fogX -= fogStep;
                    dirty = true;
                }

                // The sparkle toggles its phase on each step and stops after the fourth.
                if (sparkleOn) {
                    ++sparkleTicks;
                    sparklePhase = ++sparklePhase % 2;
                    if (sparkleTicks > 3)
                        sparkleOn = false;
                    dirty = true;
                }
            }
        }

        if (tick % (400 / canvas.getMaxFrameMs()) == 0) {
            // scrolls the info bar text
            if (toastTimer < 110 && game.getScore().state == 3) {
                toastTimer++;
                if (toastTimer >= 0 && toastX + toastWidth > boxX + boxW) {
                    toastX -= scrollStep;
                    dirty = true;
                }
                if (toastTimer > 10 && toastTimer < 100 && toastX + toastWidth <= boxX + boxW) {
                    toastTimer = 100;
                } else if (toastTimer == 104) {
                    toastText = "";
                    toastWidth = 0;
                    dirty = true;
                }
            }
            // Per-screen scrolling text updates run at the same 400 ms rate; screen 115's rooms
            // update without asking for a repaint.
            if (canvas.screenId == 102) {
                if (game.getCommandHandler().updateTextScroll())
                    dirty = true;
            } else if (canvas.screenId == 103) {
                if (game.getPointerHandler().updateTextScroll())
                    dirty = true;
            } else if (canvas.screenId == 115) {
                game.getRooms().update();
            } else if (canvas.screenId == 109) {
                if (game.getNetwork().update())
                    dirty = true;
            } else if (GameTable.playing && canvas.screenId == 105 && game.getSprites().advanceScroll()) {
                dirty = true;
            }
        }

        if (tick % (1000 / canvas.getMaxFrameMs()) == 0) {
            // With nothing pending the level stays at 2. Otherwise it cycles 0, 1, 2 once per
            // second, which drives the blinking in drawLoginStatus.
            if (MessageQueue2.historyCount <= 0
                    && (!game.getScore().inRoom || game.getMapView().getStatus() <= 0) && !waitingReturn) {
                if (GameScreen3.level != 2)
                    GameScreen3.level = 2;
            } else {
                GameScreen3.level = GameScreen3.level == 2 ? (byte) 0 : (byte) (GameScreen3.level + 1);
                dirty = true;
            }
            // game.index counts seconds while the message queue is active and no message is on
            // display. When it reaches the head's delaySecond the head is completed, and types
            // 108, 116 and 109 show the next history message. Other types refresh the timer screen
            // only on screen 112. An empty queue stops the counting, and any exception skips the
            // rest of this step.
            if (game.flag && !GameScreen3.messageShown) {
                game.index++;
                try {
                    GameInfo info = game.getHelper().peekFirst();
                    if (info != null && game.index >= info.delaySecond) {
                        game.index = 0;
                        game.getHelper().completeHead();
                        if (info.type != 108 && info.type != 116 && info.type != 109) {
                            if (canvas.screenId == 112 && game.getHelper().restoreFromHistory() != null) {
                                game.getTimer().onShow();
                                dirty = true;
                            }
                        } else {
                            GameInfo nextInfo = game.getHelper().restoreFromHistory();
                            if (nextInfo != null) {
                                GameScreen3.showMessage(nextInfo);
                            }
                        }
                        if (game.getHelper().getQueueSize() <= 0) {
                            game.flag = false;
                        }
                    }
                    if (info == null) {
                        game.index = 0;
                        game.flag = false;
                    }
                } catch (Exception ex) {
                }
            }
            if (bannerActive) {
                --bannerTicks;
                if (bannerTicks <= 0)
                    bannerActive = false;
                dirty = true;
            }
            // The head popup's highlight counts down 1000 per second, and at zero its focused key
            // is pressed, which closes it automatically.
            if (popups.size() > 0) {
                SidePanel popup = (SidePanel) popups.elementAt(0);
                if (popup.highlight > 0) {
                    popup.highlight -= 1000;
                    if (popup.highlight <= 0)
                        onKeyPressed(-999, popup.focusedKey);
                    else dirty = true;
                }
            }
            // hintTicks counts seconds, and hintMessage is cleared when it reaches zero.
            if (hintTicks > 0) {
                --hintTicks;
                if (hintTicks == 0) {
                    hintMessage = null;
                }
                dirty = true;
            }

            if (game.getScore().tick())
                dirty = true;

            if (game.getScore().state == 3 && game.getTable().tick()) {
                dirty = true;
            }

            // This check sits inside the one-second block, so the clock updates only on ticks that
            // are multiples of both 500 and the one-second interval; with 20-tick seconds that is
            // every 500 ticks.
            if (tick % 500 == 0) {
                updateClock();
                dirty = true;
            }
        }

        if (dirty) {
            canvas.repaint();
        }
    }

    /**
     * Returns true, and does nothing else, only while the score reports a disconnect. In that case
     * it stores netState as the pending state and queues a reconnect notice popup; callers go
     * ahead only on false.
     */
    public static boolean checkNetwork(byte netState) {
        if (game.getScore().disconnected) {
            game.getScore().pendingState = netState;
            AppUtils2.enqueueScreen(new SidePanel((byte) 4, "提示", "网络异常，正在重连...", null
                    , null, 100000, -7));
            canvas.repaint();
            return true;
        }
        return false;
    }
}
