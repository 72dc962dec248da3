/*
 * Runs one client table of a four-seat card game whose rounds move through calling a trump (state
 * 1), burying the bottom cards (state 2) and playing tricks (state 3). drawBody paints the whole
 * table from shared fields on each repaint, and updateAnimation applies timeouts against the
 * countdown. Keys, touches and soft-key commands change the selection and cursor, then report
 * calls, buries and plays through the DataSink. Before a follow play is offered, updatePlay checks
 * the selection against the lead: planPlay builds a plan from stateTable and canFollow tests the
 * selection against it. The card helpers copy cards and re-sort by the cardValues table.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Table screen built on GameTable. Seat index 0..3 means right, bottom, left and top (the SEAT_
 * constants), and index 1 is always the local player. A seat value of 4 means no seat.
 */
public class RoundState extends GameTable {
  public DataSink             sink;
  public byte                 state      = 0;                    // 游戏状态：0未开始，1叫主，2扣底，3出牌
  private static Image        markImage;                         // 庄家标记
  private static Image        selectBarImage;                    // 叫主选择条
  private static Image        cursorImage;                       // 叫主花色标记
  private static Image        scoreBadgeImage;                   // 得分标记
  private static Image        numberImage;                       // 数字图片
  private static Image        scoreLabelImage;                   // 级牌对阵标记
  /**
   * Static, so every instance shares it, and the constructor and clearParties reset it to null. A
   * card's enabled flag marks it as selected (drawn raised by cursorLift).
   */
  public static ByteFlags[]        hand       = null;                 // 手牌
  /**
   * Indexed by direction. onSomething stores the local player's own play at index 1, and drawPlays
   * shows this array unless viewMode is 1.
   */
  public static ByteFlags[][]      seatHands;                         // 四家当前出牌
  public ByteFlags[][]             seatPlays;                         // 四家上轮出牌
  public ByteFlags[]               failedHand;                        // 甩牌失败时显示的牌
  public ByteFlags[]               bottomCards;                       // 底牌
  // 坐标
  private int[]               seatX      = { 218, 112, 6, 112 };         // 座位头像坐标
  private int[]               seatY      = { 84, 156, 84, 6 };
  private int[]               flagX      = { 218, 131, 6, 132 };         // 庄家标记
  private int[]               flagY      = { 66, 158, 66, 7 };
  /**
   * Has a fifth entry. drawSeats uses index 4 for the called-suit mark once the bury or play state
   * is reached with no calling seat.
   */
  private int[]               markX      = { 218, 94, 6, 93, 200 };      // 叫主标记位置
  private int[]               markY      = { 104, 157, 104, 8, 1 };
  private int[]               rowBaseX   = { 217, 120, 23, 120 };        // 各家出牌的列锚点
  private int[]               rowBaseY   = { 103, 155, 106, 25 };        // 各家出牌的行锚点

  // 其他
  private final int           labelX     = 100;             // 得分显示坐标
  private final int           labelY     = 100;

  private final int           rightLabelX = 111;            // 级牌对阵标记坐标
  private final int           rightLabelY = 85;
  /**
   * Baseline of the "查看底牌"/"查看上轮" labels, 290 on the 320-pixel screen. onTouchAction hit-tests the
   * same row.
   */
  private int                 buttonY    = 320 - 30;        // 查看按钮行
  private final String        viewBottomLabel = "查看底牌";      // 底牌
  private final String        viewLastLabel = "查看上轮";        // 上轮
  private byte                markWidth  = 10, markHeight = 10;
  /**
   * Slots 0..3 stand for suit calls (suit = slot + 1) and slot 4 for a joker call, as handleKey
   * shows. drawCallSelector and the key handlers move it onto an enabled slot.
   */
  private byte                selectedSlot = 4;
  /**
   * Rebuilt by updateCallState each time updateButtons runs during the call state.
   */
  public boolean[]            slotEnabled = new boolean[] { false, false, false, false, false };
  private String              playLabel;                 // "出牌"
  private String              buryLabel;                 // "扣底"
  private String              callLabel;                 // "叫主"
  public String[][]           scoreRows  = new String[4][3]; // 积分榜数据：座号，用户名，分数
  private int                 cardWidth;
  private int                 cardHeight;
  private int[]               blankSize  = null;
  /**
   * Can point past the hand after cards leave it; drawHand clamps it to the last card before
   * painting.
   */
  private int                 cursorIndex;               // 光标指向的手牌索引
  private int                 handOriginX;               // 手牌的左上角坐标
  private int                 handOriginY;
  /**
   * Assigned once in the constructor (13), and both drawHand and findCardAt use it for column
   * wrapping.
   */
  private final int           handPerRow;
  /**
   * Set to a fifth of the card height in the constructor.
   */
  private int                 cursorLift;                // 点选牌的位移
  private final int           cardSpacingX;
  private final int           rowSpacingY;
  /**
   * Static flag; handleKey and onSomething ignore all input until it is true, and drawBody shows a
   * waiting box meanwhile.
   */
  public static boolean       ready      = false;        // 信息已就绪
  public boolean              hintShown  = false;
  public boolean              autoPlayed = false;
  public boolean              aiTurn     = false;
  public int                  callPoints = 0;
  public int                  bidLevel   = 0;
  public boolean              pendingEscape = false;
  public byte                 leadSeat;
  /**
   * Counts paints during which failedHand replaced the leader's cards; drawPlays resets it on the
   * fourth paint.
   */
  private int                 stuckCount;               // 甩牌失败提示的显示计数
  private String              stuckText;                 // 甩牌失败提示文字
  public byte                 viewMode   = 0;            // 0是默认，1是上轮，2是底牌
  /**
   * Incremented by checkIdle on each timeout, and set back to 0 by a play, a trustee toggle or
   * clearBoard.
   */
  public byte                 idleTurns  = 0;            // 连续超时的次数
  private Vector              pendingMessages;
  public boolean              pendingRoundEnd;
  /**
   * Pairs of (x, y) for the countdown timer, indexed by phase * 2. Phase 4, the reset value, uses
   * entries 8 and 9, which are also used before the game starts.
   */
  private short[]             buttonPos  = { 189, 82, 108, 132, 24, 82, 108, 26, 106, 60 };
  
  /**
   * Countdown value at the last key press or local play turn. updateAnimation compares it with the
   * current countdown to detect a turn left idle.
   */
  private int lastActionTick;                        // 记录上一次操作时的倒计时
  private boolean timerArmed;
  private boolean forceMode;
  private byte digitWidth  = 6, digitHeight = 11;    // 数字宽度高度
  private final byte maxHandCards = 8;
  private final byte callTimeout = 30;
  private boolean calledThisRound;
  /**
   * Output of scoreSequence, read straight after each call by planPlay and canFollow.
   */
  private ByteFlags[] lastSequence;                  // 最近一次找出的连对，每张两份
  public int pileScore;                              // 当前得分
  public static int levelRank;
  public static int trumpRank;
  /**
   * currentSeat is the seat whose play the local hand must follow (1 when leading); flagSeat is
   * the seat shown with the call mark; ownSeat is the seat given the banker mark. All three hold 4
   * when unset.
   */
  public int currentSeat = 4;
  public int phase = 4;
  public int flagSeat = 4;
  public int ownSeat = 4;
  public int prevSeat;
  public int callSuit;
  public int callState;
  public int bombCount;
  /**
   * Entries 0..3 are counts per suit slot. Entries 4 and 5 are joker counts. updateCallState tests
   * each against 1 or 2 to decide which call slots are enabled.
   */
  public int[] callCounts = new int[6];
  /**
   * Per seat, up to ten pattern entries of four ints. Entry [0] holds the kind (1 single, 2 pair,
   * 4 or 5 run) and [3] its count. planPlay reads the row of currentSeat; clearBoard zeroes it
   * all.
   */
  public int[][][] stateTable = new int[4][10][4];
  public final byte SEAT_RIGHT = 0;
  public final byte SEAT_BOTTOM = 1;
  public final byte SEAT_LEFT = 2;
  public final byte SEAT_TOP = 3;
  /**
   * Lookup by [valueC][valueD]: element [0] becomes a card's valueB (ordering weight) and [1] its
   * valueA (group), as applyValues assigns them.
   */
  public int[][][] cardValues = new int[5][16][2];
  public boolean firstTurn = true;
  /**
   * Maximum cards per row for the top and bottom play rows in drawPlays.
   */
  private int maxRowCards = 13;
  // Set by GameSessionHandler at the round's end: the scores (scoreRows) show until Continue;
  // gameType 0 heads their column with coins, otherwise with points.
  public boolean rankingOpen;
  public byte gameType;

  /**
   * The timer value is recorded only on the local player's play turn, so updateAnimation can
   * measure idle time from it.
   */
  public void setCountdown(int tick) {
    super.setCountdown(tick);
    // 记录出牌阶段的时钟
    if (gameStarted && phase == 1 && state == 3)
      lastActionTick = tick;
  }
  
  /**
   * Resets the score view and signals the sink. It starts the sink only for a seated player
   * without autostart, while spectators are marked ready at once.
   */
  public void onEnter() {
    viewMode = 0;
    game.getScore().reset((byte) 3, 5);
    sink.onComplete();
    if (!isSpectating && !Config.autoStart)
      sink.start(false);
    if (isSpectating)
      ready = true;
  }

  public void onExit() {
  }

  /**
   * Returns the table to its pre-round condition. gameStarted and roomState are cleared before
   * onShow so the rebuilt menu offers the pre-game items.
   */
  public void clearBoard() {
    roomState = -1;
    gameStarted = false;
    game.getPlayers().ready = false;
    onShow();
    menuActive = false;
    pendingOp = 0;
    firstTurn = true;
    forceMode = false;
    calledThisRound = false;
    state = 0;
    cursorIndex = 0;
    clearParties();
    scoreTotal = 0;
    timerArmed = false;
    if (GameScreen3.config != null)
      GameScreen3.config.rank = 2;
    for (int i = 0; i < 6; i++)
      callCounts[i] = 0;
    // Value 4 means no seat; drawSeats and drawInfo skip marks and names while these stay at 4.
    currentSeat = phase = flagSeat = ownSeat = 4;
    prevSeat = 0;
    pileScore = 0;
    callSuit = 2;
    callState = 0;
    bombCount = 0;
    // Clears every pattern entry so planPlay never reads a previous round's lead.
    for (int row = 0; row < 4; row++) {
      for (int col = 0; col < 10; col++) {
        stateTable[row][col][2] = 0;
        stateTable[row][col][1] = 0;
        stateTable[row][col][3] = 0;
        stateTable[row][col][0] = 0;
      }
    }
    lastActionTick = 0;
    readyCount = 0;
    idleTurns = 0;
  }

  // 显示游戏菜单
  public void onShow() {
    if (canvas.screenId != 105)
      return;
    pendingInvite = false;
    if (!game.getPlayers().ready) {
      String[] items;
      boolean[] enabled;
      if (isSpectating) {
        items = new String[] { "1.聊天", "2.玩家信息", "3.系统设置", "4.帮助", "5.快速游戏", "6.显示导航栏",
            "7.离开游戏", "8.返回主菜单" };
        enabled = new boolean[] { true, true, true, true, true, true, true, true };
      } else {
        items = new String[] { "1.聊天", "2.玩家信息", "3.系统设置", "4.帮助",
            roomState != -1 ? "5.取消托管" : "5.托管", "6.换桌", "7.显示导航栏", "8.离开游戏", "9.返回主菜单" };
        // Trustee ("托管") toggling is allowed only mid-game and before two forced trustees
        // (scoreTotal counts them); table change only before the game starts.
        enabled = new boolean[] { true, true, true, true, gameStarted && scoreTotal < 2, !gameStarted, true,
            true, true };
      }
      AppUtils2.setMenu(items, enabled, (String[][]) null, (boolean[][]) null);
    } else {
      game.getPlayers().needRedraw = true;
    }
    // Brings the table canvas back to the front if another displayable replaced it.
    if (displayHolder.getCurrent() != canvas)
      displayHolder.setCurrent(canvas);
  }

  /**
   * Images are static and loaded once for all instances, keyed on markImage being null. Card and
   * glyph sizes come from the shared sprite sheets.
   */
  public RoundState(GameScreen3 owner) {
    super(owner);
    sink = (DataSink) UiConfig.getScreen(owner.getPanel(), (byte) 5);
    ready = false;
    playLabel = "出牌";
    buryLabel = "扣底";
    callLabel = "叫主";
    if (markImage == null) {
      markImage = AppUtils2.loadImage("uzj");
      selectBarImage = AppUtils2.loadImage("uhua");
      cursorImage = AppUtils2.loadImage("uhua2");
      scoreBadgeImage = AppUtils2.loadImage("uscore");
      numberImage = AppUtils2.loadImage("ulevel");
      scoreLabelImage = AppUtils2.loadImage("uvs");
    }
    hand = null;
    pendingMessages = new Vector();
    bottomCards = new ByteFlags[8];
    seatHands = new ByteFlags[4][];
    seatPlays = new ByteFlags[4][];
    // The card-back sheet holds three frames side by side, so one frame is a third of its width.
    cardWidth = cardBackImage.getWidth() / 3;
    cardHeight = cardBackImage.getHeight();
    blankSize = new int[2];
    // The glyph sheet holds 17 cells in one row; drawCard cuts rank and suit glyphs from it.
    blankSize[0] = blankImage.getWidth() / 17;
    blankSize[1] = blankImage.getHeight();
    // 手牌绘制参数
    cardSpacingX = 15;
    rowSpacingY = 24;
    handOriginY = 192;
    markWidth = 15;
    markHeight = 15;
    handOriginY -= 12;
    handPerRow = 13;
    // Centres a full 13-card row on the 240-pixel screen. With a 30-pixel card the row spans
    // 12*15+30 = 210 pixels, giving x = (240-210)>>1 = 15.
    handOriginX = (240 - ((handPerRow - 1) * cardSpacingX + cardWidth)) >> 1;
    cursorLift = cardHeight / 5;
  }

  /**
   * Drops the hand, the bottom cards and the current plays of all four seats; the last-round plays
   * in seatPlays are kept.
   */
  public void clearParties() {
    hand = null;
    bottomCards = null;
    for (int i = 0; i < 4; i++)
      seatHands[i] = null;
  }

  public void clearPlays() {
    for (int i = 0; i < 4; i++)
      seatPlays[i] = null;
  }

  // 绘图
  protected void drawBody(Graphics g) {
    // 底色
    g.setColor(1930685);
    g.fillRect(0, 0, 240, 320);
    drawGrid(g, 1667255);
    AppUtils2.drawAnchoredImage(spareImage, 120, (AppUtils2.screenHeight >> 1) - 65, 350, 0, 70, 95, 3, g);
    if (gameStarted) {
      // The timer sits next to the seat whose phase it is, taken from buttonPos.
      score = buttonPos[(phase << 1)];
      roundCount = buttonPos[(phase << 1) + 1];
      drawTimer(g, score, roundCount);
    } else if (!isSpectating && timerArmed) {
      score = buttonPos[8];
      roundCount = buttonPos[9];
      drawTimer(g, score, roundCount);
    }
    drawSeats(g);
    drawPlays(g);
    drawHand(g);
    if (viewMode == 2)
      drawBottom(g);

    // During calling, the selector appears only if at least one slot is enabled. This also
    // guarantees that drawCallSelector's search for an enabled slot ends.
    if (state == 1) {
      if (slotEnabled[0] || slotEnabled[1] || slotEnabled[2] || slotEnabled[3] || slotEnabled[4])
        drawCallSelector(g);
    } else if (state == 2 && ownSeat != 1) {
      drawTitleBox(g, "等待扣底...");
    } else if (!ready) {
      drawTitleBox(g, "拉取信息,请稍候...");
    }
    // The result panel reuses drawBottom to show the buried cards above the score table.
    if (rankingOpen) {
      drawBottom(g);
      drawScores(g);
    }
    if (GameScreen2.loading) {
      drawTitleBox(g, (waitingForResult ? "正在换桌," : "") + "请稍候...");
    } else if (stuckCount > 0) {
      drawTitleBox(g, stuckText);
    }
    // 底行
    if (game.getPlayers().ready) {
      game.getPlayers().setKickMode(!gameStarted);
      game.getPlayers().paint(g);
      drawInfo(g);
    } else
      updateButtons();
    if (state == 3 && !rankingOpen && !game.getPlayers().ready) {
      g.setFont(AppUtils2.menuFont);
      g.setColor(0xffffff);
      // The banker (ownSeat 1) also gets the bottom-cards label; the labels are hidden while
      // loading.
      if (ownSeat == 1 && !isSpectating) {
        if (!GameScreen2.loading) {
          g.drawString(viewBottomLabel, 60, buttonY, Graphics.HCENTER | Graphics.BOTTOM);
          g.drawString(viewLastLabel, 180, buttonY, Graphics.HCENTER | Graphics.BOTTOM);
        }
      } else
        g.drawString(viewLastLabel, 120, buttonY, Graphics.HCENTER | Graphics.BOTTOM);
    }
    drawMenuBar(g);
  }

  /**
   * The bar image holds two rows: the top half is drawn whole as the unlit bar, then the bottom
   * half's cell is copied up over each enabled slot through a clip. Cells are height/2 - 1 pixels
   * apart.
   */
  private void drawCallSelector(Graphics g) {
    int baseX = (240 - selectBarImage.getWidth()) / 2;
    int baseY = seatY[1] - selectBarImage.getHeight() / 2 - 3;
    g.setClip(baseX, baseY, selectBarImage.getWidth(), selectBarImage.getHeight() / 2);
    g.drawImage(selectBarImage, baseX, baseY, Graphics.TOP | Graphics.LEFT);
    for (int i = 0; i < 5; i++) {
      if (slotEnabled[i]) {
        g.setClip(baseX + i * (selectBarImage.getHeight() / 2 - 1), baseY, selectBarImage.getHeight() / 2,
            selectBarImage.getHeight() / 2);
        g.drawImage(selectBarImage, baseX, baseY - selectBarImage.getHeight() / 2,
            Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(0, 0, 240, 320);
    // Moves the highlight forward, wrapping from 4 to 0, until it lands on an enabled slot.
    while (!slotEnabled[selectedSlot]) {
      selectedSlot++;
      if (selectedSlot > 4)
        selectedSlot = 0;
    }
    // Two nested rectangles frame the highlighted slot, one and two pixels outside the cell.
    g.setColor(16724736);
    g.drawRect(baseX + selectedSlot * (selectBarImage.getHeight() / 2 - 1) - 2, baseY - 2,
        selectBarImage.getHeight() / 2 + 3, selectBarImage.getHeight() / 2 + 3);
    g.drawRect(baseX + selectedSlot * (selectBarImage.getHeight() / 2 - 1) - 1, baseY - 1,
        selectBarImage.getHeight() / 2 + 1, selectBarImage.getHeight() / 2 + 1);
  }

  /**
   * Picks the soft-key labels from the round state, and the right key carries the only action
   * label. During the call state it also refreshes slotEnabled as a side effect.
   */
  private void updateButtons() {
    if (!game.getPlayers().ready) {
      leftSoftLabel = AppUtils2.labelMenu;
      rightSoftLabel = null;
      if (isSpectating) {
        if (rankingOpen || lastStatus < 0)
          leftSoftLabel = null;
        if (rankingOpen)
          rightSoftLabel = AppUtils2.labelContinue;
        else if (lastStatus >= 0)
          rightSoftLabel = AppUtils2.labelBack;
        return;
      }
      if (gameStarted) {
        if (state == 3 && phase == 1) {
          // Play is offered only when a follow seat is set, updatePlay approved the selection, and
          // trustee is off.
          if (currentSeat < seatHands.length && calledThisRound && roomState == -1)
            rightSoftLabel = playLabel;
        } else if (state == 2 && ownSeat == 1) {
          ByteFlags[] selected = copySelected(hand);
          // Bury is offered only when exactly eight cards are selected.
          if (selected != null && selected.length == 8)
            rightSoftLabel = buryLabel;
        } else if (state == 1) {
          updateCallState();
          if (slotEnabled[selectedSlot])
            rightSoftLabel = callLabel;
        }
      } else {
        if (rankingOpen)
          rightSoftLabel = AppUtils2.labelContinue;
        else if (GameScreen3.config.rank != 3 && GameScreen3.config.rank != 4) {
          rightSoftLabel = AppUtils2.labelRaiseHand;
          if (!timerArmed) {
            // Arms the raise-hand countdown once, minus time already spent. With lastActionTick 20
            // the countdown becomes 31 - (30 - 20) = 21.
            setCountdown(31 - (lastActionTick > 0 ? callTimeout - lastActionTick : 0));
            timerArmed = true;
          }
        }
      }
    }
    // Loading overrides every label chosen above.
    if (GameScreen2.loading)
      rightSoftLabel = null;
  }

  /**
   * Per-tick timeout logic. In game it warns at 6 seconds, applies idle and trustee timeouts and
   * auto-buries. Before the game it enforces the raise-hand deadlines.
   */
  public void updateAnimation() {
    if (gameStarted) {
      // roomState -1 means trustee is off. The turn counts as idle once callTimeout seconds pass
      // without a key press.
      if (roomState == -1 && lastActionTick - countdown < callTimeout) {
        if (roomState == -1 && countdown == 6 && ((state == 3 && phase == 1) || ((state == 2 && ownSeat == 1)))) {
          AppUtils2.playSound((byte) 0, "mid");
          AppUtils2.vibrate(100);
        }
      } else {
        // Under trustee or an idle turn, the local play or bury timer is cut to 0 so the timeout
        // branch below acts at once.
        if ((phase == 1 && state == 3) || (state == 2 && ownSeat == 1))
          countdown = 0;
      }
      if (countdown <= 0) {
        pendingInvite = false;
        if (state == 3 && phase == 1) {
          // firstTurn makes the timeout act once per turn, counting the idle turn before telling
          // the sink the turn is abandoned.
          if (firstTurn) {
            checkIdle();
            sink.onCancel();
            firstTurn = false;
          }
        } else if ((state == 2) && (ownSeat == 1)) {
          // 超时自动扣底：把选中的牌凑够8张
          ByteFlags[] selected = copySelected(hand);
          int len = 0;
          if (selected != null)
            len = selected.length;
          // Trims the selection to eight by deselecting from the front of the hand.
          if (len > 8) {
            for (int i = 0; i < (len - 8); i++)
              for (int j = 0; j < hand.length; j++) {
                if (hand[j].enabled) {
                  hand[j].enabled = false;
                  break;
                }
              }
          } else if ((len < 8) && (hand != null)) {
            for (int i = 0; i < (8 - len); i++)
              for (int j = hand.length - 1; j >= 0; j--) {
                if (!hand[j].enabled) {
                  hand[j].enabled = true;
                  break;
                }
              }
          }
          onSomething(buryLabel);
        }
      }
      // A round end deferred during calling fires only once the call timer has run out.
      if (state == 1 && pendingRoundEnd && countdown <= 0) {
        pendingRoundEnd = false;
        sink.onEnd();
      }
    } else if (!isSpectating && !waitingForResult && !loading && (pendingOp <= 0 || pendingOp == 3)) {
      if (countdown == 6) {
        returnToMenu();
        AppUtils2.playSound((byte) 0, "mid");
        AppUtils2.vibrate(100);
      } else if (readyCount == 3 && GameScreen3.config.rank == 2 && countdown > 10) {
        returnToMenu();
        forceMode = true;
        AppUtils2.vibrate(100);
        setCountdown(10);
        AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示",
            "其他玩家已举手,请在10秒内举手,否则将退出游戏!", null, AppUtils2.labelOk, 10000, -7));
      } else if (forceMode && countdown == 0 && GameScreen3.config.rank == 2) {
        exitReason = 0;
        resetGameState();
      } else if (timerArmed && !forceMode && countdown == 0 && GameScreen3.config.rank == 2) {
        AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示",
            "30秒内未举手,系统请您离开游戏桌", null, AppUtils2.labelOk, 8000, -7));
        exitReason = 0;
        resetGameState();
      } else if (countdown == 24 && rankingOpen) {
        onSomething(AppUtils2.labelContinue);
      }
    }
  }

  // 超时计数，连续两次超时则自动托管
  public void checkIdle() {
    if (roomState != -1 || isSpectating)
      return;
    if (++idleTurns >= 2) {
      idleTurns = 0;
      roomState = 0;
      scoreTotal++;
      if (canvas.screenId == 105)
        onShow();
      if (scoreTotal >= 2) {
        showToast("由于您长时间没有动作,连续两次被系统自动托管游戏,此局将一直托管至结束");
        showTrusteeWarning();
      }
    }
    return;
  }

  // 积分榜
  public void drawScores(Graphics g) {
    g.setFont(AppUtils2.menuFont);
    int pad = 10;
    int barW = 240 - 2 * pad - 4;
    int lineH = AppUtils2.menuFont.getHeight() + 2;
    // Six text lines tall: header, four players, and the round score line.
    int barH = lineH * 6 - 2;
    int barY = 165;
    g.setColor(9558774);
    g.fillRect(pad + 2, barY + 2, barW - 4, barH - 4);
    g.setColor(13364730);
    g.drawRect(pad + 2, barY + 2, barW - 4, barH - 4);
    int x1 = pad + 4;
    int textY = barY + 4;
    int nameOffset = AppUtils2.menuFont.stringWidth("位置") + 4;
    g.setColor(11495716);
    g.drawString("位置", x1, textY, 0);
    g.drawString("昵称", x1 + nameOffset, textY, 0);
    g.drawString(gameType == 0 ? "游戏币" : "得分", x1 + barW - 4 - 4, textY, Graphics.TOP | Graphics.RIGHT);
    g.drawString("得分: " + turnCount, 120, textY + barH - 3 - 2, Graphics.HCENTER | Graphics.BOTTOM);
    g.setColor(1667255);
    try {
      for (int i = 0; i < 4; i++) {
        g.drawString(scoreRows[i][0], x1, textY + lineH * (i + 1), 0);
        g.drawString(AppUtils2.wrapText(scoreRows[i][1], barW - 4 - 4, AppUtils2.menuFont)[0],
            x1 + nameOffset, textY + lineH * (i + 1), 0);
        g.drawString(scoreRows[i][2], x1 + barW - 4 - 4, textY + lineH * (i + 1),
            Graphics.TOP | Graphics.RIGHT);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Paints each player's avatar at the direction found by MatchSlots.directionFor. Then it draws
   * the level and trump ranks once four players are seated, and the banker, call and score marks
   * once a round is under way.
   */
  private void drawSeats(Graphics g) {
    // 座位
    g.setFont(AppUtils2.menuFont);
    for (int i = 0; i < playerTable.items.size(); i++) {
      PlayerEntry p = (PlayerEntry) playerTable.items.elementAt(i);
      byte dir = MatchSlots.directionFor(p.seat);
      // rank 5 uses the right half of autoImage; the local player's trustee state uses the left
      // half.
      if (p.rank == 5) {
        AppUtils2.drawAnchoredImage(autoImage, seatX[dir], seatY[dir], autoImage.getWidth() / 2, 0,
            autoImage.getWidth() / 2, autoImage.getHeight(), 0, g);
      } else {
        // 托管
        if (roomState != -1 && dir == 1) {
          AppUtils2.drawAnchoredImage(autoImage, seatX[1], seatY[1], 0, 0, autoImage.getWidth() / 2,
              autoImage.getHeight(), 0, g);
        } else {
          // Avatars sit in one horizontal strip of square cells, picked by level; levels of 105
          // and above fall back to the first cell.
          AppUtils2.drawAnchoredImage(headsImage, seatX[dir], seatY[dir],
              p.level < 105 ? p.level * headsHeight : 0, 0, headsHeight, headsHeight,
              Graphics.TOP | Graphics.LEFT, g);
          if ((p.flags & 0x80000) == 524288)
            g.drawImage(sqqIcon, seatX[dir] + headsHeight + 1, seatY[dir] + headsHeight + 1,
                Graphics.BOTTOM | Graphics.RIGHT);
        }
      }
      // Before the start, rank 3 players get a raised-hand badge placed outward from the avatar by
      // direction: left of the right seat, above the bottom seat, below the top seat, right of the
      // left seat.
      if (!gameStarted && p.rank == 3) {
        int descHeight = GameHallScreen.hdImage.getHeight();
        int descWidth = GameHallScreen.hdImage.getWidth();
        int descX = seatX[dir] + headsHeight + 2;
        int descY = seatY[dir] + ((headsHeight - descHeight) >> 1);
        if (dir == 0) {
          descX = seatX[dir] - descWidth - 2;
        } else if (dir == 1) {
          descX = seatX[dir] + ((headsHeight - descWidth) >> 1);
          descY = seatY[dir] - descHeight - 2;
        } else if (dir == 3) {
          descX = seatX[dir] + ((headsHeight - descWidth) >> 1);
          descY = seatY[dir] + headsHeight + 2;
        }
        g.drawImage(GameHallScreen.hdImage, descX, descY, Graphics.TOP | Graphics.LEFT);
      }
    }
    if (playerTable.items.size() == 4) {
      int levelX = 103;
      int trumpX = 131;
      // The two-digit 10 is drawn as two glyphs, so it starts six pixels further left.
      if (levelRank == 10)
        levelX = 97;
      g.drawImage(scoreLabelImage, rightLabelX, rightLabelY, Graphics.TOP | Graphics.LEFT);
      // 绘制级牌
      drawNumbers(g, levelRank > 10 ? (long) levelRank - 1 : levelRank, levelX, rightLabelY,
          levelRank <= 10, 0);
      drawNumbers(g, trumpRank > 10 ? (long) trumpRank - 1 : trumpRank, trumpX, rightLabelY,
          trumpRank <= 10, 0);
    }

    if (gameStarted && state != 0) {
      // 庄家标记
      if (ownSeat < 4 && state > 1)
        g.drawImage(markImage, flagX[ownSeat], flagY[ownSeat], 0);
      // 叫主花色标识
      if (flagSeat < 4) {
        // The call-mark sheet cells are markWidth - 1 apart. prevSeat 0 picks cell 4 and values
        // 1..4 pick cells 0..3.
        AppUtils2.drawAnchoredImage(cursorImage, markX[flagSeat], markY[flagSeat],
            (prevSeat == 0 ? 4 : prevSeat - 1) * (markWidth - 1), 0, markWidth, markHeight,
            Graphics.TOP | Graphics.LEFT, g);
      } else if (state > 1)
        AppUtils2.drawAnchoredImage(cursorImage, markX[4], markY[4], (prevSeat == 0 ? 4 : prevSeat
            - 1)
            * (markWidth - 1), 0, markWidth, markHeight, Graphics.TOP | Graphics.LEFT, g);
      // 得分
      if (state > 1) {
        g.drawImage(scoreBadgeImage, labelX, labelY, Graphics.TOP | Graphics.LEFT);
        drawNumbers(g, turnCount, 127, labelY, true, 0);
      }
    }

  }

  /**
   * Maps 1, 11, 12 and 13 to A, J, Q and K; any other value, 14 included, is returned as its
   * decimal digits.
   */
  private String rankText(int rank) {
    // 返回牌面名称
    String s = rank + "";
    if (rank > 10 || rank == 1) {
      switch (rank) {
        case 1:
          s = "A";
          break;
        case 11:
          s = "J";
          break;
        case 12:
          s = "Q";
          break;
        case 13:
          s = "K";
          break;
      }
    }
    return s;
  }

  /**
   * With splitDigits false, num is the glyph cell index itself. Otherwise each decimal digit is
   * drawn left to right. For 205 the loop divides by 100, 10 and 1, drawing 2, 0 and 5 at drawX,
   * +6 and +12. Negative numbers draw nothing.
   */
  private void drawNumbers(Graphics g, long num, int drawX, int drawY, boolean splitDigits,
      int row) {
    if (!splitDigits) {
      AppUtils2.drawAnchoredImage(numberImage, drawX, drawY, (int) (digitWidth * num),
          digitHeight * row, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT, g);
    } else {
      if (num < 0)
        return;
      int len = Long.toString(num).length() - 1;
      long remainder = num;
      if (len > 0) {
        long v;
        for (int i = len; i >= 0; i--) {
          int m = 1;
          for (int j = 0; j < i; j++)
            m *= 10;
          v = remainder / m;
          remainder = remainder % m;
          AppUtils2.drawAnchoredImage(numberImage, drawX + (len - i) * digitWidth, drawY,
              (int) (digitWidth * v), digitHeight * row, digitWidth, digitHeight,
              Graphics.TOP | Graphics.LEFT, g);
        }
      } else {
        AppUtils2.drawAnchoredImage(numberImage, drawX, drawY, (int) (digitWidth * remainder),
            digitHeight * row, digitWidth, digitHeight, Graphics.TOP | Graphics.LEFT, g);
      }
    }
  }

  /**
   * Shows the current plays, or the last round's when viewMode is 1. The top and bottom seats are
   * centred on their anchors; the left seat starts at its anchor and the right seat ends at its
   * anchor, both wrapping into rows.
   */
  private void drawPlays(Graphics g) {
    ByteFlags[][] plays;
    if (viewMode == 1)
      plays = seatPlays;
    else
      plays = seatHands;
    if (plays == null)
      return;
    int x;
    int y;
    ByteFlags[] targetPlays = null;
    // Starts from the seat before leadSeat and goes round all four, ending on leadSeat's
    // seat, which is painted last and so on top.
    int i = leadSeat > 0 ? leadSeat - 1 : 3;
    int start = i;
    do {
      targetPlays = plays[i];
      // When the leader is the follow seat and a failed throw is pending, its cards replace the
      // leader's play and the notice text is set once.
      if (leadSeat == i && leadSeat == currentSeat && failedHand != null) {
        targetPlays = failedHand;
        if (stuckText == null)
          stuckText = "甩牌失败";
        stuckCount++;
      }
      // When the lead moves or three paints have passed, the failed-throw display ends and the
      // real play is shown.
      if (leadSeat != currentSeat || stuckCount > 3) {
        stuckCount = 0;
        failedHand = null;
        stuckText = null;
        targetPlays = plays[i];
      }
      if (targetPlays != null) {
        int handWidth;
        int max = maxRowCards;
        int max0 = 5;
        if (viewMode == 2)
          max0 = 2;
        handWidth = (targetPlays.length - 1) * cardSpacingX + cardWidth;
        x = 0;
        y = rowBaseY[i];
        if (i == 1 || i == 3) {
          // Plays longer than maxRowCards wrap: the row is centred as a full row, and the top seat
          // starts at y 0 to leave room.
          if (targetPlays.length > max) {
            // 多行
            x = rowBaseX[i] - (((max - 1) * cardSpacingX + cardWidth) >> 1);
            if (i == 3)
              y = 0;
          } else
            x = rowBaseX[i] - (handWidth / 2);
          if (i == 3 && state == 1)
            // 叫主阶段顶端对齐
            y = 0;
          if (i == 1)
            y -= 12;
        } else if (i == 2) {
          x = rowBaseX[i];
          // Up to five cards fit beside the avatar. Longer plays start at the screen edge with 7
          // per row (4 while viewing the bottom cards).
          if (targetPlays.length > max0) {
            x = 0;
            if (viewMode == 2)
              max0 = 4;
            else
              max0 = 7;
          }
          // Row count minus one, used to centre the block on the anchor. For 10 cards at 7 per
          // row: rows = 1, y = anchor - (24 + cardHeight)/2.
          int rows = targetPlays.length / max0;
          if (targetPlays.length % max0 == 0)
            rows--;
          max = max0;
          y = rowBaseY[i] - ((rows * rowSpacingY + cardHeight) >> 1);
        } else if (i == 0) {
          // 右侧以右边为终点
          x = rowBaseX[i] - handWidth;
          if (targetPlays.length > max0) {
            if (viewMode == 2)
              max0 = 4;
            else
              max0 = 7;
            if (targetPlays.length < max0) {
              x = 240 - (targetPlays.length - 1) * cardSpacingX - cardWidth;
            } else
              x = 240 - (max0 - 1) * cardSpacingX - cardWidth;
          }
          int rows = targetPlays.length / max0;
          if (targetPlays.length % max0 == 0)
            rows--;
          max = max0;
          y = rowBaseY[i] - ((rows * rowSpacingY + cardHeight) >> 1);
        }
        // Card k goes to column k % max and row k / max.
        for (int k = 0; k < targetPlays.length; k++)
          drawCard(g, targetPlays[k].valueC, targetPlays[k].valueD, x + k % max * cardSpacingX, y
              + k / max * rowSpacingY);
      }
      i = i > 0 ? i - 1 : 3;
    } while (i != start);
  }

  /**
   * Bottom cards are laid out four per row, since 2 << (shift - 1) is 4, with i >> 2 as the row.
   * The block is centred using four card spacings.
   */
  private void drawBottom(Graphics g) {
    // 绘制底牌
    if (bottomCards == null)
      return;
    int left = (240 - (3 * cardSpacingX + cardWidth)) >> 1;
    int y = 44;
    int shift = 2;
    int top = 60;
    if (rankingOpen) {
    }
    for (int i = 0; i < bottomCards.length; i++)
      drawCard(g, bottomCards[i].valueC, bottomCards[i].valueD,
          left + i % (2 << shift - 1) * cardSpacingX, top + (i >> shift) * rowSpacingY);
  }

  /**
   * suit 0 draws a card back: value 16 uses frame 2 and other values frame value - 14, so 14 and
   * 15 use frames 0 and 1. Other suits draw a face with a dark outline and cut corners.
   */
  public void drawCard(Graphics g, byte suit, byte value, int drawX, int drawY) {
    if (suit == 0) {
      // 牌背
      AppUtils2.drawAnchoredImage(cardBackImage, drawX, drawY, (value == 16 ? 2 : value - 14)
          * cardWidth, 0, cardWidth, cardHeight, Graphics.TOP | Graphics.LEFT, g);
      return;
    }
    // 正面
    g.setColor(0xffffff);
    g.fillRect(drawX + 1, drawY + 1, cardWidth - 2, cardHeight - 2);
    g.setColor(0x2d2d2d);
    g.drawLine(drawX + 2, drawY, drawX + 2 + cardWidth - 5, drawY);
    g.drawLine(drawX + 2, drawY + cardHeight - 1, drawX + 2 + cardWidth - 5, drawY + cardHeight
        - 1);
    g.drawLine(drawX, drawY + 2, drawX, drawY + 2 + cardHeight - 5);
    g.drawLine(drawX + cardWidth - 1, drawY + 2, drawX + cardWidth - 1, drawY + 2 + cardHeight
        - 5);
    g.drawLine(drawX + 1, drawY + 1, drawX + 1, drawY + 1);
    g.drawLine(drawX + cardWidth - 2, drawY + 1, drawX + cardWidth - 2, drawY + 1);
    g.drawLine(drawX + 1, drawY + cardHeight - 2, drawX + 1, drawY + cardHeight - 2);
    g.drawLine(drawX + cardWidth - 2, drawY + cardHeight - 2, drawX + cardWidth - 2, drawY
        + cardHeight - 2);
    // Odd suits are black, even suits red.
    g.setColor(suit % 2 == 1 ? 0 : 0xff0000);
    int[] numberTemp = new int[blankSize[0] * blankSize[1]];
    int[] suitTemp = new int[blankSize[0] * blankSize[1]];
    try {
      // Rank glyphs sit in cells value - 1 and suit glyphs in cells 12 + suit of the glyph sheet.
      blankImage.getRGB(numberTemp, 0, blankSize[0], (value - 1) * blankSize[0], 0, blankSize[0],
          blankSize[1]);
      blankImage.getRGB(suitTemp, 0, blankSize[0], (12 + suit) * blankSize[0], 0, blankSize[0],
          blankSize[1]);
    } catch (Exception e) {
    }
    for (int i = 0; i < numberTemp.length; i++) {
      // Even suits are recoloured by turning opaque black glyph pixels into opaque red.
      if (suit % 2 == 0) {
        if (numberTemp[i] == 0xff000000)
          numberTemp[i] = 0xffff0000;
        if (suitTemp[i] == 0xff000000)
          suitTemp[i] = 0xffff0000;
      }
    }
    // 左上角正向绘制，像素倒序后再绘制到右下角
    g.drawRGB(numberTemp, 0, blankSize[0], drawX + 3, drawY + 3, blankSize[0], blankSize[1],
        false);
    g.drawRGB(suitTemp, 0, blankSize[0], drawX + 3, drawY + 4 + blankSize[1], blankSize[0],
        blankSize[1], false);
    // Reversing the pixel arrays rotates each glyph 180 degrees, giving the upside-down corner
    // index at the bottom right.
    for (int i = 0; i < numberTemp.length / 2; i++) {
      int t = numberTemp[i];
      numberTemp[i] = numberTemp[numberTemp.length - 1 - i];
      numberTemp[numberTemp.length - 1 - i] = t;
      t = suitTemp[i];
      suitTemp[i] = suitTemp[suitTemp.length - 1 - i];
      suitTemp[suitTemp.length - 1 - i] = t;
    }
    g.drawRGB(numberTemp, 0, blankSize[0], drawX + cardWidth - 3 - blankSize[0], drawY
        + cardHeight - 3 - blankSize[1], blankSize[0], blankSize[1], false);
    g.drawRGB(suitTemp, 0, blankSize[0], drawX + cardWidth - 3 - blankSize[0], drawY
        + cardHeight - 4 - 2 * blankSize[1], blankSize[0], blankSize[1], false);
  }

  /**
   * Two-line info box: level and trump ranks and the round score on the left, banker and caller
   * names on the right. Names over six characters are cut to five plus "..".
   */
  private void drawInfo(Graphics g) {
    // 底行信息栏
    int lineH = AppUtils2.menuFont.getHeight() + 2;
    int x = 4;
    int y = AppUtils2.screenHeight - 2 - (lineH * 2);
    // 计算相关文字宽度
    int w1 = AppUtils2.menuFont.stringWidth("现在打: ");
    // 边框
    g.setColor(3252462);
    g.drawRoundRect(x - 2, y - 2, 235, (lineH * 2) + 2, 9, 9);
    g.setColor(0xffffff);
    g.drawString("现在打: ", x, y, Graphics.TOP | Graphics.LEFT);
    g.drawString("得分: ", x, y + lineH, Graphics.TOP | Graphics.LEFT);
    g.drawString("庄家: ", 135, y, Graphics.TOP | Graphics.RIGHT);
    g.drawString("亮主: ", 135, y + lineH, Graphics.TOP | Graphics.RIGHT);
    g.setColor(11495716);
    g.drawString(rankText(levelRank) + ":" + rankText(trumpRank), x + w1, y,
        Graphics.TOP | Graphics.LEFT);
    g.drawString(Integer.toString(turnCount), x + w1, y + lineH, Graphics.TOP | Graphics.LEFT);
    String name = "";
    if (ownSeat < 4) {
      // Converts the banker's direction back to a logical seat before looking the player up.
      int seat = mapSeat(GameScreen3.config.seat, ownSeat);
      PlayerEntry p = MatchSlots
          .findByKey((short) seat, playerTable.items);
      if (p != null)
        name = p.nickname;
      if (name != null) {
        if (name.length() > 6)
          name = name.substring(0, 5) + "..";
        g.drawString(name, 130, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    if (flagSeat < 4 && state > 0 && gameStarted) {
      // 显示叫主人
      PlayerEntry p = MatchSlots.findByKey(
          (short) (mapSeat(GameScreen3.config.seat, flagSeat)), playerTable.items);
      if (p != null)
        name = p.nickname;
      if (name != null) {
        if (name.length() > 6)
          name = name.substring(0, 5) + "..";
        g.drawString(name, 130, y + lineH, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Lays out the hand: up to 13 cards form one centred row two row-steps below the origin, 14..26
   * cards start one row lower, and larger hands start at the origin. Selected cards rise by
   * cursorLift. For 10 cards 30 pixels wide: width 9*15+30 = 165, first x = (240-165)>>1 = 37.
   */
  private void drawHand(Graphics g) {
    if (hand == null)
      return;
    int startX = handOriginX;
    int startY = handOriginY;
    int cardsStopX = 0;
    int handLen = hand.length;
    if (handLen > handPerRow)
      cardsStopX = 0;// 多行置左
    else if (handLen > 0) {
      cardsStopX = (handLen - 1) * cardSpacingX + cardWidth;
    }
    if (cursorIndex < 0 || cursorIndex >= hand.length)
      cursorIndex = hand.length - 1;
    for (int i = 0; i < hand.length; i++) {
      ByteFlags c = hand[i];
      int cardX = startX + (i % handPerRow) * cardSpacingX;
      int cardY = startY + (i / handPerRow) * rowSpacingY - (c.enabled ? cursorLift : 0);
      if (handLen <= handPerRow) {
        cardX = ((240 - cardsStopX) >> 1) + i * cardSpacingX;
      }
      if (handLen > handPerRow && handLen <= (2 * handPerRow)) {
        cardY += rowSpacingY;
      } else if (handLen <= handPerRow) {
        cardY += 2 * rowSpacingY;
      }
      // Spectators get no cursor; the highlight is two nested rounded boxes with a downward arrow
      // above the card.
      if (!isSpectating && cursorIndex == i) {
        // 光标高亮及箭头
        g.setColor(8934656);
        g.fillRoundRect(cardX - 3, cardY - 3 - 2, cardWidth + 3 * 2, cardHeight + 3 + 2, 6, 6);
        g.setColor(16776960);
        g.fillRoundRect(cardX - 2, cardY - 2 - 2, cardWidth + 2 * 2, cardHeight + 2 + 2, 6, 6);
        g.setColor(16759834);
        g.fillTriangle(cardX + 7, cardY - 2, cardX + 1, cardY - 7 - 2, cardX + 13, cardY
            - 7 - 2);
        g.setColor(8934656);
        g.drawLine(cardX + 7, cardY - 2, cardX + 1, cardY - 7 - 2);
        g.drawLine(cardX + 2, cardY - 7 - 2, cardX + 12, cardY - 7 - 2);
        g.drawLine(cardX + 7, cardY - 2, cardX + 13, cardY - 7 - 2);
      }
      drawCard(g, c.valueC, c.valueD, cardX, cardY);
    }
  }

  /**
   * Any repeated key returns to the normal view from the last-round or bottom-card view.
   */
  public void onKeyRepeat(int keyCode, int gameAction) {
    viewMode = 0;
  }

  // 按键事件
  protected void handleKey(int gameAction, int keyCode) {
    if (loading)
      return;
    if (!ready)
      return;
    if (game.getPlayers().ready) {
      if (gameAction == Canvas.UP || gameAction == Canvas.DOWN || gameAction == Canvas.LEFT
          || gameAction == Canvas.RIGHT) {
        game.getPlayers().onKey(gameAction);
        canvas.repaint();
      }
      return;
    }
    if (isSpectating) {
      // 观战时按*键查看上轮
      if (state == 3 && keyCode == Canvas.KEY_STAR) {
        viewMode = 1;
        canvas.repaint();
      }
      return;
    }
    if (gameStarted) {
      // Any key during a game refreshes the idle mark used by updateAnimation; key 9 toggles
      // trustee.
      lastActionTick = countdown;
      if (keyCode == Canvas.KEY_NUM9)
        toggleAuto();
    }
    if (state == 1) {
      // 叫主选择
      if (slotEnabled[0] || slotEnabled[1] || slotEnabled[2] || slotEnabled[3]
          || slotEnabled[4]) {
        // Left and right cycle over enabled slots only, wrapping at both ends; the loop ends
        // because a slot is known to be enabled.
        if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
          do {
            selectedSlot--;
            if (selectedSlot < 0) {
              selectedSlot = 4;
            }
          } while (!slotEnabled[selectedSlot]);
        } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
          do {
            selectedSlot++;
            if (selectedSlot > 4) {
              selectedSlot = 0;
            }
          } while (!slotEnabled[selectedSlot]);
        } else if ((gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5)
            && slotEnabled[selectedSlot]) {
          int callCardSuit;
          int callCardRank;
          byte callCount;
          // 转化索引为卡牌信息，进行叫主操作
          if (selectedSlot < 4) {
            // 花色叫主
            callCardSuit = selectedSlot + 1;
            callCount = (byte) callCounts[selectedSlot];
            callCardRank = levelRank == 14 ? 1 : levelRank;
          } else {
            // 大小王
            callCardSuit = 0;
            callCount = 2;
            callCardRank = callCounts[5] == 2 ? 15 : 14;
          }
          // 创建一张牌用于叫主
          ByteFlags pook = new ByteFlags();
          pook.valueC = (byte) callCardSuit;
          pook.valueD = (byte) callCardRank;
          // The card is packed as suit << 4 | rank; suit 3 rank 7 gives 0x37.
          sink.onProgress((byte) (pook.valueC << 4 | pook.valueD), callCount, GameScreen3.config.seat);
        } else
          return;
      }
    } else if (state != 2 && state != 3) {
      if (gameAction == Canvas.FIRE && rightSoftLabel != null) {
        if (rightSoftLabel.equals(AppUtils2.labelRaiseHand) || rightSoftLabel.equals(AppUtils2.labelContinue)) {
          onSomething(rightSoftLabel);
        }
      }
    } else {
      // 选牌、打牌
      if (hand == null)
        return;
      // 光标换位
      final int len = hand.length;
      // Row count for the hand: 20 cards give 20/13 + 1 = 2 rows.
      int rows = len / handPerRow + 1;
      if (keyCode == Canvas.KEY_NUM2) {
        if (rows > 1) {
          // Key 2 moves up a row, wrapping from the first row to the same column of the last row.
          // With 20 cards, index 3 goes to 13 + 3 = 16, clamped to the last card if that column is
          // short.
          cursorIndex = cursorIndex - handPerRow;
          if (cursorIndex < 0) {
            cursorIndex += handPerRow;
            cursorIndex = handPerRow * (rows - 1) + cursorIndex;
            // 列不足
            if (cursorIndex >= len)
              cursorIndex = len - 1;
          }
        }
      } else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM2
          || keyCode == Canvas.KEY_NUM8) {
        if (handPerRow < hand.length) {
          // Moves one row in the same column, modulo the row count. With 20 cards (2 rows), UP
          // from index 3 gives |0 - 1| % 2 = 1, so index 16; DOWN from 16 gives 2 % 2 = 0, so
          // index 3.
          cursorIndex = cursorIndex % handPerRow
              + handPerRow
              * (Math.abs(cursorIndex / handPerRow + (gameAction == Canvas.UP ? ((cursorIndex
                  / handPerRow == 0) ? -((hand.length - 1) / handPerRow)
                  : -1) : 1))
                  % ((hand.length - 1) / handPerRow + 1));
          // 越界置为最后一个
          if (cursorIndex > hand.length - 1)
            cursorIndex = hand.length - 1;
        }
      } else if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
        // 向左移动
        if (cursorIndex > 0) {
          cursorIndex--;
        } else {
          cursorIndex = len > 0 ? len - 1 : 0;
        }
        // Resets the canvas key-repeat count after a sideways move.
        canvas.repeatCount = 1;
      } else if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
        if (cursorIndex < len - 1) {
          cursorIndex++;
        } else {
          cursorIndex = 0;
        }
        canvas.repeatCount = 1;
      } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
        // FIRE toggles the card under the cursor, then the play label is re-checked for the new
        // selection.
        if (cursorIndex >= 0 && cursorIndex < len)
          // 将光标指向的牌选中状态置反
          hand[cursorIndex].enabled = !hand[cursorIndex].enabled;
        // 重新判断能否出牌
        if (state == 3 && phase == 1)
          updatePlay(seatHands[currentSeat], hand);
      }
      if (state == 3) {
        if (keyCode == Canvas.KEY_POUND) {
          // 查看上轮
          viewMode = 1;
        } else if (keyCode == Canvas.KEY_NUM1 && ownSeat == 1) {
          // 查看底牌
          viewMode = 2;
        }
      }
    }
    canvas.repaint();
  }

  /**
   * Handles soft-key and menu commands. Nothing runs before ready. While loading, only Cancel is
   * accepted, and it clears the loading and spectating flags.
   */
  public void onSomething(String cmd) {
    if (!ready)
      return;
    if (loading) {
      if (cmd.equals(AppUtils2.labelCancel)) {
        loading = false;
        waitingForResult = false;
        isSpectating = false;
      }
      return;
    }
    if (menuActive && cmd.equals(AppUtils2.labelSelect)) {
      if (!super.handleMenuCommand(cmd)) {
        // The index is the menu position. For a player 4, 5 and 7 are "托管", "换桌" and "离开游戏"; for a
        // spectator 4, 6 and 7 are quick game, leave, and back to the main menu. Items the base
        // class handles never get here.
        switch (AppUtils2.getSelection()[0]) {
          case 4:
            if (isSpectating) {
              exitReason = 5;
              forceQuit(false);
              turnCount = 0;
              return;
            }
            toggleAuto();
            break;
          case 5:
            if (isSpectating)
              break;
            enterGame((byte) 4);
            break;
          case 6:
            if (isSpectating) {
              exitReason = 4;
              forceQuit(false);
              turnCount = 0;
              return;
            }
            break;
          case 7:
            if (isSpectating) {
              game.getDialog().setScreen((byte) 3, 0);
              canvas.showScreen((byte) 108, false);
            } else {
              if (gameStarted) {
                // Leaving mid-game asks first; pendingOp 1 lets onMessageButton reset the game if
                // confirmed.
                pendingOp = 1;
                AppUtils2
                    .enqueueScreen(new SidePanel((byte) 2,
                        "提示", "游戏已开始,\n强退会加倍扣分!\n确定退出吗?", AppUtils2.labelYes,
                        AppUtils2.labelNo, 6000, -7));
              } else {
                exitReason = 0;
                resetGameState();
                readyCount = 0;
                forceMode = false;
              }
            }
            break;
          default:
            break;
        }
      }
    } else if (cmd.equals(playLabel)) {
      // 出牌
      ByteFlags[] cardsToRemove = copySelected(hand);
      if (cardsToRemove != null) {
        // The selection is sorted before it is shown at the bottom seat and sent, so the display
        // order follows the card weights.
        cardsToRemove = applyValues(cardValues, cardsToRemove);
        seatHands[1] = cardsToRemove;
        int len = cardsToRemove.length;
        byte[] c = new byte[len];
        // Each card goes to the sink as one byte, valueC << 4 | valueD.
        for (byte i = 0; i < len; i++)
          c[i] = (byte) ((cardsToRemove[i].valueC << 4) | cardsToRemove[i].valueD);
        sink.onChunk(c);
        hand = removeCards(cardsToRemove, hand);
        hand = clearSelected(hand);
        phase = 0;
        // After playing, the local timer restarts and calledThisRound is cleared so play is not
        // offered again until a new selection is approved.
        countdown = callTimeout;
        cursorIndex = hand.length / 2;
        idleTurns = 0;
        calledThisRound = false;
      }
    } else if (cmd.equals(buryLabel)) {
      if (ownSeat == 1) {
        // 庄家扣底
        ByteFlags[] selected = copySelected(hand);
        if (selected != null) {
          // A selection of other than eight cards is ignored.
          if (selected.length != maxHandCards)
            return;
        }
        // 更新底牌并发送扣底协议
        bottomCards = selected;
        int len = bottomCards.length;
        byte[] c = new byte[len];
        for (byte i = 0; i < len; i++)
          c[i] = (byte) ((bottomCards[i].valueC << 4) | bottomCards[i].valueD);
        // Buried cards are sent with the local seat and taken out of the hand. The round then
        // moves to play (state 3) with the local player leading (phase 1).
        sink.onData(c, GameScreen3.config.seat);
        hand = removeCards(bottomCards, hand);
        hand = clearSelected(hand);
        cursorIndex = hand.length / 2;
        phase = 1;
        state = 3;
        setCountdown(callTimeout);
      }
    } else if (cmd.equals(callLabel)) {
      // Runs the call through the FIRE path of handleKey; -999 matches no key code so only the
      // FIRE test applies.
      handleKey(Canvas.FIRE, -999);
      return;
    } else if (game.getPlayers().ready && cmd.equals(AppUtils2.labelBack)) {
      game.getPlayers().ready = false;
      onShow();
      System.gc();
    } else {
      if (lastStatus >= 0 && isSpectating && cmd.equals(rightSoftLabel)) {
        if (rightSoftLabel.equals(AppUtils2.labelBack)) {
          exitReason = 4;
          forceQuit(false);
          return;
        }
      }
      // Continue closes the result panel. Players also drop last round's plays and restart the
      // idle mark.
      if (rankingOpen && cmd.equals(rightSoftLabel)) {
        // "继续"
        if (!isSpectating)
          clearPlays();
        rankingOpen = false;
        lastActionTick = countdown;
        viewMode = 0;
        turnCount = 0;
      } else if (cmd.equals(AppUtils2.labelRaiseHand)) {
        // 举手
        sink.raiseHand();
        // Rank 3 marks the hand as raised; updateButtons stops offering raise-hand and
        // updateAnimation stops its deadline checks, which require rank 2.
        GameScreen3.config.rank = 3;
        setCountdown(0);
        // isFlagged is taken here to mean super-player status, and it chooses which notice is shown.
        if (game.getPlayers().isFlagged()) {
          showToast("您是超级玩家,可以踢掉那些长时间不开始游戏的家伙!");
        } else {
          showToast("您不是超级玩家,不能踢人. 您可以发短信\"QQY\"到10600000000根据提示开通超级玩家功能.");
        }
      }
    }
    canvas.repaint();
  }

  /**
   * Flips trustee between off (-1) and on (1). Once two forced trustees have happened it is pinned
   * on (0) and only the warning is shown.
   */
  private void toggleAuto() {
    if (roomState != -1)
      roomState = -1;
    else
      roomState = 1;
    if (scoreTotal >= 2) {
      roomState = 0;
      showTrusteeWarning();
      return;
    }
    showToast(roomState != -1 ? "游戏托管中!" : "托管取消");
    idleTurns = 0;
    if (canvas.screenId == 105)
      onShow();
  }

  /**
   * Drags in the call state act like taps; in the play state they hit-test the bottom labels. Each
   * label's width is taken as its character count times the width of one wide character: four
   * characters at 12 pixels cover ±24 pixels around the label centre.
   */
  protected void onTouchAction(int x, int y) {
    if (game.getPlayers().ready) {
      game.getPlayers().onDrag(x, y);
      return;
    }
    if (state == 1) {
      handleTouch(x, y);
    }
    if (state == 3) {
      int fontSize = AppUtils2.menuFont.charWidth('国');
      if (y <= buttonY && y > buttonY - fontSize) {
        // 下行
        if (ownSeat == 1) {
          if (x >= 60 - (viewBottomLabel.length() * fontSize >> 1)
              && x <= 60 + (viewBottomLabel.length() * fontSize >> 1)) {
            if (!isSpectating)
              viewMode = 2;
          } else if (x >= 180 - (viewLastLabel.length() * fontSize >> 1)
              && x <= 180 + (viewLastLabel.length() * fontSize >> 1))
            viewMode = 1;
        } else {
          if (x >= 120 - (viewLastLabel.length() * fontSize >> 1)
              && x <= 120 + (viewLastLabel.length() * fontSize >> 1))
            viewMode = 1;
        }
      }
    }
  }

  /**
   * A single tap selects a call slot or toggles a card, and closes any peek view.
   */
  protected void onTouchTap(int x, int y) {
    if (game.getPlayers().ready) {
      game.getPlayers().onPress(x, y);
      return;
    }
    handleTouch(x, y);// 单次触点
    viewMode = 0;
  }

  /**
   * Returns -1 in every case. A tap on an enabled call slot selects it and fires whatever right
   * soft label is set; in bury or play states a tapped card becomes the cursor and toggles its
   * selection.
   */
  public byte handleTouch(int x, int y) {
    if (isSpectating)
      return -1;
    if (state == 1
        && (slotEnabled[0] || slotEnabled[1] || slotEnabled[2] || slotEnabled[3] || slotEnabled[4])) {
      int baseX = (240 - selectBarImage.getWidth()) / 2;
      int baseY = seatY[1] - selectBarImage.getHeight() / 2 - 3;
      if (x < baseX || x > baseX + selectBarImage.getWidth() || y < baseY
          || y > baseY + selectBarImage.getHeight() / 2)
        return -1;
      // Slot from the tap's x at height/2 pixels per slot; x up to the bar width can give 5, which
      // is rejected.
      int slot = (x - baseX) / (selectBarImage.getHeight() / 2);
      if (slot > 4)
        return -1;
      if (slotEnabled[slot]) {
        if (selectedSlot != slot)
          selectedSlot = (byte) slot;
        if (rightSoftLabel != null)
          onSomething(rightSoftLabel);
      }
    } else if ((state == 3 || state == 2) && hand != null) {
      int cardIndex = findCardAt(x, y);
      if (cardIndex >= 0) {
        cursorIndex = cardIndex;
        hand[cursorIndex].enabled = !hand[cursorIndex].enabled;
      }
    }
    return -1;
  }

  /**
   * Recomputes card positions in the way drawHand lays them out, testing from the last card back
   * so the card drawn on top wins where cards overlap. Returns -1 when no card is hit.
   */
  private int findCardAt(int x, int y) {
    int idx = -1;
    int handStopX = hand.length > handPerRow ? 0 : hand.length > 0 ? (hand.length - 1)
        * cardSpacingX + cardWidth : 0;
    int n = hand.length;
    int rows = n / handPerRow + 1;
    for (int i = hand.length - 1; i >= 0; i--) {
      ByteFlags c = hand[i];
      int row = i / handPerRow, col = i % handPerRow;
      int cardX = handOriginX + col * cardSpacingX;
      int drawY = handOriginY + row * rowSpacingY - (c.enabled ? cursorLift : 0);
      if (n <= handPerRow) {
        cardX = ((240 - handStopX) >> 1) + i * cardSpacingX;
      }
      if (rows == 2) {
        drawY += rowSpacingY;
      } else if (rows == 1) {
        drawY += 2 * rowSpacingY;
      }
      if (AppUtils2.isInsideRect(x, y, new int[] { cardX, drawY, cardWidth, cardHeight })) {
        idx = i;
        break;
      }
    }
    return idx;
  }

  // 计算可叫主的选项
  public void updateCallState() {
    for (int i = 0; i < 5; i++)
      slotEnabled[i] = false;
    if (callState == 2) {
      // callSuit 15 closes every slot, including joker slots from the checks below.
      if (callSuit == 15) {
        return;
      }
      if (callSuit == 14 && callCounts[5] == 2) {
        if (flagSeat != 1) {
          slotEnabled[4] = true;
          return;
        }
      }
    } else if (callState == 1) {
      // Only pairs may outbid a single; the current caller may only repeat suit prevSeat, so slot
      // i is open when i + 1 equals prevSeat.
      for (int i = 0; i < 4; i++) {
        if (callCounts[i] == 2) {
          if (flagSeat == 1) {
            if (i + 1 == prevSeat)
              slotEnabled[i] = true;
          } else
            slotEnabled[i] = true;
        }
      }
    } else if (callState == 0) {
      // Opening call: any suit holding at least one card qualifies.
      for (int i = 0; i < 4; i++)
        if (callCounts[i] >= 1)
          slotEnabled[i] = true;
    }
    // A pair in callCounts[5] opens slot 4 unless callSuit is 15; a pair in callCounts[4] does so
    // unless callSuit is 14 or 15.
    if (callCounts[5] == 2 && callSuit != 15) {
      if (flagSeat != 1)
        slotEnabled[4] = true;
    }
    if (callCounts[4] == 2 && callSuit != 15 && callSuit != 14) {
      if (flagSeat != 1)
        slotEnabled[4] = true;
    }
  }

  /**
   * Confirmation dialogs (kind 2): command -6 confirms, resetting the game for pendingOp 1 or
   * scheduling task 3 for pendingOp 3. pendingOp is cleared after any answer.
   */
  public void onMessageButton(SidePanel dlg, int cmd) {
    if (dlg.kind == 2) {
      if (pendingOp == 1 && cmd == -6) {
        resetGameState();
      } else if (pendingOp == 3 && cmd == -6) {
        AppUtils2.scheduleTask((byte) 3);
      }
      pendingOp = 0;
    }
  }

  // 将本地方位转换为逻辑座号
  public int mapSeat(int bottomSeat, int seat) {
    int dir = 10;
    if (GameScreen3.rankCount == 4) {
      if (bottomSeat > 3 || seat > 3
          || bottomSeat < 0 || seat < 0)
        return 10;
      dir = (bottomSeat - (1 - seat) + 4) % 4;
    }
    return dir;
  }

  // 逃跑处理
  public void onPlayerEscape(byte escapeSeat, int playerNumber) {
    PlayerEntry p = MatchSlots
        .findByKey((short) escapeSeat, playerTable.items);
    if (p != null && playerNumber == p.number) {
      pendingEscape = false;
      ownSeat = 4;// 清除庄家标记
      if (!isSpectating) {
        levelRank = 2;
        trumpRank = 2;
      }
      MatchSlots.removeById(playerNumber, playerTable.items);
      if (gameStarted) {
        AppUtils2
            .enqueueScreen(new SidePanel((byte) 1, "提示",
                p.nickname + "(" + p.number + ") " + "逃跑",
                null, AppUtils2.labelOk, 4000, -7));
        for (int j = 0; j < playerTable.items.size(); j++) {
          PlayerEntry tp = (PlayerEntry) playerTable.items.elementAt(j);
          tp.rank = 2;
        }
        clearBoard();
        AppUtils2.playSound((byte) 4, "mid");
      }
      if (isSpectating && escapeSeat == GameScreen3.config.seat) {
        exitReason = 4;
        forceQuit(true);
      }
    }
  }

  // 判断所选的牌能否打出
  public void updatePlay(ByteFlags[] first, ByteFlags[] newHand) {
    if (newHand == null || copySelected(newHand) == null) {
      calledThisRound = false;
    }
    if (currentSeat != 1 && first != null)
      calledThisRound = isValidPlay(first, newHand);
    else
      calledThisRound = isSameSuit(copySelected(newHand));
  }

  // 合法牌检测，以首家出牌检测手牌
  private final boolean isValidPlay(ByteFlags[] first, ByteFlags[] newHand) {
    ByteFlags[] cards = copySelected(newHand);
    if (cards == null || first == null || cards.length != first.length)
      return false;
    // 首家花色
    byte suit = first[0].valueA;
    if (countSuit(suit, cards) < first.length && countSuit(suit, cards) < countSuit(suit, newHand)) {
      return false;
    }
    if (isSameSuit(cards) && (cards[0].valueA == suit || cards[0].valueA == 0)) {
      if (suit == cards[0].valueA) {
        return canFollow(first, newHand);
      } else
        return true;
    } else {
      return true;
    }
  }

  // 按首家牌型的状态表推算应跟的牌型组合
  private final int[][] planPlay(ByteFlags[] p, ByteFlags[] component) {
    int currentIndex = 0;
    int[][] previous = new int[10][4];
    int[][] set = new int[10][4];
    ByteFlags[][] table = new ByteFlags[10][];
    for (int i = 0; i < 10; i++) {
      set[i][2] = 0;
      set[i][1] = 0;
      set[i][0] = 0;
      set[i][3] = 0;
    }
    try {
      int searchIndex = 0;
      // 取出首家花色的所有牌
      ByteFlags[] tmpCards = filterSuit(p[0].valueA, component);
      ByteFlags[] chooseCard;
      for (int k = 0; k < 10; k++)
        System.arraycopy(stateTable[currentSeat][k], 0, previous[k], 0, 4);
      // Kind 5 is treated as a run (4) for planning.
      for (int i = 0; i < 10; i++)
        if (previous[i][0] == 5)
          previous[i][0] = 4;
      // previous[0] is always the entry being worked on; when it is used up its kind becomes 0 and
      // sortStates moves the next entry to the front.
      while (previous[0][0] != 0) {
        switch (previous[0][0]) {
          case 1:
            // 单牌
            chooseCard = pickCards(tmpCards, previous[0][3]);
            searchIndex = 0;
            if (currentIndex > 0) {
              // 有前驱
              for (searchIndex = 0; searchIndex < currentIndex; searchIndex++)
                if (1 == set[searchIndex][0]) {
                  set[searchIndex][3] += chooseCard == null ? 0 : chooseCard.length;
                  table[searchIndex] = appendCards(table[searchIndex], chooseCard);
                  tmpCards = removeCards(chooseCard, tmpCards);
                  previous[0][0] = 0;
                  break;
                }
            }
            if (currentIndex == searchIndex) {
              // 没有前驱
              set[currentIndex][0] = 1;
              set[currentIndex][3] = chooseCard == null ? 0 : chooseCard.length;
              table[currentIndex] = null;
              table[currentIndex] = appendCards(table[currentIndex], chooseCard);
              tmpCards = removeCards(chooseCard, tmpCards);
              currentIndex++;
              previous[0][0] = 0;
            }
            break;
          case 2:
            // 对牌
            chooseCard = null;
            ByteFlags[] chooseCardTemp = findPairs(1, tmpCards);
            if (chooseCardTemp != null) {
              // findPairs gives one card per pair, so the list is doubled. Repeatedly re-sorting
              // (highest first) and dropping the front card leaves the lowest pairs, at two cards
              // per pair needed.
              for (chooseCard = appendCards(chooseCardTemp, appendCards(chooseCard, chooseCardTemp)); chooseCard.length > previous[0][3] * 2; chooseCard = removeAt(0, applyValues(cardValues, chooseCard)))
                ;
              searchIndex = 0;
              if (currentIndex > 0) {
                // 有前驱
                for (searchIndex = 0; searchIndex < currentIndex; searchIndex++)
                  if (2 == set[searchIndex][0]) {
                    set[searchIndex][3] += chooseCard.length / 2;
                    table[searchIndex] = appendCards(table[searchIndex], chooseCard);
                    tmpCards = removeCards(chooseCard, tmpCards);
                    previous[0][3] -= chooseCard.length / 2;
                    if (previous[0][3] == 0)
                      previous[0][0] = 0;
                    break;
                  }
              }
              if (currentIndex == searchIndex) {
                // 没有前驱
                set[currentIndex][0] = 2;
                set[currentIndex][3] = chooseCard.length / 2;
                table[currentIndex] = null;
                table[currentIndex] = appendCards(table[currentIndex], chooseCard);
                tmpCards = removeCards(chooseCard, tmpCards);
                currentIndex++;
                previous[0][3] -= chooseCard.length / 2;
                if (0 == previous[0][3]) {
                  previous[0][0] = 0;
                }
              }
            } else {
              // 没有对牌，拆单牌
              chooseCard = pickCards(tmpCards, previous[0][3] * 2);
              searchIndex = 0;
              if (currentIndex > 0) {
                // 有前驱
                for (searchIndex = 0; searchIndex < currentIndex; searchIndex++)
                  if (1 == set[searchIndex][0]) {
                    set[searchIndex][3] += chooseCard == null ? 0 : chooseCard.length;
                    table[searchIndex] = appendCards(table[searchIndex], chooseCard);
                    tmpCards = removeCards(chooseCard, tmpCards);
                    previous[0][0] = 0;
                    break;
                  }
              }
              if (currentIndex == searchIndex) {
                // 没有前驱
                set[currentIndex][0] = 1;
                set[currentIndex][3] = chooseCard == null ? 0 : chooseCard.length;
                table[currentIndex] = null;
                table[currentIndex] = appendCards(table[currentIndex], chooseCard);
                tmpCards = removeCards(chooseCard, tmpCards);
                currentIndex++;
                previous[0][0] = 0;
              }
            }
            break;
          case 4:
            // 甩牌
            int suishuai = scoreSequence(tmpCards, table[currentIndex]);
            table[currentIndex] = lastSequence;
            if (suishuai >= previous[0][3]) {
              chooseCard = pickCards(table[currentIndex], previous[0][3] * 2);
              table[currentIndex] = null;
              table[currentIndex] = appendCards(table[currentIndex], chooseCard);
              if (table[currentIndex] == null)
                break;
              tmpCards = removeCards(table[currentIndex], tmpCards);
              set[currentIndex][0] = 4;
              set[currentIndex][3] = table[currentIndex].length / 2;
              currentIndex++;
              previous[0][3] = 0;
              previous[0][0] = 0;
            } else if (suishuai > 1) {
              tmpCards = removeCards(table[currentIndex], tmpCards);
              set[currentIndex][0] = 4;
              set[currentIndex][3] = table[currentIndex].length / 2;
              previous[0][3] -= set[currentIndex][3];
              if (previous[0][3] == 1)
                previous[0][0] = 2;
              else
                previous[0][0] = 4;
              currentIndex++;
            } else {
              // 按对牌处理
              chooseCard = null;
              ByteFlags[] chooseCardTemp2 = findPairs(1, tmpCards);
              if (chooseCardTemp2 != null) {
                for (chooseCard = appendCards(chooseCardTemp2, appendCards(chooseCard, chooseCardTemp2)); chooseCard.length > previous[0][3] * 2; chooseCard = removeAt(0, applyValues(cardValues, chooseCard)))
                  ;
                searchIndex = 0;
                if (currentIndex > 0) {
                  // 有前驱
                  for (searchIndex = 0; searchIndex < currentIndex; searchIndex++)
                    if (2 == set[searchIndex][0]) {
                      set[searchIndex][3] += chooseCard.length / 2;
                      table[searchIndex] = appendCards(table[searchIndex], chooseCard);
                      tmpCards = removeCards(chooseCard, tmpCards);
                      previous[0][3] -= chooseCard.length / 2;
                      if (previous[0][3] == 0) {
                        previous[0][0] = 0;
                      } else if (previous[0][3] == 1) {
                        previous[0][0] = 2;
                      } else {
                        previous[0][0] = 4;
                      }
                      break;
                    }
                }
                if (currentIndex == searchIndex) {
                  // 没有前驱
                  set[currentIndex][0] = 2;
                  set[currentIndex][3] = chooseCard.length / 2;
                  table[currentIndex] = null;
                  table[currentIndex] = appendCards(table[currentIndex], chooseCard);
                  tmpCards = removeCards(chooseCard, tmpCards);
                  currentIndex++;
                  previous[0][3] -= chooseCard.length / 2;
                  if (0 == previous[0][3])
                    previous[0][0] = 0;
                  else if (1 == previous[0][3]) {
                    previous[0][0] = 2;
                  } else
                    previous[0][0] = 4;
                }
              } else {
                // 没有对牌，拆单牌
                chooseCard = pickCards(tmpCards, previous[0][3] * 2);
                searchIndex = 0;
                if (currentIndex > 0) {
                  // 有前驱
                  for (searchIndex = 0; searchIndex < currentIndex; searchIndex++)
                    if (1 == set[searchIndex][0]) {
                      set[searchIndex][3] += chooseCard == null ? 0 : chooseCard.length;
                      table[searchIndex] = appendCards(table[searchIndex], chooseCard);
                      tmpCards = removeCards(chooseCard, tmpCards);
                      previous[0][0] = 0;
                      break;
                    }
                }
                if (currentIndex == searchIndex) {
                  // 没有前驱
                  set[currentIndex][0] = 1;
                  set[currentIndex][3] = chooseCard == null ? 0 : chooseCard.length;
                  table[currentIndex] = null;
                  table[currentIndex] = appendCards(table[currentIndex], chooseCard);
                  tmpCards = removeCards(chooseCard, tmpCards);
                  currentIndex++;
                  previous[0][0] = 0;
                }
              }
            }
            break;
        }
        sortStates(previous);
      }
      int len = 0;
      // 统计是否够出
      for (int j = 0; j < 10; j++)
        len += table[j] == null ? 0 : table[j].length;
      // Any cards the plan does not cover are demanded as singles. With a four-card lead and two
      // planned cards, two singles are added to the existing single entry or a new one.
      if (len < p.length) {
        // 不足部分用单牌补齐
        pickSmallest(p, tmpCards, p.length - len);
        for (int i = 0; i < 10; i++) {
          if (set[i][0] == 1) {
            // 发现单牌
            set[i][3] += p.length - len;
            return set;
          }
        }
        set[currentIndex][0] = 1;
        set[currentIndex][3] = p.length - len;
        return set;
      }
      return set;
    } catch (Exception e) {
      return null;
    }
  }

  // 检查所选牌能否满足推算出的牌型组合
  private final boolean canFollow(ByteFlags[] last, ByteFlags[] newCards) {
    int currentIndex = 0;
    ByteFlags[][] table = new ByteFlags[10][];
    int[][] previous = new int[10][4];
    ByteFlags[] tmpCards = copySelected(newCards);
    int[][] set = planPlay(last, newCards);
    if (set == null)
      return false;
    for (int k = 0; k < 10; k++)
      System.arraycopy(set[k], 0, previous[k], 0, 4);
    while (currentIndex < 10 && previous[currentIndex][0] > 0) {
      tmpCards = applyValues(cardValues, tmpCards);
      switch (previous[currentIndex][0]) {
        case 1:
          // 单牌
          table[currentIndex] = null;
          table[currentIndex] = appendCards(table[currentIndex], tmpCards);
          tmpCards = null;
          currentIndex++;
          break;
        case 2:
          {
            // 对
            table[currentIndex] = findPairs(1, tmpCards);
            // findPairs returns null when there are no pairs, which fails the check.
            // This line compares the number of pair cards against the number of pairs required.
            if (table[currentIndex] == null || table[currentIndex].length < previous[currentIndex][3])
              return false;
            ByteFlags[] valid = null;
            valid = appendCards(valid, table[currentIndex]);
            table[currentIndex] = appendCards(table[currentIndex], valid);
            table[currentIndex] = applyValues(cardValues, table[currentIndex]);
            // Trims to the needed pair cards from the end of the sorted list, keeping the highest.
            while (table[currentIndex].length > previous[currentIndex][3] * 2) {
              table[currentIndex] = removeAt(table[currentIndex].length - 1, table[currentIndex]);
            }
            tmpCards = removeCards(table[currentIndex], tmpCards);
            currentIndex++;
            break;
          }
        case 4:
          // 甩牌
          if (scoreSequence(tmpCards, table[currentIndex]) < previous[currentIndex][3])
            return false;
          table[currentIndex] = lastSequence;
          while (table[currentIndex].length > previous[currentIndex][3] * 2) {
            table[currentIndex] = removeAt(table[currentIndex].length - 1, table[currentIndex]);
          }
          tmpCards = removeCards(table[currentIndex], tmpCards);
          currentIndex++;
          break;
      }
    }
    if (tmpCards != null) {
      table[currentIndex] = null;
      table[currentIndex] = appendCards(table[currentIndex], tmpCards);
    }
    return true;
  }

  // 返回对牌中最长的连对长度
  private int scoreSequence(ByteFlags[] cards, ByteFlags[] empty) {
    lastSequence = null;
    ByteFlags[] newCards = findPairs(1, cards);
    int cardLen = newCards == null ? 0 : newCards.length;
    if (cardLen < 2)
      return 0;
    newCards = applyValues(cardValues, newCards);
    int[] temp = new int[17];
    // temp[w] starts as 1 for each weight w that has a pair; the loop then turns it into the
    // length of the run ending at w.
    for (int i = 0; i < cardLen; i++)
      temp[newCards[i].valueB] = 1;
    temp[0] = temp[1];
    int cMaxIndex = 1;
    for (int i = 1; i < 16; i++) {
      if (0 != temp[i] && 0 != temp[i + 1]) {
        temp[i + 1] += temp[i];
      }
      // 最长的连对
      if (temp[i + 1] >= temp[0]) {
        temp[0] = temp[i + 1];
        cMaxIndex = i + 1;
      }
    }
    if (cMaxIndex < 2)
      return 0;// 无法构成拖拉机
    ByteFlags[] runCards = null;
    // Walks down from the top rank of the run for temp[0] ranks and keeps one card of each.
    // appendCards returns a new array, so the run, each card twice and sorted, is kept in
    // lastSequence rather than passed back through empty.
    for (int i = cMaxIndex; i > cMaxIndex - temp[0]; i--) {
      for (int j = 0; j < cardLen; j++) {
        if (i == newCards[j].valueB) {
          runCards = appendCard(newCards[j], runCards);
          j = cardLen;
        }
      }
    }
    runCards = appendCards(appendCards(empty, runCards), runCards);
    lastSequence = applyValues(cardValues, runCards);
    return temp[0];
  }

  // 取出前几张牌
  private ByteFlags[] pickCards(ByteFlags[] matchTable, int chooseIndex) {
    // Returns null when more cards are asked for than the array holds; otherwise the first
    // chooseIndex cards are copied.
    if (matchTable == null || chooseIndex > matchTable.length)
      return null;
    ByteFlags[] targetCard = new ByteFlags[chooseIndex];
    for (int i = 0; i < chooseIndex; i++)
      targetCard[i] = copyCard(matchTable[i]);
    // Copies come back weighted and sorted by applyValues.
    targetCard = applyValues(cardValues, targetCard);
    return targetCard;
  }

  // 挑出数值最小的k张牌
  private final ByteFlags[] pickSmallest(ByteFlags[] last, ByteFlags[] merge, int k) {
    if (merge == null || merge.length < k)
      return null;
    ByteFlags[] targetCard = appendCards(null, merge);
    targetCard = applyValues(cardValues, targetCard);
    // 调整主牌数值
    for (int i = 0; i < targetCard.length; i++) {
      if (targetCard[i].valueA == 0) {
        if (currentSeat != 0) {
          ByteFlags[] oTemp = appendCards(null, last);
          oTemp = applyValues(cardValues, oTemp);
          if (oTemp[0].valueA != 0) {
            targetCard[i].valueB += 20;
          }
        } else
          targetCard[i].valueB += 20;
      }
    }
    ByteFlags[] newCards = null;
    for (int i = 0; i < k; i++) {
      int iSmallest = 0;
      for (int j = 0; j < targetCard.length; j++) {
        if (targetCard[j].valueB < targetCard[iSmallest].valueB) {
          iSmallest = j;
        }
      }
      newCards = appendCard(targetCard[iSmallest], newCards);
      targetCard = removeAt(iSmallest, targetCard);
    }
    return newCards;
  }

  // 状态表排序，同类对牌合并
  private void sortStates(int[][] previous) {
    for (int j = 0; j < 9; j++) {
      if (previous[j + 1][0] == 0) {
        continue;
      }
      // 拖拉机按长度排序
      if ((previous[j][0] == 4 || previous[j][0] == 5)
          && (previous[j + 1][0] == 4 || previous[j + 1][0] == 5)) {
        if (previous[j][3] < previous[j + 1][3]) {
          int[] dummy = previous[j];
          previous[j] = previous[j + 1];
          previous[j + 1] = dummy;
          j = -1;
        }
      } else if (previous[j][0] < previous[j + 1][0]) {
        int[] dummy = previous[j];
        previous[j] = previous[j + 1];
        previous[j + 1] = dummy;
        j = -1;// 从头重新排
      } else if (previous[j][0] == previous[j + 1][0]) {
        if (previous[j][0] == 2 || previous[j][0] == 3) {
          // 合并相邻的同类项
          previous[j][3] += previous[j + 1][3];
          previous[j + 1][0] = 0;
          j = -1;// 从头重新排
        } else {
          if (previous[j][3] < previous[j + 1][3]) {
            int[] dummy = previous[j];
            previous[j] = previous[j + 1];
            previous[j + 1] = dummy;
            j = -1;// 从头重新排
          }
        }
      }
    }
  }

  // 返回是否同一花色类别
  public boolean isSameSuit(ByteFlags[] cards) {
    if (cards == null) {
      return false;
    }
    if (cards.length < 2) {
      return true;
    }
    for (int i = 1; i < cards.length; i++) {
      if (cards[i].valueA != cards[0].valueA)
        return false;
    }
    return true;
  }

  // 统计指定花色类别的张数
  public int countSuit(int smallSuit, ByteFlags[] cards) {
    int smallSuitCount = 0;
    if (cards == null) {
      return 0;
    }
    for (int i = 0; i < cards.length; i++) {
      if (cards[i] != null && cards[i].valueA == smallSuit) {
        smallSuitCount++;
      }
    }
    return smallSuitCount;
  }

  // 返回指定花色类别的牌
  public ByteFlags[] filterSuit(int suitID, ByteFlags[] cards) {
    if (cards == null)
      return null;
    int len = 0;
    int index = 0;
    ByteFlags[] matching;
    for (int i = 0; i < cards.length; i++) {
      if (cards[i].valueA == suitID)
        len++;
    }
    if (len == 0)
      return null;
    else
      matching = new ByteFlags[len];
    for (int i = 0; i < cards.length; i++) {
      if (cards[i].valueA == suitID)
        matching[index++] = copyCard(cards[i]);
    }
    return matching;
  }

  // 复制后追加一张牌
  public ByteFlags[] appendCard(ByteFlags card, ByteFlags[] cards) {
    if (card == null)
      return cards;
    int newLen = cards == null ? 1 : cards.length + 1;
    ByteFlags[] result = new ByteFlags[newLen];
    result[newLen - 1] = copyCard(card);
    if (newLen - 1 <= 0)
      return result;
    for (int i = 0; i < newLen - 1; i++) {
      result[i] = copyCard(cards[i]);
    }
    return result;
  }

  // 追加多张牌
  public ByteFlags[] appendCards(ByteFlags[] cards, ByteFlags[] toAppend) {
    if (toAppend == null)
      return cards;
    for (int i = 0; i < toAppend.length; i++)
      cards = appendCard(toAppend[i], cards);
    return cards;
  }

  // 复制选中的牌
  public ByteFlags[] copySelected(ByteFlags[] newCards) {
    if (newCards == null)
      return null;
    int len = 0;
    int cursor = 0;
    ByteFlags[] temp = null;
    for (int i = 0; i < newCards.length; i++)
      if (newCards[i].enabled)
        len++;
    if (len == 0)
      return null;
    temp = new ByteFlags[len];
    cursor = 0;
    for (int i = 0; i < newCards.length; i++) {
      if (newCards[i].enabled) {
        temp[cursor++] = copyCard(newCards[i]);
      }
    }
    return temp;
  }

  /**
   * Copies all five fields, so changing the copy leaves the original untouched.
   */
  public ByteFlags copyCard(ByteFlags card) {
    if (card == null) {
      return null;
    }
    ByteFlags copy = new ByteFlags();
    copy.valueA = card.valueA;
    copy.valueB = card.valueB;
    copy.valueD = card.valueD;
    copy.valueC = card.valueC;
    copy.enabled = card.enabled;
    return copy;
  }

  // 按牌值表设置大小和花色类别，并排序
  public ByteFlags[] applyValues(int[][][] values, ByteFlags[] targetCard) {

    if (targetCard == null)
      return null;

    for (int i = 0; i < targetCard.length; i++) {
      try {
        targetCard[i].valueB = (byte) values[targetCard[i].valueC][targetCard[i].valueD][0];
        targetCard[i].valueA = (byte) values[targetCard[i].valueC][targetCard[i].valueD][1];
      } catch (Exception e) {
      }
    }
    if (targetCard.length == 1)
      return targetCard;
    for (int i = 1; i < targetCard.length; i++) {
      if (targetCard[i - 1].valueA > targetCard[i].valueA
          || (targetCard[i - 1].valueA == targetCard[i].valueA && (targetCard[i - 1].valueB < targetCard[i].valueB ||
              (targetCard[i - 1].valueB == targetCard[i].valueB && targetCard[i - 1].valueC > targetCard[i].valueC)))) {
        ByteFlags dummy = copyCard(targetCard[i - 1]);
        targetCard[i - 1] = copyCard(targetCard[i]);
        targetCard[i] = dummy;
        i = 0;
      }
    }
    return targetCard;
  }

  // 清除选中标记
  public ByteFlags[] clearSelected(ByteFlags[] cards) {
    if (cards != null) {
      for (int i = 0; i < cards.length; i++) {
        cards[i].enabled = false;
      }
    }
    return cards;
  }

  // 从牌组中移除指定的牌
  public ByteFlags[] removeCards(ByteFlags[] cardToRemove, ByteFlags[] removeFrom) {
    if (cardToRemove == null || removeFrom == null)
      return removeFrom;
    ByteFlags[] remaining = null;
    int removeCount = 0;
    for (int i = 0; i < cardToRemove.length; i++) {
      for (int j = 0; j < removeFrom.length; j++) {
        if (removeFrom[j].valueC == cardToRemove[i].valueC
            && removeFrom[j].valueD == cardToRemove[i].valueD && removeFrom[j].valueD != 0) {
          removeFrom[j].valueD = 0;
          removeCount++;
          break;
        }
      }
    }
    remaining = new ByteFlags[removeFrom.length - removeCount];
    int i = 0;
    for (int j = 0; j < removeFrom.length; j++) {
      if (removeFrom[j].valueD != 0)
        remaining[i++] = copyCard(removeFrom[j]);
    }
    return applyValues(cardValues, remaining);
  }

  /**
   * An out-of-range index returns the same array; otherwise a new array of copies is returned
   * without that index.
   */
  public ByteFlags[] removeAt(int index, ByteFlags[] cards) {
    if (cards == null || index <= -1 || index >= cards.length) {
      return cards;
    }
    ByteFlags[] result = new ByteFlags[cards.length - 1];
    int pos = 0;
    for (int i = 0; i < cards.length; i++) {
      if (i == index)
        continue;
      else
        result[pos++] = copyCard(cards[i]);
    }
    return result;
  }

  // 找出成对的牌，type为1时三张也算
  public ByteFlags[] findPairs(int type, ByteFlags[] fromBatch) {

    if (fromBatch == null)
      return null;
    ByteFlags[] result = null;

    byte[][] temp = new byte[5][16];
    for (int i = 0; i < 5; i++)
      for (int j = 0; j < 16; j++)
        temp[i][j] = 0;
    ByteFlags dummyCard = new ByteFlags();
    boolean triple = (type == 1);
    // 统计每种牌的张数
    for (int i = 0; i < fromBatch.length; i++)
      temp[fromBatch[i].valueC][fromBatch[i].valueD]++;
    for (int i = 0; i < 5; i++) {
      for (int j = 0; j < 16; j++) {
        if (temp[i][j] == 2) {
          dummyCard.valueC = (byte) i;
          dummyCard.valueD = (byte) j;
          // appendCard copies the reused dummy, so each result entry is a separate card.
          result = appendCard(dummyCard, result);
        } else if (triple && temp[i][j] == 3) {
          dummyCard.valueC = (byte) i;
          dummyCard.valueD = (byte) j;
          result = appendCard(dummyCard, result);
        }
      }
    }
    return result;
  }

}
