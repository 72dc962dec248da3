/*
 * Holds a Vector of items with an origin and extent, plus static helpers for a shared player list.
 * Entries are added only while fewer than GameScreen3.rankCount are present. After a removal or
 * replacement, the canvas player view is refreshed when the score state is 3 and the view is
 * ready. The synchronized static methods share the class monitor.
 */
import java.util.Vector;

public class MatchSlots {

	public Vector items;
	public short originX, originY, extentX, extentY;

	public MatchSlots(short h) {
		extentY = h;
		items = new Vector();
	}

	public void setBounds(short x, short y, short extentX, short extentY) {
		originX = x;
		originY = y;
		this.extentX = extentX;
		this.extentY = extentY;
	}

	public static synchronized void addIfRoom(PlayerEntry entry, Vector players) {
		if (players.size() < GameScreen3.rankCount) {
			players.addElement(entry);
		}
	}

	public static synchronized void removeById(int id, Vector players) {
		int i;
		for (i = 0; i < players.size(); i++) {
			if (((PlayerEntry) players.elementAt(i)).number == id) {
				players.removeElementAt(i);
				break;
			}
		}
		if (Main.displayHolder.canvas.getScore().state == 3
				&& Main.displayHolder.canvas.getPlayers().ready) {
			Main.displayHolder.canvas.getPlayers().setEntries(players);
			Main.displayHolder.canvas.getPlayers().needRedraw = true;
		}
	}

	/**
	 * A matching number keeps the old entry's extra and role; with no match the entry is appended
	 * on reaching the last index, or by the check below when the list is empty.
	 */
	public static synchronized void addOrReplace(PlayerEntry entry, Vector players) {
		int size = players.size();
		for (int i = 0; size > 0 && i < size; i++) {
			if (((PlayerEntry) players.elementAt(i)).number == entry.number) {
				entry.extra = ((PlayerEntry) players.elementAt(i)).extra;
				entry.role = ((PlayerEntry) players.elementAt(i)).role;
				players.setElementAt(entry, i);
				break;
			}
			if (i >= players.size() - 1) {
				addIfRoom(entry, players);
				break;
			}
		}
		if (players.size() == 0) {
			addIfRoom(entry, players);
		}
		if (Main.displayHolder.canvas.getScore().state == 3
				&& Main.displayHolder.canvas.getPlayers().ready) {
			Main.displayHolder.canvas.getPlayers().setEntries(players);
			Main.displayHolder.canvas.getPlayers().needRedraw = true;
		}
	}

	public static PlayerEntry findByKey(short key, Vector players) {
		PlayerEntry t = null;
		for (int i = 0; i < players.size(); i++) {
			t = (PlayerEntry) players.elementAt(i);
			if (t.seat == key) {
				return t;
			}
		}
		return null;
	}

	/**
	 * Maps a seat to a code relative to the local seat: its own seat gives 1, and unsupported
	 * player counts give 10. With four players and local seat 0, seat 1 gives 2, seat 3 gives 0
	 * and seat 2 gives 3.
	 */
	public static byte directionFor(int seat) {
		short desSeat = GameScreen3.config.seat;
		byte arrange = 10;
		if (desSeat == seat) {
			return 1;
		}
		if (GameScreen3.rankCount == 2) {
			arrange = 0;
		} else if (GameScreen3.rankCount == 3) {
			// With three players and local seat 1, seat 0 gives 0 and seat 2 gives 2.
			if (seat + 1 != desSeat && seat - 2 != desSeat) {
				arrange = 2;
			} else {
				arrange = 0;
			}
		} else if (GameScreen3.rankCount == 4) {
			int result = 4 - (seat - desSeat);
			result %= 4;
			if (result == 3) {
				arrange = 2;
			} else if (result == 1) {
				arrange = 0;
			} else {
				arrange = 3;
			}
		}
		return arrange;
	}

}
