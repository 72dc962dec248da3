/*
 * Scrolling list screen for the helper's sent messages, drawn last-added first below a 25-pixel
 * top band on a canvas 240 pixels wide. Drawing and key handling share the scroll state: currentY
 * is where the first drawn row starts, kept between bottomLimit and topLimit, and scrollOffset
 * places the scroll bar's thumb. drawItems recomputes bottomLimit on every paint, and the bar is
 * drawn only when content overflows, so key handling relies on values from the last paint. Menu
 * choices open the selected message, clear the list or go back.
 */
import javax.microedition.lcdui.Graphics;

public class SystemMessageScreen extends GameScreen2 {
	private byte selectedIndex = 0;
	private byte rowPadding = 3;
	private byte barWidth = 5;
	private byte leftMargin = 5;
	private byte rightMargin = 5;
	private int scrollOffset = 0;
	/**
	 * Thumb length in pixels; updateScrollBar may enlarge it so that whole steps fill the track.
	 */
	private int scrollbarHeight = 15;
	private int scrollStep = 0;
	/**
	 * Lowest allowed currentY; it stays equal to topLimit until the rows are taller than the space
	 * below the band.
	 */
	private int bottomLimit = 0;
	private int topLimit = 0;
	private int currentY = 0;
	private int itemStep;
	private int itemHeight;
	private int itemGap;

	public SystemMessageScreen(GameScreen3 gameScreen) {
		super(gameScreen);
		resetScroll();
		// Each row is one timestamp line plus rowPadding content lines.
		itemHeight = (rowPadding + 1) * AppUtils2.menuFont.getHeight();
		itemGap = 0;// px
		itemStep = itemHeight + itemGap;
		kind = 3;
	}

	private void resetScroll() {
		// Puts the first row back just under the band and drops any scroll range; scrollOffset is
		// not touched.
		topLimit = 25;
		bottomLimit = topLimit;
		currentY = topLimit;
	}

	protected void drawBody(Graphics graphics) {
		int panelX = 0;
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 240, AppUtils2.screenHeight);
		drawMenuBar(graphics);
		// The clip keeps rows out of the top band; afterwards it is widened back to the full 240
		// by 320.
		graphics.setClip(0, 25, 240, AppUtils2.screenHeight - 25);
		drawItems(graphics, panelX + leftMargin, topLimit);
		if (bottomLimit < topLimit) {
			updateScrollBar();
			drawScrollBar(graphics, 240 - barWidth, 25,
					AppUtils2.screenHeight - 25, scrollbarHeight);
		}
		graphics.setClip(0, 0, 240, 320);
		leftSoftLabel = AppUtils2.labelMenu;
		rightSoftLabel = AppUtils2.labelBack;
	}

	public void onEnter() {
		// Entering selects the highest index, which is the row drawn first.
		if (game.getHelper().getSentCount() <= 0) {
			selectedIndex = 0;
		} else {
			selectedIndex = (byte) (game.getHelper().getSentCount() - 1);
		}
		titleText = "系统消息";
		resetScroll();
	}

	public void onExit() {
	}

	public void onShow() {
		// With no messages, only the back item stays enabled.
		if (game.getHelper().getSentCount() > 0) {
			AppUtils2.setMenu(new String[] { "1.打开", "2.清空全部", "3.返回" },
					new boolean[] { true, true, true }, null, null);
		} else {
			AppUtils2.setMenu(new String[] { "1.打开", "2.清空全部", "3.返回" },
					new boolean[] { false, false, true }, null, null);
		}
	}

	// -------------------------------------------- key
	protected void handleKey(int key, int firstKey) {
		if (game.getHelper().getSentCount() <= 0)
			return;
		switch (key) {

		// Key 6 selects the lower index, drawn below, and moves content up one row, no further
		// than bottomLimit; the thumb moves down and is held so it ends at the screen bottom.
		case 6: {
			if (selectedIndex > 0) {
				selectedIndex--;
			}
			currentY -= itemStep;
			if (currentY < bottomLimit) {
				currentY = bottomLimit;
			}
			scrollOffset += scrollStep;
			if (scrollOffset + topLimit + scrollbarHeight >= AppUtils2.screenHeight) {
				scrollOffset = AppUtils2.screenHeight - scrollbarHeight
						- topLimit;
			}
			break;
		}
		// Key 1 does the reverse: it selects a higher index and moves content down to at most
		// topLimit, and the thumb moves up to no less than 0.
		case 1: {
			if (selectedIndex < game.getHelper().getSentCount() - 1) {
				selectedIndex++;
			}
			currentY += itemStep;
			if (currentY > topLimit) {
				currentY = topLimit;
			}
			scrollOffset -= scrollStep;
			if (scrollOffset <= 0) {
				scrollOffset = 0;
			}
			break;
		}

		case 2: {
			if (selectedIndex >= 0
					&& selectedIndex < game.getHelper().getSentCount()) {
				GameScreen3.showMessage(game.getHelper().getSent(selectedIndex));
			}
			break;
		}

		// Other keys return without a repaint.
		default:
			return;
		}
		canvas.repaint();
	}

	protected void onMessageButton(SidePanel sidePanel, int id) {
	}

	public void onSomething(String button) {
		if (menuActive && button.equals(AppUtils2.labelSelect)) {
			int menuItem = AppUtils2.getSelection()[0];
			switch (menuItem) {
			case 0: {// "打开"
				if (selectedIndex >= 0
						&& selectedIndex < game.getHelper().getSentCount()) {
					GameScreen3.showMessage(game.getHelper().getSent(
							selectedIndex));
				}
				break;
			}
			case 1: {// "清空全部"
				// After clearing, scroll and selection reset, and onShow rebuilds the menu so only
				// back stays enabled.
				game.getHelper().clearSent();
				resetScroll();
				selectedIndex = 0;
				onShow();
				canvas.repaint();
				break;
			}
			case 2: {// "返回"
				canvas.showScreen((byte) 108, false);
			}
			default:
				break;
			}

		} else if (button.equals(rightSoftLabel)) {
			// The right soft key, which drawBody labels back, goes to the same screen as the back
			// menu item.
			canvas.showScreen((byte) 108, false);
		}
	}

	// ---------------------------------- Touch
	protected void onTouchAction(int touchX, int touchY) {
	}

	protected void onTouchTap(int touchX, int touchY) {
	}

	// --------------------------------------- private
	private void drawItems(Graphics layer, int x, int y) {
		if (game.getHelper().getSentCount() > 0) {
			int lastIndex = game.getHelper().getSentCount() - 1;
			// Total height of all rows: six 64-pixel rows (a 16-pixel font) give 384, which is
			// more than the 295 pixels under the band on a 320-pixel screen, so bottomLimit
			// becomes 320 - 384 = -64 and the last row can end at the screen bottom.
			int newBottom = (itemHeight + itemGap)
					* game.getHelper().getSentCount();
			if (newBottom > AppUtils2.screenHeight - topLimit) {
				bottomLimit = topLimit + AppUtils2.screenHeight - topLimit
						- newBottom;
			}
			int drawY = currentY;
			// Rows are drawn from the highest index down; a row that ends at or above topLimit, or
			// starts at or below the screen bottom, is skipped but still advances drawY.
			for (int n = lastIndex; n >= 0; n--) {
				GameInfo message = game.getHelper().getSent(n);
				if (drawY + itemStep <= topLimit
						|| drawY >= AppUtils2.screenHeight) {
					drawY += itemHeight + itemGap;
					continue;
				}
				if (selectedIndex == n) {
					drawItem(layer, x, drawY, message, true);
				} else {
					drawItem(layer, x, drawY, message, false);
				}
				drawY += itemHeight + itemGap;
			}
		}
	}

	private void drawItem(Graphics g, int x, int y, GameInfo message,
			boolean itemSelected) {
		if (message == null)
			return;
		if (itemSelected) { // selected
			g.setColor(10998780);
			g.fillRect(2, y - 1, 240, (rowPadding + 1)
					* AppUtils2.menuFont.getHeight() + 2);
			g.setColor(0);
			g.drawRect(1, y - 1 - 1, 240, (rowPadding + 1)
					* AppUtils2.menuFont.getHeight() + 3);
		}
		g.setColor(0);
		g.setFont(AppUtils2.menuFont);
		int textWidth = 240 - barWidth - leftMargin - rightMargin;
		// Centres the icon on the timestamp line.
		int imgY = y
				+ (AppUtils2.menuFont.getHeight() - iconSize) / 2;
		AppUtils2.drawAnchoredImage(sysIcon, x, imgY, 64, 0, iconSize,
				iconSize, Graphics.LEFT | Graphics.TOP, g);
		g.drawString(message.extra, x + iconSize
				+ 2, y, Graphics.LEFT | Graphics.TOP);
		// Content starts on the line below the timestamp and wraps to the width left after the bar
		// and both margins, 225 pixels.
		int textY = y + AppUtils2.menuFont.getHeight();
		String[] wrapedLines = AppUtils2.wrapString(message.content,
				AppUtils2.menuFont, textWidth);
		if (wrapedLines != null) {
			// Only rowPadding lines are drawn, so the third line loses up to three characters for the
			// ellipsis; this assumes rowPadding is 3.
			if (wrapedLines.length > rowPadding) {
				// too many lines: cut the last shown one with an ellipsis
				wrapedLines[2] = wrapedLines[2].substring(0,
						Math.max(0, wrapedLines[2].length() - 3))
						+ "...";
			}
			// At most rowPadding lines are drawn, which matches the row height set in the
			// constructor.
			for (int i = 0; i < (wrapedLines.length > rowPadding ? rowPadding
					: wrapedLines.length); i++) {
				g.drawString(wrapedLines[i], x, textY, Graphics.LEFT
						| Graphics.TOP);
				textY += AppUtils2.menuFont.getHeight();
			}
		}
	}

	private void updateScrollBar() {
		// Scroll range in pixels; it is positive because this runs only when bottomLimit <
		// topLimit.
		int scrollbarGap = topLimit - bottomLimit;
		// Turns one row of scrolling into thumb pixels over the free track. In the -64 example the
		// gap is 89 and the track is 320 - 25 - 15 = 280, so the step is 280 * 64 / 89 = 201; the
		// remainder is not zero, so the thumb becomes 295 - 201 * 89 / 64 = 295 - 279 = 16.
		scrollStep = (AppUtils2.screenHeight - topLimit - scrollbarHeight)
				* itemStep / scrollbarGap;
		if ((AppUtils2.screenHeight - topLimit - scrollbarHeight) * itemStep
				% scrollbarGap != 0) {
			scrollbarHeight = AppUtils2.screenHeight - topLimit
					- scrollStep * scrollbarGap / itemStep;
		}
	}

	private void drawScrollBar(Graphics g, int barX, int barY, int barHeight,
			int segmentHeight) {
		int segmentWidth = barWidth;
		// The track is filled first, and the thumb is then drawn over it at scrollOffset.
		fillRectColor(g, barX, barY, segmentWidth, barHeight, 1930685);
		fillRectColor(g, barX, barY + scrollOffset, segmentWidth,
				segmentHeight, 16777215);
	}

	private void fillRectColor(Graphics g, int x, int y, int w, int h, int c) {
		g.setColor(c);
		g.fillRect(x, y, w, h);
	}
} // end class
