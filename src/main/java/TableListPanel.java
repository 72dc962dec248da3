/*
 * Shows a room's tables as a paged grid of two columns by three rows, drawing each table's seated
 * heads, open-seat markers, a full badge and a two-digit number, plus a header row and a scroll
 * bar. Keys and taps move selectedIndex among slots 0-5 and the header row (-1). Crossing a page
 * edge calls requestPage, which sets requestedPage and asks for six tables, and input stays
 * blocked until currentPage equals requestedPage again. setTables supplies each page's MatchSlots
 * array. While game.getPlayers().ready is set, a player panel takes over painting and most input,
 * and several onSomething menu branches change meaning.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TableListPanel
    extends GameScreen2 {
  /**
   * Compared against one-based table numbers and against (page + 1) * 6, so it holds the room's
   * total table count; drawScrollBar fills it from tables.length when it is zero.
   */
  public short pageCount = 0;
  /**
   * Tables of the current page, slot i at column i % columns and row i / columns; drawBody skips
   * the tables and the scroll bar while this is null.
   */
  private MatchSlots tables[];
  /**
   * currentPage is the page shown and requestedPage the page asked for; while they differ, keys
   * and taps are ignored and the table-fetch title is drawn.
   */
  public short currentPage = 0;
  public short requestedPage = 0;
  private int columns;
  /**
   * Slot 0-5 on the page, -1 when the header row is focused, -2 after a tap above y 25.
   */
  public int selectedIndex = 0;
  /**
   * Slot to select once the requested page is shown, set by row or slot moves that cross a page;
   * -1 after a reset or a plain page jump.
   */
  public int pendingSelect;
  private Image tableImage;
  private Image npIcon;
  private Image tabIcon;
  /**
   * Raised by drawTables only when the selected table has rankCount entries of rank 4 or 5;
   * openTable reads the value left by the last paint to pick its full-table dialog.
   */
  private boolean gameStarted;
  /**
   * Per-seat head offsets inside a table cell, filled in the constructor; seat 2's x also anchors
   * the highlight box.
   */
  private int[] seatX = new int[4];
  private int[] seatY = new int[4];
  /**
   * Slot i's table image goes at gridLeft + (i % columns) * cellWidth, gridTop + (i / columns) *
   * cellHeight, so slot 3 lands at (150, 142).
   */
  private int gridLeft = 35;
  private int gridTop = 63;
  private int cellWidth = 115;
  private int cellHeight = 79;
  private int boxWidth = 114;
  /**
   * Set in onEnter to cellHeight - 4, which is 75; it stays zero until the first onEnter.
   */
  private int boxHeight;
  private int tableImageWidth;
  private int tableImageHeight;
  /**
   * Raised by requestPage when the page asked for is the one already shown, and cleared on enter
   * and exit.
   */
  public boolean refreshPending = false;
  private int listTop;

  /**
   * Track length and thumb geometry from the last drawScrollBar; hitTestTable reuses the thumb
   * values, so scroll-bar taps depend on a prior paint.
   */
  private int scrollLength;

  protected int scrollThumbHeight;
  protected int scrollThumbTop;

  /**
   * Loads the three images and caches the table image size before anything draws. listTop becomes
   * 56, and two columns give three rows for the six slots, which matches the page size requested
   * in requestPage.
   */
  public TableListPanel(GameScreen3 game) {
    super(game);
    screenId = 104;
    tableImage = AppUtils2.loadImage("tb");
    tableImageWidth = tableImage.getWidth();
    npIcon = AppUtils2.loadImage("np");
    tabIcon = AppUtils2.loadImage("tab2");
    tableImageHeight = tableImage.getHeight();
    seatX[0] = 80;
    seatX[1] = 46;
    seatX[2] = 12;
    seatX[3] = seatX[1];
    seatY[0] = 63;
    seatY[1] = 97;
    seatY[3] = 63;
    seatY[2] = seatY[0];
    listTop = 65 - 9;
    columns = 2;
    resetSelection();
    kind = 1;
    menuAllowed = true;
  }

  public void onEnter() {
    boxHeight = cellHeight - 4;
    // Puts the score object into state 2; handleKey repeats this same reset whenever that state is
    // no longer 2.
    game.getScore().reset( (byte) 2, 5);
    // The player panel always starts closed, so drawBody shows the grid and onShow installs the
    // table menu.
    game.getPlayers().ready = false;
    menuCursor = 0;

    refreshPending = false;
  }

  public void onExit() {
    AppUtils2.headerGradient = null;
    refreshPending = false;
  }

  public void onShow() {
    // With the panel closed this installs the eight-item menu with every entry enabled; with it
    // open it only raises menuRequested.
    if (!game.getPlayers().ready) {
      AppUtils2.setMenu(new String[] {
          "1.坐下", "2.快速开始", "3.查看信息", "4.我的资料", "5.系统设置", "6.注销登录", "7.帮助", "8.回主菜单"}, new boolean[] {
                 true, true, true, true, true, true, true, true}, (String[][]) null, (boolean[][]) null);
    }
    else {
      game.getPlayers().menuRequested = true;
    }
  }

  protected void drawBody(Graphics graphics) {
    drawStripes(graphics);
    graphics.setFont(AppUtils2.menuFont);
    // iconImage is a strip of five equal frames; with a width of 100, each frame is 20 wide.
    int cellW = ItemListScreen.iconImage.getWidth() / 5;
    int length = ItemListScreen.highlightColors.length;

    // The raised header highlight needs both a focused header (selectedIndex below 0) and
    // styleVariant -1, the same pair drawTables uses for slot highlights.
    if (selectedIndex < 0 && styleVariant == -1) {
      int top = 27;
      for (int row = 0; row < length; row++) {
        graphics.setColor(ItemListScreen.highlightColors[row]);
        graphics.drawLine(4, top + 1 + row, 232, top + 1 + row);
      }

      int pad = 2;

      graphics.setColor(295653);
      graphics.fillRect(4, top + length, 229, length + pad);

      graphics.setColor(4245995);
      graphics.drawLine(4 + 1, top, 232 - 1, top);

      graphics.drawLine(4, top + 1, 4, top + 25 + 2);

      graphics.drawLine(4 + 1, top + 25 + 3, 232 - 1, top + 25 + 3);

      graphics.drawLine(232, top + 1, 232, top + 25 + 2);

      graphics.setColor(666955);
      graphics.drawLine(4 + 1, top + 25 + 4, 232 - 1, top + 25 + 4);

      graphics.setColor(999016);
      graphics.drawLine(4 + 1, top + 25 + 5, 232 - 1, top + 25 + 5);
    }

    // Clipping to one frame at x 8 and drawing the strip 4 * cellW further left shows only the
    // fifth frame. With cellW 20 the strip starts at -72, so pixels 80-100 fall in the clip; the
    // anchor centres it vertically on listTop - length.
    graphics.setClip(8, 27, cellW, ItemListScreen.iconImage.getHeight() + 9);
    graphics.drawImage(ItemListScreen.iconImage, 8 - 4 * cellW,
                       listTop - length,
                       4 | 2);
    // Restores the full 240 by 320 clip so later drawing is not cut to the icon frame.
    graphics.setClip(0, 0, 240, 320);
    graphics.setColor(15057983);
    graphics.drawString(startHint, 8 + cellW + 4, listTop - length - cjkCharWidth / 2,
                        20);
    graphics.setColor(selectedIndex < 0 ? 16777215 : 3646975);
    if (styleVariant == 0 || selectedIndex >= 0) {
      graphics.setColor(733781);
      graphics.drawLine(8, listTop - 2, 232, listTop - 2);
      graphics.setColor(1529485);
      graphics.drawLine(8, listTop - 1, 232, listTop - 1);
    }

    // Separators under the first and second table rows: with listTop 56 and cellHeight 79 they
    // fall at y 133-134 and 212-213.
    graphics.setColor(933481);
    graphics.drawLine(8, listTop + cellHeight - 2, 232, listTop + cellHeight - 2);
    graphics.drawLine(8, listTop + 2 * cellHeight - 2, 232,
                      listTop + 2 * cellHeight - 2);
    graphics.setColor(1595535);
    graphics.drawLine(8, listTop + cellHeight - 1, 232, listTop + cellHeight - 1);
    graphics.drawLine(8, listTop + 2 * cellHeight - 1, 232,
                      listTop + 2 * cellHeight - 1);

    if (tables != null) {
      drawTables(graphics);
      drawScrollBar(graphics);
    }

    if (hintTicks > 0) {
      drawTip(graphics);
    }
    else {
      spareBounds1[0] = 0;
      spareBounds1[1] = 0;
      spareBounds1[2] = 0;
      spareBounds1[3] = 0;
    }

    drawMenuBar(graphics);
    graphics.setColor(16489);
    // An open player panel paints over the grid; otherwise the right soft key shows Cancel while
    // loading, which onSomething treats as the way to stop loading.
    if (game.getPlayers().ready) {
      game.getPlayers().paint(graphics);
    }
    else {
      leftSoftLabel = AppUtils2.labelMenu;
      rightSoftLabel = loading ? AppUtils2.labelCancel : AppUtils2.labelBack;
    }

    // The seat-wait title needs a settled page, a closed panel and retryCount 0, which openTable
    // sets; any other loading, or a page still pending, shows the table-fetch title instead.
    if (loading && !game.getPlayers().ready && currentPage == requestedPage &&
        GameTable.retryCount == 0) {
      drawTitleBox(graphics, "正在坐下,请稍候...");
    }
    else if (currentPage != requestedPage || loading) {
      drawTitleBox(graphics, "拉取桌子信息,请稍候...");
    }

    if (menuOpen) {
      drawTabBar(graphics);
    }
  }

  public void drawTables(Graphics graphics) {
    // Recomputed from scratch on every paint.
    gameStarted = false;
    int i = 0;

    try {
      for (; i < 6; i++) {
        // Table numbers are one-based, and extentY % 100 of the first table gives the page's
        // starting offset, so 106 yields numbers 7 to 12; a number past pageCount ends the loop.
        int number = tables[0].extentY % 100 + 1 + i;
        if (number > pageCount) {
          return;
        }
        int i2 = 0;
        int i3 = 0;
        // With the current seat offsets both y formulas give 57 + row * 79, so slot 3's box starts
        // at (122, 136).
        int x = seatX[2] + i % columns * cellWidth - 5;
        int y = GameScreen3.rankCount == 3 ?
            seatY[0] + i / columns * cellHeight - 6 :
            (seatY[3] - 2 + i / columns * cellHeight) - 4;

        if (selectedIndex == i && styleVariant == -1) {
          // Draws dotted double rounded outlines while menuActive and a filled button otherwise,
          // then sets the stroke back to solid.
          if (menuActive) {
            graphics.setStrokeStyle(1);
            graphics.setColor(867430);
            graphics.drawRoundRect(x + 1, y, boxWidth, boxHeight, 7, 7);
            graphics.setColor(355261);
            graphics.drawRoundRect(x, y - 1, boxWidth, boxHeight, 7, 7);
            graphics.setStrokeStyle(0);
          }
          else {
            AppUtils2.drawButton(graphics, x, y, boxWidth, boxHeight, 1066353, 515575,
                          5552892, 1084652, 295654, 230376);
          }
        }

        graphics.drawImage(tableImage,
                           gridLeft + i % columns * cellWidth,
                           gridTop + i / columns * cellHeight, 0);

        byte count = 0;
        Object PlayerInfo = null;
        // Records which of the four seats have no entry, by seat number before any rotation below.
        boolean[] seatOpen = new boolean[] {
            true, true, true, true};

        for (int slot = 0; slot < tables[i].items.size(); slot++) {
          PlayerEntry entry = (PlayerEntry) tables[i].items.elementAt(slot);
          if (entry != null) {
            int seat = entry.seat;

            seatOpen[seat] = false;
            // count holds the entries of rank 4 or 5; reaching rankCount raises gameStarted on the
            // selected slot and draws the full badge on any slot.
            if (entry.rank == 4 || entry.rank == 5) {
              count++;
            }

            if (selectedIndex == i && count == GameScreen3.rankCount) {
              gameStarted = true;
            }

            // Styles 3 and 4 shift only the drawing position by one seat: seat 0 draws at position
            // 3, seat 1 at position 0.
            if (UiConfig.lastStyle == 3 || UiConfig.lastStyle == 4) {
              seat = (seat + 3) % 4;
            }

            if (seat >= 0) {
              int col = seat;
              // Two-player tables use only positions 0 and 2, so any seat other than 0 draws at 2.
              if (GameScreen3.rankCount == 2) {
                col = col == 0 ? 0 : 2;
              }
              // Levels of 105 and above fall back to head 0.
              drawHead(entry.level < 105 ? (int) entry.level : 0,
                         seatX[col] + i % columns * cellWidth,
                         seatY[col] + cellHeight * (i / columns), graphics);

              // Rank 3 adds hdImage near the table centre, nudged by drawing position.
              if (entry.rank == 3) {
                graphics.drawImage(GameHallScreen.hdImage,
                                   gridLeft + i % columns * cellWidth +
                                   tableImageWidth / 2 +
                                   (col == 0 ? 6 : col == 2 ? -17 : -6),
                                   gridTop + i / columns * cellHeight +
                                   tableImageHeight / 2 +
                                   (col == 3 ? -13 : col == 1 ? -4 : -15),
                                   20);
              }
            }
          }
        }

        // Open-seat icons appear only while the table holds fewer entries than rankCount. Seat 0
        // sits top-left at the image's right edge, seat 1 top-centred below it, seat 2 top-right
        // at its left edge, and seat 3 bottom-centred above it; seat 1 is skipped at two players,
        // and seat 3 is shown only at four.
        if (tables[i].items.size() < GameScreen3.rankCount) {
          if (seatOpen[0]) {
            graphics.drawImage(this.npIcon,
                               gridLeft + i % columns * cellWidth +
                               tableImageWidth,
                               gridTop + i / columns * cellHeight, 20);
          }

          if (seatOpen[1] && GameScreen3.rankCount != 2) {
            graphics.drawImage(this.npIcon,
                               gridLeft + i % columns * cellWidth +
                               tableImageWidth / 2,
                               gridTop + i / columns * cellHeight +
                               tableImageHeight,
                               17);
          }

          if (seatOpen[2]) {
            graphics.drawImage(this.npIcon,
                               gridLeft + i % columns * cellWidth,
                               gridTop + i / columns * cellHeight, 16 | 8);
          }

          if (seatOpen[3] && GameScreen3.rankCount == 4) {
            graphics.drawImage(this.npIcon,
                               gridLeft + i % columns * cellWidth +
                               tableImageWidth / 2,
                               gridTop + i / columns * cellHeight, 32 | 1);
          }
        }

        if (count == GameScreen3.rankCount) {
          graphics.drawImage(tabIcon,
                             gridLeft + i % columns * cellWidth +
                             tableImageWidth / 2 + 1,
                             gridTop + i / columns * cellHeight +
                             tableImageHeight / 2 - 3,
                             1 | 2);
        }

        graphics.setColor( (selectedIndex == i && styleVariant == -1) ? 16777215 :
                          8303843);
        // Numbers below 10 get a leading zero, so 7 becomes 07, anchored bottom-right inside the
        // box.
        graphics.drawString( (number > 9 ? "" : "0") + Integer.toString(number),
                            x + boxWidth - 6, y + boxHeight - 4,
                            32 | 8);
      }
    }
    catch (Exception ex) {
      // Any exception ends this frame's table drawing early; the slots already drawn stay on
      // screen.
      return;
    }
  }

  private void drawScrollBar(Graphics graphics) {

    // A zero pageCount falls back to the number of tables received.
    if (pageCount == 0) {
      pageCount = (short) tables.length;
    }

    scrollLength = AppUtils2.screenHeight - listTop;
    // A room of fewer than six tables (or none) still counts as one page of six rows, so the thumb
    // fills the track and the page divisor is 1.
    int rows = Math.max(pageCount, 6);
    // Thumb height is six rows' share of the track; with scrollLength 264 and pageCount 24 it is
    // 66.
    scrollThumbHeight = 6 * scrollLength / rows;
    // The thumb moves one page share per page, plus one row share per slot after the first. With
    // scrollLength 264 and pageCount 24 the free track is 198; on page 1, slot 0 gives 198 * 1 / 4
    // = 49, and slot 2 adds 3 * 198 / 24 = 24 for 73. Slot -1 gives the same as slot 0.
    if (selectedIndex == 0) {
      scrollThumbTop = (scrollLength - scrollThumbHeight) *
          currentPage / (rows / 6);
    }
    else {
      scrollThumbTop = (selectedIndex + 1) *
          (scrollLength - scrollThumbHeight) / rows +
          (scrollLength - scrollThumbHeight) *
          currentPage / (rows / 6);
    }

    // Clamps the thumb to the end of the track before shifting it down by listTop.
    if (scrollThumbTop >= scrollLength - scrollThumbHeight) {
      scrollThumbTop = (scrollLength - scrollThumbHeight);
    }

    scrollThumbTop += listTop;

    // The bar fills the right margin of the 240-pixel-wide screen.
    int x = 240 - margin + 1;

    graphics.setColor(468030);
    graphics.fillRect(x, listTop, margin - 2, scrollLength);

    graphics.setColor(666954);
    graphics.drawLine(x + 1, listTop + 1, x + 1, listTop + scrollLength - 2);

    graphics.setColor(692697);
    graphics.drawLine(x, scrollThumbTop, x, scrollThumbTop + scrollThumbHeight);

    graphics.setColor(31694);
    graphics.drawLine(x + 1, scrollThumbTop, x + 1,
                      scrollThumbTop + scrollThumbHeight);
    graphics.setColor(355001);
    graphics.drawLine(x + 2, scrollThumbTop, x + 2,
                      scrollThumbTop + scrollThumbHeight);

    graphics.setColor(3916009);
    graphics.drawLine(x, scrollThumbTop, x, scrollThumbTop);

    graphics.setColor(2923210);
    graphics.drawLine(x + 1, scrollThumbTop, x + 1, scrollThumbTop);

    graphics.setColor(2063540);
    graphics.drawLine(x + 2, scrollThumbTop, x + 2, scrollThumbTop);

    graphics.setColor(670565);
    graphics.drawRect(x - 1, scrollThumbTop - 1, margin - 1,
                      scrollThumbHeight + 1);
  }

  public void resetSelection() {
    currentPage = 0;
    selectedIndex = 0;
    requestedPage = 0;
    pendingSelect = -1;
  }

  protected void handleKey(int keyCode, int keyAction) {
    // Input is dropped while loading or while a page is pending. With the panel open, only codes
    // 1, 6, 2 and 5 are forwarded; otherwise those codes move by row or by slot across pages, code
    // 8 opens the selected table, and other codes act on keyAction.
    if (loading || currentPage != requestedPage) {
      return;
    }

    if (game.getScore().state != 2) {
      game.getScore().reset( (byte) 2, 5);
    }

    if (game.getPlayers().ready) {
      if (keyCode == 1 || keyCode == 6 || keyCode == 2 || keyCode == 5) {
        game.getPlayers().onKey(keyCode);
      }
    }
    else if (keyCode == 1) {
      // Code 1 moves up one row. From the top row on a later page, it requests the previous page
      // and keeps the column in its bottom row, so slot 1 becomes pending slot 5; on page 0 the
      // top row moves to the header.
      if (selectedIndex > columns - 1) {
        selectedIndex -= columns;
      }
      else if (currentPage > 0) {
        requestedPage = (short) (currentPage - 1);
        requestPage();
        pendingSelect = 6 - columns + selectedIndex;
      }
      else if (selectedIndex < 2 && selectedIndex > -1) {
        selectedIndex = -1;
      }
      else if (styleVariant != 0) {
        styleVariant = 0;
      }
    }
    else if (keyCode == 6) {
      if (selectedIndex < 0) {
        selectedIndex = 0;
      }
      else if (selectedIndex < 6 - columns &&
               selectedIndex + columns + currentPage * 6 < pageCount) {
        selectedIndex += columns;
      }
      else if (pageCount > (currentPage + 1) * 6) {
        requestedPage = (short) (currentPage + 1);
        requestPage();
        pendingSelect = selectedIndex % columns;
        if (requestedPage * 6 + pendingSelect + 1 > pageCount) {
          pendingSelect = 0;
        }
      }
    }
    else if (keyCode == 2) {
      // Code 2 steps back one slot, wrapping to slot 5 of the previous page; from slot 0 of page 0
      // it moves to the header.
      if (selectedIndex > 0) {
        selectedIndex--;
      }
      else if (currentPage > 0) {
        requestedPage = (short) (currentPage - 1);
        requestPage();
        pendingSelect = 5;
      }

      else if (selectedIndex == 0) {
        selectedIndex = -1;
      }
    }
    else if (keyCode == 5) {
      // Code 5 steps forward while the next table exists; otherwise it requests slot 0 of the next
      // page if one remains.
      if (selectedIndex < 0) {
        selectedIndex = 0;
      }
      else if (selectedIndex < 5 && selectedIndex + 1 + currentPage * 6 < pageCount) {
        selectedIndex++;
      }
      else if (pageCount > (currentPage + 1) * 6) {

        requestedPage = (short) (currentPage + 1);
        requestPage();
        pendingSelect = 0;
      }
    }
    else if (keyCode == 8) {
      openTable();
    }
    else {
      // keyAction 42 enters the game and 49 and 52 flip pages; any other value returns without
      // repainting.
      if (keyAction == 42) {
        enterGame(game.getScore().state);
      }
      else if (keyAction == 49) {
        previousPage();
      }
      else if (keyAction == 52) {
        nextPage();
      }
      else {
        return;
      }
    }

    canvas.repaint();
  }

  public void onSomething(String label) {
    // While loading, every label is consumed, and only Cancel clears loading.
    if (loading) {
      if (label.equals(AppUtils2.labelCancel)) {
        loading = false;
      }
      return;
    }

    if (menuActive && label.equals(AppUtils2.labelSelect)) {
      UsageStats.record(screenId);
      // Entries 0 and 2 make the same isFriend check and addFriend call while the panel is open;
      // with it closed, 0 opens the table and 2 shows the panel.
      switch (AppUtils2.getSelection()[0]) {
        case 0:
          if (game.getPlayers().ready) {
            // Ends with a notice when not logged in, or when isFriend already holds for
            // selectedId.
            if (!game.getScore().loggedIn) {
              AppUtils2.enqueueScreen(new SidePanel( (byte) 1, "提示",
                  "添加QQ好友失败，请先登录QQ.", null, AppUtils2.labelOk, 6000, -7));
            }
            else if (game.getMapView().isFriend( (long) game.getPlayers().selectedId)) {
              AppUtils2.enqueueScreen(new SidePanel( (byte) 1, "提示",
                  "添加QQ好友失败，对方已经是你的QQ好友.", null,
                  AppUtils2.labelOk, 6000, -7));
            }
            else {
              game.getMapView().addFriend(game.getCommandListener(),
                                    game.getPlayers().selectedId);
            }
          }
          else {
            openTable();
          }
          break;
        case 1:
          if (game.getPlayers().ready) {
            // Acts only when menu item 1 reads 2.旁观, then takes the same steps as the 旁观 label
            // branch at the end.
            if ( (AppUtils2.menuItems[1]).equals("2.旁观")) {
              game.getTable().playerTable = tables[selectedIndex];
              GameTable.gameMode = 2;
              GameTable.lastStatus = -1;
              loading = true;
              game.getPlayers().submit();
            }
          }
          else {
            enterGame(game.getScore().state);
            canvas.repaint();
          }
          break;
        case 2:
          if (game.getPlayers().ready) {
            if (!game.getScore().loggedIn) {
              AppUtils2.enqueueScreen(new SidePanel( (byte) 1, "提示",
                  "添加QQ好友失败，请先登录QQ.", null, AppUtils2.labelOk, 6000, -7));
            }
            else if (game.getMapView().isFriend( (long) game.getPlayers().selectedId)) {
              AppUtils2.enqueueScreen(new SidePanel( (byte) 1, "提示",
                  "添加QQ好友失败，对方已经是你的QQ好友.", null,
                  AppUtils2.labelOk, 6000, -7));
            }
            else {
              game.getMapView().addFriend(game.getCommandListener(),
                                    game.getPlayers().selectedId);
            }
          }
          else {
            // Opens the player panel for the selected table and keeps its extentY in lastRow;
            // onMessageButton repeats these steps.
            GameScreen3.lastRow = tables[selectedIndex].extentY;
            game.getPlayers().onShow(tables[selectedIndex]);
            game.getPlayers().ready = true;
            game.getPlayers().setKickMode(false);
            canvas.repaint();
          }
          break;
        case 3:
          BookmarkScreen.savedDisplayId = canvas.getScreen().kind;
          BookmarkScreen.savedState = stateFlag;
          openWebPage(2);
          break;
        case 4:
          // Sets returnScreen to this screen's own id, 104, before switching to screen 115.
          Config.returnScreen = 104;
          canvas.showScreen( (byte) 115, true);
          break;
        case 5:
          enterQuickStart();
          break;
        case 6:
          HelpMenuScreen.currentSection = HelpMenuScreen.HELP_TABLES;
          HelpMenuScreen.pendingState = 104;
          canvas.showScreen( (byte) 111, true);
          break;
        case 7:
          game.getDialog().setScreen( (byte) 3, 0);
          canvas.showScreen( (byte) 108, false);
          break;
      }
    }
    else if (label.equals(AppUtils2.labelBack)) {
      // With the panel closed, Back clears the selection, leaves the room at the current cursor
      // and shows screen 103; with it open, it only closes the panel and reinstalls the menu
      // through onShow.
      if (!game.getPlayers().ready) {
        resetSelection();
        UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).leaveRoom(
            GameScreen3.cursorCol, GameScreen3.cursorRow);
        canvas.showScreen( (byte) 103, true);
      }
      else {
        game.getPlayers().ready = false;
        onShow();
        canvas.repaint();
        System.gc();
      }
    }
    else if (label.equals("旁观") && game.getPlayers().ready) {
      game.getTable().playerTable = tables[selectedIndex];
      GameTable.gameMode = 2;
      GameTable.lastStatus = -1;
      loading = true;
      game.getPlayers().submit();
    }
  }

  private void enterQuickStart() {
    game.getCards().cancelled = true;
    canvas.showScreen( (byte) 100, true);
    game.getCards().timer = 0;
    game.getScore().resetAll();
  }

  /**
   * Ignored while loading, and forwarded only while the player panel is open.
   */
  public void handleKeyEvent(int keyCode, int input) {
    if (loading) {
      return;
    }
    if (game.getPlayers().ready) {
      game.getPlayers().onKeyEvent(keyCode, input);
    }
  }

  protected void onTouchAction(int x, int y) {
    if (game.getPlayers().ready) {
      game.getPlayers().onDrag(x, y);
    }
  }

  protected void onTouchTap(int x, int y) {
    // Taps are dropped while loading or while a page is pending, and go to the player panel while
    // it is open.
    if (loading || currentPage != requestedPage) {
      return;
    }
    if (game.getPlayers().ready) {
      game.getPlayers().onPress(x, y);
    }
    else {
      int index = hitTestTable(x, y);

      // A miss above y 25 sets selectedIndex -2 and styleVariant 0, so neither the header nor a
      // slot is highlighted; other misses do nothing.
      if (index < 0) {
        if (y < 25) {
          selectedIndex = -2;
          styleVariant = 0;
        }
        return;
      }
      // A hit sets styleVariant -1, which turns on the highlights drawn by drawBody and
      // drawTables.
      if (styleVariant == 0) {
        styleVariant = -1;
      }
      // Results of 90 and up are never selected; a first tap selects a slot, and tapping the
      // selected slot again opens it through key code 8.
      if (index != selectedIndex && index < 90) {
        selectedIndex = index;
      }
      else if (selectedIndex == index) {
        handleKey(8, -999);
      }

      if (index == 91) {
        handleKey( -999, 49);
      }
      else if (index == 94) {
        handleKey( -999, 52);
      }
      else if (index == 101) {
        // The first header tap only focuses the header; the next one enters the game through
        // keyAction 42.
        if (selectedIndex != -1) {
          selectedIndex = -1;
        }
        else {
          handleKey( -999, 42);
        }
      }
      else if (index == 103) {
        handleKey( -999, 35);
      }
      else {
        return;
      }
      canvas.repaint();
    }
  }

  // Returns a table slot 0-5, 91/94 for the scroll bar above/below the thumb,
  // 101 for the header row, or -1.
  public int hitTestTable(int x, int y) {
    // Reads tables[0], so tables must be set and non-empty before any tap reaches here.
    int found = -1;
    int i = 0;
    for (; i < 6; i++) {
      int number = tables[0].extentY % 100 + 1 + i;

      if (number > pageCount) {
        break;
      }

      // Each table's hit box is 92 by 75 and starts 20 left of and 5 above its image, so slot 3
      // covers x 130-222, y 137-212.
      int hitWidth = 20 + 72;
      int hitHeight = 5 + 70;
      int hitX = gridLeft - 20 + i % columns * cellWidth;
      int hitY = gridTop - 5 + i / columns * cellHeight;

      if (x >= hitX && x <= hitX + hitWidth && y >= hitY &&
          y <= hitY + hitHeight) {
        return i;
      }
    }

    // The strip at x 230-240 maps to paging above or below the thumb from the last paint; taps on
    // the thumb itself fall through.
    if (found == -1 && x >= 230 && x <= 240) {
      if (y >= 25 && y < scrollThumbTop) {
        return 91;
      }
      else if (y > scrollThumbTop + scrollThumbHeight &&
               y < AppUtils2.screenHeight) {
        return 94;
      }
    }

    // The header band runs from y 27 up to, but not including, 25 + cjkCharWidth + 10.
    int rowsHeight = cjkCharWidth + 8 + 2;
    if (x > 0 && x < 240 && y > 26 &&
        y < 25 + rowsHeight) {
      return 101;
    }

    return found;
  }

  private void nextPage() {
    // Moves only when tables remain past this page, and the new page starts with nothing pending.
    if (pageCount > (currentPage + 1) * 6) {
      requestedPage = (short) (currentPage + 1);
      requestPage();
      pendingSelect = -1;
    }
  }

  private void previousPage() {
    if (currentPage > 0) {
      requestedPage = (short) (currentPage - 1);
      requestPage();
      pendingSelect = -1;
    }
  }

  /**
   * With the panel open, its entries are refreshed from the selected slot, which must be a valid
   * index into the new array.
   */
  public void setTables(MatchSlots[] tables) {
    this.tables = tables;
    if (game.getPlayers().ready) {
      game.getPlayers().setEntries(this.tables[selectedIndex].items);
    }
  }

  public void applyAction(int action) {
    // Removes the entry matching action from the selected table's list; it is skipped with no
    // tables or while the header is focused.
    if (tables == null || tables.length < selectedIndex) {
      return;
    }
    if (selectedIndex >= 0) {
      MatchSlots.removeById(action, tables[selectedIndex].items);
    }
  }

  private void openTable() {
    // Clearing retryCount lets drawBody show the seat-wait title. A focused header enters the game
    // directly, and a full table gets a notice offering a yes/no choice only when the last paint
    // set gameStarted.
    GameTable.retryCount = 0;
    if (selectedIndex < 0) {
      enterGame(game.getScore().state);
      return;
    }
    if (tables[selectedIndex].items.size() >= GameScreen3.rankCount) {
      SidePanel notice = new SidePanel(gameStarted ? (byte) 2 : (byte) 1, null,
                       gameStarted ? "此桌已满,且游戏已开始.是否旁观此桌游戏?" :
                       "此桌已满,请重新选择或使用快速游戏功能.",
                       gameStarted ? AppUtils2.labelYes : null,
                       gameStarted ? AppUtils2.labelNo : AppUtils2.labelOk, -1, -6);
      // Flag 1 tells onMessageButton to open this table's player panel on command -6.
      notice.flag = (byte) (gameStarted ? 1 : 0);
      AppUtils2.enqueueScreen(notice);
      return;
    }
    // The sit-down request goes out only when checkNetwork returns false; it first marks loading
    // and binds the selected table.
    if (!checkNetwork( (byte) 6)) {
      loading = true;
      game.getTable().playerTable = tables[selectedIndex];
      GameTable.gameMode = 2;
      GameScreen3.lastRow = tables[selectedIndex].extentY;
      UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).requestSitDown(
          GameScreen3.selectedIndex, GameScreen3.cursorRow,
          GameScreen3.cursorCol, GameScreen3.lastRow, (short) -1);
    }
  }

  public void requestPage() {
    // Asks again for the page already shown raises refreshPending; the request always covers six
    // tables, the grid's slot count, after UiConfig.tick is reset.
    if (requestedPage == currentPage) {
      refreshPending = true;
    }
    UiConfig.tick = 0;
    UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).requestTables(
        GameScreen3.selectedIndex, GameScreen3.cursorRow, GameScreen3.cursorCol,
        requestedPage, (short) 6);
  }

  protected void onMessageButton(
      SidePanel MessageScreen,
      int command) {
    // Only a kind 2 dialog answered with command -6 acts; with flag 1 from openTable it opens the
    // selected table's player panel, as menu entry 2 does.
    if (MessageScreen.kind == 2 && command == -6) {
      if (MessageScreen.flag == 1) {
        GameScreen3.lastRow = tables[selectedIndex].extentY;
        game.getPlayers().onShow(tables[selectedIndex]);
        game.getPlayers().ready = true;
        game.getPlayers().setKickMode(false);
      }
      return;
    }
  }
}
