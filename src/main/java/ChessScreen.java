/*
 * Draws and drives a two-player xiangqi table on a 240-pixel-wide screen: a wood-textured board
 * with a river gap, the pieces held in ChessBoard, turn clocks, a time-setup panel and an
 * end-of-game score panel. The byte field phase chooses what drawBody paints and which input
 * handleKey accepts. Key presses, taps and soft-key labels go through handleKey, onTouchTap and
 * onSomething, which update the ChessBoard locally and report moves, requests and replies through
 * the session object. Each call of updateAnimation counts down the reply timeout, the setup
 * countdown, the turn blink and the raise-hand deadlines. The callbacks at the end update
 * playerTable when players drop, return or flee. Board geometry lives in static fields that every
 * instance shares and every constructor overwrites.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChessScreen extends GameTable {
	private static Image cursorImage;
	private static Image arrowImage;
	private static Image pieceImage; // 象棋棋子图
	private static Image woodImage; // 木板背景
	private static Image markImage;
	/**
	 * Values used here: 0 seated before a game, 1 editing the six time values, 2 and 4 waiting
	 * (drawBody shows a banner), 5 playing, 6 score panel. clearBoard resets it to 0 except from
	 * 6.
	 */
	public byte phase;
	public ChessBoard board;
	public RenderListener session;
	public boolean drawOffered;
	private final short borderWidth;
	private short woodWidth;
	private short pieceRadius; // 棋子图块的边长
	private short digitWidth;
	/**
	 * Grid spacing in pixels. It is static and public, so every instance and any reader of
	 * ChessScreen.cellSize sees the value set by the last constructor.
	 */
	public static short cellSize;
	private static short boardX; // 棋盘左上角横坐标
	private static short boardY;
	private static short boardWidth;
	private static short boardHeight;
	/**
	 * While true, handleKey ignores every key and drawBody shows the waiting banner. It ends when
	 * updateAnimation runs replyTimeout down to zero, or when other code clears it.
	 */
	public boolean waitingReply;
	public boolean opponentReturned; // 对方是否回来了
	public boolean undoAccepted; // 同意悔棋后不再显示光标
	public short blinkCount; // 闪烁计数
	/**
	 * Tick value that drawHud measures elapsed time from; it is read only while opponentReturned
	 * is true.
	 */
	private int timerStart;
	private short countdown2; // 时间设置界面的倒计时
	/**
	 * Which time value is edited in phase 1: 0 and 1 are game minutes and seconds, 2 and 3 step
	 * time, 4 and 5 countdown (读秒) time.
	 */
	private byte selectedField;
	public short replyTimeout; // 请求超时
	private int tickCount; // 计时
	public int redTime;
	public int blackTime;
	/**
	 * Cursor in screen orientation, column 1..9 and row 1..10. selectedPos is the same cell
	 * converted to board orientation by mirrorPos.
	 */
	private int[] cursorPos;
	private int[] selectedPos; // 实际坐标
	private boolean ready;
	public String pendingMessage;
	public int gameMinutes;
	public int gameSeconds;
	public int stepMinutes;
	public int stepSeconds;
	public int byoyomiMinutes;
	public int byoyomiSeconds;
	/**
	 * Seconds left in the current step or countdown. drawHud computes it and updateAnimation reads
	 * it for the six-second warning.
	 */
	private int remainingTime;
	/**
	 * Per-seat data for the score panel, indexed by seat 0 or 1. drawScorePanel reads all four
	 * arrays, so each must hold two entries before phase 6 is drawn.
	 */
	public String[] statuses;
	public String[] names2;
	public short[] avatars;
	public int[] points;
	public int[] extraPoints;
	int menuItemWidth;
	int menuHeight;
	int menuY;
	public int pendingResult; // 等待回应的请求类型,0表示无

	public ChessScreen(GameScreen3 facade) {
		super(facade);
		borderWidth = 7;
		waitingReply = false;
		opponentReturned = false;
		blinkCount = 0;
		timerStart = 0;
		tickCount = 0;
		redTime = 0;
		blackTime = 0;
		cursorPos = new int[2];
		selectedPos = new int[2];
		ready = false;
		extraPoints = new int[2];
		points = new int[2];
		menuItemWidth = 0;
		pendingResult = 0;
		board = new ChessBoard();
		// Screen 6 is cast to RenderListener, and every move, request and reply below is reported
		// through it.
		session = (RenderListener) UiConfig
				.getScreen(facade.getPanel(), (byte) 6);

		// The images are static, so only the first instance loads them, and later instances reuse
		// them.
		if (pieceImage == null) {
			cursorImage = AppUtils2.loadImage("handCur");
			arrowImage = AppUtils2.loadImage("arw");
			woodImage = AppUtils2.loadImage("wood");
			pieceImage = AppUtils2.loadImage("xqi");
			markImage = AppUtils2.loadImage("xj");
		}
		woodWidth = (short) woodImage.getWidth();
		pieceRadius = (short) (pieceImage.getHeight() / 2); // 图片上下两行分别是双方的棋子
		digitWidth = (short) (timeNumbersImage.getWidth() / 10);
		// With cellSize 26: boardWidth is 208, and boardHeight is 9*26+7 = 241, where 7 pixels are
		// the river gap. boardX is (240-208)/2 = 16, and boardY centres the board vertically.
		cellSize = 26;
		boardWidth = (short) (8 * cellSize);
		boardHeight = (short) (9 * cellSize + 7);
		boardX = (short) ((240 - boardWidth) / 2);
		boardY = (short) ((AppUtils2.screenHeight - boardHeight) / 2);
	}

	public void onEnter() {
		names2 = new String[2];
		avatars = new short[2];
		// The GameTable fields score and roundCount are reused as the x and y where drawBody has
		// drawTimer paint the pre-game countdown. The x is 115 minus one digit width, just left of
		// the centre line x=120.
		score = 115 - timeNumbersImage.getWidth() / 10;
		roundCount = (AppUtils2.screenHeight - timeNumbersImage
				.getHeight()) / 2 - 5;
		phase = 0;
		showToast("");
		game.getScore().reset((byte) 3, 5);
	}

	public void onExit() {
	}

	/**
	 * Returns the table to its pre-game state. Phase 6 is kept so a finished game's score panel
	 * stays until the player continues. The 30-second countdown starts the raise-hand deadline
	 * that updateAnimation checks.
	 */
	public void clearBoard() {
		pendingMessage = null;
		gameStarted = false;
		menuActive = false;
		game.getPlayers().ready = false;
		board.reset();
		resetCursor();
		gameMinutes = 0;
		gameSeconds = 0;
		stepMinutes = 0;
		stepSeconds = 0;
		byoyomiMinutes = 0;
		byoyomiSeconds = 0;
		if (phase != 6)
			phase = 0;
		waitingReply = false;
		pendingResult = 0;
		drawOffered = false;
		ready = false;
		// onShow runs after gameStarted is cleared, because the change-table item is enabled from
		// !gameStarted.
		onShow();
		readyCount = 0;
		setCountdown(30);
	}

	public void onShow() {
		// Acts only while the table screen, id 105, is showing.
		if (canvas.screenId != 105)
			return;
		pendingInvite = false;
		if (!game.getPlayers().ready) {
			String[][] subItems = (String[][]) null;
			boolean[][] subEnabled = (boolean[][]) null;
			String[] mainItems;
			boolean[] mainEnabled;
			// Spectators get eight items. Players get nine, and item 4 opens a three-entry submenu
			// (undo, draw, resign) that starts disabled; drawBody switches its entries on.
			if (isSpectating) {
				mainItems = new String[] { "1.聊天", "2.玩家信息", "3.系统设置", "4.帮助", "5.快速游戏",
						"6.显示导航栏", "7.离开游戏", "8.返回主菜单" };
				mainEnabled = new boolean[] { true, true, true, true, true, true,
						true, true };
			} else {
				mainItems = new String[] { "1.聊天", "2.玩家信息", "3.系统设置", "4.帮助",
						"5.对局操作", "6.换桌", "7.显示导航栏", "8.离开游戏", "9.返回主菜单" };
				// Change table, item 5, is enabled only while no game is running.
				mainEnabled = new boolean[] { true, true, true, true, true,
						!gameStarted, true, true, true };
				subItems = new String[][] { null, null, null, null,
						new String[] { "1.悔棋", "2.和棋", "3.认输" }, null, null,
						null, null };
				subEnabled = new boolean[][] { null, null, null, null,
						new boolean[] { false, false, false }, null, null,
						null, null };
			}
			AppUtils2.setMenu(mainItems, mainEnabled, subItems, subEnabled);
		} else {
			// With the player panel open, the menu is left unchanged and the panel is asked to
			// redraw.
			game.getPlayers().needRedraw = true;
		}
		if (displayHolder.getCurrent() != canvas)
			displayHolder.setCurrent(canvas);
	}

	/**
	 * Paint order: board grid first, then either the phase-1 time panel or the pieces and
	 * overlays, then the menu bar, then any waiting banner on top.
	 */
	public void drawBody(Graphics g0) {
		drawBoardGrid(g0);
		if (!game.getPlayers().ready)
			updateSoftKeys();
		g0.setFont(AppUtils2.menuFont);
		if ((0x1 == phase) && !isSpectating) {
			int h0 = 1 + AppUtils2.menuFont.getHeight();
			if (h0 < headsHeight)
				h0 = headsHeight;
			// The panel is indented by half the board margin on each side. With boardX 16, it runs
			// from x=8 to x=232 and is nine cells (234 px) tall.
			int i1 = boardX / 2;
			int i2 = boardY;
			int i3 = 9 * cellSize;
			g0.setColor(13810328);
			g0.fillRect(1 + i1, 1 + i2, 240 - 2 * i1 - 2, i3 - 2);
			g0.setColor(3546898);
			g0.drawString(Integer.toString(countdown2), 240 - i1 - 4, 3 + i2,
					16 | 8);
			g0.setColor(16777215);
			g0.drawRect(i1 - 1, i2 - 1, 240 - 2 * i1 + 1, i3 + 1);
			g0.setColor(3546898);
			g0.drawRect(i1, i2, 240 - 2 * i1 - 1, i3 - 1);
			// When the panel is taller than the four text rows plus 6 pixels, i2 is replaced by
			// half of the spare height, and the rows are laid out from there.
			if (i3 > 4 * h0 + 6)
				i2 = (i3 - (4 * h0 + 6)) / 2;
			// Rows are laid out around x=120. Labels end just left of one digit width before the
			// centre, and numbers start one digit width left of the centre. Each unit label moves
			// right by one digit width when the number before it has two digits; for example, 12
			// game minutes move 分 from x=120 to 120+i4.
			int i4 = AppUtils2.menuFont.charWidth('2');
			int i5 = AppUtils2.menuFont.stringWidth("分");
			g0.drawString("局时:", 120 - i4 - 2, 3 + i2, 16 | 8);
			g0.drawString("步时:", 120 - i4 - 2, 3 + i2 + h0, 16 | 8);
			g0.drawString("读秒:", 120 - i4 - 2, 3 + i2 + 2 * h0, 16 | 8);
			g0.drawString("分", 120 + (gameMinutes > 9 ? i4 : 0), i2 + 3, 16 | 4);
			g0
					.drawString("秒", 120 + (gameMinutes > 9 ? i4 : 0) + i5
							+ (gameSeconds > 9 ? 2 * i4 : i4), i2 + 3, 16 | 4);
			g0.drawString("分", 120 + (stepMinutes > 9 ? i4 : 0), i2 + 3 + h0,
					16 | 4);
			g0
					.drawString("秒", 120 + (stepMinutes > 9 ? i4 : 0) + i5
							+ (stepSeconds > 9 ? 2 * i4 : i4), i2 + 3 + h0,
							16 | 4);
			g0.drawString("分", 120 + (byoyomiMinutes > 9 ? i4 : 0), i2 + 3
					+ 2 * h0, 16 | 4);
			g0.drawString(
					"秒",
					120 + (byoyomiMinutes > 9 ? i4 : 0) + i5
							+ (byoyomiSeconds > 9 ? 2 * i4 : i4), i2 + 3 + 2
							* h0, 16 | 4);
			g0.setColor(399412);
			g0.drawString("左右键选择 上下键更改", 120, i2 + 3 + 4 * h0, 1 | 16);
			// The field picked by selectedField is drawn red and the others white.
			g0.setColor((0 == selectedField) ? 16711680 : 16777215);
			g0
					.drawString(Integer.toString(gameMinutes), 120 - i4, i2 + 3,
							16 | 4);
			g0.setColor((1 == selectedField) ? 16711680 : 16777215);
			g0
					.drawString(Integer.toString(gameSeconds), 120
							+ (gameMinutes > 9 ? i4 : 0) + i5, i2 + 3, 16 | 4);
			g0.setColor((2 == selectedField) ? 16711680 : 16777215);
			g0.drawString(Integer.toString(stepMinutes), 120 - i4, i2 + 3 + h0,
					16 | 4);
			g0.setColor((3 == selectedField) ? 16711680 : 16777215);
			g0.drawString(Integer.toString(stepSeconds), 120
					+ (stepMinutes > 9 ? i4 : 0) + i5, i2 + 3 + h0, 16 | 4);
			g0.setColor((4 == selectedField) ? 16711680 : 16777215);
			g0.drawString(Integer.toString(byoyomiMinutes), 120 - i4, i2 + 3
					+ 2 * h0, 16 | 4);
			g0.setColor((5 == selectedField) ? 16711680 : 16777215);
			g0.drawString(Integer.toString(byoyomiSeconds), 120
					+ (byoyomiMinutes > 9 ? i4 : 0) + i5, i2 + 3 + 2 * h0,
					16 | 4);
		} else {
			drawPieces(g0);
			if (phase == 6) {
				drawScorePanel(g0);
			} else if (gameStarted && menuActive
					&& 4 == AppUtils2.getSelection()[0]
					&& !game.getPlayers().ready && AppUtils2.submenuEnabled != null
					&& 4 < AppUtils2.submenuEnabled.length && phase == 5) {
				// This is recomputed on every paint while submenu 4 is open in phase 5. Undo needs
				// the opponent on turn, and either moveCount above 1 or exactly one move with
				// mySide 0. For example, with mySide 0, moveCount 1 and currentSide 1, undo is
				// enabled. Draw needs our turn and no draw offered, and resign needs our turn and
				// at least 10 moves.
				AppUtils2.submenuEnabled[4][0] = false;
				AppUtils2.submenuEnabled[4][1] = false;
				AppUtils2.submenuEnabled[4][2] = false;
				if (phase == 5) {
					if ((board.moveCount > 1 || (1 == board.moveCount && 0 == board.mySide))
							&& board.currentSide != board.mySide)
						AppUtils2.submenuEnabled[4][0] = true;
					if (board.currentSide == board.mySide && !drawOffered)
						AppUtils2.submenuEnabled[4][1] = true;
					if (board.currentSide == board.mySide
							&& board.moveCount >= 10)
						AppUtils2.submenuEnabled[4][2] = true;
				}
			}
			if (!gameStarted && !isSpectating) {
				drawTimer(g0, score, roundCount);
			}
			// Kicking from the player panel is allowed only while no game is running.
			if (game.getPlayers().ready) {
				game.getPlayers().setKickMode(!gameStarted);
				game.getPlayers().paint(g0);
			}
		}
		drawMenuBar(g0);
		
		// Only one banner is shown, in this priority: a pending reply or phase 4, then phase 2,
		// then loading.
		if (waitingReply || phase == 4) {
			drawTitleBox(g0, "请等待回应...");
		} else if (phase == 2) {
			drawTitleBox(g0, "等待时间设置...");
		} else if (loading)
			drawTitleBox(g0, "请稍候...");
	}

	/**
	 * Tiles the wood image over the whole screen, draws the corner frets and border, then the
	 * grid. The 7-pixel river sits between rows 4 and 5, so every y for rows 5 to 9 gets 7 added.
	 */
	private final void drawBoardGrid(Graphics g0) {
		short i1 = 0;
		for (short i2 = 0; i2 < AppUtils2.screenHeight; i2 += woodWidth) {

			for (; i1 < 240; i1 += woodWidth)
				g0.drawImage(woodImage, i1, i2, 20);
			i1 = 0;
		}

		// 四角的回纹装饰
		g0.setColor(5390374);
		// The frets are drawn as a pen walk. i4 and i5 change inside the argument lists, and Java
		// evaluates arguments left to right, so each line starts where the previous one ended.
		// Reordering or splitting these calls moves the pattern; for example, the first call draws
		// from (3,4) to (3,5).
		int i4 = 3;
		int i5 = 4;
		g0.drawLine(i4, i5++, i4, i5);
		g0.drawLine(i4, i5, i4 += 2, i5);
		g0.drawLine(i4, i5, i4, i5 -= 3);
		g0.drawLine(i4, i5, i4 -= 4, i5);
		g0.drawLine(i4, i5, i4, i5 += 5);
		g0.drawLine(i4, i5, i4 += 6, i5);
		g0.drawLine(i4, i5, i4, i5 -= 5);
		g0.drawLine(i4, i5, i4 += 2, i5);
		g0.drawLine(i4, i5, i4, i5 += 2);
		g0.drawLine(i4, i5, i4 += 2, i5);
		g0.drawLine(i4, i5, i4, i5 -= 2);
		// The walk also draws the border that joins the corner frets: across the top to x=228,
		// down the right side to screenHeight-10, across the bottom to x=12, and up the left side
		// to y=9.
		g0.drawLine(++i4, i5, i4 = 228, i5);
		g0.drawLine(i4, ++i5, i4, ++i5);
		g0.drawLine(i4, i5, i4 += 2, i5);
		g0.drawLine(i4, i5, i4, i5 -= 2);
		g0.drawLine(i4, i5, i4 += 2, i5);
		g0.drawLine(i4, i5, i4, i5 += 5);
		g0.drawLine(i4, i5, i4 += 6, i5);
		g0.drawLine(i4, i5, i4, i5 -= 5);
		g0.drawLine(i4, i5, i4 -= 4, i5);
		g0.drawLine(i4, i5, i4, i5 += 3);
		g0.drawLine(i4, i5, i4 += 2, i5);
		g0.drawLine(i4, i5--, i4, i5);
		g0.drawLine(i4 += 2, i5 += 5, i4, i5 = AppUtils2.screenHeight - 10);
		i4 -= 2;
		i5 += 5;
		g0.drawLine(i4, i5--, i4, i5);
		g0.drawLine(i4, i5, i4 -= 2, i5);
		g0.drawLine(i4, i5, i4, i5 += 3);
		g0.drawLine(i4, i5, i4 += 4, i5);
		g0.drawLine(i4, i5, i4, i5 -= 5);
		g0.drawLine(i4, i5, i4 -= 6, i5);
		g0.drawLine(i4, i5, i4, i5 += 5);
		g0.drawLine(i4, i5, i4 -= 2, i5);
		g0.drawLine(i4, i5, i4, i5 -= 2);
		g0.drawLine(i4, i5, i4 -= 2, i5);
		g0.drawLine(i4, i5, i4, i5 += 2);
		g0.drawLine(i4, i5, i4 = 12, i5);
		i5 -= 2;
		g0.drawLine(i4 = 3, i5--, i4, i5);
		g0.drawLine(i4, i5, i4 += 2, i5);
		g0.drawLine(i4, i5, i4, i5 += 3);
		g0.drawLine(i4, i5, i4 -= 4, i5);
		g0.drawLine(i4, i5, i4, i5 -= 5);
		g0.drawLine(i4, i5, i4 += 6, i5);
		g0.drawLine(i4, i5, i4, i5 += 5);
		g0.drawLine(i4, i5, i4 += 2, i5);
		g0.drawLine(i4, i5, i4, i5 -= 2);
		g0.drawLine(i4, i5, i4 += 2, i5);
		g0.drawLine(i4, i5, i4, i5 += 2);
		g0.drawLine(i4 -= 10, i5 -= 7, i4, 9);
		g0.setColor(3546898);
		// The two outer vertical lines run the full height, across the river.
		g0.drawLine(boardX, boardY, boardX, boardY + boardHeight);
		g0.drawLine(boardX + boardWidth, boardY, boardX + boardWidth, boardY
				+ boardHeight);
		// Ten horizontal lines; rows 5 to 9 are pushed 7 px down past the river.
		for (int i6 = 0; i6 < 10; i6++)
			g0.drawLine(boardX, boardY + i6 * cellSize + ((i6 > 4) ? 7 : 0),
					boardX + boardWidth, boardY + i6 * cellSize
							+ ((i6 > 4) ? 7 : 0));
		// Inner vertical lines stop at the river: rows 0 to 4 above it, and from 5*cellSize+7 to
		// the bottom below it.
		for (int i6 = 1; i6 < 8; i6++) {
			g0.drawLine(boardX + i6 * cellSize, boardY, boardX + i6 * cellSize,
					boardY + 4 * cellSize);
			g0.drawLine(boardX + i6 * cellSize, boardY + 5 * cellSize + 7,
					boardX + i6 * cellSize, boardY + boardHeight);
		}
		// Two frame rectangles, 2 and 3 pixels outside the grid.
		g0.drawLine(boardX - 2, boardY - 2, boardX + 2 + boardWidth, boardY - 2);
		g0.drawLine(boardX + 2 + boardWidth, boardY - 2, boardX + 2
				+ boardWidth, boardY + 2 + boardHeight);
		g0.drawLine(boardX + 2 + boardWidth, boardY + 2 + boardHeight, boardX
				- 2, boardY + 2 + boardHeight);
		g0.drawLine(boardX - 2, boardY + 2 + boardHeight, boardX - 2,
				boardY - 2);
		g0.drawLine(boardX - 3, boardY - 3, boardX + 3 + boardWidth, boardY - 3);
		g0.drawLine(boardX + 3 + boardWidth, boardY - 3, boardX + 3 + boardWidth,
				boardY + 3 + boardHeight);
		g0.drawLine(boardX + 3 + boardWidth, boardY + 3 + boardHeight, boardX
				- 3, boardY + 3 + boardHeight);
		g0.drawLine(boardX - 3, boardY + 3 + boardHeight, boardX - 3,
				boardY - 3);
		// Diagonals cross columns 3 to 5 in rows 0 to 2, and again in rows 7 to 9.
		g0.drawLine(boardX + 3 * cellSize, boardY, boardX + 5 * cellSize,
				boardY + 2 * cellSize);
		g0.drawLine(boardX + 5 * cellSize, boardY, boardX + 3 * cellSize,
				boardY + 2 * cellSize);
		g0.drawLine(boardX + 3 * cellSize, boardY + 7 * cellSize + 7, boardX + 5
				* cellSize, boardY + boardHeight);
		g0.drawLine(boardX + 5 * cellSize, boardY + 7 * cellSize + 7, boardX + 3
				* cellSize, boardY + boardHeight);
		int i2 = boardX + 2 * cellSize;
		int i3 = boardY + 3 * cellSize;
		// Each pass draws four small corner brackets around one intersection, with a net move of
		// +2*cellSize in x and none in y. Passes 0 to 2 mark columns 2, 4 and 6 on row 3, and
		// after the reset passes 3 to 5 mark the same columns on row 6.
		for (int i6 = 0; i6 < 6; i6++) {
			g0.drawLine(i2 -= 4, i3 -= 2, i2 += 2, i3);
			g0.drawLine(i2, i3, i2, i3 -= 2);
			g0.drawLine(i2 += 4, i3, i2, i3 += 2);
			g0.drawLine(i2, i3, i2 += 2, i3);
			g0.drawLine(i2, i3 += 4, i2 -= 2, i3);
			g0.drawLine(i2, i3, i2, i3 += 2);
			g0.drawLine(i2 -= 4, i3, i2, i3 -= 2);
			g0.drawLine(i2, i3, i2 -= 2, i3);
			if (i6 == 2) {
				i2 = boardX + 2 * cellSize;
				i3 = boardY + 6 * cellSize + 7;
			} else {
				i2 += 4 + 2 * cellSize;
				i3 -= 2;
			}
		}
		i2 = boardX;
		i3 = boardY + 3 * cellSize;
		// Edge column 0, here, and column 8, in the next loop, get only the two brackets that face
		// into the board, on rows 3 and 6.
		for (int i6 = 0; i6 < 2; i6++) {
			i2 += 2;
			i3 -= 4;
			g0.drawLine(i2, i3, i2, i3 += 2);
			g0.drawLine(i2, i3, i2 += 2, i3);
			g0.drawLine(i2, i3 += 4, i2 -= 2, i3);
			g0.drawLine(i2, i3, i2, i3 += 2);
			if (i6 == 0) {
				i2 = boardX;
				i3 = boardY + 6 * cellSize + 7;
			}
		}
		i2 = boardX + 8 * cellSize;
		i3 = boardY + 3 * cellSize;
		for (int i6 = 0; i6 < 2; i6++) {
			i2 -= 2;
			i3 -= 4;
			g0.drawLine(i2, i3, i2, i3 += 2);
			g0.drawLine(i2, i3, i2 -= 2, i3);
			g0.drawLine(i2, i3 += 4, i2 += 2, i3);
			g0.drawLine(i2, i3, i2, i3 += 2);
			if (i6 == 0) {
				i2 = boardX + 8 * cellSize;
				i3 = boardY + 6 * cellSize + 7;
			}
		}
	}

	private void drawPieces(Graphics g0) {
		// Phase 0 shows the seated players' avatars instead of pieces. Other phases draw the
		// clock, the pieces, the markers and the turn arrow.
		if (phase == 0) {
			g0.setClip(0, 0, 240, 320);
			for (int i1 = 0; i1 < playerTable.items.size(); ++i1) {
				PlayerEntry player = (PlayerEntry) playerTable.items
						.elementAt(i1);
				// Our seat goes on grid row 8 (plus the river gap) and the other seat on row 1,
				// each avatar centred on that line.
				int i3 = boardY
						+ ((player.seat == GameScreen3.config.seat) ? 8
								* cellSize + 7 : cellSize) - headsHeight / 2;
				// Avatars are headsHeight-wide frames in one strip, and a level of 105 or more
				// falls back to frame 0.
				AppUtils2.drawAnchoredImage(headsImage, 120 - headsHeight / 2, i3,
						(player.level < 105) ? player.level * headsHeight : 0, 0,
						headsHeight, headsHeight, 4 | 16, g0);
				if ((player.flags & 0x80000) == 524288) {
					g0.drawImage(sqqIcon, 120 + headsHeight / 2 + 1, i3
							+ headsHeight + 1, 32 | 8);
				}
				if (player.rank == 3)
					g0.drawImage(GameHallScreen.hdImage, (240 + headsHeight)
							/ 2 + 2, i3, 4 | 16);
			}
		} else {
			drawHud(g0);
			drawSelection(g0);
			if (phase == 5) {
				// The arrow image holds two arrows side by side. The clip is a half-width window
				// centred on x=120 in the river, and on our turn the image is shifted left by half
				// its width so the second half shows.
				int i2 = arrowImage.getWidth();
				int i3 = arrowImage.getHeight();
				g0.setClip(120 - i2 / 4, boardY + 4 * cellSize
						+ (cellSize + 7) / 2 - i3 / 2, i2 / 2, i3);
				g0.drawImage(arrowImage,
						120 - i2 / 4
								- ((board.currentSide == board.mySide) ? i2 / 2
										: 0), boardY + 4 * cellSize
								+ (cellSize + 7) / 2 - i3 / 2, 4 | 16);
				g0.setClip(0, 0, 240, 320);
			}
			for (int i1 = 0; i1 < playerTable.items.size(); ++i1) {
				PlayerEntry player = (PlayerEntry) playerTable.items
						.elementAt(i1);
				// rank 5 is set in onPlayerOffline. That seat gets a framed box showing the right
				// half of autoImage.
				if (player.rank == 5) {
					int i3 = 120 - headsHeight / 2;
					int i4 = boardY
							+ ((player.seat == GameScreen3.config.seat) ? 8
									* cellSize + 7 : cellSize) - headsHeight / 2;
					g0.setColor(13810328);
					g0.fillRect(i3 - 3, i4 - 3, headsHeight + 6, headsHeight + 6);
					g0.setColor(0);
					g0.drawRect(i3 - 3, i4 - 3, headsHeight + 5, headsHeight + 5);
					AppUtils2.drawAnchoredImage(autoImage, i3, i4, autoImage
							.getWidth() / 2, 0, headsHeight, headsHeight, 4 | 16, g0);
				}
			}
		}
		g0.setClip(0, 0, 240, 320);
	}

	/**
	 * Shows the current side's used game time and, when a countdown time is set, the seconds left
	 * in the step or countdown.
	 */
	private void drawHud(Graphics g0) {
		if (phase != 5)
			return;
		int i1 = 0;
		if (opponentReturned) {
			// tickCount wraps back to 0, so a negative difference is corrected by adding 10000.
			i1 = tickCount - timerStart;
			if (i1 < 0)
				i1 += 10000;
		}
		// i2 is the game time limit in seconds. Example: game time 10:00 gives 600. If red has
		// used 590 and 15 ticks have passed, 605 reaches 600, so the clock shows 10:00 and a
		// 30-second countdown leaves 15.
		int i2 = gameMinutes * 60 + gameSeconds;
		int i3 = ((0 == board.currentSide) ? redTime : blackTime) + i1;
		if (i3 >= i2) {
			i3 = i2;
			remainingTime = byoyomiMinutes * 60 + byoyomiSeconds - i1;
		} else {
			remainingTime = stepMinutes * 60 + stepSeconds - i1;
		}
		if (remainingTime < 0)
			remainingTime = 0;
		int i4 = boardY + 4 * cellSize + (cellSize + 7) / 2
				- timeNumbersImage.getHeight() / 2;
		// Used time is drawn as mm:ss left of centre, with two 2x2 squares as the colon.
		int i5 = i3 / 60;
		g0.setColor(16776960);
		AppUtils2.drawNumber(i5, 2, 120 - 7 * digitWidth, i4, (byte) 0, g0,
				timeNumbersImage);
		int i7 = i3 % 60;
		g0.fillRect(120 - 5 * digitWidth + digitWidth / 3, i4 + digitWidth / 4,
				2, 2);
		g0.fillRect(120 - 5 * digitWidth + digitWidth / 3,
				i4 + 1 + digitWidth / 2, 2, 2);
		AppUtils2.drawNumber(i7, 2, 120 - 4 * digitWidth, i4, (byte) 0, g0,
				timeNumbersImage);
		if (byoyomiMinutes * 60 + byoyomiSeconds > 0) {
			int i6 = remainingTime / 60;
			AppUtils2.drawNumber(i6, 2, 120 + 2 * digitWidth, i4, (byte) 0, g0,
					timeNumbersImage);
			i7 = remainingTime % 60;
			g0.fillRect(120 + 4 * digitWidth + digitWidth / 3,
					i4 + digitWidth / 4, 2, 2);
			g0.fillRect(120 + 4 * digitWidth + digitWidth / 3, i4 + 1
					+ digitWidth / 2, 2, 2);
			AppUtils2.drawNumber(i7, 2, 120 + 5 * digitWidth, i4, (byte) 0, g0,
					timeNumbersImage);
		}
	}

	private void drawSelection(Graphics g0) {
		// Board coordinates are 1-based, and a column of 0 means the piece is off the board. Each
		// position is turned with mirrorPos before drawing, and rows 6 to 10 get the 7-pixel river
		// offset.
		for (int i4 = 0; i4 < 32; i4++)
			if (board.pieces[i4][0] > 0) {
				int[] position = mirrorPos(board.pieces[i4]);
				// The sprite column is pieceTypes mod 7. Indices 0-15 and 16-31 are the two sides
				// (i4/16), and the top sprite row is used when (mySide==0) equals
				// (playerSide==that side number).
				int i3 = ChessBoard.pieceTypes[i4] % 7;
				AppUtils2.drawAnchoredImage(pieceImage, boardX
						+ (position[0] - 1) * cellSize, boardY
						+ (position[1] - 1) * cellSize
						+ ((position[1] > 5) ? 7 : 0), i3 * pieceRadius,
						((board.mySide == 0) == (board.playerSide == i4 / 16))
								? 0 : pieceRadius, pieceRadius, pieceRadius,
						1 | 2, g0);
			}
		g0.setColor(16711680);
		int[] position;
		// hintFrom and hint squares get red outlines. A selectedIndex of 32 means nothing is
		// selected; otherwise the piece gets a blue double outline.
		if (board.hintFrom[0] > 0) {
			position = mirrorPos(board.hintFrom);
			g0.drawRect(boardX - cellSize
					/ 2 + (position[0] - 1) * cellSize, boardY - cellSize / 2
					+ (position[1] - 1) * cellSize
					+ ((position[1] > 5) ? 7 : 0), cellSize, cellSize);
		}
		if (board.hint[0] > 0) {
			position = mirrorPos(board.hint);
			g0.drawRect(boardX - cellSize
					/ 2 + (position[0] - 1) * cellSize, boardY - cellSize / 2
					+ (position[1] - 1) * cellSize
					+ ((position[1] > 5) ? 7 : 0), cellSize, cellSize);
		}
		g0.setColor(255);
		if (board.selectedIndex != 32) {
			position = mirrorPos(board.pieces[board.selectedIndex]);
			g0.drawRect(boardX - cellSize
					/ 2 + (position[0] - 1) * cellSize + 1, boardY - cellSize
					/ 2 + (position[1] - 1) * cellSize + 1
					+ ((position[1] > 5) ? 7 : 0), cellSize - 2, cellSize - 2);
			g0.drawRect(boardX - cellSize
					/ 2 + (position[0] - 1) * cellSize, boardY - cellSize / 2
					+ (position[1] - 1) * cellSize
					+ ((position[1] > 5) ? 7 : 0), cellSize, cellSize);
		}
		// The cursor uses cursorPos directly, without mirrorPos, because cursorPos is already in
		// screen orientation. It is hidden for spectators and once undoAccepted is set.
		if (!(undoAccepted) && !isSpectating) {
			g0.drawImage(cursorImage, boardX + (cursorPos[0] - 1) * cellSize,
					boardY + (cursorPos[1] - 1) * cellSize
							+ ((cursorPos[1] > 5) ? 7 : 0), 16 | 1);
		}
		if (!(waitingReply) && phase == 5) {
			// blinkCount moves one step toward zero each tick, so the mark shows on every other
			// tick: over piece 0 while it is positive, over piece 16 while it is negative.
			if ((blinkCount > 0 && blinkCount % 2 == 0) && phase == 5) {
				position = mirrorPos(board.pieces[0]);
				g0.drawImage(markImage, boardX + (position[0] - 1) * cellSize,
						boardY + (position[1] - 1) * cellSize + 7, 1 | 2);
			} else if ((blinkCount < 0 && blinkCount % 2 == 0)) {
				position = mirrorPos(board.pieces[16]);
				g0.drawImage(markImage, boardX + (position[0] - 1) * cellSize,
						boardY + (position[1] - 1) * cellSize, 1 | 2);
			}
		}
	}

	/**
	 * Covers the upper half of the board (rows 0-4) and the half below the river with boxes. Each
	 * box lists one seat's avatar, name, status and points, with our seat in the lower box.
	 */
	private void drawScorePanel(Graphics g0) {
		g0.setFont(AppUtils2.menuFont);
		int i1 = AppUtils2.menuFont.getHeight();
		g0.setColor(13810328);
		short i2 = boardX;
		short i3 = boardY;
		int i4 = i3 + 5 * cellSize + 7;
		int i5 = 4 * cellSize;
		g0.fillRect(i2 + 1, i3 + 1, 240 - 2 * i2 - 2, i5 - 2);
		g0.fillRect(i2 + 1, i4 + 1, 240 - 2 * i2 - 2, i5 - 2);
		g0.setColor(3546898);
		g0.drawRect(i2, i3, 240 - 2 * i2 - 1, i5 - 1);
		g0.drawRect(i2, i4, 240 - 2 * i2 - 1, i5 - 1);
		g0.setColor(16777215);
		g0.drawRect(i2 - 1, i3 - 1, 240 - 2 * i2 + 1, i5 + 1);
		g0.drawRect(i2 - 1, i4 - 1, 240 - 2 * i2 + 1, i5 + 1);
		for (byte b1 = 0; b1 < 2; b1 = (byte) (b1 + 1)) {
			int i3a = ((GameScreen3.config.seat == b1) ? i4 : i3) + 4
					+ textOffset[1];
			AppUtils2.drawAnchoredImage(headsImage, i2 + 4, i3a,
					(avatars[b1] < 105) ? avatars[b1] * headsHeight
							: 0, 0, headsHeight, headsHeight, 4 | 16, g0);
			g0.setColor(278396);
			g0.drawString(names2[b1], i2 + 6 + headsHeight, i3a, 4 | 16);
			g0.setColor(399412);
			g0.drawString("状态:" + statuses[b1], i2 + 5, i3a + i1, 4 | 16);
			g0.drawString("得分:" + points[b1], i2 + 5, i3a + 2 * i1, 4 | 16);
		}
	}

	/**
	 * i1 is a Canvas game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8). i2 is a key code, where
	 * 52, 54, 50, 56 and 53 are the number keys 4, 6, 2, 8 and 5, and 42 is the star key, which is
	 * ignored. onTouchTap passes FIRE with -999.
	 */
	protected void handleKey(int i1, int i2) {
		if (loading || waitingReply)
			return;
		if (game.getPlayers().ready) {
			// With the player panel open, only the four arrow actions are forwarded to it.
			if (i1 != 1 && i1 != 6 && i1 != 2 && i1 != 5)
				return;
			game.getPlayers().onKey(i1);
		} else if (i2 != 42) {
			// Spectators and phases 2 to 4 take no board or setup input.
			if (isSpectating
					|| (phase > 1 && phase < 5))
				return;
			if (!(gameStarted)) {
				// Before the game, only FIRE acts, and only while the right soft key reads raise
				// hand.
				if (rightSoftLabel == null || !rightSoftLabel.equals(AppUtils2.labelRaiseHand)
						|| i1 != 8)
					return;
				onSomething(AppUtils2.labelRaiseHand);
			} else if (phase == 1) {
				if (i1 == 2 || i2 == 52) {
					// The six fields wrap: left from 0 goes to 5, and right from 5 goes to 0.
					if (0 < selectedField) {
						selectedField = (byte) (selectedField - 1);
					} else
						selectedField = 5;
				} else if (i1 == 5 || i2 == 54) {
					if (selectedField < 5) {
						selectedField = (byte) (selectedField + 1);
					} else
						selectedField = 0;
				} else if (i1 == 1 || i2 == 50) {
					switch (selectedField) {
					case 0:
						// Game minutes stay in 1..59 and wrap at both ends.
						if (gameMinutes < 59)
							++gameMinutes;
						else
							gameMinutes = 1;
						break;
					case 1:
						if (gameSeconds < 59)
							++gameSeconds;
						else
							gameSeconds = 0;
						break;
					case 2:
						// Step and countdown times keep a 30-second floor. Minutes wrap to 0 only
						// when seconds are 30 or more, and seconds wrap to 0 only when minutes are
						// above 0, otherwise to 30. Example: step time 59:10, up on minutes, gives
						// 1:10, because 0:10 would be under 30 seconds.
						if (stepMinutes < 59)
							++stepMinutes;
						else
							stepMinutes = (stepSeconds >= 30) ? 0 : 1;
						break;
					case 3:
						if (stepSeconds < 59)
							++stepSeconds;
						else
							stepSeconds = (stepMinutes > 0) ? 0 : 30;
						break;
					case 4:
						if (byoyomiMinutes < 59)
							++byoyomiMinutes;
						else
							byoyomiMinutes = (byoyomiSeconds >= 30) ? 0 : 1;
						break;
					case 5:
						if (byoyomiSeconds < 59)
							++byoyomiSeconds;
						else
							byoyomiSeconds = (byoyomiMinutes > 0) ? 0 : 30;
						break;
					}
				} else if (i1 == 6 || i2 == 56) {
					switch (selectedField) {
					case 0:
						if (gameMinutes > 1)
							--gameMinutes;
						else
							gameMinutes = 59;
						break;
					case 1:
						if (gameSeconds > 0)
							--gameSeconds;
						else
							gameSeconds = 59;
						break;
					case 2:
						// Going down, the same floor applies. With step time 0:30, down on seconds
						// finds 30 not above 30 and wraps to 0:59.
						if (stepMinutes > ((stepSeconds >= 30) ? 0 : 1))
							--stepMinutes;
						else
							stepMinutes = 59;
						break;
					case 3:
						if (stepSeconds > ((stepMinutes > 0) ? 0 : 30))
							--stepSeconds;
						else
							stepSeconds = 59;
						break;
					case 4:
						if (byoyomiMinutes > ((byoyomiSeconds >= 30) ? 0 : 1))
							--byoyomiMinutes;
						else
							byoyomiMinutes = 59;
						break;
					case 5:
						if (byoyomiSeconds > ((byoyomiMinutes > 0) ? 0 : 30))
							--byoyomiSeconds;
						else
							byoyomiSeconds = 59;
						break;
					}
				}
			} else if (phase > 4) {
				// Board input is taken only on our turn.
				if (board.currentSide != board.mySide) {
					return;
				}
				if (i1 == 2 || i2 == 52) {
					// Columns wrap within 1..9 and rows within 1..10.
					if (cursorPos[0] - 1 >= 1)
						cursorPos[0] -= 1;
					else
						cursorPos[0] = 9;
				} else if (i1 == 5 || i2 == 54) {
					if (cursorPos[0] + 1 <= 9)
						cursorPos[0] += 1;
					else
						cursorPos[0] = 1;
				} else if (i1 == 1 || i2 == 50) {
					if (cursorPos[1] - 1 >= 1)
						cursorPos[1] -= 1;
					else
						cursorPos[1] = 10;
				} else if (i1 == 6 || i2 == 56) {
					if (cursorPos[1] + 1 <= 10)
						cursorPos[1] += 1;
					else
						cursorPos[1] = 1;
				} else if (i1 == 8 || i2 == 53) {
					// With a piece already selected, firing on another selectable square switches
					// the selection; firing on a legal target plays the move. With nothing
					// selected, firing selects the piece under the cursor.
					if (board.selectedIndex != 32) {
						if (board.isSelectable(selectedPos)) {
							board.selectedIndex = board.indexGrid[selectedPos[0]][selectedPos[1]];
						} else if (board.canMoveTo(
								board.selectedIndex, selectedPos)) {
							// The move is reported before board.move because the call reads the
							// piece's current square and the index at the target square, which the
							// move changes.
							session.drawBlock(
									board.selectedIndex,
									board.indexGrid[selectedPos[0]][selectedPos[1]],
									(byte) board.pieces[board.selectedIndex][0],
									(byte) board.pieces[board.selectedIndex][1],
									(byte) selectedPos[0],
									(byte) selectedPos[1],
									GameScreen3.config.seat);
							board.move(board.selectedIndex, selectedPos);
							// Clearing opponentReturned stops drawHud adding reconnect ticks, and
							// clearing blinkCount removes the blinking mark.
							opponentReturned = false;
							blinkCount = 0;
						}
					} else if (board.isSelectable(selectedPos))
						board.selectedIndex = board.indexGrid[selectedPos[0]][selectedPos[1]];
				}
				// selectedPos is recomputed after every key, so it matches the cursor before the
				// next FIRE.
				selectedPos = mirrorPos(cursorPos);
			}
		}
		canvas.repaint();
	}

	/**
	 * Dispatches soft-key and menu commands by label text, in priority order. While loading, only
	 * cancel is accepted; then menu selections are handled, then back from the player panel, then
	 * labels for the current phase.
	 */
	public void onSomething(String msg) {
		if (loading) {
			if (msg.equals(AppUtils2.labelCancel)) {
				loading = false;
				waitingForResult = false;
			}
			return;
		}
		if (menuActive && msg.equals(AppUtils2.labelSelect)) {
			if (!super.handleMenuCommand(msg)) {
				// Indices follow the menu built in onShow, which differs by role. For spectators,
				// 4 is quick game, 6 leave table and 7 return to main menu. For players, 4 is the
				// game submenu, 5 change table and 7 leave table.
				switch (AppUtils2.getSelection()[0]) {
				case 4:
					if (isSpectating) {
						exitReason = 5;
						forceQuit(false);
						return;
					}
					// A negative submenu index means the submenu is not open yet, so this select
					// opens it.
					if (AppUtils2.getSelection()[1] < 0) {
						AppUtils2.setSubmenuOpen(true);
						break;
					}
					switch (AppUtils2.getSelection()[1]) {
					case 0:
						// The enabled flags computed in drawBody gate these actions. The flag
						// numbers 51 to 53 identify the request in onMessageButton.
						if (!(AppUtils2.submenuEnabled[4][0])) {
							return;
						}
						SidePanel mbox0 = new SidePanel((byte) 2, "提示",
								"确定要悔棋吗?", AppUtils2.labelYes,
								AppUtils2.labelNo,
								10000, -7);
						mbox0.flag = 51;
						AppUtils2.enqueueScreen(mbox0);
						break;
					case 1:
						if (!(AppUtils2.submenuEnabled[4][1])) {
							return;
						}
						SidePanel mbox1 = new SidePanel((byte) 2, "提示",
								"确定要求和吗?", AppUtils2.labelYes,
								AppUtils2.labelNo,
								10000, -7);
						mbox1.flag = 52;
						AppUtils2.enqueueScreen(mbox1);
						break;
					case 2:
						if (!(AppUtils2.submenuEnabled[4][2])) {
							return;
						}
						SidePanel mbox2 = new SidePanel((byte) 2, "提示",
								"确定要认输吗?", AppUtils2.labelYes,
								AppUtils2.labelNo,
								6000, -7);
						mbox2.flag = 53;
						AppUtils2.enqueueScreen(mbox2);
					}
					break;
				case 5:
					if (isSpectating)
						break;
					// Changing table dismisses the score panel first.
					if (phase == 6)
						phase = 0;
					enterGame((byte) 4);
					break;
				case 6:
					if (isSpectating) {
						exitReason = 4;
						forceQuit(false);
						return;
					}
					break;
				case 7:
					if (isSpectating) {
						game.getDialog().setScreen((byte) 3, 0);
						canvas.showScreen((byte) 108, false);
					} else if (gameStarted) {
						// pendingOp 1 marks this leave confirmation; onMessageButton resets the
						// table if the player agrees.
						pendingOp = 1;
						AppUtils2.enqueueScreen(new SidePanel((byte) 2, "提示",
								"游戏已开始,\n强退会加倍扣分!\n确定退出吗?",
								AppUtils2.labelYes, AppUtils2.labelNo,
								6000, -7));
					} else {
						exitReason = 0;
						resetGameState();
						if (phase == 6)
							phase = 0;
						readyCount = 0;
						ready = false;
					}
				}
			}
		} else if (game.getPlayers().ready && msg.equals(AppUtils2.labelBack)) {
			game.getPlayers().ready = false;
			onShow();
			System.gc();
		} else if (phase == 6 && msg.equals(AppUtils2.labelContinue)) {
			phase = 0;
			loading = false;
			System.gc();
		} else if (phase == 1) {
			if (msg.equals(AppUtils2.labelOk)) {
				// Step time may not exceed game time. For example, game 5:00 (300 s) with step
				// 6:00 (360 s) brings up the error dialog.
				if (gameMinutes * 60 + gameSeconds < stepMinutes * 60
						+ stepSeconds) {
					showTimeSetup((byte) 1);
					return;
				}
				// The six values and our seat are sent, and phase 4 shows the waiting banner until
				// a reply arrives.
				session.setVisible(gameMinutes, gameSeconds, stepMinutes,
						stepSeconds, byoyomiMinutes, byoyomiSeconds,
						GameScreen3.config.seat);
				phase = 4;
			} else if (msg.equals(AppUtils2.labelCancel)) {
				exitReason = 0;
				resetGameState();
				displayHolder.setCurrent(canvas);
			}
		} else if (msg.equals(AppUtils2.labelRaiseHand)) {
			// Setting rank 3 removes the raise-hand soft key and ends the rank-2 deadlines in
			// updateAnimation.
			session.raiseHand();
			GameScreen3.config.rank = 3;
			setCountdown(0);
			if (!(game.getPlayers().isFlagged()))
				showToast("您不是超级玩家,不能踢人. 您可以发短信\"QQY\"到10600000000根据提示开通超级玩家功能.");
			else
				showToast("您是超级玩家,可以踢掉那些长时间不开始游戏的家伙!");
		} else if (msg.equals(AppUtils2.labelBack) && isSpectating) {
			exitReason = 4;
			forceQuit(false);
		}
		canvas.repaint();
	}

	protected void onTouchAction(int i1, int i2) {
		// With the player panel open, drags go to it.
		if (game.getPlayers().ready) {
			game.getPlayers().onDrag(i1, i2);
			return;
		}
		if (menuActive && i1 > 2 && i1 < 3 * menuItemWidth && i2 > menuY
				&& i2 < menuY + menuHeight && AppUtils2.getSelection()[0] == 4) {
			byte b2 = (byte) ((i1 - 2) / menuItemWidth);
		}
		if (loading)
			return;
	}

	public void onTouchTap(int i1, int i2) {
		if (game.getPlayers().ready) {
			game.getPlayers().onPress(i1, i2);
			return;
		}
		if (menuActive) {
			if (i1 > 2 && i1 < 3 * menuItemWidth && i2 > menuY
					&& i2 < menuY + menuHeight) {
			}
			return;
		}
		// Taps reach the board only for a player on turn in a running game.
		if (isSpectating || loading
				|| !(board.currentSide == board.mySide)
				|| !gameStarted)
			return;
		// The hit area extends half a cell past the outer lines. Example: x = boardX+40 gives
		// (40+13)/26+1 = 3, and for taps below row 4 the 7-pixel river is subtracted before
		// dividing, so rows stay within 1..10.
		if (i1 >= boardX - cellSize / 2
				&& i1 < boardX + 8 * cellSize + cellSize / 2
				&& i2 >= boardY - cellSize / 2
				&& i2 < boardY + 9 * cellSize + cellSize / 2 + 7) {
			cursorPos[0] = (byte) ((i1 - boardX + cellSize / 2) / cellSize + 1);
			cursorPos[1] = (byte) ((i2 - boardY + cellSize / 2 - ((i2 > boardY
					+ 4 * cellSize) ? 7 : 0)) / cellSize + 1);
			selectedPos = mirrorPos(cursorPos);
			// The tap is replayed as FIRE, so selection and move rules stay in handleKey.
			handleKey(8, -999);
		}
	}

	// 坐在另一方时坐标旋转180度
	private int[] mirrorPos(int[] pos) {
		// The board has 9 columns and 10 rows, so mirroring is 10-x and 11-y; for example, (5,8)
		// becomes (5,3). A new array is returned on every call, so callers can keep it.
		int[] position = new int[2];
		if (board.playerSide == 1) {
			position[0] = 10 - pos[0];
			position[1] = 11 - pos[1];
		} else {
			position[0] = pos[0];
			position[1] = pos[1];
		}
		return position;
	}

	public void resetCursor() {
		// Centre column, row 8, in screen orientation; selectedPos follows at once.
		cursorPos[0] = 5;
		cursorPos[1] = 8;
		selectedPos = mirrorPos(cursorPos);
	}

	/**
	 * Sets the soft-key labels: OK and cancel during time setup; otherwise menu on the left, with
	 * back for spectators. The right key is empty while loading without a pending reply, continue
	 * on the score panel, and raise hand in phase 0 for rank 2.
	 */
	private void updateSoftKeys() {
		if (phase == 1 && !isSpectating) {
			leftSoftLabel = AppUtils2.labelOk;
			rightSoftLabel = AppUtils2.labelCancel;
		} else {
			leftSoftLabel = AppUtils2.labelMenu;
			if (isSpectating) {
				rightSoftLabel = AppUtils2.labelBack;
			} else
				rightSoftLabel = (loading && !(waitingReply)) ? null
						: (phase == 6) ? AppUtils2.labelContinue
								: (phase == 0 && GameScreen3.config.rank == 2) ? AppUtils2.labelRaiseHand
										: null;

		}
		// A global loading flag in GameScreen2 clears the right key whatever was chosen above.
		if(GameScreen2.loading)
			rightSoftLabel=null;
	}

	/**
	 * A kind below 10 enters time setup with a 60-tick countdown, except kind 1, which only shows
	 * the step-time error. Kinds 10, 20 and 30 show the opponent's draw request, undo request or
	 * time settings for agreement.
	 */
	public void showTimeSetup(byte kind) {
		if (isSpectating)
			return;
		if (kind < 10) {
			if (kind == 1) {
				AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示",
						"设置错误,步时不能大于局时!",
						null, AppUtils2.labelOk,
						5000, -7));
				return;
			}
			menuActive = false;
			phase = 1;
			countdown2 = 60;
			selectedField = 0;
		} else if (kind == 10 || kind == 20 || kind == 30) {
			returnToMenu();
			// The first queued kind-2 popup is removed before the new one is queued.
			if (GameScreen2.popups.size() > 0) {
				for (int i1 = 0; i1 < GameScreen2.popups.size(); ++i1) {
					if (((SidePanel) GameScreen2.popups
							.elementAt(i1)).kind == 2) {
						GameScreen2.popups
								.removeElementAt(i1);
						break;
					}
				}
			}
			SidePanel mb = new SidePanel((byte) 2, (kind == 30) ? "对方时间设置"
					: "提示",
					(kind == 10) ? "对方请求和棋,是否同意?"
							: (kind == 20) ? "对方请求悔棋,是否同意?"
									: "局时:"
											+ gameMinutes
											+ "分"
											+ gameSeconds
											+ "秒" + "\n" + "步时:"
											+ stepMinutes + "分"
											+ stepSeconds + "秒" + "\n"
											+ "读秒:" + byoyomiMinutes + "分"
											+ byoyomiSeconds + "秒",
					"同意", "拒绝", 10000, -7);
			// The flag carries the kind, so onMessageButton can tell which question was answered.
			mb.flag = kind;
			AppUtils2.enqueueScreen(mb);
		}
	}

	/**
	 * Handles answers to kind-2 dialogs, where i1 of -6 is treated as agreement. Flags 51 to 53
	 * are our own confirmations, 10, 20 and 30 are replies to the opponent, and pendingOp covers
	 * the leave and scheduled-task dialogs.
	 */
	public void onMessageButton(SidePanel mb, int i1) {
		if (mb.kind == 2) {
			byte kind = mb.flag;
			if (kind > 50 && kind < 54) {
				if (i1 != -6)
					return;
				if (kind == 53) {
					session.setHighlight(GameScreen3.config.seat);
				} else if (kind == 51) {
					session.selectIndex(GameScreen3.config.seat);
				} else if (kind == 52) {
					session.setSpeed(GameScreen3.config.seat);
				}
				// The request stays pending for 60 ticks of updateAnimation, with input blocked by
				// waitingReply and loading.
				pendingResult = kind;
				waitingReply = true;
				replyTimeout = 60;
				loading = true;
			} else if (kind == 10) {
				// The draw answer is sent either way. Agreeing also waits with pendingResult 200,
				// unless a wait is already running.
				session.setEnabled((i1 == -6),
						GameScreen3.config.seat);
				if (!(waitingReply)) {
					waitingReply = (i1 == -6);
					if (waitingReply)
						pendingResult = 200;
					else
						pendingResult = 0;

				}
			} else if (kind == 20) {
				session.replyUndo((i1 == -6),
						GameScreen3.config.seat);
				if (i1 == -6) {
					// Agreeing to undo sets undoAccepted, which hides the cursor in drawSelection.
					undoAccepted = true;
					board.clearDrawOffer();
				}
			} else if (kind == 30) {
				// Both clocks restart at zero whatever the answer, and refusing the settings
				// leaves the table.
				redTime = 0;
				blackTime = 0;
				session.replyTimeSettings((i1 == -6),
						GameScreen3.config.seat);
				if (i1 == -7) {
					exitReason = 0;
					resetGameState();
				}
			} else if (pendingOp == 1 && i1 == -6) {
				exitReason = 0;
				phase = 0;
				resetGameState();
			} else if (pendingOp == 3 && i1 == -6) {
				AppUtils2.scheduleTask((byte) 3);
			}
			// pendingOp is cleared after every kind-2 dialog, answered or not.
			pendingOp = 0;
		}
	}

	public void updateAnimation() {
		if (gameStarted) {
			// The reply wait ends after replyTimeout ticks with a notice to players; spectators
			// get no dialog.
			if (waitingReply && replyTimeout > 0) {
				replyTimeout -= 1;
				if (replyTimeout <= 0) {
					waitingReply = false;
					pendingResult = 0;
					GameScreen2.loading = false;
					if (GameTable.isSpectating)
						return;
					AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示",
							"由于对方无回应,服务器拒绝你的请求.",
							null, AppUtils2.labelOk, 6000,
							-7));
				}

			} else if (phase == 1) {
				// Time setup must be confirmed before countdown2 reaches 0, or the table is left;
				// at 6, a sound and vibration warn the player.
				countdown2 -= 1;
				if (countdown2 == 0) {
					displayHolder.setCurrent(canvas);
					exitReason = 0;
					resetGameState();
				} else if (countdown2 == 6) {
					AppUtils2.playSound((byte) 0, "mid");
					AppUtils2.vibrate(100);
				}
			}
			// tickCount runs 0..10000 and wraps, which drawHud corrects for.
			tickCount = (tickCount < 10000) ? (tickCount + 1) : 0;
			if (phase == 5) {
				// The turn blink and the six-second warning apply only during play.
				if (blinkCount > 0) {
					blinkCount -= 1;
				} else if (blinkCount < 0)
					blinkCount += 1;

				if (remainingTime == 6) {
					AppUtils2.playSound((byte) 0, "mid");
					AppUtils2.vibrate(100);
				}
			}
		} else {
			// Before a game, nothing is timed while a result is awaited or loading.
			if (waitingForResult || loading)
				return;
			// The score panel dismisses itself when the countdown reaches 25.
			if (countdown == 25 && phase == 6) {
				onSomething(AppUtils2.labelContinue);
				if (isSpectating)
					setCountdown(0);
				return;
			}
			if (isSpectating)
				return;
			// A queued message is shown once, then the table state is reset.
			if (!(pendingMessage == null)) {
				AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示",
						pendingMessage, null, AppUtils2.labelOk,
						4000, -7));
				pendingMessage = null;
				resetGameState();
			} else if (countdown == 6) {
				returnToMenu();
				phase = 0;
				loading = false;
				AppUtils2.playSound((byte) 0, "mid");
				AppUtils2.vibrate(100);
			}
			// For a rank-2 player who has not raised a hand, another player's raise cuts the
			// deadline to 10 seconds. ready marks that this warning was given. At 0, a warned
			// player just leaves, and an unwarned one also gets the 30-second notice.
			if (readyCount == 1 && countdown > 10
					&& GameScreen3.config.rank == 2) {
				returnToMenu();
				ready = true;
				AppUtils2.vibrate(100);
				setCountdown(10);
				AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示",
						"其他玩家已举手,请在10秒内举手,否则将退出游戏!", null,
						AppUtils2.labelOk, 5000, -7));
			} else if (ready && countdown == 0
					&& GameScreen3.config.rank == 2) {
				exitReason = 0;
				phase = 0;
				resetGameState();
			} else if (!(ready) && countdown == 0
					&& GameScreen3.config.rank == 2) {
				AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示",
						"30秒内未举手,系统请您离开游戏桌", null,
						AppUtils2.labelOk, 8000, -7));
				exitReason = 0;
				phase = 0;
				resetGameState();
			}
		}
	}

	/**
	 * Vibrates, saves state for players and disables the change-table item before the table's own
	 * start runs.
	 */
	public void startGame() {
		AppUtils2.vibrate(500);
		if (!isSpectating)
			AppUtils2.saveGameState(true);
		if (canvas.screenId == 105 && !isSpectating
				&& !game.getPlayers().ready) {
			AppUtils2.menuEnabled[5] = false;
		}
		// The score panel in phase 6 is not replaced by a new game until it is dismissed. (The
		// table's own start, not GameScreen2.enterGame, which asks for a quick match elsewhere.)
		if (phase != 6)
			super.startGame();
	}

	/**
	 * The player must match both the key id and the seat number. rank 5 marks them as dropped, and
	 * drawPieces overlays their seat.
	 */
	public void onPlayerOffline(byte id, int seat) {
		PlayerEntry player = MatchSlots
				.findByKey((short) id,
						playerTable.items);
		if (player == null || seat != player.number)
			return;
		player.rank = 5;
		MatchSlots.addOrReplace(player,
				playerTable.items);
		if (gameStarted)
			showToast(player.nickname + "(" + player.number
					+ ") " + "掉线,请等待");
	}

	/**
	 * rank 4 replaces the dropped mark, and opponentReturned makes drawHud add the ticks since
	 * timerStart to the clock.
	 */
	public void onPlayerReconnect(int seat) {
		if (!gameStarted)
			return;
		PlayerEntry player;
		for (int i1 = 0; i1 < playerTable.items.size(); ++i1) {
			player = (PlayerEntry) playerTable.items
					.elementAt(i1);
			if (player.number == seat) {
				showToast(player.nickname + "(" + player.number
						+ ")" + "掉线后又回来了!");
				player.rank = 4;
				opponentReturned = true;
				break;
			}
		}
	}

	/**
	 * Removes the first player still marked dropped (rank 5), and stops there. A spectator
	 * watching that seat leaves too. A pending request is then abandoned by clearing the board.
	 */
	public void removeEscapedPlayers() {
		returnToMenu();
		PlayerEntry player;
		for (int i1 = 0; i1 < playerTable.items.size(); ++i1) {
			player = (PlayerEntry) playerTable.items
					.elementAt(i1);
			if (player.rank == 5) {
				showToast(((PlayerEntry) playerTable.items
						.elementAt(i1)).nickname
						+ "("
						+ ((PlayerEntry) playerTable.items
								.elementAt(i1)).number + ")" + "逃跑");
				playerTable.items.removeElementAt(i1);
				if (isSpectating
						&& player.seat == GameScreen3.config.seat) {
					exitReason = 4;
					forceQuit(true);
				}
				break;
			}
		}
		AppUtils2.saveGameState(false);
		if (waitingReply && gameStarted) {
			this.clearBoard();
			phase = 0;
			setAllStatus((byte) 2);
			loading = false;
			waitingReply = false;
			pendingResult = 0;
		}
	}

	/**
	 * Removes the fleeing player and resets the raise-hand state. If a game was running, the board
	 * is cleared, and players get a notice and call enterGame with 2. Spectators watching that
	 * seat leave.
	 */
	public void onPlayerEscape(byte id, int seat) {
		PlayerEntry player = MatchSlots
				.findByKey((short) id,
						playerTable.items);
		if (player == null || seat != player.number)
			return;
		MatchSlots.removeById(seat,
				playerTable.items);
		ready = false;
		readyCount = 0;
		if (gameStarted) {
			this.clearBoard();
			phase = 0;
			if (!(isSpectating)) {
				AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示",
						player.nickname + "(" + player.number + ") "
								+ "逃跑", null, AppUtils2.labelOk,
						4000, -7));
				enterGame((byte) 2);
			}
		}
		if (isSpectating && id == GameScreen3.config.seat) {
			exitReason = 4;
			forceQuit(true);
		}
	}
}
