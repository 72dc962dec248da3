import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Stand-in for the game server's rounds of the six games other than Dou Dizhu (which GameStub
 * plays itself), not the real server: one object per GameStub table, built for the table's game.
 * Each reads the game data (500) that game's sender writes (an opcode, then its arguments) and
 * answers with game data (127) in the layout of PacketDecoder's handler for that game slot: Big
 * Two handleCommand, Gomoku handleWidget, Mahjong handleNotice, Gong Zhu handleExtended2, Sheng Ji
 * handleSecondary, Xiangqi handleExtended. Deals are shuffled here, moves are relayed and
 * acknowledged, robots in the empty seats make simple legal moves, and every round ends.
 */
abstract class TableGame {

	final GameStub.Table table;

	final int seats;

	final Random random = new Random();

	boolean playing;

	TableGame(GameStub.Table table) {
		this.table = table;
		this.seats = table.seats.length;
	}

	static TableGame create(int game, GameStub.Table table) {
		switch (game) {
		case 0:
			return new BigTwo(table);
		case 1:
			return new Gomoku(table);
		case 3:
			return new Mahjong(table);
		case 4:
			return new GongZhu(table);
		case 5:
			return new ShengJi(table);
		default:
			return new Xiangqi(table);
		}
	}

	/** Every seat is taken and ready: a new round. */
	abstract void deal() throws IOException;

	/** Game data from a seated player: its sender's opcode and the bytes after it. */
	abstract void data(int seat, int op, DataInputStream in, int length) throws IOException;

	/** Robots move while it is their turn. */
	abstract void robots() throws IOException;

	boolean robot(int seat) {
		return table.seats[seat] == null || table.seats[seat].session == null;
	}

	void toSeat(int seat, GameStub.Body b) {
		if (!robot(seat))
			table.seats[seat].session.send(127, 0, b.bytes());
	}

	void toAll(GameStub.Body b) {
		table.toAll(127, 0, b.bytes());
	}

	void toOthers(int seat, GameStub.Body b) {
		table.toAll(127, 0, b.bytes(), table.seats[seat]);
	}

	void toWatchers(GameStub.Body b) {
		for (GameStub.Player p : table.watchers)
			p.session.send(127, 0, b.bytes());
	}

	/** The round is over: players raise their hands again for the next. */
	void over() {
		playing = false;
		for (GameStub.Player p : table.seats)
			if (p != null && p.session != null)
				p.ready = false;
	}

	static void le(DataOutputStream out, int v) throws IOException {
		out.writeByte(v);
		out.writeByte(v >> 8);
		out.writeByte(v >> 16);
		out.writeByte(v >> 24);
	}

	static void le16(DataOutputStream out, int v) throws IOException {
		out.writeByte(v);
		out.writeByte(v >> 8);
	}

	static List<Integer> deck(int... codes) {
		List<Integer> d = new ArrayList<Integer>();
		for (int c : codes)
			d.add(c);
		return d;
	}

	static int[] read(DataInputStream in, int n) throws IOException {
		int[] cards = new int[Math.max(0, n)];
		for (int i = 0; i < cards.length; i++)
			cards[i] = in.readUnsignedByte();
		return cards;
	}

	static boolean take(List<Integer> hand, int[] cards) {
		List<Integer> rest = new ArrayList<Integer>(hand);
		for (int c : cards)
			if (!rest.remove(Integer.valueOf(c)))
				return false;
		hand.clear();
		hand.addAll(rest);
		return true;
	}

	/**
	 * Big Two (锄大地), four seats. handleCommand: i16 length, then data[length] with data[2] the
	 * code: 2 the deal (data[1] 1 for the holder of the diamond 3, who leads; 13 card ids from
	 * data[3]), 10 the seat to play (data[3]), 5 a play (data[3] seat, data[4] count, the ids; none
	 * is a pass), 14 the result (four times: seat byte, i32 points). BigTwoSender: 3 a play (the
	 * ids), 4 a pass.
	 */
	static class BigTwo extends TableGame {
		List<Integer>[] hands;
		int turn, lastSeat;
		int[] last;

		BigTwo(GameStub.Table table) {
			super(table);
		}

		GameStub.Body frame(int flag, int code, int... rest) throws IOException {
			byte[] data = new byte[rest.length];
			for (int i = 0; i < data.length; i++)
				data[i] = (byte) rest[i];
			return frame(flag, code, data);
		}

		GameStub.Body frame(int flag, int code, byte[] rest) throws IOException {
			GameStub.Body b = new GameStub.Body();
			b.writeShort(3 + rest.length);
			b.writeByte(0);
			b.writeByte(flag);
			b.writeByte(code);
			b.write(rest);
			return b;
		}

		@SuppressWarnings("unchecked")
		void deal() throws IOException {
			List<Integer> d = new ArrayList<Integer>();
			for (int c = 1; c <= 52; c++)
				d.add(c);
			Collections.shuffle(d, random);
			hands = new List[seats];
			for (int i = 0; i < seats; i++) {
				hands[i] = new ArrayList<Integer>(d.subList(i * 13, i * 13 + 13));
				if (hands[i].contains(3))
					turn = lastSeat = i;
			}
			for (int i = 0; i < seats; i++) {
				int[] cards = new int[13];
				for (int j = 0; j < 13; j++)
					cards[j] = hands[i].get(j);
				toSeat(i, frame(i == turn ? 1 : 0, 2, cards));
			}
			toWatchers(frame(0, 2, new int[13]));
			last = null;
			playing = true;
			toAll(frame(0, 10, turn));
			robots();
		}

		void data(int seat, int op, DataInputStream in, int length) throws IOException {
			if (op == 3 || op == 4)
				play(seat, op == 3 ? read(in, length - 1) : new int[0]);
			robots();
		}

		void play(int seat, int[] cards) throws IOException {
			if (!playing || seat != turn || cards.length == 0 && lastSeat == seat || !take(hands[seat], cards))
				return;
			int[] relay = new int[2 + cards.length];
			relay[0] = seat;
			relay[1] = cards.length;
			System.arraycopy(cards, 0, relay, 2, cards.length);
			toAll(frame(0, 5, relay));
			if (cards.length > 0) {
				last = cards;
				lastSeat = seat;
			}
			if (hands[seat].isEmpty()) {
				// Each loser pays a point a card left; the winner takes them.
				java.io.ByteArrayOutputStream result = new java.io.ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(result);
				int won = 0;
				for (List<Integer> h : hands)
					won += h.size();
				for (int i = 0; i < seats; i++) {
					out.writeByte(i);
					out.writeInt(i == seat ? won : -hands[i].size());
				}
				toAll(frame(0, 14, result.toByteArray()));
				over();
				return;
			}
			turn = (seat + 1) % seats;
			toAll(frame(0, 10, turn));
		}

		/** Singles rank by the client's Card points (3 low, 2 high), then by suit. */
		static int order(int code) {
			Card c = new Card();
			c.setCard((byte) code);
			return c.points * 4 + c.suit;
		}

		/** A lead is the lowest card (the diamond 3 first); a single is beaten by the lowest above it. */
		void robots() throws IOException {
			while (playing && robot(turn)) {
				int seat = turn, pick = -1;
				boolean leading = lastSeat == seat || last == null;
				for (int c : hands[seat])
					if ((leading || last.length == 1 && order(c) > order(last[0])) && (pick < 0 || order(c) < order(pick)))
						pick = c;
				play(seat, pick < 0 ? new int[0] : new int[] { pick });
			}
		}
	}

	/**
	 * Gong Zhu (拱猪), four seats. handleExtended2: i16 length, then length - 2 bytes and the i16
	 * code: 409 the deal (i32 card count of each seat, 32 card codes ending at 0, i32 the seat that
	 * leads, i32 1 while cards may be shown), 407 a seat's cards (8 codes ending at 0, i32 seat,
	 * i32 0 a play or 1 shown cards), 410 the seat to play (i32), 411 the result (i32 points of each
	 * seat). Codes are CardHand.encodeCard's: (suit - 1) * 13 + rank, rank 1 the ace. GongZhuSender:
	 * 4 a play and 5 the cards shown, each an i16 seat and the codes.
	 */
	static class GongZhu extends TableGame {
		static final int HEARTS = 2, PIG = 12, SHEEP = 50, DOUBLER = 36, CLUB_TWO = 28;
		List<Integer>[] hands, taken;
		int[][] trick;
		boolean[] shown;
		boolean showing;
		int turn, leader, plays, tricks;

		GongZhu(GameStub.Table table) {
			super(table);
		}

		GameStub.Body frame(int code, byte[] body) throws IOException {
			GameStub.Body b = new GameStub.Body();
			b.writeShort(body.length + 2);
			b.write(body);
			b.writeShort(code);
			return b;
		}

		GameStub.Body ints(int code, int... values) throws IOException {
			java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(body);
			for (int v : values)
				out.writeInt(v);
			return frame(code, body.toByteArray());
		}

		GameStub.Body cards(int seat, int kind, int[] cards) throws IOException {
			byte[] body = new byte[16];
			for (int i = 0; i < cards.length && i < 8; i++)
				body[i] = (byte) cards[i];
			body[11] = (byte) seat;
			body[15] = (byte) kind;
			return frame(407, body);
		}

		@SuppressWarnings("unchecked")
		void deal() throws IOException {
			List<Integer> d = new ArrayList<Integer>();
			for (int c = 1; c <= 52; c++)
				d.add(c);
			Collections.shuffle(d, random);
			hands = new List[seats];
			taken = new List[seats];
			trick = new int[seats][];
			shown = new boolean[seats];
			for (int i = 0; i < seats; i++) {
				hands[i] = new ArrayList<Integer>(d.subList(i * 13, i * 13 + 13));
				taken[i] = new ArrayList<Integer>();
				shown[i] = robot(i);
				if (hands[i].contains(CLUB_TWO))
					turn = leader = i;
			}
			for (int i = 0; i <= seats; i++) {
				java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(body);
				for (int j = 0; j < seats; j++)
					out.writeInt(13);
				byte[] hand = new byte[32];
				for (int j = 0; i < seats && j < 13; j++)
					hand[j] = (byte) (int) hands[i].get(j);
				out.write(hand);
				out.writeInt(leader);
				out.writeInt(1);
				GameStub.Body b = frame(409, body.toByteArray());
				if (i < seats)
					toSeat(i, b);
				else
					toWatchers(b);
			}
			plays = tricks = 0;
			showing = playing = true;
			robots();
		}

		void data(int seat, int op, DataInputStream in, int length) throws IOException {
			if (!playing || op != 4 && op != 5)
				return;
			in.skipBytes(2);
			int[] cards = read(in, length - 3);
			if (op == 5 && showing && !shown[seat]) {
				shown[seat] = true;
				toAll(cards(seat, 1, cards));
				robots();
			} else if (op == 4 && !showing) {
				play(seat, cards);
				robots();
			}
		}

		static int order(int code) {
			int rank = (code - 1) % 13 + 1;
			return rank == 1 ? 14 : rank;
		}

		static int suit(int code) {
			return (code - 1) / 13 + 1;
		}

		void play(int seat, int[] cards) throws IOException {
			if (seat != turn || cards.length == 0 || !take(hands[seat], cards))
				return;
			trick[seat] = cards;
			toAll(cards(seat, 0, cards));
			if (++plays < seats) {
				turn = (seat + 1) % seats;
			} else {
				int best = leader;
				for (int i = 0; i < seats; i++)
					if (suit(trick[i][0]) == suit(trick[leader][0]) && order(trick[i][0]) > order(trick[best][0]))
						best = i;
				for (int[] t : trick)
					for (int c : t)
						taken[best].add(c);
				plays = 0;
				tricks++;
				turn = leader = best;
				if (hands[best].isEmpty()) {
					int[] points = new int[seats];
					for (int i = 0; i < seats; i++) {
						for (int c : taken[i])
							points[i] += c == PIG ? -100 : c == SHEEP ? 100 : suit(c) == HEARTS ? -10 : 0;
						if (taken[i].contains(DOUBLER))
							points[i] = points[i] == 0 ? 50 : points[i] * 2;
					}
					toAll(ints(411, points));
					over();
					return;
				}
			}
			toAll(ints(410, turn));
		}

		/** Robots show nothing; they lead their lowest card (the club 2 first) and follow suit low. */
		void robots() throws IOException {
			if (showing) {
				for (int i = 0; i < seats; i++)
					if (!shown[i] && !robot(i))
						return;
				showing = false;
				toAll(ints(410, turn));
			}
			while (playing && robot(turn)) {
				int seat = turn, pick = -1, lead = plays > 0 ? suit(trick[leader][0]) : 0;
				boolean has = false;
				for (int c : hands[seat])
					has |= suit(c) == lead;
				for (int c : hands[seat])
					if ((!has || suit(c) == lead) && (pick < 0 || order(c) < order(pick)))
						pick = c;
				if (tricks == 0 && plays == 0)
					pick = CLUB_TWO;
				play(seat, new int[] { pick });
			}
		}
	}

	/**
	 * Mahjong (麻将), four seats. handleNotice: i16, i16, u8 code, 3 bytes, then 8 bytes and: 9 the
	 * deal (17 tiles ending at 0, the dealer, the wild tile, a count, two dice), 21 a draw (seat,
	 * the tile; 0 to the other seats), 17 a discard (seat, 3 bytes, tile), 23 claims open to the
	 * player (flag; chow, pung, kong, win; three chow positions and one byte; kong kind; four
	 * bytes), 27 a meld (seat, kind 17 pung, tile, the seat discarded from), 35 the result (kind 0
	 * a drawn game, 1 a win; two 128-byte blocks; winner; winning tile; a byte; i32 LE points and
	 * totals of each seat; fan; each seat's tiles in rows of 17 ending at 0). Tiles are suit * 10 +
	 * number (1-9, 11-19, 21-29) and 31-37 the honours; 19 the table info (seat, 0) that answers
	 * the room index the table sends on entering (3). MahjongSender: 2 a discard (i32 tile), 4 a
	 * status (kind 0 to give up a claim, or 1 and the action 16 chow, 17 pung, 18 kong, 21 win, and
	 * the tile).
	 */
	static class Mahjong extends TableGame {
		List<Integer> wall;
		List<Integer>[] hands;
		int dealer = -1, turn, claimer = -1, claimTile, claimFrom, discards;

		Mahjong(GameStub.Table table) {
			super(table);
		}

		GameStub.Body frame(int code, int... data) throws IOException {
			GameStub.Body b = new GameStub.Body();
			b.writeShort(0);
			b.writeByte(code);
			b.write(new byte[11]);
			for (int v : data)
				b.writeByte(v);
			return b;
		}

		@SuppressWarnings("unchecked")
		void deal() throws IOException {
			wall = new ArrayList<Integer>();
			for (int k = 0; k < 4; k++)
				for (int t = 1; t <= 37; t++)
					if (t % 10 != 0)
						wall.add(t);
			Collections.shuffle(wall, random);
			hands = new List[seats];
			dealer = dealer < 0 ? random.nextInt(seats) : (dealer + 1) % seats;
			int[] dice = { 1 + random.nextInt(6), 1 + random.nextInt(6) };
			for (int i = 0; i <= seats; i++) {
				int[] data = new int[22];
				if (i < seats) {
					hands[i] = new ArrayList<Integer>(wall.subList(0, 13));
					wall.subList(0, 13).clear();
					Collections.sort(hands[i]);
					for (int j = 0; j < 13; j++)
						data[j] = hands[i].get(j);
				}
				data[17] = dealer;
				data[20] = dice[0];
				data[21] = dice[1];
				if (i < seats)
					toSeat(i, frame(9, data));
				else
					toWatchers(frame(9, data));
			}
			claimer = -1;
			discards = 0;
			playing = true;
			draw(dealer);
		}

		void draw(int seat) throws IOException {
			if (wall.isEmpty()) {
				result(-1, 0);
				return;
			}
			int tile = wall.remove(0);
			hands[seat].add(tile);
			turn = seat;
			toSeat(seat, frame(21, seat, tile));
			toOthers(seat, frame(21, seat, 0));
			// A self-drawn win is offered once there is a discard (the claim view shows the last one).
			if (!robot(seat) && wins(hands[seat]) && discards > 0)
				toSeat(seat, frame(23, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
			robots();
		}

		void data(int seat, int op, DataInputStream in, int length) throws IOException {
			if (op == 3) // the table asks for its info (19) before it lets the player raise a hand
				toSeat(seat, frame(19, seat, 0));
			if (!playing)
				return;
			if (op == 2 && seat == turn && claimer < 0) {
				discard(seat, in.readInt());
			} else if (op == 4) {
				int kind = in.readByte(), action = in.readByte();
				if (kind == 0 && seat == claimer) {
					claimer = -1;
					draw((claimFrom + 1) % seats);
				} else if (kind == 1 && action == 21 && seat == claimer) {
					hands[seat].add(claimTile);
					if (wins(hands[seat]))
						result(seat, claimTile);
					else
						hands[seat].remove(Integer.valueOf(claimTile));
				} else if (kind == 1 && action == 21 && seat == turn && claimer < 0 && wins(hands[seat])) {
					result(seat, hands[seat].get(hands[seat].size() - 1));
				} else if (kind == 1 && action == 17 && seat == claimer && count(hands[seat], claimTile) >= 2) {
					claimer = -1;
					hands[seat].remove(Integer.valueOf(claimTile));
					hands[seat].remove(Integer.valueOf(claimTile));
					turn = seat;
					toAll(frame(27, seat, 17, claimTile, claimFrom));
				}
			}
		}

		void discard(int seat, int tile) throws IOException {
			if (!hands[seat].remove(Integer.valueOf(tile)))
				return;
			toAll(frame(17, seat, 0, 0, 0, tile));
			discards++;
			claimFrom = seat;
			claimTile = tile;
			for (int k = 1; k < seats; k++) {
				int s = (seat + k) % seats;
				if (robot(s))
					continue;
				List<Integer> with = new ArrayList<Integer>(hands[s]);
				with.add(tile);
				boolean pung = count(hands[s], tile) >= 2, win = wins(with);
				if (pung || win) {
					claimer = s;
					toSeat(s, frame(23, 1, 0, pung ? 1 : 0, 0, win ? 1 : 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
					return;
				}
			}
			draw((seat + 1) % seats);
		}

		/**
		 * Robots discard the tile they drew (or, after no draw, their last one) a moment after the
		 * draw, so each turn can be seen passing, and a move made out of turn meets a robot's turn.
		 */
		void robots() throws IOException {
			if (playing && claimer >= 0 && robot(claimer)) {
				claimer = -1;
				draw((claimFrom + 1) % seats);
			} else if (playing && claimer < 0 && robot(turn)) {
				final int seat = turn, count = discards;
				Thread later = new Thread() {
					public void run() {
						try {
							Thread.sleep(100);
							synchronized (GameStub.start()) {
								if (playing && turn == seat && claimer < 0 && discards == count)
									discard(seat, hands[seat].get(hands[seat].size() - 1));
							}
						} catch (Exception e) {
						}
					}
				};
				later.setDaemon(true);
				later.start();
			}
		}

		void result(int winner, int tile) throws IOException {
			GameStub.Body b = frame(35, winner < 0 ? 0 : 1);
			b.write(new byte[256]);
			b.writeByte(Math.max(winner, 0));
			b.writeByte(tile);
			b.writeByte(0);
			for (int k = 0; k < 2; k++)
				for (int i = 0; i < seats; i++)
					le(b, winner < 0 ? 0 : i == winner ? 30 : -10);
			b.writeByte(winner < 0 ? 0 : 1);
			for (int i = 0; i < seats; i++) {
				Collections.sort(hands[i]);
				for (int j = 0; j < 17; j++)
					b.writeByte(j < hands[i].size() ? hands[i].get(j) : 0);
			}
			toAll(b);
			over();
		}

		static int count(List<Integer> hand, int tile) {
			return Collections.frequency(hand, tile);
		}

		/** Four sets (pungs, chows in a suit) and a pair from what is not melded. */
		static boolean wins(List<Integer> hand) {
			if (hand.size() % 3 != 2)
				return false;
			int[] n = new int[40];
			for (int t : hand)
				n[t]++;
			for (int p = 1; p < 38; p++)
				if (n[p] >= 2) {
					n[p] -= 2;
					boolean ok = sets(n, 1);
					n[p] += 2;
					if (ok)
						return true;
				}
			return false;
		}

		static boolean sets(int[] n, int i) {
			while (i < 38 && n[i] == 0)
				i++;
			if (i >= 38)
				return true;
			if (n[i] >= 3) {
				n[i] -= 3;
				boolean ok = sets(n, i);
				n[i] += 3;
				if (ok)
					return true;
			}
			if (i > 30 || i % 10 > 7 || n[i + 1] == 0 || n[i + 2] == 0)
				return false;
			n[i]--;
			n[i + 1]--;
			n[i + 2]--;
			boolean ok = sets(n, i);
			n[i]++;
			n[i + 1]++;
			n[i + 2]++;
			return ok;
		}
	}

	/**
	 * Sheng Ji (升级), four seats, two decks: 25 cards each and 8 at the bottom; seats 0 and 2 play
	 * against 1 and 3. handleSecondary: i16, i16, u8 code, then i32 LE values: 39 the table (the
	 * reply to the greeting: 1, 0, the level of seats 0/2, 1, the level of seats 1/3, game type 1,
	 * 0), 13 the deal (the declarer or 4 while trump is called, 3 values, 4 flags, the count and 45
	 * slots of the hand, a value, 8 zero, then the levels of 0/2 and 1/3, the level played, the
	 * seconds for calling, 4 zero, an empty list of 36, 0, state 1), 40 a trump call (seat, card,
	 * count, then a flag byte and a value), 29 the bottom cards (declarer, count, a value, the
	 * trump suit as a byte, the cards: only the declarer gets them), 11 the seat to play (16 bytes,
	 * the seat, the defenders' points, a value), 34 a play (39 card slots and the count, the play's
	 * shape as 10 rows of 4 bytes: kind 1 singles or 2 pairs, 0, 0, how many; 1 if it leads, 1 if
	 * it ends the trick, a value, the seat, the trick's winner (or the next seat), 0, then 39 and
	 * 39 empty slots and 0), 36 the round (a value, the 8 bottom cards, the defenders' points, the
	 * new levels of 0/2 and 1/3, the next declarer, the bottom's points counted), 35 each seat's
	 * score (a value, then 4). Cards are suit << 4 | rank (suit 1-4, rank 1 the ace to 13), the
	 * jokers 14 and 15. ShengJiSender: 2 the greeting, 3 a call (i32 card, count, seat), 4 the
	 * buried cards (i32 seat, the cards), 5 calling is over, 6 a timeout, 7 a play (the cards).
	 */
	static class ShengJi extends TableGame {
		final int[] levels = { 2, 2 };
		List<Integer>[] hands;
		List<Integer> bottom;
		int[][] trick;
		boolean[] called;
		int declarer = -1, level, trump, callSeat, callCard, callCount, state, turn, leader, plays, points;

		ShengJi(GameStub.Table table) {
			super(table);
		}

		GameStub.Body frame(int code, int... values) throws IOException {
			GameStub.Body b = new GameStub.Body();
			b.writeShort(0);
			b.writeByte(code);
			for (int v : values)
				le(b, v);
			return b;
		}

		static int[] list(List<Integer> cards, int slots) {
			int[] v = new int[slots + 1];
			for (int i = 0; i < cards.size() && i < slots; i++)
				v[i] = cards.get(i);
			v[slots] = Math.min(cards.size(), slots);
			return v;
		}

		static int[] join(int[]... parts) {
			int n = 0;
			for (int[] p : parts)
				n += p.length;
			int[] all = new int[n];
			n = 0;
			for (int[] p : parts) {
				System.arraycopy(p, 0, all, n, p.length);
				n += p.length;
			}
			return all;
		}

		@SuppressWarnings("unchecked")
		void deal() throws IOException {
			List<Integer> d = new ArrayList<Integer>();
			for (int k = 0; k < 2; k++) {
				for (int s = 1; s <= 4; s++)
					for (int r = 1; r <= 13; r++)
						d.add(s << 4 | r);
				d.add(14);
				d.add(15);
			}
			Collections.shuffle(d, random);
			hands = new List[seats];
			trick = new int[seats][];
			called = new boolean[seats];
			level = declarer < 0 ? 2 : levels[declarer % 2];
			for (int i = 0; i <= seats; i++) {
				List<Integer> hand = new ArrayList<Integer>();
				if (i < seats) {
					hand = hands[i] = new ArrayList<Integer>(d.subList(i * 25, i * 25 + 25));
					called[i] = robot(i);
				}
				int[] l = list(hand, 45);
				GameStub.Body b = frame(13, join(new int[] { declarer < 0 ? 4 : declarer, 0, 0, 0, 0, 0, 0, 0, l[45] },
						java.util.Arrays.copyOf(l, 45), new int[9],
						new int[] { levels[0], levels[1], level, 8, 0, 0, 0, 0, 0 }, new int[36], new int[] { 0, 1 }));
				if (i < seats)
					toSeat(i, b);
				else
					toWatchers(b);
			}
			bottom = new ArrayList<Integer>(d.subList(100, 108));
			callSeat = -1;
			callCard = callCount = points = plays = 0;
			state = 1;
			playing = true;
			robots();
		}

		void data(int seat, int op, DataInputStream in, int length) throws IOException {
			if (op == 2) {
				toSeat(seat, frame(39, 1, 0, levels[0], 1, levels[1], 1, 0));
			} else if (playing && op == 3 && state == 1) {
				int card = in.readInt(), count = in.readInt();
				boolean jokers = (card & 15) > 13;
				if (count > callCount || count == 2 && jokers && (callCard & 15) < (card & 15)) {
					callSeat = seat;
					callCard = card;
					callCount = count;
					GameStub.Body b = frame(40, seat, card, count);
					b.writeByte(1);
					le(b, 0);
					toAll(b);
				}
			} else if (playing && op == 5 && state == 1) {
				called[seat] = true;
				robots();
			} else if (playing && op == 4 && state == 2 && seat == declarer) {
				in.skipBytes(4);
				bury(read(in, length - 5));
			} else if (playing && op == 7 && state == 3) {
				play(seat, read(in, length - 1));
				robots();
			} else if (playing && op == 6 && state == 3 && seat == turn) {
				play(seat, choose(seat));
				robots();
			}
		}

		boolean trump(int c) {
			return c < 16 || rank(c) == level || c >> 4 == trump;
		}

		static int rank(int c) {
			return (c & 15) == 1 ? 14 : c & 15;
		}

		/** Jokers, then the level card of the trump suit, the other level cards, the trump suit. */
		int power(int c) {
			if (c < 16)
				return 200 + c;
			if (rank(c) == level)
				return c >> 4 == trump ? 199 : 198;
			return (c >> 4 == trump ? 100 : 0) + rank(c);
		}

		int kind(int c) {
			return trump(c) ? 0 : c >> 4;
		}

		static int worth(int c) {
			return (c & 15) == 5 ? 5 : (c & 15) == 10 || (c & 15) == 13 ? 10 : 0;
		}

		void bury(int[] cards) throws IOException {
			if (cards.length != 8 || !take(hands[declarer], cards))
				return;
			bottom = deck(cards);
			state = 3;
			turn = leader = declarer;
			toAll(frame(11, 0, 0, 0, 0, turn, 0, 0));
			robots();
		}

		void play(int seat, int[] cards) throws IOException {
			if (seat != turn || cards.length == 0 || plays > 0 && cards.length != trick[leader].length
					|| !take(hands[seat], cards))
				return;
			trick[seat] = cards;
			boolean ends = ++plays == seats;
			int next = (seat + 1) % seats;
			if (ends) {
				next = leader;
				// The best top card among plays wholly of the led kind or wholly trump wins.
				int best = -1, lead = kind(trick[leader][0]);
				for (int k = 0; k < seats; k++) {
					int i = (leader + k) % seats, top = 0;
					boolean same = true, trumps = true;
					for (int c : trick[i]) {
						same &= kind(c) == lead;
						trumps &= kind(c) == 0;
						top = Math.max(top, power(c));
					}
					if ((same || trumps) && top > best) {
						best = top;
						next = i;
					}
				}
				if (next % 2 != declarer % 2)
					for (int[] t : trick)
						for (int c : t)
							points += worth(c);
			}
			List<Integer> played = deck(cards);
			int pairs = 0;
			for (int c : cards)
				if (Collections.frequency(played, c) == 2)
					pairs++;
			pairs /= 2;
			int[] l = list(played, 39);
			GameStub.Body b = frame(34, java.util.Arrays.copyOf(l, 40));
			byte[] rows = new byte[40];
			int row = 0;
			if (pairs > 0) {
				rows[0] = 2;
				rows[3] = (byte) pairs;
				row = 4;
			}
			if (cards.length > 2 * pairs) {
				rows[row] = 1;
				rows[row + 3] = (byte) (cards.length - 2 * pairs);
			}
			b.write(rows);
			for (int v : join(new int[] { plays == 1 ? 1 : 0, ends ? 1 : 0, 0, seat, next, 0 }, new int[79]))
				le(b, v);
			toAll(b);
			if (ends)
				plays = 0;
			turn = next;
			if (ends)
				leader = next;
			if (ends && hands[next].isEmpty()) {
				end(next);
				return;
			}
			toAll(frame(11, 0, 0, 0, 0, turn, points, 0));
		}

		void end(int last) throws IOException {
			int bonus = 0;
			for (int c : bottom)
				bonus += worth(c);
			bonus = last % 2 != declarer % 2 ? 2 * bonus : 0;
			points += bonus;
			int team = declarer % 2, steps;
			if (points >= 80) {
				team = 1 - team;
				steps = 1 + (points - 80) / 40;
				declarer = (declarer + 1) % seats;
			} else {
				steps = points == 0 ? 3 : points < 40 ? 2 : 1;
				declarer = (declarer + 2) % seats;
			}
			levels[team] = Math.min(14, levels[team] + steps);
			int[] b = list(bottom, 8);
			toAll(frame(36, join(new int[] { 0 }, java.util.Arrays.copyOf(b, 8),
					new int[] { points, levels[0], levels[1], declarer, bonus })));
			int[] scores = new int[seats];
			for (int i = 0; i < seats; i++)
				scores[i] = i % 2 == team ? steps : -steps;
			toAll(frame(35, join(new int[] { 0 }, scores)));
			over();
		}

		/** The lowest cards of the led kind (a lead: the lowest card), others low to fill. */
		int[] choose(int seat) {
			List<Integer> hand = new ArrayList<Integer>(hands[seat]);
			Collections.sort(hand, (a, b) -> power(a) - power(b));
			int n = plays == 0 ? 1 : trick[leader].length;
			int kind = plays == 0 ? -1 : kind(trick[leader][0]);
			List<Integer> pick = new ArrayList<Integer>();
			for (int c : hand)
				if (pick.size() < n && (kind < 0 || kind(c) == kind))
					pick.add(c);
			for (int c : hand)
				if (pick.size() < n && !pick.contains(c))
					pick.add(c);
			int[] cards = new int[pick.size()];
			for (int i = 0; i < cards.length; i++)
				cards[i] = pick.get(i);
			return cards;
		}

		/** Robots never call; calling closes when every player has said so. */
		void robots() throws IOException {
			if (state == 1) {
				for (int i = 0; i < seats; i++)
					if (!called[i] && !robot(i))
						return;
				// The first round's declarer is who called (seat 0 when no one did); later rounds'
				// declarer comes from the last result, and a call only names the trump suit.
				if (declarer < 0)
					declarer = Math.max(callSeat, 0);
				trump = callCount == 0 ? bottom.get(0) >> 4 : callCard >> 4;
				hands[declarer].addAll(bottom);
				for (int i = 0; i < seats; i++) {
					int[] v = i == declarer ? list(bottom, 8) : new int[9];
					GameStub.Body b = frame(29, declarer, v[8], 0);
					b.writeByte(trump);
					for (int j = 0; j < v[8]; j++)
						le(b, v[j]);
					toSeat(i, b);
				}
				state = 2;
			}
			if (state == 2 && robot(declarer)) {
				List<Integer> hand = new ArrayList<Integer>(hands[declarer]);
				Collections.sort(hand, (a, b) -> power(a) - power(b));
				int[] low = new int[8];
				for (int i = 0; i < 8; i++)
					low[i] = hand.get(i);
				bury(low);
			}
			while (playing && state == 3 && robot(turn))
				play(turn, choose(turn));
		}
	}

	/**
	 * Gomoku (五子棋), two seats on a 15x15 board, with the client's GameBoard as the rules (centre
	 * first, renju forbidden points for black, exactly five wins black); a player is black, the
	 * robot white. handleWidget: i16, i16, the data, then the i16 sub-type: 4 the game start
	 * (black's seat, the seat to move: black's, 2 bytes, the rule flags forbidden points 1, centre
	 * first 1, two stones at move 5 0, swap at move 3 0, 2 bytes, i32 seat 0's and 1's clock, 5 more,
	 * six 128-byte blocks), 3 the opponent's action (action, x, y, x2, y2 bytes as GomokuSender
	 * writes them, i32 the clock, 2 bytes), 2 a request or its answer (accepted, 1 when it is the
	 * opponent's request, the request code 6 undo or 9 draw, the seat asking or answering, a byte;
	 * an answer goes to both seats), 1 the game's end
	 * (the winner's seat or 2 for a draw, the reason: 0 five in a row, 4 resigned, 5 out of time, 8
	 * a forbidden point, 9 agreed draw, 12 a full board; 2 bytes, i32 the winner's points, a byte,
	 * i32 0, i32 the loser's points, 3 bytes). GomokuSender: 2 an action (code; i32 x, y, x2, y2,
	 * clock; 2 bytes): 0 a move, 4 resign, 5 timeout, 6 undo request, 7/8 undo accepted/refused, 9
	 * draw request, 10/11 draw accepted/refused.
	 */
	static class Gomoku extends TableGame {
		final GameBoard rules = new GameBoard(null);
		int black = -1, asker = -1;

		Gomoku(GameStub.Table table) {
			super(table);
		}

		GameStub.Body frame(int sub, int... bytes) throws IOException {
			GameStub.Body b = new GameStub.Body();
			b.writeShort(0);
			for (int v : bytes)
				b.writeByte(v);
			b.writeShort(sub);
			return b;
		}

		void deal() throws IOException {
			rules.reset();
			rules.forbiddenRuleFlag = rules.centerRuleFlag = 1;
			// Black is a player's seat; with two players the colours change every game.
			black = robot(0) ? 1 : robot(1) ? 0 : black < 0 ? 0 : 1 - black;
			asker = -1;
			GameStub.Body b = new GameStub.Body();
			b.writeShort(0);
			b.write(new byte[] { (byte) black, (byte) black, 0, 0, 1, 1, 0, 0, 0, 0 });
			b.writeInt(600);
			b.writeInt(600);
			b.write(new byte[5 * 4 + 6 * 128]);
			b.writeShort(4);
			toAll(b);
			playing = true;
		}

		/** The seat whose colour is to move (black moves at even stone counts). */
		int mover() {
			return rules.stoneCount % 2 == 0 ? black : 1 - black;
		}

		void data(int seat, int op, DataInputStream in, int length) throws IOException {
			if (!playing || op != 2)
				return;
			int code = in.readByte(), x = in.readInt(), y = in.readInt(), other = 1 - seat;
			in.skipBytes(8);
			int clock = in.readInt();
			if (code == 0 && seat == mover() && rules.isOnBoard(x, y)) {
				move(x, y, clock);
				robots();
			} else if (code == 4 || code == 5) {
				end(other, code);
			} else if (code == 6 && rules.stoneCount > 0 || code == 9) {
				asker = seat;
				if (robot(other))
					answer(other, code, true);
				else
					toSeat(other, frame(2, 0, 1, code, seat, 0));
			} else if (code >= 7 && code <= 11 && asker == other) {
				answer(seat, code < 10 ? 6 : 9, code == 7 || code == 10);
			}
		}

		/** GameBoard.tryMove places it if legal; the move goes to the other seat. */
		void move(int x, int y, int clock) throws IOException {
			int seat = mover(), r = rules.tryMove(x, y, rules.hasOddMoveCount(), -1, -1);
			if (!rules.isMoveResult(r))
				return;
			toOthers(seat, frame(3, 0, x, y, 0, 0, clock >> 24, clock >> 16, clock >> 8, clock, 0, 0));
			if (r == 16)
				end(seat, 0);
			else if (r >= 8 && r <= 10)
				end(1 - seat, 8);
			else if (r == 12)
				end(2, 12);
		}

		/** The answer goes to both seats; an undo takes back moves to the asker's turn. */
		void answer(int seat, int code, boolean yes) throws IOException {
			toAll(frame(2, yes ? 1 : 0, 0, code, seat, 0));
			if (yes && code == 9)
				end(2, 9);
			else if (yes && code == 6)
				do
					rules.undoMove();
				while (rules.stoneCount > 0 && mover() != asker);
			asker = -1;
		}

		void end(int winner, int reason) throws IOException {
			GameStub.Body b = new GameStub.Body();
			b.writeShort(0);
			b.write(new byte[] { (byte) winner, (byte) reason, 0, 0 });
			b.writeInt(winner < 2 ? 10 : 0);
			b.writeByte(0);
			b.writeInt(0);
			b.writeInt(winner < 2 ? -10 : 0);
			b.write(new byte[3]);
			b.writeShort(1);
			toAll(b);
			over();
		}

		/** White's answer: a point that wins, else one that stops black's five, else next to the last stone. */
		void robots() throws IOException {
			if (!playing || !robot(mover()) || rules.stoneCount == 0)
				return;
			int[] pick = null, last = null;
			for (int x = 0; x < 15; x++)
				for (int y = 0; y < 15; y++)
					if (rules.moveOrder[x][y] == rules.stoneCount)
						last = new int[] { x, y };
			for (int k = 0; k < 2 && pick == null; k++)
				for (int x = 0; x < 15 && pick == null; x++)
					for (int y = 0; y < 15 && pick == null; y++)
						if (rules.board[x][y] == 0) {
							rules.board[x][y] = (byte) (k == 0 ? 1 : 2);
							if (rules.hasFourThreat(x, y, rules.board) || k == 0 && rules.hasOpenFourThreat(x, y, rules.board))
								pick = new int[] { x, y };
							rules.board[x][y] = 0;
						}
			for (int r = 1; pick == null; r++)
				for (int k = 0; k < 8 * r && pick == null; k++) {
					int x = last[0] + random.nextInt(2 * r + 1) - r, y = last[1] + random.nextInt(2 * r + 1) - r;
					if (rules.isOnBoard(x, y) && rules.board[x][y] == 0)
						pick = new int[] { x, y };
				}
			move(pick[0], pick[1], 600);
		}
	}

	/**
	 * Xiangqi (中国象棋), two seats; seat 0 holds the pieces that start at the bottom, the robot
	 * moves with the client's ChessBoard. handleExtended: i16, i16, u8 code, u8, 2 bytes, i32 LE,
	 * then: 63 a request or notice (4 bytes, i32 LE: 0 set the time, 10 draw, 20 undo, 30 the time
	 * settings just sent), 102 the time settings (six i16 LE: game, step and byoyomi minutes and
	 * seconds), 74/67 the time settings accepted/refused, 49 the game start (4 bytes, red's seat,
	 * 2 bytes, i32 LE), 40 a move (six i16 LE: piece, the piece taken or 32, from file and rank, to
	 * file and rank), 81 the undo answer (i32 LE 1 accepted), 68 the board after an undo (a byte, 3
	 * bytes, the 11x12 point grid and the 32 pieces' points as i32 LE, the last move's from and to,
	 * the side to move, 2 i16, the move count, 2 bytes), 113 the draw answer (1 accepted), 65 the
	 * game's end (4 bytes, i32 LE the winner's seat or 2 for a draw, 1, each seat's points, 0, 0,
	 * 0, 0, the reason: 0 general taken, 1 resigned, 2 draw, 3 no move). ChessSender: 2 a move, 3
	 * the draw answer, 4 time settings, 5 the undo answer, 6 the time answer, 7 undo, 8 draw and 9
	 * resign requests; each ends with the i16 seat.
	 */
	static class Xiangqi extends TableGame {
		ChessBoard board = new ChessBoard();
		final List<int[]> moves = new ArrayList<int[]>();
		int red = 1, setter, asker = -1;
		boolean started;
		short[] time;

		Xiangqi(GameStub.Table table) {
			super(table);
		}

		GameStub.Body frame(int code) throws IOException {
			GameStub.Body b = new GameStub.Body();
			b.writeShort(0);
			b.writeByte(code);
			b.write(new byte[7]);
			return b;
		}

		GameStub.Body shorts(int code, int... values) throws IOException {
			GameStub.Body b = frame(code);
			for (int v : values)
				le16(b, v);
			return b;
		}

		GameStub.Body notice(int value) throws IOException {
			GameStub.Body b = frame(63);
			b.writeInt(0);
			le(b, value);
			return b;
		}

		void deal() throws IOException {
			red = 1 - red;
			setter = robot(red) ? 1 - red : red;
			time = null;
			asker = -1;
			started = false;
			playing = true;
			toSeat(setter, notice(0));
		}

		void begin() throws IOException {
			board = new ChessBoard();
			board.mySide = red == 0 ? 0 : 1;
			moves.clear();
			started = true;
			GameStub.Body b = frame(49);
			b.writeInt(0);
			b.write(new byte[] { (byte) red, 0, 0 });
			le(b, 0);
			toAll(b);
			robots();
		}

		int side(int seat) {
			return seat == red ? 0 : 1;
		}

		void data(int seat, int op, DataInputStream in, int length) throws IOException {
			if (!playing)
				return;
			int other = 1 - seat;
			if (op == 4 && seat == setter && time == null) {
				time = new short[6];
				for (int i = 0; i < 6; i++)
					time[i] = (short) in.readInt();
				if (robot(other)) {
					toSeat(seat, frame(74));
					begin();
				} else {
					toSeat(other, shorts(102, time[0], time[1], time[2], time[3], time[4], time[5]));
					toSeat(other, notice(30));
				}
			} else if (op == 6 && seat != setter && time != null) {
				boolean yes = in.readByte() != 0;
				toSeat(other, frame(yes ? 74 : 67));
				if (yes)
					begin();
				else
					over();
			} else if (op == 2 && started && side(seat) == board.currentSide) {
				int[] m = new int[6];
				for (int i = 0; i < 6; i++)
					m[i] = in.readInt();
				if (m[0] >= 0 && m[0] < 32 && board.pieces[m[0]][0] == m[2] && board.pieces[m[0]][1] == m[3]
						&& board.isSelectable(board.pieces[m[0]]) && board.canMoveTo(m[0], new int[] { m[4], m[5] }))
					move(m[0], m[4], m[5]);
			} else if (started && (op == 7 && !moves.isEmpty() || op == 8)) {
				asker = seat;
				if (robot(other))
					answer(other, op == 7, true);
				else
					toSeat(other, notice(op == 7 ? 20 : 10));
			} else if ((op == 3 || op == 5) && asker == other) {
				answer(seat, op == 5, in.readByte() != 0);
			} else if (op == 9) {
				end(other, 1);
			}
		}

		void move(int piece, int x, int y) throws IOException {
			int taken = board.indexGrid[x][y], seat = board.currentSide == 0 ? red : 1 - red;
			GameStub.Body b = shorts(40, piece, taken, board.pieces[piece][0], board.pieces[piece][1], x, y);
			moves.add(new int[] { piece, x, y });
			board.move(piece, new int[] { x, y });
			toOthers(seat, b);
			if (taken == 0 || taken == 16)
				end(seat, 0);
			else
				robots();
		}

		/** An undo takes back moves to the asker's turn and sends both players the board. */
		void answer(int seat, boolean undo, boolean yes) throws IOException {
			if (undo) {
				GameStub.Body b = frame(81);
				le(b, yes ? 1 : 0);
				toSeat(asker, b);
			} else {
				GameStub.Body b = frame(113);
				b.writeByte(yes ? 1 : 0);
				toSeat(asker, b);
			}
			if (yes && !undo) {
				end(2, 2);
			} else if (yes && !moves.isEmpty()) {
				int keep = moves.size() - (side(asker) == board.currentSide ? 2 : 1);
				List<int[]> replay = new ArrayList<int[]>(moves.subList(0, Math.max(0, keep)));
				board = new ChessBoard();
				board.mySide = red == 0 ? 0 : 1;
				moves.clear();
				for (int[] m : replay) {
					moves.add(m);
					board.move(m[0], new int[] { m[1], m[2] });
				}
				GameStub.Body b = frame(68);
				b.write(new byte[4]);
				for (byte[] column : board.indexGrid)
					for (byte p : column)
						le(b, p);
				for (int[] p : board.pieces) {
					le(b, p[0]);
					le(b, p[1]);
				}
				for (int v : new int[] { board.hintFrom[0], board.hintFrom[1], board.hint[0], board.hint[1], board.currentSide })
					le(b, v);
				b.writeInt(0);
				b.write(new byte[] { (byte) board.moveCount, 0, 0 });
				toAll(b);
			}
			asker = -1;
		}

		void end(int winner, int reason) throws IOException {
			GameStub.Body b = frame(65);
			b.writeInt(0);
			for (int v : new int[] { winner, 1, winner == 0 ? 10 : winner == 1 ? -10 : 0, winner == 1 ? 10 : winner == 0 ? -10 : 0, 0, 0, 0, 0 })
				le(b, v);
			b.writeByte(reason);
			toAll(b);
			over();
		}

		/** The side to move takes the general if it can, else takes a piece, else moves at random. */
		void robots() throws IOException {
			if (!playing || !started)
				return;
			int seat = board.currentSide == 0 ? red : 1 - red;
			if (!robot(seat))
				return;
			List<int[]> legal = new ArrayList<int[]>(), takes = new ArrayList<int[]>();
			int[] general = null;
			for (int i = 0; i < 32; i++)
				if (board.pieces[i][0] > 0 && board.isSelectable(board.pieces[i]))
					for (int x = 1; x <= 9; x++)
						for (int y = 1; y <= 10; y++)
							if (board.canMoveTo(i, new int[] { x, y })) {
								int[] m = { i, x, y };
								int to = board.indexGrid[x][y];
								legal.add(m);
								if (to == 0 || to == 16)
									general = m;
								else if (to != 32)
									takes.add(m);
							}
			if (legal.isEmpty()) {
				end(1 - seat, 3);
				return;
			}
			int[] m = general != null ? general : !takes.isEmpty() && random.nextBoolean()
					? takes.get(random.nextInt(takes.size())) : legal.get(random.nextInt(legal.size()));
			move(m[0], m[1], m[2]);
		}
	}
}
