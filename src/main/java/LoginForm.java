/*
 * Runs a login screen with an account-number field, a password field, three option checkboxes, a
 * dropdown of saved accounts and a progress view shown while a session starts. The static state
 * field picks what drawBody paints and how handleKey and onSomething react: 0 is the form, 1 the
 * dropdown, 2 and 3 a system TextBox editing the number or password, and 5 the login progress.
 * Typed text lives in two InputField objects, while qqNumber, password, loginUin and passwordHash
 * hold the values that validateInput and attemptLogin check. attemptLogin copies the options into
 * game.getCards() and Config, saves them, and then hands the number and hash to the controller.
 * tick animates the progress bar and gives up after a fixed count of ticks.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public class LoginForm extends GameScreen2 {
	/**
	 * Static, so every instance shares it; values used here are 0, 1, 2, 3, 5 and 6.
	 */
	public static int state = 0;

	/**
	 * 0 is the number field, 1 the password field, and 2 to 4 are the checkboxes at
	 * optionChecked[focusIndex - 2].
	 */
	private int focusIndex = 0;

	/**
	 * Counts ticks spent in state 5; reset by onShow and compared against 1800 in tick.
	 */
	private int timeoutTicks;

	public String statusText = "";

	private String[][] infoLines;

	private int lineOffset = 0;

	private int progressOffset = 0;

	/**
	 * Saved account numbers; the dropdown shows them plus one extra row for typing a new number.
	 */
	private int[] savedAccounts = null;

	private byte[][] savedPasswords = null;

	/**
	 * Ranges from 0 to savedAccounts.length, where the top value is the extra new-number row.
	 */
	private int selectedAccount = 0;

	private int contentTop;

	private int fieldX;

	private int rowHeight;

	private int[] gradientColors;

	private String[] optionLabels;

	/**
	 * Index 0 is save password, 1 is invisible login and 2 is mute, matching how onShow fills
	 * them.
	 */
	public boolean optionChecked[] = { true, false,
			false };

	private String qqNumber = "";

	public String password = "";

	private InputField qqInput = new InputField(2, 10);

	private InputField passwordInput = new InputField(0, 16);

	public int loginUin;

	public byte[] passwordHash;

	private TextBox editBox;

	private GameController loginController;

	/**
	 * Caps focusIndex at 4 in handleKey, so focus cycles over two fields and three checkboxes.
	 */
	private byte maxFocusIndex = 5;

	private byte[] emptyPasswordHash = null;

	public LoginForm(final GameController controller, GameScreen3 context) {
		super(context);
		this.screenId = 101;
		this.loginController = controller;
		// Each form row is a character width plus 15 pixels; with cjkCharWidth 12, rowHeight is 27
		// and fieldX is 48.
		this.rowHeight = cjkCharWidth + 8 + 7;
		this.fieldX = 4 * cjkCharWidth;
		this.contentTop = 35;
		this.gradientColors = AppUtils2.makeGradient(this.rowHeight - 11,
				0x0011AADD, 0x00014873);
		this.kind = 1;
		this.optionLabels = new String[] { "保存密码", "隐身登录QQ", "系统静音" };
		// a hash made only of 0xFF bytes stands for "no saved password"
		if (this.emptyPasswordHash == null) {
			this.emptyPasswordHash = new byte[16];
			for (int i = 0; i < 16; i++) {
				this.emptyPasswordHash[i] = -1;
			}
		}
		this.menuAllowed = true;
	}

	/**
	 * Resets per-visit flags, reloads saved accounts when needed, and fills the fields from the
	 * last values kept in game.getCards().
	 */
	public void onEnter() {
		loading = false;
		game.getScore().waiting = false;
		this.focusIndex = 0;
		// Accounts are reloaded when the score state is below -1, a user is already logged in, or
		// the cards mode is 0.
		if (game.getScore().state < -1
				|| game.getScore().loggedIn
				|| game.getCards().mode == 0) {
			game.getCards().loadAccounts();
		}
		this.savedAccounts = game.getCards().accountIds;
		this.savedPasswords = game.getCards().accountPasswords;
		this.setQqNumber(game.getCards().qqText);
		this.setPassword(game.getCards().pwdText);
		// loginUin and passwordHash are only overwritten when a positive stored number with a hash
		// exists, so earlier values survive otherwise.
		if (game.getCards().qqNumber > 0
				&& game.getCards().passwordHash != null) {
			this.loginUin = game.getCards().qqNumber;
			this.passwordHash = game.getCards().passwordHash;
		}
		stateFlag = 1;
		this.loginController.loadState();
	}

	public void onExit() {
		screenImage = null;
	}

	public void onShow() {
		// The third item is disabled when there are no saved accounts, a user is logged in, or the
		// cards mode is 5.
		AppUtils2.setMenu(new String[] { "1.登录", "2.注册QQ号", "3.清除账户", "4.帮助",
				"5.QQ游戏", "6.回主菜单" }, new boolean[] {
				true,
				true,
				this.savedAccounts == null || game.getScore().loggedIn
						|| game.getCards().mode == 5 ? false : true,
				true, true, true, true }, (String[][]) null,
				(boolean[][]) null);

		// State 5 is kept so that re-showing the screen during a login keeps the progress view;
		// callers that want the form set state to 0 themselves.
		if (this.state != 5) {
			this.state = 0;
		}
		this.timeoutTicks = 0;
		stateFlag = 1;
		this.optionChecked[0] = game.getCards().checkboxes[0];
		this.optionChecked[1] = Config.invisibleLogin;
		// The mute box is ticked when the sound level is below 1, the reverse of the mapping
		// attemptLogin writes back.
		if (Config.soundLevel < 1) {
			this.optionChecked[2] = true;
		} else {
			this.optionChecked[2] = false;
		}

	}

	public void setQqNumber(String qqNumberIn) {
		this.qqNumber = qqNumberIn;
		this.qqInput.setText(qqNumberIn);
	}

	public void setPassword(String passwordIn) {
		this.password = passwordIn;
		this.passwordInput.setText(passwordIn);
	}

	/**
	 * While inline editing is active (isPaused), the focused InputField gets the key first, and
	 * the base class only sees keys it did not consume.
	 */
	public void dispatchKey(int key, int action) {
		boolean qqFocused = this.focusIndex == 0;
		boolean passFocused = this.focusIndex == 1;

		if (isPaused()) {
			if (qqFocused) {
				if (this.qqInput.handleInput(key, action)) {
					return;
				}
			} else if (passFocused) {
				if (this.passwordInput.handleInput(key, action)) {
					return;
				}
			}
		}
		super.dispatchKey(key, action);
	}

	public void handleKeyEvent(int key, int action) {
		boolean passFocused = this.focusIndex == 1;
		if (action == 35 && passFocused)
			return; // the press already stepped the password's letter mode (dispatchKey)
		if (isPaused()
				&& (action == 35) && passFocused
				&& this.passwordInput.handleInput(key, action)) {
			return;
		}
		super.handleKeyEvent(key, action);
	}

	protected void drawBody(Graphics g) {
		drawStripes(g);
		drawMenuBar(g);

		String qqText = this.qqInput.getText();

		String passText = this.passwordInput.getText();
		// Masks the password with one star per character; the edit box limits it to 16 characters,
		// which fits in the 18-star string.
		if (passText != null && passText.length() > 0) {
			passText = "******************".substring(0,
					passText.length());
		}

		g.setFont(AppUtils2.menuFont);
		int y = this.contentTop + 0;
		// Field width assumes a 240-pixel screen; with fieldX 48 the boxes are 186 pixels wide.
		int boxWidth = 240 - this.fieldX - 6;

		if (state == 0 || state == 1) {
			boolean qqFocused = this.focusIndex == 0;
			boolean passFocused = this.focusIndex == 1;

			// Focus colours appear only when styleVariant is -1, so any other variant draws both
			// fields in the neutral colours.
			g.setColor(qqFocused && styleVariant == -1 ? 0x9FE5F6 : 0x777777);
			g.drawRect(this.fieldX + 1, y, boxWidth, this.rowHeight - 8);
			g.setColor(qqFocused && styleVariant == -1 ? 0x11DDFF : 0xBBBBBB);
			g.drawRect(this.fieldX + 2, y + 1, boxWidth - 2,
					this.rowHeight - 10);
			g.setColor(0xFFFFFF);
			g.fillRect(this.fieldX + 3, y + 2, boxWidth - 3,
					this.rowHeight - 11);
			g.fillRect(this.fieldX + 3, y + this.rowHeight + 2,
					boxWidth - 3, this.rowHeight - 11);

			g.setColor(passFocused && styleVariant == -1 ? 0x9FE5F6 : 0x777777);
			g.drawRect(this.fieldX + 1, y + this.rowHeight, boxWidth,
					this.rowHeight - 8);
			g.setColor(passFocused && styleVariant == -1 ? 0x11DDFF : 0xBBBBBB);
			g.drawRect(this.fieldX + 2, y + this.rowHeight + 1, boxWidth - 2,
					this.rowHeight - 10);

			if (qqFocused && styleVariant == -1) {
				g.setColor(0x14A7E5);
				g.drawRect(this.fieldX, y - 1, boxWidth + 2,
						this.rowHeight - 6);
			} else if (passFocused && styleVariant == -1) {
				g.setColor(0x14A7E5);
				g.drawRect(this.fieldX, y + this.rowHeight - 1,
						boxWidth + 2, this.rowHeight - 6);
			}

			// Draws a horizontal gradient strip about 20 pixels wide at the right end of the
			// number box, with its first and last lines shortened by a pixel to round the corners.
			for (int i = 0; i < this.gradientColors.length; i++) {
				g.setColor(this.gradientColors[i]);
				g.drawLine(
						this.fieldX
								+ 3
								+ boxWidth
								- 20
								+ (i == 0 || i == this.gradientColors.length - 1 ? 1
										: 0),
						y + 2 + i,
						this.fieldX
								+ 2
								+ boxWidth
								- 3
								- (i == 0 || i == this.gradientColors.length - 1 ? 1
										: 0), y + 2 + i);
			}

			g.setColor(0xFFFFFF);
			g.drawString("帐号: ", 8, y + 4 + textOffset[1], 20);
			g.drawString("密码: ", 8, y + 4 + this.rowHeight
					+ textOffset[1], 20);
			// White arrow over the gradient strip, marking that the number box opens the
			// saved-account list.
			g.fillTriangle(this.fieldX + 4 + boxWidth - 20 + 2, y + 2
					+ (this.rowHeight - 17) / 2, this.fieldX + 4 + boxWidth
					- 20 + 4 + 9, y + 2 + (this.rowHeight - 17) / 2,
					this.fieldX + 4 + boxWidth - 20 + 4 + 3, y + 2
							+ (this.rowHeight - 17) / 2 + 6);
			// Text turns grey when the field is locked, meaning logged in with a number present or
			// cards mode 5, the same test isPaused and openEditBox use.
			g
					.setColor((game.getScore().loggedIn && qqText != null && qqText.length() != 0)
							|| game.getCards().mode == 5 ? 0xBBBBBB
							: 0x0);
			g.drawString(qqText == null || qqText.length() == 0 ? ""
					: qqText, this.fieldX + 3 + 2, y + 2 + 2
					+ textOffset[0], 20);

			// In state 1 the password text is skipped because the dropdown is drawn over the
			// password row.
			if (state != 1) {
				g.setColor((game.getScore().loggedIn
						&& passText != null && passText.length() > 0)
						|| game.getCards().mode == 5 ? 0xBBBBBB
						: 0x0);
				g.drawString(passText == null || passText.length() == 0 ? ""
						: passText, this.fieldX + 3 + 2, y + 2 + this.rowHeight
						+ 2 + textOffset[0], 20);
			}

			int boxSize = this.rowHeight - 12;
			for (int i = 0; i < this.optionLabels.length; i++) {
				// Checkbox rows start two rows below the fields; for i = 0 and rowHeight 27 this
				// is y + 58.
				int cy = y + 4 + (i + 2) * this.rowHeight;
				g.setColor(0xFFFFFF);
				g.drawString(this.optionLabels[i], this.fieldX
						+ this.rowHeight - 2, cy + 1 + textOffset[1],
						20);
				g.setColor(0xACA899);
				g.drawLine(this.fieldX, cy, this.fieldX, cy + boxSize - 2);
				g.drawLine(this.fieldX, cy, this.fieldX + boxSize - 2, cy);
				g.setColor(0x716F64);
				g.drawLine(this.fieldX + 1, cy + 1, this.fieldX + 1, cy
						+ boxSize - 3);
				g.drawLine(this.fieldX + 1, cy + 1, this.fieldX + boxSize
						- 3, cy + 1);
				g.setColor(0xFFFFFF);
				g.drawLine(this.fieldX + boxSize - 1, cy, this.fieldX
						+ boxSize - 1, cy + boxSize - 1);
				g.drawLine(this.fieldX, cy + boxSize - 1, this.fieldX
						+ boxSize - 1, cy + boxSize - 1);
				g.fillRect(this.fieldX + 2, cy + 2, boxSize - 4, boxSize - 4);
				g.setColor(0xEBE8D6);
				g.drawLine(this.fieldX + boxSize - 2, cy + 1, this.fieldX
						+ boxSize - 2, cy + boxSize - 2);
				g.drawLine(this.fieldX + 1, cy + boxSize - 2, this.fieldX
						+ boxSize - 2, cy + boxSize - 2);

				// The tick is two strokes, each three lines thick, forming a green check mark
				// inside the box.
				if (this.optionChecked[i]) {
					g.setColor(0x00BB00);
					g.drawLine(this.fieldX + boxSize / 2 - 2, cy + boxSize
							/ 2, this.fieldX + boxSize / 2 - 4, cy
							+ boxSize / 2 - 2);
					g.drawLine(this.fieldX + boxSize / 2 - 2, cy + boxSize
							/ 2 + 1, this.fieldX + boxSize / 2 - 4, cy
							+ boxSize / 2 - 1);
					g.drawLine(this.fieldX + boxSize / 2 - 2, cy + boxSize
							/ 2 + 2, this.fieldX + boxSize / 2 - 4, cy
							+ boxSize / 2);
					g.drawLine(this.fieldX + boxSize / 2 - 1, cy + boxSize
							/ 2 + 1, this.fieldX + boxSize / 2 + 4, cy
							+ boxSize / 2 - 4);
					g.drawLine(this.fieldX + boxSize / 2 - 1, cy + boxSize
							/ 2 + 2, this.fieldX + boxSize / 2 + 4, cy
							+ boxSize / 2 - 3);
					g.drawLine(this.fieldX + boxSize / 2 - 1, cy + boxSize
							/ 2 + 3, this.fieldX + boxSize / 2 + 4, cy
							+ boxSize / 2 - 2);
				}

				// Rounded focus ring around the checkbox and its label, drawn only for the focused
				// row and only when styleVariant is -1.
				if (this.focusIndex == i + 2 && styleVariant == -1) {
					g.setColor(0x23B1C8);
					g.drawRoundRect(this.fieldX - 5, cy - 5, 9
							* cjkCharWidth, this.rowHeight - 3, 6, 6);
					g.setColor(0x9FE5F6);
					g.drawRoundRect(this.fieldX - 4, cy - 4, 9
							* cjkCharWidth - 2,
							this.rowHeight - 5, 5, 5);
				}
			}

			if (state == 1) {
				// The dropdown overlays the password row with one item per saved account plus one,
				// so three accounts give four items.
				int itemHeight = cjkCharWidth + 8;
				g.setColor(0xFFFFFF);
				g.fillRect(this.fieldX + 2, y + this.rowHeight - 6,
						boxWidth - 1,
						(this.savedAccounts.length + 1) * itemHeight);

				g.setColor(0x11DDFF);
				g.drawRect(this.fieldX + 1, y + this.rowHeight - 7,
						boxWidth,
						(this.savedAccounts.length + 1) * itemHeight + 1);

				// Loops to length inclusive: the last row is the entry for typing a new number.
				for (int i = 0; i <= this.savedAccounts.length; i++) {
					if (i == this.selectedAccount) {
						g.setColor(0x3997E3);
						g.fillRect(this.fieldX + 3, y + this.rowHeight - 7
								+ 2 + i * itemHeight, boxWidth - 3,
								itemHeight - 2);
						g.setColor(0xFFFFFF);
					} else {
						g.setColor(0);
					}
					g.drawString(i == this.savedAccounts.length ? "输入帐号"
							: Integer.toString(this.savedAccounts[i]),
							this.fieldX + 3 + 3, y + this.rowHeight - 7
									+ 2 + 2 + i * itemHeight
									+ textOffset[0], 20);
				}
				leftSoftLabel = AppUtils2.labelSelect;
				rightSoftLabel = AppUtils2.labelCancel;
			} else {
				leftSoftLabel = AppUtils2.labelMenu;
				rightSoftLabel = game.getScore().waiting ? null
						: "登录";
			}
		} else if (state == 5) {
			// Clips to a 170 by 28 area so the moving images scroll inside a fixed bar.
			g.setClip(35, 140, 170, 28);
			// Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, so the same image is drawn on both sides
			// of the moving x.
			g.drawImage(GameHallScreen.spcImage,
					35 + this.progressOffset, 158, 24);
			g.drawImage(GameHallScreen.spcImage,
					35 + this.progressOffset, 158, 20);
			g.drawImage(GameHallScreen.ttImage, 30 + this.progressOffset,
					146, 20);
			// Restores the full 240 by 320 clip before drawing text.
			g.setClip(0, 0, 240, 320);
			g.setColor(0xFFFFEE);
			if (this.statusText != null) {
				// Anchor 17 is TOP|HCENTER, centring both lines on x = 120.
				g
						.drawString("当前QQ号:" + qqText, 240 / 2,
								130 - cjkCharWidth - 4, 17);
				g.drawString(this.statusText, 240 / 2, 130, 17);
			}

			if (this.infoLines != null) {
				g.setColor(0xD4E9FA);
				for (int i = 0; i < (this.infoLines == null
						|| this.lineOffset >= this.infoLines.length
						|| this.infoLines[this.lineOffset] == null ? 0
						: this.infoLines[this.lineOffset].length); i++) {
					g.drawString(this.infoLines[this.lineOffset][i], 9,
							AppUtils2.screenHeight - 2 * this.rowHeight
									+ i * (this.rowHeight - 10), 20);
				}
			}
			leftSoftLabel = null;
			rightSoftLabel = AppUtils2.labelCancel;
			menuActive = false;
		}

		if (menuOpen) {
			drawTabBar(g);
		}

		// The cursor and input overlay are drawn last so that they sit above the form and the tab
		// bar.
		if (isPaused()
				&& (state == 0 || state == 1)) {
			boolean qqFocused = this.focusIndex == 0;
			boolean passFocused = this.focusIndex == 1;
			if (qqFocused) {
				qqText = (qqText == null || qqText.length() == 0) ? ""
						: qqText;
				this.qqInput.drawCursor(g, this.fieldX + 3 + 2
						+ g.getFont().stringWidth(qqText), y + 4
						+ textOffset[1]);
				this.qqInput.drawOverlay(g, this);
			} else if (passFocused) {
				passText = (passText == null || passText.length() == 0) ? ""
						: passText;
				this.passwordInput.drawCursor(g, this.fieldX + 3 + 2
						+ g.getFont().stringWidth(passText), y + 4
						+ this.rowHeight + textOffset[1]);
				this.passwordInput.drawOverlay(g, this);
			}
		}
	}

	/**
	 * Key values 1, 6 and 8 match the Canvas game-action codes UP, DOWN and FIRE; every handled
	 * key ends in a repaint.
	 */
	protected void handleKey(int key, int action) {
		if (state == 0) {
			if (key == 1) {
				if (this.focusIndex > 0) {
					this.focusIndex--;
				} else if (styleVariant != 0) {
					styleVariant = 0;
				}
			} else if (key == 6) {
				if (this.focusIndex < this.maxFocusIndex - 1) {
					this.focusIndex++;
				}
			} else if (key == 8) {
				if (this.focusIndex == 0
						&& this.savedAccounts != null
						&& this.savedAccounts.length > 0) {
					// a logged-in account keeps its number; the list only opens otherwise
					if (!game.getScore().loggedIn && game.getCards().mode != 5
							|| this.qqNumber == null || this.qqNumber.length() <= 4) {
						state = 1;
					}
				} else {
					if (this.focusIndex < 2) {
						openEditBox(this.focusIndex == 0);
						return;
					}

					// FIRE on a checkbox only flips its local flag; the flags reach Config and
					// game.getCards() in attemptLogin.
					if (this.focusIndex >= 2) {
						this.optionChecked[this.focusIndex - 2] = !this.optionChecked[this.focusIndex - 2];
					}
				}
			}
		} else if (state == 1) {
			// UP and DOWN wrap around the list, which has savedAccounts.length + 1 rows.
			if (key == 1) {
				if (this.selectedAccount > 0) {
					this.selectedAccount--;
				} else {
					this.selectedAccount = this.savedAccounts.length;
				}
			} else if (key == 6) {
				if (this.selectedAccount < this.savedAccounts.length) {
					this.selectedAccount++;
				} else {
					this.selectedAccount = 0;
				}
			} else if (key == 8) {
				// Choosing the last row opens the system edit box for a new number instead of
				// loading a saved account.
				if (this.selectedAccount >= this.savedAccounts.length) {
					openEditBox(this.focusIndex == 0);
					return;
				}

				state = 0;
				loadSelectedAccount();
			}
		} else {
			return;
		}
		canvas.repaint();
	}

	/**
	 * True when inline editing of a field should take keys: no menu, state 0, styleVariant not 0,
	 * a text field focused, and that field not locked. A locked number field still lets an empty
	 * password be typed.
	 */
	public boolean isPaused() {
		boolean qqFocused = this.focusIndex == 0;
		boolean passFocused = this.focusIndex == 1;
		boolean validQq = (game.getScore().loggedIn && this.qqNumber != null && this.qqNumber.length() != 0)
				|| game.getCards().mode == 5;
		boolean validPass = passFocused && validQq
				&& (this.password == null || this.password.length() == 0);
		boolean idleState = state == 0;

		return !menuOpen
				&& idleState
				&& styleVariant != 0
				&& !menuActive
				&& (!validQq || validPass)
				&& (qqFocused || passFocused);
	}

	/**
	 * Copies the field text into qqNumber, password, loginUin and passwordHash, and returns false
	 * after queuing an error panel when the number or the re-entered password is rejected.
	 */
	public boolean validateInput() {
		this.qqNumber = this.qqInput.getText();
		if (this.qqNumber == null || this.qqNumber.length() <= 0) {
			this.setQqNumber("");
			this.loginUin = 0;
			return false;
		}

		try {
			this.loginUin = Integer.parseInt(this.qqNumber);
		} catch (NumberFormatException e) {
			AppUtils2
					.enqueueScreen(new SidePanel(
							(byte) 2, null,
							"输入错误,请重新输入!", null, AppUtils2.labelOk, 5000,
							-7));
			// The two-space value is a marker that onMessageButton checks so it can reopen the
			// number editor once the error panel is dismissed.
			this.setQqNumber("  ");
			return false;
		}

		String passInput = this.passwordInput.getText();
		this.setPassword(passInput);

		// Six stars is the placeholder set by loadSelectedAccount; keeping it leaves the saved
		// hash in passwordHash instead of hashing the stars.
		if (!passInput.equals("******")) {
			this.passwordHash = UiConfig.toBytes(passInput);
		}

		// While waiting, the new hash must match GameScreen3.dataBuffer in length and in its first
		// two bytes, or the password is rejected.
		if (game.getScore().waiting) {
			if (this.passwordHash.length != GameScreen3.dataBuffer.length
					|| this.passwordHash[1] != GameScreen3.dataBuffer[1]
					|| this.passwordHash[0] != GameScreen3.dataBuffer[0]) {
				AppUtils2
						.enqueueScreen(new SidePanel(
								(byte) 2, null,
								"输入错误,请重新输入!", null, AppUtils2.labelOk,
								5000, -7));
				this.setPassword("  ");
				return false;
			}
		}
		return true;
	}

	/**
	 * Handles command labels: the two InputFields get first refusal, then loading, the login soft
	 * key, the dropdown, the edit-box results and the menu selection.
	 */
	public void onSomething(String action) {
		if (this.qqInput.handleCommand(action)) {
			return;
		} else if (this.passwordInput.handleCommand(action)) {
			return;
		} else {
			// While loading, only the right soft key counts, and it re-shows the screen.
			if (loading) {
				if (action.equals(rightSoftLabel)) {
					onShow();
					canvas.repaint();
				}
				return;
			}

			if (state == 0
					&& rightSoftLabel != null && action.equals("登录")) {
				attemptLogin();
			} else {
				if (!menuActive || !action.equals(AppUtils2.labelSelect)) {
					// In the dropdown, the right soft key cancels back to the first row, and
					// Select either loads an account or handles the extra row.
					if (state == 1) {
						if (action.equals(rightSoftLabel)) {
							this.selectedAccount = 0;
							onShow();
						} else if (action.equals(AppUtils2.labelSelect)) {
							state = 0;
							if (this.selectedAccount < this.savedAccounts.length) {
								state = 0;
								loadSelectedAccount();
							} else {
								// A menu selection index other than 1 opens the number editor;
								// otherwise the removal confirmation for the login records is
								// shown.
								if (AppUtils2.getSelection()[0] != 1) {
									openEditBox(this.focusIndex == 0);
									return;
								}
								AppUtils2
										.enqueueScreen(new SidePanel(
												(byte) 2, null,
												"您确定要删除登录记录吗?",
												AppUtils2.labelYes, AppUtils2.labelNo, -1, -6));
							}
						}
					} else if (state != 2 && state != 3) {
						// Other states except 6 accept only cancel, which clears the controller
						// state and returns to the form, or the delete label, which asks for
						// confirmation.
						if (state != 6) {
							if (action.equals(AppUtils2.labelCancel)) {
								this.loginController.clearState();
								state = 0;
								onShow();
							} else {
								if (!action.equals("删除")) {
									return;
								}
								AppUtils2
										.enqueueScreen(new SidePanel(
												(byte) 2, null,
												"您确定要删除此帐号吗?",
												AppUtils2.labelYes, AppUtils2.labelNo,
												6000, -7));
							}
						}
					} else {
						// Results from the system edit box in state 2 or 3, told apart by
						// focusIndex.
						if (this.focusIndex == 0 && action.equals(AppUtils2.labelOk)) {
							this.setQqNumber(this.editBox.getString());
							if (this.qqNumber != null && this.qqNumber.length() > 0) {
								try {
									this.loginUin = Integer.parseInt(this.qqNumber);
								} catch (NumberFormatException e) {
									AppUtils2
											.enqueueScreen(new SidePanel(
													(byte) 2, null,
													"输入错误,请重新输入!", null,
													AppUtils2.labelOk, 4000,
													-7));
									this.setQqNumber("  ");
								}
							} else {
								this.selectedAccount = 0;
								this.setQqNumber("");
								return;
							}
						} else if (this.focusIndex == 1
								&& action.equals(AppUtils2.labelOk)) {
							String tempPassword = this.editBox.getString();
							this.setPassword(tempPassword);

							if (!this.password.equals("******")) {
								this.passwordHash = UiConfig.toBytes(tempPassword);
							}
							if (game.getScore().loggedIn) {
								if (this.passwordHash.length != GameScreen3.dataBuffer.length
										|| this.passwordHash[1] != GameScreen3.dataBuffer[1]
										|| this.passwordHash[0] != GameScreen3.dataBuffer[0]) {
									AppUtils2
											.enqueueScreen(new SidePanel(
													(byte) 2, null,
													"输入错误,请重新输入!", null,
													AppUtils2.labelOk, 5000,
													-7));
									this.setPassword("  ");
								}
							}
						}
						// Any command other than an accepted empty number ends here, dropping the
						// edit box and returning the display to the canvas in state 0.
						this.editBox = null;
						displayHolder.setCurrent(canvas);
						state = 0;
					}
				} else {
					// Menu choices follow the labels given in onShow, with selection index 0 as
					// the first item.
					if (state == 0) {
						UsageStats.record(screenId);
						switch (AppUtils2.getSelection()[0]) {
						case 0:
							onSomething("登录");
							return;
						case 1:
							canvas.showScreen((byte) 106,
									false);
							game.getKeyHandler().startBrowser();
							game
									.getKeyHandler()
									.openUrl(
											"http://register.example/g/s?aid=signup",
											null, AppConfig.pageEncoding);
							break;
						case 2: {
							SidePanel dialog = new SidePanel(
									(byte) 2,
									null,
									"您确定要清除此帐号?\n注意: 游戏中对应的帐号也会被清除. 清除后无法恢复.",
									AppUtils2.labelYes,
									AppUtils2.labelNo, 6000, -7);
							// Flag 47 is what onMessageButton tests to perform the account
							// removal.
							dialog.flag = 47;
							AppUtils2.enqueueScreen(dialog);
							break;
						}
						case 3:
							HelpMenuScreen.currentSection = HelpMenuScreen.HELP_LOGIN;
							// Tells the help screen to come back to screen 101, this form's
							// screenId.
							HelpMenuScreen.pendingState = 101;
							canvas
									.showScreen(
											((byte) 111),
											true);
							break;
						case 4:
							// The target screen depends on the score state, with IDs 100 to 105
							// and 108 for states -2 to 3.
							if (game.getScore().state == 0) {
								canvas
										.showScreen(
												(byte) 102, false);
							} else if (game.getScore().state == 1) {
								canvas
										.showScreen(
												(byte) 103, false);
							} else if (game.getScore().state == 2) {
								canvas
										.showScreen(
												(byte) 104, false);
							} else if (game.getScore().state == 3) {
								canvas
										.showScreen(
												(byte) 105, false);
							} else if (game.getScore().state == -1) {
								canvas
										.showScreen(
												(byte) 100, false);
							} else if (game.getScore().state == -2) {
								canvas
										.showScreen(
												((byte) 108),
												false);
								game.getDialog().setScreen(
										(byte) 10, 0);
							}
							stateFlag = 0;
							break;
						case 5:
							game.getDialog().setScreen(
									(byte) 3, 0);
							canvas
									.showScreen(
											((byte) 108), false);
							break;
						default:
							break;
						}
					}
					return;
				}
			}
		}
		canvas.repaint();
	}

	/**
	 * Reacts to panel buttons while in state 0: -6 on the clear-account dialog removes the account
	 * and reloads every field from game.getCards(), and -7 on an error panel reopens the editor
	 * for the rejected field.
	 */
	protected void onMessageButton(SidePanel dialog, int button) {
		if (state == 0
				&& dialog.kind == 2) {
			if (dialog.flag == 47 && button == -6) {
				// The number in the field, which typing there changes without changing loginUin.
				try {
					game.getCards().removeAccount(Integer.parseInt(this.qqInput.getText()), true);
				} catch (NumberFormatException e) {
				}
				this.savedAccounts = game.getCards().accountIds;
				this.savedPasswords = game.getCards().accountPasswords;
				this.setQqNumber(game.getCards().qqText);
				this.setPassword(game.getCards().pwdText);
				this.loginUin = game.getCards().qqNumber;
				this.passwordHash = game.getCards().passwordHash;
			} else if (dialog.softKeyLabels[1].equals(AppUtils2.labelOk)
					&& button == -7) {
				// Reference comparison works here because the marker is the same interned
				// two-space literal assigned in validateInput and onSomething.
				if (this.qqNumber == "  ") {
					this.setQqNumber("");
					openEditBox(true);
				} else if (this.password == "  ") {
					this.password = null;
					this.setPassword("");
					openEditBox(false);
				}
			}
		}
	}

	/**
	 * Validates the fields, checks minimum values, stores the choices, switches to state 5 and
	 * starts the controller's session. Any exception inside is swallowed, leaving the state as it
	 * was when it was thrown.
	 */
	private void attemptLogin() {
		if (!validateInput()) {
			return;
		}
		try {
			// Numbers need more than four digits and a value above 10000: 10000 is rejected and
			// 10001 passes.
			if (this.qqNumber == null || this.qqNumber.length() <= 4
					|| Integer.parseInt(this.qqNumber) <= 10000
					|| this.password == null
					|| this.password.length() <= 0
					|| this.passwordHash == null
					|| this.passwordHash.length <= 0) {
				AppUtils2
						.enqueueScreen(new SidePanel(
								(byte) 1, null,
								"输入错误,请重新输入!", null, AppUtils2.labelOk,
								4000, -7));
				return;
			}

			GameScreen2.loading = false;
			this.loginUin = Integer.parseInt(this.qqNumber);
			state = 5;
			this.statusText = "正在登录,请稍候...";
			// Picks one of three info pages at random; drawBody guards lineOffset against the
			// length of infoLines.
			this.lineOffset = AppUtils2.randomBelow(3);

			// options[1] is passed to initSession as the invisible-login flag, and options[3] is
			// always false.
			boolean[] options = new boolean[4];
			options[0] = this.optionChecked[0];
			options[1] = this.optionChecked[1];
			options[2] = this.optionChecked[2];
			options[3] = false;

			game.getCards().checkboxes[0] = this.optionChecked[0];
			game.getCards().checkboxes[2] = this.optionChecked[2];
			game.getCards().qqText = this.qqNumber;
			game.getCards().pwdText = this.password;
			game.getCards().passwordHash = this.passwordHash;

			if (options[1]) {
				Config.invisibleLogin = true;
			} else {
				Config.invisibleLogin = false;
			}
			// Muting sets the level to 0; unmuting raises it to 1 only if it was 0, so an existing
			// nonzero level is kept.
			if (options[2]) {
				Config.soundLevel = 0;
			} else if (Config.soundLevel == 0) {
				Config.soundLevel = 1;
			}
			// Settings are saved before the controller reloads its state and starts the session.
			Config.save();
			this.loginController.loadState();
			this.loginController.initSession(this.qqNumber,
					this.passwordHash, options[1]);
		} catch (Exception e) {
		}
	}

	/**
	 * Opens a system TextBox for the number or the password and sets state 2 or 3. Nothing opens
	 * in cards mode 5, or for the password when logged in with a password already present.
	 */
	private void openEditBox(boolean editQq) {
		if (!(game.getScore().loggedIn
				&& !editQq && this.password != null && this.password
				.length() > 0)
				&& game.getCards().mode != 5) {
			state = editQq ? 2 : 3;
			// The box starts empty when there are no saved accounts or the new-number row is
			// selected. Otherwise it holds the current value, limited to 10 NUMERIC characters or
			// 16 PASSWORD characters.
			this.editBox = new TextBox(editQq ? "输入QQ号码:"
					: "输入QQ密码:",
					this.savedAccounts == null
							|| this.savedAccounts.length <= 0
							|| this.selectedAccount >= this.savedAccounts.length ? ""
							: editQq ? this.qqNumber : this.password,
					editQq ? 10 : 16, editQq ? 2 : 65536);
			// Command types 4 and 2 are Command.OK and Command.BACK; the canvas is the listener
			// that receives them.
			this.editBox.addCommand(new Command(AppUtils2.labelOk,
					4, 1));
			this.editBox.addCommand(new Command(AppUtils2.labelCancel,
					2, 1));
			this.editBox.setCommandListener(canvas);
			displayHolder.setCurrent(this.editBox);
		}
	}

	protected void onTouchTap(int x, int y) {
	}

	protected void onTouchAction(int x, int y) {
	}

	/**
	 * Loads the saved account at selectedAccount, which must be below the stored arrays' length.
	 */
	private void loadSelectedAccount() {
		this.loginUin = game.getCards().accountIds[this.selectedAccount];
		this.passwordHash = game.getCards().accountPasswords[this.selectedAccount];

		String accountText = this.loginUin + "";
		// The password is cleared first so that it shows stars only when the saved hash proves a
		// password exists.
		this.setPassword("");
		this.setQqNumber(accountText);

		if (this.passwordHash != null) {
			if (this.passwordHash.length == 16) {
				// any byte other than 0xFF means a password was saved
				int i = 0;
				while ((i < 16) && (this.passwordHash[i] == -1)) {
					i++;
				}

				if (i < 16) {
					this.setPassword("******");
					this.optionChecked[0] = true;
				} else {
					this.optionChecked[0] = false;
				}
			}
		}
	}

	/**
	 * In state 5 it advances the progress bar and enforces the timeout; in states 0 and 1 it ticks
	 * both inputs and forces an immediate repaint.
	 */
	public void tick() {
		if (state != 5) {
			if (state == 0 && game.getScore().waiting) {
			}
		} else {
			// The bar moves 6 pixels per tick and wraps after passing 170, the width of the clip
			// in drawBody.
			this.progressOffset = this.progressOffset > 170 ? 0
					: this.progressOffset + 6;
			// At 1800 ticks the login is abandoned with a timeout panel.
			this.timeoutTicks++;
			if (this.timeoutTicks >= 1800) {
				AppUtils2
						.enqueueScreen(new SidePanel(
								(byte) 1, "提示",
								"登录超时,请确认网络正常后重新运行游戏",
								null, AppUtils2.labelOk, -1, -7));
				this.loginController.clearState();
				// onShow keeps state 5, so state is set to 0 afterwards to bring back the form.
				onShow();
				state = 0;
			}
			canvas.repaint();
		}

		// serviceRepaints makes the repaint happen before returning, so field updates from the
		// input ticks show at once.
		if (state == 0 || state == 1) {
			this.qqInput.tick();
			this.passwordInput.tick();
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}
}
