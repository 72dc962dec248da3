/*
 * Shows a tabbed detail panel with one tab per player entry, followed by one extra tab, or two
 * when UiConfig.lastStyle is 6 and the score state is 3. onShow binds the entry vector, the list
 * height and the side labels, and creates the info box, so it must run before paint, onKey or
 * setEntries. Key and touch handlers change selected and set needRedraw. paint draws the frame and
 * tab strip, and only calls drawInfo to refill the info box when needRedraw is set. drawInfo also
 * records selectedId and selectedSeat, which confirm and submit later pass on to the screen from
 * UiConfig.getScreen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DetailPanel {
	private GameScreen3 game;

	private Vector entries; // PlayerEntry objects

	/**
	 * Indices below entries.size() are player tabs and the remaining one or two indices are the
	 * extra tabs.
	 */
	private int selected; // current selected item index

	public volatile boolean ready = false;

	/**
	 * Raised by input and entry changes and cleared at the end of paint, so the info box is
	 * rebuilt at most once per change.
	 */
	public boolean needRedraw = false;

	private boolean kickMode = false;

	private Image superIcon = null;

	private Image sqqIcon = null;

	private int cellWidth;

	private int cellHeight;

	private int listHeight;

	private Image infoTabOff;

	private Image infoTabOn;

	private Image msgBackIcon;

	private Image splitIcon;

	private ChatLog infoBox;

	private String[] sideNames; // seat/direction labels

	/**
	 * paint sets 1 when the selected tab would run past x 244, 2 when all tabs would, and 3 when
	 * both do.
	 */
	private int overflowState = 0; // set when the tabs do not fit the strip

	/**
	 * Both selection fields are copied from the entry last shown by drawInfo, not from selected
	 * directly.
	 */
	public int selectedId = -1; // selected player number

	public int selectedSeat = -1; // selected player seat

	public boolean menuRequested = false; // the option menu was asked for while the panel shows

	public DetailPanel(GameScreen3 g) {
		game = g;
		superIcon = AppUtils2.loadImage("super");
		sqqIcon = AppUtils2.loadImage("sqq2");
		infoTabOff = AppUtils2.loadImage("infotab1");
		infoTabOn = AppUtils2.loadImage("infotab2");
		msgBackIcon = AppUtils2.loadImage("msgback");
		splitIcon = AppUtils2.loadImage("split");
		cellWidth = 52;
		cellHeight = 24;
	}

	/**
	 * listHeight on a 320 px screen is 320 - 24 - 2 = 294; style 5 in score state 3 also reserves
	 * 4 px and two menu-font lines of 2 px padding each.
	 */
	public void onShow(MatchSlots slots) {
		entries = slots.items;
		selected = 0;
		if (UiConfig.lastStyle == 5 && game.getScore().state == 3) listHeight = AppUtils2.screenHeight - cellHeight - 2 - 4
				- 2 * (AppUtils2.menuFont.getHeight() + 2);
		else listHeight = AppUtils2.screenHeight - cellHeight - 2;

		infoBox = new ChatLog();
		needRedraw = true;

		// In state 3 the labels are indexed through MatchSlots.directionFor, and otherwise by raw
		// seat, so each array's length follows rankCount.
		if (game.getScore().state == 3) sideNames = GameTable.names;
		else if (UiConfig.lastStyle == 3 || UiConfig.lastStyle == 4) sideNames = new String[] { "上家", "右家", "下家", "左家" };
		else if (GameScreen3.rankCount == 4) sideNames = new String[] { "右家", "下家", "左家", "上家" };
		else if (GameScreen3.rankCount == 3) sideNames = new String[] { "右家", "下家", "左家" };
		else sideNames = new String[] { "右家", "左家" };
	}

	/**
	 * Tiles msgBackIcon as a 3x3 grid of 10x7 cells, where source column and row 0, 1 and 2 pick
	 * the corner, edge or centre piece.
	 */
	public void drawFrame(Graphics g, int x, int y, int w, int h) {
		int tileW = 10;
		int tileH = 7;

		// corners
		drawTile(x, y, 0, 0, g, tileW, tileH);
		drawTile(x, y + h - tileH, 0, 2, g, tileW, tileH);
		drawTile(x + w - tileW, y, 2, 0, g, tileW, tileH);
		drawTile(x + w - tileW, y + h - tileH, 2, 2, g, tileW, tileH);

		// With w = 218 this gives (218 - 20) / 10 = 19, so the top edge gets tiles at x+10 through
		// x+200.
		int tilesH = (w - tileW * 2) / tileW;
		int tilesV = (h - tileH * 2) / tileH;

		// horizontal edges
		for (int i = 0; i <= tilesH; i++) {
			drawTile(x + tileW + i * tileW, y, 1, 0, g, tileW, tileH);
			// This tile is pinned just left of the right corner so the edge still closes when the
			// inner width is not a multiple of tileW.
			drawTile(x + w - 2 * tileW, y, 1, 0, g, tileW, tileH);
			drawTile(x + tileW + i * tileW, y + h - tileH, 1, 2, g, tileW, tileH);
			drawTile(x + w - 2 * tileW, y + h - tileH, 1, 2, g, tileW, tileH);
		}

		// vertical edges
		for (int i = 0; i < tilesV; i++) {
			drawTile(x, y + tileH + i * tileH, 0, 1, g, tileW, tileH);
			drawTile(x, y + h - tileH - tileH, 0, 1, g, tileW, tileH);
			drawTile(x + w - tileW, y + tileH + i * tileH, 2, 1, g, tileW, tileH);
			drawTile(x + w - tileW, y + h - tileH - tileH, 2, 1, g, tileW, tileH);
		}

		// fill center
		for (int cx = 1; cx < tilesH + 2; cx++) {
			for (int cy = 1; cy < tilesV + 2; cy++) {
				drawTile(x + cx * tileW, y + cy * tileH, 1, 1, g, tileW, tileH);
			}
		}
	}

	/**
	 * Clips to the destination cell and shifts the whole sheet so the wanted cell lands inside it;
	 * for srcX 2 and srcY 1 the image is drawn at (x-20, y-7), and anchor 20 is TOP|LEFT.
	 */
	public void drawTile(int x, int y, int srcX, int srcY, Graphics g, int tileW, int tileH) {
		g.setClip(x, y, tileW, tileH);
		g.drawImage(msgBackIcon, x - srcX * tileW, y - srcY * tileH, 20);
		// Restores a fixed 240x320 clip rather than the caller's clip.
		g.setClip(0, 0, 240, 320);
	}

	public void paint(Graphics g) {
		int left;
		short iteratorIndex;
		int gap;
		int maxItems;
		PlayerEntry entry;
		short lookupSeat;

		g.setFont(AppUtils2.menuFont);

		// layout constants
		int frameTop = 11;
		int frameLeft = 21;
		int frameWidth = 218;
		int frameHeight = 264;
		left = 17;
		int top = 27;
		cellWidth = 52;
		cellHeight = 24;
		int avatarX = 26;
		int avatarY = 57;
		int hdIconX = 63;
		int hdIconY = 58;
		int sqqIconX = 63;
		int sqqIconY = 87;
		int superIconX = 82;
		int superIconY = 73;

		// The frame is drawn at x 11, y 21, with a size of 218x264.
		drawFrame(g, frameTop, frameLeft, frameWidth, frameHeight);
		g.setColor(33, 110, 175);
		g.drawImage(splitIcon, 120, 49, 3);

		// Steps gap down by one cell until the selected tab fits; for selected 4, 52*5+6 = 266 >
		// 244, so gap becomes -46. This value only decides overflowState, because gap is
		// overwritten inside the loop.
		for (gap = 6; cellWidth * (selected + 1) + gap > 244; gap -= cellWidth) {
			;
		}

		entry = null;

		if (gap < 0) overflowState = 1;
		iteratorIndex = (short) 0;
		// In state 3 the search starts at the viewer's own seat and walks downward, wrapping to
		// rankCount-1, so tabs are ordered from the viewer.
		if (game.getScore().state == 3) iteratorIndex = GameScreen3.config.seat;

		maxItems = 1;
		if (UiConfig.lastStyle == 6 && game.getScore().state == 3) maxItems = 2;

		if (cellWidth * (entries.size() + maxItems) + gap > 244) overflowState = overflowState == 0
				? 2
				: 3;

		int i = 0;
		while (i < entries.size() + maxItems) {
			// Seats with no matching entry are skipped; for rankCount 4 starting at seat 1, the
			// lookups go 1, 0, 3, 2.
			if (i < entries.size()) while (entry == null && entries.size() > 0) {
				lookupSeat = iteratorIndex;
				iteratorIndex = (short) (iteratorIndex - 1);
				entry = MatchSlots.findByKey(lookupSeat, entries);
				if (iteratorIndex < 0) iteratorIndex = (short) (GameScreen3.rankCount - 1);
			}
			if (selected == i) {
				if (selected < entries.size()) {
					int yOffset = 4;
					// Only the selected player tab gets the avatar and badge icons.
					GameScreen2.drawHead(entry.level, avatarX, avatarY, g);
					yOffset += GameScreen2.cjkCharWidth + 2;
					if (entry.rank == 3) {
						g.drawImage(GameHallScreen.hdImage, hdIconX, hdIconY, 20);
						yOffset += 13;
					}
					// Bit 0x80000 adds the sqq badge and gives the first two info rows their own
					// colour in drawInfo; bit 128 adds the super badge.
					if ((entry.flags & 0x80000) == 524288) {
						g.drawImage(sqqIcon, sqqIconX, sqqIconY, 36);
						yOffset += GameScreen2.cjkCharWidth + 1;
					}
					if ((entry.flags & 128) == 128) {
						g.drawImage(superIcon, superIconX, superIconY, 36);
						yOffset += GameScreen2.cjkCharWidth + 1;
					}
				}
				// entry is null here for the extra tabs, and drawInfo uses that to choose the time
				// or position text.
				if (needRedraw) {
					drawInfo(entry);
				}
			}

			// draw tab background for this entry
			g.drawImage(selected == i ? infoTabOn : infoTabOff, left + i * cellWidth, top + cellHeight, 36);

			// gap is reused as half a cell so that anchor 17 (TOP|HCENTER) centres each label over
			// its tab.
			gap = cellWidth / 2;
			int textOffset = cellHeight / 2 + AppUtils2.menuFont.getHeight();
			int rank = top + 2;

			g.setColor(selected != i ? 7520254 : 16777215);
			if (i < entries.size()) {
				int seatIdx = entry.seat;
				// In scoreMode 3 the labels come from GameTable.names, indexed by direction
				// rather than raw seat number.
				if (game.getScore().state == 3) seatIdx = (short) MatchSlots.directionFor(entry.seat);
				g.drawString(sideNames[seatIdx], left + gap + i * cellWidth, rank - 2, 17);
			} else if (maxItems == 1 || (maxItems == 2 && i == entries.size()))
				g.drawString("位置", left + gap + i * cellWidth, rank - 2, 17);
			else g.drawString("时间", left + gap + i * cellWidth, rank - 2, 17);

			// Clearing entry makes the next pass search from the seat that iteratorIndex has
			// already moved to.
			entry = null;
			g.setColor(65376);
			i++;
		}

		// draw text box
		infoBox.paint(g);

		if (GameScreen2.loading) GameScreen2.rightSoftLabel = AppUtils2.labelCancel;
		else GameScreen2.rightSoftLabel = AppUtils2.labelBack;
		needRedraw = false;
	}

	/**
	 * Codes 2 and 5 move one tab with wraparound, so with 3 entries in style 6 and state 3, moving
	 * left from 0 gives 4. Codes 1 and 6 go to the info box with -999 as the key code, and any
	 * other code only forces a redraw.
	 */
	public void onKey(int code) {
		if (!(code == 1) && code != 6) {
			if (code == 2) {
				selected--;
				if (selected < 0) if (game.getScore().state == 3 && UiConfig.lastStyle == 6) {
					selected = entries.size() + 1;
				} else selected = entries.size();
			} else if (code == 5) {
				selected++;
				if (game.getScore().state == 3 && UiConfig.lastStyle == 6) {
					if (selected >= entries.size() + 2) selected = 0;
				} else if (selected >= entries.size() + 1) selected = 0;
			}
			needRedraw = true;
			return;
		}
		infoBox.handleKey(code, -999);
	}

	public void confirm() {
		// Extra tabs do nothing here; selectedId comes from the last drawInfo call.
		if (selected < entries.size()) {
			UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).choose(selectedId);
		}
		needRedraw = true;
	}

	public void submit() {
		// submit writes the shared GameScreen3.config.seat before handing the screen GameScreen3's
		// current cursor state and the seat recorded by drawInfo.
		game.getTable().isActive = false;
		int selLogic = selected;
		// tab indices 1 and 2 map to the opposite seats
		if (selLogic == 1) selLogic = 2;
		else if (selLogic == 2) selLogic = 1;
		GameScreen3.config.seat = (short) selLogic;
		UiConfig.getScreen(game.getPanel(), UiConfig.lastStyle).submitSelection(GameScreen3.selectedIndex, GameScreen3.cursorCol,
				GameScreen3.cursorRow, GameScreen3.lastRow, (short) selectedSeat);
	}

	/**
	 * Fills the info box in one of three ways: with player rows, with the time settings tab, or
	 * with the position tab.
	 */
	private void drawInfo(PlayerEntry entry) {
		String[] labels = new String[7];
		String[] values = new String[7];
		String levelStr = null;

		String status = "";

		int[] lines;
		String scoreStr;
		GameScreen2.leftSoftLabel = null;

		// In each branch the soft label is the same whether or not entry.number equals
		// currentMode. "旁观" needs state 2 and rank 4, while "踢人" needs kickMode, no started game,
		// no spectating and a tab other than the first.
		if (selected < entries.size() && entry != null) {
			if (game.getScore().state == 2 && selected < entries.size()) {
				if (entry.number != GameScreen3.currentMode) {
					if (entry.rank == 4) GameScreen2.leftSoftLabel = "旁观";
				} else if (entry.rank == 4) GameScreen2.leftSoftLabel = "旁观";
			} else if (kickMode && !GameTable.gameStarted && !GameTable.isSpectating && selected < entries.size() && selected > 0) if (entry.number != GameScreen3.currentMode) GameScreen2.leftSoftLabel = "踢人";
			else GameScreen2.leftSoftLabel = "踢人";
			else if (entry.number != GameScreen3.currentMode) GameScreen2.leftSoftLabel = null;
			else {
				GameScreen2.leftSoftLabel = null;
			}

			if (UiConfig.lastStyle == 1) levelStr = game.formatLevel(entry.score);
			else if (UiConfig.lastStyle == 6) levelStr = game.rankTitle(entry.score);
			else levelStr = game.getLevelName(entry.score);
			labels[0] = "昵称:";
			labels[1] = "QQ号:";
			labels[2] = "级别: ";
			labels[3] = "积分: ";
			labels[4] = "游戏币: ";
			labels[5] = "胜率: ";
			labels[6] = "逃跑率: ";
			values[0] = entry.nickname;
			// This works out as 218 - (26 + 104) = 88 px. The loop keeps the first prefix whose
			// width exceeds 88 and appends "..", so if 5 characters are too wide, the name becomes
			// those 5 characters followed by "..".
			int maxW = 218 - (26 + 2 * cellWidth);
			if (AppUtils2.measureText(values[0]) > maxW) {
				String name = "";
				int i = 1;
				while (i <= values[0].length()) {
					if (AppUtils2.measureText(name + values[0].substring(0, i)) > maxW) {
						name = name + values[0].substring(0, i);
						name = name + "..";
						break;
					}
					i++;
				}
				values[0] = name;
			}
			values[1] = Integer.toString(entry.number);
			values[2] = levelStr;
			values[3] = Integer.toString(entry.score);
			values[4] = Integer.toString(entry.coins);
			values[5] = Integer.toString(entry.winRate) + "%";
			values[6] = Integer.toString(entry.escapeRate) + "%";
			selectedId = entry.number;
			selectedSeat = entry.seat;
			// The rectangle is {x, y, width, height}; with 24 px cells it starts at y 90 and
			// leaves room for three font lines below.
			infoBox.configure(new int[] { 26, 42 + cellHeight * 2, 228, listHeight - 3 * AppUtils2.menuFont.getHeight() - 3 }, AppUtils2.menuFont.getHeight() + 1, AppUtils2.menuFont, 8107237);
			lines = new int[] { 8045055, 8045055, 8045055, 8045055, 8045055, 8045055, 8045055 };
			int[] linesB = new int[0];
			if ((entry.flags & 0x80000) == 524288) linesB = new int[] { 16765440, 16765440, 8107237, 8107237, 8107237, 8107237, 8107237 };
			else linesB = new int[] { 8107237, 8107237, 8107237, 8107237, 8107237, 8107237, 8107237 };
			infoBox.setItemsWithColors(null, labels, values, lines, linesB, false);
		} else if (UiConfig.lastStyle == 6 && game.getScore().state == 3 && selected == entries.size() + 1) {
			scoreStr = "局时:";
			ChessScreen cs = (ChessScreen) game.getTable();
			String bStr;
			String sStr;
			String gStr;
			// Times are shown only after cs.phase 4 with a nonzero game time. Step and byoyomi
			// read "不设置" when the step is zero or when both of its fields are at least the game
			// fields; for example, a 10m0s step in a 10m0s game is hidden, while 5m30s is shown.
			if (cs.phase > 4 && (cs.gameMinutes > 0 || cs.gameSeconds > 0)) {
				gStr = cs.gameMinutes + "分" + cs.gameSeconds + "秒";
				if (cs.stepMinutes <= 0 && cs.stepSeconds <= 0 || cs.stepMinutes >= cs.gameMinutes && cs.stepSeconds >= cs.gameSeconds) {
					sStr = "不设置";
					bStr = "不设置";
				} else {
					sStr = cs.stepMinutes + "分" + cs.stepSeconds + "秒";
					bStr = cs.byoyomiMinutes + "分" + cs.byoyomiSeconds + "秒";
				}
			} else {
				gStr = "未设置";
				sStr = "未设置";
				bStr = "未设置";
			}
			status = scoreStr + gStr + "\n" + "步时:" + sStr + "\n" + "读秒:" + bStr;
			infoBox.configure(new int[] { 6, cellHeight + 4, 228, listHeight - 6 }, AppUtils2.menuFont.getHeight() + 1, AppUtils2.menuFont, 16777215);
			infoBox.setTitledText(null, status);
		} else {
			// Both the zone label and the room name must be non-empty; the table number is lastRow
			// % 100 + 1, so lastRow 205 shows "第6桌".
			if (GameScreen3.footer != null && GameScreen3.footer.length() >= 1 && GameScreen3.label != null && GameScreen3.label.length() >= 1) {
				status = status + "分区: " + GameScreen3.label + "\n";
				status = status + "房间: " + GameScreen3.footer + "\n";
				status = status + "桌子: " + "第" + (GameScreen3.lastRow % 100 + 1) + "桌";
			} else status = "(正在获取...)";
			infoBox.configure(new int[] { 26, 27 + cellHeight * 2, 228, listHeight - 6 + cellHeight }, AppUtils2.menuFont.getHeight() + 1, AppUtils2.menuFont, 8107237);
			infoBox.setTitledText(null, status);
		}
	}

	public void setEntries(Vector v) {
		// Only a change in size forces a redraw; a same-size vector with different contents does
		// not.
		if (entries.size() != v.size()) needRedraw = true;
		entries = v;
		int cnt = entries.size() + 1;
		if (UiConfig.lastStyle == 6 && game.getScore().state == 3) cnt = entries.size() + 2;
		// Clamp selection to the last extra tab after the players so a shrinking list never
		// leaves it out of range.
		if (selected > cnt - 1) selected = cnt - 1;
	}

	public void setKickMode(boolean v) {
		kickMode = v;
	}

	public boolean isFlagged() {
		// Tests whether either of the bits 64 and 128 is set.
		return (GameScreen3.config.flags & 192) != 0;
	}

	public void onPress(int px, int py) {
		// Touches between y 23 and 45 pick a tab by (px - 4) / 52, so px 110 selects index 2.
		if (py > 22 && py < 22 + cellHeight) {
			int cnt = 1;
			if (UiConfig.lastStyle == 6 && game.getScore().state == 3) cnt = 2;
			if (px > 4 && px < (entries.size() + cnt) * cellWidth) {
				int idx = (px - 4) / cellWidth;
				if (idx >= entries.size() + cnt) return;
				if (idx != selected) {
					selected = idx;
					needRedraw = true;
				}
			}
		} else {
			// Touches outside the tab strip reach the info box only when they are right of x 230.
			if (px > 230 && infoBox != null) infoBox.handleTouch(px, py);
		}
	}

	// A released digit key pages the info box (1/4 a page up/down, 3/6 to the start/end).
	public void onKeyEvent(int code, int keyCode) {
		// code is ignored here, and -999 fills the info box's code parameter.
		if (infoBox != null) infoBox.handleKey(-999, keyCode);
	}

	public void onDrag(int px, int py) {
		// Uses the same x 230 threshold as onPress so drags follow presses into the info box.
		if (px > 230 && infoBox != null) infoBox.handleTouch(px, py);
	}
}
