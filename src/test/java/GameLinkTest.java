/*
 * Tests the client's game link end to end. Each test builds a DouDizhuSender over a Connection
 * whose PacketDecoder reports decoded frames to a PacketSender proxy, and Handler queues those
 * calls so the test can wait for one by name. Most tests talk to GameStub after the one-time
 * setUp. The last two open their own ServerSocket and act as the server themselves, writing raw
 * frames or closing the socket.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/** The game-server link (sender, Connection, PacketDecoder) against the game stand-in. */
public class GameLinkTest {

	/** Records what the decoder hands to the session handler: method name, then arguments. */
	static class Handler implements InvocationHandler {
		/**
		 * The link's reader thread fills this queue and the test thread drains it, hence a
		 * blocking queue. Each entry holds the method name followed by its arguments.
		 */
		final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
		final String address;

		Handler(String address) {
			this.address = address;
		}

		public Object invoke(Object proxy, Method m, Object[] args) {
			// getName is answered with the host:port string given to the constructor, and methods
			// returning boolean are answered true; neither is recorded.
			if (m.getName().equals("getName"))
				return address;
			if (m.getReturnType() == boolean.class)
				return true;
			// For example, sendPlayerUpdate(code, areas) becomes {"sendPlayerUpdate", code,
			// areas}, so element 1 is the first argument.
			Object[] call = new Object[1 + (args == null ? 0 : args.length)];
			call[0] = m.getName();
			if (args != null)
				System.arraycopy(args, 0, call, 1, args.length);
			calls.add(call);
			return null;
		}

		/** The next call by that name; others (notices) are passed over. */
		Object[] next(String name) throws InterruptedException {
			// Each poll waits up to 5 seconds, and calls with other names are discarded for good.
			// It returns null on timeout, so the caller's indexing then throws.
			for (Object[] c; (c = calls.poll(5, TimeUnit.SECONDS)) != null;)
				if (c[0].equals(name))
					return c;
			return null;
		}

		PacketSender sender() {
			// Every PacketSender method the decoder invokes on this proxy lands in invoke.
			return (PacketSender) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { PacketSender.class }, this);
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		Emu.device();
		Stubs.start();
	}

	static DouDizhuSender link(Handler h) {
		// Each test gets its own decoder, connection and sender, bound to its own Handler.
		return new DouDizhuSender(new Connection(new PacketDecoder(h.sender())));
	}

	static Object[] login(Handler h, Display2 s, int number, String password) throws Exception {
		// The heartbeat period is narrowed to int. In the reply, element 1 is the result code,
		// which is 0 on success.
		s.login(number, UiConfig.toBytes(password), (int) AppConfig2.heartbeatPeriod, (short) 0);
		return h.next("sendPlayerUpdate");
	}

	@Test
	public void loginSendsTheHashAndTheAreasReachTheHandler() throws Exception {
		Handler h = new Handler("127.0.0.1:" + GameStub.PORT);
		Object[] reply = login(h, link(h), 10001, "123456");
		assertEquals((short) 0, reply[1]);
		assertEquals("一区", ((String[]) reply[2])[0]);
		assertEquals(10001, UiConfig.mode);
	}

	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		Handler h = new Handler("127.0.0.1:" + GameStub.PORT);
		assertEquals((short) 95, login(h, link(h), 10002, "000000")[1]);
	}

	@Test
	public void aCaptchaMustBePassedBeforeTheLogin() throws Exception {
		Handler h = new Handler("127.0.0.1:" + GameStub.PORT);
		DouDizhuSender s = link(h);
		s.login(10003, UiConfig.toBytes("888888"), (int) AppConfig2.heartbeatPeriod, (short) 0);
		// Account 10003 first receives a captcha blob. A wrong answer comes back as another
		// sendBlob with 41 in element 5, and only captchaFor's value leads to a successful
		// sendPlayerUpdate.
		assertNotNull(h.next("sendBlob")[2]);
		s.submitCaptcha((short) 0, "x");
		assertEquals((short) 41, h.next("sendBlob")[5]);
		s.submitCaptcha((short) 0, GameStub.start().captchaFor(10003));
		assertEquals((short) 0, h.next("sendPlayerUpdate")[1]);
	}

	@Test
	public void tableListsDecodeIntoPlayerEntries() throws Exception {
		Handler h = new Handler("127.0.0.1:" + GameStub.PORT);
		DouDizhuSender s = link(h);
		login(h, s, 10002, "654321");
		s.requestSitDown((short) 1, (short) 11, (short) 11, (short) 1103, (short) -1);
		PlayerEntry[] seated = (PlayerEntry[]) h.next("sendItemList")[2];
		assertEquals(3, seated.length);
		assertEquals("阿乙", seated[0].nickname);
		s.requestTables((short) 1, (short) 11, (short) 11, (short) 0, (short) 6);
		Object[] page = h.next("sendSlots");
		// Table 1103 sits at index 3 of the page's short array, and slot 3 of the matching Vector
		// array holds player 10002.
		assertEquals((short) 1103, ((short[]) page[2])[3]);
		assertEquals(10002, ((PlayerEntry) ((Vector[]) page[3])[3].elementAt(0)).number);
		s.logout();
	}

	@Test
	public void aDouDizhuRoundIsDealtBidPlayedAndScored() throws Exception {
		Handler h = new Handler("127.0.0.1:" + GameStub.PORT);
		DouDizhuSender s = link(h);
		login(h, s, 10001, "123456");
		UiConfig.lastStyle = 2;
		s.requestSitDown((short) 1, (short) 12, (short) 12, (short) 1200, (short) -1);
		h.next("sendItemList");
		s.raiseHand();
		Object[] deal = h.next("sendBytes");
		byte[] hand = (byte[]) deal[2];
		assertEquals(17, hand.length);
		// A first deal value of 0 is answered with setFlag(3). After that, each sendFlags whose
		// element 4 is 0 gets one too, until a sendFlags with element 3 true ends the bidding.
		if ((Byte) deal[1] == 0)
			s.setFlag((byte) 3);
		for (Object[] bid; !(Boolean) (bid = h.next("sendFlags"))[3];)
			if ((Byte) bid[4] == 0)
				s.setFlag((byte) 3);
		Object[] bottom = h.next("sendPayload");
		assertEquals((byte) 0, bottom[1]);
		assertEquals(3, ((byte[]) bottom[2]).length);
		// The 17 dealt cards plus the 3 bottom cards make 20. Each one is written as a one-byte
		// play, so the whole hand is played.
		byte[] all = new byte[20];
		System.arraycopy(hand, 0, all, 0, 17);
		System.arraycopy((byte[]) bottom[2], 0, all, 17, 3);
		for (byte card : all)
			s.write(new byte[] { card });
		Object[] result = h.next("sendVectors");
		assertEquals(6, ((int[]) result[2])[0]);
		// Element 1 holds one card Vector per seat: seat 0 ends empty and seat 1 keeps all 17
		// cards.
		assertEquals(0, ((Vector[]) result[1])[0].size());
		assertEquals(17, ((Vector[]) result[1])[1].size());
	}

	/** A peer of the client's link in place of the stand-in, for what the stand-in never does. */
	static Socket peer(ServerSocket server) throws Exception {
		Socket s = server.accept();
		DataInputStream in = new DataInputStream(s.getInputStream());
		// The leading unsigned short counts the whole frame, including its own two bytes, so
		// length minus 2 bytes remain to be skipped.
		in.readFully(new byte[in.readUnsignedShort() - 2]);
		return s;
	}

	static byte[] frame(int command, byte[] payload, int length) {
		Packet p = Packet.parse(payload, length);
		// The parsed packet's checksum field is overwritten with the command number before it is
		// serialised.
		p.checksum = (short) command;
		return p.toBytes();
	}

	@Test
	public void aTruncatedFrameIsDroppedAndTheReaderGoesOn() throws Exception {
		ServerSocket server = new ServerSocket(0);
		Handler h = new Handler("127.0.0.1:" + server.getLocalPort());
		link(h).login(1, new byte[16], 0, (short) 0);
		Socket s = peer(server);
		// Command 100 carries an 11-byte payload. The command 416 frame after it must still
		// decode, giving sendTimed a first argument of 7.
		byte[] truncated = frame(100, new byte[] { 0, 0, 0, 0, 0, 1, 0, 2, 0, 8, 0 }, 11);
		s.getOutputStream().write(truncated);
		s.getOutputStream().write(frame(416, new byte[] { 0, 0, 0, 0, 0, 7, 0, 0, 0, 9, 0, 0 }, 12));
		Object[] time = h.next("sendTimed");
		assertEquals(7, time[1]);
		for (Object[] c : h.calls)
			assertTrue(!c[0].equals("sendPlayerUpdate") && !c[0].equals("reportError"));
		s.close();
		server.close();
	}

	@Test
	public void theServerClosingTheLinkIsReported() throws Exception {
		ServerSocket server = new ServerSocket(0);
		Handler h = new Handler("127.0.0.1:" + server.getLocalPort());
		DouDizhuSender link = link(h);
		link.login(1, new byte[16], 0, (short) 0);
		peer(server).close();
		String error = null;
		// Writes up to 20 times at 200 ms intervals, about 4 seconds in all, scanning the queue
		// without draining it until a reportError appears.
		for (int i = 0; i < 20 && error == null; i++) {
			link.sendTimed(0, 0, 0, (byte) 0, 0);
			Thread.sleep(200);
			for (Object[] c : h.calls)
				if (c[0].equals("reportError"))
					error = (String) c[1];
		}
		assertNotNull(error); // 51: the write after the close fails
		server.close();
	}
}
