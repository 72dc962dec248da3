/*
 * Embeds a web browser panel in the game canvas, with an eight-entry menu, a store of up to eight
 * bookmarks kept as newline-separated text, and a five-slot page history. The constructor loads
 * bookmarks, startBrowser creates the panel, and drawBody, handleKey and onExit then use browser
 * without a null check. Menu picks and LCDUI command labels both arrive as strings in onSomething,
 * which uses inputMode to decide which Displayable becomes current. Browser callbacks such as
 * onProgress set loadState, statusText, the history and the msef flags, and drawBody reads these
 * to choose the status line and soft-key labels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The ChatListener callbacks below drive the status text, history, input boxes and download
 * prompts; startBrowser passes this instance to the PanelHandle constructor.
 */
public class BookmarkScreen extends GameScreen2 implements ChatListener {

	/**
	 * 浏览器插件对象
	 */
	public PanelHandle browser = null;

	/**
	 * 浏览器显示状态行的内容.
	 */
	private String statusText;

	/**
	 * 当前的浏览状态.
	 */
	private int loadState;

	/**
	 * 最近输入或打开的网址.
	 */
	private String pg;

	/**
	 * 浏览器页面历史网址,前进后退功能用.
	 */
	private String[] h;

	/**
	 * h里每条网址的页面数据.
	 */
	private byte[][] pgd;

	/**
	 * h数组的访问索引.
	 */
	private int hidx;

	/**
	 * 是否是刚按了"后退"的操作,用于定位h中上一条网址.
	 */
	private boolean fly;

	/**
	 * 菜单各子项的可用标记.
	 */
	private boolean[][] msef = { 
			null, 
			null, 
			{ true, true },
			{true, false, false, true, true, true, true }, 
			null, 
			null, 
			null,
			null 
	};
			
	/**
	 * 是否正在显示游戏搜索框.
	 */
	private boolean showingMenu;

	/**
	 * Shared by the URL prompt (mode 10), the game-name search (mode 1) and page-field input (mode
	 * 40); the labelOk branch reads it only while it is the current Displayable and then clears
	 * it.
	 */
	private TextBox inputBox;

	/**
	 * inputBox用的模式. <br>0:无输入框在使用;<br>1:搜索游戏名.<br>10:手输网址;<br>20:新增书签;
	 */
	public byte inputMode = 0;

	/**
	 * 书签编辑用表单.
	 */
	private Form bookmarkForm = null;

	/**
	 * 书签编辑的网址名称输入框.
	 */
	private TextField bkForm0;

	/**
	 * 书签编辑的网址输入框.
	 */
	private TextField bkForm1;

	/**
	 * 浏览器所允许的最多书签数.
	 */
	private final int maxBookmarks = 8;

	/**
	 * 当前保存的书签个数.
	 */
	public int bookmarkCount;

	/**
	 * 存放最多8条书签名称的一维数组.
	 */
	public String[] bookmarkNames;

	/**
	 * 存放最多8条书签地址的一维数组.
	 */
	public String[] bookmarkUrls;

	public static boolean initialized = false;

	/**
	 * Replaced by a fresh IMPLICIT list each time the bookmark list opens; open, edit and delete
	 * use its getSelectedIndex directly as an array index, so its rows must stay in the same order
	 * as bookmarkNames.
	 */
	private List bookmarkList;

	/**
	 * Fetch worker pool, created with arguments 3 and 20 and started before the PanelHandle that
	 * receives it is built.
	 */
	private HttpCommunicator3 cache;

	/**
	 * 手机游戏门户网址.
	 */
	public String defaultUrl = "http://portal.example";

	/**
	 * 浏览器上次按键处理后返回的状态.
	 */
	public static boolean downloadPrompted = false;

	/**
	 * 是否需要刷新浏览器渲染参数.
	 */
	public static boolean needsRedraw  = false;

	/**
	 * 保存要下载的应用路径,供判断处理用.
	 */
	private String pendingDownloadUrl;

	/**
	 * 返回时恢复的上一界面显示模式.
	 */
	public static byte savedDisplayId = -1;

	public static byte savedState = -1;

	/**
	 * Touch mode: below 0 no touch yet, 0 after keys, 1 after a tap marked the focused item.
	 */
	private int touchState = -1;

	/**
	 * 游戏内浏览器控制器构造函数,初始化执行.
	 * @param parent 上页面对象.
	 */
	public BookmarkScreen(GameScreen3 parent) {
		super(parent);
		screenId = 106;
		kind = 1;
		pg = "http://";
		bookmarkNames = new String[maxBookmarks];
		bookmarkUrls = new String[maxBookmarks];
		// Unused slots hold empty strings rather than null, so the delete compaction and
		// serializing can call length() and append on them.
		for (int i = 0; i < maxBookmarks; ++i) {
			bookmarkNames[i] = "";
			bookmarkUrls[i] = "";
		}
		bookmarkCount = 0;
		bookmarkList = new List("收藏列表", List.EXCLUSIVE);
		menuAllowed = true;
		// Restores saved bookmarks; loadBookmarks clears the arrays again before it parses.
		loadBookmarks(AppUtils2.loadName());
	}

	/**
	 * Only resumes a paused browser; unlike onShow it does not set stateFlag or rebuild the menu.
	 */
	public void onEnter() {
		if (browser != null && browser.isPaused()) {
			browser.resume();
		}
		showingMenu = false;
	}

	/**
	 * Clears download and input state so the next visit opens with no prompt, then releases the
	 * current page; the browser field itself is kept, so startBrowser later takes its resume
	 * branch.
	 */
	public void onExit() {
		downloadPrompted = false;
		inputMode = 0;
		showingMenu = false;
		browser.release();
		System.gc();
	}

	/**
	 * Rebuilds the menu on every show; only entries 3 and 4 have submenus, and msef supplies their
	 * per-item enabled flags, which onProgress keeps current.
	 */
	public void onShow() {
		stateFlag = 2;
		if (browser != null) {
			if (browser.isPaused()) {
				browser.resume();
			}
			// The cursor stays hidden until the first key or touch raises touchState to 0 or
			// higher.
			browser.setCursorHidden(touchState < 0);
		}
		AppUtils2.setMenu(new String[] { 
				"1.主页",
				"2.输入网址",
				"3.书签", 
				"4.常用操作", 
				"5.浏览设置", 
				"6.帮助", 
				"7.回QQ游戏",
				"8.回主菜单" 
			}, 
			new boolean[] { true, true, true, true, true, true, true, true },
			new String[][] { null, null, {"1.存为书签", "2.书签列表" }, 
				{ "1.刷新", "2.前进", "3.后退", "4.下滚屏",
						"5.上滚屏", "6.至页尾", "7.至页首" }, null, null, null, null }, msef);
	}

	protected void drawBody(Graphics g) {
		if (GameScreen2.inSubScreen) {
			canvas.getScreen().kind = 3;
			canvas.getScreen().titleText = "我的资料";
		}
		drawMenuBar(g);
			g.setColor(Config.lightTheme ? 16777215 : 14413295);
			// Fills the page area below the 25-pixel top bar; 240 is the fixed width used
			// throughout this screen.
			g.fillRect(0, 25, 240, AppUtils2.screenHeight - 25);
			g.setFont(AppUtils2.menuFont);
			//强制从25像素开始显示
			g.setClip(0, 25, 240, AppUtils2.screenHeight - 25);
			// needsRedraw is static, so code outside this instance can request new render
			// settings; applyRenderConfig clears it after applying them.
			if (needsRedraw) {
				applyRenderConfig();
			}
			browser.paint(g);
		// The clip is reset to the full 240x320 so the status bar, labels and overlays can draw
		// outside the page area.
		g.setClip(0, 0, 240, 320);
		// The status bar is cjkCharWidth + 8 high and pinned to the bottom; e.g. with cjkCharWidth
		// 12 on a 320-high screen it spans y 300 to 320.
		if (statusText != null) {
			g.setColor(1594243);
			g.fillRect(0, AppUtils2.screenHeight - cjkCharWidth - 8, 240,
					cjkCharWidth + 8);
			g.setFont(AppUtils2.menuFont);
			g.setColor(0x9FD4FF);
			g.drawString(statusText, 120, AppUtils2.screenHeight - cjkCharWidth - 4
					+ textOffset[1], Graphics.TOP | Graphics.HCENTER);
		}
		// Left soft label: search while the game-name box is up, none during load states 51, 53,
		// 54 or 55, and otherwise refresh in a subscreen or the menu label.
		if (showingMenu) {
			drawGameNameBox(g);
			leftSoftLabel = AppUtils2.labelSearch;
		}
		else if (loadState == 51 || loadState == 53 || loadState == 54 || loadState == 55) {
			leftSoftLabel = null;
		}
		else {
			if (GameScreen2.inSubScreen) {
				leftSoftLabel = "刷新";
			}
			else {
				leftSoftLabel = AppUtils2.labelMenu;
			}
		}
		// Right label priority: cancel during states 53 to 55, back from the search box, enter
		// after a tap marked an item, back when history allows it, then home; in a subscreen with
		// no history none of these runs and the old label stays.
		if (loadState == 55 || loadState == 53 || loadState == 54) {
			rightSoftLabel = AppUtils2.labelCancel;
		}
		else if (showingMenu) {
			rightSoftLabel = AppUtils2.labelBack;
		}
		else if (touchState == 1) {
			rightSoftLabel = "进入";
		}
		else if (msef[3][2]) {
			if (GameScreen2.inSubScreen) {
				rightSoftLabel = "返回";
			}
			else {
				rightSoftLabel = "后退";
			}
		}
		else if (!GameScreen2.inSubScreen) {
			rightSoftLabel = "主页";
		}
		if(loading){
			drawTitleBox(g, "请稍候...");
		}
		if (menuOpen) {
			drawTabBar(g);
		}

	}

	protected void handleKey(int type, int key) {
		if (loading) {
			return;
		}
		if (!showingMenu && statusText == null) {
			// downloadPrompted holds browser.hasFocus() from the previous key, so while a page
			// element has focus, key 2 goes to the browser instead of opening the search box.
			if (!downloadPrompted && key == Canvas.KEY_NUM2 && !GameScreen2.inSubScreen) {
				showingMenu = true;
			
			}
			else {
				
				boolean processed = browser.keyPressed(key);
				// A type-1 key that the browser did not consume switches back to key mode and
				// shows the cursor again.
				if (type == 1 &&
					!processed &&
					touchState != 0) {
						touchState = 0;
						browser.setCursorHidden(false);
					}
			}
		}
		else {
			// With the search box or a status line up, only a type-8 key outside a subscreen and
			// with no input box active does anything: it opens the game-name editor.
			if (!showingMenu || inputMode != 0 || type != 8 || GameScreen2.inSubScreen) {
				return;
			}
			// onIncoming sets inputMode to 40, so the next line has to overwrite it to make
			// labelOk store the text in gameName.
			onIncoming(0, "输入要搜索的游戏名:", gameName, false, null, 8);
			inputMode = 1;
		}
		// Recorded for the next key press.
		downloadPrompted = browser.hasFocus();
		canvas.repaint();
	}

	/**
	 * Shared labels such as cancel, back, open and save are told apart by inputMode: 10 URL box,
	 * 20 new bookmark, 30 bookmark list, 31 editing a bookmark, 40 page input, 1 search name.
	 */
	public void onSomething(String arg) {
		// While loading, only cancel is handled, and all it does is clear the loading flag.
		if (loading) {
			if (arg.equals(AppUtils2.labelCancel)) {
				loading = false;
			}
			return;
		}
		if (menuActive && arg.equals(AppUtils2.labelSelect)) {
			// getSelection()[0] is the top menu entry and [1] is the submenu item, which is below
			// 0 until an item has been chosen.
			int index = AppUtils2.getSelection()[0];
			UsageStats.record(screenId);
			if (index == 0) {
				openUrl(defaultUrl, null, AppConfig.pageEncoding);
			}
			else if (index == 1) {
				inputBox = new TextBox("请输入网址", "", 0x100, TextField.URL);
				inputBox.addCommand(new Command("打开", Command.OK, 1));
				inputBox.addCommand(new Command(AppUtils2.labelCancel, Command.BACK, 1));
				inputBox.setCommandListener(canvas);
				displayHolder.setCurrent(inputBox);
				inputMode = 10;
			}
			else if (index == 2) {
				// The first selection only opens the submenu; a later call carries the submenu
				// index and acts on it.
				if (AppUtils2.getSelection()[1] < 0) {
					AppUtils2.setSubmenuOpen(true);
				}
				//存为书签
				else if (AppUtils2.getSelection()[1] == 0) {
					// Slots are filled in order, so a count of 8 leaves no index for the mode-20
					// save to write to.
					if (bookmarkCount >= maxBookmarks) {
						AppUtils2.enqueueScreen(new SidePanel((byte) 1, null,
							"书签空间已存满,你必须删除一个才能保存新书签.请查看书签列表删除", null,
							AppUtils2.labelOk, 6 * 1000, -7));
						return;
					}
					//检查当前页面网址有无错误
					if (browser == null || browser.currentPage() == null) {
						return;
					}
					String name = browser.currentPage().title;
					String bkUrl = browser.currentPage().url;
					//检查当前url有无错误
					if (bkUrl == null || bkUrl.length() < 9) {
						AppUtils2.enqueueScreen(new SidePanel((byte) 1, null, "未能获取到当前网页地址,无法保存书签.", null,
							AppUtils2.labelOk, 4 * 1000, -7));
						return;
					}
					//检查当前标题有否错误,有则赋值给name
					if (name == null || name.length() < 1) {
						// An untitled page is named after its URL, cut to 16 characters plus "..."
						// when longer; e.g. a 30-character URL gives its first 16 characters
						// followed by the dots.
						int wmax = 16;
						if (bkUrl.length() > wmax) {
							name = bkUrl.substring(0, wmax) + "...";
						}
						else {
							name = bkUrl;
						}
					}
					//打开表单
					bookmarkForm = new Form("存为书签");
					bookmarkForm.append("名称：");
					bkForm0 = new TextField("", name, 0x100, TextField.ANY);
					bookmarkForm.append(bkForm0);
					bookmarkForm.append("网址：");
					bkForm1 = new TextField("", bkUrl, 0x100, TextField.ANY);
					bookmarkForm.append(bkForm1);
					bookmarkForm.addCommand(new Command("保存", Command.OK, 1));
					bookmarkForm.addCommand(new Command(AppUtils2.labelCancel, Command.BACK, 1));
					bookmarkForm.setCommandListener(canvas);
					displayHolder.setCurrent(bookmarkForm);
					// Mode 20 makes the save branch append the entry at index bookmarkCount.
					inputMode = 20;
				}

				//书签列表
				else if (AppUtils2.getSelection()[1] == 1) {
					// Rebuilt from the first bookmarkCount entries; open, edit and delete are
					// added only when there is a row to select.
					bookmarkList = new List("书签列表", List.IMPLICIT);
					if (bookmarkCount < 1) {
						bookmarkList.setTitle("书签列表(空)");
					}
					else {
						for (int i = 0; i < bookmarkCount; ++i) {
							bookmarkList.append(bookmarkNames[i], null);
						}
						Command bkCmd = new Command("打开", Command.OK, 1);
						bookmarkList.addCommand(bkCmd);
						bookmarkList.addCommand(new Command("编辑", Command.BACK, 1));
						bookmarkList.addCommand(new Command("删除", Command.BACK, 2));
						bookmarkList.setSelectCommand(bkCmd);
					}
					bookmarkList.addCommand(new Command(AppUtils2.labelBack, Command.BACK, 3));
					bookmarkList.setCommandListener(canvas);
					// Mode 30 lets back and cancel return to the canvas, and the edit form return
					// to this list.
					inputMode = 30;
					displayHolder.setCurrent(bookmarkList);
				}

			}
			else if (index == 3) {
				if (AppUtils2.getSelection()[1] < 0) {
					AppUtils2.setSubmenuOpen(true);
				}
				else {
					// Scrolling and page jumps are sent as number keys 4, 1, 6 and 3; back also
					// sets fly so the next opening event moves the history index down instead of
					// recording a page.
					switch (AppUtils2.getSelection()[1]) {
					case 0:
						browser.reload();
						break;
					case 1:
						browser.forward();
						break;
					case 2:
						browser.back();
						fly = true;
						break;
					case 3:
						browser.keyPressed(Canvas.KEY_NUM4);
						break;
					case 4:
						browser.keyPressed(Canvas.KEY_NUM1);
						break;
					case 5:
						browser.keyPressed(Canvas.KEY_NUM6);
						break;
					case 6:
						browser.keyPressed(Canvas.KEY_NUM3);
						break;
					}
				}
			}
			else if (index == 4) {
				//跳至设置-浏览设置
				Config.returnScreen = 106;
				// returnScreen is set to 106, this screen's id, before settings screen 115 is
				// shown.
				game.getRooms().selection[0] = 1;
				canvas.showScreen((byte) 115, true);
			}
			else if (index == 5) {
				//跳至帮助页 
				HelpMenuScreen.currentSection = HelpMenuScreen.HELP_SETTINGS;
				HelpMenuScreen.pendingState = 106;
				canvas.showScreen((byte) 111, true);
			}
			else if (index == 6 || index == 7) {
				if (index == 6) {
					// Score state 0 to 3 selects screens 102 to 105; any other value falls back to
					// screen 100.
					if (game.getScore().state == 0) {
						canvas.showScreen((byte) 102, false);
					}
					else if (game.getScore().state == 1) {
						canvas.showScreen((byte) 103, false);
					}
					else if (game.getScore().state == 2) {
						canvas.showScreen((byte) 104, false);
					}
					else if (game.getScore().state == 3) {
						canvas.showScreen((byte) 105, false);
					}
					else {
						canvas.showScreen((byte) 100, false);
					}
					 stateFlag = 0;
				}
				else {
					game.getDialog().setScreen((byte) 3, 0);
					canvas.showScreen((byte) 108, false);
				}
				 canvas.repaint();
				 System.gc(); 
			}
		}else if (arg.equals(AppUtils2.labelCancel)) {
			// Cancel on the edit form goes back to the bookmark list, cancel on any other box goes
			// back to the canvas, and with no box open it stops the page load.
			if (inputMode != 0) {
				if (inputMode == 31 && bookmarkList != null) {
					inputMode = 30;
					displayHolder.setCurrent(bookmarkList);
				}
				else {
					inputMode = 0;
					displayHolder.setCurrent(canvas);
					inputBox = null;
				}
			}
			else if (GameScreen2.inSubScreen) {
				browser.stop();
				rightSoftLabel = AppUtils2.labelBack;
			}
			else {
				browser.stop();
				rightSoftLabel = "后退";
			}
		}
		else if (arg.equals(AppUtils2.labelBack)) {
			// Leaving a subscreen restores the saved display kind and drops the browser, so the
			// next startBrowser builds a new one.
			if (GameScreen2.inSubScreen) {
				GameScreen2.stateFlag = 0;
				GameScreen2.inSubScreen = false;
				canvas.getScreen().kind = savedDisplayId;
				openSelectedMenu();
				browser = null;
			}
			else if (showingMenu) {
				showingMenu = false;
			}
			else if (inputMode == 30) {
				inputMode = 0;
				displayHolder.setCurrent(canvas);
			}
			else if (inputMode == 31 && bookmarkList != null) {
				displayHolder.setCurrent(bookmarkList);
				inputMode = 30;
			}
		}
		else if (arg.equals("刷新")) {
			browser.reload();
		}
		else if (arg.equals("编辑")) {
			if(bookmarkList == null)return;
			int idx = bookmarkList.getSelectedIndex();
			bookmarkForm = new Form("编辑书签");
			bookmarkForm.append("名称：");
			bkForm0 = new TextField("", bookmarkNames[idx], 0x100, TextField.ANY);
			bookmarkForm.append(bkForm0);
			bookmarkForm.append("网址：");
			bkForm1 = new TextField("", bookmarkUrls[idx], 0x100, TextField.ANY);
			bookmarkForm.append(bkForm1);
			bookmarkForm.addCommand(new Command("保存", Command.OK, 1));
			bookmarkForm.addCommand(new Command(AppUtils2.labelCancel, Command.BACK, 1));
			bookmarkForm.setCommandListener(canvas);
			displayHolder.setCurrent(bookmarkForm);
			inputMode = 31;
		}
		else if(arg.equals("删除")){
			if(bookmarkList == null)return;
			// Empties the chosen slot, then walks the live range swapping the empty slot forward;
			// e.g. deleting index 1 of 3 turns [a, "", c] into [a, c, ""].
			int idx = bookmarkList.getSelectedIndex();
			bookmarkNames[idx] = "";
			bookmarkUrls[idx] = "";
			--bookmarkCount;
			// Deleting the last live entry leaves the gap already at the end, so shifting runs
			// only when idx is below the new count.
			if (idx < bookmarkCount) {
				for (int i = 0; i < bookmarkCount; ++i) {
					if (bookmarkNames[i].length() < 1) {
						String tmpn = bookmarkNames[i];
						bookmarkNames[i] = bookmarkNames[i + 1];
						bookmarkNames[i + 1] = tmpn;
						String tmpu = bookmarkUrls[i];
						bookmarkUrls[i] = bookmarkUrls[i + 1];
						bookmarkUrls[i + 1] = tmpu;
					}
				}
			}
			// Removing the matching row keeps the list aligned with the arrays; when no bookmarks
			// remain, a new empty list with only a back command takes its place.
			if (bookmarkCount > 0)
				bookmarkList.delete(idx);
			else {
				bookmarkList = new List("书签列表(空)", List.IMPLICIT);
				bookmarkList.addCommand(new Command(AppUtils2.labelBack, Command.BACK, 1));
				bookmarkList.setCommandListener(canvas);
				displayHolder.setCurrent(bookmarkList);
			}
			// Written through saveName, the same store the constructor reads back with loadName.
			AppUtils2.saveName(serializeBookmarks());
		}
		else if (arg.equals(AppUtils2.labelSearch)) {
			if (gameName.trim().length() > 0) {
				UsageStats.searchCount++;
				// The search URL is GameScreen2.defaultUrl followed by the typed name, run through
				// convertUrl; gameName is then reset to a random entry of defaultNames.
				openUrl(convertUrl((new StringBuffer()).append(GameScreen2.defaultUrl).append(gameName).toString()), null, AppConfig.pageEncoding);
				inputBox = null;
				inputMode = 0;
				showingMenu = false;
				gameName = defaultNames[AppUtils2.randomBelow(defaultNames.length)];
			}
			else {
				AppUtils2.enqueueScreen(new SidePanel((byte) 1, null, searchErrorText,
					null, AppUtils2.labelOk, 6 * 1000, -7));
			}
			displayHolder.setCurrent(canvas);
			return;
		}
		else if (arg.equals("打开")) {
			if (inputMode == 10) {
				pg = inputBox.getString().trim();
				if (pg.indexOf("http://") == -1) {
					pg = "http://" + pg;
				}
				openUrl(pg, null, AppConfig.pageEncoding);
				inputBox = null;
			}
			else if (bookmarkList != null) {
				// With no URL box open, open acts on the selected bookmark row, whose index
				// matches the arrays.
				openUrl(bookmarkUrls[bookmarkList.getSelectedIndex()], null, AppConfig.pageEncoding);
			}
			displayHolder.setCurrent(canvas);
			inputMode = 0;
		}
		else if (arg.equals("保存")) {
			String name = bkForm0.getString().trim();
			String url = bkForm1.getString().trim();
			// After trimming, the name must be non-empty and the URL at least 6 characters,
			// otherwise nothing is stored.
			if (name.length() < 1 || url.length() < 6) {
				AppUtils2.enqueueScreen(new SidePanel((byte) 1, null,
					"保存失败.书签名称或网址不完整.", null, AppUtils2.labelOk, 5 * 1000, -7));
				displayHolder.setCurrent(canvas);
				inputMode = 0;
			}
			else {
				// Mode 20 appends a new entry; mode 31 overwrites the selected slot and rebuilds
				// the list rows from the arrays.
				if (inputMode == 20) {
					bookmarkNames[bookmarkCount] = name;
					bookmarkUrls[bookmarkCount] = url;
					++bookmarkCount;
					displayHolder.setCurrent(canvas);
					inputMode = 0;
				}
				else if (inputMode == 31 && bookmarkList != null) {
					int idx = bookmarkList.getSelectedIndex();
					bookmarkNames[idx] = name;
					bookmarkUrls[idx] = url;
					bookmarkList.deleteAll();
					for (int i = 0; i < bookmarkCount; ++i) {
						bookmarkList.append(bookmarkNames[i], null);
					}
					displayHolder.setCurrent(bookmarkList);
					inputMode = 30;
				}
				AppUtils2.saveName(serializeBookmarks());//修改成功可即时保存了
			}
		}
		else if (arg.equals("主页")) {
			openUrl(defaultUrl, null, AppConfig.pageEncoding);
		}
		else if (arg.equals("后退")) {
			browser.back();
			fly = true;
		}
		else if (arg.equals("进入") && touchState == 1) {
			// Enter after a tap replays a type-8 key with code 999 through dispatchKey.
			dispatchKey(8, 999);
			return;
		}
		else if (arg.equals("停止")) {
			// The body runs once: i is 1, so stop and release both run, and break exits the loop.
			int i = 1;
			while (i != 0) {
				if (i == 1) {
					browser.stop();
				}
				if (i == 1) {
					browser.release();
				}
				break;
			}
		}
		else if (arg.equals(AppUtils2.labelOk)) {
			// OK acts only while the input box is the current Displayable: mode 40 sends the text
			// to the page field and mode 1 stores it as the search name.
			if (inputBox != null && displayHolder.getCurrent().equals(inputBox)) {
				if (inputMode == 40 && !showingMenu) {
					browser.setInputText(inputBox.getString());
				}
				else if (inputMode == 1) {
					gameName = inputBox.getString();
				}
				inputBox = null;
				inputMode = 0;
				displayHolder.setCurrent(canvas);
				return;
			}
		}
		else if (arg.equals(AppUtils2.labelSend)) {
			// Sending needs at least 4 non-space characters in the first recommend field; task 1
			// is then scheduled.
			if ((recommendFields[0].getString()).trim().length() < 4) {
				return;
			}
			AppUtils2.scheduleTask((byte) 1);
			displayHolder.setCurrent(canvas);
		}
		else {
			return;
		}
		canvas.repaint();
	}

	/**
	 * 将输入的网址进行编码,失败时返回原文.
	 */
	public String convertUrl(String src) {
		// If urlEncode throws, the input is returned unencoded, so a failed encoding still yields
		// an address to open.
		String rtn = "";
		try {
			rtn = AppUtils.urlEncode(src);
		}
		catch (Exception e) {
			e.printStackTrace();
			rtn = src;
		}
		return rtn;
	}

	/**
	 * The first touch after key use only marks the focused item and sets touchState to 1, which
	 * makes the right soft key read enter; later presses outside layoutBounds go to the page.
	 */
	protected void onTouchAction(int x, int y) {
		if (touchState == 0) {
			touchState = 1;
			browser.panel.currentPage.mainRoot.isLeaf = true;canvas.repaint();
		}
		else if (!AppUtils2.isInsideRect(x, y, layoutBounds)) {
			browser.panel.onPointerPressed(x, y);
		}
	}

	/**
	 * Same rule as onTouchAction, but it forwards the release instead of the press.
	 */
	protected void onTouchTap(int x, int y) {
		if (touchState == 0) {
			touchState = 1;
			browser.panel.currentPage.mainRoot.isLeaf = true;canvas.repaint();
		}
		else if (!AppUtils2.isInsideRect(x, y, layoutBounds)) {
			browser.panel.onPointerReleased(x, y);
		}
	}

	/**
	 * Only index -6 on the two-button prompt tagged flag 50 by onInfo acts: it hands
	 * pendingDownloadUrl to the platform and exits the app if that succeeded.
	 */
	protected void onMessageButton(SidePanel msb, int index) {
		if (msb.kind == 2 && index == -6 && msb.flag == 50) {
			if (!AppUtils2.openUrl(pendingDownloadUrl)) {
				AppUtils2.enqueueScreen(new SidePanel((byte) 1, null, 
					"尝试打开系统浏览器下载应用程序失败.", null, AppUtils2.labelOk, 6 * 1000, -7));
			}
			else {
				Main.instance.exit();
			}
		}
	}

	/**
	 * 游戏内浏览器初始化，加载插件
	 */
	public void startBrowser() {
		// Builds the worker pool and browser only once, and later calls just resume a paused
		// browser; if construction throws, browser stays null and the rest of setup is skipped.
		if (browser == null) {
			try {
				cache = new HttpCommunicator3(3, 20);
				cache.startWorkers();
				// The panel covers the area below the 25-pixel bar, the same region drawBody clips
				// to.
				browser = new PanelHandle(
						(short) 0,
						(short) 25,
						(short) 240,
						(short) (AppUtils2.screenHeight - 25), this,
						Main.instance, 2, 4, cache);
			}
			catch (Exception e) {
				return;
			}
			
			browser.setClientInfo("MQH2009(Java)_beta1", "40.00.00", GameScreen3.title);
			if(touchState >= 0)browser.setCursorHidden(false);
			// History starts empty: index -1 means the first recorded page goes into slot 0 of the
			// five slots.
			hidx = -1;
			fly = false;
			pendingDownloadUrl = null;
			h = new String[5];
			pgd = new byte[5][];
			// Render settings are applied once here; later changes go through needsRedraw.
			applyRenderConfig();
		}
		else if (browser.isPaused()) {
			browser.resume();
		}
		showingMenu = false;
	}


	/**
	 * 在浏览器中打开指定地址.
	 * @param addr1 要打开的地址.
	 * @param data 要提交的POST数据.
	 * @param addr2 随请求一起传给浏览器的附加参数.
	 */
	public void openUrl(String addr1, byte[] data, String addr2) {
		// Counts each request in pageCount, then passes the address, POST data and third argument
		// unchanged to the browser.
		UsageStats.pageCount++;
		browser.open(addr1, data, addr2);
	}

	/**
	 * 设置游戏内浏览器渲染参数.
	 */
	public void applyRenderConfig() {
		// With no browser yet this returns without clearing needsRedraw, so the request stays
		// pending.
		if (browser == null) {
			return;
		}
		RenderSettings bks = new RenderSettings();
		bks.transcode = false;
		// The margin is 0 in compact layout and 8 otherwise; the background follows the light
		// theme.
		bks.margin = Config.compactLayout ? 0 : 8; //使用用户设置
		bks.fontSize = Config.browserFontSize;
		bks.backgroundColor = Config.lightTheme ? 0XFFFFFF : 0X93C0E5;
		browser.applySettings(bks);
		bks = null;
		needsRedraw  = false;
	}

	/**
	 * 收到目标网页传来的下载应用操作,弹出确认框.
	 * @param info
	 * @param targetUrl 要下载的应用地址.
	 */
	public void onInfo(int arg0, String info, String targetUrl) {

		// Steps the history index back by one before prompting.
		--hidx;
		// Keeps the target for onMessageButton, then stops and releases the browser, sets
		// loadState to 56 and queues a notice while a game is running, or otherwise a yes/no
		// prompt tagged flag 50.
		pendingDownloadUrl = targetUrl;
		SidePanel sp = null;
		if (GameTable.gameStarted) {
			sp = new SidePanel(
				(byte) 1,
				null,
				"您有游戏尚未结束,无法下载应用.请游戏结束后再试.", null,
				AppUtils2.labelOk, 8000, -7);
		}
		else {
			sp = new SidePanel((byte) 2, null,
				"下载应用需要调用手机浏览器,游戏大厅会被关闭,是否下载?", 
				AppUtils2.labelYes, AppUtils2.labelNo,
				15 * 1000, -7);
			sp.flag = 50;
		}

		browser.stop();
		browser.release();
		loadState = 56;

		AppUtils2.enqueueScreen(sp);
	}

	/**
	 * 收到页面输入相关调用,弹出输入框.
	 * @param wmt 输入类型
	 * @param content 输入框标题.
	 * @param defaultText 当前字段默认输入数据.
	 * @param ticket 是否为密码输入.
	 * @param keypadMode 输入法模式.
	 * @param maxLength 文本框最大字数限制.
	 */
	public void onIncoming(int wmt, String content, String defaultText, boolean ticket,
			String keypadMode, int maxLength) {
		// Longer default text is cut to maxLength, because an LCDUI TextBox cannot be created with
		// more text than its maximum size.
		if (defaultText.length() > maxLength) {
			defaultText = defaultText.substring(0, maxLength);
		}

		inputBox = new TextBox(content, defaultText, maxLength, ticket ? TextField.PASSWORD
			: TextField.ANY);
		inputBox.addCommand(new Command(AppUtils2.labelOk, Command.OK, 1));
		inputBox.addCommand(new Command(AppUtils2.labelCancel, Command.BACK, 1));
		inputBox.setCommandListener(canvas);
		displayHolder.setCurrent(inputBox);
		// Mode 40 sends the OK text back to the page through setInputText; handleKey overwrites it
		// with 1 when it opens the search box.
		inputMode = 40;
	}

	/**
	 * 网页数据加载完毕,交给浏览器显示.
	 * @param it 加载好的页面数据.
	 */
	public void onItemAdded(int arg0, Chat it) {
		// Releases the previous page and clears any pending download before the loaded page is
		// shown.
		browser.release();
		pendingDownloadUrl = null;
		System.gc();
		browser.show(it);
	}

	/**
	 * The title, request, replacement and avatar callbacks are ignored by this screen.
	 */
	public void onTitle(int arg0, String arg1) {}

	public void onRequest(int wmt, Chat cap, int hnd, String caption) {
	}

	public void onItemReplaced(int arg0, Chat oldItem, Chat newItem) {}

	public void onAvatar(int index, Image iurl) {}
	
	/**
	 * 网页加载状态变化,更新状态行及历史记录.
	 */
	public void onProgress(int port, int atoi) {
		// Status codes: 51 initialising, 53 and 54 opening, 55 loading images, 56 clears the
		// status line, 60 failure; any other code only updates loadState.
		loadState = atoi;
		if (atoi == 51) {
			statusText = "正在初始化,请稍候...";
		}
		else if (atoi == 53 && browser != null && !browser.isPaused()) {
			statusText = "正在打开,请稍候...";
			if (browser.currentPage() == null) {
				return;
			}
			String cHref = browser.currentPage().url;
			if (pg.length() < 8) {
				if (cHref != null) {
					pg = cHref;
				}
			}
			
			// After a back step the index only moves down; a normal open records the URL and page
			// data in the next slot and nulls the later slots, which drops forward history.
			if (fly) {
				if (hidx > 0) {
					--hidx;
				}
			}
			else {
				// E.g. at hidx 1 an open writes slot 2 and clears slots 3 and 4; at hidx 4 the
				// else branch shifts every entry down one, puts the new page in slot 4 and drops
				// the oldest.
				if (hidx < h.length - 1) {
					++hidx;
					h[hidx] = cHref;
					pgd[hidx] = browser.currentPage().data;
					if (hidx < 4) {
						for (int i = hidx + 1; i < h.length; ++i) {
							h[i] = null;
							pgd[i] = null;
						}
					}
				}
				else {
					for (int i = 0; i < h.length; ++i) {
						if (i < h.length - 1) {
							h[i] = h[i + 1];
							pgd[i] = pgd[i + 1];
						}
						else {
							h[i] = cHref;
							pgd[i] = browser.currentPage().data;
						}
					}
				}
			}
			// fly is reset on every opening event, so only the first load after back counts as a
			// back step.
			fly = false;
			
			// These lines refresh the "forward" and "back" entries of submenu 4. drawBody also uses
			// msef[3][2] to decide whether the left key shows back.
			msef[3][1] = (hidx < h.length - 1 && h[hidx + 1] != null);
			msef[3][2] = hidx >= 1;
			// The flags are pushed to the live menu only while screen 106, this one, is current;
			// otherwise onShow passes msef the next time it runs.
			if(canvas.screenId == 106){
				AppUtils2.submenuEnabled = msef;
			}
		}
		else if (atoi == 54) {
			statusText = "正在打开,请稍候...";
		}
		else if (atoi == 55) {
			statusText = "正在加载图片,请稍候...";
		}
		else if (atoi == 56) {
			statusText = null;
		}
		else if (atoi == 60) {
			statusText = "打开网页失败";
		}
		canvas.repaint();
	}
	
	/**
	 * 焦点选择事件.
	 * @param idx
	 */
	public void onSelect(int idx) {
		canvas.repaint();
	}

	/**
	 * Writes each live bookmark as name, newline, URL, newline; two bookmarks give four
	 * newline-terminated lines, and zero bookmarks give the empty string.
	 */
	private String serializeBookmarks() {
		StringBuffer sb = new StringBuffer();
		sb.append("");
		if (bookmarkCount > 0) {
			for (int i = 0; i < bookmarkCount; ++i) {
				sb.append(bookmarkNames[i]);
				sb.append('\n');
				sb.append(bookmarkUrls[i]);
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * 初始化加载书签.
	 * 如果src数据长度小于6或无换行符,认为是无效或无书签数据.
	 * @param src
	 */
	private void loadBookmarks(String src) {
		// Parses the serializeBookmarks format pair by pair and stops at the first empty name or
		// at a URL of 4 characters or fewer.
		bookmarkCount = 0;
		for (int i = 0; i < maxBookmarks; ++i) {
			bookmarkNames[i] = "";
			bookmarkUrls[i] = "";
		}
		// Text of 5 characters or fewer, or text with no newline, leaves zero bookmarks.
		if (src == null || src.length() <= 5 || src.indexOf("\n") == -1) {
			return;
		}
		int idx = 0;
		for (int i = 0; src.indexOf("\n") != -1; ++i) {
			idx = src.indexOf("\n");
			String bkname = src.substring(0, idx);
			src = src.substring(idx + 1);
			idx = src.indexOf("\n");
			String bkurl = src.substring(0, idx);
			if (bkname.length() <= 0 || bkurl.length() <= 4) {
				break;
			}
			bookmarkNames[i] = bkname;
			bookmarkUrls[i] = bkurl;
			src = src.substring(idx + 1);
			++bookmarkCount;
		}
	}

	public void onEvent(int arg0, short arg1, String arg2, String arg3) {
		
	}

	public void onNotice(int arg0, String arg1, String arg2) {
		
	}
}
