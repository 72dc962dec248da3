/*
 * Runs the sign-in screen for a J2ME canvas: it draws an account field, a masked password field,
 * four checkboxes and a drop-down of saved accounts, then sends the login through
 * UiConfig.getScreen(...).login. The integer mode drives everything: 0 is the main form, 1 the
 * account drop-down, 2 and 3 a system TextBox for the account or the password, 5 the animated
 * waiting view and 6 a captcha Form. Key, touch and command handlers move between modes, tick()
 * runs the timeouts and auto-login, and onCaptcha() builds the captcha form when an image arrives.
 * Saved accounts live in the parallel arrays accountIds and accountPasswords, most recent first,
 * read and written through AppUtils2.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

// 登录界面
public class AccountScreen extends GameScreen2 {
// 命令回调
	public void onSomething(String cmd) {
		// The inline field editors get first claim on every command; if either one consumes it,
		// nothing else here runs.
		if (qqField.handleCommand(cmd))
			return;
		if (pwdField.handleCommand(cmd))
			return;
		// 菜单命令
		if (menuActive && cmd.equals(AppUtils2.labelSelect) && !game.getScore().waiting) {
			if (mode == 0) {
				// 选择菜单项
				UsageStats.record(screenId);
				// The first selection index follows the order of the list built in showMenu:
				// login, register, clear account, help, back to main menu.
				switch (AppUtils2.getSelection()[0]) {
					case 0 :
						// Item 0 re-enters this method with the same command the right soft key
						// sends, so the menu and the soft key share one login path.
						onSomething("登录");
						return;
					case 1 :
						canvas.showScreen((byte)106, false);
						game.getKeyHandler().startBrowser();
						game.getKeyHandler().openUrl("http://qq.3g.qq.com/g/s?aid=getQQ", null,
								AppConfig.pageEncoding);
						break;
					case 2 : {
						// Flag 47 marks this confirmation so onMessageButton can tell it apart and
						// remove the account on the yes button.
						SidePanel h = new SidePanel((byte)2, null,
								"您确定要清除此帐号?\n注意: 清除后无法恢复.",
								AppUtils2.labelYes, AppUtils2.labelNo, 6000, -7);
						h.flag = 47;
						AppUtils2.enqueueScreen(h);
						canvas.repaint();
						break;
					}
					case 3 :
						// pendingState is set to 100, which is also this screen's id, before the
						// help screen opens.
						HelpMenuScreen.currentSection = HelpMenuScreen.HELP_LOGIN;
						HelpMenuScreen.pendingState = 100;
						canvas.showScreen((byte)111, true);
						break;
					case 4 :
						game.getDialog().setScreen((byte)3, 0);
						canvas.showScreen((byte)108, false);
						break;
				}
			}
			return;
		}
		// 输入界面, 登录界面
		if ((mode == 0 || autoLogin) && cmd.equals("登录") && !game.getScore().waiting) {
			// readInput parses both fields and returns false on bad input. autoLogin is cleared
			// only after a successful read, so a failed read leaves it set and tick keeps
			// retrying.
			if (!readInput()) {
				return;
			} else
				autoLogin = false;
			// 检查是否输入合法数据
			if (qqText != null && qqText.length() > 4 && Integer.parseInt(qqText) > 10000
					&& pwdText != null && pwdText.length() > 0
					&& passwordHash != null && passwordHash.length > 0) {
				// 发送登录数据
				GameScreen2.loading = false;
				// Reached only when the number has five or more digits and exceeds 10000 ("10001"
				// passes, "10000" fails the value test), and both the password text and its bytes
				// are non-empty. Clearing cancelled undoes an earlier logout or timeout, which
				// would otherwise make showMenu turn auto-login off.
				cancelled = false;
				try {
					qqNumber = Integer.parseInt(qqText);
					// Mode 5 switches drawBody to the waiting animation and sets tick counting
					// toward its timeout, so the timer restarts from 0.
					mode = 5;
					timer = 0;
					GameScreen3.currentMode = qqNumber;
					// 更新登录状态
					if (GameScreen3.turnCount < 10000)
						game.getCards().statusText = "正在登录,请稍候...";
					// The last login argument chooses the kind: 2 resumes when saved game state
					// exists and the last index matches lastStyle, 1 is used when the fourth
					// checkbox (quick start) is ticked, and 0 otherwise.
					if (AppUtils2.hasSavedState() && GameScreen3.lastIndex == UiConfig.lastStyle) {
						// 游戏没关闭而引起的重新登录，恢复游戏
						IdleMonitor.dialogShown = true;
						UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).login(qqNumber, passwordHash,
								(int) AppConfig2.heartbeatPeriod, (short)2);
					} else {
						IdleMonitor.dialogShown = false;
						if (checkboxes[3])
							// 快速开始的登录方式
							UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).login(qqNumber, passwordHash,
									(int) AppConfig2.heartbeatPeriod, (short)1);
						else
							// 普通登录方式
							UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).login(qqNumber, passwordHash,
									(int) AppConfig2.heartbeatPeriod, (short)0);
					}
				} catch (Exception ex) {
				}
				// 保存参数
				Config.autoLogin = checkboxes[1];
				// Checkboxes 1 and 3 are written into Config here and read back by showMenu on the
				// next visit.
				Config.keepPassword = checkboxes[3];
				
				// Checkbox 2 (mute) maps to soundLevel 0. Unticking it restores level 1 only when
				// the level was 0, so an existing higher level is kept.
				if (checkboxes[2])
					Config.soundLevel = 0;
				else if (Config.soundLevel == 0)
					Config.soundLevel = 1;
				// Saves once, after all three settings have changed.
				Config.save();
				// 已经在登录状态
				if (game.getScore().loggedIn) {
					game.getMapView().clearRefs();
				}
			} else {
				// Invalid input shows an error panel instead, and mode stays where it was.
				AppUtils2.enqueueScreen(new SidePanel((byte)1, null,
						"输入错误,请重新输入!", null, AppUtils2.labelOk, 4000, -7));
			}
		} else if (mode == 1) {
			// 选择帐号
			if (cmd.equals(rightSoftLabel)) {
				// 取消
				accountIndex = 0;
				// Cancelling the drop-down resets the highlight to the first row; showMenu then
				// puts mode back to 0, or to 5 when auto-login is on.
				showMenu();
			} else if (cmd.equals(AppUtils2.labelSelect)) {
				// An index equal to accountIds.length is the extra "输入帐号" row drawn after the
				// saved numbers; choosing it opens a TextBox instead of loading an entry.
				if (accountIndex >= accountIds.length) {
					// 请输入登录帐号
					openInput(focusIndex == 0);
					return;
				}
				mode = 0;
				selectAccount();
			}
		} else if (mode == 2 || mode == 3) {
			// 输入帐号
			if (focusIndex == 0 && cmd.equals(AppUtils2.labelOk)) {
				// Modes 2 and 3 receive the TextBox commands; focusIndex decides which field the
				// text goes into.
				setQq(inputBox.getString());
				if (qqText == null || qqText.length() <= 0) {
					setQq("");
					qqNumber = 0;
					return;
				}
				// A non-numeric entry shows an error and stores two spaces as the account text;
				// onMessageButton recognises that marker and reopens the input.
				try {
					qqNumber = Integer.parseInt(qqText);
				} catch (NumberFormatException ex) {
					AppUtils2.enqueueScreen(new SidePanel((byte)2, null, "输入错误,请重新输入!",
							null, AppUtils2.labelOk, 5000, -7));
					setQq("  ");
				}
			} else if (focusIndex == 1 && cmd.equals(AppUtils2.labelOk)) {
				String s = inputBox.getString();
				setPwd(s);
				// "******" is the placeholder shown for a stored password; leaving it untouched
				// keeps the stored bytes already in passwordHash.
				if (!s.equals("******"))
					passwordHash = UiConfig.toBytes(s);
				// 已登录时校验密码
				if (game.getScore().loggedIn) {
					// While logged in, the new password is accepted only when its byte length and
					// first two bytes match GameScreen3.dataBuffer. Otherwise the field gets the
					// two-space marker.
					if (passwordHash.length == GameScreen3.dataBuffer.length
							&& passwordHash[1] == GameScreen3.dataBuffer[1]
									&& passwordHash[0] == GameScreen3.dataBuffer[0]) {
					} else {
						AppUtils2.enqueueScreen(new SidePanel((byte)2, null, "输入错误,请重新输入!",
								null, AppUtils2.labelOk, 5000, -7));
						setPwd("  ");
					}
				}
			} else
				accountIndex = 0;
			// Every outcome, cancel included, drops the TextBox and returns the display to the
			// canvas in mode 0.
			inputBox = null;
			displayHolder.setCurrent(canvas);
			mode = 0;
		}
		// 验证码
		else if (mode == 6) {
			// An answer shorter than 4 characters only relabels the field and keeps the form open.
			if (cmd.equals(AppUtils2.labelOk) && inputField != null) {
				if (inputField.getString().length() < 4) {
					inputField.setLabel("请完整输入");
					return;
				}
				// submitCaptcha type 0 sends the typed answer; type 1, used for a new image, sends
				// no text.
				UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).submitCaptcha((short)0, inputField.getString());
				mode = 5;
				// 重置计时器
				timer = 0;
			} else if (cmd.equals("换图") && inputField != null) {
				// Changing the image shows a wait form; inputField is cleared so repeated "换图"
				// is ignored until onCaptcha builds a new field.
				captchaForm = new Form("");
				inputField = null;
				captchaForm.append("请稍候...");
				displayHolder.setCurrent(captchaForm);
				UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).submitCaptcha((short)1, null);
				// 重置计时器
				timer = 0;
				return;
			} else if (cmd.equals(AppUtils2.labelBack))
				logout();
			// OK, Back and any other captcha command end here: the canvas is shown again and the
			// image and field are released.
			displayHolder.setCurrent(canvas);
			// 清除东西
			inputField = null;
			screenImage = null;
		} else if (cmd.equals(AppUtils2.labelCancel)) {
			// 计时超过10后才允许取消
			if (timer > 10)
				logout();
		} else if (cmd.equals("删除"))
			// 确认删除帐号
			AppUtils2.enqueueScreen(new SidePanel((byte)2, null, "您确定要删除此帐号吗?",
					AppUtils2.labelYes, AppUtils2.labelNo, 6000, -7));
		else
			return;
		// Only the branches that handled a command reach this repaint; unmatched commands leave
		// through the final else.
		canvas.repaint();
	}

	/**
	 * The TextBox open in modes 2 and 3, null at other times.
	 */
	private TextBox inputBox;
	// 验证码表单
	private Form captchaForm;
	// set when the screen must be shown again before the next captcha form
	public int errorState;
	/**
	 * Captcha budget: showMenu sets it to 7 and each onCaptcha call takes one; at 0 the login is
	 * abandoned.
	 */
	private byte loginRetries;
	// 验证码提示文字
	public String captchaHint;
	/**
	 * 0 is the account field, 1 the password field, and 2 to 5 the checkboxes in labels order;
	 * handleKey keeps it below rowCount.
	 */
	public int focusIndex = 0;
	private byte rowCount = 6;
	// QQ号码
	public int qqNumber;
	// 密码
	public byte[] passwordHash;
	/**
	 * These strings mirror the inline fields' text. Two spaces ("  ") mark an entry that was
	 * rejected and must be typed again.
	 */
	public String qqText = "";
	public String pwdText = "";
	/**
	 * The size arguments match the TextBox maximum lengths used in openInput: 10 for the account
	 * and 16 for the password.
	 */
	private InputField qqField = new InputField(2, 10);
	private InputField pwdField = new InputField(0, 16);
	// 最后一次登陆的帐号保存在首位，第二位开始按照登陆的先后倒叙保存
	public int[] accountIds = null;
	/**
	 * Parallel to accountIds. A 16-byte array of all -1 means no password was saved for that
	 * number (see defaultPassword).
	 */
	public byte[][] accountPasswords = null;
	/**
	 * The highlighted drop-down row, from 0 to accountIds.length inclusive; the last value is the
	 * input row.
	 */
	private int accountIndex = 0;
	// 主菜单顶部
	private int listTop;
	// 选项左边
	private int listLeft;
	/**
	 * The height of each field and checkbox row. layoutRects and drawBody both derive positions
	 * from it, so the touch areas line up with the drawing.
	 */
	private int rowHeight;
	// 下拉按钮渐变色
	private int[] barColors;
	// 选项标签
	private String[] labels;
	// 选项的复选框
	public boolean[] checkboxes = {true, true, true, true};
	/**
	 * While true, refresh returns without repainting.
	 */
	private boolean cancelFlag = false;
	public boolean unusedFlag = false;
	// 0.主菜单 1.账号选择
	public int mode = 0;
	// 帐号保存最大数量
	private static int maxAccounts = 3;
	// 空密码
	private byte[] defaultPassword = null;
	// QQ客户端登陆超时标记
	public int timer;
	/**
	 * Drawn under the current number in the waiting view; showMenu supplies a default when it is
	 * null.
	 */
	public String statusText;

	/**
	 * In the waiting view, the lines of menuLines[lineIndex] are drawn near the bottom of the
	 * screen when that row is non-null.
	 */
	private String[][] menuLines;
	private int lineIndex = 0;
	/**
	 * Horizontal offset of the waiting animation. tick adds 6 each time and wraps it to 0 once it
	 * passes 170.
	 */
	private int scrollX = 0;

	/**
	 * Set by logout and by the timeout. It makes showMenu turn auto-login off until the next login
	 * attempt clears it.
	 */
	public boolean cancelled = false;

	/**
	 * While true, the login command is accepted outside mode 0, and tick keeps issuing it in mode
	 * 5 while a password is present.
	 */
	public static boolean autoLogin = false;
	// 布局信息
	private int[][] hitRects = null;
	// 帐号布局
	private int[][] accountHitRects = null;
	// 构造函数
	public AccountScreen(GameScreen3 i) {
		super(i);
		// screenId 100 is the id logout and onCaptcha pass to showScreen to bring this screen
		// back.
		screenId = 100;
		listTop = 35;
		kind = 1;
		// For example, with cjkCharWidth 12, rowHeight is 27 and listLeft (at the next line) is
		// 48.
		rowHeight = cjkCharWidth + 8 + 7;
		listLeft = cjkCharWidth << 2;
		// One gradient colour for each pixel row of the drop-down button, the same count
		// (rowHeight - 11) as the white field interior.
		barColors = AppUtils2.makeGradient(rowHeight - 11, 0x11aadd, 0x014873);
		labels = new String[] {"保存密码", "自动登录", "系统静音", "快速开始"};
		// Sixteen bytes of -1 form the "no password" pattern that loadAccounts and selectAccount
		// test for.
		if (defaultPassword == null) {
			defaultPassword = new byte[16];
			for (int j = 0; j < 16; j++)
				defaultPassword[j] = -1;
		}
		menuAllowed = true;
		// One hit rectangle per focus row (2 fields + 4 checkboxes = 6, equal to rowCount). The
		// account list has 4 rows: up to maxAccounts (3) saved numbers plus the input row.
		hitRects = new int[labels.length + 2][4];
		accountHitRects = new int[4][4];
		// 初始化布局信息
		layoutRects();
		
		AppUtils2.loadGameState();
	}
	// 重置屏幕，初始化默认参数
	public void reset() {
		// The account list is reloaded only when logged in or while LoginForm.state is below 5;
		// otherwise the current fields are kept.
		loading = false;
		errorState = 0;
		focusIndex = 0;
		scrollX = 0;
		AppUtils2.loadNames();
		if (game.getScore().loggedIn || LoginForm.state < 5) {
			// 刷新帐号列表
			loadAccounts();
		}
		game.getScore().state = -1;
	}
	// 显示菜单操作
	public void showMenu() {
		// "Clear account" is disabled when nothing is saved, when logged in, or while
		// LoginForm.state is 5 or 6.
		AppUtils2.setMenu(new String[] {"1.登录", "2.注册QQ号", "3.清除账户", "4.帮助", "5.回主菜单"},
				new boolean[] {true, true, (accountIds == null || game.getScore().loggedIn || LoginForm.state == 5 || LoginForm.state == 6)
				? false : true, true, true}, null, null);
		// Each menu visit restores the full captcha budget and drops any old hint.
		loginRetries = 7;
		captchaHint = null;

		// Auto-login stays ticked only together with "save password", matching the rule handleKey
		// applies when toggling.
		checkboxes[1] = Config.autoLogin && checkboxes[0];
		checkboxes[3] = Config.keepPassword;

		autoLogin = checkboxes[1];

		if (Config.soundLevel < 1)
			checkboxes[2] = true;
		else
			checkboxes[2] = false;

		// Auto-login is also suppressed without saved accounts or a password, after a cancel, or
		// while a login is already running.
		if (accountIds == null || passwordHash == null || cancelled || mode == 5)
			autoLogin = false;
		// An active login (mode 5) is left alone; otherwise auto-login starts the waiting view at
		// once and a manual visit shows the form.
		if (mode != 5)
			mode = autoLogin ? 5 : 0;
		// 每次打开菜单后，初始化菜单状态
		errorState = 0;
		if (statusText == null)
			statusText = "正在登录,请稍候...";
	}
	public void onEnter() {
		reset();
	}
	public void onShow() {
		showMenu();
	}
	public void onExit() {
		clearRefs();
	}
	// 释放资源
	public void clearRefs() {
		captchaForm = null;
		inputField = null;
		screenImage = null;
		captchaHint = null;
		inputBox = null;
	}
	// 保存QQ
	public void setQq(String s) {
		// Updates the string and the inline editor together, because drawBody reads the editor
		// while readInput and openInput read the string.
		qqText = s;
		qqField.setText(s);
	}
	// 保存密码
	public void setPwd(String s) {
		pwdText = s;
		pwdField.setText(s);
	}
	// 手机按键查询
	public void dispatchKey(int key, int type) {
		// While inline editing is active, keys reach the focused field first and fall through to
		// the base class only if it declines them.
		if (isPaused()) {
			boolean onQq = focusIndex == 0;
			boolean onPwd = focusIndex == 1;
			if (onQq) {
				if (qqField.handleInput(key, type))
					return;
			} else if (onPwd) {
				if (pwdField.handleInput(key, type))
					return;
			}
		}
		super.dispatchKey(key, type);
	}
	// 手机按键响应函数
	public void handleKeyEvent(int key, int type) {
		if (type == 35 && focusIndex == 1)
			return; // the press already stepped the password's letter mode (dispatchKey)
		if (isPaused() && type == 35) {
			boolean onPwd = focusIndex == 1;
			if (onPwd) {
				if (pwdField.handleInput(key, type))
					return;
			}
		}
		super.handleKeyEvent(key, type);
	}
	// 绘画函数
	protected void drawBody(Graphics g) {
		// The background and menu bar are drawn first so the fields paint over them.
		drawStripes(g);
		drawMenuBar(g);
		// 获取账户
		String qqStr = qqField.getText();
		// 获取密码
		String pwdMask = pwdField.getText();
		// 密码
		if (pwdMask != null && pwdMask.length() > 0)
			pwdMask = "******************".substring(0, pwdMask.length());
		// The password mask is cut from an 18-asterisk string to the typed length, so 5 characters
		// draw as five asterisks; the 16-character field limit keeps it in range.
		g.setFont(AppUtils2.menuFont);
		int i = listTop;
		// k is the field width on the 240-pixel layout, for example 240 - 48 - 6 = 186.
		int k = 240 - listLeft - 6;
		switch (mode) {
			case 0 :
			case 1 :
				// QQ号输入框 边框
				g.setColor((focusIndex == 0 && styleVariant == -1) ? 0x9fe5f6 : 0x777777);
				g.drawRect((listLeft + 1), i, k, (rowHeight - 8));
				g.setColor((focusIndex == 0 && styleVariant == -1) ? 0x11ddff : 0xbbbbbb);
				g.drawRect((listLeft + 2), (i + 1), (k - 2), (rowHeight - 10));
				// QQ号输入框 内部
				g.setColor(0xffffff);
				g.fillRect((listLeft + 3), (i + 2), (k - 3), (rowHeight - 11));
				g.fillRect((listLeft + 3), (i + rowHeight + 2), (k - 3), (rowHeight - 11));
				// 密码输入框 边框
				g.setColor((focusIndex == 1 && styleVariant == -1) ? 0x9fe5f6 : 0x777777);
				g.drawRect((listLeft + 1), (i + rowHeight), k, (rowHeight - 8));
				g.setColor((focusIndex == 1 && styleVariant == -1) ? 0x11ddff : 0xbbbbbb);
				g.drawRect((listLeft + 2), (i + rowHeight + 1), (k - 2), (rowHeight - 10));
				// QQ号输入框 焦点
				if (focusIndex == 0 && styleVariant == -1) {
					g.setColor(0x14a7e5);
					g.drawRect(listLeft, (i - 1), (k + 2), (rowHeight - 6));
				} else if (focusIndex == 1 && styleVariant == -1) {
					// 密码输入框 焦点
					g.setColor(0x14a7e5);
					g.drawRect(listLeft, (i + rowHeight - 1), (k + 2), (rowHeight - 6));
				}
				// QQ号输入 下拉按钮
				int arrowY = i + 2 + (rowHeight - 17) / 2;
				int arrowX = listLeft + 4 + k - 20;
				// Each gradient colour fills one pixel row of the button; the first and last rows
				// are shortened by one pixel at each end to round the corners.
				for (int row = 0; row < barColors.length; row++) {
					g.setColor(barColors[row]);
					g.drawLine((listLeft + 3 + k - 20) + ((row == 0 || row == barColors.length - 1) ? 1 : 0),
							(i + 2 + row), (listLeft + 2 + k - 3) -
							((row == 0 || row == barColors.length - 1) ? 1 : 0), (i + 2 + row));
				}
				//输入QQ号
				g.setColor(0xffffff);
				g.drawString("帐号: ", 8, i + 4 + textOffset[1], 20);
				//输入密码
				g.drawString("密码: ", 8, i + 4 + rowHeight + textOffset[1],
						20);
				//下拉箭头
				g.fillTriangle(arrowX + 2, arrowY, arrowX + 4 + 9, arrowY, arrowX
						+ 4 + 3, arrowY + 6);
				//QQ号码
				g.setColor((game.getScore().loggedIn && qqNumber > 10000)
						|| LoginForm.state == 5 ? 0xbbbbbb : 0);
				g.drawString(qqStr != null && qqStr.length() != 0 ? qqStr
						: "", listLeft + 3 + 2, i + 2 + 2 + textOffset[0], 20);
				//密码
				if (mode != 1) {
					g.setColor((game.getScore().loggedIn && qqNumber > 10000)
							|| LoginForm.state == 5 ? 0xbbbbbb : 0);
					g.drawString(pwdMask != null && pwdMask.length() != 0 ? pwdMask
							: "", listLeft + 3 + 2, i + rowHeight + 2 + 2 + textOffset[0], 20);
				}
				int boxSize = rowHeight - 12;
				for (int j = 0; j < labels.length; j++) {
					// Checkbox j sits on row j + 2, the same formula layoutRects uses; for
					// example, j = 0 with listTop 35 and rowHeight 27 gives rowY = 93.
					int rowY = i + 4 + (j + 2) * rowHeight;
					// "自动登录" is greyed while "save password" is off, because handleKey refuses to
					// toggle it then.
					g.setColor(!checkboxes[0] && j == 1 ? 0x888888 : 0xffffff);
					g.drawString(labels[j], listLeft + rowHeight - 2, rowY
							+ (boxSize - AppUtils2.menuFontMetrics[1]) / 2, 20);
					// 阴影
					g.setColor(0xaca899);
					g.drawLine(listLeft, rowY, listLeft, rowY + boxSize - 2);
					g.drawLine(listLeft, rowY, listLeft + boxSize - 2, rowY);
					g.setColor(0x716f64);
					g.drawLine(listLeft + 1, rowY + 1, listLeft + 1, rowY + boxSize
							- 3);
					g.drawLine(listLeft + 1, rowY + 1, listLeft + boxSize - 3, rowY
							+ 1);
					g.setColor(0xffffff);
					g.drawLine((listLeft + (boxSize - 1)), rowY, (listLeft + boxSize - 1),
							rowY + boxSize - 1);
					g.drawLine(listLeft, rowY + boxSize - 1, listLeft + boxSize - 1, rowY
							+ boxSize - 1);
					g.fillRect(listLeft + 2, rowY + 2, boxSize - 4, boxSize - 4);
					g.setColor(0xebe8d6);
					g.drawLine((listLeft + (boxSize - 2)), rowY + 1, listLeft + boxSize
							- 2, rowY + boxSize - 2);
					g.drawLine(listLeft + 1, rowY + boxSize - 2, listLeft + boxSize - 2,
							rowY + boxSize - 2);
					// The tick mark is made of two strokes, each three pixels thick.
					if (checkboxes[j]) {
						// 方快中的支票
						g.setColor(j == 1 && !checkboxes[0] ? 0x888888 : 0x00bb00);
						g.drawLine((listLeft + boxSize / 2 - 2), (rowY + boxSize / 2),
								(listLeft + boxSize / 2 - 4), (rowY + boxSize / 2 - 2));
						g.drawLine((listLeft + boxSize / 2 - 2), rowY + boxSize / 2 + 1,
								listLeft + boxSize / 2 - 4, rowY + boxSize / 2 - 1);
						g.drawLine((listLeft + boxSize / 2 - 2), rowY + boxSize / 2 + 2,
								listLeft + boxSize / 2 - 4, rowY + boxSize / 2);

						g.drawLine((listLeft + boxSize / 2 - 1), rowY + boxSize / 2 + 1,
								listLeft + boxSize / 2 + 4, rowY + boxSize / 2 - 4);
						g.drawLine(listLeft + boxSize / 2 - 1, rowY + boxSize / 2 + 2,
								listLeft + boxSize / 2 + 4, rowY + boxSize / 2 - 3);
						g.drawLine(listLeft + boxSize / 2 - 1, rowY + boxSize / 2 + 3,
								listLeft + boxSize / 2 + 4, rowY + boxSize / 2 - 2);
					}
					// 选择字段
					if (focusIndex == j + 2 && styleVariant == -1) {
						// 选择字段的阴影
						g.setColor(0x23b1c8);
						g.drawRoundRect(listLeft - 5, rowY - 5, 7 * cjkCharWidth,
								rowHeight - 3, 6, 6);
						// 内框
						g.setColor(0x9fe5f6);
						g.drawRoundRect(listLeft - 4, rowY - 4, 7
								* cjkCharWidth - 2, rowHeight - 5, 5, 5);
					}
				}
				if (mode == 1) {
					int itemHeight = cjkCharWidth + 8;
					// 输入框
					g.setColor(0xffffff);
					// The drop-down has accountIds.length + 1 rows, the extra one being the input
					// row.
					g.fillRect((listLeft + 2), (i + rowHeight - 6), (k - 1),
							((accountIds.length + 1) * itemHeight));
					// 下拉框
					g.setColor(0x11ddff);
					g.drawRect((listLeft + 1), i + rowHeight - 7, k, (accountIds.length + 1)
							* itemHeight + 1);
					// 选择帐号下拉列表
					for (int j = 0; j <= accountIds.length; j++) {
						if (j == accountIndex) {
							g.setColor(0x3997e3);
							g.fillRect((listLeft + 3), i + rowHeight - 7 + 2 + j
									* itemHeight, (k - 3), (itemHeight - 2));
							g.setColor(0xffffff);
						} else
							g.setColor(0x000000);
						g.drawString(j == accountIds.length ? "输入帐号" : Integer
								.toString(accountIds[j]), listLeft + 3 + 3, i
								+ rowHeight - 7 + 2 + 2 + j * itemHeight
								+ textOffset[0], 20);
					}
					// Soft-key labels are set during painting; onSomething compares commands
					// against rightSoftLabel in mode 1.
					leftSoftLabel = AppUtils2.labelSelect;
					rightSoftLabel = AppUtils2.labelCancel;
				} else {
					leftSoftLabel = AppUtils2.labelMenu;
					rightSoftLabel = "登录";
					// While a logout is pending, a notice replaces the form and both soft keys are
					// hidden.
					if (game.getScore().waiting) {
						drawTitleBox(g, "正在注销,请稍候...");
						leftSoftLabel = null;
						rightSoftLabel = null;
					}
				}
				break;
			case 5 :
				// The clip limits the scrolling images to a 170 x 28 band; it is reset to the full
				// 240 x 320 screen afterwards.
				g.setClip(35, 140, 170, 28);
				g.drawImage(GameHallScreen.spcImage, 35 + scrollX, 158, 24);
				g.drawImage(GameHallScreen.spcImage, 35 + scrollX, 158, 20);
				g.drawImage(GameHallScreen.ttImage, 30 + scrollX, 146, 20);
				g.setClip(0, 0, 240, 320);
				g.setColor(0xffffee);
				if (statusText != null) {
					// 显示当前QQ号
					g.drawString("当前QQ号:" + qqStr, 120, 130 - cjkCharWidth - 4, 17);
					// 显示正在登录
					g.drawString(statusText, 120, 130, 17);
				}
				if (menuLines != null && menuLines[lineIndex] != null) {
					g.setColor(0xd4e9fa);
					for (int line = 0; line < menuLines[lineIndex].length; line++)
						g.drawString(menuLines[lineIndex][line], 9,
								(AppUtils2.screenHeight - 2 * rowHeight + line
										* (rowHeight - 10)), 20);
				}
				// The waiting view offers only Cancel and closes the menu.
				leftSoftLabel = null;
				rightSoftLabel = AppUtils2.labelCancel;
				menuActive = false;
				break;
		}
		if (menuOpen)
			drawTabBar(g);
		// QQ号码
		if (isPaused() && (mode == 0 || mode == 1)) {
			boolean onQq = focusIndex == 0;
			boolean onPwd = focusIndex == 1;
			if (onQq) {
				if (qqStr == null || qqStr.length() == 0)
					qqStr = "";
				qqField.drawCursor(g, (listLeft + 3 + 2 + g.getFont().stringWidth(qqStr)),
						(i + 4 + textOffset[1]));
				qqField.drawOverlay(g, this);
			} else if (onPwd) {
				if (pwdMask == null || pwdMask.length() == 0)
					pwdMask = "";
				pwdField.drawCursor(g, (listLeft + 3 + 2 + g.getFont().stringWidth(pwdMask)),
						(i + 4 + rowHeight + textOffset[1]));
				pwdField.drawOverlay(g, this);
			}
		}
	}

	// 按键导航处理 TouchScreen/Keypad
	protected void handleKey(int key, int type) {
		// Key 1 moves focus up, 6 moves it down and 8 acts. On the account field, 8 opens the
		// drop-down when accounts exist and the field is not locked, or when the number text has
		// at most 4 characters. Otherwise 8 opens a TextBox for the focused field or toggles the
		// focused checkbox.
		if (mode == 0) {
			// At the top row, key 1 sets styleVariant to 0, which makes isPaused false and stops
			// inline editing.
			if (key == 1) {
				if (focusIndex > 0)
					focusIndex--;
				else if (styleVariant != 0)
					styleVariant = 0;
			} else if (key == 6) {
				if (focusIndex < rowCount - 1)
					focusIndex++;
			} else if (key == 8) {
				// QQ号码列表框为空或者是在键盘输入模式下
				// 按下确定键
				if (focusIndex != 0
						|| (accountIds == null || accountIds.length <= 0)) {
					// 选择选项的行为
					if (focusIndex >= 2) {
						// "Auto login" (focus 3) cannot change while "save password" is off, and
						// turning "save password" off also clears auto-login.
						if (checkboxes[0] || focusIndex != 3) {
							checkboxes[focusIndex - 2] = !checkboxes[focusIndex
									- 2];
							if (focusIndex == 2)
								checkboxes[1] = checkboxes[1]
										&& checkboxes[0];
						}
					}
					// 显示键盘进行输入
					else {
						openInput((focusIndex == 0));
						return;
					}
				}
				// 显示帐号下拉列表
				else if ((!game.getScore().loggedIn || qqNumber <= 10000)
						&& !(LoginForm.state == 5)
						|| qqText.length() <= 4)
					mode = 1;
			}
		} else if (mode == 1) {
			// The list wraps around: with 2 accounts, up from row 0 goes to row 2 (the input row)
			// and down from row 2 returns to 0.
			if (key == 1) {
				// 列表中向上移动
				if (accountIndex > 0)
					accountIndex--;
				else
					accountIndex = accountIds.length;
			} else if (key == 6) {
				// 列表中向下移动
				if (accountIndex < accountIds.length)
					accountIndex++;
				else
					accountIndex = 0;
			} else if (key == 8) {
				if (accountIndex >= accountIds.length) {
					openInput((focusIndex == 0));
					return;
				}
				mode = 0;
				selectAccount();
			}
		} else
			return;
		canvas.repaint();
	}
	// 判断是否在密码状态
	public boolean isPaused() {
		// True while inline typing is allowed: main mode, no menu, styleVariant not 0 and a text
		// field focused. A locked field may be typed into only when its password text is empty.
		boolean onQq = focusIndex == 0;
		boolean onPwd = focusIndex == 1;
		boolean locked = (game.getScore().loggedIn && qqNumber > 10000) || LoginForm.state == 5;
		boolean pwdEmpty = onPwd
				&& (locked && (pwdText == null || pwdText.length() == 0));

		boolean inMainMode = mode == 0;
		return (!menuOpen && inMainMode && styleVariant != 0 && !menuActive && (!locked || pwdEmpty) 
				&& (onQq || onPwd));
	}
	// 获取输入内容
	public boolean readInput() {
		// Returns false for an empty or non-numeric account, or a password that does not match
		// the logged-in number's, and marks the field with "  " for re-entry.
		qqText = qqField.getText();
		if (qqText != null && qqText.length() > 0) {
			try {
				qqNumber = Integer.parseInt(qqText);
			} catch (NumberFormatException ex) {
				AppUtils2.enqueueScreen(new SidePanel((byte)2, null,
						"输入错误,请重新输入!", null, AppUtils2.labelOk, 5000, -7));
				setQq("  ");
				return false;
			}
			pwdText = pwdField.getText();
			setPwd(pwdText);
			// The placeholder keeps the stored bytes; any other text is converted anew.
			if (!pwdText.equals("******"))
				passwordHash = UiConfig.toBytes(pwdText);
			// 已登录时校验密码
			if (game.getScore().loggedIn) {
				if (passwordHash.length == GameScreen3.dataBuffer.length
						&& passwordHash[1] == GameScreen3.dataBuffer[1]
								&& passwordHash[0] == GameScreen3.dataBuffer[0]) {
				} else {
					AppUtils2.enqueueScreen(new SidePanel((byte)2, null, "输入错误,请重新输入!",
							null, AppUtils2.labelOk, 5000, -7));
					pwdText = "  ";
					setPwd(pwdText);
					return false;
				}
			}
		} else {
			setQq("");
			qqNumber = 0;
			return false;
		}
		return true;
	}
	// 登出
	public void logout() {
		// cancelled must be set before reset and showMenu so auto-login is turned off. mode is
		// forced to 0 afterwards because showMenu keeps mode 5.
		timer = 0;
		cancelled = true;
		game.getScore().waiting = false;
		rightSoftLabel = null;
		reset();
		// 显示菜单提示
		showMenu();
		mode = 0;
		UsageStats.logoutCount++;
		game.getScore().isJoined = false;
		UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).logout();
		UiConfig.checkNetwork(false);
		// Shows this screen (id 100) again after the server logout.
		canvas.showScreen((byte)100, false);
	}
	// TouchScreen
	// 触摸屏点击记录()
	protected void onTouchAction(int x, int y) {
		// A press on a row only moves the focus or highlight, and repaints only when it changes.
		int index = hitTest(x, y);
		if (mode == 0) {
			if (index > -1 && index != focusIndex) {
				focusIndex = index;
			} else
				return;
		} else if (mode == 1) {
			if (index > -1 && index != accountIndex) {
				accountIndex = index;
			} else
				return;
		} else
			return;
		canvas.repaint();
	}
	// 触摸屏选中记录()
	protected void onTouchTap(int x, int y) {
		int index = hitTest(x, y);
		if (mode == 0) {
			// Tapping the row that already has focus acts like key 8.
			if (index == focusIndex)
				handleKey(8, -999);
		} else if (mode == 1) {
			if (index == accountIndex)
				handleKey(8, -999);
		}
	}
	// 触摸屏响应
	public int hitTest(int x, int y) {
		int index = -1;
		if (mode == 0) {
			for (int i = 0; i < hitRects.length; i++)
				if (AppUtils2.isInsideRect(x, y, (hitRects[i])))
					return i;
		} else if (mode == 1) {
			// Account rows exist only for the saved numbers plus the input row. With 2 accounts,
			// rows 0 to 2 are valid and a touch on row 3 returns -1.
			for (int i = 0; i < 4; i++)
				if (accountIds != null
						&& accountIds.length > 0
						&& AppUtils2.isInsideRect(x, y,
								accountHitRects[i])) {
					if (accountIds.length + 1 <= i)
						return -1;
					return i;
				}
		}
		return index;
	}	
	// 布局
	void layoutRects() {
		int top = listTop;
		int width = 240 - listLeft - 6;
		// Rows 0 and 1 match the field outlines in drawBody, and rows 2 and up match the checkbox
		// rows, with a wider hit width (9 characters against the 7 drawn).
		for (int row = 0; row < hitRects.length; row++) {
			if (row == 0) {
				hitRects[row][0] = listLeft;
				hitRects[row][1] = top - 1;
				hitRects[row][2] = width + 2;
				hitRects[row][3] = (rowHeight - 6);
			} else if (row == 1) {
				hitRects[row][0] = listLeft;
				hitRects[row][1] = top + rowHeight - 1;
				hitRects[row][2] = width + 2;
				hitRects[row][3] = (rowHeight - 6);
			} else {
				int y = top + 4 + row * rowHeight;
				hitRects[row][0] = listLeft - 5;
				hitRects[row][1] = y - 5;
				hitRects[row][2] = 9 * cjkCharWidth;
				hitRects[row][3] = rowHeight - 3;
			}
		}
		int itemHeight = cjkCharWidth + 8;
		for (int row = 0; row < 4; row++) {
			accountHitRects[row][0] = listLeft + 3;
			accountHitRects[row][1] = top + rowHeight - 7 + 2 + row
					* itemHeight;
			accountHitRects[row][2] = width - 3;
			accountHitRects[row][3] = itemHeight - 2;
		}
	}
	// 键盘输入
	private void openInput(boolean forQq) {
		// With a password present, the password cannot be edited while logged in, and neither
		// field can be edited while LoginForm.state is 5.
		if (pwdText != null && pwdText.length() > 0) {
			if ((game.getScore().loggedIn && !forQq)
					|| LoginForm.state == 5)
				return;
		}
		mode = forQq ? 2 : 3;
		// The box starts empty when there are no saved accounts or the input row was chosen.
		// Constraint 2 is the MIDP NUMERIC and 65536 is PASSWORD.
		inputBox = new TextBox(forQq ? "输入QQ号码:" : "输入QQ密码:",
				(accountIds == null || accountIds.length <= 0 || accountIndex >= accountIds.length) ? ""
						: (forQq ? qqText : pwdText),
				forQq ? 10 : 16,
				forQq ? 2 : 65536);
		inputBox.addCommand(new Command(AppUtils2.labelOk, 4, 1));
		inputBox.addCommand(new Command(AppUtils2.labelCancel, 2, 1));
		// The OK (type 4) and Cancel (type 2) commands are delivered to canvas as the listener.
		inputBox.setCommandListener(canvas);
		displayHolder.setCurrent(inputBox);
	}
	// 界面刷新
	public void refresh(boolean force) {
		loading = false;
		if (cancelFlag)
			return;
		canvas.repaint();
	}
	// 登录屏幕动画
	public void tick() {
		// Mode 5: advances the animation and times out after 1200 ticks, or after 100 once the
		// captcha budget is spent.
		if (mode == 5) {
			scrollX = scrollX > 170 ? 0 : scrollX + 6;
			timer++;
			if (timer >= 1200 || (loginRetries <= 0 && timer > 100)) {
				// 登陆超时
				timer = 0;
				cancelled = true;
				reset();
				// 显示菜单提示
				showMenu();
				mode = 0;
				// Only an exhausted captcha budget can leave the captcha form on the display, so
				// the canvas is restored in that case.
				if (loginRetries <= 0)
					displayHolder.setCurrent(canvas);
				AppUtils2.enqueueScreen(new SidePanel((byte)1, "提示",
						"登录超时,请确认网络正常后重新运行游戏错误ID:10",
						null, AppUtils2.labelOk, -1, -7));
				UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).logout();
				UiConfig.checkNetwork(false);
			} else if (autoLogin && passwordHash != null) {
				scrollX = 0;
				onSomething("登录");
			}
			canvas.repaint();
		} else if (mode == 6) {
			// 验证码界面
			timer++;
			// Mode 6: after 400 ticks a new image is requested. errorCode -42 makes the next
			// onCaptcha show the "expired" text; with no retries left, the login ends.
			if (timer > 400) {
				if (loginRetries > 0) {
					// 重新获取一张图片
					UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).submitCaptcha((short)1, null);
					GameScreen2.errorCode = -42;
					captchaHint = null;
					timer = 0;
				} else {
					inputField = null;
					screenImage = null;
					mode = 0;
					displayHolder.setCurrent(canvas);
					AppUtils2.enqueueScreen(new SidePanel((byte)3, null,
							"已超过允许的次数,服务器中止此次登录!", null, AppUtils2.labelOk, 6000, -7));
					UiConfig.checkNetwork(false);
				}
			}
		} else if (mode == 0) {
			// Mode 0 with a logout pending: the first tick sends the logout and sets ready, then
			// 50 more ticks pass before auto refresh is turned off.
			if (game.getScore().waiting) {
				if (!game.ready) {
					cancelled = true;
					timer = 0;
					game.ready = true;
					UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).logout();
					if (game.getScore().loggedIn)
						game.getMapView().hideChat();
					canvas.repaint();
				} else if (timer < 50)
					timer++;
				else {
					timer = 0;
					game.getPanel().setAutoRefresh(false);
				}
			}
			// Advances both inline fields each tick and repaints at once while a text field has
			// focus.
			qqField.tick();
			pwdField.tick();
			if (focusIndex == 0 || focusIndex == 1) {
				canvas.repaint();
				canvas.serviceRepaints();
			}
		}
	}
	// 对话框按键回调
	protected void onMessageButton(SidePanel h, int button) {
		// Only type-2 panels answered in mode 0 are handled.
		if (mode != 0 || h.kind != 2)
			return;
		// The yes button (-6) on the flag-47 panel removes the number currently in the field.
		if (h.flag == 47 && button == -6) {
			// The number in the field, which typing there changes without changing qqNumber.
			try {
				removeAccount(Integer.parseInt(qqField.getText()), false);
			} catch (NumberFormatException e) {
			}
		} else if (h.softKeyLabels[1].equals(AppUtils2.labelOk) && button == -7) {
			// Identity comparison works because the two-space marker is always assigned from the
			// literal "  ", and Java interns string literals. OK (-7) reopens the matching
			// TextBox.
			if (qqText == "  ") {
				setQq("");
				openInput(true);
			} else if (pwdText == "  ") {
				setPwd(null);
				openInput(false);
			}
		}
	}
	// 读取保存的QQ号码
	public void loadAccounts() {
		
		// Element 0 of the loaded Vector is the int[] of numbers and element 1 the matching
		// byte[][] of passwords.
		Vector v = AppUtils2.loadEntries();

		if (v != null) {
			accountIds = (int[])v.elementAt(0);
			accountPasswords = (byte[][])v.elementAt(1);
		}

		// The first entry is the last account used. Its password counts as saved if any of its 16
		// bytes is not -1.
		if (accountIds != null && accountIds.length > 0) {
			qqNumber = accountIds[0];
			setQq(String.valueOf(qqNumber));

			for (int i = 0; i < 16; i++) {
				if (accountPasswords[0][i] != -1) {
					setPwd("******");
					passwordHash = accountPasswords[0];
					checkboxes[0] = true;
					return;
				}
			}

			setPwd("");
			passwordHash = null;
			checkboxes[0] = false;

			return;
		}

		// With nothing saved, the lists are cleared; passwordHash is kept only if password text
		// was typed.
		accountIds = null;
		accountPasswords = null;
		qqNumber = 0;

		if (pwdText == null || pwdText.length() < 1)
			passwordHash = null;
	}
	// 移除QQ号，在显示方框内删除
	public void removeAccount(int qq, boolean all) {
		// Linear search; a number that is not saved returns with nothing changed.
		int found = 0;
		while (found < accountIds.length && accountIds[found] != qq)
			found++;
		if (found == accountIds.length)
			return;
		// The new arrays are one entry shorter, or null when the last account is removed.
		int[] ids = accountIds.length - 1 > 0
		? new int[accountIds.length - 1]
		: null;
		byte[][] passwords = accountIds.length - 1 > 0
		? new byte[accountIds.length - 1][]
		: null;
		int count = 0;
		if (ids != null) {
			for (int i = 0; i < accountIds.length; i++) {
				if (qq != accountIds[i]) {
					ids[count] = accountIds[i];
					passwords[count] = accountPasswords[i];
					count++;
				}
			}
		}
		accountIds = ids;
		accountPasswords = passwords;
		// The change is written to storage before the screen state is updated.
		AppUtils2.saveEntries(accountIds, accountPasswords);
		if (accountIds == null) {
			setQq("");
			setPwd("");
			qqNumber = 0;
			accountIds = null;
			if (!all)
				showMenu();
		} else {
			// When entries remain, the first one is loaded into the fields.
			accountIndex = 0;
			selectAccount();
		}

		if (game.getScore().waiting && game.getScore().state >= 2)
			UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).logout();

		// all suppresses both the menu refresh and reset, for callers that remove several entries.
		if (!all)
			reset();
	}
	// 保存一条帐号信息
	public void saveAccount(int qq, byte[] qim) {
		if (qq == 0 || qim == null)
			return;
		// With "save password" unticked, the -1 pattern is stored so the number is kept without
		// its password.
		if (!checkboxes[0])
			qim = defaultPassword;
		int savedIndex = 0;
		// 查找已保存的帐号
		if (accountIds != null && accountIds.length > 0) {
			for (; savedIndex < accountIds.length; savedIndex++) {
				if (qq == accountIds[savedIndex])
					break;
			}
			// 超过最大保存数时，复盖最后一个帐号
			if (savedIndex == accountIds.length
					&& accountIds.length == maxAccounts)
				savedIndex = accountIds.length - 1;
			// 复制
			if (savedIndex > 0 && savedIndex < accountIds.length) {
				// An existing entry moves to the front: saving B into [A,B,C] shifts to [A,A,C],
				// then [B,A,C]. Index 0 only overwrites the password.
				for (int index = savedIndex; index > 0; index--) {
					accountIds[index] = accountIds[index - 1];
					accountPasswords[index] = accountPasswords[index - 1];
				}
			} else if (savedIndex != 0) {
				// A new number with room left grows the arrays by one: [A,B] plus C becomes
				// [C,A,B].
				int[] newAccountList = new int[accountIds.length + 1];
				byte[][] newPasswordList = new byte[accountPasswords.length
						+ 1][];
				for (int index = 1; index < newAccountList.length; index++) {
					newAccountList[index] = accountIds[index - 1];
					newPasswordList[index] = new byte[6];
					newPasswordList[index] = accountPasswords[index
							- 1];
				}
				accountIds = newAccountList;
				accountPasswords = newPasswordList;
			}
		} else {
			accountIds = new int[1];
			accountPasswords = new byte[1][];
		}
		accountIds[0] = qq;
		accountPasswords[0] = qim;

		AppUtils2.saveEntries(accountIds, accountPasswords);
	}
	// 选择帐号
	private void selectAccount() {
		// Expects accountIndex below accountIds.length; callers route the input row elsewhere.
		qqNumber = accountIds[accountIndex];
		passwordHash = accountPasswords[accountIndex];
		String s = "" + qqNumber;
		setPwd("");
		setQq(s);
		// The placeholder and the "save password" tick appear only for a 16-byte entry that is not
		// all -1.
		if (passwordHash == null || passwordHash.length != 16)
			return;
		int i = 0;
		for (/**/; i < 16; i++) {
			if (passwordHash[i] != -1)
				break;
		}
		// 密码框输入的内容
		if (i < 16) {
			setPwd("******");
			checkboxes[0] = true;
		} else
			checkboxes[0] = false;
	}
	// 获取验证码
	public void onCaptcha(short type, byte[] data) {
		// Data of 20 bytes or fewer, or data that cannot be decoded, leads to an error panel and
		// the cards menu instead.
		screenImage = null;
		if (data != null && data.length > 20)
			try {
				screenImage = Image.createImage(data, 0, data.length);
			} catch (Exception ex) {
			}
		if (screenImage == null) {
			AppUtils2.enqueueScreen(new SidePanel((byte)3, "提示", "获取登录验证码图片出错!",
					null, AppUtils2.labelExit, 8000, -7));
			game.getCards().showMenu();
			return;
		}
		// A pending errorState first brings this screen (id 100) back before the form is shown.
		if (errorState != 0) {
			errorState = 0;
			canvas.showScreen((byte)100, false);
		}
		
		mode = 6;		
		timer = 0;
		captchaForm = new Form("");
		// Error codes below -10 add a hint: captchaHint when set, the "expired" text for -42,
		// otherwise "wrong code".
		if (errorCode < -10)
			captchaForm
			.append(captchaHint != null ? captchaHint
					: (errorCode == -42 ? "上一个验证码已失效."
					: "验证码错误,请重新输入!"));
		// Each image uses one retry. Starting from 7, at most 6 forms appear, and the seventh call
		// abandons the login.
		loginRetries--;
		if (loginRetries <= 0) {
			showMenu();
			displayHolder.setCurrent(canvas);
			AppUtils2.enqueueScreen(new SidePanel((byte)3, null,
					"已超过允许的次数,服务器中止此次登录!", null, AppUtils2.labelOk, 6000, -7));
			UiConfig.checkNetwork(true);
			return;
		}
		captchaForm.append("请输入图片中的验证码(不区分大小写):");
		ImageItem item = new ImageItem("", screenImage, 3, "", 0);
		captchaForm.append(item);
		// Constraint 2 is NUMERIC, 4 is URL and 0 is ANY. Layout 2048 on the next line is
		// LAYOUT_EXPAND, and the image uses LAYOUT_CENTER (3).
		inputField = new TextField("", "", 4, (type == 1 ? 2 : (type < 8 ? 4
				: 0)));
		inputField.setLayout(2048);
		captchaForm.append(inputField);
		captchaForm.addCommand(new Command(AppUtils2.labelOk, 4, 1));
		if (loginRetries > 0)
			captchaForm.addCommand(new Command("换图", 4, 2));
		captchaForm.addCommand(new Command(AppUtils2.labelBack, 2, 1));
		captchaForm.setCommandListener(canvas);
		displayHolder.setCurrent(captchaForm);
	}
}
