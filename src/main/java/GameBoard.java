// class representing board
public class GameBoard {

    /**
     * The table behind this host is cast to GomokuScreen to show dialogs and to reach the
     * commandSender used by performAction.
     */
    private GameScreen3 host;
    // game state
    public int blackTime, whiteTime;
    /**
     * Counted by tickTurn; once it passes 10 tickTurn does nothing, and placeStone allows undo
     * only while it is below 10.
     */
    public int stepCount = 0;
    public int spareValue;

    public byte turn; // side to play next
    /**
     * Each rule is on when its flag is above zero: forbiddenRuleFlag makes tryMove classify
     * colour-0x2 moves with classifyCell, centerRuleFlag forces the first stone to (7,7),
     * powerRuleFlag enables the two-stone move at four moves and the removal after it, and
     * swapRuleFlag enables the third-stone step, the swap and the adjacency check on the second
     * stone.
     */
    public byte myColor, forbiddenRuleFlag, centerRuleFlag, powerRuleFlag, swapRuleFlag, spareRule;

    /**
     * Set false by reset and by actions 4 and 5; every network send in performAction requires it.
     */
    public boolean networked;
    public boolean swapOffered = false;
    /**
     * Static, so shared by every GameBoard; it holds the colour the game is waiting on and is
     * compared against myColor and turn.
     */
    public static byte activePlayer;
    public boolean choosingCapture; // choosing two points to place
    /**
     * First point picked while choosingCapture, or -1,-1 when none; tryMove also stores the second
     * stone of a pair here.
     */
    public byte[] pendingCapture;
    /**
     * Keeps the first stone of the last two-stone placement; clearBoard resets it to -1,-1.
     */
    public byte[] lastCapture;
    public boolean mustRemoveOne; // choosing one of two stones to remove
    /**
     * While true, tickTimeout sends nothing and actions 6 and 9 are refused; tickClock clears it
     * when replyTimeout counts down to zero.
     */
    public boolean awaitingReply;
    /**
     * Decremented once per tickClock call while awaitingReply; reaching 0 ends the wait with a
     * notice.
     */
    public short replyTimeout;

    /**
     * Counts tickTimeout calls; only the first ten send the timeout request.
     */
    public int timeoutTicks = 0;
    public byte[] spareBytes = new byte[2];
    public boolean[] flags;

    // board information
    public byte[][] board = new byte[15][15];
    /**
     * Each cell of board packs bits: 0x2 and 0x1 are the two stone colours (0x2 for moves made at
     * even counts, 0x1 for odd counts), 0x4 marks the latest move and 0x8 a temporary point picked
     * during a pair choice. This array stores the stoneCount value at which each stone was placed,
     * so both stones of a pair share one number and undoMove can find them together.
     */
    public short[][] moveOrder = new short[15][15]; // move number per cell
    public short stoneCount; // number of moves played

    public byte[] spareBytesB = new byte[2];
    public boolean undoAllowed = false;
    public boolean timeoutWarned = false;
    public final int initialTime = 300;
    public boolean soundOn;
    public byte[] scratch1 = new byte[128];
    public byte[] scratch2 = new byte[128];
    public byte[] scratch3 = new byte[128];
    public byte[] scratch4 = new byte[128];
    public byte[] scratch5 = new byte[128];
    public byte[] scratch6 = new byte[128];
    public boolean spareFlag = false;

    /**
     * The two-entry flags array is created only here; reset() leaves it alone.
     */
    public GameBoard(GameScreen3 host) {
        this.host = host;
        clearBoard();
        flags = new boolean[2];
        flags[0] = false;
        flags[1] = false;
    }

    /**
     * Clears the board and the per-game counters and modes; rule flags, myColor, turn, soundOn,
     * the clocks' limits and activePlayer keep their values.
     */
    public void reset() {

        clearBoard();
        blackTime = 0;
        whiteTime = 0;
        stepCount = 0;
        timeoutTicks = 0;

        choosingCapture = false;
        mustRemoveOne = false;
        networked = false;
        awaitingReply = false;

        undoAllowed = false;
        timeoutWarned = false;
        spareFlag = false;
        swapOffered = false;
    }

    /**
     * Empties both grids and the move counter; the two point buffers get new arrays holding -1,
     * which placeStone and tryMove read as no point chosen.
     */
    public void clearBoard() {

        for (int i = 0; i < 15; ++i) {
            for (int j = 0; j < 15; ++j) {
                board[i][j] = 0;
                moveOrder[i][j] = 0;
            }
        }

        stoneCount = 0;

        // reset choice areas
        lastCapture = new byte[] {-1, -1};
        pendingCapture = new byte[] {-1, -1};
    }

    /**
     * On true, returns the table to its menu, drops every queued popup and shows a tip asking for
     * two points; on false it only clears the flag.
     */
    private void setCaptureChoice(boolean v) {

        choosingCapture = v;

        if (choosingCapture) {

            GomokuScreen gb = (GomokuScreen)host.getTable();
            GomokuScreen.returnToMenu();

            // Every entry is removed whatever its kind; decrementing i after each removal keeps
            // the index at 0 so no element is skipped.
            if (GameScreen2.popups.size() > 0) {
                for (int i = 0; i < GameScreen2.popups.size(); ++i ) {

                    if (((SidePanel) GameScreen2.popups.elementAt(i)).kind == 1) {
                    }
                    GameScreen2.popups.removeElementAt(i--);
                }
            }
            AppUtils2.enqueueScreen(
            new SidePanel((byte) 1,
                "提示", "请选择两个点落子!", null, AppUtils2.labelOk, 6000, -7));
        }
    }

    /**
     * Same steps as setCaptureChoice, with a tip that the opponent placed two stones and one must
     * be taken away.
     */
    public void setMustRemoveOne(boolean v) {

        mustRemoveOne = v;

        if (mustRemoveOne) {

            GomokuScreen gb = (GomokuScreen)host.getTable();
            GomokuScreen.returnToMenu();

            if (GameScreen2.popups.size() > 0) {
                for (int i = 0; i < GameScreen2.popups.size(); ++i ) {

                    if (((SidePanel) GameScreen2.popups.elementAt(i)).kind == 1) {
                    }
                    GameScreen2.popups.removeElementAt(i--);
                }
            }
            AppUtils2.enqueueScreen(
            new SidePanel((byte) 1,
                "提示", "对方下了两个棋子,请选择一个拿掉!", null, AppUtils2.labelOk, 6000, -7));
        }
    }


    /**
     * On true, shows a yes/no dialog asking whether to swap colours, with flag 14 set on it;
     * unlike the two setters above it leaves the popup queue as it is.
     */
    private void setSwapOffered(boolean v) {

        swapOffered = v;

        if (swapOffered) {

            GomokuScreen gb = (GomokuScreen)host.getTable();
            GomokuScreen.returnToMenu();
            SidePanel sd = new SidePanel((byte) 2,
                "提示", "需要与对方黑白交换吗?", AppUtils2.labelYes, AppUtils2.labelNo, 10000, -7);
            sd.flag = 14;
            AppUtils2.enqueueScreen(sd);
        }
    }

    /**
     * Each call sends action 6 through performAction and, if that returns a move result, drops
     * temporary marks, syncs turn with activePlayer and raises the prompt that fits the stone
     * count.
     */
    public void tickTurn() { // tick

        ++stepCount;

        // After ten calls the method does nothing.
        if (stepCount > 10)
            return;

        if ( isMoveResult(performAction(myColor != activePlayer,
            (byte)6, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00)) )  {
            clearTempMarks();

            // Undo is turned off on an empty board or on the tenth call.
            if (0 == stoneCount || 10 == stepCount) {
                undoAllowed = false;
            }

            // With colours 0 and 1 both branches give activePlayer's value: myColor 0 with
            // activePlayer 1 yields 1 - 0 = 1, and equal values yield myColor.
            turn = (myColor != activePlayer) ? (byte)(1 - myColor) : myColor;
            activePlayer = turn;

            // At most one prompt shows per call, since each needs a different stoneCount: 3 offers
            // the swap, 4 asks for two points, 5 asks to remove a stone.
            setSwapOffered(swapRuleFlag > 0 && 3 == stoneCount);
            setCaptureChoice((powerRuleFlag > 0 && 4 == stoneCount));
            setMustRemoveOne((powerRuleFlag > 0 && 5 == stoneCount));
        }
    }

    /**
     * Only for networked games that are not awaiting a reply; sends action 9 on each of the first
     * ten calls.
     */
    public void tickTimeout() {

        if (awaitingReply) { return; }
        if (!networked) { return; }

        ++timeoutTicks;

        if (timeoutTicks <= 10) {

            performAction(isOpponentTurn(), (byte)9, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00);

            // On the tenth send, timeoutWarned is cleared.
            if (10 == timeoutTicks)
            timeoutWarned = false;
        }
    }

    /**
     * Handles a tap on (x,y) in one of three modes: picking two points for a pair, picking a stone
     * to remove, or a normal move. The result code from performAction then decides the popup or
     * the turn change at the end.
     */
    public void placeStone(int x, int y) {

        // Taps are ignored unless the local turn matches the static activePlayer.
        if (turn != activePlayer) {
            return;
        }

        int nExtraTechnicalResult = 0;
        // Any accepted tap withdraws a pending swap offer.
        swapOffered = false;

        if (choosingCapture) {
            if (board[x][y] != 0) { return; }

            // First of two picks: store it, show it as a temporary stone and wait for the second
            // tap.
            if (-1 == pendingCapture[0]) {
                pendingCapture[0] = (byte)x;
                pendingCapture[1] = (byte)y;
                markCell(x, y);
                return;
            }

            // The new tap becomes the first point of the pair and the stored pick the second; the
            // stored pick's cell is non-zero, so tapping it again was rejected above and the two
            // points differ.
            nExtraTechnicalResult = performAction(false, (byte)1,
            (byte)x, (byte)y, pendingCapture[0], pendingCapture[1]);
            // The picks and the mode are cleared whatever tryMove returned.
            pendingCapture[0] = pendingCapture[1] = -1;
            choosingCapture = false;

        } else if (mustRemoveOne) {

            // Action 2 yields 3 only when removeChosenStone accepted the cell; then the mode ends
            // with no turn change. Otherwise the result stays 0 and the tail below still runs.
            if ( 3 == performAction(true, (byte)2, (byte)x, (byte)y, (byte)0, (byte)0) ) {
                mustRemoveOne = false;
                return;
            }
        } else {
            if (board[x][y] != 0) { return; }

            // The confirmation flag is true when the side to move is not myColor; tryMove rejects
            // the move unless this flag matches the parity of stoneCount.
            nExtraTechnicalResult = performAction(
            (myColor != turn), (byte)0, (byte)x, (byte)y, (byte)0x00, (byte)0x00);
        }

        if (1 == nExtraTechnicalResult) { // first move must be at the center

            GomokuScreen gb = (GomokuScreen)host.getTable();
            GomokuScreen.returnToMenu();
            AppUtils2.enqueueScreen(new SidePanel((byte) 1,
                "提示", "第一步必须走天元!", null, AppUtils2.labelOk, 5000, -7));
            return;
        }
        else if (17 == nExtraTechnicalResult) { // second move must be next to the black stone

            GomokuScreen gb = (GomokuScreen)host.getTable();
            GomokuScreen.returnToMenu();
            AppUtils2.enqueueScreen(new SidePanel((byte) 1,
            "提示", "此步必须走在黑子的旁边!", null, AppUtils2.labelOk, 5000, -7));
            return;
        }

        // Reached for every result other than 1 or 17, including 0 from a rejected tap, so these
        // flags are updated even when nothing was placed.
        undoAllowed = (stepCount < 10);
        timeoutWarned = (timeoutTicks < 10);
        spareFlag = true;
        // Only codes 3 to 6 pass the turn; 16 (winning line), 8 to 10 (forbidden point) and 0
        // leave it unchanged.
        switch ( nExtraTechnicalResult ) {

        default: break;
        case 3: case 4: case 5: case 6: turn = (byte)(1 - turn); break;
        }
    }

    public boolean isOpponentTurn() { return ( activePlayer != myColor ); }

    /**
     * Parity of stoneCount decides which colour moves: tryMove lets odd counts place colour 0x1
     * and even counts colour 0x2.
     */
    public boolean hasOddMoveCount() {
        return (0 != stoneCount % 2);
    }

    /**
     * Bounds are inclusive, 0 to 14 on both axes.
     */
    public boolean isOnBoard(int x, int y) { return (x >= 0 && x <= 14 && y >= 0 && y <= 14); }

    /**
     * Counts down the reply wait, then takes one unit from the clock of the colour in turn,
     * sending the timeout action and raising a low-time alert where due.
     */
    public void tickClock() {

        // When the wait reaches zero the loading state is cleared and, unless spectating, a notice
        // says the server refused the request for lack of reply.
        if (awaitingReply) {

            if (replyTimeout > 0) {

                --replyTimeout;

                if (0 == replyTimeout) {

                    awaitingReply = false;
                    GameScreen2.loading = false;

                    if (GameTable.isSpectating) return;

                    AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示", "由于对方无回应,服务器拒绝你的请求.",
                        null, AppUtils2.labelOk, 6000, -7));
                }
            }
        }

        // A clock already at 0 ends the method early, so the low-time alert below is skipped too.
        if (0 == turn) {
            if (0 == blackTime) return;
            --blackTime;

            // The timeout action 5 is sent only when the clock that hit 0 belongs to activePlayer.
            if (0 == blackTime && 0 == activePlayer)
            this.performAction(myColor != activePlayer, (byte)5, (byte)0, (byte)0, (byte)0, (byte)0);
            // Above 10, a second unit is taken when the remaining value mod 60 is a multiple of
            // 14: from 75 the first decrement gives 74, 74 % 60 = 14, 14 % 14 = 0, so the clock
            // drops to 73.
            if (blackTime > 10 && 0 == activePlayer) { if (0 == (blackTime % 60) % 14) --blackTime; }

        } else if (1 == turn) {

            if (0 == whiteTime) return;
            --whiteTime;

            if (0 == whiteTime && 1 == activePlayer)
            this.performAction(myColor != activePlayer, (byte)5, (byte)0, (byte)0, (byte)0, (byte)0);
            if (whiteTime > 10 && 1 == activePlayer) { if (0 == (whiteTime % 60) % 14) --whiteTime; }
        }

        // Fires on the tick where the active side's clock reads exactly 10 and sound is on,
        // playing a sound and a 100 ms vibration.
        if ( ((blackTime ==  10 && 0 == activePlayer) || (whiteTime == 10 && 1 == activePlayer)) && soundOn) {

            AppUtils2.playSound((byte)0, "mid");
            AppUtils2.vibrate(100);
        }
    }

    /**
     * True when len consecutive cells from (x,y) along (vx,vy) all carry colour bit sc; the
     * bitwise test lets marked stones (0x4) and temporary points (0x8|0x2) count as well.
     */
    public boolean isLineExact(int x, int y, int sc, int vx, int vy, int len, byte[][] local_board) {

        // sc=stone color
        if ( len <= 0 || (1 != sc && 2 != sc)) return (false);

        if (vx > 1 || vx < -1 || vy > 1 || vy < -1) return (false);

        if (0 == vx && 0 == vy) return (false);

        // Checking both ends is enough, since each step moves a coordinate by at most 1, so every
        // cell between them is on the board.
        if (!isOnBoard(x, y) || !isOnBoard(x + vx * (len - 1), y + vy * (len - 1))) return (false);

        for (int k = 0; k < len; ++k) {

            if ( (local_board[x + k * vx][y + k * vy] & sc) <= 0)
            return (false);
        }
        return (true);
    }

    /**
     * True when the len-cell window from (x,y) along (vx,vy) holds exactly mtlc stones of colour
     * sc and none of the other colour, empty cells filling the rest. With len 5 and mtlc 4, the
     * pattern X X . X X passes and X X O X X fails.
     */
    public boolean isLineInWindow(int x, int y, int sc, int vx, int vy, int mtlc, int len, byte[][] local_board) {

        // mtlc = required stone count in segment
        // sc = stone color
        if (mtlc <= 0 || len <= mtlc || (1 != sc && 2 != sc)) return (false);

        if (vx > 1 || vx < -1 || vy > 1 || vy < -1) return (false);

        if (0 == vx && 0 == vy) return (false);

        // As in isLineExact, both ends on the board cover the whole window.
        if (!isOnBoard(x, y) || !isOnBoard(x + vx * (len - 1), y + vy * (len - 1))) return (false);

        // nc is the opposite colour bit: 1 when sc is 2, 2 when sc is 1.
        int cnt = 0, nc = (sc == 1 ? 2 : 1);
        for (int k = 0; k < len; ++k) {

            if ( (local_board[x + vx * k][y + vy * k] & sc) > 0) ++cnt;
            else if ( (local_board[x + vx * k][y + vy * k] & nc) > 0) return (false);
        }

        return (cnt == mtlc);
    }

    /**
     * Places a stone at (x,y) if legal and returns a code: 0 rejected, 1 first stone off centre,
     * 17 second stone not beside the first colour-0x2 stone, 6 pair placed, 5 third stone under
     * the swap rule, 4 fourth move under the power rule, 3 ordinary move, 12 ordinary move at 225
     * moves, 16 winning line, and 8, 9 or 10 from classifyCell.
     */
    public int tryMove(int x, int y, boolean hasBlindMadeIt, int vx, int vy) { // vx and vy for pair move info
        // Temporary picks count as occupied, like stones.
        if (!isEmptyCell(x, y, board)) { return (0); } // invalid

        // odd hand check
        if (hasOddMoveCount()) {
            // Odd counts accept only hasBlindMadeIt moves and even counts only the others, so each
            // side is bound to its parity.
            if (!hasBlindMadeIt) { return (0); }
        } else {
            if (hasBlindMadeIt) { return (0); }
        }

        // A pair is accepted only from the even-parity side with exactly four moves down and the
        // power rule on; both stones get colour 0x2, the latest-move mark and the same move
        // number, and the count rises by one for both.
        if (-1 != vx) {
            // two-stone placement
            if (!hasBlindMadeIt && 4 == stoneCount && powerRuleFlag > 0) {
                clearMarks();
                board[x][y] = 6;
                board[vx][vy] = 6;

                ++stoneCount;
                moveOrder[x][y] = stoneCount;
                moveOrder[vx][vy] = stoneCount;

                lastCapture[0] = (byte)x;
                lastCapture[1] = (byte)y;
                pendingCapture[0] = (byte)vx;
                pendingCapture[1] = (byte)vy;
                return (6);
            } else { return (0); } // invalid

        } else if (hasBlindMadeIt) {
            // second move must be next to the black stone
            if (1 == stoneCount && swapRuleFlag > 0) {
                // The search starts from (7,7) as a default, stops at the first cell with bit 0x2
                // scanning x then y, and the new stone must lie in the 3x3 block around that cell.
                int center_x = 7, center_y = 7;
                boolean break_all_loops = false;
                for (int i = 0; i < 15; ++i) {
                    if (break_all_loops) break;

                    for (int j = 0; j < 15; ++j) {
                        if ( (board[i][j] & 2) > 0) { center_x = i; center_y = j; break_all_loops = true; break; }
                    }
                }

                if ( (x < center_x - 1 || x > center_x + 1 || y < center_y - 1 || y > center_y + 1) )
                return (17);
            }

            clearMarks();
            // Colour 0x1 plus the latest-move mark. A five or a six-window for it returns 16;
            // otherwise 4 when this is the fourth move with the power rule on, so the pair comes
            // next, else 3. No forbidden check applies to this colour.
            board[x][y] = 5;
            ++stoneCount;
            moveOrder[x][y] = stoneCount;
            return (hasFourThreat(x, y, this.board) || hasOpenFourThreat(x, y, this.board)) ? 16 : (4 == stoneCount && powerRuleFlag > 0) ? 4 : 3;
        }

        int firstHandFlag;
        // Only the very first stone is forced to the centre, and only with centerRuleFlag on.
        if (0 == stoneCount && centerRuleFlag > 0 && (x != 7 || y != 7))
        return (1); // first move must be at the center

        // With four moves down and the power rule on, the even-parity side may only play a pair,
        // so a single stone is refused.
        if (4 == stoneCount && powerRuleFlag > 0) return (0); // two-stone placement required

        if (2 == stoneCount && swapRuleFlag > 0) { // third stone under the swap rule

            clearMarks();
            board[x][y] = 6;
            ++stoneCount;
            moveOrder[x][y] = stoneCount;
            return (5);
        }

        clearMarks();

        // Without the forbidden rule, both an exact five and six in a row return 16 for this
        // colour.
        if (forbiddenRuleFlag <= 0) {
            board[x][y] = 6;
            ++stoneCount;
            moveOrder[x][y] = stoneCount;
            if (hasFourThreat(x, y, this.board) || hasOpenFourThreat(x, y, this.board)) return (16);
            firstHandFlag = 3;
        } else {

            // With the forbidden rule on, a black move is classified while its point is still
            // empty (classifyCell passes any occupied point), then placed. If it is forbidden,
            // the stone stays on the board and the code 8/9/10 is returned for the caller to act
            // on; an exact five wins first.
            firstHandFlag = classifyCell(x, y, board);
            board[x][y] = 6;
            ++stoneCount;
            moveOrder[x][y] = stoneCount;
            if (hasFourThreat(x, y, this.board)) { return (16); }
        }

        // When the move count reaches 225 an ordinary result 3 becomes 12.
        if (3 == firstHandFlag && 15 * 15 == stoneCount) firstHandFlag = 12;
        return (firstHandFlag);
    }

    /**
     * Takes back one move number, so both stones of a pair go together, and moves the latest-move
     * mark to the stones numbered one lower. Returns 0 on an empty board, otherwise 3.
     */
    public int undoMove() { // removes the stones of the last move

        if (0 == stoneCount) return (0);

        for (int i = 0; i < 15; ++i)
        for (int j = 0; j < 15; ++j) {
            if (moveOrder[i][j] == stoneCount) { // last move
                moveOrder[i][j] = 0;
                board[i][j] = 0;
            }

            if (stoneCount - 1 > 0) { // previous move becomes the marked one
                if (moveOrder[i][j] == stoneCount - 1)
                board[i][j] |= 0x4    ;
            }
        }

        --stoneCount;
        return (3);
    }

    /**
     * For each direction it tries the five windows of length 5 through (x,y) (offsets -4 to 0) and
     * accepts one whose cells all carry the stone's colour while neither six-window extending it
     * by one cell before or after is full. The colour comes from the stone at (x,y), so an empty
     * point returns false.
     */
    public boolean hasFourThreat(int x, int y, byte[][] local_board) { // checks for exactly five in a row

        if (!isOnBoard(x, y)) return (false);

        int sc = (local_board[x][y] & 3);
        if (1 != sc && 2 != sc) return (false);

        // For the run along x at x = 7, r = -4 tests cells 3 to 7, then rejects them if cells 2 to
        // 7 or 3 to 8 are also all that colour.
        for (int r = -4; r < 1; ++r) { // possible starting points
            if (isLineExact(x, y + r, sc, 0, 1, 5, local_board) &&
                !isLineExact(x, y + r - 1, sc, 0, 1, 6, local_board) &&
                !isLineExact(x, y + r, sc, 0, 1, 6, local_board))
            return (true);

            if (isLineExact(x + r, y + r, sc, 1, 1, 5, local_board) &&
                !isLineExact(x + r - 1, y + r - 1, sc, 1, 1, 6, local_board) &&
                !isLineExact(x + r, y + r, sc, 1, 1, 6, local_board))
            return (true);

            if (isLineExact(x + r, y, sc, 1, 0, 5, local_board) &&
                !isLineExact(x + r - 1, y, sc, 1, 0, 6, local_board) &&
                !isLineExact(x + r, y, sc, 1, 0, 6, local_board))
            return (true);

            if (isLineExact(x + r, y - r, sc, 1, -1, 5, local_board) &&
                !isLineExact(x + r - 1, y - r + 1, sc, 1, -1, 6, local_board) &&
                !isLineExact(x + r, y - r, sc, 1, -1, 6, local_board))
            return (true);
        }

        return (false);
    }

    /**
     * Six windows (offsets -5 to 0) per direction cover every six-cell line through (x,y); any
     * longer run contains one of them.
     */
    public boolean hasOpenFourThreat(int x, int y, byte[][] local_board) { // checks for six in a row (overline)

        if (!isOnBoard(x, y)) return (false);

        int sc = (local_board[x][y] & 0x3  ); // stone colour
        if (1 != sc && 2 != sc) return (false);

        for (int r = -5; r < 1; ++r) { // possible starting points
            if (isLineExact(x, y + r, sc, 0, 1, 6, local_board)) { return (true); }
            if (isLineExact(x + r, y + r, sc, 1, 1, 6, local_board)) { return (true); }
            if (isLineExact(x + r, y, sc, 1, 0, 6, local_board)) { return (true); }
            if (isLineExact(x + r, y - r, sc, 1, -1, 6, local_board)) { return (true); }
        }

        return (false);
    }

    /**
     * The point is tested by writing colour 0x2 into the given array, checking six in a row (8),
     * then isDoubleOpenThree (9), then isDoubleSplitThree (10), and writing 0 back before
     * returning; 3 means not forbidden. The caller's array is changed for the duration of the
     * call.
     */
    public int classifyCell(int x, int y, byte[][] local_board) { // classifies an empty point as forbidden for black or not

        // Any point off the board or holding a value above zero is reported as 3, so the restore
        // to 0 below only ever runs on a point that was 0.
        if (!isOnBoard(x, y) || local_board[x][y] > 0) return (3);

        int kind = 3  ;
        local_board[x][y] = 2;
        if (hasOpenFourThreat(x, y, local_board)) kind =  8 ;
        else if (isDoubleOpenThree(x, y, local_board)) kind =  9 ;
        else if (isDoubleSplitThree(x, y, local_board)) kind = 10;

        local_board[x][y] = 0;
        return (kind);
    }

    /**
     * False off the board. In isDoubleSplitThree, offsets r-1 and r+4 can reach off the board near
     * an edge, and the cells two beyond (r-2, r+5) count as free there.
     */
    public boolean isEmptyCell(int x, int y, byte[][] local_board) {
        return ((x >= 0) && (x < 15) && (y >= 0) && (y < 15) && (local_board[x][y] == 0));
    }

    /**
     * Counts directions where a five-cell window through (x,y) holds exactly four colour-0x2
     * stones and no colour-0x1 stone, skipping windows where the six-cell window starting one
     * earlier or at the same offset holds exactly five; more than one hit returns true. It expects
     * (x,y) itself to hold colour 0x2, as classifyCell arranges.
     */
    public boolean isDoubleOpenThree(int x, int y, byte[][] local_board) {
        if ( (local_board[x][y] & 3) != 2      ) return (false);

        int found_segment_count = 0;
        boolean is_found_right_segment_here = false, is_found_down_segment_here = false,
        is_found_downright_segment_here = false, is_found_downleft_segment_here = false;

        // After a hit in a direction, the next offset for that direction is not tested (its flag
        // is cleared instead) and the one after is tested again, so one direction can add to the
        // count more than once.
        for (int r = -4; r < 1; ++r) { // possible starting points

            if (! is_found_down_segment_here) {
                if (isLineInWindow(x, y + r, 2, 0, 1, 4, 5, local_board) &&
                    !isLineInWindow(x, y + r - 1, 2, 0, 1, 5, 6, local_board) &&
                    !isLineInWindow(x, y + r, 2, 0, 1, 5, 6, local_board))
                { is_found_down_segment_here = true; ++found_segment_count; }
            } else is_found_down_segment_here = false;

            if (! is_found_downright_segment_here) {
                if (isLineInWindow(x + r, y + r, 2, 1, 1, 4, 5, local_board) &&
                    !isLineInWindow(x + r - 1, y + r - 1, 2, 1, 1, 5, 6, local_board) &&
                    !isLineInWindow(x + r, y + r, 2, 1, 1, 5, 6, local_board))
                { is_found_downright_segment_here = true; ++found_segment_count; }
            } else is_found_downright_segment_here = false;

            if (! is_found_right_segment_here) {
                if (isLineInWindow(x + r, y, 2, 1, 0, 4, 5, local_board) &&
                    !isLineInWindow(x + r - 1, y, 2, 1, 0, 5, 6, local_board) &&
                    !isLineInWindow(x + r, y, 2, 1, 0, 5, 6, local_board))
                { is_found_right_segment_here = true; ++found_segment_count; }
            } else is_found_right_segment_here = false;

            if (! is_found_downleft_segment_here) {
                if (isLineInWindow(x + r, y - r, 2, 1, -1, 4, 5, local_board) &&
                    !isLineInWindow(x + r - 1, y - r + 1, 2, 1, -1, 5, 6, local_board) &&
                    !isLineInWindow(x + r, y - r, 2, 1, -1, 5, 6, local_board))
                { is_found_downleft_segment_here = true; ++found_segment_count; }
            } else is_found_downleft_segment_here = false;
        }
        return (found_segment_count > 1);
    }

    /**
     * For each direction it looks at four-cell windows through (x,y) (offsets -3 to 0) holding
     * exactly three colour-0x2 stones and no colour-0x1 stone, with an empty on-board cell just
     * outside each end and no colour-0x2 stone two beyond. The direction counts only if the
     * window's empty cell is not itself forbidden; two or more directions return true.
     */
    public boolean isDoubleSplitThree(int x, int y, byte[][] local_board) {
        if ( (local_board[x][y] & 3) != 2      ) return (false);

        boolean left_diagonal_ok = false, polydiagonal_ok = false, horizontal_ok = false, vertical_ok = false;
        for (int r = -3; r < 1; ++r) { // possible starting points

            int vx = 0, vy = 1;
            // Offsets are multiplied by (vx,vy), so one expression serves all four directions; for
            // this vertical case only y moves, and cells two beyond the window that fall off the
            // board count as free.
            if (!vertical_ok &&
                isLineInWindow(x + r * vx, y + r * vy, 2, vx, vy,

                3, 4, local_board) && // any three in four

                isEmptyCell(x + (r - 1) * vx, y + (r - 1) * vy, local_board) &&
                isEmptyCell(x + (r + 4) * vx, y + (r + 4) * vy, local_board) &&

                (!isOnBoard(x + (r - 2) * vx, y + (r - 2) * vy) ||
                (local_board[x + (r - 2) * vx][y + (r - 2) * vy] & 2) <= 0) &&

                (!isOnBoard(x + (r + 5) * vx, y + (r + 5) * vy) ||
                (local_board[x + (r + 5) * vx][y + (r + 5) * vy] & 2) <= 0))
            {
                for (int q = 0; q < 4; ++q) {
                    // The loop stops at the first cell with value 0 or below; classifyCell is then
                    // called on it recursively, placing and removing a temporary stone in the same
                    // array.
                    if (local_board[x + r * vx + q * vx][y + r * vy + q * vy] <= 0) {
                        // Once a direction is set true it is not tested again; while false, later
                        // offsets may still set it.
                        vertical_ok = (3 == classifyCell(x + r * vx + q * vx, y + r * vy + q * vy, local_board         ));
                        break;
                    }
                }
            }

            vx = 1; vy = 1;
            if (!polydiagonal_ok &&
                isLineInWindow(x + r * vx, y + r * vy, 2, vx, vy, 3, 4, local_board) && // any three in four

                isEmptyCell(x + (r - 1) * vx, y + (r - 1) * vy, local_board) &&
                isEmptyCell(x + (r + 4) * vx, y + (r + 4) * vy, local_board) &&

                (!isOnBoard(x + (r - 2) * vx, y + (r - 2) * vy) ||
                (local_board[x + (r - 2) * vx][y + (r - 2) * vy] & 2) <= 0) &&

                (!isOnBoard(x + (r + 5) * vx, y + (r + 5) * vy) ||
                (local_board[x + (r + 5) * vx][y + (r + 5) * vy] & 2) <= 0))
            {
                for (int q = 0; q < 4; ++q) {
                    if (local_board[x + r * vx + q * vx][y + r * vy + q * vy] <= 0) {
                        polydiagonal_ok = (3 == classifyCell(x + r * vx + q * vx, y + r * vy + q * vy, local_board         ));
                        break;
                    }
                }
            }

            vx = 1; vy = 0;
            if (!horizontal_ok &&
                isLineInWindow(x + r * vx, y + r * vy, 2, vx, vy, 3, 4, local_board) && // any three in four

                isEmptyCell(x + (r - 1) * vx, y + (r - 1) * vy, local_board) &&
                isEmptyCell(x + (r + 4) * vx, y + (r + 4) * vy, local_board) &&

                (!isOnBoard(x + (r - 2) * vx, y + (r - 2) * vy) ||
                (local_board[x + (r - 2) * vx][y + (r - 2) * vy] & 2) <= 0) &&
                (!isOnBoard(x + (r + 5) * vx, y + (r + 5) * vy) ||
                (local_board[x + (r + 5) * vx][y + (r + 5) * vy] & 2) <= 0))
            {
                for (int q = 0; q < 4; ++q) {
                    if (local_board[x + r * vx + q * vx][y + r * vy + q * vy] <= 0) {
                        horizontal_ok = (3 == classifyCell(x + r * vx + q * vx, y + r * vy + q * vy, local_board         ));
                        break;
                    }
                }
            }

            vx = 1; vy = -1;
            if (!left_diagonal_ok &&
                isLineInWindow(x + r * vx, y + r * vy, 2, vx, vy,

                3, 4, local_board) && // any three in four

                isEmptyCell(x + (r - 1) * vx, y + (r - 1) * vy, local_board) &&
                isEmptyCell(x + (r + 4) * vx, y + (r + 4) * vy, local_board) &&

                (!isOnBoard(x + (r - 2) * vx, y + (r - 2) * vy) ||
                (local_board[x + (r - 2) * vx][y + (r - 2) * vy] & 2) <= 0) &&
                (!isOnBoard(x + (r + 5) * vx, y + (r + 5) * vy) ||
                (local_board[x + (r + 5) * vx][y + (r + 5) * vy] & 2) <= 0))
            {
                for (int q = 0; q < 4; ++q) {
                    if (local_board[x + r * vx + q * vx][y + r * vy + q * vy] <= 0) {
                        left_diagonal_ok = (3 == classifyCell(x + r * vx + q * vx, y + r * vy + q * vy, local_board));
                        break;
                    }
                }
            }
        }

        // Counting is per direction, so each direction adds at most one.
        int nOneDiagThreeCount = ( 0 );
        if (left_diagonal_ok) ++nOneDiagThreeCount;
        if (polydiagonal_ok) ++nOneDiagThreeCount;
        if (horizontal_ok) ++nOneDiagThreeCount;
        if (vertical_ok) ++nOneDiagThreeCount;

        return (nOneDiagThreeCount > 1);
    }

    /**
     * Only bit 0x4 is cleared; stones keep their colour bits and a temporary point becomes
     * 0x8|0x2.
     */
    public void clearMarks() { // clears the last-move marks
        for (int i = 0; i < 15; ++i)
        for (int j = 0; j < 15; ++j) {
            board[i][j] &= ~0x4;
        }
    }

    /**
     * Only an empty cell is marked; clearMarks runs first so the temporary point is the only cell
     * with the latest-move bit. Value 14 counts as colour 0x2 in the line checks.
     */
    public void markCell(int x, int y) {
        if (isEmptyCell(x, y, board)) {
            clearMarks();
            board[x][y] = 0x8 | 0x4 | 0x2;
        }
    }

    /**
     * Removes every temporary point; their moveOrder entries were never set, so nothing else needs
     * clearing.
     */
    public void clearTempMarks() {
        for (int i = 0; i < 15; ++i)
        for (int j = 0; j < 15; ++j) {
            if ((board[i][j] & 0x8) > 0)
            board[i][j] = 0;
        }
    }

    /**
     * Accepted only under the power rule with five moves recorded, on a cell holding both the
     * latest-move bit and colour bit 0x2, which after a pair means one of its two stones.
     * stoneCount is not changed.
     */
    public boolean removeChosenStone(int x, int y) {
        if (powerRuleFlag > 0 && 5 == stoneCount
            && (board[x][y] & 0x4) > 0 && (board[x][y] & 0x2) > 0) {

            board[x][y] = 0;
            moveOrder[x][y] = 0;
            return (true);
        }
        return (false);
    }

    /**
     * Dispatches on bluriness: 0 single move, 1 pair, 2 removal, 3 swap at three moves, 4 and 5
     * end networking with codes 13 and 11, 6 and 9 send requests returning 15 or 14, 7 local undo;
     * unknown values return -1. sadness and mix carry the point, fear and anger the second pair
     * point, and confirmation is the parity flag.
     */
    public int performAction(boolean confirmation, byte bluriness, byte sadness, byte mix, byte fear, byte anger) {

        int ret = -1; int distance = 0;

        switch (bluriness) {
        case 0: {
            // Moves are sent only for results isMoveResult accepts, and never while spectating.
            ret = tryMove(sadness, mix, confirmation, -1, -1);

            if (!GameTable.isSpectating && networked && isMoveResult(ret) && networked) {

                // eqqp is the moving side's clock; if it is 0, or under 10 with sound on, both the
                // sent value and that clock become 10. With blackTime 4, soundOn true and black to
                // move, blackTime becomes 10 and 10 is sent.
                int eqqp = activePlayer == 0 ? blackTime : whiteTime;
                if (0 == eqqp || (soundOn && eqqp < 10)) {
                    eqqp = 10; if (0 == activePlayer) blackTime = 10; else whiteTime = 10;
                }

                ((GomokuScreen)host.getTable()).commandSender.onTransfer(
                    (byte)0, sadness, mix, stoneCount, 0, eqqp, (byte)0, (byte)0
                );
            }
        } break;
        case 1: {
            // The message carries both points of the pair.
            ret = tryMove(sadness, mix, confirmation, fear, anger);

            if ( networked && isMoveResult(ret)) {

                int eqqp = activePlayer == 0 ? blackTime : whiteTime;

                ((GomokuScreen)host.getTable()).commandSender.onTransfer(
                    (byte)0x01, sadness, mix, fear, anger, 0, (byte)0, (byte)0
                );
            }
        } break;
        case 2: {

            ret = 0;

            // Removal succeeds only through removeChosenStone; a refused cell returns 0 and sends
            // nothing.
            if (removeChosenStone(sadness, mix)) {

                ret = 3;

                if ( networked && isMoveResult(ret)) {

                    int eqqp = activePlayer == 0 ? blackTime : whiteTime;

                    ((GomokuScreen)host.getTable()).commandSender.onTransfer(
                        (byte)0x02, sadness, mix, 0, 0, 0, (byte)0, (byte)0
                    );
                }
            }
        } break;
        case 3: {

            ret = 3;
            // Accepted only with the swap rule on, exactly three moves and confirmation true;
            // otherwise 0.
            if (swapRuleFlag > 0 && 3 == stoneCount && confirmation) {

                if ( networked && isMoveResult(ret)) {

                    int eqqp = activePlayer == 0 ? blackTime : whiteTime;

                    ((GomokuScreen)host.getTable()).commandSender.onTransfer(
                        (byte)0x03, (byte)0, (byte)0, 0, 0, eqqp, (byte)0, (byte)0
                    );
                }
            }
            else ret = 0;

        } break;
        case 4: {

            if ( networked ) {

                int eqqp = activePlayer == 0 ? blackTime : whiteTime;

                ((GomokuScreen)host.getTable()).commandSender.onTransfer(
                    (byte)0x04, (byte)0, (byte)0, (byte)0, (byte)0, eqqp, (byte)0, (byte)0
                );

                // After sending, the board no longer counts as networked, so later actions send
                // nothing and tickTimeout stops.
                awaitingReply = false;
                networked = false;
            }

            // 13 is returned whether or not anything was sent.
            ret = 13;
        } break;
        // Sent by tickClock when the moving side's time runs out; returns 11 either way.
        case 5: {

            if ( networked ) {

                ((GomokuScreen)host.getTable()).commandSender.onTransfer(
                    (byte)0x05, (byte)0, (byte)0, (byte)0, (byte)0, 0, (byte)0, (byte)0
                );

                awaitingReply = false;
                networked = false;
            }

            ret = 11;
        } break;
        case 6: {
            ret = 0;

            // The requester needs at least two moves down when confirmation is true and one
            // otherwise; nothing is sent while a reply is awaited.
            if ( networked && (stoneCount >= (confirmation ? 2 : 1)) && !awaitingReply ) {

                int eqqp = activePlayer == 0 ? blackTime : whiteTime;
                ((GomokuScreen)host.getTable()).commandSender.onTransfer(
                    (byte)0x06, (byte)0, (byte)0, (byte)0, (byte)0, eqqp, (byte)0, (byte)0
                );

                ret = 15;
            }

        } break;
        case 7: {

            // Same minimum as action 6: two moves for the confirmation side, one for the other.
            if (stoneCount < (confirmation ? 2 : 1)) return (0);

            // undo until it is the requesting side's turn again
            do {
                // Keeps undoing until the parity matches the requester: confirmation true stops at
                // an odd count, false at an even one. From 6 with true, one undo gives 5; with
                // false, two undos give 4.
                if ( 0 == undoMove() ) return (0);
            } while (hasOddMoveCount() ? !confirmation : confirmation);

            // The code reports the state the board returned to: 5 at three moves under the swap
            // rule, 4 at four moves under the power rule, else 7.
            switch ( stoneCount ) {
            case 3: ret = ((swapRuleFlag > 0) ? 5 : 7); break;
            case 4: ret = ((powerRuleFlag > 0) ? 4 : 7); break;
            default: ret = 7;
            }
        } break;
        case 9: {

            // Returns 14 when the timeout request was sent, and 12 when not networked or awaiting
            // a reply.
            if ( networked && !awaitingReply ) {

                int eqqp = activePlayer == 0 ? blackTime : whiteTime;

                ((GomokuScreen)host.getTable()).commandSender.onTransfer(
                    (byte)0x09, (byte)0, (byte)0, (byte)0, (byte)0, eqqp, (byte)0, (byte)0
                );

                ret = 14;

            } else ret = 12;
        } break;
        default: break;
        }

        return (ret);
    }

    /**
     * Codes counted as a completed action; 0, 1, 14, 15, 17 and -1 are not among them.
     */
    public boolean isMoveResult(int v) {
        switch (v) {
        case 3: case 4: case 5:
        case 6: case 7: case 8:
        case 9: case 10: case 11:
        case 12: case 13: case 16:
        return (true);
        }
        return (false);
    }

}
