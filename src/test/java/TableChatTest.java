import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Vector;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The chat overlay at a Dou Dizhu table from the start, with a second player (a link of its own
 * to the game stand-in) in the seat a robot held: a phrase picked is shown at once and reaches the
 * other seat as 129; what the other player says is shown under its nickname; an emoji picked from
 * the grid goes out as its code and is laid out as its marker; an empty line is not sent.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TableChatTest {

	/**
	 * Relays to the second player, kept in arrival order. Tests poll with a timeout, because a
	 * relay can arrive after the send returns.
	 */
	static final LinkedBlockingQueue<Object[]> heard = new LinkedBlockingQueue<Object[]>();

	static DouDizhuSender other;

	static ChatPanel panel;

	@BeforeClass
	public static void twoPlayersAtOneTable() throws Exception {
		Emu.toTable(69, "一区", "10001", "123456");
		panel = Main.midlet.canvas.getSprites();
		int tableId = -1;
		GameStub stub = GameStub.start();
		synchronized (stub) {
			for (GameStub.Table t : stub.tables.values())
				for (GameStub.Player p : t.seats)
					if (p != null && p.number == 10001)
						tableId = t.id;
		}
		// A link of its own for the second player. getName gives the server's address, a boolean
		// method always answers true, and every other call answers null.
		PacketSender handler = (PacketSender) Proxy.newProxyInstance(TableChatTest.class.getClassLoader(),
				new Class[] { PacketSender.class }, (proxy, m, args) -> {
					if (m.getName().equals("getName"))
						return "127.0.0.1:" + GameStub.PORT;
					// the stand-in relays a line to the whole table, the speaker too: keep what others said
					if (m.getName().equals("sendMessageCode") && !args[1].equals(10002))
						heard.add(args);
					return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
				});
		// Saved and put back after the second login, so the first player's state stays as it was
		// before that login.
		int mode = UiConfig.mode; // the sender's header takes the number of the last login
		other = new DouDizhuSender(new Connection(new PacketDecoder(handler)));
		other.login(10002, UiConfig.toBytes("654321"), (int) AppConfig2.heartbeatPeriod, (short) 0);
		// Gives the login reply time to arrive; the server ignores everything but a login until
		// one succeeds.
		Thread.sleep(1000);
		UiConfig.mode = mode;
		// The server numbers tables room * 100 + n, with room = area * 10 + index + 1: table 1101
		// gives area 1 and room 11. Seat -1 takes the first free seat.
		other.requestSitDown((short) (tableId / 1000), (short) (tableId / 100), (short) (tableId / 100), (short) tableId, (short) -1);
		// Waits up to 5 s (100 × 50 ms) for the second player to show at the table.
		for (int i = 0; i < 100 && MatchSlots.findByKey((short) 1, Main.midlet.canvas.getTable().playerTable.items).number != 10002; i++)
			Thread.sleep(50);
	}

	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static TextItem last() throws Exception {
		Vector<?> messages = (Vector<?>) field(panel, "messages");
		return (TextItem) messages.lastElement();
	}

	/** The header run of a message: the sender and the time. */
	static String header(TextItem item) throws Exception {
		return ((IconLabel) ((Vector<?>) field(item, "lines")).elementAt(0)).text;
	}

	/**
	 * The tests run in name order and share one table: each leaves the overlay and the focus where
	 * the next expects them.
	 */
	@Test
	public void a_aPhrasePickedShowsAtOnceAndReachesTheOtherSeat() throws Exception {
		Emu.keys(-6, '1'); // the table menu's chat opens the overlay on the phrases
		assertTrue(GameTable.pendingInvite);
		Emu.keys(-5);
		assertEquals(ChatScreen.phrases[0], last().text);
		assertTrue(header(last()).startsWith("阿甲 "));
		// If no relay arrives within 5 s, got is null and the next line fails.
		Object[] got = heard.poll(5, TimeUnit.SECONDS);
		// The server prefixes the speaker's nickname and a colon; args[1] is the speaker's number.
		assertEquals("阿甲:" + ChatScreen.phrases[0], got[0]);
		assertEquals(10001, got[1]);
	}

	@Test
	public void b_whatTheOtherSaysShowsUnderItsName() throws Exception {
		heard.clear();
		other.sendText("你好");
		// The line arrives on the link's own thread, so this polls for up to 5 s.
		for (int i = 0; i < 100 && !"你好".equals(last().text); i++)
			Thread.sleep(50);
		assertEquals("你好", last().text);
		assertTrue(header(last()).startsWith("阿乙 "));
	}

	@Test
	public void c_anEmojiFromTheGridGoesOutAsItsCodeAndShowsAsItsMarker() throws Exception {
		heard.clear();
		Emu.keys('0', -1, -1, -5); // open, up to the input line, up to the emoji button, open the grid
		Emu.keys(-5, -5); // the first emoji into the line, send the line
		Object[] got = heard.poll(5, TimeUnit.SECONDS);
		assertEquals("阿甲:" + ChatPanel.emojiCodes[0], got[0]);
		TextItem item = last();
		assertEquals(ChatPanel.emojiCodes[0], item.text);
		IconLabel emoji = (IconLabel) ((Vector<?>) field(item, "tailLines")).elementAt(0);
		assertArrayEquals(new int[] { 1, 'A' }, new int[] { emoji.kind, emoji.iconId });
	}

	@Test
	public void d_anEmptyLineIsNotSent() throws Exception {
		heard.clear();
		// Counted first, so an empty line that was laid out anyway would show as one more message.
		int shown = ((Vector<?>) field(panel, "messages")).size();
		Emu.keys('0', -5); // open on the input line the last send left focused: empty, fire opens the editor
		for (int i = 0; i < 100 && !(Main.midlet.display.getCurrent() instanceof TextBox); i++)
			Thread.sleep(50); // setCurrent takes effect on the emulator's event thread
		TextBox box = (TextBox) Main.midlet.display.getCurrent();
		// A line of spaces only counts as empty.
		box.setString("   ");
		Emu.command(AppUtils2.labelSend);
		// Sending an empty line leaves the editor up.
		assertSame(box, Main.midlet.display.getCurrent());
		assertNull(heard.poll(2, TimeUnit.SECONDS));
		assertEquals(shown, ((Vector<?>) field(panel, "messages")).size());
		// Closes the editor, so the display goes back to the table.
		Emu.command(AppUtils2.labelCancel);
	}
}
