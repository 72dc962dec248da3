/*
 * On entry, picks the text for the current section: for the game section, the entry of gameTexts
 * indexed by UiConfig.lastStyle. It appends the shared key guide and wraps the result to 230
 * pixels. Drawing shows the wrapped lines from topLine downward inside a clipped area. The up and
 * down keys move topLine one line at a time and repaint only when it actually changes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Help screen (111). A caller sets currentSection to the screen it comes from and pendingState to
 * the screen id to return to, then switches here. Up and down scroll the text a line; the right
 * soft key returns. gameSection shows the keys of the table of the game chosen last.
 */
public class HelpMenuScreen extends GameScreen2 {
    public static final int HELP_LOGIN = 0;
    public static final int HELP_ZONES = 1;
    public static final int HELP_ROOMS = 2;
    public static final int HELP_TABLES = 3;
    public static final int HELP_SETTINGS = 4;
    public static final int aboutPage = 5;
    public static final int gameSection = 6;
    /**
     * Values 0 to 5 index both titles and texts; 6 (gameSection) has a title but takes its text
     * from gameTexts, since texts has only six entries.
     */
    public static int currentSection = aboutPage;
    /**
     * The screen id passed to canvas.showScreen when the back label is chosen.
     */
    public static byte pendingState = 108;
    /**
     * Appended after every section text; its leading newline makes the guide start on a line of
     * its own.
     */
    private static final String common = "\n按#键打开或关闭主菜单:左右键选择,确认键进入;在主菜单中按1键进手机QQ,2键进游戏中心,3键进游戏推荐,*键回游戏大厅.\n"
            + "有标签栏的页面按7、9键左右切换标签.\n屏幕底部闪烁时按5键读取系统消息.\n左软键\"菜单\"打开操作菜单,上下键选择,确认键执行,数字键1-9直接选第几项.";
    private static final String[] titles = {"登录帮助", "分区帮助", "房间帮助", "游戏桌帮助", "浏览帮助", "游戏大厅帮助", "游戏帮助"};
    private static final String[] texts = {
            "上下键在帐号、密码和保存密码、自动登录、系统静音、快速开始之间移动.\n在帐号上按确认键选择已保存的帐号或输入新帐号,在密码上按确认键输入密码,在选项上按确认键勾选或取消;自动登录须同时保存密码.\n"
                    + "右软键\"登录\"登录游戏服务器;勾选快速开始时以快速开始方式登录.\n菜单: 登录、注册QQ号、清除账户、帮助、回主菜单.",
            "上下键选择分区,确认键或右键进入该分区的房间列表;在列表顶部一行上按确认键,或按左键、*键快速开始.\n1键向上翻页,4键向下翻页.\n"
                    + "菜单: 快速开始、我的资料、系统设置、注销登录、帮助、回主菜单.右软键返回游戏大厅.",
            "上下键选择房间,确认键或右键进入房间的游戏桌列表;在列表顶部一行上按确认键,或按左键、*键快速开始.\n1键向上翻页,4键向下翻页.\n"
                    + "菜单: 快速开始、我的资料、系统设置、注销登录、帮助、回主菜单.右软键离开房间,回到分区列表.",
            "方向键在游戏桌之间移动,移过一页的边缘时翻页;确认键在选中的桌坐下,桌已满且游戏已开始时可选择旁观.\n1键上一页,4键下一页.\n"
                    + "菜单: 坐下、快速开始、查看信息、我的资料、系统设置、注销登录、帮助、回主菜单.\n长时间不开始游戏,系统会请您退出房间.",
            "方向键和确认键操作网页;2键显示游戏名搜索框.\n1键向上滚一屏,4键向下滚一屏,3键到页首,6键到页尾.\n"
                    + "菜单: 主页、输入网址、书签(存为书签、书签列表)、常用操作(刷新、前进、后退、下滚屏、上滚屏、至页尾、至页首)、浏览设置、帮助、回QQ游戏、回主菜单.\n"
                    + "浏览设置在系统设置的第二页: 背景颜色、页边距和字体大小.",
            "方向键在游戏之间移动,确认键进入选中的游戏,2键查看游戏简介.\n"
                    + "系统设置: 上下键选择设置项,确认键或左软键\"更改\"改变它的值,左右键在游戏设置和浏览设置之间切换,改动立即保存.",
    };
    /**
     * Indexed by UiConfig.lastStyle; it has seven entries, so any style outside 0 to 6 shows only
     * the common guide.
     */
    private static final String[] gameTexts = {
            "锄大地: 左右键或4、6键选牌,确认键或5键提起或放下选中的牌.游戏开始前按确认键举手.",
            "五子棋: 轮到自己时用方向键或2、4、6、8键移动光标,确认键或5键落子.游戏开始前按确认键举手.",
            "斗地主: 叫分时左右键或4、6键选分数,确认键或5键叫分.出牌时左右键选牌,1键不出,3键出牌,7键提示,9键托管.0键打开聊天,*键显示或关闭玩家信息.",
            "麻将: 左右键或4、6键选牌,确认键或5键出牌.9键托管或取消托管.",
            "拱猪: 亮牌时方向键或2、4、6、8键选择,确认键或5键亮牌或不亮;出牌时左右键选牌.9键托管,#键显示各家亮的牌,7键打开或关闭侧栏.",
            "升级: 左右键或4、6键选择,确认键或5键确认.9键托管,#键查看上一轮;观战时按*键查看上一轮.",
            "中国象棋: 方向键或2、4、6、8键移动光标,确认键或5键选子和走子.游戏开始前按确认键举手.",
    };
    private String[] lines;
    /**
     * Index of the first wrapped line drawn; it is reset to 0 on every entry, so help always opens
     * at the top.
     */
    private int topLine;
    /**
     * Font height plus 2 pixels of spacing between lines.
     */
    private int lineHeight;

    public HelpMenuScreen(GameScreen3 game) {
        super(game);
        kind = 3;
        lineHeight = AppUtils2.menuFont.getHeight() + 2;
    }

    public void onEnter() {
        String text;
        if (currentSection == gameSection) {
            // A lastStyle out of range, for example -1, gives an empty text, so only the common
            // guide is shown.
            text = UiConfig.lastStyle >= 0 && UiConfig.lastStyle < gameTexts.length ? gameTexts[UiConfig.lastStyle] : "";
        } else {
            text = texts[currentSection];
        }
        titleText = titles[currentSection];
        // A 230-pixel width fits lines drawn at x 5 inside the 240-pixel clip.
        lines = AppUtils2.wrapString(text + common, AppUtils2.menuFont, 230);
        topLine = 0;
    }

    public void onExit() {
    }

    public void onShow() {
    }

    protected void drawBody(Graphics graphics) {
        drawStripes(graphics);
        drawMenuBar(graphics);
        graphics.setFont(AppUtils2.menuFont);
        graphics.setColor(0xa0dffe);
        // Lines scrolled above y 26 or below screenHeight - 2 are cut off by this clip.
        graphics.setClip(0, 26, 240, AppUtils2.screenHeight - 28);
        // Line i is drawn at y 30 + (i - topLine) * lineHeight; lines past the bottom are still
        // drawn but fall outside the clip.
        for (int i = topLine; lines != null && i < lines.length; i++)
            graphics.drawString(lines[i], 5, 30 + (i - topLine) * lineHeight, Graphics.TOP | Graphics.LEFT);
        // Restores the full 240 by 320 clip for whatever draws next.
        graphics.setClip(0, 0, 240, 320);
        // There is no left soft key here; the right one carries the back label that onSomething
        // checks for.
        leftSoftLabel = null;
        rightSoftLabel = AppUtils2.labelBack;
    }

    protected void handleKey(int keyCode, int partNum) {
        // keyCode 1 scrolls up and 6 scrolls down; any other key, or a move at either limit,
        // returns without a repaint.
        if (keyCode == 1 && topLine > 0) {
            topLine--;
        } else if (keyCode == 6 && lines != null && 30 + (lines.length - topLine) * lineHeight > AppUtils2.screenHeight) {
            topLine++;
        } else {
            return;
        }
        canvas.repaint();
    }

    public void onSomething(String text) {
        if (text.equals(AppUtils2.labelBack))
            canvas.showScreen(pendingState, false);
    }

    protected void onMessageButton(SidePanel popup, int key) {
    }

    protected void onTouchAction(int x, int y) {
    }

    protected void onTouchTap(int x, int y) {
    }
}
