/**
 * The Xiangqi board. Points are (file 1..9, rank 1..10); pieces 0..15 start on ranks 7..10 and
 * pieces 16..31 on ranks 1..4, with the generals at 0 and 16. Side 0 (red) moves first; the
 * colour of each half follows mySide and playerSide. 32 stands for no piece.
 */
public class ChessBoard {
	// 0 general, 1 advisor, 2 elephant, 3 horse, 4 chariot, 5 cannon, 6 soldier
	public static final byte[] pieceTypes = { 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 6, 6, 0,
			1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 6, 6 };
	private static final int[] startFiles = { 5, 4, 6, 3, 7, 2, 8, 1, 9, 2, 8, 1, 3, 5, 7, 9 };
	/**
	 * These are the start points of pieces 0..15. Pieces 16..31 take the same file and rank 11
	 * minus it, so the general at (5, 10) faces its opposite at (5, 1).
	 */
	private static final int[] startRanks = { 10, 10, 10, 10, 10, 10, 10, 10, 10, 8, 8, 7, 7, 7, 7, 7 };

	public int selectedIndex;
	/**
	 * Sized 11 by 12 so that 1-based files and ranks index it directly.
	 */
	public byte[][] indexGrid = new byte[11][12];
	/**
	 * Each piece's {file, rank}; {0, 0} marks a captured piece.
	 */
	public int[][] pieces = new int[32][2];
	public int currentSide;
	public int mySide;
	public int playerSide;
	public int moveCount;
	public int[] hint = new int[2];
	public int[] hintFrom = new int[2];

	public ChessBoard() {
		reset();
	}

	public void reset() {
		for (int x = 0; x < 11; x++)
			for (int y = 0; y < 12; y++)
				indexGrid[x][y] = 32;
		for (int i = 0; i < 32; i++) {
			pieces[i][0] = startFiles[i % 16];
			pieces[i][1] = (i < 16) ? startRanks[i] : 11 - startRanks[i - 16];
			indexGrid[pieces[i][0]][pieces[i][1]] = (byte) i;
		}
		selectedIndex = 32;
		currentSide = 0;
		moveCount = 0;
		clearDrawOffer();
	}

	/** Clears the selection and the last-move marks. */
	public void clearDrawOffer() {
		selectedIndex = 32;
		hint[0] = hint[1] = 0;
		hintFrom[0] = hintFrom[1] = 0;
	}

	private int sideOf(int index) {
		// The half owned by playerSide plays mySide. Example: playerSide 1 and mySide 0 make
		// pieces 16..31 red, moving first.
		return (index / 16 == playerSide) ? mySide : 1 - mySide;
	}

	private int at(int x, int y) {
		return indexGrid[x][y];
	}

	/** True when pos holds a piece of the side to move. */
	public boolean isSelectable(int[] pos) {
		if (pos[0] < 1 || pos[0] > 9 || pos[1] < 1 || pos[1] > 10)
			return false;
		int index = at(pos[0], pos[1]);
		return index != 32 && sideOf(index) == currentSide;
	}

	public boolean canMoveTo(int index, int[] pos) {
		int x = pos[0], y = pos[1];
		// A captured piece, on file 0, cannot move.
		if (index < 0 || index > 31 || pieces[index][0] <= 0 || x < 1 || x > 9 || y < 1 || y > 10)
			return false;
		int target = at(x, y);
		if (target != 32 && target / 16 == index / 16)
			return false;
		int fx = pieces[index][0], fy = pieces[index][1];
		int dx = x - fx, dy = y - fy;
		int adx = Math.abs(dx), ady = Math.abs(dy);
		boolean bottom = index < 16;
		boolean ok = false;
		switch (pieceTypes[index]) {
		case 0:
			ok = adx + ady == 1 && inPalace(x, y, bottom);
			break;
		case 1:
			ok = adx == 1 && ady == 1 && inPalace(x, y, bottom);
			break;
		case 2:
			// The elephant's eye must be empty, and the elephant may not cross the river.
			ok = adx == 2 && ady == 2 && at(fx + dx / 2, fy + dy / 2) == 32
					&& (bottom ? y >= 6 : y <= 5);
			break;
		case 3:
			if (adx == 1 && ady == 2)
				ok = at(fx, fy + dy / 2) == 32;
			else if (adx == 2 && ady == 1)
				ok = at(fx + dx / 2, fy) == 32;
			break;
		case 4:
			ok = (dx == 0 || dy == 0) && between(fx, fy, x, y) == 0;
			break;
		case 5:
			// A cannon's line must be clear to move, and must hold exactly one screen to capture.
			ok = (dx == 0 || dy == 0) && between(fx, fy, x, y) == ((target == 32) ? 0 : 1);
			break;
		case 6:
			int forward = bottom ? -1 : 1;
			// Pieces 0..15 advance toward rank 1 and count as crossed from rank 5 on; pieces
			// 16..31 move the other way, from rank 6.
			boolean crossed = bottom ? fy <= 5 : fy >= 6;
			ok = (dx == 0 && dy == forward) || (crossed && ady == 0 && adx == 1);
			break;
		}
		if (!ok)
			return false;
		// The move is tried on the grid: it may not leave the two generals facing each other.
		indexGrid[fx][fy] = 32;
		indexGrid[x][y] = (byte) index;
		// pieces[] is not touched during the trial, so a moved general's new point comes from x
		// and y.
		int gx = (index == 0) ? x : pieces[0][0], gy = (index == 0) ? y : pieces[0][1];
		int hx = (index == 16) ? x : pieces[16][0], hy = (index == 16) ? y : pieces[16][1];
		// Capturing a general is always allowed, and gx 0 means the bottom general is gone.
		boolean facing = target != 0 && target != 16 && gx > 0 && gx == hx && between(gx, gy, hx, hy) == 0;
		// Restores the grid, so the check leaves the board as it was.
		indexGrid[x][y] = (byte) target;
		indexGrid[fx][fy] = (byte) index;
		return !facing;
	}

	private static boolean inPalace(int x, int y, boolean bottom) {
		return x >= 4 && x <= 6 && (bottom ? y >= 8 : y <= 3);
	}

	/** Counts the pieces strictly between two points on one file or rank. */
	private int between(int fx, int fy, int x, int y) {
		// Both points must share a file or a rank; the walk counts neither end.
		int sx = (x > fx) ? 1 : (x < fx) ? -1 : 0, sy = (y > fy) ? 1 : (y < fy) ? -1 : 0;
		int count = 0;
		for (int cx = fx + sx, cy = fy + sy; cx != x || cy != y; cx += sx, cy += sy)
			if (at(cx, cy) != 32)
				count++;
		return count;
	}

	/** Moves the piece to pos, taking any piece there, and passes the turn. */
	public void move(int index, int[] pos) {
		int target = at(pos[0], pos[1]);
		if (target != 32) {
			// The mover overwrites the taken piece's cell below, so only the taken piece's record
			// is cleared here.
			pieces[target][0] = 0;
			pieces[target][1] = 0;
		}
		hintFrom[0] = pieces[index][0];
		hintFrom[1] = pieces[index][1];
		hint[0] = pos[0];
		hint[1] = pos[1];
		// hintFrom holds the old point, so it is read before pieces[index] changes.
		indexGrid[hintFrom[0]][hintFrom[1]] = 32;
		indexGrid[pos[0]][pos[1]] = (byte) index;
		pieces[index][0] = pos[0];
		pieces[index][1] = pos[1];
		selectedIndex = 32;
		moveCount++;
		currentSide = 1 - currentSide;
	}
}
