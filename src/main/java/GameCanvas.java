/*
 * Shows one active screen at a time, picked by a numeric id, on a full-screen canvas and forwards
 * key, pointer and command events to it. startThread or restart launches a thread whose run method
 * does one-time platform setup, shows screen 108 if none is active, then calls the screen's onTick
 * once per tick, sleeping to keep ticks about maxFrameMs apart. paint and switchScreen share the
 * lock object, so the screen is not painted while it is being swapped. stopLoop sets frame to -1,
 * which ends the loop at its next check.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable, CommandListener {

	// 只画出已加载的屏幕
	private GameScreen2 screen = null;
	public byte screenId;

	/**
	 * Zero-length array used only as a monitor shared by paint and switchScreen.
	 */
	private int[] lock = new int[0];

	/**
	 * Event kinds for dispatchKey and dispatchPointer; the literal 0 passed for the pound key
	 * equals kindKeyPress.
	 */
	private final int kindKeyPress = 0;
	private final int kindKeyRelease = 1;

	private final int kindPointerPress = 3;
	private final int kindPointerRelease = 4;
	private final int kindPointerDrag = 5;

	/**
	 * -1 means the loop is not running, which is how startThread avoids a second thread; run sets
	 * it to 0.
	 */
	private int frame = -1; 
	private int maxFrameMs = 100;
	/**
	 * Reset to 0 on key release; while above 0 the loop increments it each tick, and once past 3
	 * it resends lastKey as a press on every tick.
	 */
	public byte repeatCount = 0;   
	private int lastKey ;
	 
	private GameScreen3 game;

	/**
	 * Makes keyRepeated drop a repeat that arrives while an earlier one is still being handled.
	 */
	volatile boolean keyBusy = false;
	/**
	 * frame wraps to 0 after reaching this value, so it never goes negative and never stops the
	 * loop.
	 */
	private int frameLimit = 100000;

	private static boolean platformInit = false;

	public GameCanvas(GameScreen3 gameScreen) { 
		super();
		setFullScreenMode(true);
		this.game = gameScreen;
	}

	 

	protected void paint(Graphics g) {

		if (screen == null) {
			g.setColor(0);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(0XFFFFFF);
			g.setFont(AppUtils2.baseFont);
		    g.drawString("正在载入,请稍等...", 120, 160, 0X01 | 0X20);
			return; // 内容未加载前只显示载入提示
		}
		// The clip is fixed at 240x320, whatever getWidth and getHeight return.
		g.setClip(0, 0, 240, 320);

		// 重新画屏幕
		synchronized (lock) {
			// Checked again under the lock, which switchScreen also holds while it changes the
			// screen.
			if (screen != null) {
				 
				screen.paint(g);
			}
		}
	}
	 
	public void startThread() {
	  
		if (frame >= 0)
			return;
	  
		new Thread(this).start();
	}
 
	/**
	 * Setting frame to -1 lets the old loop exit; the one-second wait gives it time to do so
	 * before the new thread sets frame back to 0.
	 */
	public void restart() { 
		frame = -1;
		AppUtils2.sleep(1000);
		new Thread(this).start();
	}
	 
	public void stopLoop() {
	    frame = -1;
	} 

	public int getMaxFrameMs() { 
		return maxFrameMs;
	}
 

	// 切换游戏场景
	public void switchScreen(byte newScreen, boolean prepare,
			boolean reclaim) {

		synchronized (lock) {  
			GameScreen2 destScreen = findScreen(newScreen);
			  
			// An unknown id or the already-active screen is a no-op, so onExit and onShow are not
			// repeated.
			if (destScreen == null || destScreen == screen)
				return;
			// 切换前先做一些清理工作
			if (this.screen != null)
				this.screen.onExit();
			setFullScreenMode(true);
			this.screenId = newScreen;
			// 准备接手进行的场景
			if (prepare) 
				destScreen.onEnter();
			// 释放不用的场景
			if (reclaim)
				game.releaseScreen(this.screen);                             
			// releaseScreen runs before this assignment, so it gets the outgoing screen, which is
			// null on the first switch.
			this.screen = destScreen;
 
			this.screen.onShow();
			GameScreen2.onTimeoutFlag();
		 	 
			this.repaint();
			
		}
	}
 
	public void showScreen(byte newScreen, boolean prepare) {
		switchScreen(newScreen, prepare, false);
	}
 
	// 按场景编号取得场景
	private final GameScreen2 findScreen(byte k) {
		GameScreen2 scr = null;  
		// Ids 100 to 115 map to screens; any other id yields null, which switchScreen ignores.
		switch (k) { 
		case 100:
			scr = game.getCards();
			break;
		case 101:
			scr = game.getMenuScreen();
			break;
		case 102:
			scr = game.getCommandHandler();
			break;
		case 103:
			scr = game.getPointerHandler();
			break;
		case 104:
			scr = game.getPainter();
			break;
		case 105:
			scr = game.getTable();  
			break;
		case 106:
			scr = game.getKeyHandler(); 
			break;
		case 107:
			scr = game.getTableScreen(); 
			break;
			 
		case 108:
			scr = game.getDialog();
			break;
		case 109:
			scr = game.getNetwork(); 
			break;
		case 110:
			scr = game.getLobby(); 
			break;
		case 111:
			scr = game.getChat(); 
			break;
		case 112:
			scr = game.getTimer();  
			break;
		case 113:
			scr = game.getRanking();
			break;
		case 114:
			scr = game.getPopup(); 
			break;
		case 115:
			scr = game.getRooms();
			break; 
		default:
			break;
		}
		return scr;
	}

	public GameScreen2 getScreen() {
		return this.screen;
	}

	protected void keyPressed(int keyCode) {
		// Pound is dispatched only while poundEnabled; otherwise it only clears poundHeld and
		// leaves lastKey unchanged.
		if (keyCode == KEY_POUND) {
			if (GameScreen2.poundEnabled) {
				this.lastKey = keyCode;
				this.dispatchKey(keyCode,  0);
			} else {
				GameScreen2.poundHeld = false; 
		   	}

		} else {
			this.lastKey = keyCode;
			this.dispatchKey(keyCode, kindKeyPress);
		    
		 }

	}

	protected void keyReleased(int keyCode) {

		repeatCount = 0;
		this.dispatchKey(keyCode, kindKeyRelease);
	}

	protected void keyRepeated(int keyCode) {
		if(keyBusy) return;
		keyBusy = true;
		  
		// A held pound key sets poundHeld and is sent again as a press.
		if (keyCode == KEY_POUND) {
			GameScreen2.poundHeld = true;
			this.dispatchKey(keyCode, 0);
			keyBusy = false;
			return;
		} 
		 	     	 

		//将长按事件转换为一般事件	 	
	    if (getScreen() != null && this.equals(GameScreen2.displayHolder.getCurrent())
	    		&& getScreen().equals(game.getTableScreen())
	    		&& keyCode != KEY_NUM2 && keyCode != KEY_NUM8) {
			//处理长按
			int id = getGameAction(keyCode); 
			// Only on the table screen while this canvas is displayed: repeated UP or DOWN becomes
			// an extra press, except for keys 2 and 8.
			switch (id) {
			case UP:
			case DOWN:
				keyPressed(keyCode);
				break;
			default:
				break;
			}
	    }
  
		
		keyBusy = false;
	}

	private void dispatchKey(int keyCode, int kind) {
		if (screen == null)
			return;
		// -9999 reaches the screen when the key is excluded below or getGameAction throws; the raw
		// keyCode is always passed as well.
		int id = -9999;
		// 数字方向键和左右软键不转换为游戏动作
		if (keyCode != KEY_NUM2 && keyCode != KEY_NUM5 && keyCode != KEY_NUM8
				&& keyCode != KEY_NUM4 && keyCode != KEY_NUM6
				&& keyCode != -6 && keyCode != -7) {
			try {
				id = getGameAction(keyCode);
			} catch (Exception e) {
			}
		}
		 
		// Presses go to dispatchKey and releases to handleKeyEvent; any other kind is ignored.
		if (kind == kindKeyPress) {
			screen.dispatchKey(id, keyCode);
		} else if (kind == kindKeyRelease) {
			screen.handleKeyEvent(id, keyCode);
		}

	}

	public void commandAction(Command c, Displayable d) {
		if (screen == null)
			return;
		// While a message box is shown, command labels go to GameScreen2.onCommand instead of the
		// active screen.
		if (GameScreen3.messageShown) {// 游戏内消息框的命令响应
			GameScreen2.onCommand(c.getLabel());
		} else {
			screen.onSomething(c.getLabel());
		}
	}

	protected void pointerPressed(int x, int y) {
		dispatchPointer(x, y, kindPointerPress);
	}

	protected void pointerReleased(int x, int y) {
		dispatchPointer(x, y, kindPointerRelease);
	}

	protected void pointerDragged(int x, int y) {
		dispatchPointer(x, y, kindPointerDrag);
	}

	private void dispatchPointer(int x, int y, int kind) {
		if (screen == null)
			return;

		// Press and drag both go to pointerMoved; every pointer event is followed by a repaint.
		if (kind == kindPointerPress || kind == kindPointerDrag) {
			screen.pointerMoved(x, y);
		} else if (kind == kindPointerRelease) {
			screen.pointerReleased(x, y);
		}
		this.repaint();
	}

	public void run() {
		AppUtils2.sleep(500);
		// platformInit is static, so this setup runs only on the first run; the title falls back
		// to a fixed string when the platform property is null.
		if (!platformInit) {
			String mc = System.getProperty("microedition.platform");
		  
		  
				GameScreen3.title = mc == null ? "Motoa1200" : mc;
			 
			game.getMenu().setClientInfo("MQH2009(Java)_beta1", "40.00.00", GameScreen3.title);
			game.getMenu().start2();
			platformInit = true;
		}

		frame = 0;
		// The first screen, 108, is shown only after AppUtils2.initialize has run.
		if (screen == null) {
 
			AppUtils2.initialize();
			UsageStats.startTime = System.currentTimeMillis();
			this.showScreen((byte) 108, true);
		}
		long start = 0;

		int framesGone = 0;

		int deltaMs;
		while (frame >= 0) {
			start = System.currentTimeMillis();
			if(repeatCount>0) repeatCount++;
			if(repeatCount>3 ){
				dispatchKey(lastKey, 0);
			}
			if (screen != null)
				screen.onTick(frame);

			if (frame < frameLimit)
				frame++;
			else
				frame = 0;

			// With maxFrameMs 100: a 30 ms tick sleeps 70 ms; a 150 ms tick is clamped to 100 and
			// sleeps 0; a negative delta counts as 0 and sleeps 100.
			deltaMs = (int) (System.currentTimeMillis() - start);
			elapsedMs = deltaMs > maxFrameMs ? maxFrameMs : (deltaMs > 0 ? deltaMs
					: 0);
			AppUtils2.sleep(maxFrameMs - elapsedMs);

		}
	}

	/**
	 * Only run writes this value.
	 */
	private int elapsedMs = 0;
}
