/*
 * Renders a four-seat tile table on a 240x320 canvas and turns keys, touches and timer ticks into
 * actions sent through the Listener looked up in the constructor. Tile state is kept in per-seat
 * Vectors indexed 0 to 3 (played tiles, exposed meld ids and meld types) plus the local hand, and
 * seat 1 is the seat the local player controls: its discards go to playedCards[1] and its hand is
 * drawn at the bottom. drawBody repaints everything from that state each frame, while handleKey,
 * onTouchAction, onSomething and updateAnimation change it. A request that waits for a reply sets
 * actionBusy, which blocks input until resetTurnState clears it. Public static fields such as
 * showingResult, enabledSlots and autoPlayLocked can also be set from outside this class.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 牌桌界面 —— 渲染牌桌、处理触屏/按键、驱动倒计时与自动托管
public class CardTableScreen extends GameTable {
    /**
     * Receives every outgoing action: onStatus with code 16, 17, 18, 21 or 0, raiseHand, and
     * onItemChanged for a discarded tile.
     */
    private Listener listener;
    /**
     * The sprite sheets are static, so every table instance shares one copy; the constructor loads
     * all of them only while markerArrow is still null, which makes markerArrow the loaded flag.
     */
    private static Image markerArrow;
    private static Image markerActive;
    private static Image markerBase;
    private static Image markerSelect;
    private static Image deckImage;
    private static Image bigBackLeft;
    private static Image bigBackRight;
    private static Image smallDeck;
    private static Image faceRight;
    private static Image faceLeft;
    private static Image faceDown;
    private static Image cursorImage;
    /**
     * Which of the three run choices are legal for the tile on top of activeStack: slot 0 is
     * top-2..top, slot 1 is top-1..top+1, slot 2 is top..top+2. resetTurnState replaces it with a
     * new all-false array.
     */
    public static boolean[] enabledSlots = new boolean[3];
    private final int panelX;
    private int rightStackY;
    private final int edgeX;
    private int leftStackY;
    private final int baseX;
    /**
     * Y of the face-down row drawn for seat 3 at the top of the table.
     */
    private int bottomStackY;
    /**
     * Recomputed on every paintTable call, so hitTest and drawSelectionLine work with the offset
     * of the last painted frame.
     */
    private int handX;
    private final int handStartX;
    private int handY;
    /**
     * True while the four-entry action bar is offered; keys and touches then drive the bar instead
     * of the hand.
     */
    public boolean inSelection;
    /**
     * Indexed like the bar: 0 opens run selection, 1 sends code 17, 2 sends code 18, 3 sends code
     * 21 and closes the choice.
     */
    public boolean[] actionEnabled;
    /**
     * Chooses the form of bar entry 2: 18 claims the top played tile, 19 and 20 act on the last
     * tile of the hand.
     */
    public byte lastAction;
    private int selectedAction;
    /**
     * Seat whose played stack holds the tile being acted on; any value of 4 or more, such as the
     * initial 5, hides the turn cursor.
     */
    public byte activeStack;
    /**
     * Tiles each seat has played, in play order; the last element is the tile claims refer to.
     */
    public Vector[] playedCards;
    public boolean selectingCard;
    /**
     * cardIds and cardTypes are parallel: element i of both describes meld i of that seat, so they
     * must always grow and change together.
     */
    public Vector[] cardIds;
    public Vector[] cardTypes;
    /**
     * Local hand as Integer tile codes, resorted ascending after every change.
     */
    public Vector handCards;
    public Vector discardPile;
    // 四个座位头像的屏幕坐标
    private static final int[] seatX = { 187, 110, 33, 110 };
    private static final int[] seatY = { 140, 237, 140, 43 };
    private int[] stackBaseXArr;
    private int[] stackBaseY;
    /**
     * Origin of each seat's played-tile area; seats 0 and 2 fill columns of eight, seats 1 and 3
     * rows of eight. tableX[1] and tableY[1] also anchor the action bar and its hit area.
     */
    private static int[] tableX = { 191, 88, 28, 133 };
    private static int[] tableY = { 145, 235, 136, 42 };
    /**
     * Inner table rectangle filled in drawBody.
     */
    private static int boxX = 28;
    private static int boxY = 38;
    private static int boxWidth = 180;
    private static int boxHeight = 220;
    /**
     * Where the four-frame turn arrow is drawn for each seat.
     */
    private final int[] handSlotX;
    private final int[] handSlotY;
    /** 是否已拉取到牌桌信息 */
    public boolean infoLoaded;
    public byte initialStack;
    public byte[] byteBuffer;
    private int cardSlotBase;
    private final int maxSlots;
    public int selectedIndex;
    /**
     * Tile cell sizes, measured in the constructor from sheets laid out as 9 columns by 4 rows.
     */
    private int cardRowHeight;
    private int cardWidth;
    private int smallRowHeight;
    private int[] bigCardSize;
    
    /**
     * 1 while the quit-a-started-game dialog is open; onMessageButton acts on 1 and 3 and then
     * sets it back to 0.
     */
    public byte exitMode;
    public boolean pendingExit;
    /**
     * Set when a request was sent and its reply is awaited; blocks keys, hides the bar from
     * hitTest and shows a waiting box.
     */
    public boolean actionBusy;
    /**
     * Newest tile of activeStack, refreshed before each choice key or touch is handled.
     */
    private byte topCard;
    
    /**
     * Counts turn timeouts while auto-play is off; the second one switches auto-play on and
     * restarts the count.
     */
    public int timeoutTicks;
    /**
     * When spectating, shows hand tiles and covered meld tiles face up.
     */
    public static boolean showNumbers;
    public static boolean autoPlayLocked;
    private static String giveUpLabel;
    private static String cancelTrusteeLabel;
    /**
     * Set when the shortened 10-second raise-hand deadline was announced; the next expiry then
     * leaves the table.
     */
    private boolean raiseWarned;
    /**
     * Countdown value stored by clearRoundData, used by updateSoftKeys to resume the lobby
     * countdown.
     */
    private int savedTicks;
    public boolean timerStarted;
    /**
     * Ticks since the last local discard during a game, capped at 4 by updateAnimation.
     */
    public int idleCount;
    /** 本局结算标题 */
    public String wildLabel;
    /**
     * Result view data: totalScore is shown in the total box, roundScores per seat key in the
     * bottom bands, scoreLines as label/value pairs.
     */
    public int totalScore;
    public int[] roundScores;
    public int[] roundFlags;
    public Vector scoreLines;
    /**
     * Code of the extra tile drawn after the top row on the result view.
     */
    public byte wildCount;
    public Vector topRowCards;
    /**
     * Current run slot 0..2 while selectingCard is true.
     */
    int selectIndex;
    // Set by GameSessionHandler when a round ends: the result view (drawHud) shows until Continue.
    public static boolean showingResult;
   
    /**
     * Sets the fixed layout, creates empty per-seat vectors, stores the two labels compared in
     * onSomething and loads the shared sheets once.
     */
    public CardTableScreen(GameScreen3 parent) {
        super(parent);
        this.panelX = 215;
        this.rightStackY = 38;
        this.edgeX = 14;
        this.leftStackY = 38;
        this.baseX = 21;
        this.bottomStackY = 10;
        this.handX = 21;
        this.handStartX = 21;
        this.handY = 271;
        this.actionEnabled = new boolean[4];
        this.activeStack = 5;
        this.stackBaseXArr = new int[]{217, 5, 5, 5};
        this.stackBaseY = new int[]{211, 265, 211, 5};
        this.handSlotX = new int[]{131, 113, 93, 113};
        this.handSlotY = new int[]{142, 163, 142, 124};
        this.infoLoaded = false;
        this.initialStack = 5;
        this.byteBuffer = new byte[2];
        this.cardSlotBase = 40;
        this.maxSlots = 3;
        this.selectedIndex = 0;
        this.bigCardSize = new int[]{0, 0};
        this.exitMode = 0;
        this.pendingExit = false;
        this.actionBusy = false;
        this.timerStarted = false;
        this.idleCount = 0;
        this.totalScore = 0;
        this.roundScores = new int[4];
        this.roundFlags = new int[4];
        this.scoreLines = new Vector();
        this.topRowCards = new Vector();
        this.selectIndex = 0;
        this.listener = (Listener) UiConfig.getScreen(parent.getPanel(), (byte) 3);
        enabledSlots = new boolean[3];
        this.playedCards = new Vector[4];
        this.cardTypes = new Vector[4];
        this.cardIds = new Vector[4];
        this.discardPile = new Vector();
        
        for (int seat = 0; seat < 4; ++seat) {
            this.playedCards[seat] = new Vector();
            this.cardTypes[seat] = new Vector();
            this.cardIds[seat] = new Vector();
        }
        
        this.handCards = new Vector();
        // 4 means no seat's turn: the turn arrow and the extra hidden tile are drawn only for
        // seats 0 to 3.
        defaultLevel = 4;
        giveUpLabel = "\u653e\u5f03";
        cancelTrusteeLabel = "\u53d6\u6d88\u6258\u7ba1";
        // drawBody passes these inherited values to drawTimer.
        score = 105;
        roundCount = 136;
        if (markerArrow == null) {
            markerArrow = AppUtils2.loadImage("marr");
            markerActive = AppUtils2.loadImage("mact");
            markerBase = AppUtils2.loadImage("mbs");
            markerSelect = AppUtils2.loadImage("msc");
            faceDown = AppUtils2.loadImage("mfD");
            faceLeft = AppUtils2.loadImage("mfL");
            faceRight = AppUtils2.loadImage("mfR");
            cursorImage = AppUtils2.loadImage("mlc");
            deckImage = AppUtils2.loadImage("md");
            smallDeck = AppUtils2.loadImage("mod");
            bigBackLeft = AppUtils2.loadImage("mbL");
            bigBackRight = AppUtils2.loadImage("mbR");
        }

        // Both big side sheets are drawn with the cell size measured on bigBackLeft.
        this.cardRowHeight = deckImage.getHeight() / 4;
        this.cardWidth = deckImage.getWidth() / 9;
        this.smallRowHeight = smallDeck.getHeight() / 4;
        this.bigCardSize[0] = bigBackLeft.getWidth() / 9;
        this.bigCardSize[1] = bigBackLeft.getHeight() / 4;
    }

    /**
     * Resets the score object for this game type, tells the listener the current cursor row, and
     * clears ready unless spectating or auto-starting.
     */
    public void onEnter() {
        game.getScore().reset((byte) 3, 5);
        this.infoLoaded = false;
        this.listener.onIndexChanged((int) GameScreen3.cursorRow);
        if (!isSpectating && !Config.autoStart) {
            this.listener.setReady(false);
        }

    }

    public void onExit() {
    }
    
    /**
     * Returns the table to its pre-game state: fresh empty vectors for every seat, no turn,
     * raise-hand state 2, closed choice, and all timers and auto-play counters zeroed. When the
     * score state is 3 and the player list is open or screen 105 is not shown, it goes back to the
     * menu first.
     */
    public void clearBoard() {
        gameStarted = false;
        roomState = -1;
        this.playedCards = null;
        this.playedCards = new Vector[4];
        this.cardTypes = null;
        this.cardIds = null;
        this.cardTypes = new Vector[4];
        this.cardIds = new Vector[4];
        this.discardPile = null;
        this.discardPile = new Vector();
        
        for (int var1 = 0; var1 < 4; ++var1) {
            this.playedCards[var1] = new Vector();
            this.cardTypes[var1] = new Vector();
            this.cardIds[var1] = new Vector();
        }
        
        this.handCards = null;
        this.handCards = new Vector();
        defaultLevel = 4;
        // Rank 2 is the not-yet-raised state that updateSoftKeys and updateAnimation test for.
        if (GameScreen3.config != null) {
            GameScreen3.config.rank = 2;
        }
        
        resetTurnState();
        if (!isSpectating && game.getScore().state == 3 && (game.getPlayers().ready || canvas.screenId != 105)) {
            returnToMenu();
        }

        this.actionBusy = false;
        this.timerStarted = false;
        readyCount = 0;
        this.raiseWarned = false;
        scoreTotal = 0;
        this.savedTicks = 0;
        this.idleCount = 0;
    }
    
    /**
     * Rebuilds the menu each time the table is shown, or only asks the player list to redraw when
     * that overlay is open. Returns at once if another screen is current.
     */
    public void onShow() {
        if (canvas.getScreen() != this) {
            return;
        }
        pendingInvite = false;
        if (!game.getPlayers().ready) {
            Object var1 = null;
            Object var2 = null;
            String[] var3;
            boolean[] var4;
            if (isSpectating) {
                // onSomething dispatches on the zero-based index into these arrays, so index 4 is
                // the fifth entry, which differs between spectators and players.
                var3 = new String[]{"1.聊天", "2.玩家信息", "3.系统设置", "4.帮助", "5.快速游戏", "6.显示导航栏", "7.离开游戏", "8.返回主菜单"};
                var4 = new boolean[]{true, true, true, true, true, true, true, true};
            } else {
                var3 = new String[]{"1.聊天", "2.玩家信息", "3.系统设置", "4.帮助", roomState != -1 ? "5.取消托管" : "5.托管", "6.换桌", "7.显示导航栏", "8.离开游戏", "9.返回主菜单"};
                // The auto-play entry is enabled only during a game with fewer than two forced
                // auto-plays; changing table only before a game.
                var4 = new boolean[]{true, true, true, true, gameStarted && scoreTotal < 2, !gameStarted, true, true, true};
            }
            AppUtils2.setMenu(var3, var4, (String[][])null, (boolean[][])null);
        } else {
            game.getPlayers().needRedraw = true;
        }
        
        if (displayHolder.getCurrent() != canvas) {
            displayHolder.setCurrent(canvas);
        }
    }
    
    /**
     * Paints in layers: background, grid, table box, centre image, timer, tiles or result view,
     * action bar, one status box, player list or soft keys, menu bar.
     */
    protected void drawBody(Graphics var1) {
        var1.setColor(1930685);
        var1.fillRect(0, 0, 240, 320);
        drawGrid(var1, 1667255);
        var1.setColor(2128837);
        var1.fillRect(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        AppUtils2.drawAnchoredImage(spareImage, 120, (AppUtils2.screenHeight >> 1) - 10, 210, 0, 70, 95, 3, var1);
        // The countdown is shown to a seated player once timerStarted is set and to a spectator
        // once the game runs, but not while waiting for a result.
        if (this.timerStarted && !isSpectating || gameStarted && isSpectating) {
            if (!waitingForResult) {
                this.drawTimer(var1, score, roundCount);
            }
        }
        
        // While the result view is up the tiles are not painted, since drawHud covers the whole
        // screen.
        if (!showingResult) {
            this.paintTable(var1);
        }
        
        if (!isSpectating && inSelection) {
            this.paintActionBar(var1, tableX[1], tableY[1]);
        } else if (showingResult) {
            this.drawHud(var1);
        }
        
        // At most one status box is shown: loading first, then a pending claim, then table info
        // not yet loaded.
        if (loading) {
            drawTitleBox(var1, "\u8bf7\u7a0d\u5019...");
        } else if (!isSpectating && this.actionBusy) {
            drawTitleBox(var1, "\u6b63\u5728\u62e6\u724c...");
        } else if (!this.infoLoaded && !isSpectating) {
            drawTitleBox(var1, "\u62c9\u53d6\u4fe1\u606f,\u8bf7\u7a0d\u5019...");
        }
        
        // With the player list open it paints itself and handles soft keys; otherwise
        // updateSoftKeys runs, which can also start the lobby countdown.
        if (game.getPlayers().ready) {
            game.getPlayers().setKickMode(!gameStarted);
            var1.setFont(AppUtils2.menuFont);
            game.getPlayers().paint(var1);
        } else {
            this.updateSoftKeys();
        }

        drawMenuBar(var1);
    }
    
    /**
     * Draws, during a game, the turn arrow, local hand, run preview or hand cursor, the four
     * played stacks, turn cursor, face-down counts and exposed melds; seat heads are drawn in
     * every phase.
     */
    private synchronized void paintTable(Graphics var1) {
        if (gameStarted) {
            if (defaultLevel < 4) {
                // markerArrow holds four frames side by side: clipping to one quarter at the
                // seat's slot and shifting the sheet left by defaultLevel quarters shows frame
                // defaultLevel. For defaultLevel 2 the clip is at (93,142) and the sheet is drawn
                // at 93 - 2*w/4.
                var1.setClip(this.handSlotX[defaultLevel], this.handSlotY[defaultLevel], markerArrow.getWidth() / 4, markerArrow.getHeight());
                var1.drawImage(markerArrow, this.handSlotX[defaultLevel] - defaultLevel * markerArrow.getWidth() / 4, this.handSlotY[defaultLevel], 0);
                var1.setClip(0, 0, 240, 320);
            }

            // The hand starts after seat 1's exposed melds, three tile widths per meld: with 2
            // melds and cardWidth 15, handX = 21 + 45*2 = 111.
            int var2 = 3 * this.cardWidth;
            this.handX = 21 + var2 * this.cardIds[1].size();

            int var3;
            int var4;
            for(var3 = 0; var3 < this.handCards.size(); ++var3) {
                if (!isSpectating) {
                    if (var3 != this.selectedIndex) {
                        this.drawCard(var1, this.handX + var3 * this.cardWidth, this.handY, (Integer)this.handCards.elementAt(var3), 0);
                    } else {
                        // The selected tile is raised by a third of its height.
                        this.drawCard(var1, this.handX + var3 * this.cardWidth, this.handY - this.cardRowHeight / 3, (Integer)this.handCards.elementAt(var3), 0);
                    }
                } else if (showNumbers) {
                    this.drawCard(var1, this.handX + var3 * this.cardWidth, this.handY, (Integer)this.handCards.elementAt(var3), 0);
                } else {
                    var1.drawImage(faceDown, this.handX + var3 * this.cardWidth, this.handY, 0);
                }
            }
            
            // During run selection the bracket from drawPreview replaces the hand cursor;
            // spectators get neither.
            if (isSpectating || selectingCard) {
                if (!isSpectating) {
                    this.drawPreview(var1, (Integer)this.playedCards[this.activeStack].elementAt(this.playedCards[this.activeStack].size() - 1));
                }
            } else if (!loading) {
                var1.drawImage(markerSelect, this.handX + this.selectedIndex * this.cardWidth, this.handY - 1 - this.cardRowHeight / 3, 0);
            }

            int var6;
            // Seat 0 fills columns of eight: column i/8 steps left by a tile width, row i%8 steps
            // up by a tile height less 3 pixels of overlap, so tile 9 is column 1, row 1. Drawn
            // from last to first so each earlier tile paints over the overlap.
            for(var6 = this.playedCards[0].size() - 1; var6 >= 0; --var6) {
                var3 = tableX[0] - var6 / 8 * this.bigCardSize[0];
                var4 = tableY[0] - var6 % 8 * (this.bigCardSize[1] - 3);
                this.drawCard(var1, var3, var4, (Integer)this.playedCards[0].elementAt(var6), 3);
            }

            // Seat 1 uses the small sheet in rows of eight going right, each further row moving up
            // by a small tile height less 3, also drawn last to first.
            for(var6 = this.playedCards[1].size() - 1; var6 >= 0; --var6) {
                var3 = tableX[1] + var6 % 8 * this.cardWidth;
                var4 = tableY[1] - var6 / 8 * (this.smallRowHeight - 3);
                this.drawCard(var1, var3, var4, (Integer)this.playedCards[1].elementAt(var6), 1);
            }

            int var5 = this.playedCards[2].size();
            // Seat 2 mirrors seat 0: columns step right and rows step down, drawn in play order.
            for(var6 = 0; var6 < var5; ++var6) {
                var3 = tableX[2] + var6 / 8 * this.bigCardSize[0];
                var4 = tableY[2] + var6 % 8 * (this.bigCardSize[1] - 3);
                this.drawCard(var1, var3, var4, (Integer)this.playedCards[2].elementAt(var6), 2);
            }

            var5 = this.playedCards[3].size();
            // Seat 3 fills rows of eight stepping left, further rows moving down.
            for(var6 = 0; var6 < var5; ++var6) {
                var3 = tableX[3] - var6 % 8 * this.cardWidth;
                var4 = tableY[3] + var6 / 8 * (this.smallRowHeight - 3);
                this.drawCard(var1, var3, var4, (Integer)this.playedCards[3].elementAt(var6), 1);
            }
            
            this.paintTurnMarker(var1);
            var3 = 9;
            // 其余三家手中剩余牌背的数量
            var5 = 13 - this.cardIds[0].size() * 3;
            // The seat whose turn it is holds one extra tile, so one meld gives 13 - 3 = 10 backs,
            // or 11 on that seat's turn.
            if (defaultLevel == 0) {
                ++var5;
            }

            for(var6 = 0; var6 < var5; ++var6) {
                var1.drawImage(faceRight, 215, this.rightStackY + var6 * var3, 0);
            }

            var5 = 13 - this.cardIds[2].size() * 3;
            if (defaultLevel == 2) {
                ++var5;
            }

            for(var6 = 0; var6 < var5; ++var6) {
                var1.drawImage(faceLeft, 14, this.leftStackY + var6 * var3, 0);
            }

            var5 = 13 - this.cardIds[3].size() * 3;
            if (defaultLevel == 3) {
                ++var5;
            }

            for(var6 = 0; var6 < var5; ++var6) {
                // The top seat's backs start after its melds, three tile widths per meld, like the
                // local hand.
                var1.drawImage(faceDown, 21 + var2 * this.cardIds[3].size() + var6 * this.cardWidth, this.bottomStackY, 0);
            }

            // Melds are spaced 41 pixels vertically for seats 0 and 2 and 45 horizontally for
            // seats 1 and 3; only the first four melds of each seat are drawn, lowest index last.
            var4 = 41;
            var2 = 45;

            for(var6 = 3; var6 >= 0; --var6) {
                int var8;
                if (this.cardIds[0].size() > var6) {
                    var8 = ((Integer)this.cardTypes[0].elementAt(var6)).intValue();
                    var3 = ((Integer)this.cardIds[0].elementAt(var6)).intValue();
                    this.drawMeld(var1, (byte)0, this.stackBaseXArr[0], this.stackBaseY[0] - var4 * var6, var8, var3);
                }
                
                if (this.cardIds[1].size() > var6) {
                    var8 = ((Integer)this.cardTypes[1].elementAt(var6)).intValue();
                    var3 = ((Integer)this.cardIds[1].elementAt(var6)).intValue();
                    this.drawMeld(var1, (byte)1, this.stackBaseXArr[1] + var2 * var6, this.stackBaseY[1], var8, var3);
                }
                
                if (this.cardIds[2].size() > var6) {
                    var8 = ((Integer)this.cardTypes[2].elementAt(var6)).intValue();
                    var3 = ((Integer)this.cardIds[2].elementAt(var6)).intValue();
                    this.drawMeld(var1, (byte)2, this.stackBaseXArr[2], this.stackBaseY[2] - var4 * var6, var8, var3);
                }
                
                if (this.cardIds[3].size() > var6) {
                    var8 = ((Integer)this.cardTypes[3].elementAt(var6)).intValue();
                    var3 = ((Integer)this.cardIds[3].elementAt(var6)).intValue();
                    this.drawMeld(var1, (byte)3, this.stackBaseXArr[3] + var2 * var6, this.stackBaseY[3], var8, var3);
                }
            }
        }

        // Each player entry is placed by the direction MatchSlots gives for its seat, which
        // indexes seatX and seatY.
        int var11 = this.playerTable.items.size();

        for(int var12 = 0; var12 < var11; ++var12) {
            PlayerEntry var8 = (PlayerEntry)this.playerTable.items.elementAt(var12);
            byte var6 = MatchSlots.directionFor(var8.seat);
            if (!gameStarted) {
                int var4 = var8.level;
                // level picks the head frame, level times headsHeight across the sheet; 105 or
                // more falls back to frame 0.
                var4 = var4 < 105 ? var4 * headsHeight : 0;
                AppUtils2.drawAnchoredImage(headsImage, seatX[var6], seatY[var6], var4, 0, headsHeight, headsHeight, 20, var1);
                // Flag bit 0x80000 adds a small icon at the head's bottom-right corner (anchor 40
                // is BOTTOM|RIGHT).
                if ((var8.flags & 524288) == 524288) {
                    var1.drawImage(sqqIcon, seatX[var6] + headsHeight + 1, seatY[var6] + headsHeight + 1, 40);
                }
            } else {
                // An entry with rank 5 during a game has its head covered by a box showing the
                // right half of autoImage.
                if (var8.rank == 5) {
                    var1.setColor(1667255);
                    var1.fillRect(seatX[var6] - 3, seatY[var6] - 3, headsHeight + 6, headsHeight + 6);
                    var1.setColor(0);
                    var1.drawRect(seatX[var6] - 3, seatY[var6] - 3, headsHeight + 5, headsHeight + 5);
                    AppUtils2.drawAnchoredImage(this.autoImage, seatX[var6], seatY[var6], this.autoImage.getWidth() / 2, 0, this.autoImage.getWidth() / 2, this.autoImage.getHeight(), 0, var1);
                }

                // The local auto-play badge uses list position 1 rather than a direction and draws
                // the left half of autoImage at seat position 1 whenever roomState is not -1.
                if (var12 == 1 && roomState != -1) {
                    var1.setColor(1667255);
                    var1.fillRect(seatX[1] - 3, seatY[1] - 3, headsHeight + 6, headsHeight + 6);
                    var1.setColor(0);
                    var1.drawRect(seatX[1] - 3, seatY[1] - 3, headsHeight + 5, headsHeight + 5);
                    AppUtils2.drawAnchoredImage(this.autoImage, seatX[1], seatY[1], 0, 0, this.autoImage.getWidth() / 2, this.autoImage.getHeight(), 0, var1);
                }
            }

            // Before a game, rank 3 puts hdImage beside the head on the side facing the table
            // centre: left of direction 0, above 1, below 3, and right of 2 by default.
            if (!gameStarted && var8.rank == 3) {
                int var7 = GameHallScreen.hdImage.getHeight();
                int var9 = GameHallScreen.hdImage.getWidth();
                int var4 = seatX[var6] + headsHeight + 2;
                int var5 = seatY[var6] + (headsHeight - var7 >> 1);
                if (var6 == 0) {
                    var4 = seatX[var6] - var9 - 2;
                } else if (var6 == 1) {
                    var4 = seatX[var6] + (headsHeight - var9 >> 1);
                    var5 = seatY[var6] - var7 - 2;
                } else if (var6 == 3) {
                    var4 = seatX[var6] + (headsHeight - var9 >> 1);
                    var5 = seatY[var6] + headsHeight + 2;
                }

                var1.drawImage(GameHallScreen.hdImage, var4, var5, 20);
            }

            Object var10 = null;
        }
        
    }
    
    /**
     * Points cursorImage at the newest tile of activeStack, using paintTable's position formulas
     * with index n-1. Each anchor puts the cursor on the tile's open side: 10 (VCENTER|RIGHT) left
     * of seat 0's tile, 33 (BOTTOM|HCENTER) above seat 1's, 6 (VCENTER|LEFT) right of seat 2's, 17
     * (TOP|HCENTER) below seat 3's. With 10 tiles on seat 0, index 9 lies in column 1, row 1.
     */
    private void paintTurnMarker(Graphics var1) {
        if (this.activeStack < 4 && GameTable.gameStarted) {
            int var2 = this.playedCards[this.activeStack].size();
            if (var2 > 0) {
                int var3;
                int var4;
                switch(this.activeStack) {
                    case 0:
                        var3 = tableX[0] - (var2 - 1) / 8 * this.bigCardSize[0];
                        var4 = tableY[0] - (var2 - 1) % 8 * (this.bigCardSize[1] - 3);
                        var1.drawImage(cursorImage, var3 - 1, var4 + this.bigCardSize[1] / 2, 10);
                        break;
                    case 1:
                        var3 = tableX[1] + (var2 - 1) % 8 * this.cardWidth;
                        var4 = tableY[1] - (var2 - 1) / 8 * (this.smallRowHeight - 3);
                        var1.drawImage(cursorImage, var3 + this.cardWidth / 2, var4 - 1, 33);
                        break;
                    case 2:
                        var3 = tableX[2] + ((var2 - 1) / 8 + 1) * this.bigCardSize[0];
                        var4 = tableY[2] + (var2 - 1) % 8 * (this.bigCardSize[1] - 3);
                        var1.drawImage(cursorImage, var3 + 1, var4 + this.bigCardSize[1] / 2, 6);
                        break;
                    case 3:
                        var3 = tableX[3] - (var2 - 1) % 8 * this.cardWidth;
                        var4 = tableY[3] + ((var2 - 1) / 8 + 1) * (this.smallRowHeight - 3);
                        var1.drawImage(cursorImage, var3 + this.cardWidth / 2, var4 + 1, 17);
                }
            }
        }

    }
    
    /**
     * Sets the soft key labels for the current phase; spectators get Back, or only Continue on the
     * result view. A seated player gets giveUpLabel during an offered choice unless auto-play is
     * locked, Continue on results, and Raise hand before a game while rank is neither 3 nor 4.
     * Loading hides the right key.
     */
    private void updateSoftKeys() {
        leftSoftLabel = AppUtils2.labelMenu;
        rightSoftLabel = null;
        if (isSpectating) {
            if (showingResult) {
                leftSoftLabel = null;
                rightSoftLabel = AppUtils2.labelContinue;
            } else {
                rightSoftLabel = AppUtils2.labelBack;
            }
        } else {
            if (gameStarted) {
                if (inSelection && !this.autoPlayLocked) {
                    rightSoftLabel = giveUpLabel;
                }
            } else if (showingResult) {
                rightSoftLabel = AppUtils2.labelContinue;
            } else if (GameScreen3.config != null && GameScreen3.config.rank != 3 && GameScreen3.config.rank != 4 && !waitingForResult) {
                if (!this.timerStarted) {
                    this.timerStarted = true;
                    // Resumes the countdown saved when the last result closed: 30 - (30 -
                    // savedTicks) is savedTicks, so 12 resumes at 12, while 0 or less starts a
                    // fresh 30.
                    this.setCountdown(30 - (this.savedTicks > 0 ? 30 - this.savedTicks : 0));
                }

                rightSoftLabel = AppUtils2.labelRaiseHand;
            }

            if (loading) {
                rightSoftLabel = null;
            }
        }

    }
    
    /**
     * Per-tick timer logic: during the local turn (defaultLevel 1) it handles timeouts and
     * auto-play; outside a game it enforces the raise-hand deadline and closes a result left open.
     */
    public void updateAnimation() {
        if (gameStarted && this.idleCount <= 3) {
            ++this.idleCount;
        }
    
        if (gameStarted && defaultLevel == 1) {
            // With auto-play on the countdown is forced to 0, so the timeout branch acts for the
            // player every tick.
            if (roomState != -1) {
                countdown = 0;
            } else if (countdown == 6) {
                AppUtils2.playSound((byte) 0, "mid");
                AppUtils2.vibrate(100);
            }

            // 出牌超时：自动出牌，连续两次超时则转为托管
            if (!isSpectating && countdown <= 0 && !this.autoPlayLocked) {
                pendingInvite = false;
                // Only timeouts with auto-play off are counted: the first just plays, the second
                // forces auto-play (roomState 0) and adds one to scoreTotal; at 2 the player is
                // warned and onShow has already disabled the menu entry.
                if (roomState == -1) {
                    ++this.timeoutTicks;
                    if (this.timeoutTicks >= 2) {
                        roomState = 0;
                        ++scoreTotal;
                        if (canvas.screenId == 105) {
                            onShow();
                        }

                        if (scoreTotal >= 2) {
                            showToast("\u7531\u4e8e\u60a8\u957f\u65f6\u95f4\u6ca1\u6709\u52a8\u4f5c,\u8fde\u7eed\u4e24\u6b21\u88ab\u7cfb\u7edf\u81ea\u52a8\u6258\u7ba1\u6e38\u620f,\u6b64\u5c40\u5c06\u4e00\u76f4\u6258\u7ba1\u81f3\u7ed3\u675f");
                            showTrusteeWarning();
                        }
                        this.timeoutTicks = 0;
                    }
                }

                // The timed-out action gives up an offered choice, or discards the last hand tile
                // by simulating key 8 with a keyCode (999) no branch tests.
                if (inSelection) {
                    onSomething(giveUpLabel);
                } else {
                    selectedIndex = handCards.size() - 1;
                    handleKey(8, 999);
                }
            }
        } else if (!gameStarted && !isSpectating && !waitingForResult && !loading && (this.exitMode <= 0 || this.exitMode == 3)) {
            // Six seconds before expiry the player is warned by sound and vibration.
            if (countdown == 6) {
                returnToMenu();
                AppUtils2.playSound((byte) 0, "mid");
                AppUtils2.vibrate(100);
            } else if (readyCount == 3 && GameScreen3.config.rank == 2 && countdown > 10) {
                returnToMenu();
                this.raiseWarned = true;
                AppUtils2.vibrate(100);
                this.setCountdown(10);
                AppUtils2.enqueueScreen(
                        new SidePanel((byte) 1, "\u63d0\u793a",
                                "\u5176\u4ed6\u73a9\u5bb6\u5df2\u4e3e\u624b,\u8bf7\u572810\u79d2\u5185\u4e3e\u624b,\u5426\u5219\u5c06\u9000\u51fa\u6e38\u620f!", null,
                                AppUtils2.labelOk,
                                10000, -7));
            } else if (this.raiseWarned && countdown == 0 && GameScreen3.config.rank == 2) {
                exitReason = 0;
                resetGameState();
            } else if (this.timerStarted && !this.raiseWarned && countdown == 0 && GameScreen3.config.rank == 2 && !waitingForResult) {
                AppUtils2.enqueueScreen(
                        new SidePanel((byte) 1, "\u63d0\u793a",
                                "30\u79d2\u5185\u672a\u4e3e\u624b,\u7cfb\u7edf\u8bf7\u60a8\u79bb\u5f00\u6e38\u620f\u684c",
                                null, AppUtils2.labelOk, 8000, -7));
                exitReason = 0;
                resetGameState();
            } else if (countdown == 24 && showingResult) {
                onSomething(AppUtils2.labelContinue);
            }
        }
    }
    
    /**
     * Closes the result view, empties the round data, and stores the current countdown so
     * updateSoftKeys resumes it rather than restarting at 30.
     */
    public void clearRoundData() {
        showingResult = false;
        this.wildLabel = null;
        this.topRowCards = new Vector();
        this.roundScores = new int[4];
        this.roundFlags = new int[4];
        this.scoreLines = new Vector();
        this.savedTicks = countdown;
    }
    
    /**
     * Ignored while a reply is awaited or loading. Routing goes to the player list (keys 1, 6, 2
     * and 5 only), then the result view, then for a seated player the choice bar or the hand. Keys
     * 2, 5 and 8 are paired with key codes 52, 54 and 53, the '4', '6' and '5' number keys, and 57
     * ('9') toggles auto-play.
     */
    protected void handleKey(int key, int keyCode) {
        if (!this.actionBusy && !loading) {
            if (game.getPlayers().ready) {
                if (key != 1 && key != 6 && key != 2 && key != 5) {
                    return;
                }
                game.getPlayers().onKey(key);
            } else if (showingResult) {
                if (key == 8) {
                    this.clearRoundData();
                }
            } else {
                if (isSpectating) {
                    return;
                }
                // Raising the hand with key 8 does not return, so the same key is also checked by
                // the hand branch below.
                if (!gameStarted && key == 8) {
                    this.onSomething(AppUtils2.labelRaiseHand);
                }
                
                // The bar is driven by keys only while auto-play is off; topCard is the tile being
                // claimed.
                if (inSelection && roomState == -1) {
                    this.topCard = (byte) ((Integer) this.playedCards[this.activeStack].elementAt(this.playedCards[this.activeStack].size() - 1)).intValue();
                    if (selectingCard) {
                        // Steps to the previous enabled slot, wrapping from 0 to 2; the outer loop
                        // is left by the break after the first pass.
                        if (key == 2 || keyCode == 52) {
                            do {
                                do {
                                    if (this.selectIndex < 0) {
                                        break;
                                    }
                                    
                                    if (this.selectIndex == 0) {
                                        this.selectIndex = 2;
                                    } else {
                                        --this.selectIndex;
                                    }
                                } while(!enabledSlots[this.selectIndex]);
                                break;
                            } while(!enabledSlots[this.selectIndex]);
                        }
 
                        // Steps to the next enabled slot, wrapping from 2 to 0.
                        if (key == 5 || keyCode == 54) {
                            do {
                                do {
                                    if (this.selectIndex > 2) {
                                        break;
                                    }
                                    
                                    if (this.selectIndex == 2) {
                                        this.selectIndex = 0;
                                    } else {
                                        ++this.selectIndex;
                                    }
                                } while(!enabledSlots[this.selectIndex]);
                                break;
                            } while(!enabledSlots[this.selectIndex]);
                        }
                        // Sends code 16 with the lowest tile of the chosen run: for top tile 25,
                        // slot 0 sends 23, slot 1 sends 24, slot 2 sends 25.
                        if (key == 8 || keyCode == 53) {
                            this.actionBusy = true;
                            switch(this.selectIndex) {
                                case 0:
                                    this.listener.onStatus((byte) 1, (byte) 16, (byte) (this.topCard - 2));
                                    break;
                                case 1:
                                    this.listener.onStatus((byte) 1, (byte) 16, (byte) (this.topCard - 1));
                                    break;
                                case 2:
                                    this.listener.onStatus((byte) 1, (byte) 16, (byte) this.topCard);
                            }
                        }
                    } else {
                        // Moves to the previous bar entry, wrapping 0 to 3, then keeps stepping
                        // back past disabled entries.
                        if (key == 2 || keyCode == 52) {
                            if (this.selectedAction > 0) {
                                --this.selectedAction;
                            } else {
                                this.selectedAction = 3;
                            }

                            while(this.selectedAction >= 0) {
                                if (this.actionEnabled[this.selectedAction]) {
                                    break;
                                }
                                
                                --this.selectedAction;
                                if (this.selectedAction < 0) {
                                    this.selectedAction = 3;
                                }
                            }
                        }

                        // Moves to the next bar entry, wrapping 3 to 0, then keeps stepping
                        // forward past disabled entries.
                        if (key == 5 || keyCode == 54) {
                            if (this.selectedAction < 3) {
                                ++this.selectedAction;
                            } else {
                                this.selectedAction = 0;
                            }

                            while(this.selectedAction <= 3) {
                                if (this.actionEnabled[this.selectedAction]) {
                                    break;
                                }
                                
                                ++this.selectedAction;
                                if (this.selectedAction > 3) {
                                    this.selectedAction = 0;
                                }
                            }
                        }

                        // Acting before time ran out, with auto-play off, clears the timeout
                        // count.
                        if (key == 8 || keyCode == 53) {
                            if (countdown != 0 && roomState == -1) {
                                timeoutTicks = 0;
                            }

                            switch(this.selectedAction) {
                                case 0:
                                    // Entry 0 sends nothing yet; it switches to run-slot
                                    // selection.
                                    if (this.actionEnabled[0] && !this.actionBusy) {
                                        this.selectingCard = true;
                                        return;
                                    }
                                    break;
                                case 1:
                                    if (this.actionEnabled[1] && !this.actionBusy) {
                                        this.actionBusy = true;
                                        this.listener.onStatus((byte) 1, (byte) 17, (byte) ((Integer) this.playedCards[this.activeStack].elementAt(this.playedCards[this.activeStack].size() - 1)).intValue());
                                    }
                                    break;
                                case 2:
                                    if (this.actionEnabled[2] && !this.actionBusy) {
                                        Integer var3;
                                        // lastAction 18 claims the top played tile and waits for
                                        // the reply. 19 and 20 act on the last hand tile at once
                                        // without actionBusy: 19 records a type-18 meld and
                                        // removes four copies, one per removeValue call; 20
                                        // removes one copy and turns the matching type-17 meld
                                        // into type 20.
                                        if (this.lastAction == 18) {
                                            this.actionBusy = true;
                                            this.listener.onStatus((byte) 1, (byte) 18, (byte) ((Integer) this.playedCards[this.activeStack].elementAt(this.playedCards[this.activeStack].size() - 1)).intValue());
                                        } else if (this.lastAction == 19) {
                                            var3 = (Integer) this.handCards.elementAt(this.handCards.size() - 1);
                                            this.listener.onStatus((byte) 1, (byte) 18, (byte) var3.intValue());
                                            this.afterMeld((byte) 1, (byte) 18, (byte) var3.intValue());

                                            for(int var4 = 0; var4 < 4; ++var4) {
                                                removeValue((byte) var3.intValue(), this.handCards);
                                            }
                                        } else if (this.lastAction == 20) {
                                            var3 = (Integer) this.handCards.elementAt(this.handCards.size() - 1);
                                            this.listener.onStatus((byte) 1, (byte) 18, (byte) var3.intValue());
                                            this.afterMeld((byte) 1, (byte) 18, (byte) var3.intValue());
                                            removeValue((byte) var3.intValue(), this.handCards);
                                            this.upgradeCard((byte) 1, (byte) var3.intValue());
                                        }
                                    }
                                    break;
                                case 3:
                                    // Sends code 21, closes the choice and resorts the hand with
                                    // the cursor at 0.
                                    if (this.actionEnabled[3] && !this.actionBusy) {
                                        this.listener.onStatus((byte) 1, (byte) 21, (byte) 0);
                                        resetTurnState();
                                        this.handCards = sortAscending(this.handCards);
                                        this.selectedIndex = 0;
                                    }
                            }
                        }
                    }
                } else if (key != 2 && keyCode != 52) {
                    if (key != 5 && keyCode != 54) {
                        if ((key == 8 || keyCode == 53) && defaultLevel == 1) { // 我方回合，打出选中的牌
                            this.discardHandCard(this.selectedIndex);
                            this.idleCount = 0;
                            if (countdown != 0 && roomState == -1) {
                                this.timeoutTicks = 0;
                            }
                        }
                    } else {
                        if (this.selectedIndex < this.handCards.size() - 1) {
                            ++this.selectedIndex;
                        } else {
                            this.selectedIndex = 0;
                        }
                        canvas.repeatCount = 1;
                    }
                } else {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    } else {
                        this.selectedIndex = this.handCards.size() - 1;
                    }
                    canvas.repeatCount = 1;
                }

                // '9' toggles auto-play: roomState 1 when the player turns it on, -1 when off.
                // Once scoreTotal has reached 2 it is held at the forced state 0 with a warning
                // instead.
                if (gameStarted && !isSpectating && keyCode == 57) {
                    if (roomState != -1) {
                        roomState = -1;
                    } else {
                        roomState = 1;
                    }

                    if (scoreTotal >= 2) {
                        roomState = 0;
                        showTrusteeWarning();
                        return;
                    }
                    
                    showToast(roomState != -1 ? "\u6e38\u620f\u6258\u7ba1\u4e2d!" : "\u6258\u7ba1\u53d6\u6d88");
                    timeoutTicks = 0;
                    onShow();
                }
            }
            canvas.repaint();
            return;
        }
    }
    
    /**
     * Handles soft-key and menu labels by comparing them with the shared label strings, tested in
     * a fixed order: loading (only Cancel), menu selection, closing the player list, spectator
     * Back, Raise hand, result Continue, giveUpLabel, cancelTrusteeLabel. A null label does
     * nothing.
     */
    public void onSomething(String var1) {
        if (var1 == null) {
            return;
        }
        if (loading) {
            if (var1.equals(AppUtils2.labelCancel)) {
                loading = false;
                waitingForResult = false;
            }
            return;
        }
        if (menuActive && var1.equals(AppUtils2.labelSelect)) {
            // Items the base class does not handle are dispatched by zero-based index into the
            // arrays built in onShow, so one index can mean different items for spectators and
            // players.
            if (!super.handleMenuCommand(var1)) {
                switch(AppUtils2.getSelection()[0]) {
                    case 4:
                        if (isSpectating) {
                            exitReason = 5;
                            this.forceQuit(false);
                            return;
                        }

                        if (roomState != -1) {
                            roomState = -1;
                        } else {
                            roomState = 1;
                        }

                        this.onShow();
                        this.timeoutTicks = 0;
                        break;
                    case 5:
                        if (isSpectating) {
                            break;
                        }

                        enterGame((byte) 4);
                        break;
                    case 6:
                        if (isSpectating) {
                            exitReason = 4;
                            this.forceQuit(false);
                            return;
                        }
                        break;
                    case 7:
                        if (isSpectating) {
                            game.getDialog().setScreen((byte) 3, 0);
                            canvas.showScreen((byte) 108, false);
                        } else if (gameStarted) {
                            this.exitMode = 1;
                            AppUtils2.enqueueScreen(
                                    new SidePanel((byte) 2, "\u63d0\u793a",
                                            "\u6e38\u620f\u5df2\u5f00\u59cb,\n\u5f3a\u9000\u4f1a\u52a0\u500d\u6263\u5206!\n\u786e\u5b9a\u9000\u51fa\u5417?", AppUtils2.labelYes,
                                            AppUtils2.labelNo, 6000, -7));
                        } else {
                            exitReason = 0;
                            this.resetGameState();
                            readyCount = 0;
                            this.raiseWarned = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        } else if (game.getPlayers().ready && var1.equals(AppUtils2.labelBack)) {
            game.getPlayers().ready = false;
            this.onShow();
            System.gc();
        } else if (lastStatus >= 0 && isSpectating && var1.equals(AppUtils2.labelBack)) {
            exitReason = 4;
            this.forceQuit(false);
        } else if (var1.equals(AppUtils2.labelRaiseHand) && this.infoLoaded) {
            this.listener.raiseHand();
            GameScreen3.config.rank = 3;
            this.setCountdown(0);
            if (!game.getPlayers().isFlagged()) {
                showToast("\u60a8\u4e0d\u662f\u8d85\u7ea7\u73a9\u5bb6,\u4e0d\u80fd\u8e22\u4eba. \u60a8\u53ef\u4ee5\u53d1\u77ed\u4fe1\"QQY\"\u523010600000000\u6839\u636e\u63d0\u793a\u5f00\u901a\u8d85\u7ea7\u73a9\u5bb6\u529f\u80fd.");
            } else {
                showToast("\u60a8\u662f\u8d85\u7ea7\u73a9\u5bb6,\u53ef\u4ee5\u8e22\u6389\u90a3\u4e9b\u957f\u65f6\u95f4\u4e0d\u5f00\u59cb\u6e38\u620f\u7684\u5bb6\u4f19!");
            }
        } else if (showingResult) {
            if (var1.equals(AppUtils2.labelContinue)) {
                if (!isSpectating) {
                    this.clearRoundData();
                } else {
                    showingResult = false;
                }

                isActive = false;
            }
        } else if (inSelection) {
            // Closes the bar and sends code 0 with zero arguments.
            if (!this.autoPlayLocked && var1.equals(giveUpLabel)) {
                inSelection = false;
                this.actionEnabled = new boolean[4];
                this.listener.onStatus((byte) 0, (byte) 0, (byte) 0);
                resetTurnState();
                this.selectedIndex = 0;
            }
        } else if (roomState != -1 && var1.equals(cancelTrusteeLabel)) {
            roomState = -1;
            this.timeoutTicks = 0;
            this.onShow();
        }
        canvas.repaint();
    }
    
    /**
     * Touch version of handleKey: the first tap on a bar entry or hand tile selects it and a
     * second tap on the same one confirms it. During run selection the tapped hand tile must be
     * one the chosen slot needs.
     */
    protected void onTouchAction(int x, int y) {
        int index;
        Integer var5;

        if (game.getPlayers().ready) {
            game.getPlayers().onDrag(x, y);
            return;
        }

        if (loading) {
            return;
        }

        index = this.hitTest(x, y);

        if (inSelection) {
            this.topCard = (byte) ((Integer) this.playedCards[this.activeStack].elementAt(this.playedCards[this.activeStack].size() - 1)).intValue();
            if (this.selectingCard) {
                if (index >= 0 && index < this.handCards.size()) {
                    // A tapped tile that fits another enabled slot switches to that slot; the
                    // checks for the slot already chosen come later, so a fitting tile tapped
                    // again sends code 16. With top 25 and slot 1 chosen, tapping 24 or 26 sends
                    // 24, and tapping 23 switches to slot 0 if enabled.
                    if (this.selectIndex != 0 && enabledSlots[0] && (Integer) this.handCards.elementAt(index) == this.topCard - 2) {
                        this.selectIndex = 0;
                    } else if (this.selectIndex != 1 && enabledSlots[1] && ((Integer) this.handCards.elementAt(index) == this.topCard - 1 || (Integer) this.handCards.elementAt(index) == this.topCard + 1)) {
                        this.selectIndex = 1;
                    } else if (this.selectIndex != 2 && enabledSlots[2] && (Integer) this.handCards.elementAt(index) == this.topCard + 2) {
                        this.selectIndex = 2;
                    } else if (this.selectIndex == 0 && enabledSlots[0] && (Integer) this.handCards.elementAt(index) == this.topCard - 2) {
                        this.actionBusy = true;
                        var5 = (Integer) this.playedCards[this.activeStack].elementAt(this.playedCards[this.activeStack].size() - 1);
                        this.listener.onStatus((byte) 1, (byte) 16, (byte) (var5.intValue() - 2));
                    } else if (this.selectIndex == 1 && enabledSlots[1] && ((Integer) this.handCards.elementAt(index) == this.topCard - 1 || (Integer) this.handCards.elementAt(index) == this.topCard + 1)) {
                        this.actionBusy = true;
                        var5 = (Integer) this.playedCards[this.activeStack].elementAt(this.playedCards[this.activeStack].size() - 1);
                        this.listener.onStatus((byte) 1, (byte) 16, (byte) (var5.intValue() - 1));
                    } else if (this.selectIndex == 2 && enabledSlots[2] && (Integer) this.handCards.elementAt(index) == this.topCard + 2) {
                        this.actionBusy = true;
                        var5 = (Integer) this.playedCards[this.activeStack].elementAt(this.playedCards[this.activeStack].size() - 1);
                        this.listener.onStatus((byte) 1, (byte) 16, (byte) var5.intValue());
                    }
                }
            } else if (index == 40 && 0 != this.selectedAction) {
                this.selectedAction = 0;
            } else if (index == 41 && 1 != this.selectedAction) {
                this.selectedAction = 1;
            } else if (index == 42 && 2 != this.selectedAction) {
                this.selectedAction = 2;
            } else if (index == 43 && 3 != this.selectedAction) {
                this.selectedAction = 3;
            } else if (index == 40 && 0 == this.selectedAction) {
                if (this.actionEnabled[0]) {
                    this.selectingCard = true;
                    return;
                }
            } else if (index == 41 && 1 == this.selectedAction) {
                if (this.actionEnabled[1]) {
                    this.actionBusy = true;
                    this.listener.onStatus((byte) 1, (byte) 17, (byte) ((Integer) this.playedCards[this.activeStack].elementAt(this.playedCards[this.activeStack].size() - 1)).intValue());
                }
            } else if (index == 42 && 2 == this.selectedAction) {
                if (this.actionEnabled[2]) {
                    if (this.lastAction == 18) {
                        this.actionBusy = true;
                        this.listener.onStatus((byte) 1, (byte) 18, (byte) ((Integer) this.playedCards[this.activeStack].elementAt(this.playedCards[this.activeStack].size() - 1)).intValue());
                    } else if (this.lastAction == 19) {
                        var5 = (Integer) this.handCards.elementAt(this.handCards.size() - 1);
                        this.listener.onStatus((byte) 1, (byte) 18, (byte) var5.intValue());
                        this.afterMeld((byte) 1, (byte) 18, (byte) var5.intValue());

                        for(int index2 = 0; index2 < 4; ++index2) {
                            removeValue((byte) var5.intValue(), this.handCards);
                        }
                    } else if (this.lastAction == 20) {
                        var5 = (Integer) this.handCards.elementAt(this.handCards.size() - 1);
                        this.listener.onStatus((byte) 1, (byte) 18, (byte) var5.intValue());
                        this.afterMeld((byte) 1, (byte) 18, (byte) var5.intValue());
                        removeValue((byte) var5.intValue(), this.handCards);
                        this.upgradeCard((byte) 1, (byte) var5.intValue());
                    }
                }
            } else if (index == 43 && 3 == this.selectedAction) {
                if (this.actionEnabled[3]) {
                    this.listener.onStatus((byte) 1, (byte) 21, (byte) 0);
                    resetTurnState();
                    this.handCards = sortAscending(this.handCards);
                    this.selectedIndex = 0;
                }
            }
        } else if (index >= 0 && index < this.handCards.size()) {
            if (index != this.selectedIndex) {
                this.selectedIndex = index;
            } else if (index == this.selectedIndex && defaultLevel == 1) {
                this.discardHandCard(this.selectedIndex);
            }
        }
    }
    
    /**
     * Sends presses to the player list when open; while loading only the right soft key (101) is
     * accepted. On the result view a hit of 31 clears the round data like clearRoundData but
     * without saving the countdown.
     */
    protected void onTouchTap(int var1, int var2) {
        if (game.getPlayers().ready) {
            game.getPlayers().onPress(var1, var2);
            return;
        }
        
        int var3 = this.hitTest(var1, var2);
        if (!loading || var3 == 101) {
            if (showingResult && var3 == 31) {
                showingResult = false;
                this.wildLabel = null;
                this.topRowCards = new Vector();
                this.roundScores = new int[4];
                this.roundFlags = new int[4];
                this.scoreLines = new Vector();
            } else {
                if (var3 == 100) {
                    this.onSomething(leftSoftLabel);
                } else if (var3 == 101) {
                    this.onSomething(rightSoftLabel);
                }
            }
        }
    }
    
    /**
     * Returns 100 or 101 for the soft key areas, a hand index, 40 to 43 for a bar entry, or -1;
     * the hand and bar tests run last and override the soft key result. Hand slots use a fixed
     * 15-pixel pitch in a 20-pixel band below handY: with handX 21, x 51 gives (51+1-21)/15 = 2.
     * The bar is split into 26-pixel columns, so tableX[1] + 30 gives 41, and is not hit while a
     * reply is awaited.
     */
    public int hitTest(int x, int y) {
        int result = -1;
        if (!menuActive && x < leftKeyBounds[2] && y > leftKeyBounds[1]) {
            result = 100;
        } else if (x > 240 - rightKeyBounds[2] && y > rightKeyBounds[1]) {
            result = 101;
        }
        
        if (x >= this.handX && x < this.handX + 15 * this.handCards.size() && y >= this.handY && y <= this.handY + 20) {
            result = (x + 1 - this.handX) / 15;
        } else if (!this.actionBusy && x >= tableX[1] && x <= tableX[1] + markerActive.getWidth() && y >= tableY[1] && y <= (tableY[1] + (markerActive.getHeight() >> 1))) {
            result = 40 + (x + 1 - tableX[1]) / 26;
        }
        
        return result;
    }
    
    /**
     * Discards only when the hand plus three per exposed meld reaches 14: 2 melds and 8 tiles make
     * 14, while 7 tiles make 13 and nothing happens. Codes of 41 and up are refused. The tile is
     * reported, put on seat 1's stack with the cursor there, removed, the hand resorted with
     * cursor 0, and the turn set to seat 0.
     */
    private void discardHandCard(int var1) {
        int var2 = this.handCards.size() + this.cardIds[1].size() * 3;
        if (var2 >= 14) {
            Integer var3 = (Integer)this.handCards.elementAt(var1);
            if (var3.intValue() >= 41) {
                return;
            }

            this.listener.onItemChanged(var3);
            this.playedCards[1].addElement((Integer)this.handCards.elementAt(var1));
            this.activeStack = 1;
            this.handCards.removeElementAt(var1);
            this.handCards = sortAscending(this.handCards);
            this.selectedIndex = 0;
            defaultLevel = 0;
        }
    }
    
    /**
     * Full-screen result view: a centred top row of tiles, a box of score lines under a title, a
     * total box, and four player bands at the bottom.
     */
    private void drawHud(Graphics g) {
        g.setFont(AppUtils2.menuFont);
        int var2 = AppUtils2.menuFont.charWidth('国');
        g.setColor(21, 140, 239);
        g.fillRect(0, 0, 240, AppUtils2.screenHeight);
        g.setColor(16777215);
        g.drawRect(0, 0, 240, AppUtils2.screenHeight);
        int var3 = this.topRowCards.size();
        int var4 = 5;
        int var5 = 4;
        // The top row is centred with room for one more tile; if it is wider than 240 pixels it
        // starts at x 5.
        if (240 >= var3 * this.cardWidth) {
            var4 = 240 - (var3 + 1) * this.cardWidth >> 1;
        }

        int var6;
        for(var6 = 0; var6 < var3; ++var6) {
            this.drawCard(g, var4 + var6 * this.cardWidth, var5, (Integer)this.topRowCards.elementAt(var6), 1);
        }

        // The extra tile is left out when wildLabel equals this one string.
        if (!this.wildLabel.equals("\u8352\u724c")) {
            this.drawCard(g, var4 + var3 * this.cardWidth + 5, var5, new Integer(this.wildCount), 1);
        }

        // var7 is the line capacity (24), var11 its rows (24 >> 2 = 6, four lines per row), var10
        // the line height (one CJK glyph width plus 2) and var13 the box height for the rows plus
        // title, total and margin.
        var6 = 12;
        int var7 = 24;
        int var8 = 79;
        int var9 = 105;
        int var10 = var2 + 2;
        int var11 = var7 >> 2;
        int var12 = 230;
        int var13 = var10 * (var11 + 3) + 10;
        int var14 = var5 + this.cardRowHeight + 4;
        int var15 = 240 - var12 >> 1;
        int var40 = var2 + 2;
        int var41 = AppUtils2.screenHeight - 4 * var40;
        // 结算框超出底部玩家得分区时，减少显示的行数
        if (var14 + var13 > var41) {
            // Rows are cut by the overflow rounded up to whole lines: with line height 14 the box
            // is 14*9+10 = 136; a box top of 40 and a band top of 152 overflow by 24, so 2 rows
            // go, leaving 4 rows, 16 lines and height 108.
            int var16 = var14 + var13 - var41;
            int var17 = var16 / var10;
            if (var16 % var10 != 0) {
                ++var17;
            }

            var11 -= var17;
            var7 = var11 << 2;
            var13 = var10 * (var11 + 3) + 10;
        }

        g.setColor(103, 190, 255);
        g.fillRect(var15, var14, var12, var13);
        g.setColor(16777215);
        g.drawRect(var15, var14, var12, var13);
        g.drawString(this.wildLabel, 120, var14 + 2, 17);
        int var18 = var14 + 2 + var2 + 4;
        int var19 = var15 + 3;

        int var20;
        int var21;
        int var22;
        int var23;
        for(var20 = 0; var20 < this.scoreLines.size(); ++var20) {
            // Lines beyond the capacity are replaced by one "......" line under the last row.
            if (var20 >= var7) {
                g.drawString("......", 120, var18 + var11 * var10, 17);
                break;
            }

            if (var20 % 2 == 0) {
                var21 = var20 / 2;
                var22 = var21 % 2;
                var23 = var22 == 0 ? 1 : 0;
                g.drawString((String)this.scoreLines.elementAt(var20), var23 != 0 ? var19 : 240 - var19 - var9, var18 + (var20 / 4) * var10, 20);
            } else {
                var21 = (var20 - 1) / 2;
                var22 = var21 % 2;
                var23 = var22 == 0 ? 1 : 0;
                g.drawString((String)this.scoreLines.elementAt(var20), var23 != 0 ? var19 + var9 : 240 - var19, var18 + (var20 / 4) * var10, 24);
            }
        }

        // The total box is seven glyphs wide, centred, two line heights below the last row.
        var20 = var2 * 7;
        var21 = var2 + 6;
        var22 = 240 - var20 >> 1;
        var23 = var14 + (var11 + 2) * var10 + 3;
        g.setColor(113, 234, 41);
        g.fillRect(var22, var23, var20, var21);
        g.setColor(235, 255, 129);
        g.drawRect(var22, var23, var20, var21);
        g.setColor(16777215);
        g.drawString("合计" + this.totalScore + "番", 120, var23 + 3, 17);
        int var24 = 8;
        g.setColor(16777215);

        // One band per seat key 0..3 with the shortened name and round score; a key with no entry
        // leaves its band empty.
        for(int var25 = 0; var25 < 4; ++var25) {
            int var26 = var41 + var25 * var40;
            g.drawLine(0, var26, 240, var26);
            PlayerEntry var27 = MatchSlots.findByKey((short)var25, this.playerTable.items);
            if (var27 != null) {
                String var28 = this.truncateName(g, var27, 130);
                g.drawString(var28, var24 + 5, var26 + 1, 20);
                g.drawString(new StringBuffer().append("得分:").append(String.valueOf(this.roundScores[var25])).toString(), 236, var26 + 1, 24);
            }
        }

    }
    
    /**
     * Shortens a nickname wider than var3 pixels, using the current font, to the prefix that fits
     * less one character plus "..."; an empty nickname is replaced by the player's number.
     */
    public String truncateName(Graphics g, PlayerEntry var2, int var3) {
        String var4 = var2.nickname;
        if (var4.length() < 1) {
            var4 = String.valueOf(var2.number);
        } else {
            Font var5 = g.getFont();
            if (var5.stringWidth(var4) > var3) {
                int var6;
                // Stops at the first length whose prefix is narrower than the limit while one more
                // character is wider; if the first 10 characters fit and 11 do not, it stops at 10
                // and 9 are kept.
                for(var6 = 1; var6 < var4.length() && (var5.stringWidth(var4.substring(0, var6)) >= var3 || var6 + 1 > var4.length() || var5.stringWidth(var4.substring(0, var6 + 1)) <= var3); ++var6) {
                    ;
                }

                var4 = var4.substring(0, var6 - 1) + "...";
            }
        }

        return var4;
    }
    
    /**
     * Unless var1 is 0, lastAction is 20 (an upgrade) or the code is 21, records a meld on seat 1
     * with id var3 and type var2, then closes the choice and resorts the hand. lastAction is read
     * before resetTurnState clears it.
     */
    private void afterMeld(byte var1, byte var2, byte var3) {
        if (var1 != 0 && this.lastAction != 20 && var2 != 21) {
            this.addMeldCard((byte)1, var3, var2);
        }

        resetTurnState();
        this.handCards = sortAscending(this.handCards);
        this.selectedIndex = 0;
    }
    
    /**
     * Turns every type-17 meld of the seat with id var2 into type 20; when none matches, appends a
     * new type-20 meld.
     */
    public void upgradeCard(byte var1, byte var2) {
        int var3 = this.cardIds[var1].size();
        boolean var4 = false;

        for(int var5 = 0; var5 < var3; ++var5) {
            int var6 = ((Integer)this.cardIds[var1].elementAt(var5)).intValue();
            if (((Integer)this.cardTypes[var1].elementAt(var5)).intValue() == 17 && var6 == var2) {
                this.cardIds[var1].setElementAt(new Integer(var2), var5);
                this.cardTypes[var1].setElementAt(new Integer(20), var5);
                var4 = true;
            }
        }
        
        if (!var4) {
            this.cardIds[var1].addElement(new Integer(var2));
            this.cardTypes[var1].addElement(new Integer(20));
        }
    }
    
    /**
     * A tile code selects a sheet cell: column = code % 10 - 1, row = code / 10, so 23 is column
     * 2, row 2, and code 0 is drawn as 38. Mode 0 is the hand sheet, 1 the small sheet, 2 and 3
     * the two big side sheets. The sheet is offset so the cell falls inside a one-cell clip, and
     * the clip is reset to the full screen afterwards.
     */
    private void drawCard(Graphics g, int var2, int var3, Integer var4, int var5) {
        int var6 = var4.intValue();
        if (var6 == 0) {
            var6 = 38;
        }

        int var7 = var6 % 10 - 1;
        int var8 = var6 / 10;
        switch(var5) {
            case 0:
                g.setClip(var2, var3, this.cardWidth, this.cardRowHeight);
                g.drawImage(deckImage, var2 - var7 * this.cardWidth, var3 - var8 * this.cardRowHeight, 0);
                break;
            case 1:
                g.setClip(var2, var3, this.cardWidth, this.smallRowHeight);
                g.drawImage(smallDeck, var2 - var7 * this.cardWidth, var3 - var8 * this.smallRowHeight, 0);
                break;
            case 2:
                g.setClip(var2, var3, this.bigCardSize[0], this.bigCardSize[1]);
                g.drawImage(bigBackLeft, var2 - var7 * this.bigCardSize[0], var3 - var8 * this.bigCardSize[1], 0);
                break;
            case 3:
                g.setClip(var2, var3, this.bigCardSize[0], this.bigCardSize[1]);
                g.drawImage(bigBackRight, var2 - var7 * this.bigCardSize[0], var3 - var8 * this.bigCardSize[1], 0);
        }

        g.setClip(0, 0, 240, 320);
        Object var9 = null;
    }
    
    /**
     * Moves selectIndex forward, wrapping 2 to 0, to an enabled slot before drawing, then brackets
     * the two hand tiles that complete that run with the top tile.
     */
    private void drawPreview(Graphics g, Integer var2) {
        while(this.selectIndex <= 2) {
            if (enabledSlots[this.selectIndex]) {
                break;
            }

            if (this.selectIndex == 2) {
                this.selectIndex = 0;
            } else {
                ++this.selectIndex;
            }

            if (enabledSlots[this.selectIndex]) {
                break;
            }
        }

        switch(this.selectIndex) {
            case 0:
                this.drawSelectionLine(g, var2.intValue() - 2, var2.intValue() - 1);
                break;
            case 1:
                this.drawSelectionLine(g, var2.intValue() - 1, var2.intValue() + 1);
                break;
            case 2:
                this.drawSelectionLine(g, var2.intValue() + 1, var2.intValue() + 2);
        }

    }
    
    /**
     * Finds both tiles in the hand and, as soon as both are known, draws a yellow bracket with
     * legs 8 pixels into each tile and a darker copy one pixel up and right; nothing is drawn if
     * either is missing.
     */
    private void drawSelectionLine(Graphics g, int var2, int var3) {
        int var4 = -1;
        int var5 = -1;
        int var6 = this.handCards.size();

        for(int var7 = 0; var7 < var6; ++var7) {
            if (var2 == ((Integer)this.handCards.elementAt(var7)).intValue()) {
                var4 = var7;
            }

            if (var3 == ((Integer)this.handCards.elementAt(var7)).intValue()) {
                var5 = var7;
            }

            if (var4 >= 0 && var5 >= 0) {
                g.setColor(16776960);
                g.drawLine(this.handX + var4 * this.cardWidth + 8, this.handY - 2, this.handX + var5 * this.cardWidth + 8, this.handY - 2);
                g.drawLine(this.handX + var4 * this.cardWidth + 8, this.handY - 2, this.handX + var4 * this.cardWidth + 8, this.handY + 1);
                g.drawLine(this.handX + var5 * this.cardWidth + 8, this.handY - 2, this.handX + var5 * this.cardWidth + 8, this.handY + 1);
                g.setColor(7829248);
                g.drawLine(this.handX + var4 * this.cardWidth + 8, this.handY - 3, this.handX + var5 * this.cardWidth + 8, this.handY - 3);
                g.drawLine(this.handX + var4 * this.cardWidth + 9, this.handY - 2, this.handX + var4 * this.cardWidth + 9, this.handY + 1);
                g.drawLine(this.handX + var5 * this.cardWidth + 9, this.handY - 2, this.handX + var5 * this.cardWidth + 9, this.handY + 1);
                return;
            }
        }

    }
    
    /**
     * Appends to both parallel vectors together so meld index i stays aligned.
     */
    public void addMeldCard(byte var1, byte var2, byte var3) {
        this.cardIds[var1].addElement(new Integer(var2));
        this.cardTypes[var1].addElement(new Integer(var3));
    }
    
    /**
     * markerActive stacks two bar images: the top half is drawn whole, then each enabled quarter
     * is copied from the bottom half by clipping to that quarter and shifting the sheet up half
     * its height. selectedAction is then advanced, wrapping, to an enabled entry and markerBase
     * marks its quarter.
     */
    private void paintActionBar(Graphics g, int var2, int var3) {
        g.setClip(var2, var3, markerActive.getWidth(), markerActive.getHeight() / 2);
        g.drawImage(markerActive, var2, var3, 0);

        for(int var4 = 0; var4 < 4; ++var4) {
            if (this.actionEnabled[var4]) {
                g.setClip(var2 + var4 * markerActive.getWidth() / 4, var3, markerActive.getWidth() / 4, markerActive.getHeight() / 2);
                g.drawImage(markerActive, var2, var3 - markerActive.getHeight() / 2, 0);
            }
        }

        g.setClip(0, 0, 240, 320);

        while(this.selectedAction <= 3) {
            if (this.actionEnabled[this.selectedAction]) {
                break;
            }
            
            ++this.selectedAction;
            if (this.selectedAction > 3) {
                this.selectedAction = 0;
            }
        }
        
        g.drawImage(markerBase, var2 + this.selectedAction * markerActive.getWidth() / 4, var3, 0);
    }
    
    /**
     * Draws one meld in the seat's orientation: type 16 as three consecutive codes from var6, type
     * 19 as three tiles of code 38, other types as three copies of var6. Types 18 and 20 add a
     * fourth copy offset 4 pixels; type 19 adds a fourth tile, shown face up only on seat 1 unless
     * spectating without showNumbers.
     */
    private void drawMeld(Graphics g, byte var2, int var3, int var4, int var5, int var6) {
        int var8;
        switch(var2) {
            case 0:
                for(var8 = 0; var8 < 3; ++var8) {
                    if (var5 == 16) {
                        this.drawCard(g, var3, var4 + var8 * (this.bigCardSize[1] - 3), new Integer((byte) (var6 + var8)), 3);
                    } else if (var5 == 19) {
                        this.drawCard(g, var3, var4 + var8 * (this.bigCardSize[1] - 3), new Integer(38), 3);
                    } else {
                        this.drawCard(g, var3, var4 + var8 * (this.bigCardSize[1] - 3), new Integer(var6), 3);
                    }
                }

                if (var5 == 18 || var5 == 20) {
                    this.drawCard(g, var3, var4 + (this.bigCardSize[1] - 3) - 4, new Integer(var6), 3);
                }

                if (var5 == 19) {
                    this.drawCard(g, var3, var4 + (this.bigCardSize[1] - 3) - 4, new Integer(38), 3);
                }
                break;
            case 1:
                for(var8 = 0; var8 < 3; ++var8) {
                    if (var5 == 16) {
                        this.drawCard(g, var3 + var8 * this.cardWidth, var4, new Integer((byte) (var6 + var8)), 1);
                    } else if (var5 == 19) {
                        this.drawCard(g, var3 + var8 * this.cardWidth, var4, new Integer(38), 1);
                    } else {
                        this.drawCard(g, var3 + var8 * this.cardWidth, var4, new Integer(var6), 1);
                    }
                }

                if (var5 == 18 || var5 == 20) {
                    this.drawCard(g, var3 + this.cardWidth, var4 - 4, new Integer(var6), 1);
                } else if (var5 == 19) {
                    if (isSpectating && !showNumbers) {
                        this.drawCard(g, var3 + this.cardWidth, var4 - 4, new Integer(38), 1);
                    } else {
                        this.drawCard(g, var3 + this.cardWidth, var4 - 4, new Integer(var6), 1);
                    }
                }
                break;
            case 2:
                for(var8 = 0; var8 < 3; ++var8) {
                    if (var5 == 16) {
                        this.drawCard(g, var3, var4 + var8 * (this.bigCardSize[1] - 3), new Integer((byte) (var6 + var8)), 2);
                    } else if (var5 == 19) {
                        this.drawCard(g, var3, var4 + var8 * (this.bigCardSize[1] - 3), new Integer(38), 2);
                    } else {
                        this.drawCard(g, var3, var4 + var8 * (this.bigCardSize[1] - 3), new Integer(var6), 2);
                    }
                }

                if (var5 == 18 || var5 == 20) {
                    this.drawCard(g, var3, var4 + (this.bigCardSize[1] - 3) - 4, new Integer(var6), 2);
                }

                if (var5 == 19) {
                    this.drawCard(g, var3, var4 + (this.bigCardSize[1] - 3) - 4, new Integer(38), 2);
                }
                break;
            case 3:
                for(var8 = 0; var8 < 3; ++var8) {
                    if (var5 == 16) {
                        this.drawCard(g, var3 + var8 * this.cardWidth, var4, new Integer((byte) (var6 + var8)), 1);
                    } else if (var5 == 19) {
                        this.drawCard(g, var3 + var8 * this.cardWidth, var4, new Integer(38), 1);
                    } else {
                        this.drawCard(g, var3 + var8 * this.cardWidth, var4, new Integer(var6), 1);
                    }
                }

                if (var5 == 18 || var5 == 20) {
                    this.drawCard(g, var3 + this.cardWidth, var4 - 4, new Integer(var6), 1);
                } else if (var5 == 19) {
                    this.drawCard(g, var3 + this.cardWidth, var4 - 4, new Integer(38), 1);
                }
        }
    }
    
    /**
     * Closes any offered choice and clears all claim state, including actionBusy, so input is
     * accepted again.
     */
    public void resetTurnState() {
        this.selectingCard = false;
        this.actionEnabled = new boolean[4];
        inSelection = false;
        this.actionBusy = false;
        enabledSlots = new boolean[3];
        this.lastAction = 0;
        this.selectIndex = 0;
    }
    
    /**
     * After the base start, makes the canvas current in full-screen mode if needed, closes the
     * player list and rebuilds the menu.
     */
    public void startGame() {
        super.startGame();
        if (!displayHolder.getCurrent().equals(this)) {
            game.getCommandListener().setFullScreenMode(true);
            displayHolder.setCurrent(canvas);
        }
        
        game.getPlayers().ready = false;
        this.onShow();
    }
    
    /**
     * Acts only on dialogs of kind 2: button -6 in exitMode 1 leaves the table, in exitMode 3
     * schedules task 3; exitMode returns to 0 after any answer.
     */
    public void onMessageButton(SidePanel var1, int var2) {
        if (var1.kind == 2) {
            if (this.exitMode == 1 && var2 == -6) {
                readyCount = 0;
                this.raiseWarned = false;
                exitReason = 0;
                this.resetGameState();
            } else if (this.exitMode == 3 && var2 == -6) {
                AppUtils2.scheduleTask((byte) 3);
            }
            
            this.exitMode = 0;
        }
    }
    
    /**
     * Bubble sort in place on Integer values, stopping after a pass without swaps; returns the
     * same Vector it was given.
     */
    public static Vector sortAscending(Vector var0) {
        int var1 = var0.size();
        boolean var2 = true;

        for(int var3 = 1; var3 < var1 && var2; ++var3) {
            var2 = false;
            
            for(int var4 = 0; var4 < var1 - var3; ++var4) {
                if ((Integer)var0.elementAt(var4) > (Integer)var0.elementAt(var4 + 1)) {
                    var2 = true;
                    swapElements(var0, var4, var4 + 1);
                }
            }
        }
        
        return var0;
    }
    
    private static void swapElements(Vector var0, int var1, int var2) {
        Integer var3 = (Integer)var0.elementAt(var1);
        var0.setElementAt((Integer)var0.elementAt(var2), var1);
        var0.setElementAt(var3, var2);
    }
    
    /**
     * Removes only the first element equal to var0 and reports whether one was found, so removing
     * several copies takes one call per copy.
     */
    public static boolean removeValue(byte var0, Vector var1) {
        int var2 = var1.size();

        for(int var3 = 0; var3 < var2; ++var3) {
            if (((Integer)var1.elementAt(var3)).intValue() == var0) {
                var1.removeElementAt(var3);
                return true;
            }
        }
        
        return false;
    }
}
