import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Stand-in for the game server (the peer of the client's Connection), not the real one. It listens
 * on 127.0.0.1:18600, reads the frames PacketSender3 builds (Packet's layout: u16 total, i16 seq,
 * i16 lastSeq, i16 flags, u8, u8, i32 session, u8 extra length, extra, i16 command, i16 subcode,
 * i32, payload) and answers from its own state in the layouts PacketDecoder reads: login (100)
 * against game-accounts.txt, with a captcha challenge (415) for accounts marked so and refusal 95
 * for a wrong password; area, room and table lists (400, 401, 402, 408); sit (111), watch (115),
 * leave (116, 105); quick match (407); chat relayed to the table as 129 (124); time (416); logout
 * (101). Robots take the empty seats when a player sits. Game data (500) in areas 1 and 2 plays
 * Dou Dizhu: three seats, robots always ready, bid 1 while no one has bid, pass unless they must
 * lead (then the lowest card); a shuffled deal of 17 each and 3 bottom cards (127 code 51),
 * bidding (52), the bottom cards to the landlord (53), plays and passes relayed (54), the result
 * (62) and the table dissolved after three rounds without a bid (64). The client names no game
 * on the wire, so area 10 + slot plays the game of that slot (GameScreen3's 0-6) with the seats
 * its table has; TableGame runs those rounds. A quick match, by 407 or the login's quick start,
 * takes a free table of the game of the area whose rooms or tables the player last listed, in
 * any session (the login carries only the number); Dou Dizhu before any.
 */
public class GameStub implements Runnable {

	public static final int PORT = 18600;

	static final short[] AREAS = { 1, 2, 10, 11, 13, 14, 15, 16 };

	static final String[] AREA_NAMES = { "一区", "二区", "锄大地", "五子棋", "麻将", "拱猪", "升级", "象棋" };

	/** Seats at a table of each game slot, as GameScreen3.rankCount gives them. */
	static final int[] GAME_SEATS = { 4, 2, 3, 4, 4, 4, 2 };

	static final String[] ROOM_NAMES = { "新手房", "高手房" };

	static final int TABLES = 12, SEATS = 3;

	private static GameStub instance;

	final Map<Integer, String[]> accounts = new HashMap<Integer, String[]>();

	final Map<Integer, Table> tables = new HashMap<Integer, Table>();

	/** The area each player last listed rooms or tables of, in any session: a quick match's game. */
	final Map<Integer, Integer> lastArea = new HashMap<Integer, Integer>();

	final List<Session> sessions = new ArrayList<Session>();

	final Random random = new Random();

	private ServerSocket server;

	public static synchronized GameStub start() throws IOException {
		if (instance == null) {
			GameStub stub = new GameStub();
			stub.server = new ServerSocket(PORT, 16, InetAddress.getByName("127.0.0.1"));
			Thread t = new Thread(stub, "game stand-in");
			t.setDaemon(true);
			t.start();
			instance = stub;
		}
		return instance;
	}

	GameStub() throws IOException {
		InputStream in = new java.io.FileInputStream("stubs/game-accounts.txt");
		java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(in, "UTF-8"));
		for (String line; (line = r.readLine()) != null;) {
			String[] f = line.trim().split("\\s+");
			if (f.length >= 3 && !f[0].startsWith("#"))
				accounts.put(Integer.valueOf(f[0]), f);
		}
		r.close();
	}

	public void run() {
		while (true) {
			try {
				Socket s = server.accept();
				Session session = new Session(s);
				synchronized (this) {
					sessions.add(session);
				}
				Thread t = new Thread(session, "game stand-in client");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** The captcha a session waits for, or null (tests read the image's code here). */
	public synchronized String captchaFor(int number) {
		for (Session s : sessions)
			if (s.login == number && s.captcha != null)
				return s.captcha;
		return null;
	}

	/** The same 16-byte hash the client's login carries: MD5 of MD5 of the password. */
	static byte[] loginHash(String password) throws Exception {
		MessageDigest md = MessageDigest.getInstance("MD5");
		return md.digest(md.digest(password.getBytes("ISO-8859-1")));
	}

	/** The game slot (GameScreen3's 0-6) an area plays: 10 + slot, or Dou Dizhu's 2. */
	static int slotOf(int area) {
		return area >= 10 ? area - 10 : 2;
	}

	static short roomOf(int area, int index) {
		return (short) (area * 10 + index + 1);
	}

	/** Table ids: room * 100 + number, so id % 100 is the table's number in its room. */
	synchronized Table table(int id) {
		Table t = tables.get(id);
		if (t == null) {
			t = new Table(id);
			tables.put(id, t);
		}
		return t;
	}

	/** A frame body in PacketDecoder's layouts; bytes() puts the body's length in front. */
	static class Body extends DataOutputStream {
		Body() throws IOException {
			super(new ByteArrayOutputStream());
			writeShort(0);
		}

		void str(String s) throws IOException {
			writeShort(s.length() * 2);
			writeChars(s);
		}

		byte[] bytes() {
			byte[] b = ((ByteArrayOutputStream) out).toByteArray();
			b[0] = (byte) (b.length >> 8);
			b[1] = (byte) b.length;
			return b;
		}
	}

	/** A seated or watching player: a session, or a robot when session is null. */
	static class Player {
		final int number;
		final String nick;
		final Session session;
		boolean ready;

		Player(int number, String nick, Session session) {
			this.number = number;
			this.nick = nick;
			this.session = session;
			this.ready = session == null;
		}

		/** PacketDecoder.readEntry's order; rank 2 marks a seated player, 3 a ready one, 4 a spectator or a player in a round under way (playing), as the table list reads it. */
		void write(Body b, int seat, boolean playing) throws IOException {
			b.writeInt(number);
			b.str(nick);
			b.writeByte(0);
			b.writeShort(seat);
			b.writeShort(30);
			b.writeInt(100);
			b.writeInt(0);
			b.writeInt(1000);
			b.writeShort(playing ? 4 : ready ? 3 : 2);
			b.writeByte(50);
			b.writeByte(0);
			b.writeByte(0);
		}
	}

	class Table {
		final int id;
		final Player[] seats;
		// The round of any game but Dou Dizhu, whose round is the fields below.
		final TableGame game;
		final List<Player> watchers = new ArrayList<Player>();
		// The round: hands by seat, bottom cards, bids, turn, last play.
		List<Integer>[] hands;
		int[] bottom;
		int bidder, bids, highest, best, landlord = -1, turn, lastSeat, passes, multiplier, noBidRounds;

		Table(int id) {
			this.id = id;
			int slot = slotOf(id / 1000);
			seats = new Player[GAME_SEATS[slot]];
			game = slot == 2 ? null : TableGame.create(slot, this);
		}

		boolean playing() {
			return game != null ? game.playing : hands != null;
		}

		int count() {
			int n = 0;
			for (Player p : seats)
				if (p != null && p.session != null)
					n++;
			return n;
		}

		void body(Body b, boolean watching) throws IOException {
			int n = 0;
			for (Player p : seats)
				if (p != null)
					n++;
			b.writeShort(n + (watching ? watchers.size() : 0));
			for (int i = 0; i < seats.length; i++)
				if (seats[i] != null)
					seats[i].write(b, i, playing());
			if (watching)
				for (Player p : watchers)
					p.write(b, 0, true);
		}

		/** Table-list row: id, 2 unread bytes, the seated players. */
		void row(Body b) throws IOException {
			b.writeShort(id);
			b.writeShort(0);
			body(b, false);
		}

		void toAll(int command, int sub, byte[] body) {
			toAll(command, sub, body, null);
		}

		void toAll(int command, int sub, byte[] body, Player except) {
			for (Player p : seats)
				if (p != null && p.session != null && p != except)
					p.session.send(command, sub, body);
			for (Player p : watchers)
				if (p != except)
					p.session.send(command, sub, body);
		}

		/**
		 * Table event 410: kind (2 leave, 5 ready, 9 round start, 11 join), the player's number
		 * and seat, and the entry when there is one; to everyone at the table but that player.
		 */
		void event(int kind, Player p, int seat) throws IOException {
			Body b = new Body();
			b.writeShort(1);
			b.writeByte(kind);
			b.writeInt(0);
			b.writeInt(p == null ? 0 : p.number);
			b.writeShort(0);
			b.writeByte(seat);
			b.writeByte(p == null ? 0 : 1);
			if (p != null)
				p.write(b, seat, playing());
			b.writeShort(0);
			toAll(410, 0, b.bytes(), p);
		}

		/** Game data 127: 6 bytes the decoder skips, then the code. */
		Body game(int code) throws IOException {
			Body b = new Body();
			b.writeInt(0);
			b.writeByte(code);
			return b;
		}

		void ready(Player p) throws IOException {
			p.ready = true;
			event(5, p, seatOf(p));
			for (Player q : seats)
				if (q == null || !q.ready)
					return;
			if (game != null && !game.playing) {
				event(9, null, 0);
				game.deal();
			} else if (game == null && hands == null) {
				deal();
			}
		}

		int seatOf(Player p) {
			for (int i = 0; i < seats.length; i++)
				if (seats[i] == p)
					return i;
			return -1;
		}

		@SuppressWarnings("unchecked")
		void deal() throws IOException {
			event(9, null, 0);
			List<Integer> deck = new ArrayList<Integer>();
			for (int c = 1; c <= 54; c++)
				deck.add(c);
			Collections.shuffle(deck, random);
			hands = new List[SEATS];
			for (int i = 0; i < SEATS; i++)
				hands[i] = new ArrayList<Integer>(deck.subList(i * 17, i * 17 + 17));
			bottom = new int[] { deck.get(51), deck.get(52), deck.get(53) };
			bidder = random.nextInt(SEATS);
			bids = highest = passes = 0;
			landlord = -1;
			multiplier = 1;
			for (int i = 0; i < SEATS; i++) {
				Body b = game(51);
				b.writeByte(17);
				b.writeByte(bidder);
				for (int c : hands[i])
					b.writeByte(c);
				if (seats[i].session != null)
					seats[i].session.send(127, 0, b.bytes());
			}
			for (Player p : watchers) {
				Body b = game(51);
				b.writeByte(17);
				b.writeByte(bidder);
				for (int c = 0; c < 17; c++)
					b.writeByte(55);
				p.session.send(127, 0, b.bytes());
			}
			robots();
		}

		/** A bid from the seat whose turn it is: 0 is no bid; 3, or the third bid, ends it. */
		void bid(int seat, int value) throws IOException {
			if (hands == null || landlord >= 0 || seat != bidder)
				return;
			if (value > highest) {
				highest = value;
				best = seat;
			}
			bids++;
			boolean done = bids == SEATS || value >= 3;
			Body b = game(52);
			b.writeByte(seat);
			b.writeByte(value);
			bidder = (seat + 1) % SEATS;
			if (done) {
				b.writeByte(0);
			} else {
				b.writeByte(1);
				b.writeByte(bidder);
			}
			toAll(127, 0, b.bytes());
			if (!done) {
				robots(); // the next bidder may be a robot
				return;
			}
			if (highest == 0) {
				bids = 0;
				if (++noBidRounds >= 3) {
					noBidRounds = 0;
					hands = null;
					Body end = game(64);
					end.writeByte(28);
					toAll(127, 0, end.bytes());
					for (Player p : seats)
						if (p != null && p.session != null)
							p.ready = false;
					return;
				}
				deal();
				return;
			}
			noBidRounds = 0;
			landlord = best;
			for (int c : bottom)
				hands[landlord].add(c);
			Body bottomCards = game(53);
			bottomCards.writeByte(landlord);
			bottomCards.writeByte(3);
			for (int c : bottom)
				bottomCards.writeByte(c);
			toAll(127, 0, bottomCards.bytes());
			turn = lastSeat = landlord;
			passes = 0;
			robots();
		}

		/** A play (cards) or pass (none) from the seat whose turn it is, relayed to all. */
		void play(int seat, int[] cards) throws IOException {
			if (hands == null || landlord < 0 || seat != turn)
				return;
			if (cards.length == 0 && lastSeat == seat)
				return; // a free lead cannot be passed
			for (int c : cards)
				hands[seat].remove(Integer.valueOf(c));
			if (cards.length > 0) {
				lastSeat = seat;
				passes = 0;
				if (cards.length == 4 && rank(cards[0]) == rank(cards[1]) && rank(cards[1]) == rank(cards[2])
						&& rank(cards[2]) == rank(cards[3]) || cards.length == 2 && cards[0] + cards[1] == 107)
					multiplier *= 2;
			} else {
				passes++;
			}
			turn = (seat + 1) % SEATS;
			Body b = game(54);
			b.writeByte(0);
			b.writeByte(turn);
			b.writeByte(seat);
			b.writeByte(cards.length);
			for (int c : cards)
				b.writeByte(c);
			if (cards.length > 0) {
				for (int i = cards.length; i < 53; i++)
					b.writeByte(0);
				b.writeByte(multiplier);
			}
			toAll(127, 0, b.bytes());
			if (hands[seat].isEmpty()) {
				result(seat);
				return;
			}
			robots();
		}

		/** Result 62: scores by seat, then every seat's remaining cards (33 bytes each). */
		void result(int winner) throws IOException {
			Body b = game(62);
			int stake = highest * multiplier;
			for (int i = 0; i < SEATS; i++) {
				boolean won = (i == landlord) == (winner == landlord);
				b.writeInt((won ? 1 : -1) * (i == landlord ? 2 * stake : stake));
			}
			b.writeInt(0);
			b.write(new byte[4 + 132]);
			for (int i = 0; i < 4; i++)
				b.writeByte(i < SEATS ? hands[i].size() : 0);
			for (int i = 0; i < 4; i++)
				for (int j = 0; j < 33; j++)
					b.writeByte(i < SEATS && j < hands[i].size() ? hands[i].get(j) : 0);
			toAll(127, 0, b.bytes());
			hands = null;
			landlord = -1;
			bids = 0;
			for (Player p : seats)
				if (p != null && p.session != null)
					p.ready = false;
		}

		/** Robots move when it is their turn: 1 while no one has bid; a pass, or the lowest card on a free lead. */
		void robots() throws IOException {
			if (game != null)
				game.robots();
			if (hands == null)
				return;
			if (landlord < 0 && seats[bidder].session == null) {
				bid(bidder, highest == 0 ? 1 : 0);
			} else if (landlord >= 0 && seats[turn].session == null) {
				int seat = turn;
				if (lastSeat == seat || passes >= SEATS - 1) {
					int low = hands[seat].get(0);
					for (int c : hands[seat])
						if (order(c) < order(low))
							low = c;
					play(seat, new int[] { low });
				} else {
					play(seat, new int[0]);
				}
			}
		}
	}

	/** Card codes 1..52 by suit blocks of 13 (rank = code % 13, 0 is 13), 53 and 54 the jokers. */
	static int rank(int code) {
		return code > 52 ? code - 39 : code % 13 == 0 ? 13 : code % 13;
	}

	/** Play order: 3 lowest, then up to king, ace, two, the jokers. */
	static int order(int code) {
		int r = rank(code);
		return r > 13 ? r + 2 : r <= 2 ? r + 13 : r;
	}

	/** One client link. */
	class Session implements Runnable {
		final Socket socket;
		final OutputStream out;
		int login, number;
		short key;
		String nick, captcha;
		byte[] loginBody;
		Table table;
		Player me;
		boolean watching;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				while (true) {
					int total = in.readUnsignedShort();
					byte[] rest = new byte[total - 2];
					in.readFully(rest);
					DataInputStream h = new DataInputStream(new ByteArrayInputStream(rest));
					h.skipBytes(6 + 2);
					int session = h.readInt();
					h.skipBytes(h.readUnsignedByte());
					int command = h.readShort();
					int sub = h.readShort();
					h.readInt();
					byte[] body = new byte[h.available()];
					h.readFully(body);
					synchronized (GameStub.this) {
						handle(command, sub, session, body);
					}
				}
			} catch (IOException e) {
				// the client closed the link
			} finally {
				synchronized (GameStub.this) {
					leave();
					sessions.remove(this);
				}
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		void send(int command, int sub, byte[] body) {
			try {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream d = new DataOutputStream(b);
				d.writeShort(23 + body.length);
				d.writeShort(1608);
				d.writeShort(key);
				d.writeShort(0);
				d.writeByte(2);
				d.writeByte(0);
				d.writeInt(number);
				d.writeByte(0);
				d.writeShort(command);
				d.writeShort(sub);
				d.writeInt(0);
				d.write(body);
				synchronized (out) {
					out.write(b.toByteArray());
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		/** Every body starts with PacketSender3's header: i16 size, i32 user, i32 time. */
		void handle(int command, int sub, int session, byte[] body) throws IOException {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
			in.skipBytes(10);
			if (command == 100) {
				login = session;
				loginBody = body;
				String[] account = accounts.get(login);
				byte[] hash = new byte[16];
				in.readFully(hash);
				boolean ok = false;
				try {
					ok = account != null && java.util.Arrays.equals(hash, loginHash(account[1]));
				} catch (Exception e) {
				}
				if (!ok) {
					Body b = new Body();
					b.writeShort(95);
					b.write(new byte[14]); // six shorts, mode 0
					send(100, 0, b.bytes());
					return;
				}
				nick = account[2];
				if (account.length > 3 && account[3].equals("captcha")) {
					challenge();
					return;
				}
				loggedIn();
			} else if (command == 415) {
				short code = in.readShort();
				char[] text = new char[in.readShort()];
				for (int i = 0; i < text.length; i++)
					text[i] = (char) in.readUnsignedByte();
				if (captcha == null)
					return;
				if (code == 0 && new String(text).equalsIgnoreCase(captcha)) {
					captcha = null;
					loggedIn();
				} else if (code == 0) {
					Body b = new Body();
					b.writeShort(41);
					b.str("验证码错误");
					send(415, 11, b.bytes());
				} else {
					challenge();
				}
			} else if (number == 0) {
				return; // nothing but a login before one succeeds
			} else if (command == 400) {
				Body b = new Body();
				b.writeShort(0);
				b.writeShort(30);
				areas(b);
				send(400, 0, b.bytes());
			} else if (command == 401) {
				in.skipBytes(2);
				int area = in.readShort();
				lastArea.put(number, area);
				Body b = new Body();
				b.writeShort(0);
				b.writeShort(30);
				b.writeShort(ROOM_NAMES.length);
				for (int i = 0; i < ROOM_NAMES.length; i++) {
					int room = roomOf(area, i);
					b.writeShort(room);
					b.str(ROOM_NAMES[i]);
					b.writeShort(room);
					b.writeInt(playersIn(room));
				}
				send(401, 0, b.bytes());
			} else if (command == 402 || command == 408) {
				if (command == 402)
					in.skipBytes(in.readShort());
				else
					in.skipBytes(2);
				in.skipBytes(4);
				int room = in.readShort();
				int first = in.readShort(), size = in.readShort();
				lastArea.put(number, room / 10);
				if (command == 408)
					first *= size;
				Body b = new Body();
				b.writeShort(0);
				if (command == 402) { // the player's own entry: no seat, and its own field order
					b.writeInt(number);
					b.str(nick);
					b.writeByte(0);
					b.writeShort(30);
					b.writeInt(100);
					b.writeInt(0);
					b.writeInt(1000);
					b.writeShort(0);
					b.writeShort(50);
					b.writeByte(0);
					b.writeShort(30);
				}
				int n = Math.max(0, Math.min(size, TABLES - first));
				b.writeShort(n);
				for (int i = first; i < first + n; i++)
					table(room * 100 + i).row(b);
				send(command, 0, b.bytes());
			} else if (command == 111 || command == 115) {
				in.skipBytes(6);
				int tableId = in.readShort(), seat = in.readShort();
				sit(table(tableId), command == 115, seat);
			} else if (command == 116) {
				leave();
				Body b = new Body();
				b.writeShort(0);
				send(116, 0, b.bytes());
			} else if (command == 112) {
				if (table != null && !watching)
					table.ready(me);
			} else if (command == 407) {
				quickMatch(407);
			} else if (command == 124) {
				int length = in.readShort();
				in.skipBytes(2); // the FE FF mark
				StringBuilder text = new StringBuilder(nick).append(':');
				for (int i = 2; i < length; i += 2)
					text.append(in.readChar());
				Body b = new Body();
				b.str(text.toString());
				b.writeInt(number);
				if (table != null)
					table.toAll(129, 0, b.bytes());
				else
					send(129, 0, b.bytes());
			} else if (command == 416) {
				Body b = new Body();
				b.writeInt(in.readInt());
				b.writeInt(in.readInt());
				b.writeShort(0);
				send(416, 0, b.bytes());
			} else if (command == 101) {
				leave();
				close();
			} else if (command == 500 && table != null && !watching) {
				int length = in.readShort();
				if (length < 1) { // the client's probe of a quiet link: the same empty frame back
					Body b = new Body();
					b.writeShort(0);
					send(500, 0, b.bytes());
					return;
				}
				int op = in.readUnsignedByte();
				if (table.game != null) {
					table.game.data(table.seatOf(me), op, in, length);
				} else if (op == 52) {
					table.bid(table.seatOf(me), in.readByte());
				} else if (op == 54) {
					int[] cards = new int[length - 1];
					for (int i = 0; i < cards.length; i++)
						cards[i] = in.readUnsignedByte();
					table.play(table.seatOf(me), cards);
				}
			}
		}

		void areas(Body b) throws IOException {
			b.writeShort(AREAS.length);
			for (int i = 0; i < AREAS.length; i++) {
				b.str(AREA_NAMES[i]);
				b.writeShort(AREAS[i]);
				int n = 0;
				for (int r = 0; r < ROOM_NAMES.length; r++)
					n += playersIn(roomOf(AREAS[i], r));
				b.writeInt(n);
			}
		}

		int playersIn(int room) {
			int n = 0;
			for (Table t : tables.values())
				if (t.id / 100 == room)
					n += t.count();
			return n;
		}

		/** Captcha 415 sub 12: a 4-digit code drawn as a PNG the login form shows. */
		void challenge() throws IOException {
			captcha = String.valueOf(1000 + random.nextInt(9000));
			Body b = new Body();
			b.writeShort(key);
			b.writeShort(1);
			b.writeInt(0);
			b.writeShort(1);
			byte[] png = image(captcha);
			b.writeShort(png.length);
			b.write(png);
			send(415, 12, b.bytes());
		}

		/** Login reply 100: status 0, the key, the areas, then by the login's mode its result. */
		void loggedIn() throws IOException {
			number = login;
			key = (short) (1 + random.nextInt(30000));
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(loginBody, 40, 2));
			int mode = in.readShort();
			Body b = new Body();
			b.writeShort(0);
			b.writeShort(key);
			areas(b);
			for (int i = 0; i < 6; i++)
				b.writeShort(0);
			b.writeShort(mode);
			if (mode == 1) {
				Table t = findTable();
				b.writeShort(0);
				b.writeShort(t == null ? 104 : 0);
				if (t != null)
					seat(b, t, true);
			} else if (mode == 2) {
				b.writeShort(0);
				b.writeShort(1); // nothing to resume here
			}
			send(100, 0, b.bytes());
		}

		/** The first table with a free seat in the game of the player's last area; Dou Dizhu before any. */
		Table findTable() {
			Integer last = lastArea.get(number);
			int slot = slotOf(last != null ? last : AREAS[0]);
			for (int area : AREAS) {
				if (slotOf(area) != slot)
					continue;
				for (int r = 0; r < ROOM_NAMES.length; r++)
					for (int i = 0; i < TABLES; i++) {
						Table t = table(roomOf(area, r) * 100 + i);
						for (Player p : t.seats)
							if (p == null)
								return t;
					}
			}
			return null;
		}

		/** A seat at t and its result block: 5 ids, the players, area and room names. */
		void seat(Body b, Table t, boolean withNames) throws IOException {
			int seat = take(t, -1);
			int room = t.id / 100, area = room / 10;
			b.writeShort(area);
			b.writeShort(room);
			b.writeShort(room);
			b.writeShort(t.id);
			b.writeShort(seat);
			t.body(b, false);
			if (withNames) {
				for (int i = 0; i < AREAS.length; i++)
					if (AREAS[i] == area)
						b.str(AREA_NAMES[i]);
				b.str(ROOM_NAMES[room % 10 - 1]);
			}
		}

		void quickMatch(int command) throws IOException {
			Table t = findTable();
			Body b = new Body();
			if (t == null) {
				b.writeShort(104);
			} else {
				b.writeShort(0);
				seat(b, t, true);
			}
			send(command, 0, b.bytes());
		}

		/** Takes seat (or the first free one when -1); robots fill the others. */
		int take(Table t, int seat) throws IOException {
			leave();
			int n = t.seats.length;
			if (seat < 0 || seat >= n || t.seats[seat] != null && t.seats[seat].session != null)
				for (seat = 0; seat < n && t.seats[seat] != null && t.seats[seat].session != null; seat++)
					;
			if (seat >= n)
				return -1;
			me = new Player(number, nick, this);
			if (t.seats[seat] != null)
				t.event(2, t.seats[seat], seat); // the robot leaves the seat
			t.seats[seat] = me;
			for (int i = 0; i < n; i++)
				if (t.seats[i] == null)
					t.seats[i] = new Player(90000 + i, "机器人" + (i + 1), null);
			table = t;
			watching = false;
			t.event(11, me, seat);
			return seat;
		}

		void sit(Table t, boolean watch, int seat) throws IOException {
			Body b = new Body();
			if (watch) {
				leave();
				me = new Player(number, nick, this);
				t.watchers.add(me);
				table = t;
				watching = true;
				b.writeShort(0);
				b.write(new byte[6]);
				b.writeShort(0);
				b.writeShort(0);
				t.body(b, true);
				send(115, 0, b.bytes());
			} else if (t.playing() || (seat = take(t, seat)) < 0) {
				b.writeShort(15);
				b.writeShort(0);
				send(111, 0, b.bytes());
			} else {
				b.writeShort(0);
				t.body(b, false);
				send(111, 0, b.bytes());
			}
		}

		/** Leaves the table: a robot takes the seat, or the table empties with its last player. */
		void leave() {
			Table t = table;
			if (t == null)
				return;
			table = null;
			try {
				if (watching) {
					t.watchers.remove(me);
				} else {
					int seat = t.seatOf(me);
					t.seats[seat] = null;
					t.event(2, me, seat);
					if (t.count() == 0) {
						tables.remove(t.id);
					} else {
						t.seats[seat] = new Player(90000 + seat, "机器人" + (seat + 1), null);
						t.event(11, t.seats[seat], seat);
						t.robots();
					}
				}
			} catch (IOException e) {
			}
		}
	}

	/** Seven-segment digits on a 60x20 white PNG. */
	static byte[] image(String code) throws IOException {
		int[] segments = { 0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F };
		int[][] rects = { { 1, 0, 6, 2 }, { 7, 1, 2, 8 }, { 7, 10, 2, 8 }, { 1, 17, 6, 2 }, { 0, 10, 2, 8 }, { 0, 1, 2, 8 },
				{ 1, 9, 6, 2 } };
		BufferedImage img = new BufferedImage(60, 20, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics2D g = img.createGraphics();
		g.setColor(java.awt.Color.WHITE);
		g.fillRect(0, 0, 60, 20);
		g.setColor(java.awt.Color.BLACK);
		for (int i = 0; i < code.length(); i++) {
			int bits = segments[code.charAt(i) - '0'];
			for (int s = 0; s < 7; s++)
				if ((bits >> s & 1) != 0)
					g.fillRect(5 + i * 14 + rects[s][0], 1 + rects[s][1], rects[s][2], rects[s][3]);
		}
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return png.toByteArray();
	}
}
