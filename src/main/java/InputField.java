import javax.microedition.lcdui.Graphics;

/**
 * On-canvas text field of the login screens (number and password). The owner draws the text
 * (masked for a password) and passes keys while the field has focus. Mode 2 takes digits only:
 * each digit key adds its digit. Mode 0 uses multi-tap: a digit key pressed again before the
 * letter is settled steps through that key's characters; '#' switches lower case, upper case and
 * digits; '*' deletes the last character.
 */
public class InputField {
	// Characters of keys 0 to 9 in multi-tap order; the key's own digit comes last.
	private static final String[] keyChars = {" 0", ".,@_-1", "abc2", "def3", "ghi4", "jkl5",
			"mno6", "pqrs7", "tuv8", "wxyz9"};
	private static final String[] inputModeNames = {"abc", "ABC", "123"};
	// Ticks (100 ms frames) after which a multi-tap letter is settled.
	public static final int settleTicks = 10;

	private int mode;
	private int maxLength;
	private StringBuffer text = new StringBuffer();
	// 0 lower case, 1 upper case, 2 digits
	private int inputMode;
	// Digit key whose character is still being chosen, or -1.
	private int pendingKey = -1;
	private int pendingIndex;
	private int pendingTicks;
	private int blinkTicks;
	private int cursorX;
	private int cursorY;

	public InputField(int mode, int maxLength) {
		this.mode = mode;
		this.maxLength = maxLength;
		// Mode 2 stays in digit input; the other modes start in lower case.
		inputMode = mode == 2 ? 2 : 0;
	}

	public void setText(String s) {
		text.setLength(0);
		if (s != null)
			text.append(s);
		pendingKey = -1;
	}

	public String getText() {
		return text.toString();
	}

	/**
	 * Takes the key while the field has focus. action is the raw key code ('0'..'9', '#', '*');
	 * returns true when the field used the key.
	 */
	public boolean handleInput(int key, int action) {
		// 48 to 57 are the characters '0' to '9'.
		if (action >= 48 && action <= 57) {
			int digit = action - 48;
			blinkTicks = 0;
			if (inputMode == 2) {
				pendingKey = -1;
				if (text.length() < maxLength)
					text.append((char) action);
				return true;
			}
			String chars = keyChars[digit];
			if (pendingKey == digit) {
				// Cycles through the key's characters. Example: key 2 gives a, b, c, then 2 on the
				// fourth press, and a again on the fifth.
				pendingIndex = (pendingIndex + 1) % chars.length();
				// Replaces the last character, which is the one appended when this key was first
				// pressed. This holds because every edit that ends the letter also clears
				// pendingKey.
				text.setCharAt(text.length() - 1, charAt(chars, pendingIndex));
			} else {
				// A different key settles the pending letter first; when the text is full, the key
				// is swallowed.
				pendingKey = -1;
				if (text.length() >= maxLength)
					return true;
				pendingKey = digit;
				pendingIndex = 0;
				text.append(charAt(chars, 0));
			}
			// Each press restarts the settle timeout.
			pendingTicks = settleTicks;
			return true;
		}
		// 42 is '*'.
		if (action == 42) {
			pendingKey = -1;
			if (text.length() > 0)
				text.setLength(text.length() - 1);
			return true;
		}
		// 35 is '#'. In digit-only mode it is left unused and false is returned.
		if (action == 35 && mode != 2) {
			pendingKey = -1;
			// Cycles 0 lower, 1 upper, 2 digits, then back to 0. It settles first, so letters
			// already typed keep their case.
			inputMode = (inputMode + 1) % 3;
			return true;
		}
		return false;
	}

	/**
	 * A command settles the letter being chosen, so the owner reads the whole text; the field
	 * keeps no command of its own and returns false.
	 */
	public boolean handleCommand(String label) {
		pendingKey = -1;
		return false;
	}

	public void tick() {
		blinkTicks++;
		// After settleTicks ticks with no press, the letter settles, and the next tap of the same
		// key starts a new letter.
		if (pendingKey >= 0 && --pendingTicks <= 0)
			pendingKey = -1;
	}

	// Caret at the end of the text the owner drew; it blinks every 5 ticks.
	public void drawCursor(Graphics g, int x, int y) {
		// Stores the caret for drawOverlay, so drawCursor must run first each frame.
		cursorX = x;
		cursorY = y;
		// On for 5 ticks, off for 5, and steadily on while a letter is pending.
		if (blinkTicks / 5 % 2 == 0 || pendingKey >= 0) {
			g.setColor(0);
			g.drawLine(x + 1, y, x + 1, y + g.getFont().getHeight() - 2);
		}
	}

	/**
	 * Draws, under the caret, the characters of the key being tapped with the chosen one
	 * highlighted (a password shows only its mask), and, in mode 0, the input mode at the right edge.
	 */
	public void drawOverlay(Graphics g, Object screen) {
		int h = g.getFont().getHeight() + 2;
		int y = cursorY + h;
		if (mode != 2) {
			String name = inputModeNames[inputMode];
			int w = g.getFont().stringWidth(name) + 4;
			g.setColor(0x14a7e5);
			g.fillRect(236 - w, cursorY - 1, w, h);
			g.setColor(0xffffff);
			g.drawString(name, 234, cursorY, Graphics.TOP | Graphics.RIGHT);
		}
		if (pendingKey < 0)
			return;
		String chars = keyChars[pendingKey];
		int cw = g.getFont().stringWidth("W") + 2;
		// Shifts the popup left to end at x 236 when it would run past the right edge.
		int x = cursorX + cw * chars.length() > 236 ? 236 - cw * chars.length() : cursorX;
		g.setColor(0xffffee);
		g.fillRect(x, y, cw * chars.length(), h);
		g.setColor(0x777777);
		g.drawRect(x, y, cw * chars.length(), h);
		for (int i = 0; i < chars.length(); i++) {
			if (i == pendingIndex) {
				g.setColor(0x3997e3);
				g.fillRect(x + i * cw + 1, y + 1, cw - 1, h - 1);
				g.setColor(0xffffff);
			} else
				g.setColor(0);
			g.drawChar(charAt(chars, i), x + i * cw + cw / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
		}
	}

	private char charAt(String chars, int i) {
		char c = chars.charAt(i);
		// Only a to z are shifted, by the 32 between lower and upper case ASCII, so 'b' becomes
		// 'B'.
		return inputMode == 1 && c >= 'a' && c <= 'z' ? (char) (c - 32) : c;
	}
}
