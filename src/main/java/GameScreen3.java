/*
 * Holds one instance of each screen, panel and network helper of the game client and builds each
 * on first request through its get methods, so the rest of the program reaches them through this
 * object. setGameType selects one of seven game styles: it clears the current table, records the
 * style in UiConfig.lastStyle, replaces the session handler and loads that style's rank
 * thresholds, level names and seat names. After that, getTable builds the matching table screen,
 * and getLevelName, formatLevel and rankTitle turn scores into titles. showMessage and
 * refreshScreen work on shared static state for a system message form. GameController creation
 * runs initResources first under a shared lock, and the screens from getMenuScreen through
 * getPopup each take that controller.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

public class GameScreen3 {
    /**
     * Set by each init method to the screen that UiConfig.getScreen returns for that style, cast
     * to the style's type.
     */
    protected Display2 rules;
    protected GameSessionHandler panel;
    /**
     * Cleared by setGameType and rebuilt lazily by getTable for the current style.
     */
    protected GameTable table;
    private HttpCommunicator menu;
    protected RequestSender overlayView;
    private ItemListScreen commandHandler;
    private ItemListScreen pointerHandler;
    private TableListPanel painter;
    protected GameHallScreen dialog;
    private ChatScreen resources;
    private ChatPanel sprites;
    private AccountScreen cards;
    private BookmarkScreen keyHandler;
    private HelpMenuScreen chat;
    private Config rooms;
    private SystemMessageScreen timer;
    private IdleMonitor score;
    private DetailPanel players;
    /**
     * Static, so one GameCanvas is shared by every GameScreen3; it is also the listener that
     * showMessage attaches to its form.
     */
    private static GameCanvas commandListener;
    private AppConfig network;
    private GameController mapView;
    private LoginForm menuScreen;
    private BuddyMenuScreen tableScreen;
    private LobbyScreen lobby;
    private LoadingScreen ranking;
    private MenuScreen popup;
    public boolean overlay = false;
    public String messageText = "";
    public Image image = null;
    public Vector items = null;
    public String text = "";
    public int count = 0;
    private MessageQueue2 helper = null;
    public boolean flag = false;
    public int index = 0;
    public static byte level = 0;
    /**
     * Shared Back command (MIDP type BACK, priority 2) that showMessage adds to every message
     * form.
     */
    private static Command backCommand = new Command(AppUtils2.labelBack, 2, 2);

    /**
     * Clears the pending-repaint flag, asks the canvas to repaint, then blocks in serviceRepaints
     * until pending repaints are serviced, so the canvas is up to date before another displayable
     * is shown.
     */
    public static void refreshScreen() {
        GameScreen2.repaintPending = false;
        GameScreen2.canvas.repaint();
        GameScreen2.canvas.serviceRepaints();
    }

    /**
     * Created by showMessage only when a message has a left-button label; otherwise it keeps
     * whatever command an earlier message set.
     */
    public static Command menuCommand;
    private static Form messageForm;
    public static boolean messageShown = false;
    /**
     * Holds the url of the last message that had one; a message with an empty or null url leaves
     * it unchanged.
     */
    public static String messageBody = "";
    public static byte messageType = 0;
    public static int messageCode = 0;
    public static int statusCode;

    /**
     * Returns at once on null. Otherwise it repaints, builds a fresh form and always adds Back,
     * then copies the type, url and id into the static fields, hands the form to the display and
     * sets messageShown.
     */
    public static void showMessage(GameInfo val) {
        if (val == null) {
            return;
        }
        refreshScreen();
        messageForm = new Form("系统消息");
        messageForm.addCommand(backCommand);
        messageType = val.type;
        if (val.leftButton != null && !val.leftButton.equals("")) {
            // Type 4 is Command.OK in MIDP, and priority 1 ranks it ahead of Back's priority 2.
            menuCommand = new Command(val.leftButton, 4, 1);
            messageForm.addCommand(menuCommand);
        }
        if (val.content != null && !val.content.equals("")) {
            messageForm.append(val.content);
        }
        if (val.url != null && !val.url.equals("")) {
            messageBody = val.url;
        }
        messageCode = val.id;
        // Commands on the form go to the static GameCanvas that getCommandListener creates.
        messageForm.setCommandListener(commandListener);
        Main.displayHolder.game.setCurrent(messageForm);
        messageShown = true;
    }

    /**
     * Each get method here creates its object on first call and returns the cached one afterwards;
     * only getMapView and getMenuScreen take a lock while doing so.
     */
    public MessageQueue2 getHelper() {
        if (helper == null) {
            helper = new MessageQueue2();
        }
        return helper;
    }

    /**
     * The canvas is built with this object but stored in a static field, so later GameScreen3
     * instances reuse the first canvas.
     */
    public GameCanvas getCommandListener() {
        if (commandListener == null) {
            commandListener = new GameCanvas(this);
        }
        return commandListener;
    }

    public BookmarkScreen getKeyHandler() {
        if (keyHandler == null) {
            keyHandler = new BookmarkScreen(this);
        }
        return keyHandler;
    }

    public ItemListScreen getCommandHandler() {
        if (commandHandler == null) {
            // Byte 0 here and byte 1 in getPointerHandler build two separate ItemListScreen
            // variants, cached in different fields.
            commandHandler = new ItemListScreen((byte) 0, this);
        }
        return commandHandler;
    }

    public ItemListScreen getPointerHandler() {
        if (pointerHandler == null) {
            pointerHandler = new ItemListScreen((byte) 1, this);
        }
        return pointerHandler;
    }

    public TableListPanel getPainter() {
        if (painter == null) {
            painter = new TableListPanel(this);
        }
        return painter;
    }

    public AccountScreen getCards() {
        if (cards == null) {
            cards = new AccountScreen(this);
        }
        return cards;
    }

    public GameController getMapView() {
        if (mapView == null) {
            // Double-checked creation guarded by syncLock. initResources must run before
            // GameController is built, because UiConfig is configured there.
            synchronized (syncLock) {
                if (mapView == null) {
                    //启动加载资源
                    initResources();
                    mapView = new GameController(Main.displayHolder, getCommandListener());
                }
            }
        }
        return mapView;
    }

    /**
     * Passes the fixed 240x320 layout size, the soft-key codes -6 and -7, fonts and toolbar images
     * to UiConfig in the order configure expects.
     */
    private void initResources() {
        UiConfig.configure(
            resourceKey,
            new BannerView(),
            240,
            320,
            AppUtils2.screenHeight,
            -6,
            -7,
            AppUtils2.menuFont,
            AppUtils2.baseFont,
            25,
            GameScreen2.sysIcon,
            GameScreen2.headsImage,
            AppUtils2.loadImage("toolbar"),
            AppUtils2.loadImage("emo"),
            AppUtils2.loadImage("im16"),
            AppUtils2.loadImage("sound"),
            AppUtils2.loadImage("group"));
    }

    /**
     * Holds syncLock and then takes it again inside getMapView; Java monitors are reentrant, so
     * the nested lock on the same thread does not block.
     */
    public LoginForm getMenuScreen() {
        if (menuScreen == null) {
            synchronized (syncLock) {
                if (menuScreen == null) {
                    menuScreen = new LoginForm(getMapView(), this);
                }
            }
        }
        return menuScreen;
    }

    /**
     * This screen and the lobby, ranking and popup screens share the one GameController from
     * getMapView, so building any of them first also runs initResources.
     */
    public BuddyMenuScreen getTableScreen() {
        if (tableScreen == null) {
            tableScreen = new BuddyMenuScreen(getMapView(), this);
        }
        return tableScreen;
    }

    public LobbyScreen getLobby() {
        if (lobby == null) {
            lobby = new LobbyScreen(getMapView(), this);
        }
        return lobby;
    }

    public LoadingScreen getRanking() {
        if (ranking == null) {
            ranking = new LoadingScreen(getMapView(), this);
        }
        return ranking;
    }

    public MenuScreen getPopup() {
        if (popup == null) {
            popup = new MenuScreen(getMapView(), this);
        }
        return popup;
    }

    public GameHallScreen getDialog() {
        if (dialog == null) {
            dialog = new GameHallScreen(this);
        }
        return dialog;
    }

    public HelpMenuScreen getChat() {
        if (chat == null) {
            chat = new HelpMenuScreen(this);
        }
        return chat;
    }

    public Config getRooms() {
        if (rooms == null) {
            rooms = new Config(this);
        }
        return rooms;
    }

    public SystemMessageScreen getTimer() {
        if (timer == null) {
            timer = new SystemMessageScreen(this);
        }
        return timer;
    }

    /**
     * AppUtils2.loadLines runs only when the ChatScreen is first created; getSprites does the same
     * for its ChatPanel.
     */
    public ChatScreen getNetwork() {
        if (resources == null) {
            resources = new ChatScreen(this);
            AppUtils2.loadLines();
        }
        return resources;
    }

    public ChatPanel getSprites() {
        if (sprites == null) {
            sprites = new ChatPanel();
            AppUtils2.loadLines();
        }
        return sprites;
    }

    public DetailPanel getPlayers() {
        if (players == null) {
            players = new DetailPanel(this);
        }
        return players;
    }

    public IdleMonitor getScore() {
        if (score == null) {
            score = new IdleMonitor(this);
        }
        return score;
    }

    public GameSessionHandler getPanel() {
        if (panel == null) {
            panel = new GameSessionHandler(this);
        }
        return panel;
    }

    public HttpCommunicator getMenu() {
        if (menu == null) {
            menu = new HttpCommunicator(this);
        }
        return menu;
    }

    public AppConfig getNetworkLayer() {
        if (network == null) {
            network = new AppConfig(this);
        }
        return network;
    }

    public RequestSender getOverlayView() {
        if (overlayView == null) {
            overlayView = new RequestSender(this);
        }
        return overlayView;
    }

    /**
     * Compares by reference against nine cached fields and clears the first one that is the same
     * object, so that field's getter builds a fresh instance on its next call; any other object,
     * null included, changes nothing.
     */
    public void releaseScreen(GameScreen2 val) {
        if (val == rooms)
            rooms = null;
        else if (val == dialog)
            dialog = null;
        else if (val == resources)
            resources = null;
        else if (val == cards)
            cards = null;
        else if (val == keyHandler)
            keyHandler = null;
        else if (val == chat)
            chat = null;
        else if (val == timer)
            timer = null;
        else if (val == commandHandler)
            commandHandler = null;
        else if (val == pointerHandler)
            pointerHandler = null;
    }

    /**
     * The table is dropped before the style changes so that getTable builds the class for the new
     * style. -1 only resets UiConfig.lastStyle, 0 to 6 run the matching init method, and any other
     * value leaves the style as it was with the table still cleared.
     */
    public void setGameType(int val) {
        table = null;
        if (val == -1) {
            UiConfig.lastStyle = -1;
        } else if (val == 0) {
            initGameA();
        } else if (val == 1) {
            initGameB();
        } else if (val == 2) {
            initGameC();
        } else if (val == 3) {
            initGameD();
        } else if (val == 4) {
            initGameE();
        } else if (val == 5) {
            initGameF();
        } else if (val == 6) {
            initGameG();
        }
    }

    /**
     * Each init method keeps the same order: record the style in UiConfig.lastStyle, set rankCount
     * to the number of seat names it installs, build a new session handler, fetch the style's
     * screen from UiConfig, then load thresholds, level names and seat names where the style has
     * them.
     */
    public void initGameA() {
        UiConfig.lastStyle = 0;
        rankCount = 4;
        // A fresh session handler replaces any earlier one, so getPanel below returns this new
        // instance to UiConfig.
        this.panel = new GameSessionHandler(this);
        this.rules = (GameSession) UiConfig.getScreen(getPanel(), (byte) 0);
        // Ascending score floors paired by index with levelNames, so both arrays hold 22 entries
        // here; getLevelName falls back to a fixed label if their lengths differ.
        this.thresholds = new int[] { 0, 1000, 2000, 4000, 5000, 7000, 9000, 11000, 13000, 18000, 25000, 35000, 45000,
                55000, 65000, 75000, 85000, 100000, 200000, 300000, 400000, 500000 };

        this.levelNames = new String[] { "包身工", "短工", "长工", "佃户", "贫农", "渔夫", "猎人", "中农", "富农", "掌柜", "商人", "小财主",
                "大财主", "小地主", "大地主", "知县", "通判", "知府", "总督", "巡抚", "丞相", "帝王" };

        // Seat labels indexed by seat; their count always matches the rankCount set above.
        GameTable.names = new String[] { "右家", "本家", "左家", "对家" };
    }

    public void initGameB() {
        UiConfig.lastStyle = 1;
        rankCount = 2;
        this.panel = new GameSessionHandler(this);
        // Sets neither thresholds nor levelNames, so the level methods keep whatever an earlier
        // style or the one-entry defaults left.
        this.rules = (NetSession) UiConfig.getScreen(getPanel(), (byte) 1);
        GameTable.names = new String[] { "对家", "本家" };
    }

    public void initGameC() {
        UiConfig.lastStyle = 2;
        rankCount = 3;
        this.panel = new GameSessionHandler(this);
        this.rules = (ByteSink) UiConfig.getScreen(getPanel(), (byte) 2);
        this.thresholds = new int[] { 0, 10, 25, 40, 80, 140, 230, 365, 500, 700, 1000, 1500, 2200, 3000, 4000, 5500,
                7700, 10000, 14000, 20000, 30000, 45000, 70000 };

        this.levelNames = new String[] { "包身工", "短工", "长工", "佃户", "贫农", "渔夫", "猎人", "中农", "富农", "掌柜", "商人", "衙役",
                "小财主", "大财主", "小地主", "大地主", "知县", "通判", "知府", "总督", "巡抚", "丞相", "帝王" };
        GameTable.names = new String[] { "右家", "本家", "左家" };
    }

    public void initGameD() {
        UiConfig.lastStyle = 3;
        rankCount = 4;
        this.panel = new GameSessionHandler(this);
        this.rules = (Listener) UiConfig.getScreen(getPanel(), (byte) 3);
        this.thresholds = new int[] { 0, 100, 200, 500, 1000, 2000, 3000, 5000, 8000, 12000, 20000, 30000, 40000, 80000,
                120000, 160000, 200000 };

        this.levelNames = new String[] { "白板", "一万", "二万", "三万", "四万", "五万", "六万", "七万", "八万", "九万", "东风", "西风", "南风",
                "北风", "中", "发", "雀神" };
        GameTable.names = new String[] { "右家", "本家", "左家", "对家" };
    }

    public void initGameE() {
        UiConfig.lastStyle = 4;
        rankCount = 4;
        this.panel = new GameSessionHandler(this);
        this.rules = (GameConnection) UiConfig.getScreen(getPanel(), (byte) 4);
        // Thresholds start below zero, so negative scores still map to levels: -2000000 reaches
        // -5000000 at index 2 but not -1000000 at index 3.
        this.thresholds = new int[] { -50000000, -10000000, -5000000, -1000000, -700000, -500000, -300000, -100000, 0,
                10000, 50000, 100000, 200000, 300000, 400000, 600000, 800000, 1000000, 3000000, 5000000, 7000000,
                10000000, 50000000, 100000000 };

        this.levelNames = new String[] { "八戒", "猪圣", "猪神", "猪王", "乳猪格格", "野猪", "架子猪", "微型猪", "猪小弟", "猪倌", "猎人",
                "屠夫", "饲养员", "优秀饲养员", "养猪专业户", "地主", "知县", "知州", "知府", "巡抚", "大学士", "宰相", "王爷", "帝王" };
        GameTable.names = new String[] { "右家", "本家", "左家", "对家" };
    }

    public void initGameF() {
        UiConfig.lastStyle = 5;
        rankCount = 4;
        this.panel = new GameSessionHandler(this);
        this.rules = (DataSink) UiConfig.getScreen(getPanel(), (byte) 5);
        this.thresholds = new int[] { 0, 5, 10, 20, 40, 80, 144, 260, 468, 843, 1517, 2731, 4916, 8849, 15929, 28672,
                51610, 92898 };

        this.levelNames = new String[] { "赤脚", "穿鞋", "单车", "三轮车", "卡车", "面包车", "轿车", "中农", "坦克", "滑翔机", "直升机", "客机",
                "战斗机", "航天飞机", "宇宙飞船", "星球战舰", "太空堡垒", "神" };
        GameTable.names = new String[] { "右家", "本家", "左家", "对家" };
    }

    public void initGameG() {
        UiConfig.lastStyle = 6;
        rankCount = 2;
        this.panel = new GameSessionHandler(this);
        this.rules = (RenderListener) UiConfig.getScreen(getPanel(), (byte) 6);
        // Thirteen thresholds, one per character of the string that rankTitle indexes; this style
        // sets no levelNames.
        this.thresholds = new int[] { 0, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 2000, 2200, 2400, 2600 };
        GameTable.names = new String[] { "对家", "本家" };
    }

    /**
     * Builds the table class for UiConfig.lastStyle only when none is cached, so the same table
     * comes back until setGameType clears it; a style outside 0 to 6 returns the cached table,
     * which is null right after setGameType.
     */
    public GameTable getTable() {
        if (UiConfig.lastStyle == 0) {
            if (this.table == null)
                this.table = new CardGameScreen(this);
        } else if (UiConfig.lastStyle == 1) {
            if (this.table == null)
                this.table = new GomokuScreen(this);
        } else if (UiConfig.lastStyle == 2) {
            if (this.table == null)
                this.table = new GameScreen(this);
        } else if (UiConfig.lastStyle == 3) {
            if (this.table == null)
                this.table = new CardTableScreen(this);
        } else if (UiConfig.lastStyle == 4) {
            if (this.table == null)
                this.table = new CardTableScreen2(this);
        } else if (UiConfig.lastStyle == 5) {
            if (this.table == null)
                this.table = new RoundState(this);
        } else if (UiConfig.lastStyle == 6) {
            if (this.table == null)
                this.table = new ChessScreen(this);
        }

        return this.table;
    }

    /**
     * Scans from the highest threshold down and returns the name paired with the first floor the
     * score reaches, falling to levelNames[0] below thresholds[1]. With style 0, a score of 4500
     * fails 5000 and everything above it, then stops at 4000, index 3. Mismatched arrays, or fewer
     * than two entries as in the one-entry defaults, give a fixed no-level label.
     */
    public String getLevelName(int level) {
        if (this.thresholds == null || this.levelNames == null || this.thresholds.length != this.levelNames.length) {
            return "无级别";
        } else {
            if (this.thresholds.length < 2)
                return "无级别";
            for (int i = this.thresholds.length - 1; i > 0; i--) {
                if (level >= this.thresholds[i]) {
                    return this.levelNames[i];
                }
            }

            return this.levelNames[0];
        }
    }

    /**
     * Splits at 100 into two kinds of label, each capped at 9. Below 100, (level - 99) / -100 + 1
     * counts up per hundred with Java truncation: 50 gives 1, -150 gives 249 / 100 + 1 = 3, and
     * anything under -800 gives 9. From 100 up it is level / 100, so 250 gives 2 and anything over
     * 800 gives 9.
     */
    public String formatLevel(int level) {
        if (level < 100) {
            level = level < -800 ? 9 : (level - 99) / -100 + 1;
            return level + "级";
        } else {
            level = level > 800 ? 9 : level / 100;
            return level + "段";
        }
    }

    /**
     * Walks down to the first threshold the score reaches, with index 0 as the floor. It then
     * takes the character at that index from a 13-character string, so thresholds may hold at most
     * 13 entries, and indexes above 8 get the second suffix. With style 6, a score of 1250 stops
     * at 1200, index 2.
     */
    public String rankTitle(int level) {
        int i = this.thresholds.length - 1;
        while ((i > 0) && (level < this.thresholds[i]))
            i--;
        return "九八七六五四三二一三二一特".substring(i, i + 1) + (i > 8 ? "级大师" : "级棋手");
    }

    /**
     * Static and overwritten by every init method with that style's seat count.
     */
    public static short rankCount = 4;
    public static String title;
    /**
     * The one-entry defaults make getLevelName return its fallback label until an init method
     * replaces them.
     */
    public int[] thresholds = new int[1];
    public String[] levelNames = new String[1];
    /**
     * Passed as the first argument to UiConfig.configure by initResources.
     */
    private static String resourceKey = "YOUR_APP_KEY";
    public static int turnCount = 0;
    public static byte[] dataBuffer = null;
    public static int frameCount = 0;
    public static PlayerEntry config;
    public static short selectedIndex = -1;
    public static String label, footer;
    public static int currentMode;
    public static short cursorRow = -1, cursorCol = -1, lastRow = -1, lastCol = -1, lastIndex = -1;
    public static String[] gameNames = { "锄大地", "五子棋", "斗地主", "麻将", "拱猪", "升级", "中国象棋" };
    public boolean ready = false;
    public String updateUrl;
    public byte exitMode = 0;
    /**
     * Zero-length array used only as the monitor for getMapView and getMenuScreen.
     */
    private static byte[] syncLock = new byte[0];
}
