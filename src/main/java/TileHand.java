/*
 * Keeps the player's hand and current selection in static vectors and draws them at the bottom of
 * a 240-pixel-wide screen, either as one centred row or as two rows of gridSize[1] tiles. Key and
 * touch input move a cursor (selectedIndex) and toggle tiles through setSelected, which keeps each
 * tile's selected flag and the selectedCards vector in step. At default level 1, a shared
 * MeldAnalyzer uses the cards on the table in playedCards slots 2 or 0 to auto-complete selections
 * and give hints. commitSelection moves the chosen tiles into playedCards[1]. The constructor must
 * run after the GameScreen images are loaded, because every size is read from them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileHand {

	/**
	 * Player's hand in display order; each tile's x and y are rewritten every time it is drawn.
	 */
	public static Vector cards;
	/**
	 * Tiles whose selected flag is set; setSelected, clearSelection and the rebuild loops keep it
	 * matching those flags.
	 */
	public static Vector selectedCards;

	/**
	 * Index 1 is how many tiles fit in one row; a hand larger than this wraps to a second row.
	 */
	public static int[] gridSize = null;
	public static int[] highlightColor = new int[]{127, 120, 33};
	public static int[] shadowColor = new int[]{0x4a, 0xac, 0x4a};
	public static int[] zoneStart = new int[]{80, 224};
	public static int[] zoneSize = new int[]{94, 42};
	public static int marginX = 0;
	public static int baseY = 224;
	public static int cardWidth;
	public static int cardHeight;
	public static int smallCardWidth;
	public static int smallCardHeight;
	public static int cardSpacing;
	public static int rowHeight;
	public static int[] valueIconSize;
	public static int[] suitIconSize;
	public static int[] buttonSize;
	public static int[] selectButtonSize;
	public static int suitOffsetX = 2;
	public static int suitOffsetY = 3;
	public static int valueOffsetX = 2;
	public static int valueOffsetY = 17;
	/**
	 * Pixels a selected tile is raised above its row.
	 */
	public int rowOffset;
	/**
	 * Cursor position in cards; paintCards pulls it back to the last tile when it is out of range.
	 */
	public static int selectedIndex = 0;

	static MeldAnalyzer solver = null;


	public TileHand() {
		cards = new Vector();
		selectedCards = new Vector();

		// The card images are strips of four equal frames, so one tile's width is a quarter of the
		// strip.
		cardWidth = GameScreen.cardBackImage.getWidth() / 4;
		cardHeight = GameScreen.cardBackImage.getHeight();
		smallCardWidth = GameScreen.cardSmallImage.getWidth() / 4;
		smallCardHeight = GameScreen.cardSmallImage.getHeight();
		valueIconSize = new int[2];
		valueIconSize[0] = GameScreen.colorImage.getWidth() / 4;
		valueIconSize[1] = GameScreen.colorImage.getHeight();

		suitIconSize = new int[2];
		// The rank strip has 13 columns and two rows, one row per colour.
		suitIconSize[0] = GameScreen.cardNumImage.getWidth() / 13;
		suitIconSize[1] = GameScreen.cardNumImage.getHeight() / 2;

		buttonSize = new int[2];
		buttonSize[0] = GameScreen.selectBoxImage.getWidth();
		buttonSize[1] = GameScreen.selectBoxImage.getHeight();

		selectButtonSize = new int[2];
		selectButtonSize[0] = GameScreen.selectArrowImage.getWidth();
		selectButtonSize[1] = GameScreen.selectArrowImage.getHeight();

		rowHeight = suitOffsetY + suitIconSize[1] + valueIconSize[1] + 2;
		cardSpacing = 12;
		gridSize = new int[2];
		// Example: if cardWidth were 32, index 1 is (224 - 32) / 12 + 1 = 17 tiles per row;
		// marginX then centres that full row.
		gridSize[0] = (zoneStart[0] - cardWidth) / cardSpacing + 1;
		gridSize[1] = (zoneStart[1] - cardWidth) / cardSpacing + 1;
		marginX = (240 - ((gridSize[1] - 1) * cardSpacing + cardWidth)) >> 1;
		rowOffset = cardHeight / 5;
		solver = new MeldAnalyzer();
	}

	/**
	 * 在屏幕下方绘制手牌
	 * 分两步完成，第一步计算所要开始绘制的坐标位置，第二步绘制
	 * @param g
	 */
	public void paintCards(Graphics g) {
		// A totalWidth of 0 marks the two-row layout; otherwise the single row is centred.
		int totalWidth = (cards.size() > gridSize[1]) ? 0 : totalWidth(cards.size(), cardSpacing);
		if ((selectedIndex < 0) || (selectedIndex >= cards.size())) {
			selectedIndex = cards.size() - 1;
		}
		for (int index = 0; index < cards.size(); index++) {
			Tile tile = (Tile) cards.elementAt(index);
			tile.x = (totalWidth > 0) ? (index * cardSpacing + (240 - totalWidth) / 2)
					: (marginX + (index - (index < gridSize[1] ? 0 : gridSize[1])) * cardSpacing);
			// The first gridSize[1] tiles of a two-row hand sit at baseY; a single row, and the
			// second row, sit rowHeight lower.
			tile.y = baseY + ((totalWidth == 0) && (index < gridSize[1]) ? 0 : rowHeight) - (tile.selected ? rowOffset : 0);

			// 要画牌了
			this.paintCardDefault(g, tile.id, tile.x, tile.y);

			// The cursor box and arrow are drawn right after their tile, so the next tiles painted
			// can cover part of them.
			if (!GameScreen.isSpectating && (selectedIndex == index)) {
				// 还要加上那个上下箭头
				AppUtils2.drawAnchoredImage(
						GameScreen.selectBoxImage, tile.x, tile.y, 0, 0, buttonSize[0], buttonSize[1], Graphics.TOP | Graphics.LEFT, g);
				AppUtils2.drawAnchoredImage(GameScreen.selectArrowImage, tile.x + (cardSpacing >> 1), tile.y, 0, 0,
						TileHand.selectButtonSize[0], TileHand.selectButtonSize[1],
						Graphics.BOTTOM | Graphics.HCENTER, g);
			}
		}
	}

	/**
	 * Lays a group out column by column with columns tiles per line, stepping down rowHeight - 3
	 * for each line.
	 */
	public void paintCardGrid(Graphics g, Vector group, int startX, int startY, int columns, int colWidth) {
		if (group.size() <= 0) {
			return;
		}
		Tile tile = null;
		for (int index = 0; index < group.size(); index++) {
			tile = (Tile) group.elementAt(index);
			tile.x = startX + (index % columns) * colWidth;
			tile.y = startY + (index / columns) * (rowHeight - 3);
			paintCardDefault(g, tile.id, tile.x, tile.y);
		}
	}

	public void paintCardGridImage(Graphics g, Vector group, int startX, int startY, int columns, int colWidth, int rowHeightOffset, Image image) {
		if (group.size() <= 0) {
			return;
		}
		Tile tile = null;
		for (int index = 0; index < group.size(); index++) {
			tile = (Tile) group.elementAt(index);
			tile.x = startX + (index % columns) * colWidth;
			tile.y = startY + (index / columns) * rowHeightOffset;
			paintCard(g, tile.id, tile.x, tile.y, image);
		}
	}

	/**
	 * Ids above 52 select frame id - 53 of the strip directly. Any other id draws the blank frame
	 * 3, then the rank glyph and the suit icon on top of it.
	 */
	public void paintCard(Graphics g, int id, int x, int y, Image cardImg) {
		if (id > 52) {
			AppUtils2.drawAnchoredImage(cardImg, x, y, (id - 53) * (cardImg.getWidth()) / 4, 0,
					(cardImg.getWidth()) / 4, cardImg.getHeight(), Graphics.TOP | Graphics.LEFT,
					g);
		} else {
			AppUtils2.drawAnchoredImage(cardImg,
					x, y, 3 * (cardImg.getWidth()) / 4, 0,
					(cardImg.getWidth()) / 4, cardImg.getHeight(), Graphics.TOP | Graphics.LEFT,
					g);
			Tile tile = new Tile((byte) id);
			int num = tile.rank - 1;
			// Even suits use the first row of the rank strip and odd suits the second.
			int color = tile.suit % 2 == 0 ? 0 : 1;
			AppUtils2.drawAnchoredImage(GameScreen.cardNumImage,
					x + suitOffsetX, y + suitOffsetY,
					num * suitIconSize[0], color * suitIconSize[1],
					suitIconSize[0], suitIconSize[1],
					Graphics.TOP | Graphics.LEFT, g);
			AppUtils2.drawAnchoredImage(GameScreen.colorImage,
					x + valueOffsetX, y + valueOffsetY,
					(tile.suit - 1) * valueIconSize[0], 0,
					valueIconSize[0], valueIconSize[1],
					Graphics.TOP | Graphics.LEFT, g);
		}
	}

	public void paintCardDefault(Graphics g, int id, int x, int y) {
		paintCard(g, id, x, y, GameScreen.cardBackImage);
	}

	public void handleKey(int mk, int k) {
		if (GameScreen.isSpectating) {     // 观战时不能挑选手牌
			return;
		}
		// Moves to the same column in the other row. Row 0 goes to row 1 (1 - 0) and row 1 goes to
		// row 0 (1 - 1). Example with 17 per row and 18 tiles: index 3 becomes 20, which is then
		// clamped to 17.
		if ((mk == Canvas.UP) || (mk == Canvas.DOWN) || (k == '2') || (k == '8')) {
			// 上键或者下键，在两行之间切换
			if (gridSize[1] < cards.size()) {
				// 有多余一行牌的话
				int row = selectedIndex / gridSize[1];
				selectedIndex = selectedIndex
						% gridSize[1]
						+ gridSize[1]
						* (row - 1 > 0 ? row - 1 : 1 - row);
				if (selectedIndex > cards.size() - 1) {
					selectedIndex = cards.size() - 1;
				}
			}
		} else if ((mk == Canvas.LEFT) || (k == '4')) {
			// Left and right wrap around from one end of the hand to the other.
			if (selectedIndex > 0) {
				selectedIndex--;
			} else {
				selectedIndex = cards.size() - 1;
			}
		} else if ((mk == Canvas.RIGHT) || (k == '6')) {
			if (selectedIndex < cards.size() - 1) {
				selectedIndex++;
			} else {
				selectedIndex = 0;
			}
		} else if ((mk == Canvas.FIRE) || (k == '5')) {
			if ((selectedIndex >= 0) && (selectedIndex < cards.size())) {
				setSelected(selectedIndex, !((Tile) cards.elementAt(selectedIndex)).selected);
			}
		} else if (!GameScreen.landlordCalled) {
			if (GameScreen.defaultLevel == 1) {
				if (mk == 16777008) {
					selectHint();
				}
			}
		}
	}

	protected void handlePress(int x, int y) {
		if (GameScreen.isSpectating) {
			return;
		}
		// The press must land inside the hand area before the tile search runs.
		if (((x >= marginX) && (x < 240 - marginX))
				&& ((y >= baseY) && (y <= (baseY + rowHeight + cardHeight)))) {
			if (cards.size() <= 0) {
				return;
			}
			int index = findCardAt(x, y);
			if (index >= 0) {
				selectedIndex = index;
				if (cards.size() > 0) {
					setSelected(selectedIndex,
							!((Tile) cards.elementAt(selectedIndex)).selected);
				}
			}
		}
	}

	/**
	 * Rebuilds the layout of paintCards and returns the index of the tile under the point, or -1.
	 */
	private int findCardAt(int x, int y) {
		int totalWidth = 0;
		int index = -1;
		int startX = marginX;
		int startY = baseY;
		int cardX = 0;
		int cardY = 0;

		// A hand of exactly gridSize[1] tiles keeps marginX, which gives the same position as
		// centring one full row.
		if (cards.size() < gridSize[1]) {
			totalWidth = totalWidth(cards.size(), cardSpacing);
			startX = (240 - totalWidth) / 2;
		}
		if (cards.size() > gridSize[1]) {    // 分了两行
			startY = baseY;
		} else {
			startY = baseY + rowHeight;
		}
		// Checks from the last tile backward. Later tiles are painted over earlier ones, so the
		// tile that is visible on top wins where tiles overlap.
		int i = cards.size() - 1;
		do {
			if (i < 0) {
				break;
			}
			cardX = startX
					+ (i - (i < gridSize[1] ? 0 : gridSize[1]))
					* cardSpacing;
			cardY = startY + (i < gridSize[1] ? 0 : rowHeight);
			if (((x > cardX) && (x < cardX + cardWidth))
					&& ((y > cardY) && (y < cardY + cardHeight))) {
				index = i;
				break;
			}
			i--;
		} while (true);

		return index;
	}

	/**
	 * Example: 5 tiles with spacing 12 and a width of 30 give 4 * 12 + 30 = 78 pixels; 0 tiles
	 * give 0.
	 */
	public static int totalWidth(int count, int spacing) {
		return (count > 0) ? (count - 1) * spacing + cardWidth : 0;
	}

	/**
	 * Counts the tiles in the hand that have the given rank.
	 */
	public static int countByType(int cardValue) {
		int counter = 0;
		for (int index = 0; index < cards.size(); index++) {
			if (((Tile) cards.elementAt(index)).rank == cardValue) {
				counter++;
			}
		}
		return counter;
	}

	/**
	 * Moves the selected tiles from the hand into playedCards[1], resets the cursor to the last
	 * remaining tile, and sorts the played cards.
	 */
	public void commitSelection() {
		GameScreen.playedCards[1].removeAllElements();
		for (int index = 0; index < selectedCards.size(); index++) {
			GameScreen.playedCards[1].addElement(selectedCards.elementAt(index));
			cards.removeElement(selectedCards.elementAt(index));
		}
		selectedIndex = cards.size() - 1;
		selectedCards.removeAllElements();
		GameScreen.playedCards[1] = TileHandEvaluator
				.sortTiles(GameScreen.playedCards[1]);
	}

	public static void clearSelection() {
		for (int i = 0; i < cards.size(); i++) {
			((Tile) cards.elementAt(i)).selected = false;
		}
		selectedCards.removeAllElements();
	}

	/**
	 * Does nothing when the hand is empty. The auto-complete step only runs when a tile becomes
	 * selected, at level 1, in room mode 2, with roomState -1.
	 */
	public static void setSelected(int j, boolean selected) {
		if (cards.size() > 0) {
			((Tile) cards.elementAt(j)).selected = selected;
			if (selected) {
				selectedCards.addElement(cards.elementAt(j));
			} else {
				selectedCards.removeElement(cards.elementAt(j));
			}
			if ((GameScreen.defaultLevel == 1)
					&& (GameSessionHandler.roomMode == 2)
					&& (GameScreen.roomState == -1) && selected) {
				autoSelect();
			}
		}
	}

	public static void resetSolver() {
		if (solver != null) {
			solver.resetFlags();
		}
	}

	private static void autoSelect() {
		if (GameScreen.defaultLevel != 1) {
			return;
		}
		// Slot 2 is checked before slot 0; from stays 1 when neither has cards, and the hand is
		// then analysed with nothing to beat.
		int from = 1;
		if (GameScreen.playedCards[2].size() > 0) {
			from = 2;
		} else if (GameScreen.playedCards[0].size() > 0) {
			from = 0;
		}
		Vector evCards = new Vector();
		int evCount = 0;
		if (from != 1) {
			evCards = GameScreen.playedCards[from];
			evCount = GameScreen.playedCards[from].size();
			CardDeck group;
			// For a table play of one or two tiles, once the player has selected more tiles than
			// were played, the selection is replaced by a solver group that contains the cursor
			// tile. This is skipped when the hand holds all four of that rank.
			if ((evCount < 3) && (selectedCards.size() > evCount)
					&& (solver.candidateCount > 0)
					&& (group = solver.findGroupByTile((Tile) cards.elementAt(selectedIndex))) != null
					&& countByType(((Tile) cards.elementAt(selectedIndex)).rank) < 4) {
				clearSelection();
				selectedCards.removeAllElements();
				for (int groupPtr = 0; groupPtr < group.count(); groupPtr++) {
					for (int handPtr = 0; handPtr < cards.size(); handPtr++) {
						if ((group.getCardValue(groupPtr) == ((Tile) cards.elementAt(handPtr)).rank)
								&& !((Tile) cards.elementAt(handPtr)).selected) {
							selectedCards.addElement((Tile) cards.elementAt(handPtr));
							((Tile) cards.elementAt(handPtr)).selected = true;
							groupPtr++;
							if (groupPtr == group.count()) {
								break;
							}
						}
					}
				}
				// When the group's tiles of the cursor's rank were taken from other copies, one of
				// them is swapped for the cursor tile, so the tile the player picked stays
				// selected. Setting sel to the size ends the outer scan.
				if (!((Tile) cards.elementAt(selectedIndex)).selected) {
					for (int sel = 0; sel < selectedCards.size(); sel++) {
						if (((Tile) selectedCards.elementAt(sel)).rank == ((Tile) cards
								.elementAt(selectedIndex)).rank) {
							for (int k = 0; k < cards.size(); k++) {
								if (((Tile) cards.elementAt(k)).selected
										&& (((Tile) selectedCards.elementAt(sel)).id == ((Tile) cards
										.elementAt(k)).id)) {
									selectedCards.removeElementAt(sel);
									((Tile) cards.elementAt(k)).selected = false;
									selectedCards.addElement(cards
											.elementAt(selectedIndex));
									((Tile) cards
											.elementAt(selectedIndex)).selected = true;
									sel = selectedCards.size();
									break;
								}
							}
						}
					}
				}
				return;
			}
			solver.analyzeHand(selectedCards, cards, cards.size(),
					GameScreen.playedCards[from], GameScreen.playedCards[from].size());
		} else {
			solver.analyzeTenpai(selectedCards, cards, cards.size());
		}
		// All flags are cleared first, then the best group is matched again. For each of its
		// values, a tile the player had selected is used first; if none has that value, the first
		// unselected tile of that rank in the hand is used.
		if (solver.isReady(cards, cards.size(), evCards, evCount)) {
			int cs = selectedCards.size();
			for (int g = 0; g < cs; g++) {
				((Tile) selectedCards.elementAt(g)).selected = false;
			}
			CardDeck group = solver.getBestResult();
			int cc = 0;
			int fc = group.count();
			for (int g = 0; g < fc; g++) {
				boolean b = false;
				int s = 0;
				for (; s < cs; s++) {
					if (group.getCardValue(g) == ((Tile) selectedCards
							.elementAt(s)).rank
							&& !((Tile) selectedCards.elementAt(s)).selected) {
						((Tile) selectedCards.elementAt(s)).selected = true;
						b = true;
						break;
					}
				}
				for (int k = 0; k < cards.size(); k++) {
					if (b) {
						if (((Tile) cards.elementAt(k)).id == ((Tile) selectedCards
								.elementAt(s)).id) {
							((Tile) cards.elementAt(k)).selected = true;
						}
					} else if (group.getCardValue(g) == ((Tile) cards
							.elementAt(k)).rank
							&& !((Tile) cards.elementAt(k)).selected) {
						((Tile) cards.elementAt(k)).selected = true;
						break;
					}
				}
			}
			// Rebuilt from the flags so selectedCards follows hand order.
			selectedCards.removeAllElements();
			Tile tile = null;
			for (int index = 0; index < cards.size(); index++) {
				tile = (Tile) cards.elementAt(index);
				if (tile.selected) {
					selectedCards.addElement(tile);
				}
			}
		}
	}

	/**
	 * Returns false, after showing a popup, only when the solver found nothing to beat the table
	 * play and roomState is -1.
	 */
	public static boolean canPlayTurn() {
		if (canAutoSelect()) {
			if (solver.getCandidateCount() == 0) {
				if (GameScreen.roomState == -1) {
					GameScreen2.showPopup("没有牌大过上家");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Clears the selection and selects one tile per value of the solver's next candidate, each
	 * time the first unselected tile of that rank. The cursor then moves to the first selected
	 * tile.
	 */
	public static void selectHint() {
		if (!canAutoSelect()) {
			return;
		}
		selectedCards.removeAllElements();
		for (int index = 0; index < cards.size(); index++) {
			((Tile) cards.elementAt(index)).selected = false;
		}
		if (solver.getCandidateCount() == 0) {
			GameScreen.refreshGame();
			GameScreen2.showPopup("你没有合适的牌可选.");
			return;
		}
		CardDeck group = solver.nextCandidate();
		int ci = 0;
		int ch = 0;
		for (int groupPtr = 0; groupPtr < group.count(); groupPtr++) {
			for (int handPtr = 0; handPtr < cards.size(); handPtr++) {
				if ((group.getCardValue(groupPtr) == ((Tile) cards.elementAt(handPtr)).rank)
						&& !((Tile) cards.elementAt(handPtr)).selected) {
					((Tile) cards.elementAt(handPtr)).selected = true;
					ch++;
					break;
				}
			}
		}
		for (int index = 0; index < cards.size(); index++) {
			if (((Tile) cards.elementAt(index)).selected) {
				selectedIndex = index;
				break;
			}
		}
		selectedCards.removeAllElements();
		Tile tile = null;
		for (int index = 0; index < cards.size(); index++) {
			tile = (Tile) cards.elementAt(index);
			if (tile.selected) {
				selectedCards.addElement(tile);
			}
		}
	}

	static boolean canAutoSelect() {
		return prepareSolver(true);
	}

	/**
	 * Works only at level 1 and only with cards in table slot 2 or 0. The evaluation runs once and
	 * is then cached by solver.analyzed until resetSolver is called; any exception is printed and
	 * gives false.
	 */
	static boolean prepareSolver(boolean refresh) {
		try {
			if (GameScreen.defaultLevel != 1) {
				return false;
			}
			if ((GameScreen.playedCards[2].size() == 0)
					&& (GameScreen.playedCards[0].size() == 0)) {
				return false;
			}
			if (solver.analyzed) {
				return true;
			}
			int from = -1;
			if (GameScreen.playedCards[2].size() > 0) {
				from = 2;
			} else if (GameScreen.playedCards[0].size() > 0) {
				from = 0;
			}
			if (from != -1) {
				Vector evCards = new Vector();
				int evCount = 0;

				evCards = GameScreen.playedCards[from];
				evCount = GameScreen.playedCards[from].size();
				solver.evaluateHand(cards, cards.size(), evCards, evCount);
				solver.analyzed = true;
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
