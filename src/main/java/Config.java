import javax.microedition.lcdui.Graphics;

/**
 * Settings screen (115) and the preferences it keeps. Page 0 holds the game settings, page 1 the
 * browser settings (selection[0]); up and down move the row (selection[1]), left and right turn
 * the page, fire or the left soft key changes the row's value. Every change is saved at once in
 * record slot 5, and reset() reads the slot back at start-up. Back returns to returnScreen.
 */
public class Config extends GameScreen2 {
    public static int soundLevel;
    public static boolean vibrateEnabled;
    public static boolean effectsEnabled;
    public static boolean marksEnabled;
    public static boolean roomInfoEnabled;
    public static boolean useSimpleMode;
    public static boolean showHints;
    public static boolean autoStart;
    public static boolean keepPassword;
    public static boolean autoLogin;
    public static boolean invisibleLogin;
    public static boolean lightTheme;
    public static boolean compactLayout;
    public static int browserFontSize;
    public static byte returnScreen = 108;
    /**
     * Indexed by the 2-bit saved font code: 0 small (8), 1 medium (0), 2 large (16).
     */
    private static final int[] fontSizes = {8, 0, 16};
    private static final String[] pageTitles = {"游戏设置", "浏览设置"};
    private static final String[][] rowLabels = {
            {"音量", "振动", "游戏特效", "超级QQ动画", "信息提示", "聊天气泡", "出牌提示", "自动开始", "快速开始", "自动登录", "隐身登录QQ"},
            {"背景", "页边距", "字体"}};
    /** page, row */
    public int[] selection = {0, 0};
    private int rowHeight;

    public Config(GameScreen3 game) {
        super(game);
        kind = 3;
        rowHeight = AppUtils2.menuFont.getHeight() + 6;
    }

    /**
     * Sets the defaults, then takes whatever slot 5 holds. A slot never written reads as 0, which
     * lacks the saved bit (bit 30), so the defaults stay.
     */
    public static void reset() {
        soundLevel = 2;
        vibrateEnabled = true;
        effectsEnabled = true;
        marksEnabled = true;
        roomInfoEnabled = true;
        useSimpleMode = false;
        showHints = true;
        autoStart = false;
        keepPassword = false;
        autoLogin = false;
        invisibleLogin = false;
        lightTheme = true;
        compactLayout = false;
        browserFontSize = 0;
        // The layout is bits 0-2 volume, bits 3-14 the flags in field order, bits 15-16 the font
        // code, and bit 30 marking a saved slot. The defaults, once saved, read 0x4000A17A.
        int bits = AppUtils2.readInt(5);
        if ((bits & 0x40000000) == 0)
            return;
        soundLevel = bits & 7;
        vibrateEnabled = (bits & 0x8) != 0;
        effectsEnabled = (bits & 0x10) != 0;
        marksEnabled = (bits & 0x20) != 0;
        roomInfoEnabled = (bits & 0x40) != 0;
        useSimpleMode = (bits & 0x80) != 0;
        showHints = (bits & 0x100) != 0;
        autoStart = (bits & 0x200) != 0;
        keepPassword = (bits & 0x400) != 0;
        autoLogin = (bits & 0x800) != 0;
        invisibleLogin = (bits & 0x1000) != 0;
        lightTheme = (bits & 0x2000) != 0;
        compactLayout = (bits & 0x4000) != 0;
        browserFontSize = fontSizes[(bits >> 15) & 3];
    }

    public static void save() {
        // Any size other than 8 or 16 saves as medium, code 1.
        int font = browserFontSize == 8 ? 0 : browserFontSize == 16 ? 2 : 1;
        // & and << bind tighter than |, so soundLevel is masked and the font shifted before the
        // bits are joined.
        AppUtils2.writeIntRecord(5, 0x40000000 | soundLevel & 7 | (vibrateEnabled ? 0x8 : 0) | (effectsEnabled ? 0x10 : 0)
                | (marksEnabled ? 0x20 : 0) | (roomInfoEnabled ? 0x40 : 0) | (useSimpleMode ? 0x80 : 0) | (showHints ? 0x100 : 0)
                | (autoStart ? 0x200 : 0) | (keepPassword ? 0x400 : 0) | (autoLogin ? 0x800 : 0) | (invisibleLogin ? 0x1000 : 0)
                | (lightTheme ? 0x2000 : 0) | (compactLayout ? 0x4000 : 0) | font << 15);
    }

    private static String value(int page, int row) {
        if (page == 1) {
            if (row == 0)
                return lightTheme ? "白色" : "蓝色";
            if (row == 1)
                return compactLayout ? "无" : "有";
            return browserFontSize == 8 ? "小" : browserFontSize == 16 ? "大" : "中";
        }
        if (row == 0)
            return soundLevel == 0 ? "静音" : String.valueOf(soundLevel);
        // These are rows 1 to 10 of page 0 in label order; the order must match change() and
        // rowLabels.
        boolean[] flags = {vibrateEnabled, effectsEnabled, marksEnabled, roomInfoEnabled, useSimpleMode, showHints, autoStart,
                keepPassword, autoLogin, invisibleLogin};
        return flags[row - 1] ? "开" : "关";
    }

    /**
     * Steps the value of the selected row (the volume 0 to 4, the font small, medium, large, the
     * others on and off) and saves all preferences.
     */
    private void change() {
        int row = selection[1];
        // Fonts cycle small 8, medium 0, large 16, then small again; the volume wraps from 4 back
        // to 0, shown as 静音.
        if (selection[0] == 1) {
            if (row == 0)
                lightTheme = !lightTheme;
            else if (row == 1)
                compactLayout = !compactLayout;
            else
                browserFontSize = browserFontSize == 8 ? 0 : browserFontSize == 0 ? 16 : 8;
            // The browser applies its settings on its next paint.
            BookmarkScreen.needsRedraw = true;
        } else if (row == 0)
            soundLevel = (soundLevel + 1) % 5;
        else if (row == 1)
            vibrateEnabled = !vibrateEnabled;
        else if (row == 2)
            effectsEnabled = !effectsEnabled;
        else if (row == 3)
            marksEnabled = !marksEnabled;
        else if (row == 4)
            roomInfoEnabled = !roomInfoEnabled;
        else if (row == 5)
            useSimpleMode = !useSimpleMode;
        else if (row == 6)
            showHints = !showHints;
        else if (row == 7)
            autoStart = !autoStart;
        else if (row == 8)
            keepPassword = !keepPassword;
        else if (row == 9)
            autoLogin = !autoLogin;
        else
            invisibleLogin = !invisibleLogin;
        // Saved after every change, so nothing depends on leaving the screen.
        save();
        canvas.repaint();
    }

    /** Nothing on this screen animates. */
    public boolean update() {
        return false;
    }

    protected void drawBody(Graphics graphics) {
        drawStripes(graphics);
        titleText = pageTitles[selection[0]];
        drawMenuBar(graphics);
        graphics.setFont(AppUtils2.menuFont);
        String[] labels = rowLabels[selection[0]];
        for (int row = 0; row < labels.length; row++) {
            // Rows start at y 30, under the menu bar.
            int y = 30 + row * rowHeight;
            if (row == selection[1]) {
                graphics.setColor(0x7bd8);
                graphics.fillRect(2, y, 236, rowHeight - 2);
            }
            graphics.setColor(row == selection[1] ? 0xffffff : 0x86b9e6);
            graphics.drawString(labels[row], 8, y + 3, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(value(selection[0], row), 232, y + 3, Graphics.TOP | Graphics.RIGHT);
        }
        leftSoftLabel = "更改";
        rightSoftLabel = AppUtils2.labelBack;
    }

    public void onEnter() {
        // Only the row is reset; the page stays as the caller set it.
        selection[1] = 0;
    }

    /** The next visit starts on page 0 unless the caller picks a page before switching here. */
    public void onExit() {
        selection[0] = 0;
    }

    public void onShow() {
    }

    protected void handleKey(int keyCode, int partNum) {
        int rows = rowLabels[selection[0]].length;
        // keyCode is a Canvas game action: UP 1, DOWN 6, LEFT 2, RIGHT 5, FIRE 8.
        if (keyCode == 1) {
            // Up on the first row wraps to the last; down on the last wraps to the first.
            selection[1] = selection[1] > 0 ? selection[1] - 1 : rows - 1;
        } else if (keyCode == 6) {
            selection[1] = selection[1] < rows - 1 ? selection[1] + 1 : 0;
        } else if (keyCode == 2 || keyCode == 5) {
            // The pages differ in length (11 rows and 3), so the row goes back to 0.
            selection[0] = 1 - selection[0];
            selection[1] = 0;
        } else if (keyCode == 8) {
            change();
            // change() repaints by itself.
            return;
        } else {
            return;
        }
        canvas.repaint();
    }

    public void onSomething(String text) {
        // Matched by text, so this must stay equal to the left soft label set in drawBody.
        if (text.equals("更改")) {
            change();
        } else if (text.equals(AppUtils2.labelBack)) {
            canvas.showScreen(returnScreen, false);
        }
    }

    protected void onMessageButton(SidePanel popup, int key) {
    }

    protected void onTouchAction(int x, int y) {
    }

    /** A tap selects a row; a tap on the selected row changes it. */
    protected void onTouchTap(int x, int y) {
        int row = (y - 30) / rowHeight;
        // The y < 30 test is needed because division truncates toward zero: y 20 would otherwise
        // give row 0.
        if (y < 30 || row >= rowLabels[selection[0]].length)
            return;
        if (row == selection[1])
            change();
        else {
            selection[1] = row;
            canvas.repaint();
        }
    }
}
