import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the game hall's HTTP service (host server.example), not the real one. It reads
 * the binary requests that Protocol builds (codes 1, 5, 8, 12, 13, 14, 27) and answers each with
 * a reply framed as Protocol.parse reads it (code 0x1000 + request code), built from its own small
 * catalogue: the seven games, a ranking, a system message and the game server list. It also
 * serves the icons the catalogue names, as blank PNGs.
 */
public class HallStub implements HttpHandler {

	static final String HOST = "server.example";

	static final String BASE = "http://" + HOST + "/ghall/";

	/** The game stand-in that the server list (4123) names. */
	static final String GAME_HOST = "127.0.0.1";

	static final int GAME_PORT = 18600;

	static final int[] GAMES = { 9, 8, 69, 15, 10, 48, 27 };

	static final String[] NAMES = { "锄大地", "五子棋", "斗地主", "麻将", "拱猪", "升级", "中国象棋" };

	/** Players per game: the ranking's order. */
	final int[] players = { 320, 150, 980, 610, 90, 270, 400 };

	/** The ranking's category id, also the id of the rank-list entry (type 1003) in category 0. */
	static final int RANKING = 3;

	static final int ICON_SIZE = 32;

	/** Client versions below LOWEST must update, below CURRENT may (compared by Protocol). */
	static final int LOWEST = 500000, CURRENT = 500009;

	static final String MESSAGE = "欢迎来到游戏大厅";

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/ghall/icon/") && path.endsWith(".png")) {
			BufferedImage img = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			Stubs.reply(ex, 200, "image/png", png.toByteArray());
			return;
		}
		byte[] reply = null;
		try {
			reply = answer(Stubs.body(ex));
		} catch (IOException shortRequest) {
		}
		if (reply == null)
			Stubs.reply(ex, 400, "text/plain", "not a hall request");
		else
			Stubs.reply(ex, 200, "application/octet-stream", reply);
	}

	/** Reads one request (Protocol.createPacket's header, the code, its body, byte 3). */
	byte[] answer(byte[] req) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(req));
		if (in.readByte() != 2 || in.readInt() != req.length)
			return null;
		in.readShort(); // protocol version
		in.readInt(); // client version
		in.readByte(); // platform
		str(in); // client id
		str(in); // device id
		str(in); // platform name
		in.readInt(); // user id
		int seq = in.readInt();
		in.readByte();
		str(in); // network type
		str(in); // APN
		short code = in.readShort();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		out.writeShort(0);
		out.writeShort(0);
		switch (code) {
		case 1: // login record: bytes and two strings; the strings and the byte count come back
			byte[] data = new byte[in.readShort()];
			in.readFully(data);
			str(out, str(in));
			str(out, str(in));
			byte[] count = String.valueOf(data.length).getBytes("UTF-8");
			out.writeInt(count.length);
			out.write(count);
			break;
		case 5:
			catalogue(out);
			break;
		case 8: // system messages: id, type, content, url, button label, delay in seconds
			out.writeShort(1);
			out.writeInt(1);
			out.writeByte(0);
			str(out, MESSAGE);
			str(out, "");
			str(out, "");
			out.writeInt(3);
			break;
		case 12: // search by name (int-length string): acknowledged
			byte[] name = new byte[in.readInt()];
			in.readFully(name);
			break;
		case 13: // page: title, text, no options, url, text, url, no links
			str(out, NAMES[2]);
			str(out, "");
			out.writeShort(0);
			str(out, BASE);
			str(out, "");
			str(out, BASE);
			out.writeShort(0);
			break;
		case 14:
			str(out, BASE);
			break;
		case 27: // the client's version table, then a 4-byte checksum
			int n = in.readShort();
			for (int i = 0; i < n; i++) {
				in.readShort();
				in.readInt();
			}
			in.readInt();
			servers(out);
			break;
		default:
			return null;
		}
		if (in.readByte() != 3)
			return null;
		out.writeByte(3);
		return frame(0x1000 + code, seq, buf.toByteArray());
	}

	/** Categories 0 (the games and the rank-list entry), 2 (the games) and RANKING (by players). */
	void catalogue(DataOutputStream out) throws IOException {
		out.writeShort(3);
		out.writeInt(0);
		out.writeShort(GAMES.length + 1);
		for (int i = 0; i < GAMES.length; i++)
			item(out, GAMES[i], 0, NAMES[i]);
		item(out, RANKING, 1003, "排行榜");
		out.writeInt(2);
		out.writeShort(GAMES.length);
		for (int i = 0; i < GAMES.length; i++)
			item(out, GAMES[i], 0, NAMES[i]);
		out.writeInt(RANKING);
		out.writeShort(GAMES.length);
		boolean[] done = new boolean[GAMES.length];
		for (int k = 0; k < GAMES.length; k++) {
			int best = -1;
			for (int i = 0; i < GAMES.length; i++)
				if (!done[i] && (best < 0 || players[i] > players[best]))
					best = i;
			done[best] = true;
			item(out, GAMES[best], 0, NAMES[best]);
		}
	}

	void item(DataOutputStream out, int id, int type, String name) throws IOException {
		out.writeInt(id);
		out.writeShort(type);
		out.write(new byte[16]);
		str(out, BASE + "icon/" + id + ".png");
		str(out, name);
		str(out, BASE + "game/" + id);
		str(out, "");
	}

	/** Reply 4123: version bounds, four texts, the stand-in's versions, the server list. */
	void servers(DataOutputStream out) throws IOException {
		out.writeInt(LOWEST);
		out.writeInt(CURRENT);
		for (int i = 0; i < 4; i++)
			str(out, "");
		out.writeShort(1);
		out.writeShort(5);
		out.writeInt(1);
		out.writeShort(1);
		out.writeShort(0);
		byte[] host = GAME_HOST.getBytes("UTF-8");
		out.writeByte(host.length);
		out.write(host);
		out.writeShort(GAME_PORT);
		out.writeShort(0);
		out.writeByte(0);
		str(out, "game");
		out.writeInt(0);
		out.writeByte(0);
		out.writeInt(0);
	}

	static byte[] frame(int code, int seq, byte[] body) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		out.writeByte(2);
		out.writeInt(1 + 4 + 2 + 4 + 4 + 2 + body.length);
		out.writeShort(3);
		out.writeInt(seq);
		out.writeInt(0); // no extra block
		out.writeShort(code);
		out.write(body);
		return buf.toByteArray();
	}

	static String str(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readShort()];
		in.readFully(b);
		return new String(b, "UTF-8");
	}

	static void str(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes("UTF-8");
		out.writeShort(b.length);
		out.write(b);
	}
}
