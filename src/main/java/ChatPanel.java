/*
 * Runs an in-game chat overlay drawn on a 240 by 320 canvas, made of five parts: a paged list of
 * canned phrases at the bottom, an input line above it, a two-button toolbar, a collapsible
 * history of up to 20 timestamped messages, and a 54-cell emoji picker. The int field state
 * records which part has focus. onKeyPressed, onPointerPressed and onCommand move focus and act on
 * it, and paint redraws everything from the same fields, but only while GameTable.pendingInvite is
 * set, which onHide clears. History layout is kept in text rows by lineOffsets and scrollOffset,
 * and appendItem, moveSelectionUp, moveSelectionDown, addMessage and updateScrollbar must keep
 * them in step. Emoji images load lazily into static fields shared by every instance, and
 * replaceEmojiTokens and drawEmoji turn emoji codes into marker characters and back into images.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public class ChatPanel
{
    // Focus: 0 history list, 2 emoji button, 4 history toggle, 6 input line, 8 phrase list
    private int state;
    /**
     * Toolbar icon strip; drawHeader takes 16 by 16 icons from x 0 and x 32 of it.
     */
    private Image toolbarImage;
    private final int noneState;
    private final int listState;
    private final int inputState;
    private final int emojiState;
    private final int copyState;
    /**
     * True while the emoji picker replaces the normal view; paint, key input and pointer input all
     * branch on it first.
     */
    private boolean emojiPanelOpen;
    /**
     * True while the history overlay covers the top of the screen; toggled by firing or tapping
     * the history button.
     */
    private boolean expanded;
    /**
     * True while the system TextBox is on screen; onCommand uses it to decide where Send, Cancel
     * and emoji insertion act.
     */
    private boolean editing;
    private final int rowCount;
    /**
     * Text of the input line; inputItem is rebuilt from it at width 221 whenever it changes, so
     * paint can draw it and read its pixel width.
     */
    private String inputText;
    private TextItem inputItem;
    private String emojiLabel;
    private String chatLabel;
    /**
     * History items, oldest first, capped at maxMessages (20) by appendItem.
     */
    private Vector messages;
    private final int maxMessages;
    private final int visibleLines;
    private final int maxInputLength;
    private int linePadding;
    /**
     * How many history rows fit in messageArea; set once in the constructor from a row pitch of at
     * least 22 pixels.
     */
    private int visibleRows;
    /**
     * These Bounds are used as x, y, width, height: setClip and fillRect receive their right and
     * bottom as width and height.
     */
    private Bounds messageArea;
    private Bounds listArea;
    private Bounds toolbarArea;
    /**
     * Rows of every message before the newest one; appendItem adds the rows of the item that was
     * last whenever a new one arrives.
     */
    private int totalHeight;
    /**
     * Index into messages of the highlighted history item.
     */
    private int selectedIndex;
    /**
     * First display row of each message, cumulative over the rows counted by itemRows; slot i
     * pairs with messages.elementAt(i).
     */
    private int[] lineOffsets;
    /**
     * First history row visible at the top of messageArea, counted in rows, not pixels.
     */
    private int scrollOffset;
    public int lineHeight;
    /**
     * Pixel y of the history scrollbar thumb; -1 until updateScrollbar first sets it, and paint
     * draws the thumb only when it is above -1.
     */
    private int scrollbarY;
    private int scrollbarHeight;
    /**
     * Incremented by advanceScroll on each tick; paint draws the input caret only on odd values,
     * which makes it blink.
     */
    private int frameCounter;
    /**
     * Pixel x of the caret, saved by paint and read by insertEmoji, which refuses inserts once it
     * is past x 209.
     */
    private int caretX;
    /**
     * Created on first use and then reused, so its commands and listener are attached only once.
     */
    private TextBox editBox;
    /**
     * When set, the next onShow clears the whole panel through reset, which also clears this flag.
     */
    public static boolean needsReset;
    private int scrollbarWidth;
    /**
     * Phrase rows per page, 3; the phrase list fills exactly 3 * rowHeight pixels above the bottom
     * of the screen.
     */
    protected int rowsPerPage;
    private int rowHeight;
    /**
     * Top pixel row of the phrase list; the input line, the toolbar and the history are all placed
     * relative to it.
     */
    private int listTop;
    /**
     * Phrases shown in the bottom list, taken again from ChatScreen.phrases on each onShow.
     */
    public String[] entries;
    /**
     * Row within the current page (0 to rowsPerPage - 1) of the highlighted phrase; the phrase
     * index is pageStart + selectedRow.
     */
    protected int selectedRow;
    /**
     * Index of the phrase in the first row of the page; it need not be a multiple of rowsPerPage,
     * since goLastPage sets it to entries.length - rowsPerPage.
     */
    protected int pageStart;
    /**
     * Measured by paint for the highlighted phrase and read by advanceScroll to decide whether
     * that phrase must scroll sideways.
     */
    private int textWidth;
    private int textAreaWidth;
    /**
     * Horizontal offset, zero or negative, applied to the highlighted phrase text; every change of
     * selection resets it to 0.
     */
    private int textScroll;
    private int textBaseline;
    private int textViewWidth;
    /**
     * Makes the first onShow put focus on the phrase list; later shows keep whatever focus was
     * left.
     */
    private boolean firstShow;
    /**
     * Touch targets, each an int[6] of x, y, width, height, target id and phrase row, filled by
     * buildHitRegions and read by onPointerPressed.
     */
    public Vector hitRegions;
    /**
     * Phrase list thumb size and position, computed by drawScrollThumb and reused by
     * onPointerPressed to tell taps above the thumb from taps below it.
     */
    private int scrollThumbHeight;
    private int scrollThumbY;
    /**
     * Tick countdown before marquee scrolling starts; advanceScroll counts it up from -2 and puts
     * it back to -2 after each pass.
     */
    private int scrollPause;
    /**
     * Top-left corner of the emoji grid, set by loadEmojiAssets to 3 and 29.
     */
    private static int gridX;
    private static int gridY;
    /**
     * Index 0 to 53 of the highlighted emoji; the grid is 9 columns by 6 rows, so column = index %
     * 9 and row = index / 9.
     */
    private int selectedEmoji;
    private static Image emojiSheet;
    private static Image emojiSheetSmall;
    private static Image emojiSheetLarge;
    /**
     * 0 shows the whole grid; 1 focuses one 3 by 3 block so that digit keys 1 to 9 pick within it.
     */
    private static byte emojiMode;
    private static int[] emojiCellSizeSmall;
    private static int[] emojiCellSizeLarge;
    /**
     * Which of the six 3 by 3 blocks (0 to 5, three across, two down) has focus; block = row / 3 *
     * 3 + column / 3.
     */
    private static int emojiSlot;
    /**
     * 78 by 78 ARGB buffers covering one block of three 26-pixel cells each way: overlayPixels is
     * drawn with alpha over the other blocks, panelPixels opaque behind the focused block.
     */
    private static int[] overlayPixels;
    private static int[] panelPixels;
    /**
     * emojiIndexMap, emojiCodes and emojiLabels are parallel by index with 54 entries each, one
     * per grid cell; the map is the identity from 0 to 53.
     */
    public static final short[] emojiIndexMap;
    public static final String[] emojiCodes;
    public static final String[] emojiLabels;

    static {
        needsReset = false;
        emojiSheet = null;
        emojiMode = 0;
        emojiSlot = 0;
        emojiIndexMap = new short[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53 };
        // A code is the text that stands for an emoji inside a message; replaceEmojiTokens swaps
        // each one for a marker pair.
        emojiCodes = new String[] { "/wx", "/pz", "/se", "/fd", "/dy", "/ll", "/hx", "/bz", "/shui", "/dk", "/gg", "/fn", "/tp", "/cy", "/jy", "/ng", "/kuk", "/feid", "/zk", "/tu", "/tx", "/ka", "/baiy", "/am", "/jie", "/kun", "/jk", "/lh", "/hanx", "/db", "/fendou", "/zhm", "/yiw", "/xu", "/yun", "/zhem", "/shuai", "/kl", "/qiao", "/zj", "/shan", "/fad", "/aiq", "/tiao", "/zhao", "/mm", "/zhd", "/dao", "/qiang", "/ruo", "/ws", "/shl", "/fw", "/oh" };
        emojiLabels = new String[] { "微笑", "撇嘴", "色", "发呆", "得意", "流泪", "憨笑", "闭嘴", "睡", "大哭", "尴尬", "愤怒", "调皮", "呲牙", "惊讶", "难过", "酷", "非典", "抓狂", "吐", "偷笑", "可爱", "白眼", "傲慢", "饥饿", "困", "惊恐", "流汗", "憨笑", "大兵", "奋斗", "咒骂", "疑问", "嘘", "晕", "折磨", "衰", "骷髅", "敲打", "再见", "闪人", "发抖", "爱情", "跳", "找", "美眉", "炸弹", "刀", "强", "弱", "握手", "胜利", "飞吻", "窝火" };
    }

    /**
     * Lays out every area from the glyph size and the screen height, bottom up: three phrase rows
     * at the bottom, the input line above them, the 26-pixel toolbar above that, and the history
     * area filling the rest from the top.
     */
    public ChatPanel() {
        this.toolbarImage = null;
        this.state = 0;
        this.noneState = 0;
        this.listState = 2;
        this.inputState = 4;
        this.emojiState = 6;
        this.copyState = 8;
        this.emojiPanelOpen = false;
        this.expanded = false;
        this.editing = false;
        this.rowCount = 8;
        this.inputText = "";
        this.inputItem = null;
        this.emojiLabel = "表情";
        this.chatLabel = "聊天记录";
        this.maxMessages = 20;
        this.visibleLines = 4;
        this.maxInputLength = 40;
        this.linePadding = 2;
        this.visibleRows = 0;
        this.messageArea = null;
        this.listArea = null;
        this.toolbarArea = null;
        this.totalHeight = 0;
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.lineHeight = 0;
        this.scrollbarY = -1;
        this.scrollbarHeight = 0;
        this.frameCounter = 0;
        this.scrollbarWidth = 6;
        this.selectedRow = 0;
        this.pageStart = 0;
        this.textWidth = 0;
        this.textAreaWidth = 0;
        this.textScroll = 0;
        this.firstShow = true;
        this.hitRegions = new Vector();
        this.scrollPause = -2;
        this.selectedEmoji = 0;
        this.toolbarImage = AppUtils2.loadImage("toolbar");
        this.textViewWidth = 230;
        // Phrase row height is one CJK glyph plus 8 pixels of padding.
        this.rowHeight = GameScreen2.cjkCharWidth + 8;
        this.listTop = AppUtils2.screenHeight - 3 * this.rowHeight;
        this.rowsPerPage = 3;
        this.textBaseline = 3 + GameScreen2.textOffset[1];
        // Row pitch used only to count visibleRows: the glyph width plus 2, but never less than 22
        // pixels.
        int rowPitch = (GameScreen2.cjkCharWidth + 2 > 22) ? (GameScreen2.cjkCharWidth + 2) : 22;
        this.inputItem = new TextItem(this);
        this.inputText = "";
        this.messages = new Vector(this.maxMessages);
        // With cjkCharWidth 12 and screenHeight 290, rowHeight is 20, listTop is 230 and the
        // toolbar starts at 230 - 3 - 8 - 20 - 26 = 173; the gap between the toolbar and the list
        // holds the input line.
        this.toolbarArea = new Bounds(this, 0, this.listTop - 3 - 8 - this.rowHeight - 26, 240, 26);
        this.listArea = new Bounds(this, 2, 2, 236, this.toolbarArea.top - 2);
        // The message area keeps a linePadding margin top and bottom and leaves scrollbarWidth
        // free on the right; in the same example its height is 171 - 4 = 167.
        this.messageArea = new Bounds(this, 4, this.listArea.top + this.linePadding, this.listArea.right - this.scrollbarWidth, this.listArea.bottom - this.linePadding * 2);
        // In the same example, 167 / 22 gives 7 visible history rows.
        this.visibleRows = this.messageArea.bottom / rowPitch;
        this.lineOffsets = new int[this.maxMessages];
        // Hit regions depend on toolbarArea and listTop, so they are built only after both are
        // set.
        this.buildHitRegions();
    }
    
    /**
     * Rebuilds the six touch targets: the emoji button (id 0), the history button (id 1), the
     * input line (id 2), and one id 3 region per phrase row with row 0, 1 or 2 in its last slot.
     * The rectangles match what paint and drawHeader draw, so any layout change must be made in
     * both places.
     */
    private void buildHitRegions() {
        if (this.hitRegions.size() > 0) {
            this.hitRegions.removeAllElements();
        }
        // Width is the 16-pixel icon plus the two glyphs of its 表情 label, the same area drawHeader
        // highlights.
        final int[] array = { this.toolbarArea.left + 4 - 1, this.toolbarArea.top + 5 - 1, 16 + 2 * (GameScreen2.cjkCharWidth + 1) + 2, 18, 0, 0 };
        this.hitRegions.addElement(array);
        // This button's label has six glyphs (展开 or 关闭 followed by 聊天记录), hence 6 * (cjkCharWidth
        // + 1).
        final int[] array2 = { this.toolbarArea.left + 4 + (20 + 2 * (GameScreen2.cjkCharWidth + 1)) - 1, this.toolbarArea.top + 5 - 1, 16 + 6 * (GameScreen2.cjkCharWidth + 1) + 2, 18, 1, 0 };
        this.hitRegions.addElement(array2);
        // Same rectangle that paint fills to highlight the input line in state 6.
        final int[] array3 = { 0, this.listTop - 5 - 9 - this.rowHeight, 239, this.rowHeight + 11, 2, 0 };
        this.hitRegions.addElement(array3);
        // Phrase rows are 238 - scrollbarWidth = 232 pixels wide, leaving the scrollbar column at
        // the right edge.
        final int[] array4 = { 1, this.listTop, 238 - this.scrollbarWidth, this.rowHeight - 1, 3, 0 };
        this.hitRegions.addElement(array4);
        final int[] array5 = { 1, this.listTop + this.rowHeight, 238 - this.scrollbarWidth, this.rowHeight - 1, 3, 1 };
        this.hitRegions.addElement(array5);
        final int[] array6 = { 1, this.listTop + 2 * this.rowHeight, 238 - this.scrollbarWidth, this.rowHeight - 1, 3, 2 };
        this.hitRegions.addElement(array6);
    }
    
    /**
     * Called when the panel is shown; the phrase list is read again each time, so changes to
     * ChatScreen.phrases appear on the next show.
     */
    public void onShow() {
        if (this.firstShow) {
            this.state = 8;
            this.firstShow = false;
        }
        this.entries = ChatScreen.phrases;
        this.editing = false;
        this.textScroll = 0;
        this.frameCounter = 0;
        if (needsReset) {
            this.reset();
        }
    }
    
    /**
     * Hides the panel by clearing GameTable.pendingInvite, the flag paint checks first, and drops
     * the picker and editor modes so the next show starts in the normal view.
     */
    public void onHide() {
        GameTable.pendingInvite = false;
        this.emojiPanelOpen = false;
        this.editing = false;
        emojiMode = 0;
    }
    
    /**
     * Draws the whole panel each frame in this order: soft-key labels, the central send button,
     * then either the emoji picker or the phrase list, input line and toolbar, with the history
     * overlay on top when expanded.
     */
    public void paint(final Graphics graphics) {
        if (!GameTable.pendingInvite) {
            return;
        }
        graphics.setFont(AppUtils2.menuFont);
        graphics.setClip(0, 0, 240, 320);
        GameScreen2.leftSoftLabel = null;
        // Left soft-key label follows focus: copy on the phrase list or the history, emoji on the
        // input line, select on a toolbar button or inside the picker.
        if (this.state == 8) {
            GameScreen2.leftSoftLabel = "复制";
        }
        else if (this.state == 6 && !this.emojiPanelOpen) {
            GameScreen2.leftSoftLabel = "表情";
        }
        else if ((this.state == 2 || this.state == 4 || this.emojiPanelOpen)) {
            GameScreen2.leftSoftLabel = AppUtils2.labelSelect;
        }
        else if (this.state == 0) {
            GameScreen2.leftSoftLabel = "复制";
        }
        // Right soft key cancels while the picker is open and goes back otherwise.
        GameScreen2.rightSoftLabel = (this.emojiPanelOpen ? AppUtils2.labelCancel : AppUtils2.labelBack);
        // The send button appears in the bottom strip only when there is something to send: the
        // highlighted phrase, or an input line that is not blank.
        if (!this.emojiPanelOpen && (this.state == 8 || (this.state == 6 && this.inputText.trim().length() > 0))) {
            int lineY = AppUtils2.screenHeight + 2;
            // softGradient gives one colour per pixel row, starting at index 1; lineY ends just
            // below the gradient, where a solid fill completes the button.
            for (int i = 1; i < GameScreen2.softGradient.length; ++i) {
                graphics.setColor(GameScreen2.softGradient[i]);
                graphics.drawLine(95, lineY, 145, lineY++);
            }
            graphics.setColor(202019);
            graphics.fillRect(95, lineY, 50, 320 - lineY);
            graphics.setColor(8169938);
            // Anchor 17 is TOP|HCENTER, centring the label on x 120; the y term centres one glyph
            // row in the strip between screenHeight and 320.
            graphics.drawString(AppUtils2.labelSend, 120, AppUtils2.screenHeight + (320 - AppUtils2.screenHeight - GameScreen2.cjkCharWidth) / 2 + GameScreen2.textOffset[1], 17);
        }
        if (this.emojiPanelOpen) {
            this.drawEmojiPicker(graphics);
        }
        else if (!this.editing) {
            graphics.setColor(1259870);
            graphics.drawLine(0, this.toolbarArea.top - 2, 240, this.toolbarArea.top - 2);
            graphics.setColor(16777215);
            graphics.drawLine(0, this.toolbarArea.top - 1, 240, this.toolbarArea.top - 1);
            graphics.setColor(12964832);
            graphics.fillRect(0, this.toolbarArea.top, 240, AppUtils2.screenHeight - this.toolbarArea.top);
            graphics.setColor(11255243);
            graphics.drawLine(0, this.listTop - 1, 240, this.listTop - 1);
            graphics.setColor(8953525);
            graphics.drawLine(0, this.listTop - 2, 240, this.listTop - 2);
            graphics.setColor(7639206);
            graphics.drawLine(0, this.listTop - 3, 240, this.listTop - 3);
            int textLeft = 4;
            // Draws at most rowsPerPage rows, fewer on a short last page; each row is numbered by
            // its phrase index plus one, so row 0 of a page starting at 3 reads "4.".
            for (int j = 0; j < rowsPerPage && j + pageStart < entries.length; ++j) {
                final java.lang.StringBuffer sb = new java.lang.StringBuffer();
                final String string = sb.append(String.valueOf((j + 1) + pageStart)).append(".").append(entries[j + pageStart]).toString();
                if (j == selectedRow && state == 8) {
                    graphics.setClip(0, listTop + j * rowHeight, 240, rowHeight);
                    graphics.setColor(1671638);
                    graphics.fillRect(1, listTop + j * rowHeight, 238 - scrollbarWidth, rowHeight - 1);
                    graphics.setColor(16777215);
                    // Records widths for advanceScroll: the highlighted phrase scrolls only when
                    // its text is wider than the 230-pixel view.
                    textAreaWidth = textViewWidth;
                    textWidth = AppUtils2.baseFont.stringWidth(string);
                    graphics.setClip(textLeft + 2, listTop + j * rowHeight, textViewWidth, rowHeight);
                    // textScroll shifts the text left inside the clip, which hides whatever falls
                    // outside the view.
                    graphics.drawString(string, textLeft + 2 + textScroll, listTop + j * rowHeight + textBaseline, 20);
                }
                else {
                    graphics.setClip(textLeft + 1, listTop + j * rowHeight, textViewWidth, rowHeight);
                    graphics.setColor(3166059);
                    graphics.drawString(string, textLeft + 2, listTop + j * rowHeight + textBaseline, 20);
                    graphics.setColor(10005952);
                    graphics.drawLine(3, listTop + (j + 1) * rowHeight - 1, 237 - scrollbarWidth, listTop + (j + 1) * rowHeight - 1);
                }
            }
            // Clip goes back to the full screen before the remaining parts are drawn.
            graphics.setClip(0, 0, 240, 320);
            this.drawScrollThumb(graphics);
            if (this.state == 6) {
                graphics.setColor(1671638);
                graphics.fillRect(0, this.listTop - 5 - 9 - this.rowHeight, 239, this.rowHeight + 11);
            }
            graphics.setColor(16777215);
            graphics.fillRect(6, this.listTop - 5 - 7 - this.rowHeight, 228, this.rowHeight + 6);
            if (this.state == 6) {
                // Caret sits 10 pixels right of the text start plus the text width, and stops at x
                // 231 once the text is 224 or more pixels wide.
                this.caretX = ((this.inputItem.width >= 224) ? 231 : (10 + this.inputItem.width));
                if (this.frameCounter % 2 != 0) {
                    graphics.setColor(0);
                    graphics.drawLine(this.caretX, this.listTop - 5 - 4 - this.rowHeight, this.caretX, this.listTop - 3 - 6);
                }
            }
            graphics.setColor(7635599);
            graphics.drawRect(6, this.listTop - 5 - 7 - this.rowHeight, 228, this.rowHeight + 6);
            graphics.setColor(8428732);
            graphics.drawRect(7, this.listTop - 5 - 6 - this.rowHeight, 226, this.rowHeight + 4);
            // The placeholder prompt shows only while the line is empty and does not have focus.
            if (this.inputText.length() > 0) {
                this.inputItem.draw(9, this.listTop - 2 - 4 - this.rowHeight, 0, 0, 997467, graphics);
            }
            else if (this.state != 6) {
                graphics.setColor(9150142);
                graphics.drawString("<输入聊天内容>", 11, this.listTop - 2 - 4 - this.rowHeight, 20);
            }
            this.drawHeader(graphics);
            // The history overlay is drawn after the toolbar so it covers the screen from the top
            // down, with a small triangle at x 120 pointing down below it.
            if (this.expanded) {
                graphics.setColor(4618664);
                graphics.fillRect(1, 1, 240, this.messageArea.bottom + 3);
                graphics.setColor(7183819);
                graphics.drawRect(0, 0, 239, this.messageArea.bottom + 3);
                graphics.setColor(1259870);
                graphics.drawLine(0, this.messageArea.bottom + 4, 239, this.messageArea.bottom + 4);
                graphics.fillTriangle(120, this.messageArea.bottom + 9, 117, this.messageArea.bottom + 5, 124, this.messageArea.bottom + 5);
                graphics.setColor(7183819);
                graphics.fillTriangle(120, this.messageArea.bottom + 8, 117, this.messageArea.bottom + 4, 124, this.messageArea.bottom + 4);
                graphics.setColor(4618664);
                graphics.fillTriangle(120, this.messageArea.bottom + 7, 117, this.messageArea.bottom + 3, 124, this.messageArea.bottom + 3);
                // The selection highlight is drawn before the items so that their text stays on
                // top of it.
                if (this.state == 0) {
                    this.drawSelectedItem(graphics);
                }
                this.drawItems(graphics);
                if (this.scrollbarHeight > 0) {
                    graphics.setColor(1523301);
                    graphics.drawLine(235, this.messageArea.top, 235, this.messageArea.bottom);
                }
                if (this.scrollbarY > -1) {
                    this.drawScrollbar(graphics);
                }
            }
        }
    }
    
    /**
     * Fills and outlines the selected history item, clipped to the message area so that a partly
     * scrolled item is cut at the edges; the previous clip is saved and restored. Its y is
     * messageArea.top plus (first row - scrollOffset) * lineHeight, so an item that starts above
     * the view gets a negative offset and is clipped away.
     */
    private void drawSelectedItem(final Graphics graphics) {
        if (this.messages.size() == 0) {
            return;
        }
        final Bounds clip = new Bounds(this, graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setClip(this.listArea.left, this.messageArea.top, this.listArea.right, this.messageArea.bottom);
        final TextItem item = (TextItem)this.messages.elementAt(this.selectedIndex);
        graphics.setColor(87962);
        graphics.fillRect(this.messageArea.left - 2, this.messageArea.top + (this.lineOffsets[this.selectedIndex] - this.scrollOffset) * this.lineHeight, this.messageArea.right, this.itemHeight(item) + 1);
        graphics.setColor(3055348);
        graphics.drawRect(this.messageArea.left - 2, this.messageArea.top + (this.lineOffsets[this.selectedIndex] - this.scrollOffset) * this.lineHeight, this.messageArea.right, this.itemHeight(item) + 1);
        graphics.setClip(clip.left, clip.top, clip.right, clip.bottom);
    }
    
    /**
     * Pixel height of an item: all of its rows when wrapped is non-zero, otherwise at most 4 rows,
     * so 6 rows with wrapped 0 give 4 * lineHeight. Uses the same row rule as itemRows.
     */
    private int itemHeight(final TextItem item) {
        if (item == null) {
            return 0;
        }
        if (item.wrapped != 0) {
            return item.rows * this.lineHeight;
        }
        return ((item.rows < 4) ? item.rows : 4) * this.lineHeight;
    }
    
    /**
     * Draws every history row that lies in the visible range scrollOffset to scrollOffset +
     * visibleRows - 1. With scrollOffset 3 and 7 visible rows the range is 3 to 9, so a 4-row item
     * at offset 8 draws its rows 0 and 1 and skips rows 2 and 3.
     */
    private void drawItems(final Graphics graphics) {
        for (int i = 0; i < this.messages.size(); ++i) {
            int n = 0;
            final TextItem item = (TextItem)this.messages.elementAt(i);
            final int itemRows = this.itemRows(item);
            // Skips the whole item unless its span of rows overlaps the visible range.
            if (itemRows - 1 + this.lineOffsets[i] >= this.scrollOffset && this.lineOffsets[i] <= this.scrollOffset + this.visibleRows - 1) {
                for (int j = 0; j < itemRows; ++j) {
                    if (j + this.lineOffsets[i] >= this.scrollOffset && j + this.lineOffsets[i] <= this.scrollOffset + this.visibleRows - 1) {
                        // Row j goes at its position relative to scrollOffset, one lineHeight per
                        // row.
                        item.draw(this.messageArea.left, this.messageArea.top + (j + this.lineOffsets[i] - this.scrollOffset) * this.lineHeight, j, j, 13296633, graphics);
                    }
                }
            }
        }
    }
    
    /**
     * Draws the two toolbar buttons, highlighting the one with focus (state 2 or 4) and drawing
     * the other in the normal colour. The history label switches between 展开 and 关闭 to show what
     * firing it will do next.
     */
    private void drawHeader(final Graphics graphics) {
        if (this.state == 2 || this.state == 4) {
            graphics.setColor(1606613);
            graphics.fillRect(this.toolbarArea.left + 4 + ((this.state == 2) ? 0 : (20 + 2 * (GameScreen2.cjkCharWidth + 1))) - 1, this.toolbarArea.top + 5 - 1, 16 + ((this.state == 2) ? 2 : 6) * (GameScreen2.cjkCharWidth + 1) + 2, 18);
        }
        graphics.setColor((this.state == 2) ? 16777215 : 3100266);
        graphics.drawRegion(this.toolbarImage, 0, 0, 16, 16, 0, this.toolbarArea.left + 4, this.toolbarArea.top + 5, 20);
        graphics.drawString(this.emojiLabel, this.toolbarArea.left + 4 + 16 + 2, this.toolbarArea.top + 5 - 3, 20);
        graphics.setColor((this.state == 4) ? 16777215 : 3100266);
        graphics.drawRegion(this.toolbarImage, 32, 0, 16, 16, 0, this.toolbarArea.left + 4 + 16 + 4 + 2 * (GameScreen2.cjkCharWidth + 1), this.toolbarArea.top + 5, 20);
        // Text x works out to left + 44 + 2 * cjkCharWidth: the second icon starts at left + 26 +
        // 2 * cjkCharWidth, ends 16 pixels later, and a 2-pixel gap follows.
        graphics.drawString(new java.lang.StringBuffer().append(this.expanded ? "关闭" : "展开").append(this.chatLabel).toString(), this.toolbarArea.left + 4 + 4 + 2 * (GameScreen2.cjkCharWidth + 1 + 16) + 2, this.toolbarArea.top + 5 - 3, 20);
    }
    
    /**
     * Display rows an item takes in the history: all of them when wrapped is non-zero, otherwise
     * at most 4. lineOffsets, scrolling and totalHeight are all counted with this rule.
     */
    private int itemRows(final TextItem item) {
        if (item == null) {
            return 0;
        }
        if (item.wrapped != 0) {
            return item.rows;
        }
        if (item.rows < 4) {
            return item.rows;
        }
        return 4;
    }
    
    /**
     * Handles one key for the whole panel. action carries movement and fire, with 1 up, 6 down, 2
     * and 5 sideways and 8 fire going by how each branch moves focus, and keyCode carries the raw
     * key, 48 to 57 being the digits '0' to '9'. Focus runs in a loop: phrase list, input line,
     * toolbar, then the history when it is open, then back to the phrase list.
     */
    public void onKeyPressed(final int action, final int keyCode) {
        // Key '0' closes the panel unless the input line has focus or the picker, history or
        // editor is open; this path returns before the repaint at the end.
        if (this.state != 6 && keyCode == 48 && !this.emojiPanelOpen && !this.expanded && !this.editing) {
            this.onHide();
            return;
        }
        if (this.emojiPanelOpen) {
            this.onKeyCode(action, keyCode);
        }
        else if (this.state == 8) {
            // Up past the first row of a page goes to the last row of the previous page, and from
            // the very first phrase focus moves to the input line.
            if (action == 1) {
                if (this.selectedRow > 0) {
                    --this.selectedRow;
                }
                else if (this.pageStart > 0) {
                    // selectedRow is chosen so that pageStart + selectedRow becomes the old
                    // pageStart - 1: from pageStart 3 this gives page 0, row 2; from pageStart 1
                    // it gives page 0, row 0.
                    final int previousStart = Math.max(0, this.pageStart - this.rowsPerPage);
                    this.selectedRow = this.pageStart - 1 - previousStart;
                    this.pageStart = previousStart;
                }
                else {
                    this.state = 6;
                }
                this.textScroll = 0;
            }
            else if (action == 6) {
                // min is how many rows this page shows; moving down past it goes to the next page,
                // or wraps to the first phrase after the last one.
                final int min = Math.min(this.entries.length - this.pageStart, this.rowsPerPage);
                if (this.selectedRow < min - 1) {
                    ++this.selectedRow;
                }
                else if (this.pageStart + this.rowsPerPage < this.entries.length) {
                    this.pageStart += this.rowsPerPage;
                    this.selectedRow = 0;
                }
                else {
                    this.pageStart = 0;
                    this.selectedRow = 0;
                }
                this.textScroll = 0;
            }
            else if (keyCode == 49) {
                this.pageUp();
            }
            else if (keyCode == 51) {
                this.goFirstPage();
            }
            else if (keyCode == 52) {
                this.pageDown();
            }
            else if (keyCode == 54) {
                this.goLastPage();
            }
            else if (action == 8) {
                this.onCommand(AppUtils2.labelSend);
            }
        }
        else if (this.state == 2 || this.state == 4) {
            // On a toolbar button, down goes to the input line, up goes to the history when it is
            // open and not empty or else to the end of the phrase list, and sideways swaps between
            // the two buttons.
            if (action == 6) {
                this.state = 6;
            }
            else if (action == 1) {
                if (this.expanded && this.messages.size() > 0) {
                    this.state = 0;
                }
                else {
                    this.state = 8;
                    this.goLastPage();
                }
            }
            else if (action == 2 || action == 5) {
                this.state = ((this.state == 2) ? 4 : 2);
            }
            else if (action == 8) {
                if (this.state == 2) {
                    this.emojiPanelOpen = true;
                    if (ChatPanel.emojiSheet == null) {
                        loadEmojiAssets();
                    }
                }
                else if (this.state == 4) {
                    // The assignment sits inside the condition: expanded is flipped first, and the
                    // scrollbar is recomputed only when the history opens.
                    if (this.expanded = !this.expanded) {
                        this.updateScrollbar();
                    }
                }
            }
        }
        else if (this.expanded && this.state == 0) {
            if (action == 1) {
                // Up from the first history item wraps to the phrase list, and selectedIndex is
                // put on the newest message for the next visit.
                if (this.selectedIndex <= 0) {
                    this.state = 8;
                    this.goLastPage();
                    this.selectedIndex = this.messages.size() - 1;
                }
                else {
                    this.moveSelectionUp();
                    this.updateScrollbar();
                }
            }
            else if (action == 6) {
                // Down from the newest message leaves the history for the emoji button.
                if (this.selectedIndex == this.messages.size() - 1) {
                    this.state = 2;
                }
                else {
                    this.moveSelectionDown();
                    this.updateScrollbar();
                }
            }
        }
        else if (this.state == 6) {
            if (action == 1) {
                this.state = 2;
            }
            else if (action == 6) {
                this.state = 8;
            }
            else if (action == 8) {
                // Fire on the input line sends it at once when it is not blank; a blank line opens
                // the system text editor instead.
                if (this.inputText.trim().length() > 0) {
                    this.onCommand(AppUtils2.labelSend);
                }
                else {
                    this.openEditBox();
                }
            }
        }
        // Each handled key ends with a repaint, since paint reads all the state changed above.
        GameScreen2.canvas.repaint();
    }
    
    /**
     * Acts on a soft-key or TextBox command label. AppUtils2 labels are matched with ==, so only
     * those exact String objects match, while the literal labels 复制 and 表情 are matched with
     * equals. Each branch changes focus or mode and may switch the display between the canvas and
     * the TextBox.
     */
    public void onCommand(final String label) {
        if (label == AppUtils2.labelSelect) {
            if (this.emojiPanelOpen) {
                // insertEmoji closes the picker; here the picked position, block and mode return
                // to their starting values.
                this.insertEmoji(ChatPanel.emojiCodes[this.selectedEmoji]);
                this.selectedEmoji = 0;
                ChatPanel.emojiSlot = 0;
                ChatPanel.emojiMode = 0;
            }
            else if (this.state == 2 || this.state == 4) {
                if (this.state == 2) {
                    this.emojiPanelOpen = true;
                    if (ChatPanel.emojiSheet == null) {
                        loadEmojiAssets();
                    }
                }
                else if (this.state == 4) {
                    if (this.expanded = !this.expanded) {
                        this.updateScrollbar();
                    }
                }
            }
        }
        else if (label.equals("复制")) {
            if (this.state == 0 || this.state == 8) {
                // Copy puts the selected history text or the highlighted phrase into the input
                // line, rebuilt at width 221, and gives that line focus.
                this.inputText = ((this.state == 0) ? ((TextItem)this.messages.elementAt(this.selectedIndex)).text : this.entries[this.pageStart + this.selectedRow]);
                this.inputItem = new TextItem(this, "", this.inputText, 221, -1, 0, true);
                this.state = 6;
            }
        }
        else if (label == AppUtils2.labelBack) {
            this.onHide();
        }
        else if (label == AppUtils2.labelCancel) {
            // While the TextBox is active, cancel returns to the canvas; if the picker was opened
            // from the TextBox, cancel closes the picker and shows the TextBox again instead.
            if (this.editing) {
                if (!this.emojiPanelOpen) {
                    GameScreen2.displayHolder.setCurrent(GameScreen2.canvas);
                    this.editing = false;
                }
                else if (this.editBox != null) {
                    this.emojiPanelOpen = false;
                    this.selectedEmoji = 0;
                    ChatPanel.emojiSlot = 0;
                    ChatPanel.emojiMode = 0;
                    GameScreen2.displayHolder.setCurrent(this.editBox);
                }
            }
            else if (this.emojiPanelOpen) {
                this.emojiPanelOpen = false;
                this.selectedEmoji = 0;
                ChatPanel.emojiSlot = 0;
                ChatPanel.emojiMode = 0;
            }
        }
        else if (label.equals("表情")) {
            if (ChatPanel.emojiSheet == null) {
                loadEmojiAssets();
            }
            this.emojiPanelOpen = true;
            // When opened from the TextBox, the picker shows on the canvas while editing stays
            // true, so insertEmoji later writes into the TextBox.
            if (this.editing) {
                GameScreen2.displayHolder.setCurrent(GameScreen2.canvas);
            }
        }
        else if (label == AppUtils2.labelSend) {
            final String message;
            if (this.editing) {
                // From the editor the trimmed text must be 1 to maxInputLength characters long;
                // otherwise nothing happens and the editor stays open.
                message = this.editBox.getString().trim();
                if (message != null && (message.length() < 1 || message.length() > this.maxInputLength)) {
                    return;
                }
                GameScreen2.displayHolder.setCurrent(GameScreen2.canvas);
                this.editing = false;
            }
            else if (this.state == 8) {
                message = this.entries[this.selectedRow + this.pageStart];
                // Sending a phrase raises its usage count when UsageStats has a slot at that
                // index.
                if (this.selectedRow + this.pageStart < UsageStats.counts.length) {
                    final int[] counts = UsageStats.counts;
                    final int phraseIndex = this.selectedRow + this.pageStart;
                    ++counts[phraseIndex];
                }
            }
            else {
                if (this.inputText.length() <= 0) {
                    return;
                }
                message = this.inputText;
            }
            // A successful send records the message locally under the player's nickname with
            // colour mode 1, hands it to the current game screen through sendText, clears the
            // input and closes the panel.
            if (message != null) {
                this.addMessage(message, GameScreen3.config.nickname, 1);
                UiConfig.getScreen(GameScreen2.game.getPanel(), UiConfig.lastStyle).sendText(message);
                this.inputItem = new TextItem(this);
                this.inputText = "";
                this.onHide();
            }
        }
    }
    
    /**
     * Handles a tap. The picker takes it whole when open; otherwise the send button is checked
     * first, then the hit regions, then the history and scrollbar columns. For most targets the
     * first tap only moves focus, and a second tap on the focused target acts on it.
     */
    public void onPointerPressed(final int x, final int y) {
        if (this.emojiPanelOpen) {
            this.pickEmoji(x, y);
        }
        else {
            if (this.state == 8 || (this.state == 6 && this.inputText.trim().length() > 0)) {
                // Same area as the drawn send label: centred on 240 using the label width plus 2,
                // starting at the label's y and one font height tall.
                if (AppUtils2.isInsideRect(x, y, new int[] { (240 - AppUtils2.menuFont.stringWidth(AppUtils2.labelSend) - 2) / 2, AppUtils2.screenHeight + (320 - AppUtils2.screenHeight - GameScreen2.cjkCharWidth) / 2 + GameScreen2.textOffset[1], AppUtils2.menuFont.stringWidth(AppUtils2.labelSend) + 2, AppUtils2.menuFont.getHeight() })) {
                    this.onCommand(AppUtils2.labelSend);
                    return;
                }
            }
            if (this.hitRegions == null || this.hitRegions.size() == 0) {
                return;
            }
            int target = -1;
            int row = -1;
            // The first region that contains the point wins; target stays -1 when none does, and
            // the switch then does nothing.
            for (int i = 0; i < this.hitRegions.size(); ++i) {
                final int[] region = (int[])this.hitRegions.elementAt(i);
                if (AppUtils2.isInsideRect(x, y, region)) {
                    target = region[4];
                    row = region[5];
                    break;
                }
            }
            switch (target) {
                case 0: {
                    if (this.state != 2) {
                        this.state = 2;
                        break;
                    }
                    this.emojiPanelOpen = true;
                    if (ChatPanel.emojiSheet == null) {
                        loadEmojiAssets();
                        break;
                    }
                    break;
                }
                case 1: {
                    if (this.state != 4) {
                        this.state = 4;
                        break;
                    }
                    if (this.expanded = !this.expanded) {
                        this.updateScrollbar();
                        break;
                    }
                    break;
                }
                case 2: {
                    if (this.state != 6) {
                        this.state = 6;
                        this.textScroll = 0;
                        break;
                    }
                    this.openEditBox();
                    break;
                }
                // A tap on the list while it lacks focus focuses the tapped row; a tap on the row
                // already highlighted sends it, and a tap on another row only moves the highlight.
                case 3: {
                    if (this.state != 8) {
                        this.state = 8;
                        this.selectedRow = row;
                        break;
                    }
                    if (this.selectedRow == row) {
                        this.onCommand(AppUtils2.labelSend);
                        break;
                    }
                    this.selectedRow = row;
                    break;
                }
            }
            // After the target switch the tap is also tested against the history (x up to 230) and
            // the scrollbar column (231 to 239).
            if (x > 0 && x < 240) {
                if (x <= 230) {
                    // A tap in the open history first gives it focus; later taps step the
                    // selection toward the tapped row.
                    if (y > this.messageArea.top && y < this.messageArea.bottom + 3 && this.expanded && this.messages.size() > 0) {
                        if (this.state != 0) {
                            this.state = 0;
                            return;
                        }
                        if (this.selectedIndex >= this.messages.size()) {
                            return;
                        }
                        // The tap is compared with the selected item's pixel span to choose a
                        // direction: 2 steps down, 1 steps up.
                        final int itemTop = this.messageArea.top + (this.lineOffsets[this.selectedIndex] - this.scrollOffset) * this.lineHeight;
                        final int selectedHeight = this.itemHeight((TextItem)this.messages.elementAt(this.selectedIndex)) + 1;
                        int direction = 0;
                        if (y > itemTop + selectedHeight) {
                            direction = 2;
                        }
                        else if (y < itemTop) {
                            direction = 1;
                        }
                        // The selection moves one item at a time, scrolling as it goes, until the
                        // tap lies inside the selected item; stepping up stops at the first item
                        // at the latest, whose top is messageArea.top, above every y accepted
                        // here.
                        while (direction != 0) {
                            switch (direction) {
                                case 1: {
                                    this.moveSelectionUp();
                                    this.updateScrollbar();
                                    if (this.messageArea.top + (this.lineOffsets[this.selectedIndex] - this.scrollOffset) * this.lineHeight < y) {
                                        direction = 0;
                                    }
                                    continue;
                                }
                                case 2: {
                                    this.moveSelectionDown();
                                    this.updateScrollbar();
                                    if (y < this.messageArea.top + (this.lineOffsets[this.selectedIndex] - this.scrollOffset) * this.lineHeight + (this.itemHeight((TextItem)this.messages.elementAt(this.selectedIndex)) + 1)) {
                                        direction = 0;
                                    }
                                    continue;
                                }
                            }
                        }
                    }
                }
                else {
                    // Recomputes the phrase thumb position the same way drawScrollThumb does, then
                    // pages up for taps above the thumb or down for taps below it within the list.
                    final int listHeight = AppUtils2.screenHeight - this.listTop;
                    if (this.selectedRow + this.pageStart == 0) {
                        this.scrollThumbY = this.listTop;
                    }
                    else {
                        this.scrollThumbY = this.listTop + (this.selectedRow + this.pageStart + 1) * (listHeight - this.scrollThumbHeight) / this.entries.length;
                    }
                    if (y > this.listTop && y < this.scrollThumbY) {
                        if (this.pageStart > 0) {
                            final int previousStart = Math.max(0, this.pageStart - this.rowsPerPage);
                            this.selectedRow = this.pageStart - 1 - previousStart;
                            this.pageStart = previousStart;
                        }
                    }
                    else if (y > this.scrollThumbY + this.scrollThumbHeight && y < AppUtils2.screenHeight && this.pageStart + this.rowsPerPage < this.entries.length) {
                        this.pageStart += this.rowsPerPage;
                        this.selectedRow = 0;
                    }
                    // With the history open, taps above or below its thumb move the selection by
                    // one item.
                    if (this.expanded) {
                        if (y > 0 && y < this.scrollbarY) {
                            if (this.selectedIndex > 0) {
                                this.moveSelectionUp();
                                this.updateScrollbar();
                            }
                        }
                        else if (y > this.scrollbarY + this.scrollbarHeight && y < this.messageArea.top + this.messageArea.bottom && this.selectedIndex < this.messages.size() - 1) {
                            this.moveSelectionDown();
                            this.updateScrollbar();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Finds the grid cell under the tap; cells are 26 pixels square and start 2 pixels left of
     * gridX. The first tap on a cell highlights it, and a tap on the cell already highlighted
     * inserts that emoji. Taps outside the grid change nothing.
     */
    private void pickEmoji(final int x, final int y) {
        final Bounds cell = new Bounds(this);
        for (int i = 0; i < 54; ++i) {
            cell.setBounds(ChatPanel.gridX + i % 9 * 26 - 2, ChatPanel.gridY + i / 9 * 26, 26, 26);
            if (AppUtils2.isInsideRect(x, y, cell.toArray())) {
                if (this.selectedEmoji != i) {
                    this.selectedEmoji = i;
                    break;
                }
                this.onCommand(AppUtils2.labelSelect);
                break;
            }
        }
    }
    
    /**
     * Moves the history selection up one item and, when that item starts above the view, scrolls
     * so that its first row becomes the top row.
     */
    private void moveSelectionUp() {
        if (this.messages.size() == 0 || this.selectedIndex == 0) {
            return;
        }
        --this.selectedIndex;
        if (this.scrollOffset > this.lineOffsets[this.selectedIndex]) {
            this.scrollOffset = this.lineOffsets[this.selectedIndex];
        }
    }
    
    /**
     * Moves the history selection down one item and scrolls just far enough for its last row to be
     * visible.
     */
    private void moveSelectionDown() {
        int overflow = 0;
        if (this.messages.size() == 0 || this.selectedIndex == this.messages.size() - 1) {
            return;
        }
        ++this.selectedIndex;
        // overflow is how many rows the selected message's bottom extends below the view; the view
        // scrolls by exactly that amount.
        if ((overflow = this.lineOffsets[this.selectedIndex] + this.itemRows((TextItem)this.messages.elementAt(this.selectedIndex)) - this.scrollOffset - this.visibleRows) > 0) {
            // For example offset 10, 3 rows, scrollOffset 5 and 7 visible rows give 10 + 3 - 5 - 7
            // = 1, so scrollOffset becomes 6.
            this.scrollOffset += overflow;
        }
    }
    
    /**
     * Opens the system TextBox for free text of at most maxInputLength characters. The box and its
     * Send (Command.OK), 表情 and Cancel (Command.BACK) commands are made once, with
     * GameScreen2.canvas as listener. The text starts as the input line in state 6, the
     * highlighted phrase in state 8, and empty otherwise.
     */
    private void openEditBox() {
        if (this.editBox == null) {
            (this.editBox = new TextBox("长度1-40个字", "", this.maxInputLength, 0)).addCommand(new Command(AppUtils2.labelSend, 4, 1));
            this.editBox.addCommand(new Command("表情", 2, 1));
            this.editBox.addCommand(new Command(AppUtils2.labelCancel, 2, 2));
            this.editBox.setCommandListener(GameScreen2.canvas);
        }
        this.editBox.setString((this.state == 6) ? this.inputText : ((this.state == 8) ? this.entries[this.selectedRow + this.pageStart] : ""));
        GameScreen2.displayHolder.setCurrent(this.editBox);
        this.editing = true;
    }
    
    /**
     * Empties the history and the input line and puts focus on the phrase list; lineOffsets is
     * replaced by a new zeroed array and the history thumb goes back to hidden with scrollbarY -1.
     */
    public void reset() {
        this.state = 8;
        this.emojiPanelOpen = false;
        this.editing = false;
        needsReset = false;
        this.expanded = false;
        this.frameCounter = 0;
        this.messages.removeAllElements();
        this.selectedIndex = 0;
        this.scrollOffset = 0;
        this.lineOffsets = new int[this.maxMessages];
        this.inputItem = new TextItem(this);
        this.inputText = "";
        this.state = 8;
        this.scrollbarY = -1;
        this.scrollbarHeight = 0;
        ChatPanel.emojiMode = 0;
    }
    
    /**
     * Appends a history item headed by sender and the current time as HH:MM:SS (Calendar fields
     * 11, 12 and 13 are hour of day, minute and second), then selects it and scrolls so that its
     * last row is visible. Example: offset 12, 3 rows, scrollOffset 0 and 7 visible rows give 0 +
     * 7 < 15, so scrollOffset becomes 8 and rows 8 to 14 show.
     */
    public void addMessage(final String text, final String sender, final int colorMode) {
        final Calendar instance = Calendar.getInstance();
        final StringBuffer sb2 = new StringBuffer();
        sb2.append(twoDigits(instance.get(11))).append(':').append(twoDigits(instance.get(12))).append(':').append(twoDigits(instance.get(13)));
        final String header = new java.lang.StringBuffer().append(sender).append(" ").append((Object)sb2).toString();
        // The item is laid out at the message area width.
        this.appendItem(new TextItem(this, header, text, this.messageArea.right, 4, colorMode, false));
        // updateScrollbar runs before selectedIndex moves to the new item, so the thumb position
        // still follows the previous selection until the next update.
        this.updateScrollbar();
        if (this.selectedIndex < this.maxMessages) {
            this.selectedIndex = this.messages.size() - 1;
            final int itemRows = this.itemRows((TextItem)this.messages.elementAt(this.selectedIndex));
            if (this.scrollOffset + this.visibleRows < itemRows + this.lineOffsets[this.selectedIndex]) {
                this.scrollOffset = itemRows + this.lineOffsets[this.selectedIndex] - this.visibleRows;
            }
        }
    }
    
    /**
     * Zero-pads to two digits: 7 gives "07" and 12 stays "12".
     */
    private static String twoDigits(final int n) {
        return new java.lang.StringBuffer().append((n < 10) ? "0" : "").append(n).toString();
    }
    
    /**
     * Sizes and places the history thumb in pixels, changing nothing with fewer than 3 messages or
     * when all totalHeight rows fit. Example: height 160 and lineHeight 16 give 10 rows shown;
     * with totalHeight 40 the thumb is 10 * 160 / 40 = 40 pixels, and 20 rows above the selection
     * put it at 21 * 120 / 40 = 63.
     */
    private void updateScrollbar() {
        if (this.messages.size() < 3) {
            return;
        }
        final int rowsShown = this.messageArea.bottom / this.lineHeight;
        if (rowsShown >= this.totalHeight) {
            return;
        }
        this.scrollbarHeight = rowsShown * this.messageArea.bottom / this.totalHeight;
        int rowsAbove = 0;
        for (int i = 0; i < this.selectedIndex; ++i) {
            rowsAbove += this.itemRows((TextItem)this.messages.elementAt(i));
        }
        if (rowsAbove == 0) {
            this.scrollbarY = this.messageArea.top;
        }
        else {
            this.scrollbarY = (rowsAbove + 1) * (this.messageArea.bottom - this.scrollbarHeight) / this.totalHeight;
        }
        // Clamps so that the thumb never runs past the bottom of the message area.
        if (this.scrollbarY + this.scrollbarHeight > this.messageArea.top + this.messageArea.bottom) {
            this.scrollbarY = this.messageArea.bottom - this.scrollbarHeight;
        }
    }
    
    /**
     * The history thumb sits in the column starting at x 233 and is 5 pixels wide.
     */
    private void drawScrollbar(final Graphics graphics) {
        graphics.setColor(1789822);
        graphics.fillRect(240 - this.scrollbarWidth - 1, this.scrollbarY, this.scrollbarWidth - 1, this.scrollbarHeight);
    }
    
    /**
     * Draws the phrase list scrollbar over a track of 3 * rowHeight pixels; the thumb is
     * rowsPerPage / entries.length of the track, or all of it when there are fewer phrases than
     * rows. Example: 12 phrases on a 60-pixel track give a 15-pixel thumb, and phrase index 5 puts
     * it (5 + 1) * 45 / 12 = 22 pixels below listTop.
     */
    private void drawScrollThumb(final Graphics graphics) {
        final int trackHeight = AppUtils2.screenHeight - this.listTop;
        if (this.rowsPerPage > this.entries.length) {
            this.scrollThumbHeight = trackHeight;
        }
        else {
            this.scrollThumbHeight = this.rowsPerPage * trackHeight / this.entries.length;
        }
        if (this.selectedRow + this.pageStart == 0) {
            this.scrollThumbY = this.listTop;
        }
        else {
            this.scrollThumbY = this.listTop + (this.selectedRow + this.pageStart + 1) * (trackHeight - this.scrollThumbHeight) / this.entries.length;
        }
        graphics.setColor(1789822);
        graphics.drawLine(236, this.listTop, 236, this.listTop + trackHeight);
        graphics.fillRect(240 - this.scrollbarWidth, this.scrollThumbY, this.scrollbarWidth - 1, this.scrollThumbHeight);
    }
    
    /**
     * Moves to the first row of the next page when one exists; the marquee restarts either way.
     */
    private void pageDown() {
        if (this.pageStart + this.rowsPerPage < this.entries.length) {
            this.pageStart += this.rowsPerPage;
            this.selectedRow = 0;
        }
        this.textScroll = 0;
    }
    
    /**
     * Moves back one page to its first row; with rowsPerPage 3 it does nothing while pageStart is
     * 0 or 1.
     */
    private void pageUp() {
        if (this.pageStart + 1 < this.rowsPerPage) {
            return;
        }
        this.pageStart = Math.max(0, this.pageStart - this.rowsPerPage);
        this.selectedRow = 0;
        this.textScroll = 0;
    }
    
    private void goFirstPage() {
        this.selectedRow = 0;
        this.pageStart = 0;
        this.textScroll = 0;
    }
    
    /**
     * Shows the last rowsPerPage phrases with the last one highlighted, so for 10 phrases
     * pageStart becomes 7 and row 2 holds phrase 10. Does nothing when the current page already
     * reaches the end.
     */
    private void goLastPage() {
        if (this.entries.length <= this.pageStart + this.rowsPerPage) {
            return;
        }
        this.pageStart = this.entries.length - this.rowsPerPage;
        this.selectedRow = this.rowsPerPage - 1;
        this.textScroll = 0;
    }
    
    /**
     * Advances one animation tick and returns whether the highlighted phrase is scrolling
     * sideways; text that fits resets to 0 and returns false. Otherwise it waits three ticks
     * (scrollPause counts from -2 up to 1), then moves left by scrollStep each tick until the end
     * of the text is in view, then snaps back and waits again. Example: view 230, text 300 and
     * step 5 give a limit of -75, so the text goes 0, -5, down to -75, then back to 0.
     */
    public boolean advanceScroll() {
        ++this.frameCounter;
        if (this.textAreaWidth >= this.textWidth) {
            this.textScroll = 0;
            return false;
        }
        if (this.scrollPause <= 0) {
            ++this.scrollPause;
        }
        else if (this.textScroll > this.textAreaWidth - this.textWidth - GameScreen2.scrollStep) {
            this.textScroll -= GameScreen2.scrollStep;
        }
        else if (this.textScroll <= this.textAreaWidth - this.textWidth - GameScreen2.scrollStep) {
            this.scrollPause = -2;
            this.textScroll = 0;
        }
        return true;
    }
    
    /**
     * Adds an item and keeps lineOffsets in step. Below maxMessages the new offset is the previous
     * offset plus the previous item's rows. At 20 items the oldest is dropped: the offsets shift
     * up by its rows, scrollOffset follows without going below 0, and a selectedIndex above 0
     * moves up one so it stays on the same message.
     */
    private void appendItem(final TextItem item) {
        if (this.messages.size() < this.maxMessages) {
            if (this.messages.size() > 0) {
                final int itemRows = this.itemRows((TextItem)this.messages.elementAt(this.messages.size() - 1));
                this.totalHeight += itemRows;
                this.lineOffsets[this.messages.size()] = this.lineOffsets[this.messages.size() - 1] + itemRows;
            }
            else {
                this.lineOffsets[0] = 0;
            }
            this.messages.addElement(item);
        }
        else {
            final int itemRows2 = this.itemRows((TextItem)this.messages.elementAt(0));
            // Example: a 4-row oldest item turns offsets 0, 4, 6 into 0, 2 for the items that
            // remain.
            for (int i = 1; i < this.maxMessages; ++i) {
                this.lineOffsets[i - 1] = this.lineOffsets[i] - itemRows2;
            }
            if (this.selectedIndex != 0) {
                this.scrollOffset -= itemRows2;
                if (this.scrollOffset < 0) {
                    this.scrollOffset = 0;
                }
            }
            this.messages.removeElementAt(0);
            // After the removal 19 items remain, so the new item's offset goes into slot 19,
            // computed from the last remaining item.
            final int itemRows3 = this.itemRows((TextItem)this.messages.elementAt(this.messages.size() - 1));
            this.lineOffsets[this.messages.size()] = this.lineOffsets[this.messages.size() - 1] + itemRows3;
            this.messages.addElement(item);
            if (this.selectedIndex > 0) {
                this.moveSelectionUp();
            }
        }
    }
    
    /**
     * Loads the emoji sheet and the two digit sheets, splits the small sheet into 6 equal cells
     * and the large one into 9, and fills the two 78 * 78 = 6084-pixel buffers used to shade and
     * back the 3 by 3 blocks.
     */
    private static void loadEmojiAssets() {
        ChatPanel.emojiSheet = AppUtils2.loadImage("newemo");
        ChatPanel.emojiSheetSmall = AppUtils2.loadImage("emonum1");
        ChatPanel.emojiSheetLarge = AppUtils2.loadImage("emonum2");
        ChatPanel.emojiCellSizeSmall = new int[2];
        ChatPanel.emojiCellSizeSmall[0] = ChatPanel.emojiSheetSmall.getWidth() / 6;
        ChatPanel.emojiCellSizeSmall[1] = ChatPanel.emojiSheetSmall.getHeight();
        ChatPanel.emojiCellSizeLarge = new int[2];
        ChatPanel.emojiCellSizeLarge[0] = ChatPanel.emojiSheetLarge.getWidth() / 9;
        ChatPanel.emojiCellSizeLarge[1] = ChatPanel.emojiSheetLarge.getHeight();
        ChatPanel.gridX = 3;
        ChatPanel.gridY = 29;
        ChatPanel.emojiMode = 0;
        ChatPanel.overlayPixels = new int[6084];
        ChatPanel.panelPixels = new int[6084];
        for (int i = 0; i < ChatPanel.overlayPixels.length; ++i) {
            ChatPanel.overlayPixels[i] = -2013265920;
            ChatPanel.panelPixels[i] = 8765164;
        }
    }
    
    /**
     * Draws the picker: title bar, the 9 by 6 grid divided by lines into six 3 by 3 blocks of 78
     * pixels, the emojis, then a highlight frame and a tooltip showing the selected emoji's code.
     * In mode 1 the focused block gets an opaque backing with digits 1 to 9 on its cells, and the
     * other five blocks are shaded with the alpha overlay.
     */
    public void drawEmojiPicker(final Graphics graphics) {
        int n = 0;
        int n2 = 0;
        graphics.setColor(4352137);
        graphics.drawLine(n, n2, n + 240, n2++);
        int drawGradientBar = AppUtils2.drawGradientBar(graphics, 12, 3164256, 1650754, n, n2, 240);
        graphics.setColor(202279);
        graphics.fillRect(n, drawGradientBar, 240, 7);
        drawGradientBar = 20;
        graphics.setColor(533051);
        graphics.drawLine(n, drawGradientBar, n + 240, drawGradientBar++);
        graphics.setColor(535369);
        graphics.drawLine(n, drawGradientBar, n + 240, drawGradientBar++);
        graphics.setColor(799832);
        graphics.drawLine(n, drawGradientBar, n + 240, drawGradientBar++);
        graphics.setColor(998499);
        graphics.drawLine(n, drawGradientBar, n + 240, drawGradientBar++);
        graphics.setColor(202277);
        graphics.drawLine(n, drawGradientBar, n + 240, drawGradientBar);
        int n3 = 0;
        int n4 = 0;
        graphics.setColor(8759504);
        graphics.setFont(AppUtils2.baseFont);
        graphics.drawString("添加表情", n3 + 120, n4 + (25 - GameScreen2.cjkCharWidth) / 2 + GameScreen2.textOffset[1], 17);
        graphics.setColor(1260635);
        graphics.fillRect(0, 25, 240, AppUtils2.screenHeight - 25);
        graphics.setColor(5341354);
        // 234 by 156 is 9 by 6 cells of 26 pixels.
        graphics.fillRect(ChatPanel.gridX, ChatPanel.gridY, 234, 156);
        graphics.setColor(1260635);
        graphics.drawLine(ChatPanel.gridX + 78, ChatPanel.gridY, ChatPanel.gridX + 78, ChatPanel.gridY + 156);
        graphics.drawLine(ChatPanel.gridX + 156, ChatPanel.gridY, ChatPanel.gridX + 156, ChatPanel.gridY + 156);
        graphics.drawLine(ChatPanel.gridX, ChatPanel.gridY + 78, ChatPanel.gridX + 234, ChatPanel.gridY + 78);
        final int n7 = 2;
        for (int i = 0; i < 54; ++i) {
            n3 = ChatPanel.gridX + i % 9 * 26;
            n4 = ChatPanel.gridY + i / 9 * 26;
            // In mode 1 the focused block's cells are skipped here and drawn after its backing.
            if (ChatPanel.emojiMode == 0 || (ChatPanel.emojiMode == 1 && !isInEmojiRow(ChatPanel.emojiSlot, i))) {
                drawEmojiCell(i, n3 + n7, n4 + n7, graphics);
            }
        }
        if (ChatPanel.emojiMode == 1) {
            // n9 is the grid index of the focused block's top-left cell: block 4 gives 1 * 27 + 1
            // * 3 = 30.
            final int n9 = ChatPanel.emojiSlot / 3 * 9 * 3 + ChatPanel.emojiSlot % 3 * 3;
            // Scan length 78 matches the buffer width, and processAlpha false paints the backing
            // fully opaque.
            graphics.drawRGB(ChatPanel.panelPixels, 0, 78, ChatPanel.gridX + ChatPanel.emojiSlot % 3 * 3 * 26, ChatPanel.gridY + ChatPanel.emojiSlot / 3 * 3 * 26, 78, 78, false);
            for (int j = 1; j < 4; ++j) {
                for (int k = 1; k < 4; ++k) {
                    n3 = ChatPanel.gridX + ChatPanel.emojiSlot % 3 * 3 * 26 + (k - 1) * 26;
                    n4 = ChatPanel.gridY + ChatPanel.emojiSlot / 3 * 3 * 26 + (j - 1) * 26;
                    drawEmojiCell(n9 + (j - 1) * 9 + (k - 1), n3 + n7, n4 + n7, graphics);
                    // Anchor 40 is BOTTOM|RIGHT, so digit cell (j - 1) * 3 + (k - 1) of the large
                    // sheet lands in the bottom-right corner of each emoji cell.
                    AppUtils2.drawAnchoredImage(ChatPanel.emojiSheetLarge, n3 + 26, n4 + 26, ((j - 1) * 3 + (k - 1)) * ChatPanel.emojiCellSizeLarge[0], 0, ChatPanel.emojiCellSizeLarge[0], ChatPanel.emojiCellSizeLarge[1], 40, graphics);
                }
            }
            for (int l = 0; l < 6; ++l) {
                if (l != ChatPanel.emojiSlot) {
                    // processAlpha true lets the overlay's alpha channel shade the five other
                    // blocks without hiding them.
                    graphics.drawRGB(ChatPanel.overlayPixels, 0, 78, ChatPanel.gridX + l % 3 * 3 * 26, ChatPanel.gridY + l / 3 * 3 * 26, 78, 78, true);
                }
            }
            final String string = "按1~9键选择对应表情";
        }
        else {
            final int n10 = ChatPanel.emojiSlot / 3 * 27 + ChatPanel.emojiSlot % 3 * 3;
            final int n11 = (this.selectedEmoji - n10) / 9 * 3 + (this.selectedEmoji - n10) % 9 + 1;
            final java.lang.StringBuffer sb = new java.lang.StringBuffer();
            sb.append("按").append(String.valueOf(ChatPanel.emojiSlot + 1)).append(String.valueOf(n11)).append("选此表情-").append(ChatPanel.emojiLabels[this.selectedEmoji]).toString();
        }
        // The highlight frame is drawn in both modes around the selected cell.
        final int n12 = ChatPanel.gridX + this.selectedEmoji % 9 * 26;
        final int n13 = ChatPanel.gridY + this.selectedEmoji / 9 * 26;
        graphics.setColor(16777215);
        graphics.drawRect(n12 + n7 - 2, n13 + n7 - 2, 26, 26);
        graphics.setColor(8765164);
        graphics.drawRect(n12 + n7 - 3, n13 + n7 - 3, 28, 28);
        final String s = ChatPanel.emojiCodes[this.selectedEmoji];
        final int n14 = AppUtils2.menuFont.stringWidth(s) + 8;
        final int n15 = GameScreen2.cjkCharWidth + 4;
        // The tooltip goes right of the cell and above it, is pushed left to stay within 240, and
        // moves below the cell when it would start above y 0.
        int n16 = n12 + n7 - 2 + 22 + 4;
        int n17 = n13 + n7 - 6 - n15;
        if (n16 + n14 > 240) {
            n16 = 240 - n14;
        }
        if (n17 < 0) {
            n17 = n17 + n15 + 22 + 4;
        }
        if (s != null) {
            drawTooltip(n16, n17, s, graphics);
        }
    }
    
    /**
     * True when grid index n2 lies in 3 by 3 block n, with block = row / 3 * 3 + column / 3, so
     * index 30 (row 3, column 3) is in block 4. Integer division also puts small negative indexes
     * such as -9 in block 0, which is why the up move tests n2 >= 0 as well.
     */
    private static boolean isInEmojiRow(final int n, final int n2) {
        return n2 / 9 / 3 * 3 + n2 % 9 / 3 == n;
    }
    
    /**
     * Boxes text in the current font with 4 pixels of padding on the left and right and 2 above
     * and below.
     */
    private static void drawTooltip(final int x, final int y, final String text, final Graphics graphics) {
        final Font font = graphics.getFont();
        final int width = font.stringWidth(text) + 8;
        final int height = font.getHeight() + 4;
        graphics.setColor(1388356);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(8377069);
        graphics.drawString(text, x + 4, y + 2, 20);
        graphics.drawRect(x, y, width - 1, height - 1);
    }
    
    /**
     * Draws grid cell index from the emoji sheet, whose cells are 22 pixels square in the same
     * 9-column order, loading the assets first when needed.
     */
    private static void drawEmojiCell(final int index, final int x, final int y, final Graphics graphics) {
        final int column = index % 9;
        final int row = index / 9;
        if (ChatPanel.emojiSheet == null) {
            loadEmojiAssets();
        }
        graphics.drawRegion(ChatPanel.emojiSheet, column * 22, row * 22, 22, 22, 0, x, y, 20);
    }
    
    // n is the character code of an emoji placeholder ('A' + index)
    public static void drawEmoji(final int ch, final int x, final int y, final Graphics graphics) {
        // An offset of exactly 54 passes this check and wraps to index 0 through the modulo below;
        // characters below 'A' are mirrored by Math.abs, so '@' gives index 1.
        if (Math.abs(ch - 65) > 54) {
            return;
        }
        drawEmojiCell(ChatPanel.emojiIndexMap[Math.abs(ch - 65) % 54], x, y, graphics);
    }
    
    // Replaces each emoji code with the marker char 0x14 followed by 'A' + emoji index
    public static String replaceEmojiTokens(String string) {
        // Marker pair: character 0x14 followed by 'A' plus the emoji index, so /pz (index 1)
        // becomes 0x14 'B'. The replacement holds no '/', so later codes cannot match inside it.
        final char[] array = { '\u0014', '\0' };
        for (int i = 0; i < 54; ++i) {
            if (string != null) {
                if (string.indexOf(ChatPanel.emojiCodes[i]) != -1) {
                    array[1] = (char)(ChatPanel.emojiIndexMap[i] + 65);
                    final String string2 = new String(array);
                    string = replaceFrom(string, 0, ChatPanel.emojiCodes[i], string2);
                }
            }
        }
        return string;
    }
    
    /**
     * Returns s from position n onward with every s2 replaced by s3, recursing once per match.
     * Example: replaceFrom("a/wxb/wx", 0, "/wx", "#") gives "a" + "#" + the result from 4, which
     * is "b" + "#" + "", so "a#b#".
     */
    public static String replaceFrom(final String s, final int n, final String s2, final String s3) {
        final int index2 = s.indexOf(s2, n);
        if (index2 == -1) {
            return s.substring(n);
        }
        final int length = s2.length();
        final StringBuffer sb = new StringBuffer();
        sb.append(s.substring(n, index2)).append(s3).append(replaceFrom(s, index2 + length, s2, s3));
        return sb.toString();
    }
    
    /**
     * Picker key handling; n is the movement action and n2 the raw key code, and both are applied.
     * In mode 0 the arrows move over the whole grid and wrap at its edges, and digit keys 1 to 6
     * pick a block and enter mode 1 with its top-left cell selected. In mode 1 the arrows stay
     * inside the block, wrapping within it, and digit keys 1 to 9 insert the emoji at that
     * position, counted left to right and top to bottom.
     */
    public void onKeyCode(final int n, final int n2) {
        switch (n) {
            case 1: {
                if (ChatPanel.emojiMode == 0) {
                    if (this.selectedEmoji - 9 >= 0) {
                        this.selectedEmoji -= 9;
                    }
                    else {
                        // Up from the top row wraps to the bottom row in the same column: index 4
                        // goes to 49.
                        this.selectedEmoji = 45 + this.selectedEmoji % 9;
                    }
                }
                else if (isInEmojiRow(ChatPanel.emojiSlot, this.selectedEmoji - 9) && this.selectedEmoji - 9 >= 0) {
                    this.selectedEmoji -= 9;
                }
                else {
                    // In mode 1, up from a block's top row jumps 18 to its bottom row, so 3 goes
                    // to 21.
                    this.selectedEmoji += 18;
                }
                // The block is recomputed from the new index so that mode 1 and its digits follow
                // the highlight.
                ChatPanel.emojiSlot = this.selectedEmoji / 9 / 3 * 3 + this.selectedEmoji % 9 / 3;
                break;
            }
            case 2: {
                if (ChatPanel.emojiMode == 0) {
                    if (this.selectedEmoji > 0) {
                        --this.selectedEmoji;
                    }
                    else {
                        this.selectedEmoji = 53;
                    }
                }
                else if (this.selectedEmoji > 0) {
                    if (isInEmojiRow(ChatPanel.emojiSlot, this.selectedEmoji - 1)) {
                        --this.selectedEmoji;
                    }
                    else if (isInEmojiRow(ChatPanel.emojiSlot, this.selectedEmoji - 7)) {
                        this.selectedEmoji -= 7;
                    }
                    else {
                        // From a block's top-left cell, +20 reaches its bottom-right, so 3 goes to
                        // 23.
                        this.selectedEmoji += 20;
                    }
                }
                else {
                    this.selectedEmoji += 20;
                }
                ChatPanel.emojiSlot = this.selectedEmoji / 9 / 3 * 3 + this.selectedEmoji % 9 / 3;
                break;
            }
            case 5: {
                if (ChatPanel.emojiMode == 0) {
                    if (this.selectedEmoji < 53) {
                        ++this.selectedEmoji;
                    }
                    else {
                        this.selectedEmoji = 0;
                    }
                }
                else if (this.selectedEmoji < 53) {
                    if (isInEmojiRow(ChatPanel.emojiSlot, this.selectedEmoji + 1)) {
                        ++this.selectedEmoji;
                    }
                    else if (isInEmojiRow(ChatPanel.emojiSlot, this.selectedEmoji + 7)) {
                        // Right from a block's last column goes to the start of the row below
                        // within the block: 2 becomes 9; from its bottom-right, -20 returns to the
                        // top-left.
                        this.selectedEmoji += 7;
                    }
                    else {
                        this.selectedEmoji -= 20;
                    }
                }
                else {
                    this.selectedEmoji -= 20;
                }
                ChatPanel.emojiSlot = this.selectedEmoji / 9 / 3 * 3 + this.selectedEmoji % 9 / 3;
                break;
            }
            case 6: {
                if (ChatPanel.emojiMode == 0) {
                    // Down from the bottom row wraps to the top row in the same column.
                    if (this.selectedEmoji / 9 < 5) {
                        this.selectedEmoji = ((this.selectedEmoji + 9 > 53) ? 53 : (this.selectedEmoji + 9));
                    }
                    else {
                        this.selectedEmoji %= 9;
                    }
                }
                else if (this.selectedEmoji / 9 < 5 && isInEmojiRow(ChatPanel.emojiSlot, this.selectedEmoji + 9)) {
                    this.selectedEmoji = ((this.selectedEmoji + 9 > 53) ? 53 : (this.selectedEmoji + 9));
                }
                else {
                    // In mode 1, down from a block's bottom row jumps back 18 to its top row, so
                    // 20 goes to 2.
                    this.selectedEmoji -= 18;
                }
                ChatPanel.emojiSlot = this.selectedEmoji / 9 / 3 * 3 + this.selectedEmoji % 9 / 3;
                break;
            }
            case 8: {
                this.onCommand(AppUtils2.labelSelect);
                break;
            }
        }
        // Digit keys, where 49 to 57 are '1' to '9'.
        switch (n2) {
            case 49: {
                if (ChatPanel.emojiMode == 0) {
                    this.selectedEmoji = 0;
                    ChatPanel.emojiMode = 1;
                    ChatPanel.emojiSlot = 0;
                    break;
                }
                // In mode 1, digit k picks origin + (k - 1) / 3 * 9 + (k - 1) % 3; for block 4
                // (origin 30), key 5 gives 30 + 9 + 1 = 40.
                this.selectedEmoji = ChatPanel.emojiSlot / 3 * 27 + ChatPanel.emojiSlot % 3 * 3;
                this.onCommand(AppUtils2.labelSelect);
                break;
            }
            case 50: {
                if (ChatPanel.emojiMode == 0) {
                    this.selectedEmoji = 3;
                    ChatPanel.emojiMode = 1;
                    ChatPanel.emojiSlot = 1;
                    break;
                }
                this.selectedEmoji = ChatPanel.emojiSlot / 3 * 27 + ChatPanel.emojiSlot % 3 * 3;
                ++this.selectedEmoji;
                this.onCommand(AppUtils2.labelSelect);
                break;
            }
            case 51: {
                if (ChatPanel.emojiMode == 0) {
                    this.selectedEmoji = 6;
                    ChatPanel.emojiMode = 1;
                    ChatPanel.emojiSlot = 2;
                    break;
                }
                this.selectedEmoji = ChatPanel.emojiSlot / 3 * 27 + ChatPanel.emojiSlot % 3 * 3;
                this.selectedEmoji += 2;
                this.onCommand(AppUtils2.labelSelect);
                break;
            }
            case 52: {
                if (ChatPanel.emojiMode == 0) {
                    this.selectedEmoji = 27;
                    ChatPanel.emojiMode = 1;
                    ChatPanel.emojiSlot = 3;
                    break;
                }
                this.selectedEmoji = ChatPanel.emojiSlot / 3 * 27 + ChatPanel.emojiSlot % 3 * 3;
                this.selectedEmoji += 9;
                this.onCommand(AppUtils2.labelSelect);
                break;
            }
            case 53: {
                if (ChatPanel.emojiMode == 0) {
                    this.selectedEmoji = 30;
                    ChatPanel.emojiMode = 1;
                    ChatPanel.emojiSlot = 4;
                    break;
                }
                this.selectedEmoji = ChatPanel.emojiSlot / 3 * 27 + ChatPanel.emojiSlot % 3 * 3;
                this.selectedEmoji = this.selectedEmoji + 9 + 1;
                this.onCommand(AppUtils2.labelSelect);
                break;
            }
            case 54: {
                if (ChatPanel.emojiMode == 0) {
                    this.selectedEmoji = 33;
                    ChatPanel.emojiMode = 1;
                    ChatPanel.emojiSlot = 5;
                    break;
                }
                this.selectedEmoji = ChatPanel.emojiSlot / 3 * 27 + ChatPanel.emojiSlot % 3 * 3;
                this.selectedEmoji = this.selectedEmoji + 9 + 2;
                this.onCommand(AppUtils2.labelSelect);
                break;
            }
            case 55: {
                if (ChatPanel.emojiMode == 0) {
                    // Keys 7 to 9 do nothing in mode 0, since there are only six blocks to choose.
                    return;
                }
                this.selectedEmoji = ChatPanel.emojiSlot / 3 * 27 + ChatPanel.emojiSlot % 3 * 3;
                this.selectedEmoji += 18;
                this.onCommand(AppUtils2.labelSelect);
                break;
            }
            case 56: {
                if (ChatPanel.emojiMode == 0) {
                    return;
                }
                this.selectedEmoji = ChatPanel.emojiSlot / 3 * 27 + ChatPanel.emojiSlot % 3 * 3;
                this.selectedEmoji = this.selectedEmoji + 18 + 1;
                this.onCommand(AppUtils2.labelSelect);
                break;
            }
            case 57: {
                if (ChatPanel.emojiMode == 0) {
                    return;
                }
                this.selectedEmoji = ChatPanel.emojiSlot / 3 * 27 + ChatPanel.emojiSlot % 3 * 3;
                this.selectedEmoji = this.selectedEmoji + 18 + 2;
                this.onCommand(AppUtils2.labelSelect);
                break;
            }
        }
    }
    
    /**
     * Inserts an emoji code as text. When editing, it goes into the TextBox at the caret after the
     * combined length is checked against maxInputLength; otherwise it is appended to the input
     * line, which gets focus. A refused insert queues a SidePanel notice and leaves the text
     * unchanged.
     */
    public void insertEmoji(final String s) {
        if (s != null) {
            if (this.editing) {
                final String string = this.editBox.getString();
                if (s.length() + string.length() > this.maxInputLength) {
                    AppUtils2.enqueueScreen(new SidePanel((byte)1, null, "无法添加,\n添加后信息会超出限定长度!", null, AppUtils2.labelOk, 3000, -7));
                    return;
                }
                final int caretPosition = this.editBox.getCaretPosition();
                // The TextBox is shown again before the insert, bringing the editor back from the
                // picker on the canvas.
                GameScreen2.displayHolder.setCurrent(this.editBox);
                this.editBox.insert(s, caretPosition);
                this.emojiPanelOpen = false;
            }
            else {
                // The picker closes and focus moves to the input line before the checks, so a
                // refused insert still ends on the input line.
                this.emojiPanelOpen = false;
                this.state = 6;
                // Besides the length limit, the insert is refused once the caret drawn by paint is
                // past x 209.
                if (s.length() + this.inputText.length() > this.maxInputLength || this.caretX > 209) {
                    AppUtils2.enqueueScreen(new SidePanel((byte)1, null, "无法添加,\n添加后信息会超出限定长度!", null, AppUtils2.labelOk, 3000, -7));
                    return;
                }
                this.inputText = new java.lang.StringBuffer().append(this.inputText).append(s).toString();
                // inputItem is rebuilt so that paint and the caret use the new text width.
                this.inputItem = new TextItem(this, "", this.inputText, 221, -1, 0, true);
            }
        }
    }
}
