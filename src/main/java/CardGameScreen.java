/*
 * Runs a four-seat card table screen. It paints avatars, card counts, the local hand and each
 * seat's last trick, or a results table, and turns keys, touches, soft keys and menu picks into
 * play, pass, trusteeship and leave actions. Index 1 of the per-seat arrays is the local player:
 * cardCounts[1] sizes the hand held in CardHand2.deck, and slots[1] receives the cards it plays.
 * While pendingAction is 1, updateCanPlay sets canMerge and canDiscard, updateSoftKeys turns them
 * into the right soft-key label, and onSomething carries out the choice through session.
 * updateAnimation works off countdown: in a game it auto-plays under trusteeship and forces a move
 * on timeout, and before a game it enforces the hand-raise deadline. clearBoard resets this state
 * for the next round.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class CardGameScreen extends GameTable {

    public CardHand2 boardView;
    public GameSession session;
    /**
     * Avatar positions by direction index 0..3, where index 1 (y 190) is the bottom, local seat.
     * The card-count digits, the turn timer and the pass label of direction 1 are placed relative
     * to these too.
     */
    private static final int[] xOffsets = {217, 112, 8, 112};
    private static final int[] yOffsets = {86, 190, 86, 5};
    /**
     * Anchor points for each seat's played cards: seat 0 is right-aligned, seat 2 left-aligned,
     * and seats 1 and 3 centred on these x values (see paintCards).
     */
    private final int[] xAnchors = {216, 120, 26, 120};
    private final int[] yAnchors = {85, 138, 85, 33};
    private final int slotGap = 8;
    /**
     * cardWidth is a third of cardBackImage, which holds three card-back frames side by side;
     * frame 2 is the one drawn for hidden cards.
     */
    private int cardWidth, cardHeight;
    /**
     * Width and height of one glyph cell in blankImage, a strip of 17 cells. Cell rank-1 holds the
     * rank glyph and cell 12+suitRow holds the suit glyph.
     */
    private int[] cellSize;
    /**
     * cardSpacing is chosen so that a full 13-card hand fits 220 px: with cardWidth 30 it is
     * (220-30)/12 = 15, and the hand spans 30 + 12*15 = 210 px.
     */
    private int cardY, cardSpacing;
    /**
     * canMerge enables the play soft key and canDiscard the pass soft key; updateCanPlay sets both
     * and every finished turn clears them.
     */
    public boolean canMerge = false;
    public boolean canDiscard = false;
    /**
     * Consecutive timeouts while not in trusteeship; the second one switches the seat into
     * trusteeship in updateAnimation.
     */
    public byte idleStrikes;
    public static String playLabel, passLabel;
    /**
     * Cursor into CardHand2.deck, kept within 0..cardCounts[1]-1 by the key handler, wrapping at
     * both ends.
     */
    public int selectedIndex = 0;
    /**
     * Hand sort order passed to sortDeck/sortCards; the menu cycles it 1, 2, 3, 1, and clearBoard
     * starts it at 2.
     */
    public byte sortMode;
    /**
     * Results table text: four rows, each using columns 0, 1 and 2 as laid out by paintInfoTable.
     */
    public String[][] infoRows = new String[4][4];
    /**
     * Direction whose turn timer is shown; 1 means the local player must act, and -1 means no turn
     * is pending.
     */
    public int pendingAction;
    /**
     * The trick to beat, handed to CardHand2.canPlay. comboRank is compared with card points and
     * comboKicker with card suit in updateCanPlay.
     */
    public int comboType, comboRank, comboSize, comboKicker;
    public int passCount;
    /**
     * isLeading means the local player opens a new trick, so passing is not offered.
     */
    public boolean hasBomb, isLeading;
    /**
     * Remaining cards per seat. The array is reallocated in the constructor and zeroed in
     * clearBoard.
     */
    public static int[] cardCounts = new int[4];
    /**
     * Up to five played cards per seat. In cardId, a value above 0 is a card, 0 is an empty slot,
     * and -1 marks a pass.
     */
    public Card[][] slots = new Card[4][5];
    /**
     * Number of raised cards to play; it sizes the id array built in onSomething and bounds how
     * many raised cards are taken.
     */
    public static short selectedCount = 0;
    /**
     * Set once all three other players are ready and the 10-second hand-raise deadline has been
     * started.
     */
    private boolean otherRaised = false;
    private int cursorX;
    // Set by GameSessionHandler: the results table (infoRows) is shown until Continue; turnSeat is
    // the seat on turn, the trick is drawn from the seat before it.
    public boolean recordView;
    public byte turnSeat;

    /**
     * Fetches the session screen for this panel and derives the card and glyph sizes from the
     * loaded images. clearBoard must run before painting, because the Card objects in slots are
     * created there.
     */
    public CardGameScreen(GameScreen3 panel) {
        super(panel);
        session = (GameSession) UiConfig.getScreen(panel.getPanel(), UiConfig.lastStyle);
        boardView = new CardHand2();
        selectedCount = 0;
        cardCounts = new int[4];
        cellSize = new int[2];
        cellSize[0] = blankImage.getWidth() / 17;
        cellSize[1] = blankImage.getHeight();
        cardWidth = cardBackImage.getWidth() / 3;
        cardHeight = cardBackImage.getHeight();
        // Places the hand row 6 px above the bottom edge of the screen.
        cardY = AppUtils2.screenHeight - 6 - cardHeight;
        cardSpacing = (220 - cardWidth) / 12;
    }

    /**
     * Enables or hides the session view per Config.autoStart and sets the Chinese "play"/"pass"
     * labels. These labels are also the strings that onSomething matches against, so the two must
     * stay the same.
     */
    public void onEnter() {
        boolean enabled = Config.autoStart;
        session.setEnabled(enabled);
        if (!isSpectating && !enabled) {
            session.setShown(false);
        }
        playLabel = "出牌";
        passLabel = "不出";
        game.getScore().reset((byte) 3, 5);
        readyCount = 0;
    }

    public void onExit() {
    }

    /**
     * Only acts while screen 105 is current. Unless the players panel is open, it rebuilds the
     * menu. The spectator layout has 8 entries and the player layout 9, and onSomething dispatches
     * on the 0-based index into whichever layout is shown.
     */
    public void onShow() {
        if (canvas.screenId != 105) {
            return;
        }
        pendingInvite = false;
        if (!game.getPlayers().ready) {
            String[] items;
            boolean[] enabledFlags;
            if (isSpectating) {
                items = new String[]{"1.聊天", "2.玩家信息", "3.系统设置", "4.帮助",
                    "5.快速游戏", "6.显示导航栏", "7.离开游戏", "8.返回主菜单"};
                enabledFlags = new boolean[]{true, true, true, true, true, true, true, true};
            } else {
                items = new String[]{"1.聊天", "2.玩家信息", "3.系统设置", "4.帮助",
                    roomState != -1 ? "5.取消托管" : "5.托管",
                    gameStarted ? "6.排序" : "6.换桌", "7.显示导航栏", "8.离开游戏", "9.返回主菜单"};
                // The trusteeship entry is enabled only during a game and while fewer than two
                // forced trusteeships have happened.
                enabledFlags = new boolean[]{true, true, true, true, !(!gameStarted || scoreTotal >= 2),
                    true, true, true, true};
            }

            AppUtils2.setMenu(items, enabledFlags, (String[][]) null, (boolean[][]) null);
        } else {
            game.getPlayers().needRedraw = true;
        }
        if (displayHolder.getCurrent() != canvas) {
            displayHolder.setCurrent(canvas);
        }
    }

    /**
     * Resets per-round state for a new deal. Missing Card objects are created here, so paintCards,
     * sortHand and the play path can dereference every slot. selectedIndex 12 points at the last
     * card of a 13-card hand. Outside spectating, a 30-step countdown starts for the hand-raise
     * phase.
     */
    public void clearBoard() {
        gameStarted = false;
        menuActive = false;
        recordView = false;
        roomState = -1;
        idleStrikes = 0;
        pendingAction = -1;
        comboType = 0;
        comboRank = 0;
        comboSize = 0;
        comboKicker = 0;
        isLeading = false;
        passCount = 0;
        hasBomb = false;
        for (int i = 0; i < 4; i++) {
            cardCounts[i] = 0;
            for (int j = 0; j < 5; j++) {
                if (slots[i][j] == null) {
                    slots[i][j] = new Card();
                }
                slots[i][j].cardId = 0;
            }
        }
        pendingOp = 0;
        selectedCount = 0;
        canDiscard = false;
        canMerge = false;
        selectedIndex = 12;
        sortMode = 2;
        // config.rank 2 is the not-yet-raised state that updateAnimation's pre-game checks look
        // for; raising the hand sets 3.
        if (GameScreen3.config != null) {
            GameScreen3.config.rank = 2;
        }
        game.getPlayers().ready = false;
        onShow();
        readyCount = 0;
        otherRaised = false;
        scoreTotal = 0;
        if (!isSpectating) {
            setCountdown(30);
        }
    }

    /**
     * Paint order matters: the background and grid go first, then the soft-key labels are
     * refreshed, then the cards or results table, then the players panel on top, then the
     * superclass drawCards, and the loading box last so it covers everything.
     */
    protected void drawBody(Graphics g) {
        g.setColor(1930685);
        g.fillRect(0, 0, 240, 320);
        drawGrid(g, 1667255);
        AppUtils2.drawAnchoredImage(spareImage, 120, (AppUtils2.screenHeight >> 1) - 35, 0, 0, 70, 95, 3, g);
        updateSoftKeys();
        g.setFont(AppUtils2.menuFont);
        if (!recordView) {
            paintCards(g);
        } else {
            paintInfoTable(g);
        }
        if (game.getPlayers().ready) {
            game.getPlayers().setKickMode(!gameStarted);
            game.getPlayers().paint(g);
        }
        drawCards(g);
        if (GameScreen2.loading) {
            drawTitleBox(g, new StringBuffer().append(waitingForResult ? "正在换桌," : "").append("请稍候...").toString());
        }
    }

    /**
     * Each player entry is mapped from its seat to a screen direction through
     * MatchSlots.directionFor, and that direction indexes the position arrays.
     */
    private void paintCards(Graphics g) {
        for (int i = 0; i < playerTable.items.size(); i++) {
            PlayerEntry player = (PlayerEntry) playerTable.items.elementAt(i);
            byte slot = MatchSlots.directionFor(player.seat);

            // Rank 5 draws the right half of autoImage. The local player in trusteeship gets the
            // left half at direction 1, and everyone else gets a head frame picked by level, with
            // levels of 105 or more falling back to frame 0.
            if (player.rank == 5) {
                AppUtils2.drawAnchoredImage(autoImage, xOffsets[slot], yOffsets[slot], autoImage.getWidth() / 2, 0, autoImage.getWidth() / 2, autoImage.getHeight(), 0, g);
            } else {

                if (player.number == GameScreen3.config.number && roomState != -1) {
                    AppUtils2.drawAnchoredImage(autoImage, xOffsets[1], yOffsets[1], 0, 0, autoImage.getWidth() / 2, autoImage.getHeight(), 0, g);

                } else {
                    AppUtils2.drawAnchoredImage(headsImage, xOffsets[slot], yOffsets[slot], player.level < 105 ? player.level * headsHeight : 0, 0, headsHeight, headsHeight, 20, g);
                }
                if ((player.flags & 524288) == 524288) {
                    g.drawImage(sqqIcon, xOffsets[slot] + headsHeight + 1, yOffsets[slot] + headsHeight + 1, Graphics.BOTTOM | Graphics.RIGHT);
                }
            }

            if (!gameStarted && player.rank == 3) {
                // Before the game, rank 3 players get hdImage: above and centred on even
                // directions, and to the right of the avatar on odd ones.
                g.drawImage(GameHallScreen.hdImage, slot % 2 == 0 ? xOffsets[slot] + headsHeight / 2 : xOffsets[slot] + headsHeight + 2, slot % 2 == 0 ? yOffsets[slot] - 2 : yOffsets[slot] + headsHeight / 2, slot % 2 == 0 ? Graphics.BOTTOM | Graphics.HCENTER : Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (gameStarted) {
            for (int i = 0; i < 4; i++) {
                if (cardCounts[i] > 0) {
                    AppUtils2.drawNumber(cardCounts[i], 2, xOffsets[i] + 1, yOffsets[i] + headsHeight + 2, (byte) 0, g, timeNumbersImage);
                }
            }
            // The turn timer shows for directions 0, 2 and 3, and for the local direction 1 only
            // when it is not in trusteeship. On odd directions it sits to the right of the avatar,
            // and on even ones above it.
            if (pendingAction == 0 || pendingAction == 2 || pendingAction == 3 || (pendingAction == 1 && roomState == -1)) {
                g.drawImage(timeImage, xOffsets[pendingAction] - ( pendingAction % 2 ==1 ? -headsHeight-2 : 4 ), yOffsets[pendingAction] - ( pendingAction % 2 ==1 ? 2 : timeImage.getHeight() +1), 0);
                AppUtils2.drawNumber(countdown, 2, xOffsets[pendingAction] + ( pendingAction % 2 ==1 ? headsHeight +8 : 2), yOffsets[pendingAction] - ( pendingAction % 2 ==1 ?  -6 : timeImage.getHeight()-7 ), (byte) 0, g, timeNumbersImage);
            }

            if (cardCounts[1] > 0) {
                // Centres the hand. With cardWidth 30, spacing 15 and 13 cards, totalWidth is 210
                // and the first card starts at x = (240-210)/2 = 15.
                int totalWidth = cardWidth + (cardCounts[1] - 1) * cardSpacing;

                for (int i = 0; i < cardCounts[1]; i++) {
                    int x = (240 - totalWidth) / 2 + i * cardSpacing;
                    // This keeps the x of the first card drawn, and onTouchTap uses it as its
                    // hit-test origin. So a touch only hits correctly after at least one paint
                    // with cards in hand.
                    if (i == 0) cursorX = x;
                    // The highlight frame and pointer are drawn only for the local player outside
                    // trusteeship. A raised card lifts the frame by 8 px, while the card itself is
                    // drawn 10 px higher.
                    if (!isSpectating && roomState == -1 && selectedIndex == i) {
                        g.setColor(8934656);
                        g.fillRoundRect(x - 3, cardY - (CardHand2.deck[i].faceUp ? 8 : 0) - 3 - 2, cardWidth + 6, cardHeight + 3 + 2, 6, 6);
                        g.setColor(0xffff00);
                        g.fillRoundRect(x - 2, cardY - (CardHand2.deck[i].faceUp ? 8 : 0) - 2 - 2, cardWidth + 4, cardHeight + 1 + 2, 6, 6);
                        g.setColor(16759834);
                        g.fillTriangle(x + 7, cardY - 2, x + 1, cardY - 7 - 2, x + 13, cardY - 7 - 2);
                        g.setColor(8934656);
                        g.drawLine(x + 7, cardY - 2, x + 1, cardY - 7 - 2);
                        g.drawLine(x + 2, cardY - 7 - 2, x + 12, cardY - 7 - 2);
                        g.drawLine(x + 7, cardY - 2, x + 13, cardY - 7 - 2);
                    }

                    // Spectators see a card back for any cardId above 52 instead of its face.
                    if (isSpectating && CardHand2.deck[i].cardId > 52) {
                        AppUtils2.drawAnchoredImage(cardBackImage, x, cardY, 2 * cardWidth, 0, cardWidth, cardHeight, 20, g);
                    } else {
                        drawCard(g, CardHand2.deck[i].suit, CardHand2.deck[i].rank, x, cardY - (CardHand2.deck[i].faceUp ? 10 : 0));
                    }
                }
            }

            if (comboSize > 0) {
                // Walks backwards from the seat before turnSeat through all four seats. For
                // example, turnSeat 0 visits seats 3, 2, 1 and 0.
                int seat = turnSeat > 0 ? turnSeat - 1 : 3;

                for (int i = 0; i < 4; i++) {
                    // number of cards played by this seat; -1 marks a pass
                    int count = 0;
                    // Counting stops at the first empty slot. A -1 in any slot before that turns
                    // the whole seat into a pass.
                    for (int j = 0; j < 5; j++) {
                        if (slots[seat][j].cardId == -1) {
                            count = -1;
                            break;
                        }
                        if (slots[seat][j].cardId < 1) {
                            break;
                        }
                        count++;
                    }
                    if (count > 0) {
                        int totalWidth = cardWidth + (count - 1) * cardSpacing;
                        // For a centred seat, 3 cards with width 30 and spacing 15 give totalWidth
                        // 60, so seat 1 starts at 120-30 = 90.
                        int startX = xAnchors[seat] - (seat == 2 ? 0 : seat == 0 ? totalWidth : totalWidth / 2);
                        for (int j = 0; j < count; j++) {
                            drawCard(g, slots[seat][j].suit, slots[seat][j].rank, startX + j * cardSpacing, yAnchors[seat]);
                        }
                    } else if (count == -1) {
                        g.setColor(16777011);
                        // The local seat's pass label sits one character height above its avatar
                        // rather than at its card anchor.
                        g.drawString(passLabel, xAnchors[seat], seat == 1 ? yOffsets[1] - cjkCharWidth - 4 : yAnchors[seat], seat == 2 ? Graphics.TOP | Graphics.LEFT : seat == 0 ? Graphics.TOP | Graphics.RIGHT : Graphics.TOP | Graphics.HCENTER);
                    }
                    seat = seat > 0 ? seat - 1 : 3;
                }
            }
        } else if (!isSpectating && !gameStarted) {
            // Before the game, the hand-raise countdown is centred on screen.
            int timeX = 120 - timeImage.getWidth() / 2;
            int timeY = (AppUtils2.screenHeight - timeImage.getHeight()) / 2;
            drawTimer(g, timeX, timeY);
        }
    }

    /**
     * Draws four two-line rows. If the table fits the screen it is centred vertically: with a 16
     * px font, tableHeight is 132 and on a 320 px screen the top is (320-132)/2 = 94; otherwise
     * the top stays at 8.
     */
    public void paintInfoTable(Graphics g) {
        int margin = 4;
        int spacing = margin * 2;
        int width = 240 - 2 * margin;
        int cellHeight = AppUtils2.menuFont.getHeight();
        int tableHeight = cellHeight * 8 + 4;
        if (tableHeight < AppUtils2.screenHeight) {
            spacing = (AppUtils2.screenHeight - tableHeight) / 2;
        }
        g.setColor(9558774);
        g.fillRect(margin, spacing, width, tableHeight);
        g.setColor(3252462);
        g.drawRect(margin, spacing, width, tableHeight);
        g.drawRect(margin + 2, spacing + 2, width - 4, tableHeight - 4);
        g.setColor(16777215);

        for (int row = 1; row < 4; row++) {
            g.drawLine(margin + 3, spacing + 3 + cellHeight * 2 * row, margin + width - 3, spacing + 3 + cellHeight * 2 * row);
        }

        for (int row = 0; row < 4; row++) {
            g.setColor(16489);
            // Column 1 goes on the first line, column 0 on the second line at the left, and column
            // 2 on the second line right-aligned.
            g.drawString(infoRows[row][1], margin + 4, spacing + 4 + cellHeight * 2 * row, 0);
            g.drawString(infoRows[row][0], margin + 4, spacing + 4 + cellHeight * 2 * row + cellHeight, 0);
            g.setColor(14308355);
            g.drawString(infoRows[row][2], margin + width - 3, spacing + 4 + cellHeight * 2 * row + cellHeight, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Draws a face-up card as a white rectangle with a border whose corners are set in by one
     * pixel. Rank and suit glyphs are copied out of blankImage, recoloured and stamped in the
     * top-left corner, then drawn again rotated in the bottom-right corner.
     */
    public void drawCard(Graphics g, byte suit, byte rank, int x, int y) {
        g.setColor(16777215);
        g.fillRect(x + 1, y + 1, cardWidth - 2, cardHeight - 2);
        // Suit glyphs sit at cell 12+suitRow, so suitRow must keep that index under 17. An even
        // suitRow is drawn red: suit 3 gives suitRow 2, which is cell 14 and red.
        int suitRow = 5 - suit;
        g.setColor(2960685);
        g.drawLine(x + 2, y, x + 2 + cardWidth - 5, y);
        g.drawLine(x + 2, y + cardHeight - 1, x + 2 + cardWidth - 5, y + cardHeight - 1);
        g.drawLine(x, y + 2, x, y + 2 + cardHeight - 5);
        g.drawLine(x + cardWidth - 1, y + 2, x + cardWidth - 1, y + 2 + cardHeight - 5);
        g.drawLine(x + 1, y + 1, x + 1, y + 1);
        g.drawLine(x + cardWidth - 2, y + 1, x + cardWidth - 2, y + 1);
        g.drawLine(x + 1, y + cardHeight - 2, x + 1, y + cardHeight - 2);
        g.drawLine(x + cardWidth - 2, y + cardHeight - 2, x + cardWidth - 2, y + cardHeight - 2);
        g.setColor(suitRow % 2 == 0 ? 0xff0000 : 0);
        int[] leftPixels = new int[cellSize[0] * cellSize[1]];
        int[] rightPixels = new int[cellSize[0] * cellSize[1]];
        try {
            blankImage.getRGB(leftPixels, 0, cellSize[0], (rank - 1) * cellSize[0], 0, cellSize[0], cellSize[1]);
            blankImage.getRGB(rightPixels, 0, cellSize[0], (12 + suitRow) * cellSize[0], 0, cellSize[0], cellSize[1]);
        } catch (Exception exception) {
        }
        for (int i = 0; i < leftPixels.length; i++) {
            if (suitRow % 2 == 0) {
                // Only fully opaque black pixels (0xFF000000) are turned red; pixels of any other
                // value keep their colour.
                if (leftPixels[i] == -16777216) {
                    leftPixels[i] = 0xffff0000;
                }
                if (rightPixels[i] == -16777216) {
                    rightPixels[i] = 0xffff0000;
                }
            }
        }
        g.drawRGB(leftPixels, 0, cellSize[0], x + 3, y + 3, cellSize[0], cellSize[1], false);
        g.drawRGB(rightPixels, 0, cellSize[0], x + 3, y + 4 + cellSize[1], cellSize[0], cellSize[1], false);
        // reverse the pixel arrays to draw the glyphs rotated in the opposite corner
        for (int i = 0; i < leftPixels.length / 2; i++) {
            int tmpPixel = leftPixels[i];
            leftPixels[i] = leftPixels[leftPixels.length - 1 - i];
            leftPixels[leftPixels.length - 1 - i] = tmpPixel;
            tmpPixel = rightPixels[i];
            rightPixels[i] = rightPixels[rightPixels.length - 1 - i];
            rightPixels[rightPixels.length - 1 - i] = tmpPixel;
        }
        g.drawRGB(leftPixels, 0, cellSize[0], x + cardWidth - 3 - cellSize[0], y + cardHeight - 3 - cellSize[1], cellSize[0], cellSize[1], false);
        g.drawRGB(rightPixels, 0, cellSize[0], x + cardWidth - 3 - cellSize[0], y + cardHeight - 4 - 2 * cellSize[1], cellSize[0], cellSize[1], false);
    }

    /**
     * While the players panel is open, only arrow actions are forwarded to it. Key 42 ('*') is
     * ignored. Keys 52, 53 and 54 are the number keys '4', '5' and '6', which mirror left, fire
     * and right.
     */
    protected void handleKey(int gameAction, int keyCode) {
        if (loading) {
            return;
        }
        if (game.getPlayers().ready) {
            switch (gameAction) {
                case Canvas.UP:
                case Canvas.DOWN:
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    game.getPlayers().onKey(gameAction);
                    break;
                default:
                    return;
            }
        } else {
            switch (keyCode) {
                case 42:
                    break;

                default:
                    if (isSpectating) {
                        return;
                    }
                    if (gameStarted) {
                        if (roomState == -1) {
                            if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT || keyCode == 52 || keyCode == 54) {
                                canvas.repeatCount = (byte) 1;
                            }
                            if ((gameAction == Canvas.LEFT || keyCode == 52) && cardCounts[1] > 0) {
                                // Selection wraps: moving left from card 0 in a 13-card hand lands
                                // on card 12.
                                selectedIndex = selectedIndex > 0 ? selectedIndex - 1 : cardCounts[1] - 1;
                            } else if ((gameAction == Canvas.RIGHT || keyCode == 54) && cardCounts[1] > 0) {
                                selectedIndex = (selectedIndex < cardCounts[1] - 1) ? selectedIndex + 1 : 0;
                            } else if ((gameAction == Canvas.FIRE || keyCode == 53) && cardCounts[1] > 0) {
                                // Fire raises or lowers the selected card. On the local turn the
                                // play/pass options are recomputed, since the raised set has
                                // changed.
                                CardHand2.deck[selectedIndex].faceUp = !CardHand2.deck[selectedIndex].faceUp;
                                if (pendingAction == 1) {
                                    updateCanPlay();
                                }
                            }
                        }
                    } else {
                        // Before the game, fire only acts as "raise hand", and only while that
                        // label is on the right soft key.
                        if (gameAction != Canvas.FIRE || rightSoftLabel == null || !rightSoftLabel.equals(AppUtils2.labelRaiseHand)) {
                            return;
                        }
                        onSomething(AppUtils2.labelRaiseHand);
                    }
                    break;
            }
        }
        canvas.repaint();
    }

    /**
     * Central dispatcher for soft-key and menu labels. While loading, only Cancel is accepted, and
     * it ends the wait. The branches are tried in order, so a menu selection wins over the
     * play/pass, back, continue and raise-hand labels.
     */
    public void onSomething(String action) {
        if (loading) {
            if (action.equals(AppUtils2.labelCancel)) {
                loading = false;
                waitingForResult = false;
            }
            return;
        }

        if (menuActive && action.equals(AppUtils2.labelSelect)) {
            if (!super.handleMenuCommand(action)) {
                // The index is 0-based into whichever menu layout onShow built. The spectator and
                // player layouts put different entries at the same index, so each case branches on
                // isSpectating first.
                switch (AppUtils2.getSelection()[0]) {
                    case 4: {
                        if (isSpectating) {
                            exitReason = 5;
                            forceQuit(false);
                            return;
                        }
                        // Toggles trusteeship between -1 (off) and 1. After two forced
                        // trusteeships the toggle is overridden to 0 and the warning is shown
                        // instead.
                        if (roomState == -1) {
                            roomState = 1;
                        } else {
                            roomState = -1;
                        }
                        if (scoreTotal >= 2) {
                            roomState = 0;
                            showTrusteeWarning();
                            return;
                        }
                        // Entering trusteeship during the local turn cuts the countdown to 1, so
                        // the auto-play branch of updateAnimation takes over almost at once.
                        if (roomState != -1 && pendingAction == 1) {
                            setCountdown(1);
                        }
                        if (roomState != -1) {
                            showToast("游戏托管中,取消按9键");
                        } else {
                            showToast("托管取消");
                        }
                        idleStrikes = 0;
                        onShow();
                        break;
                    }
                    case 5: {
                        if (isSpectating) {
                            break;
                        }
                        if (gameStarted) {
                            // Cycles the sort order 1, 2, 3, 1 and re-sorts the hand.
                            sortMode = (sortMode == 3) ? (byte) 1 : (byte) (sortMode + 1);
                            boardView.sortDeck(sortMode);
                            break;
                        }
                        enterGame((byte) 4);
                        break;
                    }
                    case 7: {
                        if (isSpectating) {
                            game.getDialog().setScreen((byte) 3, 0);
                            canvas.showScreen((byte) 108, false);
                            break;
                        }
                        if (gameStarted) {
                            // pendingOp 1 marks this leave confirmation; onMessageButton calls
                            // resetGameState only when the dialog returns command -6.
                            pendingOp = 1;
                            AppUtils2.enqueueScreen(new SidePanel((byte) 2, "提示", "游戏已开始,\n强退会加倍扣分!\n确定退出吗?", AppUtils2.labelYes, AppUtils2.labelNo, 6000, -7));
                            break;
                        }
                        exitReason = 0;
                        resetGameState();
                        readyCount = 0;
                        otherRaised = false;
                        break;
                    }
                    case 6: {
                        if (isSpectating) {
                            exitReason = 4;
                            forceQuit(false);
                            return;
                        }
                        break;
                    }
                }
            }
        } else if (gameStarted && pendingAction == 1 && (action.equals(playLabel) || action.equals(passLabel))) {
            if (action.equals(playLabel)) {
                // Takes raised cards in hand order, at most selectedCount of them. Each one is
                // copied into cardIds and into slots[1], and its deck entry is then zeroed before
                // the ids go to session.handleData.
                byte[] cardIds = new byte[selectedCount];
                int count = 0;

                for (int i = 0; i < cardCounts[1]; i++) {
                    if (CardHand2.deck[i].cardId > 0 && CardHand2.deck[i].faceUp && count < selectedCount) {
                        cardIds[count] = CardHand2.deck[i].cardId;
                        slots[1][count++].setCard(CardHand2.deck[i].cardId);
                        CardHand2.deck[i].cardId = 0;
                    }
                }

                session.handleData(cardIds);
                boardView.sortDeck(sortMode);
                if (isLeading) {
                    // When leading, the played card count becomes the new trick size. sortHand
                    // needs comboSize of 2 or more to order the slots.
                    comboSize = selectedCount;
                }
                sortHand((byte) 1);
                cardCounts[1] = cardCounts[1] - selectedCount;
                selectedCount = 0;
                // Clamps the cursor into the smaller hand. With 13 cards, cursor 12 and 3 played,
                // the count drops to 10 and the cursor to 9.
                selectedIndex = (selectedIndex >= cardCounts[1]) ? cardCounts[1] - 1 : selectedIndex;
            } else if (action.equals(passLabel)) {
                // A pass marks all five local slots with -1 so paintCards shows the pass label,
                // and lowers any raised cards.
                for (int i = 0; i < 5; i++) {
                    slots[1][i].cardId = -1;
                }

                for (int i = 0; i < cardCounts[1]; i++) {
                    CardHand2.deck[i].faceUp = false;
                }
                session.refreshView();
            }
            // Every finished local turn resets the idle count and closes the turn, which hides the
            // play/pass keys.
            idleStrikes = 0;
            canMerge = false;
            canDiscard = false;
            pendingAction = -1;
        } else if (game.getPlayers().ready && action.equals(AppUtils2.labelBack)) {
            game.getPlayers().ready = false;
            onShow();
            System.gc();
        } else if (action.equals(AppUtils2.labelContinue)) {
            recordView = false;
            loading = false;
        } else if (action.equals(AppUtils2.labelRaiseHand)) {
            session.raiseHand();
            GameScreen3.config.rank = 3;
            setCountdown(0);
            if (!game.getPlayers().isFlagged()) {
                showToast("您不是超级玩家,不能踢人. 您可以发短信\"QQY\"到10600000000根据提示开通超级玩家功能.");
            } else {
                showToast("您是超级玩家,可以踢掉那些长时间不开始游戏的家伙!");
            }
        } else if (action.equals(AppUtils2.labelBack) && isSpectating) {
            exitReason = 4;
            forceQuit(false);
        }
        canvas.repaint();
    }

    /**
     * Drags only matter while the players panel is open.
     */
    protected void onTouchAction(int x, int y) {
        if (loading) {
            return;
        }
        if (game.getPlayers().ready) {
            game.getPlayers().onDrag(x, y);
            return;
        }
    }

    protected void onTouchTap(int x, int y) {

        if (game.getPlayers().ready) {
            game.getPlayers().onPress(x, y);
            return;
        }
        if (isSpectating || loading) {
            return;
        }
        if (!gameStarted) {
            return;
        }
        // Tapping a card needs roomState == -1, like the key path, which only moves the
        // selection when roomState is -1. The scan runs from the last card down because
        // overlapping cards put the later card on top. If no card bounds contain x, idx ends at
        // -1, and deck[-1] then throws.
        if(roomState==-1&&x >=cursorX && x < 240 - cursorX && y >= cardY && y <= cardY + cardHeight && cardCounts[1] > 0) {
            int idx = cardCounts[1];
            // cursorX holds the x of the first card painted, so the per-card bounds
            // here count from that value.
            while (--idx >= 0 && (x >= cursorX+idx*cardSpacing + cardWidth || x < cursorX+idx*cardSpacing))
                ;
            selectedIndex = idx;
            CardHand2.deck[selectedIndex].faceUp = !CardHand2.deck[selectedIndex].faceUp;
            if (pendingAction == 1) {
                updateCanPlay();
            }
        } else if(roomState!=-1&&x >60 && x < 180 && y >  AppUtils2.screenHeight/2 - cjkCharWidth && y <  AppUtils2.screenHeight/2 + cjkCharWidth) {
            roomState = -1;
            idleStrikes  = 0;
            if(canvas.screenId==105) onShow();
        }
    }

    /**
     * Recomputed on every paint. Menu is the default left key. During the local turn outside
     * trusteeship, the right key shows play if canMerge, otherwise pass if canDiscard, otherwise
     * nothing. Before the game it shows Continue over the results table, or raise-hand unless rank
     * is 3 or 4. Loading always blanks the right key.
     */
    private void updateSoftKeys() {
        if (!game.getPlayers().ready) {
            leftSoftLabel = AppUtils2.labelMenu;
            rightSoftLabel = null;
            if (isSpectating) {
                if (recordView) {
                    leftSoftLabel = null;
                    rightSoftLabel = AppUtils2.labelContinue;
                } else {
                    rightSoftLabel = AppUtils2.labelBack;
                }
                return;
            }
            if (gameStarted) {
                if ((pendingAction == 1) && roomState == -1) {
                    if (canMerge) {
                        rightSoftLabel = playLabel;
                    } else if (canDiscard) {
                        rightSoftLabel = passLabel;
                    }
                }
            } else {
                if (recordView) {
                    leftSoftLabel = null;
                    rightSoftLabel = AppUtils2.labelContinue;
                } else if (GameScreen3.config.rank != 3 && GameScreen3.config.rank != 4) {
                    rightSoftLabel = AppUtils2.labelRaiseHand;
                }
            }
        }
        if (GameScreen2.loading) {
            rightSoftLabel = null;
        }
    }

    /**
     * canMerge comes from CardHand2.canPlay against the current trick. Passing is allowed only
     * when following, with one exception. When seat 0 has a single card left and the trick is a
     * single card the local highest card beats, passing is blocked. For example, comboRank 10 with
     * kicker 2 against a 10 of suit 3 sets canDiscard to false.
     */
    public void updateCanPlay() {
        canMerge = CardHand2.canPlay(isLeading, hasBomb, comboSize, comboType, comboRank, comboKicker);
        if (!isLeading) {
            canDiscard = true;
            if (cardCounts[0] == 1) {
                Card lastCard = CardHand2.deck[CardHand2.findHighest()];
                if (comboSize == 1 && (lastCard.points > comboRank || (lastCard.points == comboRank && lastCard.suit > comboKicker))) {
                    canDiscard = false;
                }
            }
        } else {
            canDiscard = false;
        }
    }

    /**
     * Bubble-sorts one seat's five slots in ascending order by points, then suit, and moves empty
     * slots behind filled ones. A single-card trick is left as is. The swap goes through setCard,
     * so each slot's derived fields follow the swapped id.
     */
    public void sortHand(byte playerIndex) {
        if (comboSize < 2) {
            return;
        }
        for (int i = 4; i > 0; i--) {
            for (int j = 0; j < i; j++) {
                if ((slots[playerIndex][j].cardId < 1 || slots[playerIndex][j].points > slots[playerIndex][j + 1].points || 
                        (slots[playerIndex][j].points == slots[playerIndex][j + 1].points && slots[playerIndex][j].suit > slots[playerIndex][j + 1].suit)) && slots[playerIndex][j + 1].cardId > 0) {
                    byte tempCard = slots[playerIndex][j].cardId;
                    slots[playerIndex][j].setCard(slots[playerIndex][j + 1].cardId);
                    slots[playerIndex][j + 1].setCard(tempCard);
                }
            }
        }
    }

    /**
     * Handles only kind-2 dialogs: command -6 after a leave confirmation resets the game, and
     * after pendingOp 3 it schedules task 3. pendingOp is cleared whatever button was pressed.
     */
    public void onMessageButton(SidePanel panel, int command) {
        if (panel.kind == 2) {
            if (pendingOp == 1 && command == -6) {
                resetGameState();
            } else if (pendingOp == 3 && command == -6) {
                AppUtils2.scheduleTask((byte) 3);
            }
            pendingOp = 0;
        }
    }

    /**
     * Passes the local turn, for use by the timeout and auto-play paths. Unlike the pass branch in
     * onSomething, it leaves raised cards as they are.
     */
    public void skipTurn() {
        session.refreshView();
        for (int i = 0; i < 5; i++) {
            slots[1][i].cardId = -1;
        }
    }

    public void updateAnimation() {
        if (gameStarted) {
            // In trusteeship on a following turn, the auto-player answers the newest trick. It
            // checks seat 2, then 3, then 0. If none has cards, CardHand2.trick keeps its previous
            // value.
            if (roomState != -1 && pendingAction == 1 && !isLeading) {
                countdown = 0;
                if (slots[2][0].cardId > 0) {
                    CardHand2.trick = slots[2];
                } else if (slots[3][0].cardId > 0) {
                    CardHand2.trick = slots[3];
                } else if (slots[0][0].cardId > 0) {
                    CardHand2.trick = slots[0];
                }
                // Lets CardHand2 choose a reply, then lowers every card and raises only those
                // whose ids are in the selection. The selection is then played through the normal
                // play path if it is legal, and otherwise the turn is passed.
                CardHand2.selectCards();
                CardHand2.sortCards(CardHand2.deck, sortMode);
                for (int i = 0; i < CardHand2.deck.length; i++) {
                    if (CardHand2.deck[i].faceUp) {
                        CardHand2.deck[i].faceUp = false;
                    }
                }
                if (CardHand2.selection.size() > 0) {
                    for (int i = 0; i < 13; i++) {
                        for (int j = 0; j < CardHand2.selection.size(); j++) {
                            if (((Card) CardHand2.selection.elementAt(j)).cardId == CardHand2.deck[i].cardId) {
                                CardHand2.deck[i].faceUp = true;
                                break;
                            }
                        }
                    }
                    if (CardHand2.canPlay(isLeading, hasBomb, comboSize, comboType, comboRank, comboKicker)) {
                        onSomething(playLabel);
                    } else {
                        skipTurn();
                    }
                } else {
                    skipTurn();
                }
            } else if (pendingAction == 1) {
                // At 6 remaining, a sound and a vibration warn that the turn is about to time out.
                if (countdown == 6) {
                    AppUtils2.playSound((byte) 0, "mid");
                    AppUtils2.vibrate(100);
                }
                // On timeout, the turn passes if passing is allowed. Otherwise a card is forced.
                // When leading with seat 0 holding more than one card, the last card in the hand
                // is played as a single. When seat 0 holds exactly one card, the highest card is
                // played. In any other case the method returns with the turn still pending.
                if (!isSpectating && countdown <= 0) {
                    pendingInvite = false;
                    for (int i = 0; i < cardCounts[1]; i++) {
                        CardHand2.deck[i].faceUp = false;
                    }
                    if (canDiscard) {
                        skipTurn();
                    } else {
                        byte[] originalCard = {0};
                        if (isLeading && cardCounts[0] > 1) {
                            originalCard[0] = CardHand2.deck[cardCounts[1] - 1].cardId;
                            CardHand2.deck[cardCounts[1] - 1].cardId = 0;
                            comboSize = 1;
                        } else if (cardCounts[0] == 1) {
                            originalCard[0] = CardHand2.deck[CardHand2.findHighest()].cardId;
                            CardHand2.deck[CardHand2.findHighest()].cardId = 0;
                        } else {
                            return;
                        }
                        selectedCount = 0;
                        selectedIndex = (selectedIndex > 0) ? selectedIndex - 1 : 0;
                        // The forced card bypasses onSomething: it is sent directly, shown in
                        // slots[1][0] and removed from the count and the hand.
                        session.handleData(originalCard);
                        slots[1][0].setCard(originalCard[0]);
                        cardCounts[1]--;
                        boardView.sortDeck(sortMode);
                    }
                    canMerge = false;
                    canDiscard = false;
                    pendingAction = -1;
                    // Only timeouts outside trusteeship count. The second one switches to
                    // trusteeship state 0 and adds to scoreTotal; once scoreTotal reaches 2,
                    // trusteeship lasts the rest of the game because onShow disables the toggle
                    // and the menu handler forces it back.
                    if (idleStrikes < 2 && roomState == -1) {
                        idleStrikes++;
                        if (idleStrikes == 2) {
                            roomState = 0;
                            scoreTotal++;
                            if (scoreTotal >= 2) {
                                showToast("由于您长时间没有动作,连续两次被系统自动托管游戏,此局将一直托管至结束");
                                showTrusteeWarning();
                            } else {
                                AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示", "由于您两次超时,系统为您切换到游戏托管状态,取消按9键", null, AppUtils2.labelOk, -1, -7));
                                showToast("由于您两次超时,系统为您切换到游戏托管状态,取消按9键");
                            }
                            if (canvas.screenId == 105) {
                                onShow();
                            }
                        }
                    }
                }
            }
        } else if (!gameStarted && !isSpectating && !waitingForResult && !loading) {
            // Pre-game checks run only while the hand is not raised (rank 2). At 25 remaining, a
            // results table still on screen is closed, and at 6 the screen returns to its menu
            // with a warning.
            if (GameScreen3.config.rank == 2 && countdown > 0) {
                if (countdown == 25 && recordView) {
                    onSomething(AppUtils2.labelContinue);
                }
                if (countdown == 6) {
                    returnToMenu();
                    recordView = false;
                    AppUtils2.playSound((byte) 0, "mid");
                    AppUtils2.vibrate(100);
                } else if (readyCount == 3 && countdown > 10) {
                    if (game.getPlayers().ready) {
                        returnToMenu();
                    }
                    otherRaised = true;
                    AppUtils2.vibrate(100);
                    setCountdown(10);
                    AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示", "其他玩家已举手,请在10秒内举手,否则将退出游戏!", null, AppUtils2.labelOk, 5000, -7));
                }
            } else if (otherRaised && countdown == 0 && GameScreen3.config.rank == 2) {
                exitReason = 0;
                resetGameState();
            } else if (!isSpectating && !recordView && !otherRaised && countdown == 0 && GameScreen3.config.rank == 2) {
                AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示", "30秒内未举手,系统请您离开游戏桌", null, AppUtils2.labelOk, 8000, -7));
                exitReason = 0;
                resetGameState();
            }
        }
    }
}
