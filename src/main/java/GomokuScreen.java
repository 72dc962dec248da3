/*
 * Runs the table screen of a 15 by 15 stone-placing board game on a 240 by 320 canvas: it paints
 * the tiled board, stones, cursor, seat status and clocks, turns keys and taps into cursor moves
 * and placeStone calls, and dispatches menu and dialog choices to the board model and the network
 * session. Screen-wide state comes from GameTable fields such as gameStarted, loading, menuActive,
 * isSpectating, countdown and readyCount, plus the shared players overlay whose ready flag, when
 * set, takes over painting and input. onEnter must run before the first paint because it measures
 * the images that drawBody and drawStatus lay out with. updateAnimation drives the game clock once
 * play starts and the raise-hand countdown before it; onMessageButton finishes the confirm dialogs
 * that onSomething queues.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GomokuScreen extends GameTable {

    /**
     * Board model created in the constructor; holds the cell bitmasks, both clocks, whose turn it
     * is and the undo, draw and resign allowances read below.
     */
    public GameBoard game;
    /**
     * Session screen looked up with id 1 from the canvas panel; used here for onFinish, raiseHand
     * and the onTransfer replies in onMessageButton.
     */
    public NetSession commandSender;
    /**
     * Static, so loaded only once across instances in onEnter. markImage is a strip of four equal
     * frames: frame 0 for cell bit 2, frame 1 for bit 1, frame 2 for the cursor and frame 3 for
     * bits 4 or 8.
     */
    private static Image tileImage, frameImage, markImage;
    /**
     * moveCursor wraps with this value, but drawHud, drawCursor and onTouchTap use the literal 15,
     * so the two must stay equal.
     */
    public final int gridSize = 15; // don't change this!!!
    /**
     * Pixel spacing between intersections; intersection (i, j) is drawn centred at gridX + i * 14,
     * gridY + j * 14, so the last one sits at 218, 259.
     */
    public final int cellSpan = 14;

    /**
     * gridX and gridY are the centre of intersection (0, 0); infoY is the top of the status row;
     * leftX and rightX are the avatar x positions for seat 0 and seat 1.
     */
    private int gridX = 22, gridY = 63, infoY = 17, leftX = 33, rightX = 194;
    /**
     * All but boardTop are filled in onEnter from image sizes; digitWidth is one tenth of the
     * digit strip, which therefore holds ten digits side by side.
     */
    private short boardTop = 48, boardLeft, frameWidth, frameHeight, tileSize, markWidth, digitWidth; // 这里的markWidth其实是各种信息图的宽度

    /**
     * Column then row of the selected intersection, both in 0 to 14; clearBoard resets it to the
     * centre cell 7, 7.
     */
    public byte[] cursor=new byte[2];

    /**
     * Set by drawStatus on clock values over 40 that are multiples of 10 and by an accepted
     * confirm in onMessageButton; drawStatus clears it after saving one label, and only while the
     * game is running.
     */
    public boolean statsPending;

    private boolean awaitingReply = false; // 其他玩家已举手,等待本方在倒计时内举手
    private String pendingPopup, pendingMenu; // cleared on entry and on show; nothing reads them

    /**
     * Bounds of the menu area tested by the two touch handlers.
     */
    int cellWidth = 0;
    int gridHeight;
    int gridTop;

    /**
     * The board model and the session are obtained here, before any image is loaded.
     */
    public GomokuScreen(GameScreen3 i_canvas) {
        super(i_canvas);
        game = new GameBoard(i_canvas);
        commandSender = (NetSession) UiConfig.getScreen(i_canvas.getPanel(),(byte) 1);
    }

    public void onEnter() {
        // A null tileImage marks the first entry; the three images are only ever loaded together.
        if (tileImage == null) {
            tileImage = AppUtils2.loadImage("wood");
            frameImage = AppUtils2.loadImage("fline");
            markImage = AppUtils2.loadImage("fqi");
        }
        // Metrics are recomputed on every entry even when the images are cached.
        frameWidth = (short) frameImage.getWidth();
        frameHeight = (short) frameImage.getHeight();
        // Centres the frame on the 240 pixel width; for example a 200 pixel wide frame gives a
        // left edge of 20.
        boardLeft = (short) ((240 - frameWidth) / 2);
        tileSize = (short) tileImage.getWidth();
        markWidth = (short) (markImage.getWidth() / 4);
        digitWidth = (short) (timeNumbersImage.getWidth() / 10);
        GameScreen2.game.getScore().reset((byte) 3, 5);
        commandSender.onFinish();
        pendingPopup = null;

    }

    public void onExit() {

    }

    /**
     * Returns the table to its pre-game state: flags cleared, cursor centred, board emptied and
     * the menu rebuilt.
     */
    public void clearBoard() {
        gameStarted = false;
        loading = false;
        menuActive = false;
        GameScreen2.game.getPlayers().ready = false;
        cursor[0] = cursor[1] = 7;
        // onFinish is only sent while a result is still awaited.
        if (waitingForResult)
            commandSender.onFinish();
        game.reset(); // 清空棋盘数据
        awaitingReply = false;
        readyCount = 0;
        // Must come after gameStarted is cleared, because the players menu enables its sixth item
        // from that flag.
        onShow(); // 更新菜单等信息
        // Spectators get no raise-hand countdown; seated players get 30, the same 30 named in the
        // timeout notice of updateAnimation.
        if (isSpectating) {

        } else
            setCountdown(30);
    }

    /**
     * Does nothing unless the canvas shows screen 105, so menus are only installed while this
     * table is on screen.
     */
    public void onShow() {
        if (canvas.screenId != 105)
            return;
        pendingInvite = false;
        pendingMenu = null;
        // With the players overlay open the soft menu is left as it is and the overlay is only
        // marked for redraw.
        if (!GameScreen2.game.getPlayers().ready) {
            String menu[] = null;
            String[][] submenus = null;
            boolean menuEnabled[] = null;
            boolean submenuEnabled[][] = null;
            if (isSpectating) {
                menu = new String[] { "1.聊天", "2.玩家信息", "3.系统设置", "4.帮助", "5.快速游戏", "6.显示导航栏", "7.离开游戏",
                        "8.返回主菜单" };
                menuEnabled = new boolean[] { true, true, true, true, true, true, true, true };
            } else { // 对局中
                // Index 4 of this list holds the game actions and index 5 changes table;
                // onSomething switches on these same indices.
                menu = new String[] { "1.聊天", "2.玩家信息", "3.系统设置", "4.帮助", "5.对局操作", "6.换桌", "7.显示导航栏",
                        "8.离开游戏", "9.返回主菜单" };
                // Changing table is disabled while a game runs or while spareValue lies strictly
                // between 0 and spareRule, that is, partway through the required number of games.
                menuEnabled = new boolean[] { true, true, true, true, true, (gameStarted||game.spareValue > 0&&game.spareValue<game.spareRule)?false:true, true, true, true };
                // Only the game actions item has a submenu; its three entries start disabled and
                // drawBody re-enables them on each paint.
                submenus = new String[][] { null, null, null, null, { "1.悔棋", "2.和棋", "3.认输" }, null, null, null, null };
                submenuEnabled = new boolean[][] { null, null, null, null, { false, false, false }, null, null, null,null };
            }
            AppUtils2.setMenu(menu, menuEnabled, submenus, submenuEnabled);
        } else {
            GameScreen2.game.getPlayers().needRedraw = true;
        }
        // Brings the canvas back to the front if another displayable was current.
        if (displayHolder.getCurrent() != canvas)
            displayHolder.setCurrent(canvas);
    }

    /**
     * Draws the countdown as two digits inside stacked rounded boxes centred on (score,
     * roundCount); the boxes are inset 7, 6, 3 and 2 pixels around the digit area, black, red,
     * grey and then a white oval.
     */
    public void drawBadge(Graphics g) {
        g.setColor(0);
        g.fillRoundRect(score - 7, roundCount - 7, 14 + timeNumbersImage.getWidth() / 10 * 2,
                14 + timeNumbersImage.getHeight(), 20, 20);
        g.setColor(0xdd2500);
        g.fillRoundRect(score - 6, roundCount - 6, 12 + timeNumbersImage.getWidth() / 10 * 2,
                12 + timeNumbersImage.getHeight(), 20, 20);
        g.setColor(0x95a9a4);
        g.fillRoundRect(score - 3, roundCount - 3, 6 + timeNumbersImage.getWidth() / 10 * 2,
                6 + timeNumbersImage.getHeight(), 20, 20);
        g.setColor(0xffffff);
        g.fillArc(score - 2, roundCount - 2, 4 + timeNumbersImage.getWidth() / 10 * 2,
                4 + timeNumbersImage.getHeight(), 0, 360);
        AppUtils2.drawNumber(countdown, 2, score, roundCount, (byte) 0, g, timeNumbersImage);
    }

    /**
     * Paint order matters: background, tiles, emblem, frame, status, stones, cursor, badge,
     * players overlay, menu bar and finally the wait box, each drawn over the previous.
     */
    protected void drawBody(Graphics g) {
        g.setColor(0x1d75bd);
        g.fillRect(0, 0, 240, 320);
        drawGrid(g, 0x1970b7);

        // The clip keeps the repeated tiles inside the frame; a last tile that overruns the frame
        // edge is cut off.
        g.setClip(boardLeft, boardTop, frameWidth, frameHeight);
        short x0 = boardLeft, y0 = boardTop;
        for (short y = y0; y < y0 + frameHeight; y += tileSize) {
            for (short x = x0; x < x0 + frameWidth; x += tileSize) {
                g.drawImage(tileImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Draws a 70 by 95 region of spareImage starting at x 70, centred horizontally at 120,
        // under the frame.
        AppUtils2.drawAnchoredImage(spareImage, 120, (boardTop + frameHeight) / 2 + 20, 70, 0, 70, 95,
                Graphics.VCENTER | Graphics.HCENTER, g);// 绘制大图标背景

        g.drawImage(frameImage, x0, y0, Graphics.TOP | Graphics.LEFT);
        // 设置左右控制键的标题
        if (!GameScreen2.game.getPlayers().ready) {
            updateCommands();
        }
        drawStatus(g); // 绘制状态栏
        drawHud(g); // 绘制棋子
        drawCursor(g);
        if (!isSpectating) {
            // Before the game starts the badge with the raise-hand countdown is shown near the
            // board centre; score and roundCount serve here as its coordinates.
            if (!gameStarted) {
                score = 114;
                roundCount = AppUtils2.screenHeight / 2;
                drawBadge(g);
            } else {
                // Submenu states are refreshed only while the game actions submenu is the current
                // selection, so undo needs fewer than 10 used undos, draw fewer than 10 used draw
                // offers and resign the spareFlag.
                if (menuActive && AppUtils2.getSelection()[0] == 4 && !GameScreen2.game.getPlayers().ready && AppUtils2.submenuEnabled != null && AppUtils2.submenuEnabled.length > 4) {
                    AppUtils2.submenuEnabled[4][0] = game.undoAllowed && game.stepCount < 10;
                    AppUtils2.submenuEnabled[4][1] = game.timeoutWarned && game.timeoutTicks < 10;
                    AppUtils2.submenuEnabled[4][2] = game.spareFlag;
                }
            }
        }
        // Kick mode is offered in the overlay only before play begins.
        if (GameScreen2.game.getPlayers().ready && !loading) {
            GameScreen2.game.getPlayers().setKickMode(!gameStarted);
            GameScreen2.game.getPlayers().paint(g);
        }

        drawMenuBar(g);
        // The reply wait box takes precedence over the generic loading box.
        if (game.awaitingReply) {
            drawTitleBox(g, "请等待回应...");
        } else if (loading) {
            drawTitleBox(g, "请稍候...");
        }
    }

    /**
     * Draws both seats' avatars and markers, the two clocks as mm:ss, the score line, and may save
     * a stats label.
     */
    private void drawStatus(Graphics g) {
        // mc is 1 when myColor is positive and 0 otherwise; it picks which stone frame each seat's
        // marker shows.
        int mc = game.myColor > 0 ? 1 : 0;
        int[] p = { 0, 0 };
        for (int i = 0; i < playerTable.items.size(); i++) {
            PlayerEntry player = (PlayerEntry) playerTable.items.elementAt(i);
            // p is indexed by seat, so each seat value must be 0 or 1.
            p[player.seat] = player.extra;
            g.setClip(0, 0, 240, 320);
            // Avatar frames are headsHeight wide; levels of 105 and above fall back to frame 0.
            AppUtils2.drawAnchoredImage(headsImage, player.seat == 0 ? leftX : rightX, infoY,
                    player.level < 105 ? player.level * headsHeight : 0, 0, headsHeight, headsHeight,
                    Graphics.TOP | Graphics.LEFT, g);

            if ((player.flags & 0x80000) == 0x80000)
                g.drawImage(sqqIcon, (player.seat == 0 ? leftX : rightX) + headsHeight + 1, infoY + headsHeight + 1,
                        Graphics.BOTTOM | Graphics.RIGHT);

            // The clip exposes one frame-wide window and the strip is shifted so that seat 0 shows
            // frame 0 when mc is 0 and frame 1 when mc is 1, while seat 1 shows the opposite
            // frame.
            if (player.rank == 3 || player.rank == 4) {
                g.setClip((player.seat == 0 ? leftX + headsHeight + 2 : rightX - 2 - markWidth), infoY, markWidth,
                        headsHeight);
                g.drawImage(markImage,
                        (player.seat == 0
                                ? leftX + headsHeight + 2 - (mc == 0 ? 0 : markWidth)
                                : rightX - 2 - markWidth - (mc == 1 ? 0 : markWidth)),
                        infoY + headsHeight / 2, Graphics.VCENTER | Graphics.LEFT);
            } else if (player.rank == 5) {
                g.setClip(0, 0, 240, 320);
                // Shows the right half of autoImage over the avatar of a seat with rank 5.
                AppUtils2.drawAnchoredImage(autoImage, player.seat == 0 ? leftX : rightX, infoY, autoImage.getWidth() / 2, 0, autoImage.getWidth() / 2, autoImage.getHeight(),0,g);
            }
        }
        // Full clip is restored because the loop may have narrowed it for a marker.
        g.setClip(0, 0, 240, 320);

        g.setColor(0xffff00);
        // Black clock as two-digit minutes and seconds, for example 125 seconds gives 02 and 05;
        // the seconds start three digit widths after the minutes, leaving one digit of room for
        // the colon.
        AppUtils2.drawNumber(game.blackTime / 60, 2, leftX + headsHeight + 3 + markWidth, infoY + 3, (byte) 0, g,
                timeNumbersImage);
        AppUtils2.drawNumber(game.blackTime % 60, 2, leftX + headsHeight + 3 + markWidth + 3 * digitWidth, infoY + 3,
                (byte) 0, g, timeNumbersImage);
        // The two 2 by 2 squares form the colon, placed after the two minute digits.
        g.fillRect(leftX + headsHeight + 4 + markWidth + 2 * digitWidth + digitWidth / 3, infoY + 2 + digitWidth / 3, 2, 2);
        g.fillRect(leftX + headsHeight + 4 + markWidth + 2 * digitWidth + digitWidth / 3, infoY + 2 + 3 * digitWidth / 3, 2, 2);

        // White clock mirrors the layout leftwards from rightX: minutes five digit widths in,
        // seconds two digit widths in.
        AppUtils2.drawNumber(game.whiteTime / 60, 2, rightX - 3 - markWidth - 5 * digitWidth, infoY + 3,
                (byte) 0, g, timeNumbersImage);
        AppUtils2.drawNumber(game.whiteTime % 60, 2, rightX - 4 - markWidth - 2 * digitWidth, infoY + 3,
                (byte) 0, g, timeNumbersImage);
        g.fillRect(rightX - 3 - markWidth - 3 * digitWidth + digitWidth / 3, infoY + 2 + digitWidth / 3, 2, 2);
        g.fillRect(rightX - 3 - markWidth - 3 * digitWidth + digitWidth / 3, infoY + 2 + 3 * digitWidth / 3, 2, 2);

        g.setFont(AppUtils2.menuFont);
        g.setColor(0xccccff);
        g.drawString("比分 " + p[0] + ":" + p[1], 120, boardTop + 1, Graphics.BOTTOM | Graphics.HCENTER);

        // tm is the clock of the side to move; this runs on every paint, so the flag is set each
        // time that clock shows a multiple of 10 above 40.
        int tm=game.turn == 0 ? game.blackTime : game.whiteTime;
        if(tm>40&&tm%10==0) statsPending=true;
        if(statsPending&&gameStarted){
            String bt=Integer.toString(game.blackTime);
            // Pads to three digits, for example 45 becomes 045; values of 1000 or more stay
            // unpadded.
            bt=(bt.length()==2?"0":bt.length()==1?"00":"")+bt;
            String wt=Integer.toString(game.whiteTime);
            wt=(wt.length()==2?"0":wt.length()==1?"00":"")+wt;
            int steps=game.stepCount-1,ticks=game.timeoutTicks-1;
            // The integer addition happens before the string concatenation: scores 1:2, stepCount
            // 3, timeoutTicks 1, clocks 45 and 120 and spareValue 2 give 102, 2, N, 045, 120 and
            // 2, that is 1022N0451202.
            AppUtils2.saveLabel(p[0]*100+p[1]+(steps>0?Integer.toString(steps):"N")+(ticks>0?Integer.toString(ticks):"N")+
                    bt+wt+game.spareValue);
            statsPending=false;
        }
    }

    /**
     * Stones are drawn only once the game has started; board is indexed column first, then row.
     */
    private void drawHud(Graphics g) {
        if (!gameStarted)
            return;
        int i, j, x1, y1;
        for (i = 0; i < 15; i++) {
            for (j = 0; j < 15; j++) {
                x1 = gridX + i * cellSpan;
                y1 = gridY + j * cellSpan;
                // Bit 2 wins over bit 1, so a cell with both shows frame 0.
                if ((game.board[i][j] & 2) > 0) {
                    AppUtils2.drawAnchoredImage(markImage, x1, y1, 0, 0, markWidth, markWidth,
                            Graphics.VCENTER | Graphics.HCENTER, g);
                } else if ((game.board[i][j] & 1) > 0) {
                    AppUtils2.drawAnchoredImage(markImage, x1, y1, markWidth, 0, markWidth, markWidth,
                            Graphics.VCENTER | Graphics.HCENTER, g);
                }
                // Bits 4 and 8 add the frame 3 overlay on top of any stone.
                if (((game.board[i][j] & 4) > 0 || (game.board[i][j] & 8) > 0)) {
                    AppUtils2.drawAnchoredImage(markImage, x1, y1, 3 * markWidth, 0, markWidth, markWidth,
                            Graphics.VCENTER | Graphics.HCENTER, g);
                }
            }
        }

    }

    private void drawCursor(Graphics g) {
        // The cursor is drawn only for a seated player whose turn it is.
        if (gameStarted && !isSpectating && game.turn == GameBoard.activePlayer) {

        } else {
            return;
        }
        // In removal mode the cursor is only visible on cells carrying bit 4; the range checks
        // keep the board index inside 0 to 14.
        if (game.mustRemoveOne && cursor[0] >= 0 && cursor[0] < 15 && cursor[1] >= 0 && cursor[1] < 15) {
            if ((game.board[cursor[0]][cursor[1]] & 4) > 0)
                AppUtils2.drawAnchoredImage(markImage, gridX + cursor[0] * cellSpan, gridY + cursor[1] * 14, 2 * markWidth, 0,
                        markWidth, markWidth, Graphics.VCENTER | Graphics.HCENTER, g);
        } else if (cursor[0] >= 0 && cursor[0] < 15 && cursor[1] >= 0 && cursor[1] < 15) {
            AppUtils2.drawAnchoredImage(markImage, gridX + cursor[0] * cellSpan, gridY + cursor[1] * 14, 2 * markWidth, 0,
                    markWidth, markWidth, Graphics.VCENTER | Graphics.HCENTER, g);
        }

    }

    /**
     * Input is dropped entirely while loading or while a reply is awaited.
     */
    protected void handleKey(int action, int code) {
        if (loading || game.awaitingReply)
            return;
        // With the players overlay open only the four arrow actions reach it; other keys return
        // without a repaint.
        if (GameScreen2.game.getPlayers().ready) {
            if (action == Canvas.UP || action == Canvas.RIGHT || action == Canvas.DOWN || action == Canvas.LEFT) {
                GameScreen2.game.getPlayers().onKey(action);
            } else
                return;
        } else {
            // Code 42 is Canvas.KEY_STAR; it is swallowed and only causes a repaint.
            if (code == 42) {

            } else {
                if (isSpectating) {
                    return;
                } else {// 对局中
                    if (!menuActive) {
                        if (!gameStarted) {// 如果棋还没开始
                            // Before play, FIRE acts only while the right soft key shows the
                            // raise-hand label.
                            if (rightSoftLabel != null && rightSoftLabel.equals(AppUtils2.labelRaiseHand)) {// 如果当前按钮是“举手”
                                if (action == Canvas.FIRE) {
                                    onSomething(AppUtils2.labelRaiseHand);
                                }
                            }
                        } else { // 棋已经开始
                            if (game.turn != GameBoard.activePlayer) // 没轮到自己
                                return;
                            // Each direction is accepted as a game action or as its number key;
                            // onTouchTap passes code -999, which matches no number key.
                            if (action == Canvas.LEFT || code == Canvas.KEY_NUM4) {
                                moveCursor((byte) 1);
                            } else if (action == Canvas.RIGHT || code == Canvas.KEY_NUM6) {
                                moveCursor((byte) 2);
                            } else if (action == Canvas.UP || code == Canvas.KEY_NUM2) {
                                moveCursor((byte) 3);
                            } else if (action == Canvas.DOWN || code == Canvas.KEY_NUM8) {
                                moveCursor((byte) 4);
                            } else if (action == Canvas.FIRE || code == Canvas.KEY_NUM5) {
                                // placeStone uses the cursor as it stands, including a position
                                // set by a tap.
                                game.placeStone(cursor[0], cursor[1]);
                            }
                        }
                    }
                }
            }
        }
        canvas.repaint();
    }

    /**
     * Dispatches soft-key and menu commands; while loading only Cancel acts, clearing loading and
     * waitingForResult, and every other label is dropped.
     */
    public void onSomething(String label) {
        if (loading) {
            if (label.equals(AppUtils2.labelCancel)) {
                loading = false;
                waitingForResult = false;
            }
            return;
        }

        if (menuActive && label.equals(AppUtils2.labelSelect)) {// 游戏中
            // GameTable handles a command first; the switch here runs only when it returns false.
            if (!super.handleMenuCommand(label)) {
                switch (AppUtils2.getSelection()[0]) {
                    case 4:// 对局操作
                        // For spectators index 4 is the quick game item, which leaves with
                        // exitReason 5.
                        if (isSpectating) {
                            exitReason = 5;
                            forceQuit(false);
                            return;
                        }
                        // A negative submenu index means no entry is chosen yet, so the first
                        // select only opens the submenu.
                        if (AppUtils2.getSelection()[1] < 0) {
                            AppUtils2.setSubmenuOpen(true);
                        } else {
                            switch (AppUtils2.getSelection()[1]) {
                                case 0: {
                                    if (!game.undoAllowed)
                                        return; // 不在再次请求悔棋时间内
                                    // The count shown is 10 minus the undo requests already used,
                                    // which matches the limit of under 10 applied in drawBody.
                                    SidePanel confirm = new SidePanel((byte) 2, "提示",
                                            "确定要悔棋吗?\n(可用的悔棋次数:" + (10 - game.stepCount) + ")",
                                            AppUtils2.labelYes, AppUtils2.labelNo, 10000, -7);
                                    // Flags 12, 11 and 13 mark the undo, draw and resign confirms;
                                    // onMessageButton branches on them.
                                    confirm.flag = 12;
                                    AppUtils2.enqueueScreen(confirm);
                                        }
                                    break;
                                case 1: {
                                    if (!game.timeoutWarned)
                                        return; // 不在再次请求和棋时间内
                                    // The count shown is 10 minus the draw offers already used,
                                    // the same limit drawBody applies.
                                    SidePanel confirm = new SidePanel((byte) 2, "提示",
                                            "确定要求和吗?\n(可用的求和次数:" + (10 - game.timeoutTicks) + ")", AppUtils2.labelYes,
                                            AppUtils2.labelNo, 10000, -7);
                                    confirm.flag = 11;
                                    AppUtils2.enqueueScreen(confirm);
                                        }
                                    break;
                                case 2:
                                    if (!game.spareFlag)
                                        return;
                                    SidePanel confirm = new SidePanel((byte) 2, "提示", "确定要认输吗?", AppUtils2.labelYes, AppUtils2.labelNo, 6000,
                                            -7);
                                    confirm.flag = 13;
                                    AppUtils2.enqueueScreen(confirm);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 5:// 换桌
                        // For spectators index 5 is the show-navigation item and does nothing
                        // here; seated players change table.
                        if (isSpectating) {
                            break;
                        }
                        enterGame((byte) 4);
                        break;
                    case 6:// 显示导航栏
                        // For spectators index 6 is leave game, with exitReason 4; for seated
                        // players it is show-navigation and does nothing.
                        if (isSpectating) {
                            exitReason = 4;
                            forceQuit(false);
                            return;
                        }
                        break;
                    case 7:
                        // Spectators return to the main menu through dialog screen 3 and canvas
                        // screen 108.
                        if (isSpectating) {
                            GameScreen2.game.getDialog().setScreen((byte) 3, 0);
                            canvas.showScreen((byte) 108, false);
                        } else {
                            if (gameStarted) {
                                // pendingOp 1 is read by onMessageButton, where a Yes leaves the
                                // table.
                                pendingOp = 1;
                                AppUtils2.enqueueScreen(new SidePanel((byte) 2, "\u63d0\u793a",
                                        "游戏已开始,\n强退会加倍扣分!\n确定退出吗?", AppUtils2.labelYes, AppUtils2.labelNo, 6000,
                                        -7));
                            } else {
                                // Leaving in the middle of a series also asks for confirmation;
                                // otherwise the player leaves at once.
                                if (game.spareValue > 0&&game.spareValue<game.spareRule) {
                                    pendingOp = 1;
                                    AppUtils2.enqueueScreen(new SidePanel((byte) 2, "\u63d0\u793a",
                                            "您还没玩完" + game.spareRule + "盘,提前退出会加倍扣分!\n确定退出吗?", AppUtils2.labelYes, AppUtils2.labelNo,
                                            6000, -7));
                                } else {
                                    exitReason = 0;// 正常离开游戏
                                    resetGameState();
                                    readyCount = 0;
                                    awaitingReply = false;
                                }
                            }
                        }
                        break;
                    default:
                }
            }
        } else if (GameScreen2.game.getPlayers().ready && label.equals(AppUtils2.labelBack)) {
            // Back closes the players overlay and rebuilds the soft menu in its place.
            GameScreen2.game.getPlayers().ready = false;
            onShow();
            System.gc();
        } else if (label.equals(AppUtils2.labelRaiseHand)) {
            // Rank 3 hides the raise-hand key in updateCommands and stops every countdown branch
            // in updateAnimation, since those all need rank 2.
            game.networked = true;
            commandSender.raiseHand();
            GameScreen3.config.rank = 3;
            this.setCountdown(0);
            if (!GameScreen2.game.getPlayers().isFlagged()) {
                showToast("您不是超级玩家,不能踢人. 您可以发短信\"QQY\"到10600000000根据提示开通超级玩家功能.");
            } else {
                showToast("您是超级玩家,可以踢掉那些长时间不开始游戏的家伙!");
            }
        } else if (label.equals(AppUtils2.labelBack) && isSpectating) {
            exitReason = 4;
            forceQuit(false);
        }
        canvas.repaint();
    }

    public void onTouchAction(int xx, int yy) {
        // Drags go to the players overlay whenever it is open.
        if (GameScreen2.game.getPlayers().ready) {
            GameScreen2.game.getPlayers().onDrag(xx, yy);
            return;
        }
        if (menuActive) {
            if (xx > 2 && xx < 3 * cellWidth && yy > gridTop && yy < gridTop + gridHeight
                    && AppUtils2.getSelection()[0] == 4) {
                byte dir = (byte) ((xx - 2) / cellWidth);
            }
        }
    }

    public void onTouchTap(int xx, int yy) {
        // Taps go to the players overlay first; while the menu is open every tap is swallowed.
        if (GameScreen2.game.getPlayers().ready) {
            GameScreen2.game.getPlayers().onPress(xx, yy);
            return;
        }
        if (menuActive) {

            if (xx > 2 && xx < 3 * cellWidth && yy > gridTop && yy < gridTop + gridHeight) {
            }

            return;
        }

        if (isSpectating)
            return;
        if (loading)
            return;
        if (game.turn != GameBoard.activePlayer)
            return;
        // gw is 196, the span from the first intersection to the last; the hit area adds half a
        // cell of 7 pixels on each side.
        int gw = 14 * 14;
        if (xx >= gridX - 7 && xx < gridX + gw + 7 && yy >= gridY - 7 && yy < gridY + gw + 7) {
            // Adding 7 before dividing snaps to the nearest intersection: x 40 gives (40 - 22 + 7)
            // / 14 = 1, column 1 at x 36; the margins keep the result within 0 to 14.
            cursor[0] = (byte) ((xx - gridX + 7) / 14);
            cursor[1] = (byte) ((yy - gridY + 7) / 14);
            // The tap is then handled as FIRE, which places a stone at the snapped cell.
            handleKey(Canvas.FIRE, -999);
        }
    }

    /**
     * dir 1 to 4 moves left, right, up and down, wrapping at the edges, so left from column 0 goes
     * to column 14.
     */
    public void moveCursor(byte dir) {
        // In removal mode with a pending capture, any direction toggles the cursor between
        // lastCapture and pendingCapture.
        if (game.mustRemoveOne && game.pendingCapture[0] > -1) {
            if (cursor[0] == game.lastCapture[0] && cursor[1] == game.lastCapture[1]) {
                cursor[0] = game.pendingCapture[0];
                cursor[1] = game.pendingCapture[1];
            } else {
                cursor[0] = game.lastCapture[0];
                cursor[1] = game.lastCapture[1];
            }
            return;
        }
        byte x = cursor[0], y = cursor[1];
        if (dir == 1) {
            x--;
            if (x < 0) {
                x = gridSize - 1;
            }
        } else if (dir == 2) {
            x++;
            if (x == gridSize) {
                x = 0;
            }
        } else if (dir == 3) {
            y--;
            if (y < 0) {
                y = gridSize - 1;
            }
        } else if (dir == 4) {
            y++;
            if (y == gridSize) {
                y = 0;
            }
        }
        cursor[0] = x;
        cursor[1] = y;

    }

    /**
     * Sets the soft-key captions: the left key always opens the menu, and the right key is Back
     * for spectators.
     */
    private void updateCommands() {

        leftSoftLabel = AppUtils2.labelMenu;// 在这里决定出桌子的菜单
        if (isSpectating) {// 观战中
            rightSoftLabel = AppUtils2.labelBack;
        } else {
            // The raise-hand key is shown only when not loading, not playing and with rank other
            // than 3 or 4.
            rightSoftLabel = loading ? null:(gameStarted || GameScreen3.config.rank == 3 || GameScreen3.config.rank == 4)?null:AppUtils2.labelRaiseHand;
        }

        // The screen-wide loading flag hides the right key whatever was chosen above.
        if (GameScreen2.loading) {
            rightSoftLabel = null;// 如果重复操作,则按钮全部隐藏
        }

    }

    /**
     * Called per tick: during play it advances the game clock, otherwise it runs the raise-hand
     * countdown for seated players with rank 2.
     */
    public void updateAnimation() {
        if (gameStarted) {
            game.tickClock();
        } else if (!isSpectating && !loading && !waitingForResult) {// 准备时间,游戏尚未开始,举手倒计时
            // When another player has raised their hand, a remaining countdown above 10 is cut to
            // 10 and a notice is queued; since countdown is then 10, this branch does not run
            // again and later ticks take the awaitingReply branch.
            if (readyCount == 1 && GameScreen3.config.rank == 2 && countdown > 10) {// 其他玩家已举手,本方须在10秒内举手
                if (GameScreen2.game.getPlayers().ready) {
                    GameScreen2.game.getPlayers().ready = false;
                    onShow();
                }
                returnToMenu();
                awaitingReply = true;
                AppUtils2.vibrate(200);
                setCountdown(10);
                AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示", "其他玩家已举手,请在10秒内举手,否则将退出游戏!", null, AppUtils2.labelOk, 5000,
                        -7));
            } else if (awaitingReply && GameScreen3.config.rank == 2) {
                // At 0 the player leaves and every queued popup of kind 2 is dropped; at 6 a sound
                // and vibration warn them.
                if (countdown == 0) {
                    exitReason = 0;// 正常离开游戏
                    resetGameState();
                    if (GameScreen2.popups.size() > 0) {
                        for (int i = 0; i < GameScreen2.popups.size(); i++) {
                            SidePanel popup = (SidePanel) GameScreen2.popups.elementAt(i);
                            // The i-- after removal keeps the index on the element that shifted
                            // into the removed slot.
                            if (popup.kind == 2)
                                GameScreen2.popups.removeElementAt(i--);
                        }
                    }
                } else if (countdown == 6) {
                    returnToMenu();
                    AppUtils2.playSound((byte) 0, "mid");
                    AppUtils2.vibrate(100);
                }
            } else if (!loading && !awaitingReply && !isSpectating && GameScreen3.config.rank == 2) {
                if (countdown == 6) {
                    returnToMenu();
                    AppUtils2.playSound((byte) 0, "mid");
                    AppUtils2.vibrate(100);
                } else if (countdown == 0) {
                    AppUtils2.enqueueScreen( new SidePanel((byte) 1, "提示", "30秒内未举手,系统请您离开游戏桌", null, AppUtils2.labelOk, 8000,
                            -7));
                    exitReason = 0;// 正常离开游戏
                    resetGameState();
                    if (GameScreen2.popups.size() > 0) {
                        for (int i = 0; i < GameScreen2.popups.size(); i++) {
                            SidePanel popup = (SidePanel) GameScreen2.popups.elementAt(i);
                            if (popup.kind == 2)
                                GameScreen2.popups.removeElementAt(i--);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Handles the result of a kind 2 panel; a result of -6 is treated as Yes throughout.
     */
    public void onMessageButton(SidePanel panel,int result){
        if(panel.kind==2){
            byte ts=panel.flag;
            // Accepting a flag 2, 1 or 14 panel drops every other queued popup after the first,
            // except those of kind 4.
            if(result==-6&&(ts==2||ts==1||ts==14)&&GameScreen2.popups.size()>1){
                for(int i=1;i<GameScreen2.popups.size();i++){
                    panel=(SidePanel)GameScreen2.popups.elementAt(i);
                    if(panel.kind==4) continue;
                    GameScreen2.popups.removeElementAt(i--);
                }
            }
            if(ts!=13&&ts!=12&&ts!=11){
                if(ts==2){
                    // Sends 10 or 11 for accept or decline, with this player's own clock;
                    // accepting then blocks input until a reply.
                    commandSender.onTransfer(result==-6?(byte)10:(byte)11
                        ,0,0,0,0,GameBoard.activePlayer==0?game.blackTime:game.whiteTime,(byte)0,(byte)0);
                    game.awaitingReply=result==-6;
                } else if(ts==1){
                    commandSender.onTransfer(result==-6?(byte)7:(byte)8,0,0,0,0,GameBoard.activePlayer==0?game.blackTime:game.whiteTime,(byte)0,(byte)0);
                } else if(ts==14){
                    // A successful swap, returning 3, exchanges colours: with myColor 0, turn
                    // becomes 0 and myColor becomes 1.
                    if(result==-6&&game.performAction(true,(byte)3,(byte)0,(byte)0,(byte)0,(byte)0)==3){
                        game.turn=game.myColor;
                        game.myColor=(byte)(1-game.myColor);
                        game.swapOffered=false;
                    }
                } else {
                    // Any other flag falls back on pendingOp: 1 with Yes leaves the table, 3 with
                    // Yes schedules task 3.
                    if(pendingOp==1&&result==-6){
                         exitReason=0;// 正常离开游戏
                         resetGameState();
                         
                    } else if(pendingOp==3&&result==-6){
                        AppUtils2.scheduleTask((byte)3);
                    }
                }
            } else {
                // Declining an undo, draw or resign confirm does nothing. Accepting sends the
                // request and then blocks input through loading and awaitingReply until a reply comes
                // or the 25 tick timeout runs out.
                if(result!=-6) return;
                if(ts==13){
                    game.performAction(game.isOpponentTurn(),(byte)4,(byte)0,(byte)0,(byte)0,(byte)0);// 认输
                } else if(ts==12){
                    game.tickTurn();
                } else if(ts==11){
                    game.tickTimeout();
                }
                game.awaitingReply=true;
                game.replyTimeout=25;
                // Makes the next paint during play save a stats label.
                statsPending=true;
                loading=true;
            }
            // Reached for every kind 2 panel except a declined undo, draw or resign confirm, which
            // returns earlier.
            pendingOp=(byte)0;
        }
    }

}
