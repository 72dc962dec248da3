/*
 * Connectivity is tested directly against ImStub, with the test thread calling tick instead of a
 * timer. start() runs once and routes the emulator's getAppProperty through the jad table, so each
 * test can pick Im-Mode just before it builds the engine. wipe() runs before every test, so each
 * starts with no saved account or history. A test builds the engine with engine(mode), starts a
 * session with login, then polls with await until the Owner callbacks show the wanted state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The IM engine as GameController2 drives it (RmsTools.init, then Connectivity; initSession's
 * setState/init/open; the timer's tick), against the IM stand-in, with the JAD's Im-* properties.
 */
public class ImSessionTest {

	/**
	 * Shared by all tests and read on each getAppProperty call, so the Im-Mode set by the last
	 * engine() call is the one the engine sees.
	 */
	static final Properties jad = new Properties();
	static MIDlet midlet;
	static ImStub server;

	/** The IM owner's side: what the engine reports. */
	static class Owner implements NetworkListener {
		/**
		 * The test thread reads these in polling loops while the engine's own threads may set
		 * them; volatile makes those writes visible.
		 */
		volatile boolean loggedIn, connected;
		volatile int disconnects;
		volatile String notice;
		/**
		 * Vector is synchronized, so onFileReady can append from another thread while the test
		 * reads the size.
		 */
		final Vector<String> messages = new Vector<String>();
		public void onLoggedIn() { loggedIn = true; }
		public void onConnected() { connected = true; }
		public void onDisconnected(int reason, int status) { disconnects++; }
		public void showNotice(String text) { notice = text; }
		public void onFileReady(String sender, String text) { messages.add(sender + ":" + text); }
		public void onSyncFinished() {}
		public void showStatus(String text) {}
		public void onResult(int code, int seq) {}
		public void onNumberResult(int status, String number, int reason) {}
		public void onCodeResult(int status, String number, int reason) {}
		public void onHangup(int reason, String number, int status) {}
		public void onContactOnline(long id, int status) {}
		public void onMessage(String a, String b, String c, String d, String e, String f, String g, String h, String i, int seq) {}
		public void onBatch(String n, String[] a, String[] b, String[] c, String[] d, String[] e, String[] f, int seq) {}
		public void onRecords(String[] ids, String[] faces, String[] names, boolean last) {}
		public void onIncoming(int step, int result, String text, byte[] image) {}
		public void onStatusUpdate(int code, String text) {}
	}

	Owner owner;
	Connectivity im;

	@BeforeClass
	public static void start() throws Exception {
		Emu.device();
		Stubs.start();
		server = ImStub.start();
		jad.load(new FileInputStream("src/main/resources/Main.jad"));
		final MicroEmulator emu = MIDletBridge.getMicroEmulator();
		// The proxy answers getAppProperty from jad when the key is there, for example Im-Mode
		// gives "0" or "1". Every other call goes to the real emulator.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, (p, m, a) -> m.getName().equals("getAppProperty")
						&& jad.containsKey(a[0]) ? jad.get(a[0]) : m.invoke(emu, a)));
		// An empty MIDlet, used only as the host passed to Connectivity.
		midlet = new MIDlet() {
			protected void startApp() {}
			protected void pauseApp() {}
			protected void destroyApp(boolean unconditional) {}
		};
	}

	/** A phone with no record stores. */
	@Before
	public void wipe() throws Exception {
		// listRecordStores returns null when there are no stores, hence the null check before the
		// loop.
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++)
			RecordStore.deleteRecordStore(stores[i]);
	}

	/** The engine as GameController2 builds it, for the given Im-Mode (0 HTTP, 1 socket line). */
	Connectivity engine(String mode) {
		jad.setProperty("Im-Mode", mode);
		owner = new Owner();
		// The record stores are set up before the engine is built.
		RmsTools.init();
		im = new Connectivity(owner, new Resources(), midlet);
		return im;
	}

	void login(String number, String password) {
		// Login takes three steps in this order: set the state, init, then open with the number
		// and the encoded password.
		im.setState(1);
		im.init();
		im.open(number, DataCodec.encode(password.getBytes()));
	}

	/** Ticks the engine as the 500 ms timer would, faster, until the condition holds. */
	void await(Callable<Boolean> condition) throws Exception {
		// At most 400 rounds of 25 ms, about 10 s. Each round ticks first, so the steps the timer
		// would drive keep moving.
		for (int i = 0; i < 400 && !condition.call(); i++) {
			im.tick();
			Thread.sleep(25);
		}
		assertTrue(condition.call());
	}

	@Test
	public void loginGetsTheFriendsWithNamesAndStatuses() throws Exception {
		engine("0");
		login("10001", "123456");
		await(() -> owner.connected);
		assertTrue(owner.loggedIn && im.isLoggedIn());
		assertEquals("阿乙", im.getDisplayName(10002));
		assertEquals(10, im.getStatusCode(10000));
		assertEquals(server.users.get("10002").status, String.valueOf(im.getStatusCode(10002)));
		assertTrue(server.commands.contains("SIMPLEINFO2"));
	}

	@Test
	public void wrongPasswordIsRefusedAndTheLoginEnds() throws Exception {
		engine("0");
		login("10001", "000000");
		// A refusal must give both a notice and exactly one disconnect. Waiting for only one of
		// them could assert before the other arrives.
		await(() -> owner.notice != null && owner.disconnects == 1);
		assertEquals("号码或密码错误", owner.notice);
		assertFalse(owner.loggedIn || im.isReady());
	}

	@Test
	public void logoutTellsTheServerAndEndsTheSession() throws Exception {
		engine("0");
		login("10002", "654321");
		await(() -> owner.connected);
		// reset logs out; the server then records LOGOUT as its last command and sets the status
		// to 20.
		im.reset();
		await(() -> owner.disconnects == 1);
		assertEquals("LOGOUT", server.commands.get(server.commands.size() - 1));
		assertEquals("20", server.users.get("10002").status);
		assertFalse(im.isReady());
	}

	@Test
	public void redirectedLoginGoesOnAtTheNamedServer() throws Exception {
		engine("1");
		// The count is read first because the server's counters carry over between tests. A
		// redirect adds two logins: one at the first server, one at the named one.
		int logins = server.users.get("10003").logins;
		login("10003", "888888");
		await(() -> owner.connected);
		assertEquals(logins + 2, server.users.get("10003").logins);
		assertEquals(0, owner.disconnects);
	}

	@Test
	public void echoArrivesOnTheLineAndGoesIntoTheHistory() throws Exception {
		engine("1");
		login("10001", "123456");
		await(() -> owner.connected);
		// The text goes out URL-encoded, and the owner receives it decoded as "你好 echo".
		im.sendMessage("10000", AppUtils.urlEncode("你好 echo"));
		await(() -> owner.messages.size() == 1);
		assertEquals("10000:你好 echo", owner.messages.get(0));
		assertTrue(im.pollMessage(10000).body.endsWith(") 回声:\n你好 echo"));
		// Number 0 has nothing waiting, so pollMessage gives null.
		assertNull(im.pollMessage(0));
		assertTrue(((MessageRecord) im.getEntries().lastElement()).body.endsWith("你好 echo"));
	}

	@Test
	public void serverClosingTheLineTakesTheSessionOffline() throws Exception {
		engine("1");
		login("10001", "123456");
		await(() -> owner.connected);
		// the stand-in hangs up on this number's socket line
		server.users.get("10001").line.close();
		// no ticks: the line itself must tell, not a keep-alive failing 90 s later
		for (int i = 0; i < 400 && owner.disconnects == 0; i++)
			Thread.sleep(25);
		assertEquals(1, owner.disconnects);
		// Both flags must be false once the line closes.
		assertFalse(im.isReady() || im.isConnected());
	}

	@Test
	public void restartOffersTheNumberAndShowsSavedFriendsAndHistory() throws Exception {
		engine("1");
		login("10001", "123456");
		await(() -> owner.connected);
		im.sendMessage("10000", "saved");
		await(() -> owner.messages.size() == 1);
		// The session ends before the engine is rebuilt. No wipe runs inside a test, so the saved
		// stores survive.
		im.reset();
		await(() -> owner.disconnects == 1);

		// SIMPLEINFO2 requests are counted before the restart. An equal count afterwards shows the
		// second login used the saved friends and did not ask for the full list again.
		int fullLists = 0;
		for (String c : server.commands)
			fullLists += c.equals("SIMPLEINFO2") ? 1 : 0;
		engine("1");
		assertEquals("10001", im.getAccountId());
		login("10001", "123456");
		await(() -> owner.loggedIn);
		// The name and history are there once logged in, before the statuses connect, so they come
		// from the saved stores.
		assertEquals("阿乙", im.getDisplayName(10002));
		assertTrue(((MessageRecord) im.getEntries().lastElement()).body.endsWith(":\nsaved"));
		await(() -> owner.connected);
		int after = 0;
		for (String c : server.commands)
			after += c.equals("SIMPLEINFO2") ? 1 : 0;
		assertEquals(fullLists, after);
	}

	@Test
	public void unreadableIndexDeletesEveryStore() throws Exception {
		RecordStore account = RecordStore.openRecordStore("im1", true);
		account.addRecord(new byte[] { 1 }, 0, 1);
		account.closeRecordStore();
		// An index that init cannot read: init must then delete every store, im1 included, so none
		// are listed.
		RecordStore index = RecordStore.openRecordStore("qqindex", true);
		index.addRecord(new byte[] { 0, 0, 0, 1, 0 }, 0, 5);
		index.closeRecordStore();
		RmsTools.init();
		assertNull(RecordStore.listRecordStores());
	}
}
