import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the IM server (the peer of RequestQueue), not the real one. It reads the client's
 * text protocol, "VER=1.4&CON=..&CMD=..&SEQ=..&UIN=..&SID=..&XP=..", posted over HTTP to
 * 127.0.0.1:18700 or sent as CRLF lines to 127.0.0.1:18701, and answers each command in the layout
 * ProtocolClient parses: Login against im-accounts.txt (PS, the hex of the password's MD5; a wrong
 * one is refused with RS=3 and a reason, accounts marked "redirect" are first sent to SI:SP, this
 * same server; SID, COMP and a CKE token on success), then every command must carry that SID and
 * XP, the first 16 hex digits of MD5(COMP + "1"), or it gets RES=20. SimpleInfo2 gives the
 * friends' numbers, faces and nicknames, Query_Stat2 their statuses, GetInfo one user's details,
 * AddToList / Ack_AddToList / DelFromList change the friend lists, Finger searches the accounts,
 * Change_Stat and Logout change the status, Hello keeps the line. CLTMSG relays a message to the
 * number named (type 9), and the built-in contact sends it straight back; status changes go to
 * the friends online as type 99. What a number receives is pushed on its socket line, or waits
 * for its next GetMsgEx poll over HTTP.
 */
public class ImStub {

	public static final int HTTP_PORT = 18700, LINE_PORT = 18701;

	static final String HOST = "127.0.0.1";

	static final class User {
		final String number, password, nickname, face;
		final boolean echo, redirect;
		final List<String> friends = new ArrayList<String>();
		final List<String[]> inbox = new ArrayList<String[]>();
		String status = "20", sid, comp;
		int logins;
		OutputStream line;

		User(String number, String password, String nickname, String face, boolean echo, boolean redirect) {
			this.number = number;
			this.password = password;
			this.nickname = nickname;
			this.face = face;
			this.echo = echo;
			this.redirect = redirect;
			if (echo)
				status = "10";
		}
	}

	private static ImStub instance;

	final Map<String, User> users = new LinkedHashMap<String, User>();

	/** Every command that arrived, as its CMD, for tests. */
	final List<String> commands = new ArrayList<String>();

	private final Random random = new Random();

	public static synchronized ImStub start() throws IOException {
		if (instance != null)
			return instance;
		final ImStub stub = new ImStub();
		stub.load("stubs/im-accounts.txt");
		HttpServer http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 16);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String reply = stub.answer(new String(Stubs.body(ex), "UTF-8"), null);
				Stubs.reply(ex, 200, "text/plain; charset=utf-8", reply);
			}
		});
		http.start();
		final ServerSocket lines = new ServerSocket(LINE_PORT, 16, InetAddress.getByName(HOST));
		Thread accept = new Thread() {
			public void run() {
				while (true) {
					try {
						final Socket socket = lines.accept();
						Thread reader = new Thread() {
							public void run() {
								stub.serve(socket);
							}
						};
						reader.setDaemon(true);
						reader.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		};
		accept.setDaemon(true);
		accept.start();
		instance = stub;
		return stub;
	}

	void load(String file) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		for (String row; (row = in.readLine()) != null;) {
			String[] f = row.trim().split("\\s+");
			if (row.trim().length() == 0 || f[0].startsWith("#"))
				continue;
			if (f[0].equals("friends")) {
				for (int i = 2; i < f.length; i++)
					befriend(users.get(f[1]), users.get(f[i]));
			} else if (f[0].equals("echo")) {
				users.put(f[1], new User(f[1], "", f[2], f[3], true, false));
			} else {
				users.put(f[0], new User(f[0], f[1], f[2], f[3], false, f.length > 4 && f[4].equals("redirect")));
			}
		}
		in.close();
	}

	static void befriend(User a, User b) {
		if (!a.friends.contains(b.number))
			a.friends.add(b.number);
		if (!b.friends.contains(a.number))
			b.friends.add(a.number);
	}

	/** One CRLF line at a time; pushes to the user logged in on this line go out on it too. */
	void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			for (int b; (b = in.read()) != -1;) {
				if (b == '\n') {
					byte[] bytes = line.toByteArray();
					line.reset();
					int n = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
					String reply = answer(new String(bytes, 0, n, "UTF-8"), out);
					send(out, reply);
					String waiting = waiting(out);
					if (waiting != null)
						send(out, waiting);
				} else {
					line.write(b);
				}
			}
		} catch (IOException e) {
		} finally {
			synchronized (this) {
				for (User u : users.values())
					if (u.line != null) {
						try {
							if (socket.getOutputStream() == u.line)
								u.line = null;
						} catch (IOException e) {
							u.line = null;
						}
					}
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	static void send(OutputStream out, String text) {
		try {
			synchronized (out) {
				out.write((text + "\r\n").getBytes("UTF-8"));
				out.flush();
			}
		} catch (IOException e) {
		}
	}

	static Map<String, String> fields(String request) {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : request.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		return m;
	}

	/** The client's escaping (AppUtils.urlEncode): these characters as %xx, the rest as they are. */
	static String encode(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray())
			if (" &,\r\t\n%=".indexOf(c) >= 0)
				b.append('%').append(String.format("%02x", (int) c));
			else
				b.append(c);
		return b.toString();
	}

	static String md5Hex(String s) {
		try {
			StringBuilder b = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
				b.append(String.format("%02X", x & 0xFF));
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String join(List<String> parts) {
		StringBuilder b = new StringBuilder();
		for (String p : parts)
			b.append(b.length() == 0 ? "" : ",").append(p);
		return b.toString();
	}

	/** Answers one request; line is the socket it came on (null over HTTP). */
	synchronized String answer(String request, OutputStream line) {
		Map<String, String> f = fields(request);
		String cmd = String.valueOf(f.get("CMD"));
		commands.add(cmd.toUpperCase());
		String head = "CMD=" + cmd + "&SEQ=" + f.get("SEQ") + "&RES=";
		User me = users.get(f.get("UIN"));
		if (cmd.equals("Login"))
			return login(head, me, f, line);
		if (me == null || me.sid == null || !me.sid.equals(f.get("SID"))
				|| !md5Hex(me.comp + "1").substring(0, 16).equalsIgnoreCase(String.valueOf(f.get("XP"))))
			return head + "20";
		if (line != null)
			me.line = line;
		if (cmd.equals("Hello"))
			return head + "0";
		if (cmd.equals("GetMsgEx"))
			return head + drain(me);
		if (cmd.equals("SimpleInfo2")) {
			List<String> ids = new ArrayList<String>(), faces = new ArrayList<String>(), names = new ArrayList<String>();
			for (String n : me.friends) {
				ids.add(n);
				faces.add(users.get(n).face);
				names.add(encode(users.get(n).nickname));
			}
			return head + "0&NP=&SN=" + ids.size() + "&UN=" + join(ids) + "&FC=" + join(faces) + "&NK=" + join(names);
		}
		if (cmd.equals("Query_Stat2")) {
			List<String> ids = new ArrayList<String>(), states = new ArrayList<String>();
			for (String n : me.friends) {
				ids.add(n);
				states.add(users.get(n).status);
			}
			return head + "0&SN=" + ids.size() + "&FN=1&UN=" + join(ids) + "&ST=" + join(states);
		}
		if (cmd.equals("GetInfo")) {
			User u = users.get(f.get("UN"));
			if (u == null)
				return head + "1";
			return head + "0&UN=" + u.number + "&NK=" + encode(u.nickname) + "&FC=" + u.face + "&AG=20&SX="
					+ (Integer.parseInt(u.face) % 2) + "&PV=2&EM=&AD=&PR=";
		}
		if (cmd.equals("AddToList")) {
			User u = users.get(f.get("UN"));
			if (u == null)
				return head + "1";
			befriend(me, u);
			deliver(u, "3", me.number, "");
			return head + "0&CD=0";
		}
		if (cmd.equals("Ack_AddToList")) {
			User u = users.get(f.get("UN"));
			if (u == null)
				return head + "1";
			if (!"0".equals(f.get("CD")))
				befriend(me, u);
			return head + "0";
		}
		if (cmd.equals("DelFromList")) {
			User u = users.get(f.get("UN"));
			if (u == null)
				return head + "1";
			me.friends.remove(u.number);
			return head + "0";
		}
		if (cmd.equals("Finger")) {
			List<String> ids = new ArrayList<String>(), names = new ArrayList<String>(), ages = new ArrayList<String>(),
					sexes = new ArrayList<String>(), provinces = new ArrayList<String>(), faces = new ArrayList<String>();
			for (User u : users.values())
				if (!u.echo && u != me && String.valueOf(Integer.parseInt(u.face) % 2).equals(f.get("SX"))) {
					ids.add(u.number);
					names.add(encode(u.nickname));
					ages.add("20");
					sexes.add(f.get("SX"));
					provinces.add("2");
					faces.add(u.face);
				}
			return head + "0&SN=" + ids.size() + "&UN=" + join(ids) + "&NK=" + join(names) + "&AG=" + join(ages) + "&SX="
					+ join(sexes) + "&PV=" + join(provinces) + "&FC=" + join(faces);
		}
		if (cmd.equals("Change_Stat")) {
			setStatus(me, f.get("ST"));
			return head + "0";
		}
		if (cmd.equals("Logout")) {
			setStatus(me, "20");
			me.sid = null;
			me.line = null;
			return head + "0";
		}
		if (cmd.equals("CLTMSG")) {
			User to = users.get(f.get("UN"));
			if (to == null)
				return head + "1";
			if (to.echo)
				deliver(me, "9", to.number, f.get("MG"));
			else
				deliver(to, "9", me.number, f.get("MG"));
			return head + "0";
		}
		return head + "1";
	}

	private String login(String head, User me, Map<String, String> f, OutputStream line) {
		if (me == null || me.echo || !md5Hex(me.password).equalsIgnoreCase(String.valueOf(f.get("PS"))))
			return head + "0&RS=3&RA=" + encode("号码或密码错误");
		me.logins++;
		if (me.redirect && me.logins % 2 == 1)
			return head + "0&RS=2&SI=" + HOST + "&SP=" + (line == null ? HTTP_PORT : LINE_PORT);
		me.sid = Long.toHexString(random.nextLong());
		me.comp = Long.toString(Math.abs(random.nextLong()));
		me.line = line;
		setStatus(me, "10");
		return head + "0&RS=0&SID=" + me.sid + "&COMP=" + me.comp + "&CKE=" + me.number + "x" + me.logins;
	}

	/** The records waiting for a number, as the body of a GetMsgEx reply; the inbox is emptied. */
	private String drain(User me) {
		List<String> types = new ArrayList<String>(), from = new ArrayList<String>(), texts = new ArrayList<String>();
		for (String[] m : me.inbox) {
			types.add(m[0]);
			from.add(m[1]);
			texts.add(m[2]);
		}
		me.inbox.clear();
		return "0&MN=" + types.size() + "&MT=" + join(types) + "&UN=" + join(from) + "&MG=" + join(texts);
	}

	/** After a login on a line: what waited for the number, pushed; null when nothing did. */
	synchronized String waiting(OutputStream line) {
		for (User u : users.values())
			if (u.line == line && !u.inbox.isEmpty())
				return "CMD=GetMsgEx&SEQ=0&RES=" + drain(u);
		return null;
	}

	private void setStatus(User me, String status) {
		me.status = status;
		for (String n : me.friends) {
			User friend = users.get(n);
			if (friend.sid != null)
				deliver(friend, "99", me.number, status);
		}
	}

	/** A record for a number: pushed on its line, or kept for its next poll. */
	private void deliver(User to, String type, String from, String text) {
		if (to.line != null && to.sid != null)
			send(to.line, "CMD=GetMsgEx&SEQ=0&RES=0&MN=1&MT=" + type + "&UN=" + from + "&MG=" + text);
		else
			to.inbox.add(new String[] { type, from, text });
	}
}
