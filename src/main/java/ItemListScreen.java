/*
 * Draws a paged list in one of two modes, chosen by the constructor's mode flag, and turns key,
 * touch and soft-key input into navigation or requests. Selection is page-relative: selectedIndex
 * is a row on the current page, with negative values meaning the header row above the list, and
 * scrollOffset is the item index of the page's first row. Touch taps go through hitTestRow and are
 * replayed as handleKey calls. Confirming a row writes shared GameScreen3 statics, sends a request
 * and sets loading, which blocks input until refresh or the cancel soft key clears it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 列表界面：按 mode 绘制一级或二级列表，
 * 并处理选择、翻页与菜单命令。
 */
public class ItemListScreen extends GameScreen2 {
    
    // --- 状态字段 ---
    protected int selectedIndex = -1;      // 当前选中项
    /**
     * Item index of the first row on the current page; it moves in steps of visibleRows, so its
     * values are multiples of visibleRows.
     */
    protected int scrollOffset = 0;        // 列表滚动偏移
    private boolean isPrimary;         // true=一级列表(界面 102), false=二级列表(界面 103)
    /**
     * textWidth and clipWidth are captured while drawing the selected row and read by
     * updateTextScroll; textScroll shifts only that row's text.
     */
    private int textWidth = 0;             // 选中项文字宽度
    private int clipWidth = 0;             // 文字裁剪区域宽度
    private int textScroll = 0;            // 文字横向滚动偏移
    /**
     * Used as the width of each row's text clip and of the tappable row area in hitTestRow, not as
     * a drawing x.
     */
    private int iconX;
    private int textBaseline;
    /**
     * Item rows per page; the constructor leaves it one below the number of rows that fit, because
     * the first row under the top bar is the header row.
     */
    protected int visibleRows;
    private int rowHeight;
    private int listTop;
    private int listHeight;
    /**
     * thumbHeight and thumbTop are recomputed on each drawScrollbar call, so hitTestRow tests taps
     * against the last drawn thumb.
     */
    private int thumbHeight;
    private int thumbTop;
    private boolean scrollReverse = false;

    /**
     * One colour per pixel line of the upper half of the highlight bar, shared by all instances.
     */
    public static int[] highlightColors;
    public static Image iconImage;
    /**
     * drawScrollbar fills this from items.length on a draw where it is zero and keeps that value
     * afterwards.
     */
    public short itemTotal; // 列表项总数，为 0 时取 items.length
        
    /**
     * An id of -1 suppresses the "(n)" count suffix for that row; for any other id, itemCounts
     * must have an entry at the same index.
     */
    public short[] itemIds;   // 每项对应的ID (用于协议发送)
    public String[] items; // 每项名称
    public int[] itemCounts; // 每项括号内显示的数字
    /**
     * Read only for the secondary list, where the confirmed row's value goes to
     * GameScreen3.cursorCol.
     */
    public short[] itemValues;

    // mode: 0=一级列表, 1=二级列表
    public ItemListScreen(byte mode, GameScreen3 parentState) {
        super(parentState); 
        
        isPrimary = (mode == 0);
        
        // 设定渲染ID (102/103)
        screenId = isPrimary ? (byte) 102 : (byte) 103;
        kind = 1;
        items = new String[0];
        itemIds = new short[0];
        itemValues = new short[0];
        // The icon image is a strip of five equal frames, so a frame is one fifth of its width.
        iconImage = AppUtils2.loadImage("lstm");
        iconX = 230 - (iconImage.getWidth() + 13) / 2;
        // A row must fit the text plus padding and the icon plus 8 pixels, whichever is taller.
        rowHeight = cjkCharWidth + 8 + 2;
        int icoHeight = iconImage.getHeight() + 8;
        if (rowHeight < icoHeight)
            rowHeight = icoHeight;
        // The 28 pixels above the rows are the top bar. Rows per screen are counted, then
        // rowHeight is widened to share out the leftover pixels, e.g. height 320 and rowHeight 30
        // give 292/30 = 9 rows, then 292/9 = 32 pixels each.
        visibleRows = (AppUtils2.screenHeight - 25 - 3) / rowHeight;
        rowHeight = (AppUtils2.screenHeight - 25 - 3) / visibleRows;
        // Vertical text offset that centres a character of cjkCharWidth inside a row, adjusted by
        // textOffset[1].
        textBaseline = (rowHeight - cjkCharWidth) / 2 + textOffset[1];
        highlightColors = AppUtils2.makeGradient(rowHeight / 2 - 1, 0x26a8ed, 0x1798e9);
        // The header row takes the first rowHeight pixels below the bar, so item rows start one
        // row lower and run to one pixel above the screen bottom.
        listTop = 28 + rowHeight;
        listHeight = AppUtils2.screenHeight - listTop - 1;
        menuAllowed = true;
        visibleRows--;
    }

    @Override
    public void onEnter() {
        loading = false; // 允许交互
        // The score reset is keyed by list mode: 0 for the primary list, 1 for the secondary.
        byte modeType = isPrimary ? (byte)0 : (byte)1;
        game.getScore().reset(modeType, 5);
    }
    
    @Override
    public void onExit() {}

    @Override
    public void onShow() {
        // Entry order must match the case numbers in onSomething, which switches on the selected
        // index.
        String[] menuItems = {
              "1.快速开始", 
              "2.我的资料", 
              "3.系统设置", 
              "4.注销登录", 
              "5.帮助", 
              "6.回主菜单"
        };
        boolean[] enabledMap = {true, true, true, true, true, true};
        AppUtils2.setMenu(menuItems, enabledMap, null, null);
    }

    protected void drawBody(Graphics g) {
        drawStripes(g);
        drawMenuBar(g);
        // While loading, the left soft key is hidden and the right one becomes cancel, which
        // onSomething uses to clear loading.
        leftSoftLabel =  loading ? null : AppUtils2.labelMenu;
        rightSoftLabel = loading ? AppUtils2.labelCancel : AppUtils2.labelBack;
        int itemCount;
        int rowIdx;
        int bottom;
        int right;
        int left;
        int itemWidth;
        String s;
        if (items != null) {
            // The last page may hold fewer than visibleRows items.
            itemCount = Math.min(visibleRows, items.length - scrollOffset);
            rowIdx = 0;
            g.setFont(AppUtils2.menuFont);
            left = 6;
            itemWidth = iconImage.getWidth() / 5;
            int height;
            // Any negative selectedIndex highlights the header row at y 28; the bar is a gradient
            // of highlightColors lines over a solid lower fill, framed by lighter and darker edge
            // lines.
            if (selectedIndex < visibleRows && styleVariant == -1) {
                height = selectedIndex < 0 ? 28 : listTop + selectedIndex * rowHeight;
                height--;
                g.setClip(0, height, 240, rowHeight + 5);
                for (int i = 0; i < highlightColors.length; i++) {
                    g.setColor(highlightColors[i]);
                    g.drawLine(4, height + 1 + i, 232, height + 1 + i);
                }
                g.setColor(0x482e5);
                g.fillRect(4, height + highlightColors.length, 229, highlightColors.length + 2);
                g.setColor(0x40c9eb);
                g.drawLine(5, height, 231, height);
                g.drawLine(4, height + 1, 4, height + rowHeight - 2);
                g.drawLine(5, height + rowHeight - 1, 231, height + rowHeight - 1);
                g.drawLine(232, height + 1, 232, height + rowHeight - 2);
                g.setColor(0xa2d4b);
                g.drawLine(5, height + rowHeight, 231, height + rowHeight);
                g.setColor(0xf3e68);
                g.drawLine(5, height + rowHeight + 1, 231, height + rowHeight + 1);
            }
            // Clipping to a one-frame window and shifting the strip left by n frame widths shows
            // frame n. The header uses frame 4, and anchor 6 is LEFT|VCENTER.
            g.setClip(left, 27, itemWidth, rowHeight);
            g.drawImage(iconImage, left - itemWidth * 4, 27 + rowHeight / 2, 6);
            g.setClip(0, 0, 240, 320);
            g.setColor(0xe5c43f);
            // Anchor 20 is TOP|LEFT; the header text sits right of the icon frame.
            g.drawString(startHint, left + itemWidth + 4, 27 + textBaseline, 20);
            g.setColor(selectedIndex < 0 ? 0xffffff : 0x37a5ff);
            // The separator under the header is skipped when the highlight sits on the header or
            // on the first row, unless styleVariant is 0.
            if (styleVariant == 0 || selectedIndex > 0) {
                g.setColor(0xe3e69);
                g.drawLine(8, listTop - 2, 232, listTop - 2);
                g.setColor(0x17568d);
                g.drawLine(8, listTop - 1, 232, listTop - 1);
            }
            for (int i = 0; i < itemCount; i++) {
                int textNum = 0;
                String textLevel = null;
                // The count text's width is taken off the text clip so a long name does not run
                // under the right-aligned "(n)".
                if (itemIds[i + scrollOffset] != -1) {
                    textLevel = "(" + itemCounts[i + scrollOffset] + ")";
                    textNum = AppUtils2.menuFont.stringWidth(textLevel);
                }
                String tempText = items[i + scrollOffset];
                int j = listTop + i * rowHeight;
                // Only the highlighted row scrolls by textScroll and records its widths for
                // updateTextScroll. Frames: selected primary 2, selected secondary 0, unselected
                // primary 3, unselected secondary 1.
                if (i == selectedIndex && styleVariant == -1) {
                    g.setColor(0xffffff);
                    clipWidth = iconX - textNum;
                    textWidth = AppUtils2.baseFont.stringWidth(tempText);
                    g.setClip(left + itemWidth + 2, j, iconX - textNum, rowHeight);
                    g.drawString(tempText, left + itemWidth + 2 + textScroll, j + textBaseline, 20);
                    g.setClip(left, j, itemWidth, rowHeight);
                    g.drawImage(iconImage, left  - (isPrimary ? 2 : 0) * itemWidth, j + (rowHeight - 2) / 2, 6);
                } else {
                    g.setClip(left + itemWidth + 2, j, iconX - textNum, rowHeight);
                    g.setColor(0x5c96c8);
                    g.drawString(tempText, left + itemWidth + 2, j + textBaseline, 20);
                    g.setClip(left , j, itemWidth, rowHeight);
                    g.drawImage(iconImage, left  - (isPrimary ? 3 : 1) * itemWidth, j + (rowHeight - 2) / 2, 6);
                }
                // The clip is reset before the count and arrows, which lie outside the text clip.
                g.setClip(0, 0, 240, 320);
                if (itemIds[i + scrollOffset] != -1)
                    g.drawString(textLevel, 215, j + textBaseline, 24);
                // right holds the top y of the arrow glyph, centred on the row, and bottom its x.
                // The first pass draws two 2-pixel-wide chevrons at x 220 and 225, each 9 pixels
                // tall.
                right = j + rowHeight / 2 - 6;
                bottom = 220;
                g.setColor(i == selectedIndex && styleVariant == -1 ? 0xfff000 : 0xa0ff);
                g.drawLine(bottom, right, bottom + 4, right + 4);
                g.drawLine(bottom + 1, right, bottom + 5, right + 4);
                g.drawLine(bottom + 4, right + 4, bottom, right + 8);
                g.drawLine(bottom + 5, right + 4, bottom + 1, right + 8);
                bottom += 5;
                g.drawLine(bottom, right, bottom + 4, right + 4);
                g.drawLine(bottom + 1, right, bottom + 5, right + 4);
                g.drawLine(bottom + 4, right + 4, bottom, right + 8);
                g.drawLine(bottom + 5, right + 4, bottom + 1, right + 8);
                // A second pass in a darker colour outlines those chevrons, with short caps at the
                // top and bottom.
                g.setColor(i == selectedIndex && styleVariant == -1 ? 0x76bba : 0xe3e69);
                bottom = 219;

                g.drawLine(bottom, right, bottom + 4, right + 4);
                g.drawLine(bottom + 4, right + 4, bottom, right + 8);
                g.drawLine(bottom + 1, right - 1, bottom + 2, right - 1);
                g.drawLine(bottom + 1, right + 9, bottom + 2, right + 9);
                bottom += 3;

                g.drawLine(bottom, right, bottom + 4, right + 4);
                g.drawLine(bottom + 4, right + 4, bottom, right + 8);
                bottom += 2;

                g.drawLine(bottom, right, bottom + 4, right + 4);
                g.drawLine(bottom + 4, right + 4, bottom, right + 8);
                g.drawLine(bottom + 1, right - 1, bottom + 2, right - 1);
                g.drawLine(bottom + 1, right + 9, bottom + 2, right + 9);
                bottom += 3;

                g.drawLine(bottom, right, bottom + 4, right + 4);
                g.drawLine(bottom + 4, right + 4, bottom, right + 8);
                // The rows above and at the highlight skip their bottom separator, since the
                // highlight frame takes its place, unless styleVariant is 0.
                if (styleVariant == 0 || i != selectedIndex && i != selectedIndex - 1) {
                        g.setColor(0xe3e69);
                        g.drawLine(8, j + rowHeight - 2, 232, j + rowHeight - 2);
                        g.setColor(0x17568d);
                        g.drawLine(8, j + rowHeight - 1, 232, j + rowHeight - 1);
                }
            }
        }
        drawScrollbar(g);
        if (hintTicks > 0) {
            drawTip(g);
        } else {
            // With no tip showing, the tip's stored bounds are zeroed.
            spareBounds1[0] = 0;
            spareBounds1[1] = 0;
            spareBounds1[2] = 0;
            spareBounds1[3] = 0;
        }
        if (loading) {
            s = GameScreen3.lastIndex > 0 && isPrimary ? "拉取信息,请稍候..." : "正在进入, 请稍候...";
            drawTitleBox(g, s);
        }
        // The tab bar is drawn last so it lies over the list.
        if (menuOpen)
            drawTabBar(g);
    }

    private void drawScrollbar(Graphics g) {
        if (itemTotal == 0)
            itemTotal = (short) items.length;
        // The thumb is sized by the visible share of items, e.g. 8 rows, 20 items and listHeight
        // 260 give 8*260/20 = 104. The absolute index 9 then puts its top (9+1)*(260-104)/20 = 78
        // pixels below listTop.
        thumbHeight = visibleRows > itemTotal ? listHeight : visibleRows * listHeight / itemTotal;
        if (selectedIndex < 0 || selectedIndex + scrollOffset == 0) {
            thumbTop = listTop;
        } else {
            thumbTop = listTop + ((selectedIndex + scrollOffset + 1) * (listHeight - thumbHeight) / itemTotal);
        }
        // The track lies in the right margin column of width margin.
        int i = 240 - margin + 1;
        g.setColor(0x7243e);
        g.fillRect(i, listTop, margin - 2, listHeight);
        g.setColor(0xa2d4a);
        g.drawLine(i + 1, listTop + 1, i + 1, listTop + listHeight - 2);
        g.setColor(0x0a91d9);
        g.drawLine(i, thumbTop, i, thumbTop + thumbHeight);
        g.setColor(0x7bce);
        g.drawLine(i + 1, thumbTop, i + 1, thumbTop + thumbHeight);
        g.setColor(0x56ab9);
        g.drawLine(i + 2, thumbTop, i + 2, thumbTop + thumbHeight);
        g.setColor(0x3bc0e9);
        g.drawLine(i, thumbTop, i, thumbTop);
        g.setColor(0x2c9aca);
        g.drawLine(i + 1, thumbTop, i + 1, thumbTop);
        g.setColor(0x1f7cb4);
        g.drawLine(i + 2, thumbTop, i + 2, thumbTop);
        g.setColor(0xa3b65);
        g.drawRect(i - 1, thumbTop - 1, margin - 1, thumbHeight + 1);
    }

    protected void handleKey(int state, int keyCode) {
        if (loading) {
            return;
        } else if (state == 1) {
            if (selectedIndex > 0) {
                selectedIndex--;
            } else if (scrollOffset > 0) {
                scrollOffset -= visibleRows;
                selectedIndex = visibleRows - 1;
            } else if (selectedIndex == 0) {
                selectedIndex = -1;
            } else if (styleVariant != 0) {
                styleVariant = 0;
            }
            textScroll = 0;
        } else if (state == 6) {
            // Down from the header lands on row 0. From the last row of a page it moves to row 0
            // of the next page if one exists, e.g. 20 items and 8 rows give pages at offsets 0, 8
            // and 16, the last with 4 rows.
            if (selectedIndex < 0) {
                selectedIndex = 0;
            } else {
                int itemCount = Math.min(items.length - scrollOffset, visibleRows);
                
                // --- 滑动逻辑 ---
                if (selectedIndex < itemCount - 1) {
                    // 当前页内移动
                    selectedIndex++;
                } 
                else if (scrollOffset + visibleRows < items.length) {
                    // 翻页
                    scrollOffset += visibleRows;
                    selectedIndex = 0;
                }
                textScroll = 0;
            }
        } else if (state != 8 || scrollOffset >= 0) {
            // keyCode 42 or state 2 enters the game straight away; touch taps on the header reach
            // here with keyCode 42.
            if (keyCode != 42 && state != 2) {
                // A header selection (-1) still passes the bounds check, since -1 plus the offset
                // is below the length.
                if ((state == 8 || state == 5) && selectedIndex + scrollOffset < itemIds.length) {
                    if (selectedIndex < 0) {
                        enterGame(isPrimary ? (byte)0 : (byte)1);
                    } else if (isPrimary) {
                        // 一级列表：记录选中项 ID 与名称并发送请求
                        if (!checkNetwork((byte)4)) {
                            GameScreen3.selectedIndex = itemIds[selectedIndex + scrollOffset];
                            UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).requestList(GameScreen3.selectedIndex);
                            GameScreen3.label = items[selectedIndex + scrollOffset];
                        }
                    } else if (!checkNetwork((byte)5)) {
                        // 二级列表：记录选中项并请求进入
                        GameScreen3.cursorRow = itemIds[selectedIndex + scrollOffset];
                        GameScreen3.footer = items[selectedIndex + scrollOffset];
                        GameScreen3.cursorCol = itemValues[selectedIndex + scrollOffset];
                        UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).requestEnter(GameScreen3.selectedIndex, GameScreen3.cursorRow, GameScreen3.cursorCol, null, (short)0, (short)6);
                        game.getPainter().resetSelection();
                    }
                    // Set on every confirm, even when checkNetwork stopped the request; input then
                    // waits for refresh or cancel.
                    GameScreen2.loading = true;                    
                } else if (keyCode == 49) {
                    scrollPageUp();
                } else {
                    // Codes other than the page-up and page-down ones return without a repaint.
                    if (keyCode != 52) 
                        return;                
                    scrollPageDown();
                }
            } else {
                enterGame(isPrimary ? (byte)0 : (byte)1);
            }
        } else {
            enterGame(isPrimary ? (byte)0 : (byte)1);
        }
        canvas.repaint();
    }

    public void onSomething(String text) {
        if (loading) {
            // While loading, only the right soft key, which reads cancel then, has an effect: it
            // clears loading.
            if (text.equals(rightSoftLabel)) {
                if (selectedIndex == -1) {
                }
                loading = false;
                canvas.repaint();
            }
            return;
        }
        if (menuActive && text.equals(AppUtils2.labelSelect)) {
            // The index from AppUtils2.getSelection follows the menu order set in onShow.
            UsageStats.record(screenId);
            switch (AppUtils2.getSelection()[0]) {
                case 0:
                    enterGame(isPrimary ? (byte)0 : (byte)1);
                    canvas.repaint();
                    break;
                case 1:
                    // The current screen's kind and stateFlag are saved before the web page opens.
                    BookmarkScreen.savedDisplayId = canvas.getScreen().kind;
                    BookmarkScreen.savedState = stateFlag;
                    openWebPage(2);
                    break;
                case 2:
                    // returnScreen lets the settings screen 115 come back to this list's mode.
                    Config.returnScreen = isPrimary ? (byte)102 : (byte)103;
                    canvas.showScreen((byte)115, true);
                    break;
                 case 3:
                    logout();
                    break;
                case 4:
                    if (isPrimary) {
                        HelpMenuScreen.currentSection = HelpMenuScreen.HELP_ZONES;
                    } else {
                        HelpMenuScreen.currentSection = HelpMenuScreen.HELP_ROOMS;
                    }
                    HelpMenuScreen.pendingState = isPrimary ? (byte)102 : (byte)103;
                    canvas.showScreen((byte)111, true);
                    break;
                case 5:
                    game.getDialog().setScreen((byte)3, 0);
                    canvas.showScreen((byte)108, false);
                    break;
            }
        } else if (text.equals(AppUtils2.labelBack)) {
            // Back from the secondary list sends a leave request and returns to the primary list
            // (102); the primary list goes to screen 108.
            if (!isPrimary) {
                UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).requestLeave();
                canvas.showScreen((byte)102, true);
            } else {
                game.getDialog().setScreen((byte)3, 0);
                canvas.showScreen((byte)108, false);
            }
        }
    }

    /**
     * Sets the cards' cancelled flag, shows screen 100, then zeroes the cards timer and resets all
     * score data.
     */
    private void logout() {
        game.getCards().cancelled = true;
        canvas.showScreen((byte)100, true);
        game.getCards().timer = 0;
        game.getScore().resetAll();
    }

    protected void onMessageButton(SidePanel panel, int state) {
    }
    protected void onTouchAction(int deltaX, int deltaY) {
    }
    protected void onTouchTap(int x, int y) {
        if (loading) {
            return;
        } else {
            // A tap above y 25 that hits no target counts as a tab-bar tap: styleVariant 0 with
            // selectedIndex -2 removes the list highlight.
            int key = hitTestRow(x, y);
            if (key < 0) {
                if (y < 25) {
                    styleVariant = 0;
                    selectedIndex = -2;  // 激活标签栏时清除列表选中效果
                }
                return;
            }
        
            // 激活选中效果
            if (styleVariant == 0) {
                styleVariant = -1;
            }

            switch (key) {
                case 91:
                    // State -999 matches no move branch, so only keyCode decides: 49 pages up and
                    // 52 pages down.
                    handleKey(-999, 49);
                    break;
                case 94:
                    handleKey(-999, 52);
                    break;
                case 101:
                    // The first header tap selects the header; a second tap enters the game
                    // through keyCode 42.
                    if (selectedIndex != -1) {
                        selectedIndex = -1;
                    } else {
                        handleKey(-999, 42);
                    }
                    break;
                case 102:
                    handleKey(-999, 35);
                    break;
                default:
                    // Tapping the selected row confirms it as state 8; tapping another row only
                    // selects it.
                    if (key == selectedIndex) {
                        handleKey(8, -999);
                    } else {
                        selectedIndex = key;
                    }
                    break;
            }
        }
    }

    /**
     * Returns a row on the current page, 91 or 94 for the scrollbar track above or below the
     * thumb, 101 for the header strip, or -1 otherwise. With listTop 60 and rowHeight 32, y 130
     * gives (130-60)/32 = 2.
     */
    public int hitTestRow(int x, int y) {
        int key = -1;
        int left = 3;
        int itemCount = Math.min(visibleRows, items.length - scrollOffset);
        if (x > left && x < left + iconX && y > listTop && y < listTop + itemCount * rowHeight) {
            key = (y - listTop) / rowHeight;
        } else if (x >= 235 && x <= 240) {
            if (y >= listTop && y < thumbTop) {
                key = 91;
            } else if (y > thumbTop + thumbHeight && y < listHeight + listTop) {
                key = 94;
            }
        } else if (x > 0 && x < 240 && y > 26 && y < 25 + rowHeight) {
            key = 101;
        }
        return key;
    }

    private void scrollPageDown() {
        // 还有下一页时才翻页
        if (scrollOffset + visibleRows < items.length) {
            scrollOffset += visibleRows;
            selectedIndex = 0;
        }
        textScroll = 0;
    }
    /**
     * Offsets are multiples of visibleRows, so only the first page, offset 0, fails the test;
     * otherwise the selection lands on row 0 of the previous page.
     */
    private void scrollPageUp() {
        if (scrollOffset + 1 < visibleRows) {
            return;
        }
        scrollOffset -= visibleRows;
        selectedIndex = 0;
        textScroll = 0;
    }

    /**
     * Back to the header on the first page.
     */
    public void reset() {
        selectedIndex = -1;
        scrollOffset = 0;
        textScroll = 0;
    }

    // A reply arrived: the wait box goes and the list is drawn again.
    public void refresh() {
        loading = false;
        canvas.repaint();
    }

    /**
     * Returns false when the selected text fits its clip. Otherwise textScroll moves by
     * scrollStep/2 per call, bouncing between clipWidth - textWidth and 0: with clipWidth 100 and
     * textWidth 140 it moves down to -40, then back up to 0.
     */
    protected boolean updateTextScroll() {
        if (clipWidth >= textWidth) {
            textScroll = 0;
            return false;
        }
        if (textScroll <= clipWidth - textWidth) {
            scrollReverse = true;
        }
        if (textScroll >= 0) {
            scrollReverse = false;
        }
        if (scrollReverse) {
            textScroll += scrollStep / 2;
        } else {
            textScroll -= scrollStep / 2;
        }
        return true;
    }

}
