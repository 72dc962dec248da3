/*
 * Runs the in-game screen of a three-seat card game: it draws the table, takes key, touch and
 * soft-key input, sends plays and bids through a ByteSink session, and drives per-round timeouts.
 * The constructor must run first, because it creates the static containers (playedCards,
 * seatMessages, lastPlays, cardTable) that every other method indexes. clearBoard resets round
 * state, drawBody paints one frame from that state, and the handlers (handleKey, onTouchTap,
 * onSomething) change the same fields. updateAnimation is the per-tick driver: when the countdown
 * runs out it bids, passes or plays automatically, and it also moves the screen into the result
 * view. Most round state is static, so every GameScreen instance reads and writes the same round
 * state.
 */
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends GameTable {

	/**
	 * Paints this player's hand and the played-card grids; each construction replaces it with a
	 * new instance.
	 */
	public static TileHand cardTable;
	/**
	 * Hands indexed by absolute seat 0..2 rather than relative direction; endGame reads it to find
	 * the first empty hand, and drawHud paints each entry.
	 */
	public static Vector[] playerHands;
	/**
	 * Network sink taken from UiConfig.getScreen with style 2: plays go out through write(ids), a
	 * pass through write(null), a bid through setFlag, and a raised hand through raiseHand.
	 */
	private ByteSink session;
	private static Image backgroundImage;
	private static Image lifeImage;
	private static Image callScoreImage;
	private static Image callScoreArrowImage;
	private static Image passImage;
	private static Image scoreImage;
	private static Image numberImage;
	/**
	 * Index into playedCards of the play that must be beaten; clearBoard sets it to 4, which is
	 * out of range, and updateHints checks the bound before using it.
	 */
	public static byte currentSlot;
	/**
	 * Indexed by relative direction; entry 1 holds this player's outgoing play and is emptied
	 * before each timed-out action.
	 */
	public static Vector[] playedCards;
	/**
	 * The three small cards in the top strip; clearBoard fills them with id 55 tiles, and
	 * updateHints offers pass only when lastPlays[0] is not id 55.
	 */
	public static Tile[] lastPlays=new Tile[3];
	/**
	 * A value outside 0..2 marks no seat; drawSeats range-checks it before using it as an index.
	 */
	public byte turnSeat=4;

	/**
	 * Per-direction counts that drawSeatCards draws beside the side seats; a count above 3 picks
	 * leftCardNum1Image, otherwise leftCardNum2Image is used.
	 */
	public static int[] slotFlags={0,0,0};
	private static int leftCardX=6;
	private static int pileY=142;
	private static int rightCardX=213;

	/**
	 * Head positions indexed by relative direction: 0 is right, 1 is bottom (this player) and 2 is
	 * left, going by the x values.
	 */
	private static int[] seatX={208,104,0};
	private static int[] seatY={105,177,105};
	private static int scoreX=41;
	private static int scoreY=3;
	private static int numberX=83;
	private static int numberY=25;
	private static int countX=83;
	private static int countY=5;
	/**
	 * The top strip begins here, and each of the three cells is placed TileHand.smallCardWidth+2
	 * pixels after the previous one.
	 */
	private static int callBaseX=118;
	private static int callY=5;
	/**
	 * While true, left/right keys and taps move currentCall across the bid strip instead of acting
	 * on the hand.
	 */
	public static boolean callPhase=false;
	public static boolean trusted=false;
	/**
	 * Lowest selectable strip column; setCallScore raises it to the last positive bid, so a bid of
	 * 2 leaves only columns 2 and 3 (bid 3 or no call).
	 */
	public byte minCall=0;
	/**
	 * Selected strip column: columns 0..2 mean bids 1..3 and column 3 means no call, as nextCall
	 * and the "不叫" cell in drawSeatInfo both show.
	 */
	public static byte currentCall=3;
	/**
	 * Consecutive zero bids; each one is saved through saveCounter, and the count returns to zero
	 * on a positive bid or in removeEscapedPlayers.
	 */
	public byte idleCount;
	/**
	 * Counts turns that timed out; the second one in a row switches this player to auto-play in
	 * updateAnimation.
	 */
	public byte passTurns;
	/**
	 * When true this player leads freely, so any selection with evaluateHand not 0 may be played
	 * and a timeout plays the last card; when false the selection must beat
	 * playedCards[currentSlot].
	 */
	public static boolean landlordCalled=false;
	/**
	 * When true, the fire key does not send passLabel as a command.
	 */
	public static boolean skipFriend=false;
	public static int scoreDigit=0;
	public static int scoreValue2=1;
	/**
	 * Set to 1 while the leave-confirmation popup is open; onTouchTap ignores hand taps while it
	 * is above 0.
	 */
	private byte confirmState=0;
	/**
	 * Per absolute seat: [0] direction name, [1] display name, [2] score change as text, [3] new
	 * total. Slot [2] must already hold an integer string before endGame runs, because endGame
	 * parses it.
	 */
	public String[][] seatInfo=new String[3][4];
	/**
	 * Filled from entry.level in endGame and passed to drawHead in the result view.
	 */
	public int[] seatCardCounts=new int[3];
	/**
	 * Soft-key and command text; onSomething and updateHints compare command strings with these,
	 * and seatMessages entries are compared with passLabel.
	 */
	public static String playLabel;
	public static String passLabel;
	/**
	 * Per-direction status text; drawSeatInfo draws the pass image or a bid cell from it.
	 */
	public static String[] seatMessages;
	public static byte musicMode;
	public static byte pendingRound;
	/**
	 * Together with gameEnded and a zero countdown, makes updateAnimation switch to the result
	 * view.
	 */
	public static boolean endPending=false;
	// The relative seat whose turn it is (1 = this player).
	public static byte leadSeat;
	// The round has ended (cards shown) / the result view is up.
	public static boolean gameEnded=false;
	/**
	 * The result view: drawBody replaces the strip and overlays with drawHud, and the soft keys
	 * become swap-table and continue.
	 */
	public static boolean showingMenu=false;
	// 1 when a spectator is shown the real hand.
	public static byte handStatus;
	private byte drawMode;
	private String pendingCommand;
	private int clockX, clockY;
	/**
	 * Timer positions stored as x,y pairs per leadSeat, read at index leadSeat<<1; leadSeat 1
	 * gives (139,180).
	 */
	public short[] dragPositions={174,108,139,180,35,108,106,44};
	/**
	 * The countdown value at the last input or reset; updateAnimation forces a timeout once the
	 * countdown has fallen 30 below it.
	 */
	public int touchY=0;
	/**
	 * Set after the 10-second raise-hand warning; if the countdown then reaches 0 with the rank
	 * still 2, updateAnimation leaves the table.
	 */
	public boolean timedOut=false;
	private static int bottomY=159;
/**
 * Where the pass image or bid cell is drawn for each direction.
 */
private static int[] nameX = { 162, 139, 35 };
private static int[] nameY = { 110, 182, 110 };
private static int callRowY = 143;
private static int sideSlot = 2;
/**
 * Top edge of each of the three result-view frames; drawHud puts this player's seat in row 0.
 */
private static int[] rowY = { 63, 140, 217 };
private static int[] frameSize = { 236, 76 };
private static int[] callTextPos = { 123, 1 };
private static int[] callTextSize = { 97, 58 };
private static int rowCardX = 11;
/**
 * Head y positions in the result view; the constructor lowers each by 3 on the first build.
 */
private static int[] rowSize = { 71, 148, 225 };
private static int[] infoY = { 34, 34 };
private static int bottomLabelPos = 9;
private static int[] bottomLabelPosArr = { 107, 184, 261 };
private static int[] unusedInfo = { 74, 26 };
private static int arrowY = 47;
private static int[] arrowYs = { 89, 166, 243 };
private static int[] arrowSize = { 16, 16 };
private static int planeYs = 87;
private static int[] pileYs = { 71, 148, 225 };
private static int[] tableYs = { 143, 51 };
private static int[] bottomYs = { 4, 68 };
private static int unusedEdge = 10;
private static int[] resultPos = { 44, 43 };
private static int[] resultOffset = { 19, 10 };
private static int[] resultSize = { 79, 40 };
private static Image resultBackImage;
private static Image resultBkImage;
private static Image boxImage;
private static Image resultImage;
private static Image resultWordImage;
private static Image statusIcons;
private static int planeY = 93;
public static int[] planeSize = { 66, 56 };
public static int[] tailOffset = { 60, 19 };
public static int[] tailSize = { 37, 13 };
private static int[] cornerSizes = { 19, 19, 19 };
private static int[] frameCorner = { 19, 19 };
private static int[] dimension = { 79, 40 };
private static Image planeImage;
private static Image planeTailImage;
private static Image planeEyeImage;
private static int[] bombPos = { 60, 0 };
private static int[] bombSize = { 125, 175 };
private static Image bombImage;
private static Image bombPressedImage;

	/**
	 * In the result view, callDone picks the left or right word cell and canCall picks result
	 * animation frames 0-1 or 2-3; both are set by endGame.
	 */
	private boolean callDone=false;
	private boolean canCall=false;
	/**
	 * Static, so the one-time layout changes in the constructor run once per process, not once per
	 * screen.
	 */
	private static boolean initialized;
	/**
	 * Decimal digits of scoreValue2, least significant first, used by drawScoreDigits.
	 */
	private Vector digitBuffer;
	private int shownScore=0;
	boolean dirty=false;

	public GameScreen(GameScreen3 parent) {
		super(parent);
		
			// Read before initialized is set, so only the first construction sees true.
			boolean firstBuild = !initialized;
			initialized = true;
			// All later plays, passes and bids go through this session.
			session = (ByteSink)UiConfig.getScreen(parent.getPanel(), (byte)2);scoreDigit = 0;
			scoreValue2 = 1;
			drawMode = 0;
			cardTable=new TileHand();
			playedCards=new Vector[3];
			seatMessages=new String[3];
			// Replaced with a new array of null entries; drawBody skips nulls until clearBoard
			// fills it with placeholder tiles.
			lastPlays=new Tile[3];
			for(byte seat=0; seat<3; seat++)
				playedCards[seat]=new Vector();
					// Shared images load only when null, so later screens reuse them; the plane
					// and bomb images below reload on every construction.
					if (backgroundImage == null) {
						backgroundImage = AppUtils2.loadImage("background");
					}

					if (lifeImage == null) {
						lifeImage = AppUtils2.loadImage("lp");
					}

					if (callScoreImage == null) {
						callScoreImage = AppUtils2.loadImage("callscore");
					}

					if (callScoreArrowImage == null) {
						callScoreArrowImage = AppUtils2.loadImage("callscorearr");
					}

					if (passImage == null) {
						passImage = AppUtils2.loadImage("pass");
					}

					if (scoreImage == null) {
						scoreImage = AppUtils2.loadImage("score");
					}

					if (numberImage == null) {
						numberImage = AppUtils2.loadImage("number");
					}

					// This static offset and the rowSize change below run only on the first construction,
					// since the values are shared by every screen.
					if (firstBuild) {
					planeYs += 10;

			for (int i = 0; i < rowSize.length; i++) {
				rowSize[i] -= 3;
			}
					}

			// These strings are matched exactly against incoming commands and seatMessages, so the
			// same text must be used everywhere.
			playLabel = "出牌";
			passLabel = "不出";

					if (resultBackImage == null) {
						resultBackImage = AppUtils2.loadImage("result_backgd");
						resultBkImage = AppUtils2.loadImage("result_bkimg");
						boxImage = AppUtils2.loadImage("result_boxbk");
						resultWordImage = AppUtils2.loadImage("resultword");
						resultImage = AppUtils2.loadImage("result");
						statusIcons = AppUtils2.loadImage("statusIcons");
					}

					planeImage = AppUtils2.loadImage("plane");
					planeTailImage = AppUtils2.loadImage("plane_tail");
					planeEyeImage = AppUtils2.loadImage("plane_eye");
					bombImage = AppUtils2.loadImage("bomb");
					bombPressedImage = AppUtils2.loadImage("bombp");
				
	}

	/**
	 * Clears the ready count and the score view and marks the session ready; spectators stop here,
	 * while players may get a seat effect and have auto-start applied.
	 */
	public void onEnter() {
		readyCount=0;
		game.getScore().reset((byte)3, 5);
		if(popupMessage!=null) resetPopup();
		session.isReady();
		if(isSpectating) return;
		// Bit 0x80000 of the config flags asks for the seat effect at the last column.
		if( (GameScreen3.config.flags & 0x80000) == 0x80000)
			drawSeatState((byte)GameScreen3.lastCol);
		session.setEnabled(Config.autoStart);
	}

	public void onExit() {
		
	}
	
	/**
	 * Maps an absolute row to its relative direction and places a card effect at that head; it
	 * does nothing when effects are off.
	 */
	public static void drawSeatState(byte row) {
		if(!Config.effectsEnabled) return;
		byte slot=MatchSlots.directionFor(row);
		placeCard(seatX[slot],seatY[slot],slot);
	}
	
	/**
	 * Resets per-round state for a fresh deal: flags, hand, selection, solver, bids, per-seat
	 * piles and messages. It must run after the constructor, since it indexes playedCards and
	 * seatMessages.
	 */
	public void clearBoard() {
		landlordCalled=true;
		roomState=-1;
		gameStarted=false;
		GameSessionHandler.roomMode=0;
		endPending=false;
		canCall=false;
		callDone=false;
		callPhase=false;
		confirmState=0;
		pendingRound=0;
		menuActive=false;
		game.getPlayers().ready=false;
		// Runs after roomState and gameStarted are reset, so the rebuilt menu shows the pre-game
		// choices.
		onShow();
		TileHand.cards.removeAllElements();
		TileHand.selectedCards.removeAllElements();
		TileHand.selectedIndex=0;
		currentSlot=4;
		turnSeat=4;
		scoreDigit=0;
		scoreValue2=1;
		minCall=0;
		currentCall=3;
		leadSeat=0;
		TileHand.resetSolver();
		TileHandEvaluator.reset();
		if(GameScreen3.config!=null)
			GameScreen3.config.rank=2;
		for(byte seat=0; seat<3; seat++) {
			slotFlags[seat]=0;
			// Placeholder id 55 tiles, which updateHints uses to tell that nothing has been played
			// yet.
			lastPlays[seat]=new Tile((byte)55);
			playedCards[seat].removeAllElements();
			seatMessages[seat]="";
		}
		if(waitingForResult) {
			timedOut=false;
			readyCount=0;
		}
		scoreTotal=0;
		touchY=0;
		passTurns=0;
		if(!isSpectating)
			setCountdown(showingMenu?30-(6-countdown):30);
		showingMenu=false;
	}
	
	/**
	 * Rebuilds the menu only while screen 105 is current and the player list is closed. The
	 * spectator and player menus have different item orders, which is why each case in onSomething
	 * checks isSpectating.
	 */
	public void onShow() {//focus
		if(canvas.screenId!=105) return;
		pendingInvite=false;
		captchaShown=false;
		kind=7;
		pendingCommand=null;
		if(!game.getPlayers().ready) {
			String[] menua;
			boolean[] menub;
			if(isSpectating) {
				menua=new String[]{"1.聊天","2.信息","3.快速游戏","4.系统设置","5.帮助关于","6.导航栏","7.离开游戏","8.返回主菜单"};
				menub=new boolean[]{true,true,true,true,true,true,true,true};
			}
			else{
				// Item 3 (change table) is enabled only before the start; item 4 (auto-play) is
				// enabled only during play, with scoreTotal below 2 and trusted false.
				menua=new String[]{"1.聊天","2.信息","3.换桌",roomState==-1 || trusted?"4.托管":"4.取消托管","5.系统设置","6.帮助关于","7.导航栏","8.离开游戏","9.返回主菜单"}; 
				menub=new boolean[]{true,true,!gameStarted,gameStarted && scoreTotal<2 && !trusted,true,true,true,true,true};
			}
			AppUtils2.setMenu(menua, menub, (String[][])null, (boolean[][])null);
		}
		else game.getPlayers().needRedraw=true;
		if(displayHolder.getCurrent()!=canvas)
			displayHolder.setCurrent(canvas);
	}

	//游戏中显示的提示等内容
	 protected void drawBody(Graphics g) {
		// Drawn back to front, so each later call covers the earlier ones.
		drawBackground(g);
		if(gameStarted && !gameEnded) {
			// During play the timer moves to the seat in leadSeat, using the x,y pairs in
			// dragPositions.
			clockX=dragPositions[leadSeat<<1];
			clockY=dragPositions[1+(leadSeat<<1)];
			drawTimer(g,clockX,clockY);
		}
		else if(!gameEnded) {
			// Before the start the timer is centred on the 240-pixel width, at the right seat's y.
			clockX=(240-timeImage.getWidth())>>1;
			clockY=seatY[0];
			if(!isSpectating && !showingMenu)
				drawTimer(g,clockX,clockY);			
		}
		if(!showingMenu) {
			// pulseOn swaps the three last-played cards for the animated call bars in the same
			// strip.
			if(!pulseOn) {
				for(int i=0; i<3; i++)
					if(lastPlays[i]!=null)
						GameScreen.cardTable.paintCard(g, lastPlays[i].id, callBaseX+i*(TileHand.smallCardWidth+2), callY, cardSmallImage);
			}
			else
				drawCallBars(g);
		}
		if(!showingMenu)
			drawScoreDigits(g);
		drawSeats(g);
		if(gameStarted || gameEnded)
			drawSeatInfo(g);
		if(TileHand.cards.size()>0)
		 GameScreen.cardTable.paintCards(g);
		drawCallScore(g);
		if(loading) drawTitleBox(g, (waitingForResult?"正在换桌,":"")+"请稍候...");
		if(!showingMenu) {
			if(Config.marksEnabled)
				drawCards(g);
			drawTip(g);
			if(popupMessage!=null && !chatMessage.visible && popupMessage.selected) drawPopup(g);
			if(flashActive) drawInvalidTip(g);
			if(Config.effectsEnabled) {
				drawAlert(g);drawFlags(g);
				if(fogActive && (gameStarted || gameEnded))
					drawPlanes(g);
					if(shaking && (gameStarted || gameEnded))
						drawBomb(g);
			}
			if(infoShown && Config.roomInfoEnabled)
				drawRoomInfo(g);
		}
		else drawHud(g);
		if(drawMode==1) drawChatBubble(g);
		// Only one of these runs: the player list, the sprite panel, or updateHints; so the
		// soft-key labels only change when neither overlay is open.
		if(game.getPlayers().ready) {
			game.getPlayers().setKickMode(!gameStarted);
			game.getPlayers().paint(g);
		}
		else if(pendingInvite && !menuActive && GameScreen2.popups.size()==0) {
			game.getSprites().paint(g);
		}
		else updateHints();
		// Resets the clip to the full 240x320 screen before the tab bar, since earlier draws may
		// have narrowed it.
		g.setClip(0, 0, 240, 320);
		if(menuOpen) drawTabBar(g);
		g.setColor(0xFF0000);
	}
				
	/**
	 * Tiles the background row by row from the top-left corner (anchor 20 is TOP|LEFT) until a
	 * tile starts past x 240, then moves down one tile height until y passes the screen height.
	 */
	private void drawBackground(Graphics g) {
		int w = backgroundImage.getWidth(), h = backgroundImage.getHeight();
		g.setClip(0, 0,240,AppUtils2.screenHeight);
		int x = 0;
		int y = 0;
		while (true) {
			g.drawImage(backgroundImage, x, y, 20);
			x += w;
			if (x > 240) {
				x = 0;
				y += h;
				if (y > AppUtils2.screenHeight)
					return;
			}
		}
	}

	/**
	 * Draws the score label and the scoreDigit cell; number cells are 10x13 pixels, and digit d is
	 * at source x d*10.
	 */
	private void drawScoreDigits(Graphics g) {
		AppUtils2.drawAnchoredImage(scoreImage, scoreX, scoreY, 0, 0, scoreImage.getWidth(), scoreImage.getHeight(), 20, g);
		AppUtils2.drawAnchoredImage(numberImage, countX, countY, scoreDigit * 10, 0, 10, 13, 20, g);
		if (scoreValue2 == 0) {
			AppUtils2.drawAnchoredImage(numberImage, numberX, numberY, scoreValue2 * 10, 0, 10, 13, 20, g);
			return;
		}
		if(shownScore!=scoreValue2) {
			shownScore=scoreValue2;
			if(digitBuffer==null) digitBuffer=new Vector();
			else digitBuffer.removeAllElements();
			// For 305 this gives [5,0,3]; the loop below reads from the end, so 3 is drawn at
			// numberX, 0 at +10 and 5 at +20.
			while(shownScore!=0) {
				digitBuffer.addElement(new Integer(shownScore%10));
				shownScore/=10;
			}
		}
		if(digitBuffer!=null)
		 for(int dx=digitBuffer.size()-1; dx>=0 ; dx--)
		  AppUtils2.drawAnchoredImage(numberImage, numberX+(digitBuffer.size()-1-dx)*10, numberY, ((Integer)digitBuffer.elementAt(dx)).intValue() * 10, 0, 10, 13, 20, g);
	}

	/**
	 * Shows the bid strip only to a seated player during a started bidding phase. callScoreImage
	 * is a 4x2 grid: row 0 holds the plain cells and row 1 the highlighted ones.
	 */
	private void drawCallScore(Graphics g) {
		if (!isSpectating && gameStarted && callPhase) {
			int mHalfWidth = callScoreArrowImage.getWidth() >> 1;
			int mHeight = callScoreArrowImage.getHeight();
			int cellWidth = callScoreImage.getWidth() / 4;
			int cellHeight = callScoreImage.getHeight() / 2;
			byte maxValue = maxCall();
			// Centres maxCall() cells; with minCall 1 there are 3 cells, taken from source columns
			// 1..3 at x (4-3)*cellWidth.
			int startX = (240 - (maxCall() * cellWidth)) >> 1;
			int ax = startX - mHalfWidth - 3;
			int cx = startX + maxValue * cellWidth + 3;
			int cy = callRowY + (cellHeight >> 1);
			AppUtils2.drawAnchoredImage(callScoreArrowImage, ax, cy, 0, 0, mHalfWidth, mHeight, 6, g);
			AppUtils2.drawAnchoredImage(callScoreArrowImage, cx, cy, mHalfWidth, 0, mHalfWidth, mHeight, 6, g);
			AppUtils2
					.drawAnchoredImage(callScoreImage, startX, cy, (4 - maxCall()) * cellWidth, 0, cellWidth * maxCall(),
							cellHeight, 6, g);
			// The highlight sits at position currentCall-minCall in the strip but uses source
			// column currentCall in row 1, so it matches the plain cell beneath it.
			AppUtils2.drawAnchoredImage(callScoreImage, startX + (currentCall - minCall) * cellWidth, cy, currentCall
					* cellWidth, cellHeight, cellWidth, cellHeight, 6, g);
		}
	}

	/**
	 * For each listed player: the auto-play image on this player's seat while auto-play is on;
	 * otherwise, unless a bomb shake is running, a life image or a head. Then the side card count,
	 * and before the start an icon for players whose rank is 3.
	 */
	private synchronized void drawSeats(Graphics g) {
		for (int idx = 0; idx < playerTable.items.size(); idx++) {
			PlayerEntry entry = (PlayerEntry) playerTable.items.elementAt(idx);
			byte dir = MatchSlots.directionFor(entry.seat);
			if (roomState != -1 && dir == 1)
				AppUtils2.drawAnchoredImage(
					autoImage, 
					seatX[1], 
					seatY[1], 
					0, 0, 
					autoImage.getWidth(), 
					autoImage.getHeight(), 
					20, 
					g);
            else if(!shaking) {
            	// Life image halves: the left half marks turnSeat and the right half marks every
            	// other seat.
            	if((gameStarted && !trusted) || gameEnded) {
            		if(turnSeat<3 && turnSeat>-1 && turnSeat==dir)
            		 AppUtils2.drawAnchoredImage(lifeImage, seatX[turnSeat], seatY[turnSeat], 0,0,lifeImage.getWidth()/2,lifeImage.getHeight(),20,g);
            		else
            		 AppUtils2.drawAnchoredImage(lifeImage, seatX[dir], seatY[dir], lifeImage.getWidth()/2,0,lifeImage.getWidth()/2,lifeImage.getHeight(),20,g);
            	}
            	else if(!cardActive[dir])
            		drawHead(entry.level,seatX[dir],seatY[dir],g);
            }
			drawSeatCards(g,dir,slotFlags);
			// The icon goes right of the head by default, left of it for the right seat (0), and
			// centred above it for the bottom seat (1).
			if(!gameStarted && entry.rank==3) {
				  int hh=GameHallScreen.hdImage.getHeight();
				  int ww=GameHallScreen.hdImage.getWidth();
				  int rx=seatX[dir]+headSize+2;
				  int ry=seatY[dir]+((headSize-hh)>>1);
				  if(dir==0) rx=seatX[dir]-ww-2;
				  else if(dir==1) {
					  rx=seatX[dir]+((headSize-ww)>>1);ry=seatY[dir]-hh-2;

				  }
				  g.drawImage(GameHallScreen.hdImage,rx,ry,20);
			}
		}
	}

	/**
	 * Draws a count badge only for the side seats (2 on the left, 0 on the right); each uses one
	 * half of cardNumBackImage. The number x is the half's centre minus one digit width, so two
	 * digits sit centred.
	 */
	private void drawSeatCards(Graphics g, int slot, int[] counts) {
		int nw=leftCardNum1Image.getWidth()/10;
		int nh=leftCardNum1Image.getHeight();
		int nx=leftCardX+(cardNumBackImage.getWidth()/2>>1)-nw;
		int ny=pileY+(cardNumBackImage.getHeight()>>1)-(nh>>1);
		int rx=rightCardX+(cardNumBackImage.getWidth()/2>>1)-nw;
		if(counts[slot]>3) {
			if(slot==2) {
				AppUtils2.drawAnchoredImage(cardNumBackImage, leftCardX, pileY, 0, 0, cardNumBackImage.getWidth() / 2,
					cardNumBackImage.getHeight(), 20, g);

				AppUtils2.drawNumber(counts[slot], 2, nx, ny, (byte)1, g, leftCardNum1Image);
			}
			if(slot==0) {
				AppUtils2.drawAnchoredImage(cardNumBackImage, rightCardX, pileY, cardNumBackImage.getWidth()/2, 0, cardNumBackImage.getWidth() / 2,
						cardNumBackImage.getHeight(), 20, g);
				AppUtils2.drawNumber(counts[slot], 2, rx, ny, (byte)1, g, leftCardNum1Image);
			}
		}
		else {
			if(slot==2) {
				 AppUtils2.drawAnchoredImage(cardNumBackImage, leftCardX, pileY, 0, 0 ,cardNumBackImage.getWidth()/2,
					cardNumBackImage.getHeight(), 20,g);
				 AppUtils2.drawNumber(counts[slot], 2, nx, ny,(byte)1,g,leftCardNum2Image,4);
			}
			if(slot==0) {
				AppUtils2.drawAnchoredImage(cardNumBackImage, rightCardX, pileY, cardNumBackImage.getWidth()/2, 0, cardNumBackImage.getWidth() / 2,
						cardNumBackImage.getHeight(), 20, g);
				AppUtils2.drawNumber(counts[slot], 2, rx, ny,(byte)1,g,leftCardNum2Image,4);
			}
		}
	}

	private void drawSeatInfo(Graphics g) {
		int width=callScoreImage.getWidth()/4;
		int height=callScoreImage.getHeight()/2;
		// h starts on the seat just before leadSeat and counts down with wrap-around (2 after
		// 0), so all three seats are visited once.
		int h=leadSeat>0?(leadSeat-1):2;
		for(int i=0; i<3; i++,h=h>0?(h-1):2) {
			// Messages are shown only for seats other than the one now acting; the pass image
			// needs that seat to have no cards on the table.
			if(gameStarted && seatMessages[h].length()>0 && h!=leadSeat) {
				if(seatMessages[h].equals(passLabel) && playedCards[h].size()<1)
					g.drawImage(passImage, nameX[h], nameY[h], 20);
				else if(trusted) {
					if(seatMessages[h].equals("不叫"))
						AppUtils2.drawAnchoredImage(callScoreImage,nameX[h], nameY[h], 3*width, 0, width, height, 20, g);
					else if(seatMessages[h].indexOf("分")!=-1 ) {
						int calledScore=1;
						// Only the first character of the message is read as the score; if it
						// doesn't parse, calledScore stays 1 and the first cell is drawn.
						try { calledScore=Integer.parseInt(seatMessages[h].substring(0,1)); } catch(Exception ex) {};
						AppUtils2.drawAnchoredImage(callScoreImage,nameX[h], nameY[h], (calledScore-1)*width, 0, width, height, 20, g);
					}
				}
			}
			// Card positions come from cardTable fields whose names are used as they stand. The
			// right seat is right-aligned, the bottom is centred and the left is left-aligned; a
			// pile bigger than its grid width starts at the zone origin.
			if(!trusted) {
				int count=playedCards[h].size();
				if(count>0) {
					int fx=0,fy=0;
					switch(h) {
						case 0:if(count>cardTable.gridSize[0]) {fx=cardTable.highlightColor[0];fy=cardTable.shadowColor[0];}
						 else { fx=cardTable.highlightColor[0]+cardTable.zoneStart[0]-cardTable.cardWidth-(count-1)*cardTable.cardSpacing;
						 			fy=cardTable.shadowColor[0]+((cardTable.zoneSize[0]-cardTable.cardHeight)>>1);}
						break;
						case 1:if(count>cardTable.gridSize[1]) {fx=cardTable.highlightColor[1];fy=cardTable.shadowColor[1];}
							else {fx=(240-cardTable.cardWidth-(count-1)*cardTable.cardSpacing)>>1;
								  fy=cardTable.shadowColor[1]+((cardTable.zoneSize[1]-cardTable.cardHeight)>>1);
								}
								break;
						case 2:fx=cardTable.highlightColor[2];
							   if(count>cardTable.gridSize[0]) fy=cardTable.shadowColor[2];
							   else fy=cardTable.shadowColor[2]+((cardTable.zoneSize[0]-cardTable.cardHeight)>>1);
							   break;
					}
					cardTable.paintCardGrid(g, playedCards[h], fx, fy, (h==1)?cardTable.gridSize[1]:cardTable.gridSize[0], cardTable.cardSpacing);
				}
			}
		}
	}

	/**
	 * Draws the fog frame for each active slot, picking the frame by that slot's age.
	 */
	public static void drawFlags(Graphics g) {
		for (int i = 0; i < slotActive.length; i++) {
			if (slotActive[i]) {
				AppUtils2.drawAnchoredImage(fogImage, seatX[i], seatY[i], slotAges[i] * fogSize[0], 0, fogSize[0],
						fogSize[1], 20, g);
			}
		}
	}

	/**
	 * Draws the same animation frame (pulsePhase of the two-frame image) in all three strip cells.
	 */
	public static void drawCallBars(Graphics g) {
		for (int i = 0; i < 3; i++) {
			AppUtils2.drawAnchoredImage(openCardImage, callBaseX + i * (TileHand.smallCardWidth + 2), callY,
					pulsePhase * openCardImage.getWidth() / 2, 0, openCardImage.getWidth() / 2,
					openCardImage.getHeight(), 20, g);
		}
	}

	
	/**
	 * Ends the round. It clears play flags and popups, fills seatInfo for the result view, sets
	 * canCall and callDone from the first empty hand, and plays an end sound. seatInfo[i][2] must
	 * parse as an integer, or Integer.parseInt throws here.
	 */
	public void endGame() {
		gameEnded=true;
		gameStarted=false;
		GameSessionHandler.roomMode=0;
		game.getPlayers().ready = false;onShow();
		menuActive=false;roomState=-1;
		showPopup("游戏结束!");
		TileHand.clearSelection();
		setAllStatus((byte)2);
		readyCount=0;
		timedOut = false;
		// Confirmation popups (kind 2) are answered with -7, which only clears confirmState;
		// message popups (kind 1) are removed.
		if(GameScreen2.popups.size()>0) {
			for(int i = 0; i<GameScreen2.popups.size(); i++) {
				SidePanel popup = (SidePanel)GameScreen2.popups.elementAt(i);
				if(popup.kind==(byte)2)
				 onMessageButton(popup,-7);
				else if(popup.kind==(byte)1)
				 GameScreen2.popups.removeElementAt(i);
			}
		}
		for(int i=0; i<3; i++) {
				seatInfo[i][0]=names[MatchSlots.directionFor(i)];PlayerEntry entry=null;String name="...";
				entry=MatchSlots.findByKey((short)i, playerTable.items);
				if(entry!=null) {
					entry.role=(short)Integer.parseInt(seatInfo[i][2]);
					entry.extra += Integer.parseInt(seatInfo[i][2]);
					name=entry.nickname;
 					// Names are cut to 10 characters, and a blank or missing nickname shows the
 					// player number.
 					if(name!=null && name.length()>10) name=name.substring(0,10);
					if(name==null || name.trim().equals(""))
						name=entry.number+"";
					seatInfo[i][3]=(entry.score+entry.role)+"";
				}
				seatInfo[i][1]=name;
				if(entry!=null)
					seatCardCounts[i]=entry.level;
		}
		// the first seat without cards left decides who won
		for(int i=0; i<3; i++) {
			if(!playerHands[i].isEmpty()) continue;
			// canCall becomes true only when the empty hand belongs to turnSeat; callDone is true
			// when turnSeat is this player in that case, and when it is not this player otherwise.
			if(turnSeat==MatchSlots.directionFor(i)) {
				canCall=true;
				if(turnSeat==1)callDone=true;else callDone=false;
			}
			else if(turnSeat==1)callDone=false;
			else callDone=true;
			break;
		}
		// Sound 3 plays when this player's score change is positive, otherwise sound 4.
		AppUtils2.playSound(Integer.parseInt(seatInfo[GameScreen3.config.seat][2])>0?((byte)3):((byte)4),
			"mid");
	}

    /**
     * Draws the result view: a tiled strip, the word and result animation cells chosen by callDone
     * and canCall, then one framed row per absolute seat with name, score change, total, head,
     * turn arrow and remaining hand.
     */
    public void drawHud(Graphics g){
		for ( int i = 0; i < 240 / resultBackImage.getWidth(); i++) {
			AppUtils2.drawAnchoredImage(resultBackImage,i*resultBackImage.getWidth(), 0, 0, 0,
			resultBackImage.getWidth(), resultBackImage.getHeight(), 20,g);
		}
		
		if(callDone) 
		AppUtils2.drawAnchoredImage(resultWordImage, resultOffset[0], resultOffset[1], 0, 0,
		resultSize[0], resultSize[1], 20,g);
		else
		AppUtils2.drawAnchoredImage(resultWordImage, resultOffset[0], resultOffset[1], resultSize[0], 0,
		resultSize[0], resultSize[1], 20,g);
		
		if(canCall){
			if(Config.effectsEnabled)
			AppUtils2.drawAnchoredImage(resultImage, callTextPos[0], callTextPos[1], pulsePhase*callTextSize[0], 0,
			callTextSize[0], callTextSize[1], 20,g);
		}
		else{ 
			if(Config.effectsEnabled)
			AppUtils2.drawAnchoredImage(resultImage, callTextPos[0], callTextPos[1], (pulsePhase+2)*callTextSize[0], 0,
			callTextSize[0], callTextSize[1], 20,g);
		}
		for (int i=0; i <3; i++){
		  byte dir = MatchSlots.directionFor(i);
		  // Swaps directions 0 and 1 so this player (direction 1) takes the top row and the right
		  // seat the second row.
		  int ChairId = dir;
		  if(ChairId==0)  ChairId=1;
		  else if(ChairId==1) ChairId=0;

		drawFrame(g, sideSlot, rowY[ChairId], frameSize[0], frameSize[1]);
		g.setFont(AppUtils2.menuFont);
			if(dir==1)
			  g.setColor(0xFFEA00);
			else
			  g.setColor(0xC9C8C8);
			  
				StringBuffer buffer=new StringBuffer();
				// A leading '+' is added to positive changes; negative values already carry their
				// sign.
				if(Integer.parseInt(seatInfo[i][2])>0) buffer.append('+');
				buffer.append(seatInfo[i][2]);
				g.drawString(seatInfo[i][0]+("："+buffer.toString()),bottomLabelPos,bottomLabelPosArr[ChairId]-8,20);
				g.drawString(("积分："+seatInfo[i][3]),bottomLabelPos,bottomLabelPosArr[ChairId]+AppUtils2.menuFont.getHeight()-15,20);
			    drawHead(seatCardCounts[i], rowCardX, rowSize[ChairId], g);	
			    if(turnSeat==dir)
			  AppUtils2.drawAnchoredImage(statusIcons, arrowY, arrowYs[ChairId], 
				2*statusIcons.getWidth()/11, 0, statusIcons.getWidth()/11, statusIcons.getHeight(), 20, g);
				
				// Cards per row; with a 23-pixel card and 12-pixel spacing: (143-23)/12+1 = 11.
				int count=(tableYs[0]-TileHand.smallCardWidth)/TileHand.cardSpacing+1;
				cardTable.paintCardGridImage(g,playerHands[i],planeYs,pileYs[ChairId],count,
				TileHand.cardSpacing,TileHand.rowHeight-TileHand.smallCardHeight-2,cardSmallImage);
		}
    }
	
	/**
	 * Nine-slice frame: boxImage is cut into 3x3 cells, the corners are drawn once, edges and
	 * centre fill the span between them, and a partial middle row covers any height not divisible
	 * by the cell height. For high 76 and 19-pixel cells the rows start at 0, 19, 38 and 57.
	 */
	private void drawFrame(Graphics g,int x, int y, int wide, int high) {
		int cellWidth = boxImage.getWidth() / 3;
		int cellHeight = boxImage.getHeight() / 3;
		drawTiledImage(g, x, y, cellWidth, cellHeight, 0, 0, boxImage, 3, 3);
		drawTiledImage(g, x + cellWidth, y, wide - 2 * cellWidth, cellHeight, 1, 0, boxImage, 3, 3);
		drawTiledImage(g, x + wide - cellWidth, y, cellWidth, cellHeight, 2, 0, boxImage, 3, 3);
		int row;
		for (row = 1; row < high / cellHeight - 1; row++) {
			drawTiledImage(g, x, y + row * cellHeight, cellWidth, cellHeight, 0, 1, boxImage, 3, 3);
			drawTiledImage(g, x + cellWidth, y + row * cellHeight, wide - 2 * cellWidth, cellHeight, 1, 1, boxImage, 3, 3);
			drawTiledImage(g, x + wide - cellWidth, y + row * cellHeight, cellWidth, cellHeight, 2, 1, boxImage, 3, 3);
		}
		if (high % cellHeight != 0) {
			drawTiledImage(g, x, y + row * cellHeight, cellWidth, high % cellHeight, 0, 1, boxImage, 3, 3);
			drawTiledImage(g, x + cellWidth, y + row * cellHeight, wide - 2 * cellWidth, high % cellHeight, 1, 1, boxImage, 3,
					3);
			drawTiledImage(g, x + wide - cellWidth, y + row * cellHeight, cellWidth, high % cellHeight, 2, 1, boxImage, 3, 3);
		}
		drawTiledImage(g, x, y + high - cellHeight, cellWidth, cellHeight, 0, 2, boxImage, 3, 3);
		drawTiledImage(g, x + cellWidth, y + high - cellHeight, wide - 2 * cellWidth, cellHeight, 1, 2, boxImage, 3, 3);
		drawTiledImage(g, x + wide - cellWidth, y + high - cellHeight, cellWidth, cellHeight, 2, 2, boxImage, 3, 3);
	}

	/**
	 * Draws eye images with two 2x2 dots that shift with sparklePhase at every seat, then the
	 * plane body and tail at fogX.
	 */
	public void drawPlanes(Graphics g) {
		for(int i=0; i<3; i++) {
				AppUtils2.drawAnchoredImage(planeEyeImage, seatX[i],
					seatY[i], 0, 0, planeEyeImage.getWidth(),
					planeEyeImage.getHeight(), 20,g);
				g.fillRect(seatX[i]+6+sparklePhase-1,seatY[i]+14,2,2);
				g.fillRect(seatX[i]+16+sparklePhase-1,seatY[i]+14,2,2);
		}
				AppUtils2.drawAnchoredImage(planeImage, fogX, planeY, 0, 0,
				planeSize[0], planeSize[1], 20,g);
				AppUtils2.drawAnchoredImage(planeTailImage, fogX+tailOffset[0],
				planeY+tailOffset[1], 0, 0,tailSize[0], tailSize[1], 20,g);
	}
	
	
	/**
	 * Draws the shake frame from the bottom of the bomb image, then lifts a marker by 2 pixels per
	 * tick over the two side seats; the turnSeat side uses the left half.
	 */
	public void drawBomb(Graphics g) {
		if(bombImage==null)
				bombImage=AppUtils2.loadImage("bomb");
		if(bombPressedImage==null)
				bombPressedImage=AppUtils2.loadImage("bombp");
				AppUtils2.drawAnchoredImage(bombImage, bombPos[0], bombPos[1], shakeTicks*bombSize[0],
				bombImage.getHeight()-bombSize[1],bombSize[0], bombSize[1], 20,g);
		for(int i=0; i<3; i++) {
			if(i==1) continue;
			if(turnSeat==i)
			  AppUtils2.drawAnchoredImage(bombPressedImage, seatX[i], seatY[i]-(shakeTicks*2),
				0, 0, bombPressedImage.getWidth()/2, bombPressedImage.getHeight(), 20,g);
			else 
			  AppUtils2.drawAnchoredImage(bombPressedImage, seatX[i], seatY[i]-(shakeTicks*2),
				bombPressedImage.getWidth()/2, 0, bombPressedImage.getWidth()/2, bombPressedImage.getHeight(), 20,g);
		} 
	}

	/**
	 * Keys 48-57 are the digits '0'-'9' and 42 is '*'; game actions 1, 6, 2, 5 and 8 are UP, DOWN,
	 * LEFT, RIGHT and FIRE. An open player list takes the keys first, then the sprite panel, then
	 * '0' and '*' shortcuts, then bidding and the hand.
	 */
	protected void handleKey(int gameAction, int keyCode) {
		if(loading) return;if(gameStarted) touchY=countdown;
		if(game.getPlayers().ready) {
			if(keyCode==42) {
				game.getPlayers().ready = false;onShow();
				System.gc();
				return;
			}
			if(gameAction != 1 && gameAction != 6 && gameAction != 2 && gameAction != 5) return;
			game.getPlayers().onKey(gameAction);
		} else {
			if (pendingInvite) {
				game.getSprites().onKeyPressed(gameAction,keyCode);
				return;
			} else if (keyCode == 48) {
				if (!pendingInvite) {
					pendingInvite = true;
					game.getSprites().onShow();
					UsageStats.spriteKeyCount++;
				}
			} else if (keyCode == 42) {
				if (!game.getPlayers().ready) {
					if (game.getScore().state != 3) {
						game.getScore().state = 3;
					}
					game.getPlayers().onShow(playerTable);
					game.getPlayers().ready = true;
					listWidth = 240 - margin * 2;
					UsageStats.playerListKeyCount++;
				}
			} else {
			if(isSpectating) return;
			if(callPhase) {
				if(gameAction == 2 || keyCode==52) {
					if(currentCall>minCall) currentCall--;
				}
				else if(gameAction == 5 || keyCode==54) {
					if(currentCall<3) currentCall++;
				}
				else if(gameAction == 8 || keyCode==53) {
					setCallScore(nextCall());
					callPhase=false;
				}
				return;
			}
			// '7' becomes the hint action passed to cardTable.handleKey.
			if(keyCode==55) { gameAction=16777008;UsageStats.hintCount++; }
			if(roomState==-1 && !showingMenu && gameStarted) cardTable.handleKey(gameAction,keyCode);
			if(gameAction == 2 || gameAction == 5) canvas.repeatCount=1;
		}	}
		// FIRE also runs the current right soft-key command when it is raise-hand, continue, or
		// pass with skipFriend false.
		if(gameAction == 8 && rightSoftLabel!=null && 
		     (rightSoftLabel.equals(AppUtils2.labelRaiseHand) || rightSoftLabel.equals(AppUtils2.labelContinue) ||
		       (rightSoftLabel.equals(passLabel) && !skipFriend)
		     )
		  ) onSomething(rightSoftLabel);
		if(gameStarted && !isSpectating) {
			if(keyCode == 57 && !trusted) {
				toggleTrustee();UsageStats.trusteeCount++;
			}
			else if(leadSeat==1) {
				if(keyCode==49) {
					if(!landlordCalled) {
						restartRound();UsageStats.passKeyCount++;
					}
				}
				else if(keyCode==51) {
					if(TileHand.selectedCards.isEmpty()) { return; }
					if((landlordCalled && TileHandEvaluator.evaluateHand(TileHand.selectedCards)!=0) ||
					 (!landlordCalled && TileHandEvaluator.canBeatHand(playedCards[currentSlot], TileHand.selectedCards)) ) {
					 	onSomething(rightSoftLabel);UsageStats.playKeyCount++;
					}
					else showFlash();
				}
			}
		}
		canvas.repaint();
	}


	/**
	 * Number of strip cells: minCall 0 gives 4 and minCall 2 gives 2.
	 */
	public byte maxCall() { return (byte)(4-minCall); }
	/**
	 * Turns the selected column into the bid sent: column 3 becomes 0 (no call) and column c
	 * becomes c+1.
	 */
	public byte nextCall() { return (currentCall==3?((byte)0):((byte)(currentCall+1))); }

	/**
	 * Handles soft-key and menu commands. While loading only cancel works; a menu choice is
	 * handled by its index; the result-view labels continue or swap table; play and pass send the
	 * move; the rest go to the open overlay, raise-hand or the code-entry form.
	 */
	public void onSomething(String s) {
		if(loading) {
			if(s.equals(AppUtils2.labelCancel)) {
				loading=false;waitingForResult=false;
			}
			return;
		}
		if(menuActive && s.equals(AppUtils2.labelSelect)) {
			UsageStats.record(screenId);
			switch(AppUtils2.getSelection()[0]) {
				case 0:
						if (game.getPlayers().ready) {
							if(!game.getScore().loggedIn) {
						 		AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示", "添加QQ好友失败，请先登录QQ.", null, AppUtils2.labelOk, 6000, -7));
							}
							else if(game.getMapView().isFriend(game.getPlayers().selectedId))
						 		AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示", "添加QQ好友失败，对方已经是你的QQ好友.", null, AppUtils2.labelOk, 6000, -7));
							else game.getMapView().addFriend(game.getCommandListener(), game.getPlayers().selectedId);
						}
						else {
							pendingInvite = true;
							game.getSprites().onShow();
						}
						break;
				case 1:
					 if(game.getPlayers().ready) {
					 	if(AppUtils2.menuItems[1].equals("2.踢人")) {
					 		if(!game.getPlayers().isFlagged()) {
					 			AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示", "您不是超级玩家,不能踢人. 您可以发短信\"QQY\"到10600000000根据提示开通超级玩家功能.", null, AppUtils2.labelOk, 5000, -7));
					 		}
					 		else game.getPlayers().confirm();
					 	}
					 } 
					else {
						if(game.getScore().state!=3) game.getScore().state=3;
						game.getPlayers().onShow(playerTable);
						game.getPlayers().ready=true;
						listWidth=240-margin*2;
					}
					break;
				case 2:
					if(isSpectating) {
						UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).stop();
						isSpectating = false;
					}
					enterGame((byte)4);
					break;
				case 3:
				if(isSpectating) {
					Config.returnScreen=105;
					canvas.showScreen((byte)115, true);
				}
				else {
					toggleTrustee();
				}
				break;
				case 4:
				if(isSpectating) {
				HelpMenuScreen.currentSection = HelpMenuScreen.gameSection;
				HelpMenuScreen.pendingState = 105;
				canvas.showScreen((byte)111, true);
				break;
				}
				Config.returnScreen = 105;
				canvas.showScreen((byte)115, true);
				break;
				case 5:
				  if(isSpectating) {menuOpen=true;}
				  else {
				  	HelpMenuScreen.currentSection=HelpMenuScreen.gameSection;
					HelpMenuScreen.pendingState=105;
					canvas.showScreen((byte)111,true);
				  }
				   break;
				case 6:
				if(isSpectating){
					if(!checkNetwork((byte)1)){exitReason=4;forceQuit(false);}
					return;
				}
				menuOpen=true;
				break;
				case 7:
				if(isSpectating) {
					game.getDialog().setScreen((byte)3, 0);canvas.showScreen((byte)108,false);
				}else {
					// Leaving during play, or with a raised hand at a full table, first asks for
					// confirmation; onMessageButton does the exit.
					if(gameStarted || (GameScreen3.config.rank==3 && playerTable.items.size()==GameScreen3.rankCount) ) {
						confirmState=1;
						AppUtils2.enqueueScreen(new SidePanel((byte) 2, "提示", gameStarted?"游戏已开始,\n强退会加倍扣分!\n确定退出吗?":"您已举手,如果游戏此时开始,离开会被扣分,你确定要离开吗?", AppUtils2.labelYes, AppUtils2.labelNo, 
						6000, -7));
					}else {
						if(!checkNetwork((byte)1)) {
							exitReason = 0;resetGameState();readyCount=0;
						}
					}
				}
				break;
				case 8:
					canvas.showScreen((byte)108, false);
					game.getDialog().setScreen((byte)3, 0);
					break;
				default:break;
			};
		}
		else if(showingMenu && s.equals(AppUtils2.labelContinue)) {
			pendingInvite=false;
			if(!isSpectating) {
				clearBoard();
			}
			else showingMenu=false;
		}
		else if(showingMenu && s.equals(AppUtils2.labelSwapTable)) {
			showingMenu=false;enterGame((byte)4);
		}
		else if(s.equals(playLabel)) {
			// The committed selection ends up in playedCards[1], and its ids are sent in order.
			cardTable.commitSelection();
			byte[] data=new byte[playedCards[1].size()];
			for(byte i=0; i<playedCards[1].size(); i++)
			 data[i] = ((Tile)playedCards[1].elementAt(i)).id;
			session.write(data);UsageStats.playCommandCount++;
			// Some evaluated hand types start the fog or shake effect along with their own sound.
			switch(TileHandEvaluator.evaluateHand(playedCards[1])) {
				case 8:case 9:case 10:
					if(Config.effectsEnabled)
						resetFog();
					AppUtils2.playSound((byte)7, "mid");
				break;
				case 15:case 16:
					if(Config.effectsEnabled)
						startShake();
					AppUtils2.playSound((byte)6, "wav");AppUtils2.vibrate(200);
				break;
			}
			// Sending a play ends this player's turn: leadSeat goes to 0 and the timer restarts.
			passTurns=0;leadSeat=0;
			playedCards[0].removeAllElements();
			setCountdown(30);seatMessages[0]="";

			
		}
		else if(s.equals(passLabel)) {
			restartRound();UsageStats.passCommandCount++;passTurns=0;
		}
		else {
			if (pendingInvite) {
				game.getSprites().onCommand(s);
				return;
			}
			if(game.getPlayers().ready && s.equals(AppUtils2.labelBack)) {
            game.getPlayers().ready = false;onShow();
            System.gc();
			}
			else if(game.getPlayers().ready && s.equals("踢人")) {
             if(!game.getPlayers().isFlagged())  {
                   AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示", "您不是超级玩家,不能踢人. 您可以发短信\"QQY\"到10600000000根据提示开通超级玩家功能.", null, AppUtils2.labelOk, 5000, -7));
             }
             else game.getPlayers().confirm();
			}
			else if(lastStatus>=0 && isSpectating && rightSoftLabel.equals(s) && s.equals(AppUtils2.labelBack)) {
				exitReason=4;forceQuit(false);
			}
			else if(callPhase && s.equals(rightSoftLabel)) {
				// Reuses the FIRE handling; -999 matches none of the key codes checked there.
				handleKey(8, -999);
				if(canvas.screenId==105)
				 onShow();
			}
			else if(s.equals(AppUtils2.labelRaiseHand)) {
				GameScreen3.config.rank=3;setCountdown(0);session.raiseHand();
				if(game.getScore().state!=3) game.getScore().state=3;
			}
			else if(captchaShown) {
				if(s.equals(AppUtils2.labelOk) && inputField!=null) {
					// Codes shorter than 4 characters are rejected and the form stays open.
					if(inputField.getString().length()<4) {
						inputField.setLabel("请完整输入");return;
					} else {
						UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).submitCaptcha((short)0, inputField.getString());
					}
				}
				else if(s.equals("换图") && inputField!=null) {
					captchaForm=new Form("");inputField=null;captchaForm.append("请稍候...");
					displayHolder.setCurrent(captchaForm);
					UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).submitCaptcha((short)1, null);
					return;
				}
				else if(s.equals(AppUtils2.labelBack)){
					GameScreen2.popups.removeAllElements();game.getCards().clearRefs();
					captchaShown=false;
				}
				displayHolder.setCurrent(canvas);
				inputField=null;captchaForm=null;
			}
		}
		canvas.repaint();
	}

	/**
	 * Drags are used only by the player list.
	 */
	protected void onTouchAction(int x, int y) {
		if(gameStarted) touchY=countdown;
		if(game.getPlayers().ready) {
			game.getPlayers().onDrag(x,y);
     		return;
		}
	}

	/**
	 * Taps go to the player list first, then the sprite panel, then the hand, then the bid strip.
	 */
	protected void onTouchTap(int x, int y) {
		if(game.getPlayers().ready) {
			game.getPlayers().onPress(x,y);
			return;
		}
		if (pendingInvite && !menuActive && GameScreen2.popups.size()==0) {
			game.getSprites().onPointerPressed(x,y);
		}
		else if(!callPhase && !menuActive && confirmState<=0) {
			cardTable.handlePress(x,y);
		}
		else if(callPhase) {
			handleCallTap(x,y);
		}
	}

	/**
	 * Turns a tap inside the strip into a column: x-cx divided by the cell width, plus minCall.
	 * The bid is then sent right away.
	 */
	private void handleCallTap(int x, int y) {
		if(callPhase) {
			int width=callScoreImage.getWidth()/4;
			int height=callScoreImage.getHeight()/2;
			int cx=(240-maxCall()*width)>>1;
			int cy=callRowY;
			if(x>cx && x<cx+maxCall()*width && y>cy && y<cy+height) {
				int nc=(x-cx)/width;
				if(nc>maxCall()) return;
				currentCall=(byte)(nc+minCall);
				setCallScore(nextCall());
				callPhase=false;return;
			}
		}
	}

	/**
	 * Exits only when confirmState is 1 and the key is -6; any button on a confirmation popup
	 * clears confirmState.
	 */
	public void onMessageButton(SidePanel popup, int key) {
		if(popup.kind==2) {
			if(confirmState==1 && key==-6) {
				if(!checkNetwork((byte)1)) {
					if(!gameStarted && GameScreen3.config.rank==3)
						retryCount=GameScreen3.lastRow;
					readyCount=0;exitReason=0;
					resetGameState();
				}
			}confirmState=0;
		}
	}

	/**
	 * A positive bid becomes the new minCall and clears idleCount; a zero bid adds to idleCount
	 * and saves it. The bid is sent, the timer zeroed, and the selection put back on the no-call
	 * column.
	 */
	public void setCallScore(byte score) {
		if(score>0) {
			minCall=score;
			idleCount=0;
		}
		else {
			idleCount++;
			AppUtils2.saveCounter(idleCount);
		}
		session.setFlag(score);countdown=0;
		currentCall=3;
	}

	/**
	 * Sets the soft-key labels from the state: the menu on the left, and on the right
	 * continue/back for spectators, bid or no-call while bidding, play or pass on this player's
	 * manual turn, and raise-hand before the start. The right label is cleared while loading.
	 */
	private void updateHints() {//输出提示
		leftSoftLabel=AppUtils2.labelMenu;
		rightSoftLabel=null;
		if(isSpectating) {
			if(showingMenu) {leftSoftLabel=null;rightSoftLabel=AppUtils2.labelContinue;}
			else rightSoftLabel=AppUtils2.labelBack;
			return;
		}
		if(gameStarted) {
			if(callPhase) {
				rightSoftLabel=(currentCall!=3?"叫分":"不叫");
			}
			else if(leadSeat==1 && GameSessionHandler.roomMode==2 && roomState==-1) {
				if(landlordCalled) {
					// When leading, play is offered only when evaluateHand is neither 99 nor 0.
					if(TileHandEvaluator.evaluateHand(TileHand.selectedCards)!=99 &&
					  TileHandEvaluator.evaluateHand(TileHand.selectedCards)!=0)
						rightSoftLabel=playLabel;
					else rightSoftLabel=null;
				}else {
					if(currentSlot<playedCards.length &&
					 TileHandEvaluator.canBeatHand(playedCards[currentSlot], 
					    TileHand.selectedCards)) rightSoftLabel=playLabel;
					else if(lastPlays[0].id!=55) rightSoftLabel=passLabel;
				}
			}
		}
		else if(showingMenu) {
			if(!isSpectating)
			leftSoftLabel=AppUtils2.labelSwapTable;
			else leftSoftLabel=null;
			rightSoftLabel=AppUtils2.labelContinue;
		}
		else if(GameScreen3.config.rank!=3 && GameScreen3.config.rank!=4 && !gameEnded) rightSoftLabel=AppUtils2.labelRaiseHand;
		if(loading) rightSoftLabel=null;
	}

	/**
	 * Runs the countdown. On this player's turn an expired timer bids no-call, passes, plays the
	 * last card, or auto-plays a beating hand. Before the start it gives raise-hand warnings and
	 * removes idle players. When an ended round's timer expires it opens the 6-second result view.
	 */
	public void updateAnimation() {
		if(gameStarted && leadSeat==1 && !gameEnded && !isSpectating) {
			// Auto-play (roomState not -1) acts at once; otherwise 30 seconds without input force
			// the timeout.
			if(roomState!=-1 || touchY-countdown>=30) countdown=0;
			if(countdown<=0) {
				pendingInvite=false;
				// Must be emptied before playLastCard, which sends element 0 as the card it just
				// moved.
				playedCards[1].removeAllElements();
				if(GameSessionHandler.roomMode==1) {
					// roomMode 1 is bidding; with no bid open it returns and leaves leadSeat as it
					// is.
					if(!callPhase) return;
					currentCall=3;
					setCallScore((byte)0);
					callPhase=false;
				}
				else {
					// Two missed turns in a row switch the player to auto-play and add to
					// scoreTotal.
					if(roomState==-1 && ++passTurns>=2) {
						roomState=0;scoreTotal++;passTurns=0;
						if(canvas.screenId==105) onShow();
					}
					if(landlordCalled) playLastCard();
					else if(roomState==1) {
						// Sets the evaluator to the size and type of the play to beat, then looks
						// for a beating hand; if none is found, auto-play passes.
						TileHandEvaluator.groupLimit=playedCards[currentSlot].size();
						TileHandEvaluator.stage=TileHandEvaluator.evaluateHand(playedCards[currentSlot]);
						TileHandEvaluator.pendingCount=TileHandEvaluator.maxGroupSize;
						TileHandEvaluator.targetValue=
							TileHandEvaluator.findMatchingRank(TileHandEvaluator.maxGroupSize);
						TileHandEvaluator.dirty=true;
						TileHandEvaluator.pendingBonus=TileHandEvaluator.countRanks(TileHand.cards);
						TileHandEvaluator.buildCandidates();
						if (!TileHandEvaluator.advancePlay())
							restartRound();
						else{
							onSomething(GameScreen.playLabel);
						}
					}
					else restartRound();
				}
				leadSeat=0;
			}
			else if(roomState==-1) {
				if(countdown==6) {
					AppUtils2.playSound((byte)0, "mid");AppUtils2.vibrate(100);
				}
			}
		}
		else if(!gameStarted && !isSpectating && !waitingForResult && !loading && !gameEnded) {
			if(countdown==6 && !showingMenu) { 
				returnToMenu();
				AppUtils2.playSound((byte)0, "mid");AppUtils2.vibrate(100);
			}
			if(countdown==0 && showingMenu) {
				onSomething(AppUtils2.labelContinue);
			}
			else if(readyCount==2 && GameScreen3.config.rank==2 && countdown>10) { 
				returnToMenu();
				timedOut = true;
				if (pendingInvite) {
					game.getSprites().onHide();
				}
				setCountdown(10);
				AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示", "其他玩家已举手,请在10秒内举手,否则将退出游戏!", null, 
				AppUtils2.labelOk, 10000, -7));
			}
			else if(timedOut && countdown==0 && GameScreen3.config.rank==2) {
				exitReason = 0;
				setCountdown(0);
				resetGameState();
				readyCount = 0;
			}	
			else if(!timedOut && !showingMenu && countdown==0 && GameScreen3.config.rank==2) {
				AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示", "30秒内未举手,系统请您离开游戏桌", null,
				AppUtils2.labelOk, 8000, -7));
				exitReason = 0;
				resetGameState();
			}
		}
		else if(!gameStarted && isSpectating && showingMenu && !gameEnded && countdown==0) {
			onSomething(AppUtils2.labelContinue);
			clearBoard();
		}
		// Shows the result view for 6 seconds and clears all piles and the hand.
		if(gameEnded && countdown==0 && endPending) {
			showingMenu=true;
			gameEnded=false;
			setCountdown(6);
			for(int i=0; i<3;i++)
				playedCards[i].removeAllElements();
			if(TileHand.cards!=null) {
			  if(TileHand.cards.size()!=0)
				TileHand.cards.removeAllElements();
			}
			
		}
	}

	/**
	 * Static way in that passes on the table's current instance.
	 */
	public static void refreshGame() {
		((GameScreen)game.getTable()).restartRound();
	}
	
	/**
	 * Sends a pass (write with null), ends the turn, restarts the 30-second timer and marks this
	 * player's message as passLabel.
	 */
	public void restartRound() {
		session.write((byte[])null);
		TileHand.clearSelection();
		leadSeat=0;
		playedCards[0].removeAllElements();
		setCountdown(30);
		seatMessages[1]=passLabel;
		seatMessages[0]="";
	}

	/**
	 * Moves the last card of the hand into playedCards[1] and sends its id. Only if cards remain
	 * does it clear the selection, clear both messages and restart the timer.
	 */
	public void playLastCard() {
		Vector playerCards = TileHand.cards;
		if(playerCards.size() <= 0) return;
		playedCards[1].addElement((Tile)playerCards.elementAt(playerCards.size()-1));
		playerCards.removeElementAt(playerCards.size()-1);
		byte[] data=new byte[1];
		data[0]=((Tile)playedCards[1].elementAt(0)).id;
		session.write(data);
		if(playerCards.size()>0) {
			TileHand.clearSelection();
			leadSeat=0;
			seatMessages[0]="";
			seatMessages[1]="";
			setCountdown(30);
		}
	}

	/**
	 * Switches roomState between -1 (manual) and 1 (auto-play). Once scoreTotal reaches 2,
	 * roomState is forced to 0, which makes every later timeout a pass, and no popup is shown.
	 */
	public void toggleTrustee() {
		if(roomState==-1) {
			roomState=1;
		}
		else {
			roomState=-1;
		}
		if(scoreTotal>=2) {roomState=0;return;}
		showPopup(roomState!=-1?"游戏托管中!":"托管取消");
		passTurns=0;
		onShow();
	}

	/**
	 * On this player's turn touchY follows the new value, so the 30-second idle check counts from
	 * this reset.
	 */
	public void setCountdown(int seconds) {
		super.setCountdown(seconds);
		if (gameStarted && leadSeat == 1) {
			this.touchY = seconds;
		}
	}

    public void resetGameState() {
    		 super.resetGameState();
    		 readyCount = 0;
    		 timedOut = false;
    }

    /**
     * Clears the cards before the base removal; plays a sound when musicMode is 0 and clears
     * idleCount.
     */
    public void removeEscapedPlayers() {
    		 resetCards();
    		 super.removeEscapedPlayers();
    		 if(musicMode==0)
			  AppUtils2.playSound((byte)4, "mid");
			 idleCount=0;
    }

	/**
	 * Acts only when the player at seat cid has number pid. It shows the escape effect and drops
	 * the player; if a round is under way it clears the board; a spectator watching that seat is
	 * sent out.
	 */
	public void onPlayerEscape(byte cid, int pid) {
		PlayerEntry entry = MatchSlots.findByKey((short)cid, playerTable.items);
		if(entry!=null && pid==entry.number) {
			activateSlot(MatchSlots.directionFor(cid));
			MatchSlots.removeById(pid, playerTable.items);
      		if(GameSessionHandler.roomMode>0) {
      			clearBoard();readyCount=0;timedOut=false;
      			if(!isSpectating) {
					AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示", entry.nickname+"("+entry.number+") "+"逃跑", null, 
							AppUtils2.labelOk, 4000, -7));
					setAllStatus((byte)2);
				}
			} 
			if(isSpectating && cid==GameScreen3.config.seat) {
				exitReason=4;
				forceQuit(true);return;
			}		
		}
	}
}
