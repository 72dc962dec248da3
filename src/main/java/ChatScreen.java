/*
 * Runs the chat screen. setMode builds the list, soft labels or editor for each mode; drawBody
 * paints the list with a highlighted, horizontally scrolling selected row; handleKey, onTouchTap
 * and onSomething move the selection or act on it. Sending goes through sendText, which may store
 * an edited phrase, hands the text to the panel's screen, appends it to the static chatHistory and
 * switches to screen 105. Because phrases and chatHistory are static, every instance shares edits
 * and history. update must run each tick for the marquee, and it depends on selectedTextWidth,
 * which drawBody sets while painting.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Chat screen with a quick-phrase list (mode 0), a text box for writing or editing (mode 1) and a
 * scrollable history view (mode 3). In score mode 3 with role other than 115, row 0 is the "write
 * new" entry and phrases start at row 1. The score mode is IdleMonitor.state, 3 at a table (its
 * field mode is never set, so read as -1 the list could never send).
 */
public class ChatScreen extends GameScreen2 {

    /**
     * History viewer for mode 3, configured once in the constructor with a box starting just below
     * the 25-pixel header.
     */
    private ChatLog chatLog;
    private TextBox inputBox;
    public byte mode;
    public static String chatHistory = "";
    public static String[] phrases = {"快点！花都谢了", "网络咋那么差啊", "抱歉，离开一会", "很高兴见到各位", "我现在在车上！", 
        "不要吵了各位！", "哇!手气超旺!", "郁闷!手气太差!", "合作愉快！", "你玩得太好了！", "走了，下次再玩", "别走，决战到底！"};
    /**
     * One slot longer than phrases: slot 0 holds the write-new entry, and setMode copies phrases
     * into slots 1 onward.
     */
    private String[] menuItems;
    public byte role;
    private Image chatIcon = null;
    /**
     * Set by setMode to either menuItems or phrases; every selection index refers to this array,
     * with selectedIndex + topIndex as the absolute row.
     */
    public String[] currentItems;
    /**
     * Page-relative row from 0 to pageRows - 1, not an index into currentItems.
     */
    protected int selectedIndex = 0; // 当前选中
    /**
     * Moves only in whole pages of pageRows, so it stays a multiple of pageRows.
     */
    protected int topIndex = 0; // 顶端索引
    private int selectedTextWidth = 0;
    private int textClipWidth = 0;
    /**
     * Zero or negative offset of the selected row's text; reset to 0 whenever the selection
     * changes.
     */
    private int textScrollX = 0;
    private int textAreaWidth;
    private int textBaseline;
    protected int pageRows;
    private int rowHeight;
    private int listTop;
    private int thumbHeight;
    private int thumbTop;
    /**
     * Negative start makes update wait a few ticks before a long selected line starts
     * scrolling; reset to -2 after each full pass.
     */
    private int scrollDelay = -2;
    private int scrollPos;

    public ChatScreen(GameScreen3 game) {
        super(game);
        chatIcon = AppUtils2.loadImage("chat");

        // The icon is subtracted from the width, so a wider icon leaves less room before a phrase
        // must scroll.
        textAreaWidth = 230 - chatIcon.getWidth(); // 文本滚动最大宽度
        // Each row is the CJK glyph size plus 8 pixels of padding plus 2 pixels for the two
        // separator lines drawn at its bottom.
        rowHeight = cjkCharWidth + 8 + 2;
        textBaseline = 3 + textOffset[1];
        listTop = 26;
        // Counts the rows that fit below the header; for example, a 320-pixel screen with
        // rowHeight 22 gives (320 - 26) / 22 = 13.
        pageRows = (AppUtils2.screenHeight - 25 - 1) / rowHeight;
        chatLog = new ChatLog();
        chatLog.configure(new int[]{2, 27, 236, AppUtils2.screenHeight - 4 - 25}, AppUtils2.menuFont.getHeight(), AppUtils2.menuFont, 0xdaeff6);
        menuItems = new String[phrases.length + 1];
        menuItems[0] = "<现写信息>";
        kind = 3;
    }

    /**
     * Every visit starts on the first page in list mode. In state 3 the soft menu offers send,
     * disabled at first because row 0 is selected; change; and history, enabled only when some
     * history exists.
     */
    public void onEnter() {
        selectedIndex = 0;
        topIndex = 0;
        textScrollX = 0;
        setMode((byte) 0);
        if (game.getScore().state == 3) {
            AppUtils2.setMenu(new String[]{"1.发送", "2.更改", "3.历史"}, new boolean[]{false, true, chatHistory.length() > 0}, null, null);
        }
        titleText = "请选聊天内容";
        GameTable.listWidth = 240 - margin * 2;
    }

    public void onExit() {
        System.gc();
    }

    public void onShow() {
    }

    protected void drawBody(Graphics graphics) {
        int visibleRows;

        graphics.setColor(0x103f69);
        graphics.fillRect(0, 0, 240, AppUtils2.screenHeight);
        drawMenuBar(graphics);
        if (mode == 0) {
            String item;

            // The last page may hold fewer than pageRows items; for example, 13 items with
            // pageRows 10 and topIndex 10 draws 3 rows.
            visibleRows = Math.min(pageRows, currentItems.length - topIndex);
            int index = 0;

            graphics.setFont(AppUtils2.menuFont);
            int border = 3;
            int iconSize = chatIcon.getWidth();
            for (int i = 0; i < visibleRows; i++) {
                item = currentItems[i + topIndex];
                // selectedIndex is page-relative, so it is compared with the loop index, not with
                // i + topIndex.
                if (i == selectedIndex) {
                    graphics.setClip(0, listTop + i * rowHeight, 240, rowHeight);
                    // 画渐变背景
                    int barHeight = AppUtils2.drawGradientBar(graphics, (rowHeight - 2) / 2, 0x2cadef, 0x1798ec, 2, listTop + i * rowHeight, 235);

                    graphics.setColor(0x7bd8);
                    graphics.fillRect(2, barHeight, 235, rowHeight / 2);
                    
                    graphics.setColor(0xffffff);
                    // Stored on each paint so that update can compare the clip width with the text
                    // width.
                    textClipWidth = textAreaWidth;
                    // The width is measured with baseFont, though the text is drawn in menuFont;
                    // update uses it to tell whether the line overflows textClipWidth.
                    selectedTextWidth = AppUtils2.baseFont.stringWidth(item);
                    graphics.setClip(border + iconSize + 2, listTop + i * rowHeight, textAreaWidth, rowHeight);
                    // Only the selected row is shifted by textScrollX; the clip set just above
                    // hides text outside the text area.
                    graphics.drawString(item, border + iconSize + 2 + textScrollX, listTop + i * rowHeight + textBaseline, Graphics.TOP | Graphics.LEFT);
                    // 图标
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(chatIcon, border, listTop + i * rowHeight + (rowHeight - 2) / 2, Graphics.LEFT | Graphics.VCENTER);
                } else {
                    graphics.setClip(border + iconSize + 2, listTop + i * rowHeight, textAreaWidth, rowHeight);
                    graphics.setColor(0x86b9e6);
                    graphics.drawString(item, border + iconSize + 2, listTop + i * rowHeight + textBaseline, Graphics.TOP | Graphics.LEFT);
                    
                    graphics.setClip(0, 0, 240, 320);
                }
                // 分隔线
                if (i != selectedIndex) {
                    // Only unselected rows get separators; the highlight fills the selected row
                    // instead.
                    graphics.setColor(0xa3362);
                    graphics.drawLine(border + 4, listTop + ((i + 1) * rowHeight) - 2, 234, listTop + ((i + 1) * rowHeight) - 2);
                    graphics.setColor(0x275884);
                    graphics.drawLine(border + 4, listTop + ((i + 1) * rowHeight) - 1, 234, listTop + ((i + 1) * rowHeight) - 1);
                }

            }
            paintScrollbar(graphics);
        } else if (mode == 3) {
            if (chatLog != null) {
                chatLog.paint(graphics);
            }
        }
    }

    /**
     * Thumb height is the visible share of the track, or the whole track when all items fit. For
     * example, track 294 with pageRows 13 and 26 items gives 13 * 294 / 26 = 147.
     */
    private void paintScrollbar(Graphics graphics) {
        int scrollTrack = AppUtils2.screenHeight - 25 - 1;
        thumbHeight = (pageRows > currentItems.length) ? scrollTrack : (pageRows * scrollTrack / currentItems.length);
        // Row 0 pins the thumb to the top; other rows use index + 1. With the numbers above, row 5
        // gives 26 + 6 * 147 / 26 = 59, and the last row, 25, gives 26 + 26 * 147 / 26 = 173,
        // which is exactly where the track ends.
        if (selectedIndex + topIndex == 0) {
            thumbTop = listTop;
        } else {
            thumbTop = listTop + (selectedIndex + topIndex + 1) * (scrollTrack - thumbHeight) / currentItems.length;
        }
        graphics.setColor(0x3346a);
        graphics.fillRect(240 - margin, listTop, margin, scrollTrack);
        graphics.setColor(0x51affc);

        graphics.fillRect(240 - margin + 1, thumbTop, 2, thumbHeight);
    }

    /**
     * Runs the marquee for a selected line wider than the clip. scrollDelay counts from -2 up to 1
     * over three ticks. The text then moves left by scrollStep per tick, then one pixel per tick.
     * Once it passes clip - width - scrollStep - 20, it jumps back to 0 and the delay is rearmed.
     * For example, with clip 200, width 260 and scrollStep 4, it moves fast down to -79, slowly
     * down to -84, then resets. Returns true while scrolling, and mode 1 never scrolls.
     */
    public boolean update() {
        if (textClipWidth < selectedTextWidth && mode != 1) {
            if (scrollDelay <= 0) {
                scrollDelay++;
            } else if (textScrollX > textClipWidth - selectedTextWidth - scrollStep - 15) {
                textScrollX -= scrollStep;
            } else if (textScrollX > textClipWidth - selectedTextWidth - scrollStep - 20) {
                textScrollX--;
            } else if (textScrollX <= (textClipWidth - selectedTextWidth) - scrollStep - 20) {
                scrollDelay = -2;
                textScrollX = 0;
            }
            return true;
        } else {
            textScrollX = 0;
            return false;
        }
    }

    /**
     * Picks the table-chat label under the same test, state 3 with role other than 115, that makes
     * currentItems the menuItems list.
     */
    private String labelFor(String chatLabel, String defaultLabel) {
        return (game.getScore().state == 3 && role != 115) ? chatLabel : defaultLabel;
    }

    public void reset() {
        setMode((byte) 0);
    }

    /**
     * The history view (mode 3) lists what was sent and received at this table, one
     * "name:text" line each.
     */
    public static void addHistory(String name, String text) {
        chatHistory = new StringBuffer().append(chatHistory).append(name).append(":").append(text).append("\n").toString();
    }

    /**
     * Every mode change drops any open TextBox. Mode 1 returns before repainting because the
     * TextBox replaces the canvas. Mode 3 loads chatLog only when history is non-empty; otherwise
     * the mode still changes but chatLog keeps whatever it last held.
     */
    private void setMode(byte mode) {
        this.mode = mode;
        inputBox = null;
        if (this.mode == 0) {
            if (game.getScore().state == 3) {
                // The copy repeats on each entry to list mode, so phrase edits appear in menuItems
                // shifted down one row.
                for (int i = 0; i < phrases.length; i++) {
                    menuItems[i + 1] = phrases[i];
                }
            }
            currentItems = (game.getScore().state == 3 && role != 115) ? menuItems : phrases;
            updateSendState();
            leftSoftLabel = labelFor(AppUtils2.labelMenu, "更改");
            rightSoftLabel = AppUtils2.labelBack;
        } else {
            if (this.mode == 1) {
                textScrollX = 0;
                // In table chat, row 0 opens an empty box and other rows prefill the selected
                // phrase. Only rows above 0 get the auto-save note in the title. The box holds at
                // most 24 characters.
                inputBox = new TextBox("长度1-24个字" + ((game.getScore().state == 3 && role != 115 && ((selectedIndex + topIndex) > 0)) ? ",发送后自动保存" : ""),
                        (game.getScore().state == 3 && role != 115 && (selectedIndex + topIndex == 0)) ? "" : currentItems[(selectedIndex + topIndex)], 24, 0);
                inputBox.addCommand(new Command(labelFor(AppUtils2.labelSend, AppUtils2.labelOk), Command.OK, 1));
                inputBox.addCommand(new Command(AppUtils2.labelBack, Command.BACK, 1));
                inputBox.setCommandListener(canvas);

                displayHolder.setCurrent(inputBox);

                return;
            } else if (this.mode == 3 && chatHistory.length() > 0) {
                chatLog.setTitledText("聊天历史记录", chatHistory);
                leftSoftLabel = null;
                rightSoftLabel = AppUtils2.labelBack;
            }
        }
        canvas.repaint();
    }

    protected void handleKey(int gameKey, int keyCode) {
        // 历史记录模式下的上下翻动键交给记录框处理
        if ((gameKey == 1 || gameKey == 6 || keyCode == 49 || keyCode == 52 || keyCode == 51 || keyCode == 54) && mode == 3) {
            chatLog.handleKey(gameKey, keyCode);
            if (game.getScore().state == 3) {
                AppUtils2.menuEnabled[0] = (chatLog.getSelectedIndex() != 0);
            }
        } else {
            // At the top of a page, moving up turns to the previous page and selects its last row.
            if (gameKey == 1) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                } else if (topIndex > 0) {
                    topIndex -= pageRows;
                    selectedIndex = pageRows - 1;
                }
                textScrollX = 0;
                updateSendState();

            } else if (gameKey == 6) {
                // Moving down stops on the last real row of a short page; a new page opens only
                // when items remain past the current one.
                int visibleRows = Math.min(currentItems.length - topIndex, pageRows);
                if (selectedIndex < visibleRows - 1) {
                    selectedIndex++;
                } else if (topIndex + pageRows < currentItems.length) {
                    topIndex += pageRows;
                    selectedIndex = 0;
                }
                textScrollX = 0;
                updateSendState();
            } else {
                // Only the select key in list mode on an existing item acts; anything else returns
                // without a repaint.
                if (gameKey != 8 || mode != 0 || selectedIndex + topIndex >= currentItems.length) {
                    return;
                }
                // In state 3, absolute row 0 always opens the editor, whichever list is showing.
                // Other rows go through onSomething as send in table chat, or as change elsewhere.
                if (game.getScore().state == 3 && (selectedIndex + topIndex == 0)) {
                    setMode((byte) 1);
                } else {
                    onSomething(labelFor(AppUtils2.labelSend, "更改"));
                }
            }
        }
        canvas.repaint();
    }

    /**
     * Keeps send disabled while the write-new row is selected.
     */
    private void updateSendState() {
        if (game.getScore().state == 3) {
            AppUtils2.menuEnabled[0] = selectedIndex + topIndex != 0;
        }

    }

    /**
     * Dispatches by string equality on labels, so the AppUtils2 label constants must match what
     * the soft keys and TextBox commands produce.
     */
    public void onSomething(String actionName) {
        if (menuActive && actionName.equals(AppUtils2.labelSelect) && mode == 0) {
            // The selection follows the menu order set in onEnter: 0 is send, 1 is change, 2 is
            // history.
            int value = AppUtils2.getSelection()[0];
            if (value == 0) {
                sendText(currentItems[(selectedIndex + topIndex)]);
            } else if (value == 1) {
                setMode((byte) 1);
            } else if (value == 2) {
                setMode((byte) 3);
            }
        } else if (actionName.equals(AppUtils2.labelSend)) {
            // Blank input is ignored and the TextBox stays open.
            if (mode == 1 && inputBox.getString().trim().length() < 1) {
                return;
            }
            sendText(mode == 1 ? inputBox.getString().trim() : currentItems[(selectedIndex + topIndex)]);
            
        } else if (actionName.equals("更改")) {
            setMode((byte) 1);
        } else if (actionName.equals(AppUtils2.labelOk) && mode == 1) {
            if (inputBox.getString().trim().length() < 1) {
                return;
            }
            // Ok only appears outside table chat, where currentItems is phrases, so the absolute
            // row indexes phrases directly; the untrimmed text is stored.
            phrases[(selectedIndex + topIndex)] = inputBox.getString();
            setMode((byte) 0);
            displayHolder.setCurrent(canvas);
        } else if (actionName.equals(AppUtils2.labelBack)) {
            if (mode == 1) {
                setMode((byte) 0);
                displayHolder.setCurrent(canvas);
            } else if (mode == 0) {
                // Back from the list returns to the screen numbered by role, then clears role so
                // the next visit starts with role 0, and calls saveLines.
                canvas.switchScreen(role, false, true);
                role = 0;
                if (game.getScore().state == 3) {
                    game.getTable().onShow();
                }
                AppUtils2.saveLines();
            } else { // 3
                setMode((byte) 0);
            }
        }
    }

    /**
     * Returns -1 for a miss, -2 or -3 for the scrollbar track above or below the thumb, and
     * otherwise the page-relative row. A tap on the thumb itself gives -1. The thumb math repeats
     * paintScrollbar and also updates its fields.
     */
    private int hitTest(int px, int py) {
        int index = -1;
        if (px > 5 && px < 240) {
            if (px > 228) {
                if (py > 25 && py < AppUtils2.screenHeight) {
                    int scrollTrack = AppUtils2.screenHeight - 25 - 1;
                    thumbHeight = (pageRows > currentItems.length) ? scrollTrack : (pageRows * scrollTrack / currentItems.length);
                    if (selectedIndex + topIndex == 0) {
                        thumbTop = listTop;
                    } else {
                        thumbTop = listTop + (selectedIndex + topIndex + 1) * (scrollTrack - thumbHeight) / currentItems.length;
                    }
                    if (py < thumbTop) {
                        index = -2;
                    } else if (py > thumbTop + thumbHeight) {
                        index = -3;
                    }

                }
            } else if (py > 25 && py < AppUtils2.screenHeight) {
                // Rows are measured from y 25, one pixel above listTop; with rowHeight 22, py 70
                // gives (70 - 25) / 22 = 2. Rows past the last item are filtered out by the
                // caller.
                index = (py - 25) / rowHeight;
            }
        }
        return index;
    }

    protected void onTouchAction(int px, int py) {
        if (mode == 3) {
            chatLog.handleTouch(px, py);
        } else {
            // The row is remembered here so that onTouchTap acts only when press and release land
            // on the same row.
            hoverIndex = hitTest(px, py);
        }
    }
    int hoverIndex;

    protected void onTouchTap(int px, int py) {
        if (mode == 3) {
            int r = chatLog.hitIndex(px, py);
            if (r >= 0) {
                handleKey(8, -999);
            }
        } else {
            int index = hitTest(px, py);
            switch (index) {
                // Tapping the track pages the list just as the arrow keys do at a page boundary.
                case -3: // 滚动条下
                    if (topIndex + pageRows < currentItems.length) {
                        topIndex += pageRows;
                        selectedIndex = 0;
                    }
                    textScrollX = 0;
                    updateSendState();
                    
                    break;
                case -2: // 滚动条上
                    if (topIndex > 0) {
                        topIndex -= pageRows;
                        selectedIndex = pageRows - 1;
                    }
                    textScrollX = 0;
                    updateSendState();
                    
                    break;
                default:
                    // The first tap on a row selects it; a tap on the row already selected acts as
                    // the select key.
                    if (index == hoverIndex && index > -1 && index + topIndex < currentItems.length) {
                        switch (mode) {
                            
                            case 0:
                                if (selectedIndex != hoverIndex) {
                                    selectedIndex = hoverIndex;
                                    textScrollX = 0;
                                    updateSendState();
                                } else {
                                    handleKey(8, -999);
                                }
                                break;
                        }
                    }
                    
                    break;
            }
        }
    }

    protected void onMessageButton(SidePanel src, int button) {
    }

    /**
     * In edit mode, a row above 0 is written back to phrases and saved; in state 3 the index drops
     * by one to skip the write-new entry. The text then goes to the panel's screen for the last
     * style, is logged under the player's nickname, and the canvas moves to screen 105 and
     * re-shows the table.
     */
    private void sendText(String text) {
        if (mode == 1) {
            if ((selectedIndex + topIndex) > 0) {
                phrases[selectedIndex + topIndex - ((game.getScore().state == 3) ? 1 : 0)] = inputBox.getString();
                AppUtils2.saveLines();
            }
            inputBox = null;
        }
        // mode is assigned directly rather than through setMode, so the list is not rebuilt before
        // leaving.
        mode = 0;
        UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).sendText(text);
        addHistory(GameScreen3.config.nickname, text);
        scrollPos = 0;
        canvas.showScreen((byte) 105, false);
        game.getTable().onShow();
        System.gc();
    }
}
