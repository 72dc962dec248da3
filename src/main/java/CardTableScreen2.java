/*
 * Draws and runs a four-seat card table for a player or a spectator. The constructor lays out
 * seat, card and panel positions from image sizes and the screen height. drawBody and its paint
 * helpers draw avatars, timers, the hand, played sets and two info panels, while handleKey,
 * onTouchTap and onSomething turn input into selection changes and messages sent through
 * connection. updateAnimation runs the per-tick logic: it hides temporary views, warns near a
 * timeout, calls playTurn to pick and send cards when the local turn times out, and switches to
 * auto mode after repeated timeouts. Cards carry the suit in x and the rank in y, and seat 1 is
 * the local player, so playedSets[1], selections[1] and round == 1 all refer to this user; phase,
 * round, roomState and autoPlaying are the shared state these paths read and write.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CardTableScreen2 extends GameTable {
   /**
    * Seat whose set in playedSets is followed by playTurn and checked against by onSomething; when
    * it equals round, playTurn leads instead of following.
    */
   public int seatIndex;
   /**
    * While true, the plate buttons and the HUD's shown cards are hidden and taps go to the sell
    * panel, which is drawn in phase 1; SHOW, HIDE and a phase-1 timeout clear it.
    */
   public boolean autoPlaying;
   /**
    * Top of the first hand row, shared by drawing and hit testing; raised cards are drawn 5 pixels
    * above it.
    */
   private int handY;
   /**
    * Hand top that centres two rows (cardHeight + 24) in the space below seat 1's avatar; handY
    * starts here.
    */
   private int baseY;
   /**
    * Recomputed on every paint in paintCards and then read by onTouchTap and hitHandCard, so taps
    * rely on the last painted layout.
    */
   private int handStartX;
   /**
    * Seat whose countdown is drawn; 1 means the local player is on turn.
    */
   public int round;
   private int cardWidth;
   private int cardHeight;
   /**
    * 0 after clearBoard; 1 sends keys to the sell panel, 2 sends them to the hand and enables
    * drawing of played sets and the timeout auto-play.
    */
   public int phase;
   /**
    * Width and height of one glyph cell in blankImage, a row of 17 cells: ranks 1..13 in cells
    * 0..12 and suits 1..4 in cells 13..16.
    */
   private int[] cardSize;
   /**
    * Top-left of the HUD box drawn by drawHud; the plate buttons sit just above buttonY.
    */
   private int buttonX;
   private int buttonY;
   /**
    * Per-seat position of played cards: beside the avatar for the side seats 0 and 2, and centred
    * above seat 1 and below seat 3.
    */
   private final int[] slotX;
   private final int[] slotY;
   /**
    * Vertical offset of the second hand row, which starts at card index 13.
    */
   private final int rowHeight;
   private final int margin;
   private boolean pendingNext;
   /**
    * sellX centres a strip sellImage.getWidth() - 28 wide; sellY puts the panel one button height
    * above seat 1's avatar.
    */
   private int sellX;
   private int sellY;
   private int lowerY;
   /**
    * Pressed look of the two plate buttons, index 0 being the right one; onTouchAction sets them
    * and onTouchTap clears them.
    */
   private boolean buttonPressed[];
   /**
    * Gates drawHud; clearBoard sets it true.
    */
   private boolean showRows;
   public int cursor;
   /**
    * When true, paintSets draws sideSets in place of playedSets; it and showSidePanel are never
    * set on together by input, and both hide once toggleTimer runs out.
    */
   private boolean showSideSets;
   private boolean showSidePanel;
   /**
    * Ticks left before updateAnimation hides the side view; each toggle sets it to 2.
    */
   private int toggleTimer;
   // selected slot of the sell panel: two rows of five, slots 4 and 9 are the buttons
   private int menuIndex;
   /**
    * Number of hand positions drawn while spectating, used in place of the hand size.
    */
   public int sideCount;
   private int cardSpacing;
   private int panelX;
   private int panelY;
   /**
    * Side panel line height, raised to at least the glyph height so a suit glyph fits beside the
    * text.
    */
   private int lineHeight;
   /**
    * Results table rows; paintInfoTable draws columns 0, 1 and 2 of each of the four rows.
    */
   public String[][] infoRows;
   /**
    * Timeouts on the local turn since the last manual play or auto toggle; the second one switches
    * to auto mode.
    */
   public byte idleCount;
   /**
    * True while the local player owes a play; a play or a timeout clears it.
    */
   public boolean awaitingTurn;
   /**
    * For each sell panel cell, whether it holds a card, with sellSlots giving that card's index in
    * hand; clearBoard flags column 4 of each row and clears the rest.
    */
   public boolean[][] sellFlags;
   public int[][] sellSlots;
   private static Image sellImage;
   private static Image plateImage;
   private static Image arrowImage;
   public CardHand hand = new CardHand();
   /**
    * Validates manual plays, and gives playTurn the per-suit marked flags (indexed by card x) and
    * strictRules.
    */
   public MoveValidator handRules;
   /**
    * Last set each screen seat played.
    */
   public CardHand[] playedSets = new CardHand[4];
   /**
    * Cards each seat has shown; index 1 is the local choice built in the sell panel and sent by
    * SHOW.
    */
   public CardHand[] selections = new CardHand[4];
   /**
    * Cards listed per seat in the side panel.
    */
   public CardHand[] extraSets = new CardHand[4];
   /**
    * Alternate sets that '#' or the right plate button show in place of playedSets.
    */
   public CardHand[] sideSets = new CardHand[4];
   /**
    * Working set for the next play; onSomething rebuilds it from raised cards and playTurn fills
    * it itself, so the toggles in navigateHand only keep it current in between.
    */
   public CardHand pendingSet = new CardHand();
   /**
    * Set when the ten-second ready warning is shown; reaching zero afterwards resets the game
    * without a further message.
    */
   public boolean tenSecondWarning;
   public GameConnection connection;
   /**
    * Avatar corners by screen seat: 0 right, 1 bottom, 2 left, 3 top. seatYs is static and not
    * final, so the constructor's rewrite of seats 0, 1 and 2 is shared by every instance.
    */
   private static final int[] seatXs = {218, 112, 6, 112};
   private static int[] seatYs = {84, 156, 84, 6};
   public static String PLAY_LABEL, SHOW_LABEL, HIDE_LABEL;
   private int arrowHeight;
   // Set by GameSessionHandler when a round ends: the results table (infoRows) shows until Continue.
   public boolean helpOpen;

   /**
    * Sets the three command labels that onSomething compares, resets the score, pings the
    * connection, and calls sendAck(false) unless spectating or Config.showHints is set.
    */
   public void onEnter() {
      PLAY_LABEL = "\u51fa\u724c";
      SHOW_LABEL = "\u4eae\u724c";
      HIDE_LABEL = "\u4e0d\u4eae";
      game.getScore().reset((byte)3, 5);
      this.connection.ping();
      if(!isSpectating && !Config.showHints) 
         this.connection.sendAck(false);

   }

   public void onExit() {
   }

   /**
    * Creates the per-seat card sets, loads the shared images once, and derives every layout
    * coordinate from image sizes and the screen height; the hand and slot positions read seatYs
    * after it is rewritten, so the order of these steps matters.
    */
   public CardTableScreen2(GameScreen3 owner) {
      super(owner);
      this.margin = 5;
      this.rowHeight = 24;
      this.slotX = new int[4];
      this.slotY = new int[4];
      this.cursor = 0;
      this.infoRows = new String[4][4];
      this.sellFlags = new boolean[2][5];
      this.sellSlots = new int[2][5];
      this.buttonPressed = new boolean[2];
      this.tenSecondWarning = false;
      this.connection = (GameConnection)UiConfig.getScreen(owner.getPanel(), (byte)4);
      this.handRules = new MoveValidator();

      for(int index = 0; index < 4; ++index) {
         this.playedSets[index] = new CardHand();
         this.selections[index] = new CardHand();
         this.extraSets[index] = new CardHand();
         this.sideSets[index] = new CardHand();
      }

      if(arrowImage == null) 
         arrowImage = AppUtils2.loadImage("arrows");

      // The card back strip holds three card widths; paintCardFace takes the back from offset 2 *
      // cardWidth.
      this.cardWidth = cardBackImage.getWidth() / 3;
      this.cardHeight = cardBackImage.getHeight();
      this.cardSize = new int[2];
      this.cardSize[0] = blankImage.getWidth() / 17;
      this.cardSize[1] = blankImage.getHeight();
      // With a card 30 wide, (220 - 30) / 13 = 14, so a 13-card row is 30 + 12 * 14 = 198 wide and
      // starts at (240 - 198) / 2 = 21.
      this.cardSpacing = (220 - this.cardWidth) / 13;
      this.arrowHeight = arrowImage.getHeight();
      int spaceBelowSeat = AppUtils2.screenHeight - (seatYs[1] + GameScreen2.headsHeight);
      if(plateImage == null) 
         plateImage = AppUtils2.loadImage("plast");

      // Places seat 1's avatar so that everything below it fits above the screen bottom: the card
      // plus second-row offset (cardHeight + 24), two arrow rows, half the plate image and some
      // spacing.
      seatYs[1] = AppUtils2.screenHeight - (plateImage.getHeight() / 2 + 4 + this.arrowHeight * 2 + 4 + this.cardHeight + 24 + 1 + GameScreen2.headsHeight);
      // Height left for the hand between seat 1's avatar and the HUD and plates.
      int handArea = AppUtils2.screenHeight - (seatYs[1] + GameScreen2.headsHeight) - this.arrowHeight * 2 - 8 - plateImage.getHeight() / 2;
      // Side seats sit halfway between the top and bottom avatars.
      seatYs[0] = seatYs[2] = (seatYs[3] + seatYs[1]) / 2;
      // The HUD box sits at the screen bottom and is two arrow rows plus 6 pixels tall.
      this.buttonY = AppUtils2.screenHeight - this.arrowHeight * 2 - 6;
      this.buttonX = 2;
      this.lowerY = seatYs[1] + GameScreen2.headsHeight + handArea / 2 - this.cardHeight / 2 + 5;
      // Centres a two-row hand (cardHeight + 24) in handArea, shifted 5 pixels down.
      this.baseY = seatYs[1] + GameScreen2.headsHeight + handArea / 2 - (this.cardHeight + 24) / 2 + 5;
      this.handY = this.baseY;
      // Seat 0 is at the right edge, so its cards go just left of the avatar; seat 2's cards go
      // just right of its avatar.
      this.slotX[0] = seatXs[0] - this.cardWidth - 1;
      this.slotY[0] = seatYs[0] + GameScreen2.headsHeight / 2 - this.cardHeight / 2;
      this.slotX[2] = seatXs[2] + GameScreen2.headsHeight + 1;
      this.slotY[2] = this.slotY[0];
      // Seats 1 and 3 centre one card on x = 120, the middle of the 240-pixel layout.
      this.slotX[1] = 120 - this.cardWidth / 2;
      this.slotX[3] = 120 - this.cardWidth / 2;
      this.slotY[1] = seatYs[1] - this.cardHeight - 1;
      this.slotY[3] = seatYs[3] + GameScreen2.headsHeight + 1;
      if(sellImage == null) 
         sellImage = AppUtils2.loadImage("psell");

      // sellImage stacks three bands, so a third of its height is one button row.
      this.sellY = seatYs[1] - sellImage.getHeight() / 3;
      this.sellX = (240 - (sellImage.getWidth() - 28)) / 2;
      this.lineHeight = AppUtils2.menuFont.getHeight();
      if(this.lineHeight < this.cardSize[1]) 
         this.lineHeight = this.cardSize[1];

      this.panelX = 2;
      // Leaves room above the screen bottom for eight lines (two per seat) plus borders.
      this.panelY = AppUtils2.screenHeight - ((this.lineHeight + 1) * 8 + 9);
   }

   /**
    * Returns the table to its pre-game state: empties every set, resets the counters and sell
    * cells, rebuilds the menu and restarts the countdown.
    */
   public void clearBoard() {
      this.gameStarted = false;
      loading = false;
      menuActive = false;
      this.showSideSets = false;
      this.roomState = -1;
      this.pendingNext = false;
      this.awaitingTurn = false;
      this.cursor = 0;
      this.sideCount = 0;
      this.scoreTotal = 0;
      // 5 is outside the seat range 0..3, so paintCards draws no seat timer.
      this.round = 5;
      this.seatIndex = 0;
      this.idleCount = 0;

      for(int index = 0; index < 4; ++index) {
         this.selections[index].clear();
         this.sideSets[index].clear();
         this.playedSets[index].clear();
         this.extraSets[index].clear();
      }

      // Each marked flag restarts as true, covering card x values 0 to 4.
      for(int index = 0; index < 5; ++index) 
         this.handRules.marked[index] = true;

      // Cells 0..3 of each row start empty and column 4 (the HIDE and SHOW buttons) starts
      // flagged.
      this.sellFlags[0][0] = false;
      this.sellSlots[0][0] = 0;
      this.sellFlags[0][1] = false;
      this.sellSlots[0][1] = 0;
      this.sellFlags[0][2] = false;
      this.sellSlots[0][2] = 0;
      this.sellFlags[0][3] = false;
      this.sellSlots[0][3] = 0;
      this.sellFlags[0][4] = true;
      this.sellSlots[0][4] = 0;
      this.sellFlags[1][0] = false;
      this.sellSlots[1][0] = 0;
      this.sellFlags[1][1] = false;
      this.sellSlots[1][1] = 0;
      this.sellFlags[1][2] = false;
      this.sellSlots[1][2] = 0;
      this.sellFlags[1][3] = false;
      this.sellSlots[1][3] = 0;
      this.sellFlags[1][4] = true;
      this.sellSlots[1][4] = 0;
      this.menuIndex = 0;
      this.showRows = true;
      this.showSidePanel = false;
      this.game.getPlayers().ready = false;
      this.onShow();
      this.tenSecondWarning = false;
      this.readyCount = 0;
      this.phase = 0;
      // rank 2 is the value that the not-yet-raised timeouts in updateAnimation check; a raise
      // hand in onSomething moves it to 3.
      if(GameScreen3.config != null) 
         GameScreen3.config.rank = 2;

      // A spectator with the results table open gets 5 seconds, everyone else 30.
      this.setCountdown(this.isSpectating && this.helpOpen?5:30);
   }

   /**
    * Rebuilds the options menu only while screen 105 is showing; with the player overlay open it
    * just asks that overlay to redraw.
    */
   public void onShow() {
      if(this.canvas.screenId != 105) 
         return;
      pendingInvite = false;
      if(!this.game.getPlayers().ready) {
         String[] items = null;
         boolean[] enabled = null;
         if(this.isSpectating) {
            // Spectators get eight items; players get nine, and the label of item 5 is chosen by
            // roomState.
            items = new String[]{"1.\u804a\u5929", "2.\u73a9\u5bb6\u4fe1\u606f", "3.\u7cfb\u7edf\u8bbe\u7f6e", "4.\u5e2e\u52a9", "5.\u5feb\u901f\u6e38\u620f", "6.\u663e\u793a\u5bfc\u822a\u680f", "7.\u79bb\u5f00\u6e38\u620f", "8.\u8fd4\u56de\u4e3b\u83dc\u5355"};
            enabled = new boolean[]{true, true, true, true, true, true, true, true};
         } else {
            items = new String[]{"1.\u804a\u5929", "2.\u73a9\u5bb6\u4fe1\u606f", "3.\u7cfb\u7edf\u8bbe\u7f6e", "4.\u5e2e\u52a9", this.roomState != -1?"5.\u53d6\u6d88\u6258\u7ba1":"5.\u6258\u7ba1", "6.\u6362\u684c", "7.\u663e\u793a\u5bfc\u822a\u680f", "8.\u79bb\u5f00\u6e38\u620f", "9.\u8fd4\u56de\u4e3b\u83dc\u5355"};
            // Item 5 (the auto toggle) needs a started game and fewer than two forced auto
            // switches, and item 6 works only before the start. Positions matter, because
            // onSomething dispatches on the selected indices 4 to 7.
            enabled = new boolean[]{true, true, true, true, this.gameStarted && this.scoreTotal < 2, !this.gameStarted, true, true, true};
         }

         AppUtils2.setMenu(items, enabled, (String[][])null, (boolean[][])null);
      } else 
         this.game.getPlayers().needRedraw = true;
      
      if(this.displayHolder.getCurrent() != this.canvas) 
         this.displayHolder.setCurrent(this.canvas);

   }

   /**
    * Paints each frame: background and grid, then either the cards or the results table, then the
    * player overlay or the soft keys, the menu bar and a loading box.
    */
   protected void drawBody(Graphics graphics) {
      graphics.setColor(1930685);
      graphics.fillRect(0, 0, 240, 320);
      this.drawGrid(graphics, 1667255);
      AppUtils2.drawAnchoredImage(spareImage, 120, (AppUtils2.screenHeight >> 1) - 30, 280, 0, 70, 95, 3, graphics);
      graphics.setFont(AppUtils2.menuFont);
      if(!this.helpOpen) 
         this.paintCards(graphics);
      else 
         this.paintInfoTable(graphics);

      // The painters can leave the clip narrowed (drawHud does), so it is reset before the overlay
      // and menu bar.
      graphics.setClip(0, 0, 240, 320);
      if(this.game.getPlayers().ready) {
         // Kicking is offered only before the game starts.
         this.game.getPlayers().setKickMode(!this.gameStarted);
         this.game.getPlayers().paint(graphics);
      } else 
         this.updateSoftKeys();

      this.drawMenuBar(graphics);
      // waitingForResult adds a prefix to the wait message while a table change is pending.
      if(GameScreen2.loading) 
         this.drawTitleBox(graphics, (this.waitingForResult?"\u6b63\u5728\u6362\u684c,":"") + "\u8bf7\u7a0d\u5019...");
      

   }

   /**
    * Draws avatars, the turn timer, the hand, played or side sets, plate buttons, the HUD, the
    * sell panel and the side panel, in that order, so later layers cover earlier ones.
    */
   private void paintCards(Graphics graphics) {
      for(int index = 0; index < this.playerTable.items.size(); ++index) {
         PlayerEntry player = (PlayerEntry)this.playerTable.items.elementAt(index);
         // Maps the player's seat to a screen seat 0..3, used to index seatXs, seatYs and the
         // sets.
         byte seat = MatchSlots.directionFor(player.seat);
         // A player rank of 5 shows the right half of autoImage, and the local seat in auto mode
         // shows the left half.
         if(player.rank == 5) 
            AppUtils2.drawAnchoredImage(autoImage, seatXs[seat], seatYs[seat], autoImage.getWidth() / 2, 0, autoImage.getWidth() / 2, autoImage.getHeight(), 0, graphics);
         else if(this.roomState != -1 && seat == 1) 
            AppUtils2.drawAnchoredImage(autoImage, seatXs[1], seatYs[1], 0, 0, autoImage.getWidth() / 2, autoImage.getHeight(), 0, graphics);
         else {
            // headsImage is a strip of square faces indexed by level; levels of 105 or more fall
            // back to cell 0.
            AppUtils2.drawAnchoredImage(headsImage, seatXs[seat], seatYs[seat], player.level < 105?player.level * GameScreen2.headsHeight:0, 0, GameScreen2.headsHeight, GameScreen2.headsHeight, 20, graphics);
            // Bit 0x80000 of flags adds an icon anchored at its bottom-right corner (40 is RIGHT |
            // BOTTOM) just past the avatar's lower right.
            if((player.flags & 524288) == 524288) 
               graphics.drawImage(sqqIcon, seatXs[seat] + GameScreen2.headsHeight + 1, seatYs[seat] + GameScreen2.headsHeight + 1, 40);

         }

         // Before the game, rank 3 draws an icon above the avatar for side seats 0 and 2, and to
         // its right for seats 1 and 3.
         if(!this.gameStarted && player.rank == 3) 
            graphics.drawImage(GameHallScreen.hdImage, seat % 2 == 0?seatXs[seat] + GameScreen2.headsHeight / 2:seatXs[seat] + GameScreen2.headsHeight + 2, seat % 2 == 0?seatYs[seat] - 2:seatYs[seat] + GameScreen2.headsHeight / 2, seat % 2 == 0?33:36);
      }

      int timerX = 0;
      int timerY = 0;
      // A round below 4 names the seat on turn; otherwise, or before the game, a non-spectator
      // sees one timer centred at the side seats' height.
      if(this.round < 4 && this.gameStarted) {
         timerX = seatXs[this.round] - 4;
         // Seat 3 is at the top, so its timer goes below the avatar; other timers go above it by
         // the timer height plus 1.
         timerY = seatYs[this.round] - (this.round == 3?-GameScreen2.headsHeight - 2:timeImage.getHeight() + 1);
         graphics.drawImage(timeImage, timerX, timerY, 0);
         AppUtils2.drawNumber(this.countdown, 2, timerX + 6, timerY + 9, (byte)0, graphics, timeNumbersImage);
      } else if(!this.isSpectating) {
         timerX = (240 - timeImage.getWidth()) / 2;
         timerY = seatYs[0] + GameScreen2.headsHeight / 2 - timeImage.getHeight() / 2;
         graphics.drawImage(timeImage, timerX, timerY, 0);
         AppUtils2.drawNumber(this.countdown, 2, timerX + 6, timerY + 9, (byte)0, graphics, timeNumbersImage);
      }

      if(this.gameStarted) {
         // Width counts at most 13 columns, because later cards wrap to the second row.
         int handWidth = this.cardWidth + (this.hand.getSize() > 13?12:this.hand.getSize() - 1) * this.cardSpacing;
         this.handStartX = (240 - handWidth) / 2;
         // Spectators draw sideCount positions taken from hand.
         int count = this.isSpectating?this.sideCount:this.hand.getSize();

         for(int cardIndex = 0; cardIndex < count; ++cardIndex) {
            // Raised cards are drawn 5 pixels higher.
            int cardY = this.hand.getCard(cardIndex).visible?this.handY - 5:this.handY;
            if(cardIndex >= 13) 
               cardY += this.rowHeight;

            // Cards 13 and up restart at the left edge, so index 15 sits in column 2 of the second
            // row.
            int cardX = (240 - handWidth) / 2 + (cardIndex > 12?cardIndex - 13:cardIndex) * this.cardSpacing;
            // The cursor highlight is two rounded frames with a small pointer triangle above the
            // card, and it is hidden while loading.
            if(!this.isSpectating && this.cursor == cardIndex && !GameScreen2.loading) {
               graphics.setColor(8934656);
               graphics.fillRoundRect(cardX - 3, cardY - 3 - 2, this.cardWidth + 6, this.cardHeight + 3 + 2, 6, 6);
               graphics.setColor(16776960);
               graphics.fillRoundRect(cardX - 2, cardY - 2 - 2, this.cardWidth + 4, this.cardHeight + 2 + 2, 6, 6);
               graphics.setColor(16759834);
               graphics.fillTriangle(cardX + 7, cardY - 2, cardX + 1, cardY - 7 - 2, cardX + 13, cardY - 7 - 2);
               graphics.setColor(8934656);
               graphics.drawLine(cardX + 7, cardY - 2, cardX + 1, cardY - 7 - 2);
               graphics.drawLine(cardX + 2, cardY - 7 - 2, cardX + 12, cardY - 7 - 2);
               graphics.drawLine(cardX + 7, cardY - 2, cardX + 13, cardY - 7 - 2);
            }

            if(this.hand.getCard(cardIndex) != null) 
               this.paintCardFace(graphics, (byte)this.hand.getCard(cardIndex).x, (byte)this.hand.getCard(cardIndex).y, cardX, cardY);
         }

         // paintSets draws nothing outside phase 2.
         if(this.showSideSets) 
            this.paintSets(graphics, this.sideSets);
         else 
            this.paintSets(graphics, this.playedSets);

         // Plate buttons are anchored at their bottom-right (40) and hidden while autoPlaying.
         // Each uses a quarter of plateImage: the top row for the right button, the bottom row for
         // the left, and the right column for the pressed look.
         if(!this.autoPlaying) {
            int plateX = 238;
            int plateY = this.buttonY - 1;
            int plateWidth = plateImage.getWidth() / 2;
            int plateHeight = plateImage.getHeight() / 2;
            if(this.buttonPressed[0]) 
               AppUtils2.drawAnchoredImage(plateImage, plateX, plateY, plateWidth, 0, plateWidth, plateHeight, 40, graphics);
            else 
               AppUtils2.drawAnchoredImage(plateImage, plateX, plateY, 0, 0, plateWidth, plateHeight, 40, graphics);

            // The second button sits 4 pixels left of the first.
            plateX = 238 - plateWidth - 4;
            if(this.buttonPressed[1]) 
               AppUtils2.drawAnchoredImage(plateImage, plateX, plateY, plateWidth, plateHeight, plateWidth, plateHeight, 40, graphics);
            else 
               AppUtils2.drawAnchoredImage(plateImage, plateX, plateY, 0, plateHeight, plateWidth, plateHeight, 40, graphics);

         }
      }

      if(this.showRows) 
         this.drawHud(graphics);

      // The sell panel is drawn only for a playing user in phase 1 while autoPlaying is set.
      if(this.gameStarted && this.phase == 1 && this.autoPlaying && !this.isSpectating) 
         this.paintSellButtons(graphics);

      if(this.gameStarted && this.showSidePanel) 
         this.paintSidePanel(graphics);

   }

   /**
    * In phase 2, draws each seat's set at its slot. It starts at seat defaultLevel - 1 (seat 3
    * when defaultLevel is 0 or less) and steps down with wrap, so defaultLevel 2 gives seats 1, 0,
    * 3, 2.
    */
   public void paintSets(Graphics graphics, CardHand[] sets) {
      if(this.phase == 2) {
         int seat = this.defaultLevel > 0?this.defaultLevel - 1:3;

         // Stops early at a null set.
         for(int step = 0; step < 4 && sets[seat] != null; ++step) {
            int x = this.slotX[seat];
            int y = this.slotY[seat];
            // A set of more than one card grows to the right, so odd seats shift left by half a
            // spacing to stay centred and seat 0 shifts by a full spacing to stay beside its
            // avatar. With slotX 105 and spacing 14, a pair at seat 1 lands at 98 and 112.
            if(sets[seat].getSize() > 1) {
               if(seat % 2 == 1) 
                  x = this.slotX[seat] - this.cardSpacing / 2;
               else if(seat == 0) 
                  x = this.slotX[seat] - this.cardSpacing;

               y = this.slotY[seat];
            }

            for(int cardIndex = 0; cardIndex < sets[seat].getSize(); ++cardIndex) 
               this.paintCardFace(graphics, (byte)sets[seat].getCard(cardIndex).x, (byte)sets[seat].getCard(cardIndex).y, x + cardIndex * this.cardSpacing, y);

            seat = seat > 0?seat - 1:3;
         }
      }

   }

   /**
    * Draws a card at (x, y). Suit 0 is a face-down back; any other suit is a white face with the
    * rank and suit glyphs in the top-left corner and again, turned half a turn, in the
    * bottom-right.
    */
   public void paintCardFace(Graphics graphics, byte suit, byte rank, int x, int y) {
      if(suit == 0) 
         AppUtils2.drawAnchoredImage(cardBackImage, x, y, 2 * this.cardWidth, 0, this.cardWidth, this.cardHeight, 20, graphics);
      else {
         // White fill inset by 1, then a border whose corners are cut and filled with single-pixel
         // dots, giving rounded corners.
         graphics.setColor(16777215);
         graphics.fillRect(x + 1, y + 1, this.cardWidth - 2, this.cardHeight - 2);
         graphics.setColor(2960685);
         graphics.drawLine(x + 2, y, x + 2 + this.cardWidth - 5, y);
         graphics.drawLine(x + 2, y + this.cardHeight - 1, x + 2 + this.cardWidth - 5, y + this.cardHeight - 1);
         graphics.drawLine(x, y + 2, x, y + 2 + this.cardHeight - 5);
         graphics.drawLine(x + this.cardWidth - 1, y + 2, x + this.cardWidth - 1, y + 2 + this.cardHeight - 5);
         graphics.drawLine(x + 1, y + 1, x + 1, y + 1);
         graphics.drawLine(x + this.cardWidth - 2, y + 1, x + this.cardWidth - 2, y + 1);
         graphics.drawLine(x + 1, y + this.cardHeight - 2, x + 1, y + this.cardHeight - 2);
         graphics.drawLine(x + this.cardWidth - 2, y + this.cardHeight - 2, x + this.cardWidth - 2, y + this.cardHeight - 2);
         graphics.setColor(suit % 2 == 1?0:16711680);
         int[] rankPixels = new int[this.cardSize[0] * this.cardSize[1]];
         int[] suitPixels = new int[this.cardSize[0] * this.cardSize[1]];

         try {
            // Rank r is glyph cell r - 1 and suit s is cell 12 + s, so rank 13 reads cell 12 and
            // suit 4 reads cell 16. A cell outside the image throws, the exception is ignored, and
            // those pixels stay zero.
            blankImage.getRGB(rankPixels, 0, this.cardSize[0], (rank - 1) * this.cardSize[0], 0, this.cardSize[0], this.cardSize[1]);
            blankImage.getRGB(suitPixels, 0, this.cardSize[0], (12 + suit) * this.cardSize[0], 0, this.cardSize[0], this.cardSize[1]);
         } catch(Exception ignored) {
            ;
         }

         // red suits: recolour the black glyph pixels
         for(int index = 0; index < rankPixels.length; ++index) {
            if(suit % 2 == 0) {
               if(rankPixels[index] == -16777216) 
                  rankPixels[index] = -65536;

               if(suitPixels[index] == -16777216) 
                  suitPixels[index] = -65536;
            }
         }

         // processAlpha false draws every pixel opaque, so each glyph's cell background is drawn
         // too.
         graphics.drawRGB(rankPixels, 0, this.cardSize[0], x + 3, y + 3, this.cardSize[0], this.cardSize[1], false);
         // The suit glyph goes one pixel below the rank glyph.
         graphics.drawRGB(suitPixels, 0, this.cardSize[0], x + 3, y + 4 + this.cardSize[1], this.cardSize[0], this.cardSize[1], false);

         // reverse the pixel order to draw the glyphs rotated in the opposite corner
         int index;
         int swap;
         // Reversing a whole row-major cell moves pixel (c, r) to (w - 1 - c, h - 1 - r), which is
         // a 180-degree rotation.
         for(index = 0; index < rankPixels.length / 2; ++index) {
            swap = rankPixels[index];
            rankPixels[index] = rankPixels[rankPixels.length - 1 - index];
            rankPixels[rankPixels.length - 1 - index] = swap;
            swap = suitPixels[index];
            suitPixels[index] = suitPixels[suitPixels.length - 1 - index];
            suitPixels[suitPixels.length - 1 - index] = swap;
         }

         // In the turned corner the rank sits at the bottom and the suit above it, mirroring the
         // top-left layout.
         int cornerX = x + this.cardWidth - 3 - this.cardSize[0];
         int cornerY = y + this.cardHeight - 3 - this.cardSize[1];
         graphics.drawRGB(rankPixels, 0, this.cardSize[0], cornerX, cornerY, this.cardSize[0], this.cardSize[1], false);
         cornerY = y + this.cardHeight - 4 - 2 * this.cardSize[1];
         graphics.drawRGB(suitPixels, 0, this.cardSize[0], cornerX, cornerY, this.cardSize[0], this.cardSize[1], false);
      }

   }

   /**
    * Draws only a recoloured suit glyph: opaque black pixels take the suit colour (red for even
    * suits, black for odd) and every other pixel becomes 0, which drawRGB with processAlpha true
    * treats as fully transparent.
    */
   public void paintSmallCard(Graphics graphics, byte suit, int x, int y) {
      int[] pixels = new int[this.cardSize[0] * this.cardSize[1]];

      try {
         // A failed read leaves every pixel 0, so nothing visible is drawn.
         blankImage.getRGB(pixels, 0, this.cardSize[0], (12 + suit) * this.cardSize[0], 0, this.cardSize[0], this.cardSize[1]);
      } catch(Exception ignored) {
         ;
      }

      int color = suit % 2 == 0?-65536:-16777216;

      for(int index = 0; index < pixels.length; ++index) 
         pixels[index] = pixels[index] == -16777216?color:0;

      graphics.drawRGB(pixels, 0, this.cardSize[0], x, y, this.cardSize[0], this.cardSize[1], true);
   }

   /**
    * Draws two rows of five cells from sellImage, whose three bands are each one button high: band
    * 0 for a slot with an unraised card and for the buttons, band 1 for a raised card, and band 2
    * for the row background.
    */
   public void paintSellButtons(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      if(sellImage != null) {
         int buttonHeight = sellImage.getHeight() / 3;
         int x = this.sellX;
         int y = this.sellY;

         for(int row = 0; row < 2; ++row) {
            graphics.setClip(x, y, sellImage.getWidth() - 56, buttonHeight);
            graphics.drawImage(sellImage, x, y - buttonHeight * 2, 20);

            for(int column = 0; column < 5; ++column) {
               int width = 24;
               if(column == 4) 
                  width = 28;

               // Each cell draws the image at sellX rather than x, so the clip reveals the image
               // column lying under that cell.
               graphics.setClip(x, y, width, buttonHeight);
               // A slot shows the raised art only when the hand card it points at is raised. Row
               // 1's button is drawn 28 pixels further left, so its clip shows the next 28-pixel
               // column of the image and gives each row a different button.
               if(column < 4 && this.sellFlags[row][column] && this.hand.getCard(this.sellSlots[row][column]) != null && this.hand.getCard(this.sellSlots[row][column]).visible) 
                  graphics.drawImage(sellImage, this.sellX, y - buttonHeight, 20);
               else if(column < 4 && this.sellFlags[row][column]) 
                  graphics.drawImage(sellImage, this.sellX, y, 20);
               else if(column == 4) 
                  graphics.drawImage(sellImage, this.sellX - (row == 1?28:0), y, 20);

               // The highlight index counts row * 5 + column, so row 1, column 2 is 7.
               if(this.menuIndex == row * 5 + column) {
                  graphics.setClip(x, y, width, buttonHeight);
                  graphics.setColor(16511003);
                  graphics.drawRect(x + 1, y + 1, width - 2, buttonHeight - 2);
               }

               x += 24;
            }

            y += buttonHeight;
            x = this.sellX;
         }

         graphics.setClip(0, 0, 240, 320);
      }
   }

   /**
    * Draws the framed results table: nine lines of font height, with four entries of two lines
    * each.
    */
   public void paintInfoTable(Graphics graphics) {
      int left = 4;
      int outerTop = 2;
      int width = 240 - 2 * left;
      int height = AppUtils2.screenHeight - 2 * outerTop;
      int fontHeight = AppUtils2.menuFont.getHeight();
      int padding = 5;
      int top = 4;
      height = AppUtils2.screenHeight - 2 * top;
      byte lineCount = 9;
      graphics.setColor(8636922);
      graphics.drawRect(left, top, width, height);
      graphics.drawRect(left + 2, top + 2, width - 4, height - 4);

      int index;
      for(index = 1; index < lineCount; ++index) 
         graphics.drawLine(left + 3, top + 3 + fontHeight * index, left + width - 3, top + 3 + fontHeight * index);

      for(index = 0; index < 4; ++index) {
         graphics.setColor(16368526);
         graphics.drawString(this.infoRows[index][0], left + 4, top + 4 + fontHeight * (2 * index + 1), 0);
         graphics.drawString(this.infoRows[index][2], left + width - 2, top + 4 + fontHeight * (2 * index + 1), 24);
         graphics.setColor(16777215);
         graphics.drawString(this.infoRows[index][1], left + 4, top + 4 + fontHeight * (2 * index), 0);
         graphics.setColor(8636922);
         graphics.drawLine(120, top + 3 + fontHeight * (2 * index + 1), 120, top + 3 + fontHeight * (2 * index + 2));
      }

   }

   /**
    * Draws a 2 by 2 box below the hand, one cell per seat, each holding the seat's arrow icon and
    * the suit glyphs of that seat's selections.
    */
   public void drawHud(Graphics graphics) {
      graphics.setClip(this.buttonX - 1, this.buttonY - 1, 238, this.arrowHeight * 2 + 6);
      graphics.setColor(7977195);
      graphics.fillRect(this.buttonX, this.buttonY, 236, this.arrowHeight * 2 + 4);
      graphics.setColor(0);
      graphics.drawRect(this.buttonX, this.buttonY, 236, this.arrowHeight * 2 + 4);
      graphics.setColor(0);
      // The middle horizontal and vertical lines split the four cells; the other two vertical
      // lines close off the arrow icons.
      graphics.drawLine(this.buttonX, this.buttonY + this.arrowHeight + 2, 238, this.buttonY + this.arrowHeight + 2);
      graphics.drawLine(120, this.buttonY, 120, this.buttonY + this.arrowHeight * 2 + 4);
      graphics.drawLine(this.buttonX + arrowImage.getWidth() / 4 + 1, this.buttonY, this.buttonX + arrowImage.getWidth() / 4 + 1, this.buttonY + this.arrowHeight * 2 + 4);
      graphics.drawLine(120 + arrowImage.getWidth() / 4 + 1, this.buttonY, 120 + arrowImage.getWidth() / 4 + 1, this.buttonY + this.arrowHeight * 2 + 4);
      int cardX = 0;
      int cellX = 0;
      int seat = 0;
      int cellY = 0;

      for(seat = 0; seat < 4; ++seat) {
         // Seats 0 and 1 fill the top row and seats 2 and 3 the bottom; even seats go on the left.
         cellY = seat / 2 == 0?this.buttonY + 2:this.buttonY + this.arrowHeight + 4;
         cellX = seat % 2 == 0?this.buttonX + 1:121;
         graphics.setClip(cellX, cellY, arrowImage.getWidth() / 4, this.arrowHeight);
         // arrowImage holds four icons side by side, and shifting by seat times a quarter width
         // shows that seat's icon through the clip.
         graphics.drawImage(arrowImage, cellX - arrowImage.getWidth() / 4 * seat, cellY, 20);
         cardX = cellX + (arrowImage.getWidth() / 4 + 1);
         // Glyphs are clipped to the full width and one card height from the box top.
         graphics.setClip(0, this.buttonY, 240, this.cardHeight);
         // Shown cards are not drawn while autoPlaying is set.
         if(!this.autoPlaying) 
            for(int cardIndex = 0; cardIndex < this.selections[seat].getSize(); ++cardIndex) {
               this.paintSmallCard(graphics, (byte)this.selections[seat].getCard(cardIndex).x, cardX, cellY);
               cardX += this.cardSize[0] + 1;
            }
      }

   }

   /**
    * Draws a full-width panel at the screen bottom with one block per seat (two text lines plus 3
    * pixels). Each block lists the seat's extraSets cards as rank text and a suit glyph in the
    * suit's colour, with the seat's arrow icon on the left.
    */
   public void paintSidePanel(Graphics graphics) {
      graphics.setClip(this.panelX - 1, this.panelY - 1, 238, AppUtils2.screenHeight - this.panelY + 2);
      graphics.setColor(7977195);
      graphics.fillRect(this.panelX, this.panelY, 236, AppUtils2.screenHeight - this.panelY);
      graphics.setColor(0);
      graphics.drawRect(this.panelX, this.panelY, 236, AppUtils2.screenHeight - this.panelY);
      graphics.drawLine(arrowImage.getWidth() / 4 + this.panelX + 1, this.panelY, arrowImage.getWidth() / 4 + this.panelX + 1, AppUtils2.screenHeight - 1);

      for(int seat = 0; seat < 4; ++seat) {
         int rowX = this.panelX;
         int rowY = this.panelY + seat * (2 * this.lineHeight + 3);
         graphics.setColor(0);
         graphics.drawLine(rowX, rowY, 238, rowY);
         int textX = arrowImage.getWidth() / 4 + this.panelX + 2;
         graphics.drawLine(textX, rowY + this.lineHeight + 1, 238, rowY + this.lineHeight + 1);
         int usedWidth = 0;

         for(int cardIndex = 0; cardIndex < this.extraSets[seat].getSize(); ++cardIndex) {
            // Suits are shifted down by one for colorForSuit and back up for paintSmallCard, so
            // card x 2 gives colour index 1 (red) and glyph cell 14.
            int suit = this.extraSets[seat].getCard(cardIndex).x - 1;
            int rank = this.extraSets[seat].getCard(cardIndex).y;
            graphics.setColor(this.colorForSuit(suit));
            String label;
            // a pair of identical cards is written as the rank twice
            if(cardIndex + 1 < this.extraSets[seat].getSize() && suit + 1 == this.extraSets[seat].getCard(cardIndex + 1).x && rank == this.extraSets[seat].getCard(cardIndex + 1).y) {
               label = this.rankLabel(rank) + this.rankLabel(rank);
               usedWidth += AppUtils2.menuFont.stringWidth(label);
               graphics.setClip(0, 0, 240, 320);
               // When the running width passes 233 minus the icon width, text restarts at the left
               // of the next line, lineHeight + 2 lower.
               if(usedWidth > 233 - arrowImage.getWidth() / 4) {
                  usedWidth = 0;
                  textX = arrowImage.getWidth() / 4 + this.panelX + 2;
                  rowY += this.lineHeight + 2;
               }

               graphics.drawString(label, textX, rowY, 20);
               textX += AppUtils2.menuFont.stringWidth(label);
               ++cardIndex;
            } else {
               label = this.rankLabel(rank);
               // A single card also counts its glyph width.
               usedWidth += AppUtils2.menuFont.stringWidth(label) + this.cardSize[0];
               if(usedWidth > 233 - arrowImage.getWidth() / 4) {
                  usedWidth = 0;
                  textX = arrowImage.getWidth() / 4 + this.panelX + 2;
                  rowY += this.lineHeight + 2;
               }

               // The clip is narrowed to the label and then widened again before the glyph is
               // drawn.
               graphics.setClip(textX, rowY, AppUtils2.menuFont.stringWidth(label), this.lineHeight);
               graphics.drawString(label, textX, rowY, 20);
               textX += AppUtils2.menuFont.stringWidth(label);
               graphics.setClip(0, this.panelY, 240, 320);
               this.paintSmallCard(graphics, (byte)(suit + 1), textX, rowY + 2);
               textX += this.cardSize[0] + 1;
            }
         }

         rowX = this.panelX + 1;
         // Centres the arrow icon vertically within the seat's block.
         rowY = this.panelY + seat * (2 * this.lineHeight + 3) + (this.lineHeight * 2 + 2 - this.arrowHeight) / 2;
         graphics.setClip(rowX, rowY, arrowImage.getWidth() / 4, arrowImage.getHeight());
         graphics.drawImage(arrowImage, rowX - seat * arrowImage.getWidth() / 4, rowY, 20);
         graphics.setClip(0, 0, 240, 320);
      }

   }

   /**
    * Routes keys, and does nothing while loading. The player overlay takes the four directions and
    * swallows the rest; in a game '9', '#' and '7' switch modes, and in manual mode the direction
    * and select keys go to the sell panel or the hand according to phase. FIRE can finally stand
    * in for the right soft key.
    */
   protected void handleKey(int action, int keyCode) {
      if(!loading) {
         if(this.game.getPlayers().ready) {
            // These are the MIDP game actions 1 UP, 6 DOWN, 2 LEFT and 5 RIGHT (8 is FIRE); after
            // the overlay takes them they still fall through to the checks below.
            if(action == 1 || action == 6 || action == 2 || action == 5) 
               this.game.getPlayers().onKey(action);
            else 
               return;
         }

         if(this.gameStarted) {
            // For players, '9' toggles auto mode; spectators skip that and reach the '#' and '7'
            // checks.
            if(keyCode != '9' || this.isSpectating) {
               // '#' swaps played and side sets only when seat 0 has side cards; either view hides
               // itself after two ticks of updateAnimation.
               if(keyCode == '#' && this.sideSets != null && this.sideSets[0] != null && this.sideSets[0].getSize() > 0) {
                  this.showSideSets = !this.showSideSets;
                  this.showSidePanel = false;
                  this.toggleTimer = 2;
               } else if(keyCode == '7') {
                  this.showSideSets = false;
                  this.toggleTimer = 2;
                  this.showSidePanel = !this.showSidePanel;
               }
            } else 
               this.toggleAuto();

            if(this.roomState == -1) {
               // Left and right set the canvas repeatCount to 1.
               if(action == 2 || action == 5) 
                  this.canvas.repeatCount = 1;

               if(this.phase == 1) 
                  this.navigateSlots(action, keyCode);
               else if(this.phase == 2) 
                  this.navigateHand(action, keyCode);
            }
         }

         // FIRE acts as the right soft key only for raise hand or continue; for spectators, any
         // other key except '*' returns without a repaint.
         if(action == 8 && rightSoftLabel != null && (rightSoftLabel.equals(AppUtils2.labelRaiseHand) || rightSoftLabel.equals(AppUtils2.labelContinue))) 
            this.onSomething(rightSoftLabel);
         else if(keyCode != '*' && this.isSpectating) 
            return;
         
         this.canvas.repaint();
      }
   }

   /**
    * Flips between manual (roomState -1) and auto (1). Once scoreTotal reaches 2 forced switches,
    * it sets roomState 0 and warns instead, so auto mode cannot be cancelled.
    */
   private void toggleAuto() {
      if(this.roomState != -1) 
         this.roomState = -1;
      else 
         this.roomState = 1;
      if(this.scoreTotal >= 2) {
         this.roomState = 0;
         this.showTrusteeWarning();
      } else {
         // Otherwise it shows a toast, resets the idle count and rebuilds the menu, so the label
         // of item 5 follows the new state.
         this.showToast(this.roomState != -1?"\u6e38\u620f\u6258\u7ba1\u4e2d!":"\u6258\u7ba1\u53d6\u6d88");
         this.idleCount = 0;
         this.onShow();
      }
   }

   private void navigateSlots(int action, int keyCode) {
      // LEFT or '4' steps back with wrap from 0 to 9, and RIGHT or '6' steps forward from 9 to 0;
      // UP, DOWN, '2' or '8' switch rows with (i + 5) % 10, so 3 goes to 8 and 8 back to 3.
      if(action != 2 && keyCode != '4') {
         if(action != 5 && keyCode != '6') {
            if(action != 6 && action != 1 && keyCode != '2' && keyCode != '8') {
               if(action == 8 || keyCode == '5') {
                  int slot = this.sellSlots[this.menuIndex / 5][this.menuIndex % 5];
                  if(this.menuIndex == 4) 
                     this.onSomething(HIDE_LABEL);
                  else if(this.menuIndex == 9) {
                     // SHOW needs at least one chosen card; otherwise a prompt panel is queued.
                     if(this.selections[1].getSize() > 0) 
                        this.onSomething(SHOW_LABEL);
                     else 
                        AppUtils2.enqueueScreen(new SidePanel((byte)1, "\u63d0\u793a", "\u8bf7\u9009\u62e9\u724c", null, AppUtils2.labelOk, 6000, -7));

                  } else if(this.sellFlags[this.menuIndex / 5][this.menuIndex % 5]) {
                     // A flagged slot toggles its hand card's raised state and keeps selections[1]
                     // in step with it.
                     this.hand.getCard(slot).visible = !this.hand.getCard(slot).visible;
                     if(this.hand.getCard(slot).visible) 
                        this.selections[1].addCard(this.hand.getCard(slot));
                     else 
                        this.selections[1].removeCard(this.hand.getCard(slot));
                  }
               }
            } else 
               this.menuIndex = (this.menuIndex + 5) % 10;
         } else 
            this.menuIndex = this.menuIndex >= 9?0:this.menuIndex + 1;
      } else 
         this.menuIndex = this.menuIndex <= 0?9:this.menuIndex - 1;

   }

   private void navigateHand(int action, int keyCode) {
      // LEFT and RIGHT wrap over the whole hand, so LEFT from 0 goes to the last card.
      if(action != 2 && keyCode != '4') {
         if(action != 5 && keyCode != '6') {
            if(action != 1 && action != 6 && keyCode != '2' && keyCode != '8') {
               if((action == 8 || keyCode == '5') && this.hand.getCard(this.cursor) != null) {
                  this.hand.getCard(this.cursor).visible = !this.hand.getCard(this.cursor).visible;
                  if(this.hand.getCard(this.cursor).visible) 
                     this.pendingSet.addCard(this.hand.getCard(this.cursor));
                  else 
                     this.pendingSet.removeCard(this.hand.getCard(this.cursor));
               }
            } else if(this.hand.getSize() > 13) {
               // switch between the two rows of thirteen cards
               this.cursor = this.cursor % 13 + 13 * (this.cursor / 13 - 1 > 0?this.cursor / 13 - 1:1 - this.cursor / 13);
               // The row r = cursor / 13 maps 0 to 1 and 1 to 0 (r - 1 beyond that) while the
               // column is kept, so 3 becomes 16. A shorter second row needs this clamp: with 20
               // cards, cursor 10 becomes 23 and is clamped to 19.
               if(this.cursor > this.hand.getSize() - 1) 
                  this.cursor = this.hand.getSize() - 1;
            }
         } else 
            this.cursor = this.cursor < this.hand.getSize() - 1?this.cursor + 1:0;
      } else 
         this.cursor = this.cursor > 0?this.cursor - 1:this.hand.getSize() - 1;

   }

   /**
    * Handles soft-key and menu commands by comparing labels. While loading only cancel has any
    * effect, and each path that does not return early ends with a repaint.
    */
   public void onSomething(String command) {
      if(loading) {
         if(command.equals(AppUtils2.labelCancel)) {
            loading = false;
            waitingForResult = false;
         }

         return;
      } else {
         if(menuActive && command.equals(AppUtils2.labelSelect)) {
            if(!super.handleMenuCommand(command)) {
               // Only indices 4 to 7 are handled here, and their meaning differs between the
               // spectator and player menus built in onShow.
               switch(AppUtils2.getSelection()[0]) {
               case 4:
                  if(this.isSpectating) {
                     this.exitReason = 5;
                     this.forceQuit(false);
                     return;
                  }

                  this.toggleAuto();
                  break;
               case 5:
                  if(this.isSpectating) 
                     break;
                  
                  this.enterGame((byte)4);
                  break;
               case 6:
                  if(this.isSpectating) {
                     this.exitReason = 4;
                     this.forceQuit(false);
                     return;
                  }
                  break;
               case 7:
                  if(this.isSpectating) {
                     this.game.getDialog().setScreen((byte)3, 0);
                     this.canvas.showScreen((byte)108, false);
                  } else if(this.gameStarted) {
                     // Quitting a started game first asks for confirmation; onMessageButton acts
                     // on pendingOp 1.
                     this.pendingOp = 1;
                     AppUtils2.enqueueScreen(new SidePanel((byte)2, "\u63d0\u793a", "\u6e38\u620f\u5df2\u5f00\u59cb,\n\u5f3a\u9000\u4f1a\u52a0\u500d\u6263\u5206!\n\u786e\u5b9a\u9000\u51fa\u5417?", AppUtils2.labelYes, AppUtils2.labelNo, 6000, -7));
                  } else {
                     this.exitReason = 0;
                     this.resetGameState();
                     this.readyCount = 0;
                     this.tenSecondWarning = false;
                  }
               }
            }
         } else if(this.gameStarted && this.round == 1 && command.equals(PLAY_LABEL)) {
            // Play is accepted only on the local turn (round 1), and the set is rebuilt from the
            // raised cards, so cards raised by tap and by key both count.
            this.pendingSet.clear();

            for(int index = 0; index < this.hand.getSize(); ++index) 
               if(this.hand.getCard(index).visible) 
                  this.pendingSet.addCard(this.hand.getCard(index));

            // Checked against the set being followed, the hand and the local shown cards; on
            // success the cards leave the hand and are encoded at one byte each for sendPlay.
            if(this.handRules.isValidMove(this.pendingSet, this.playedSets[this.seatIndex], this.hand, this.selections[1])) {
               this.hand.removeCards(this.pendingSet);
               this.hand.sortCards();
               this.clearSelections();
               this.playedSets[1].clear();
               this.playedSets[1].addCards(this.pendingSet);
               int count = this.pendingSet.getSize();
               byte[] encoded = new byte[count];

               for(byte index = 0; index < count; ++index) 
                  encoded[index] = CardHand.encodeCard(this.pendingSet.getCard(index));

               this.connection.sendPlay(encoded, GameScreen3.lastCol);
               this.cursor = 0;
               this.awaitingTurn = false;
               this.idleCount = 0;
               // awaitingTurn is already false, so the zero countdown does not trigger playTurn in
               // updateAnimation.
               this.setCountdown(0);
            } else 
               AppUtils2.enqueueScreen(new SidePanel((byte)1, "\u63d0\u793a", "\u9009\u62e9\u724c\u6709\u8bef", AppUtils2.labelOk, null, 6000, -6));
         } else if(this.game.getPlayers().ready && command.equals(AppUtils2.labelBack)) {
            // Closing the overlay rebuilds the menu, and System.gc() asks the runtime to reclaim
            // memory.
            this.game.getPlayers().ready = false;
            this.onShow();
            System.gc();
         } else if(this.helpOpen && command.equals(AppUtils2.labelContinue)) {
            loading = false;
            this.helpOpen = false;
            if(this.isSpectating) 
               this.setCountdown(0);
         } else if(command.equals(SHOW_LABEL)) {
            // Sends the local shown cards, encoded at one byte each, and closes the panel.
            int count = this.selections[1].getSize();
            byte[] encoded = new byte[count];

            for(byte index = 0; index < count; ++index) 
               encoded[index] = CardHand.encodeCard(this.selections[1].getCard(index));

            this.connection.sendSelection(encoded, GameScreen3.lastCol);
            this.autoPlaying = false;
            this.clearSelections();
         } else if(command.equals(HIDE_LABEL)) {
            // The index steps back after each removal, so the loop empties selections[1] and the
            // selection sent below has no cards.
            for(int index = 0; index < this.selections[1].getSize(); ++index) 
               this.selections[1].removeCardAt(index--);

            this.setCountdown(0);
            this.autoPlaying = false;
            this.clearSelections();
            int count = this.selections[1].getSize();
            byte[] encoded = new byte[count];

            for(byte index = 0; index < count; ++index) 
               encoded[index] = CardHand.encodeCard(this.selections[1].getCard(index));

            this.connection.sendSelection(encoded, GameScreen3.lastCol);
         } else if(command.equals(AppUtils2.labelRaiseHand)) {
            // Moves config.rank to 3, which hides the raise-hand key and stops the not-raised
            // timeouts in updateAnimation.
            this.connection.raiseHand();
            GameScreen3.config.rank = 3;
            this.setCountdown(0);
            if(!this.game.getPlayers().isFlagged()) 
               this.showToast("\u60a8\u4e0d\u662f\u8d85\u7ea7\u73a9\u5bb6,\u4e0d\u80fd\u8e22\u4eba. \u60a8\u53ef\u4ee5\u53d1\u77ed\u4fe1\"QQY\"\u523010660000000\u6839\u636e\u63d0\u793a\u5f00\u901a\u8d85\u7ea7\u73a9\u5bb6\u529f\u80fd.");
             else 
               this.showToast("\u60a8\u662f\u8d85\u7ea7\u73a9\u5bb6,\u53ef\u4ee5\u8e22\u6389\u90a3\u4e9b\u957f\u65f6\u95f4\u4e0d\u5f00\u59cb\u6e38\u620f\u7684\u5bb6\u4f19!");
         } else if(command.equals(AppUtils2.labelBack) && this.isSpectating) {
            this.exitReason = 4;
            this.forceQuit(false);
            this.helpOpen = false;
         }

         this.canvas.repaint();
      }
   }

   /**
    * Colour for a suit index as shifted by paintSidePanel: 1 is red (0xFF0000), 2 brown
    * (0x663300), 3 orange (0xFF9933), and anything else black.
    */
   public int colorForSuit(int suit) {
      int color;
      switch(suit) {
      case 1:
         color = 16711680;
         break;
      case 2:
         color = 6697728;
         break;
      case 3:
         color = 16750899;
         break;
      default:
         color = 0;
      }

      return color;
   }

   /**
    * Letters for ranks 1, 11, 12 and 13; other ranks are written as numbers, so 10 gives "10".
    */
   public String rankLabel(int rank) {
      String label;
      switch(rank) {
      case 1:
         label = "A";
         break;
      case 11:
         label = "J";
         break;
      case 12:
         label = "Q";
         break;
      case 13:
         label = "K";
         break;
      default:
         label = String.valueOf(rank);
      }

      return label;
   }

   /**
    * On press, only marks a plate button as pressed for its drawn look; the action happens in
    * onTouchTap. The right box spans x from 238 - plateWidth to 238, the left one lies 4 pixels
    * further left, and both are plateHeight tall and end at buttonY - 2.
    */
   protected void onTouchAction(int x, int y) {
      if(!loading) {
         if(this.game.getPlayers().ready) 
            this.game.getPlayers().onDrag(x, y);
         else if(this.gameStarted && !this.autoPlaying) {
            int right = 238;
            int bottom = this.buttonY - 2;
            int plateWidth = plateImage.getWidth() / 2;
            int plateHeight = plateImage.getHeight() / 2;
            if(y <= bottom && y >= bottom - plateHeight && x <= right && x >= right - plateWidth) 
               this.buttonPressed[0] = true;
            else if(y <= bottom && y >= bottom - plateHeight && x <= right - plateWidth - 4 && x >= right - 2 * plateWidth - 4) 
               this.buttonPressed[1] = true;
         }

      }
   }

   /**
    * A tap goes to the overlay if it is open. Otherwise, in a started game, it goes to the sell
    * panel while autoPlaying, or else to the plate buttons and the hand.
    */
   protected void onTouchTap(int x, int y) {
      if(this.game.getPlayers().ready) {
         this.game.getPlayers().onPress(x, y);
      } else if(!loading && this.gameStarted) {
         if(!this.isSpectating && this.autoPlaying) {
            // A hit cell is handled as a FIRE press on that cell; a miss gives -1 and does nothing
            // further.
            this.menuIndex = this.hitSellButton(x, y);
            if(this.menuIndex >= 0 && this.menuIndex < 10) 
               this.navigateSlots(8, 0);
         } else {
            int right = 238;
            int bottom = this.buttonY - 2;
            int plateWidth = plateImage.getWidth() / 2;
            int plateHeight = plateImage.getHeight() / 2;
            // The right plate shows the side sets and the left plate the side panel, each for two
            // ticks.
            if(y <= bottom && y >= bottom - plateHeight && x <= right && x >= right - plateWidth) {
               this.buttonPressed[0] = false;
               this.buttonPressed[1] = false;
               this.showSideSets = true;
               this.showSidePanel = false;
               this.toggleTimer = 2;
            } else if(y <= bottom && y >= bottom - plateHeight && x <= right - plateWidth - 4 && x >= right - 2 * plateWidth - 4) {
               this.buttonPressed[1] = false;
               this.buttonPressed[0] = false;
               this.showSideSets = false;
               this.showSidePanel = true;
               this.toggleTimer = 2;
            } else if(!this.isSpectating && x >= this.handStartX && x < 240 - this.handStartX && y >= this.handY && y <= this.handY + this.cardHeight + 24 && this.hand.getSize() > 0) {
               this.cursor = this.hitHandCard(x, y);
               // hitHandCard returns the hand size on a miss, which fails this check.
               if(this.cursor < this.hand.getSize() && this.cursor >= 0) 
                  this.hand.getCard(this.cursor).visible = !this.hand.getCard(this.cursor).visible;
            }
         }

      }
   }

   /**
    * Uses the geometry of paintSellButtons: cells 24 wide (the button 28) and one button height
    * tall; returns row * 5 + column, or -1.
    */
   private int hitSellButton(int x, int y) {
      int result = -1;
      int buttonHeight = sellImage.getHeight() / 3;
      int buttonX = this.sellX;
      int buttonY = this.sellY;

      for(int row = 0; row < 2; ++row) {
         for(int column = 0; column < 5; ++column) {
            int width = 24;
            if(column == 4) 
               width = 28;

            if(x >= buttonX && x < buttonX + width && y >= buttonY && y < buttonY + buttonHeight) 
               return row * 5 + column;

            buttonX += 24;
         }

         buttonY += buttonHeight;
         buttonX = this.sellX;
      }

      return result;
   }

   /**
    * Finds the card under a tap by testing each card's visible part in order, and returns the hand
    * size if none matches.
    */
   private int hitHandCard(int x, int y) {
      int cardIndex = -1;
      int cardX = 0;

      int cardY;
      int hitWidth;
      int hitHeight;
      for(cardIndex = 0; cardIndex < this.hand.getSize(); ++cardIndex) {
         cardX = cardIndex % 13 == 0?this.handStartX:cardX + this.cardSpacing;
         cardY = cardIndex / 13 == 0?this.handY:this.handY + this.rowHeight;
         // Overlapped cards expose only cardSpacing; index 12 and the last card show their full
         // width.
         hitWidth = cardIndex != 12 && cardIndex != this.hand.getSize() - 1?this.cardSpacing:this.cardWidth;
         // A first-row card shows only the 24 pixels above the second row; second-row boxes are 24
         // + cardHeight tall.
         hitHeight = cardIndex / 13 == 0?24:24 + this.cardHeight;
         // First-row cards with no second-row card over them get full height. With 20 cards, width
         // 30 and spacing 14, (30 - 14) / 14 = 1 and 26 - 20 - 1 = 5, so 13 - i < 5 holds for i
         // from 9 to 12.
         if(this.hand.getSize() <= 13) 
            hitHeight = this.cardHeight;
         else if(13 - cardIndex < 26 - this.hand.getSize() - (this.cardWidth - this.cardSpacing) / this.cardSpacing) 
            hitHeight = this.cardHeight;

         if(x >= cardX && x < cardX + hitWidth && y >= cardY && y < cardY + hitHeight) 
            break;
      }

      return cardIndex;
   }

   /**
    * Sets the soft-key labels for the current state; the left key is the menu unless the results
    * table is open.
    */
   private void updateSoftKeys() {
      rightSoftLabel = null;
      leftSoftLabel = AppUtils2.labelMenu;
      if(this.isSpectating) {
         if(this.helpOpen) {
            leftSoftLabel = null;
            rightSoftLabel = AppUtils2.labelContinue;
         } else  
            rightSoftLabel = AppUtils2.labelBack;

      } else {
         if(this.gameStarted) {
            // PLAY appears only on the local turn, in manual mode and outside phase 1.
            if(this.phase != 1 && this.round == 1 && this.roomState == -1 && this.awaitingTurn) 
               rightSoftLabel = PLAY_LABEL;
         } else if(this.helpOpen) {
            leftSoftLabel = null;
            rightSoftLabel = AppUtils2.labelContinue;
         } else if(GameScreen3.config.rank == 3 || GameScreen3.config.rank == 4) 
            ;
         else 
            rightSoftLabel = AppUtils2.labelRaiseHand;

         if(GameScreen2.loading) 
            rightSoftLabel = null;
      }

   }

   /**
    * Answers kind-2 confirm panels: button -6 confirms the pending operation (1 resets the game, 3
    * schedules task 3), and pendingOp is cleared whatever the answer.
    */
   public void onMessageButton(SidePanel panel, int button) {
      if(panel.kind == 2) {
         if(this.pendingOp == 1 && button == -6) 
            this.resetGameState();
         else if(this.pendingOp == 3 && button == -6) 
            AppUtils2.scheduleTask((byte)3);

         this.pendingOp = 0;
      }

   }

   /**
    * Picks and sends a play for the local seat. It leads the first card not shown in a marked
    * suit, or follows the set in playedSets[seatIndex], preferring the led suit and pairs for a
    * paired lead. It then updates the hand and playedSets[1] as a manual play would.
    */
   private void playTurn() {
      if(this.gameStarted && this.phase == 2 && this.awaitingTurn) {
         CardHand unmarked = new CardHand();
         this.pendingSet.clear();
         // unmarked is the hand minus the shown cards whose suit is marked in handRules.
         unmarked.addCards(this.hand);

         for(int index = 0; index < this.selections[1].getSize(); ++index) 
            if(this.handRules.marked[this.selections[1].getCard(index).x]) 
               unmarked.removeCard(this.selections[1].getCard(index));

         // Under strictRules it plays one fixed card, suit 3 and rank 2.
         if(this.handRules.strictRules) {
            Point2 card = new Point2();
            card.x = 3;
            card.y = 2;
            this.pendingSet.addCard(card);
         } else if(this.seatIndex == this.round) {
            if(unmarked.getSize() > 0) 
               this.pendingSet.addCard(unmarked.getCard(0));
             else 
               this.pendingSet.addCard(this.hand.getCard(0));

         } else {
            CardHand lead = new CardHand();
            CardHand sameSuit = new CardHand();
            lead.addCards(this.playedSets[this.seatIndex]);
            // Only leads of one or two cards are followed; anything else sends nothing.
            if(lead.getSize() < 1 || lead.getSize() > 2) 
               return;

            if(lead.getSize() != 1) {
               sameSuit.clear();

               for(int index = 0; index < this.hand.getSize(); ++index) 
                  if(this.hand.getCard(index).x == lead.getCard(0).x) 
                     sameSuit.addCard(this.hand.getCard(index));

               // Shown cards of the led suit count only when that suit is marked.
               CardHand shownSameSuit = new CardHand();
               if(this.handRules.marked[lead.getCard(0).x]) 
                  for(int index = 0; index < this.selections[1].getSize(); ++index) 
                     if(this.selections[1].getCard(index).x == lead.getCard(0).x) 
                        shownSameSuit.addCard(this.selections[1].getCard(index));

               CardHand pair = new CardHand();

               // look for a pair in the led suit, skipping the shown card's rank
               for(int rank = 1; rank < 14; ++rank) {
                  // Pairs are tried from rank 1 upward; the same card added twice forms the
                  // two-card pair tested with isSubsetOf.
                  if(shownSameSuit.getSize() <= 0 || shownSameSuit.getCard(0).y != rank) {
                     pair.clear();
                     Point2 card = new Point2();
                     card.x = lead.getCard(0).x;
                     card.y = rank;
                     pair.addCard(card);
                     pair.addCard(card);
                     if(pair.isSubsetOf(sameSuit)) {
                        this.pendingSet.addCards(pair);
                        break;
                     }
                  }
               }

               // Failing a pair, it plays the two shown cards of the suit if there are exactly
               // two.
               if(this.pendingSet.getSize() == 0 && shownSameSuit.getSize() == 2) 
                  this.pendingSet.addCards(shownSameSuit);

               // Fallbacks depend on the number of led-suit cards: none gives the first two hand
               // cards, one gives that card plus the first other card, two gives both, and more
               // gives the first two that were not shown.
               if(this.pendingSet.getSize() == 0) {
                  if(sameSuit.getSize() == 0) {
                     this.pendingSet.addCard(this.hand.getCard(0));
                     this.pendingSet.addCard(this.hand.getCard(1));
                  } else if(sameSuit.getSize() == 1) {
                     this.pendingSet.addCard(sameSuit.getCard(0));
                     CardHand rest = new CardHand();
                     rest.addCards(this.hand);
                     rest.removeCard(sameSuit.getCard(0));
                     this.pendingSet.addCard(rest.getCard(0));
                  } else if(sameSuit.getSize() == 2) {
                     this.pendingSet.addCard(sameSuit.getCard(0));
                     this.pendingSet.addCard(sameSuit.getCard(1));
                  } else {
                     sameSuit.removeCards(shownSameSuit);
                     this.pendingSet.addCard(sameSuit.getCard(0));
                     this.pendingSet.addCard(sameSuit.getCard(1));
                  }
               }
            } else {
               // For a single lead: the first unmarked card of the suit, then any card of the
               // suit, then the first hand card.
               for(int index = 0; index < unmarked.getSize(); ++index) 
                  if(unmarked.getCard(index).x == lead.getCard(0).x) 
                     sameSuit.addCard(unmarked.getCard(index));

               if(sameSuit.getSize() > 0) 
                  this.pendingSet.addCard(sameSuit.getCard(0));
               else {
                  sameSuit.clear();

                  for(int index = 0; index < this.hand.getSize(); ++index) 
                     if(this.hand.getCard(index).x == lead.getCard(0).x) 
                        sameSuit.addCard(this.hand.getCard(index));

                  if(sameSuit.getSize() > 0) 
                     this.pendingSet.addCard(sameSuit.getCard(0));
                  else 
                     this.pendingSet.addCard(this.hand.getCard(0));

               }
            }
         }

         // If nothing was chosen, nothing is sent.
         if(this.pendingSet.getSize() == 0) 
            return;

         int count = this.pendingSet.getSize();
         byte[] encoded = new byte[count];

         for(byte index = 0; index < count; ++index) 
            encoded[index] = CardHand.encodeCard(this.pendingSet.getCard(index));

         // Bookkeeping as for a manual play, except that the played set is sorted and awaitingTurn
         // is left to the caller.
         this.connection.sendPlay(encoded, GameScreen3.lastCol);
         this.playedSets[1].clear();
         this.playedSets[1].addCards(this.pendingSet);
         this.playedSets[1].sortCards();
         this.cursor = 0;
         this.hand.removeCards(this.pendingSet);
         this.hand.sortCards();
         this.clearSelections();
      }
   }

   /**
    * Lowers every hand card; the card sets themselves are left as they are.
    */
   public void clearSelections() {
      for(int index = 0; index < this.hand.getSize(); ++index) 
         this.hand.getCard(index).visible = false;

   }

   /**
    * Per-tick logic. During a game it expires side views, zeroes the countdown in auto mode, warns
    * at 6 seconds and handles timeouts; before a game it runs the ready countdown and continues
    * past the results table.
    */
   public void updateAnimation() {
      if(this.gameStarted) {
         if(this.showSideSets || this.showSidePanel) {
            --this.toggleTimer;
            if(this.toggleTimer == 0) {
               this.showSideSets = false;
               this.showSidePanel = false;
            }
         }

         // Auto mode zeroes the countdown whenever a play or panel answer is due, so the timeout
         // branch below acts on the same tick.
         if(this.roomState != -1 && (this.awaitingTurn || this.autoPlaying)) 
            this.setCountdown(0);
         else if(this.roomState == -1 && this.phase == 2 && this.round == 1 && this.countdown == 6) {
            AppUtils2.playSound((byte)0, "mid");
            AppUtils2.vibrate(100);
         }

         if(this.countdown <= 0 && !this.isSpectating) {
            pendingInvite = false;
            if(this.phase == 2 && this.round == 1 && this.awaitingTurn) {
               this.playTurn();
               this.awaitingTurn = false;
               // Post-increment: the first timeout only counts (0 >= 1 is false), and the second,
               // in manual mode, forces roomState 0 and adds one to scoreTotal.
               if(this.idleCount++ >= 1 && this.roomState == -1) {
                  this.roomState = 0;
                  this.idleCount = 0;
                  ++this.scoreTotal;
                  if(this.canvas.screenId == 105) 
                     this.onShow();

                  // At two forced switches, toggleAuto refuses to leave auto mode until clearBoard
                  // resets scoreTotal.
                  if(this.scoreTotal >= 2) {
                     this.showToast("\u7531\u4e8e\u60a8\u957f\u65f6\u95f4\u6ca1\u6709\u52a8\u4f5c,\u8fde\u7eed\u4e24\u6b21\u88ab\u7cfb\u7edf\u81ea\u52a8\u6258\u7ba1\u6e38\u620f,\u6b64\u5c40\u5c06\u4e00\u76f4\u6258\u7ba1\u81f3\u7ed3\u675f");
                     this.showTrusteeWarning();
                  } else {
                     AppUtils2.enqueueScreen(new SidePanel((byte)1, "\u63d0\u793a", "\u7531\u4e8e\u60a8\u4e24\u6b21\u8d85\u65f6,\u7cfb\u7edf\u4e3a\u60a8\u5207\u6362\u5230\u6e38\u620f\u6258\u7ba1\u72b6\u6001,\u53d6\u6d88\u63099\u952e", null, AppUtils2.labelOk, -1, -7));
                     this.showToast("\u7531\u4e8e\u60a8\u4e24\u6b21\u8d85\u65f6,\u7cfb\u7edf\u4e3a\u60a8\u5207\u6362\u5230\u6e38\u620f\u6258\u7ba1\u72b6\u6001,\u53d6\u6d88\u63099\u952e");
                  }
               }
            } else if(this.phase == 1 && this.autoPlaying) {
               // A phase-1 timeout with the panel open answers HIDE.
               this.autoPlaying = false;
               this.onSomething(HIDE_LABEL);
            }
         }
      } else if(this.countdown != 24 && (!this.isSpectating || this.countdown != 1) || !this.helpOpen) {
         // Only a player who is not waiting or loading, and has no pending confirm other than 3,
         // is timed out.
         if(!this.isSpectating && !this.waitingForResult && !loading && (this.pendingOp <= 0 || this.pendingOp == 3)) 
            if(this.countdown == 6) {
               this.returnToMenu();
               AppUtils2.playSound((byte)0, "mid");
               AppUtils2.vibrate(100);
            } else if(this.readyCount == 3 && GameScreen3.config.rank == 2 && this.countdown > 10) {
               this.returnToMenu();
               this.tenSecondWarning = true;
               AppUtils2.vibrate(100);
               this.setCountdown(10);
               AppUtils2.enqueueScreen(new SidePanel((byte)1, "\u63d0\u793a", "\u5176\u4ed6\u73a9\u5bb6\u5df2\u4e3e\u624b,\u8bf7\u572810\u79d2\u5185\u4e3e\u624b,\u5426\u5219\u5c06\u9000\u51fa\u6e38\u620f!", null, AppUtils2.labelOk, 10000, -7));
            } else if(this.tenSecondWarning && this.countdown == 0 && GameScreen3.config.rank == 2) {
               this.exitReason = 0;
               this.setCountdown(0);
               this.resetGameState();
            } else if(!this.tenSecondWarning && !this.helpOpen && this.countdown == 0 && GameScreen3.config.rank == 2) {
               AppUtils2.enqueueScreen(new SidePanel((byte)1, "\u63d0\u793a", "30\u79d2\u5185\u672a\u4e3e\u624b,\u7cfb\u7edf\u8bf7\u60a8\u79bb\u5f00\u6e38\u620f\u684c", null, AppUtils2.labelOk, 8000, -7));
               this.exitReason = 0;
               this.resetGameState();
            }
      } else 
         this.onSomething(AppUtils2.labelContinue);

   }
}
