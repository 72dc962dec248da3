import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The way a player goes from the hall to a table, driven by keys in the started program against
 * the hall and game stand-ins: the hall's seven games, login 100 (its refusals, then zones),
 * zones, rooms and tables (the grid's games cell keeps to them), sitting down, watching a table
 * whose round is under way, quick start from the tables, a system message on 112, the game chosen
 * again while logged in going back to the table, and the account saved by the login offered again
 * by the login screen after logging out.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HallLoginListsTest {

	static GameCanvas canvas;

	static GameScreen3 game;

	static void waitFor(int id) throws InterruptedException {
		for (int i = 0; i < 200 && canvas.screenId != id; i++)
			Thread.sleep(50);
		assertEquals(id, canvas.screenId);
	}

	static void keys(int... codes) throws InterruptedException {
		for (int code : codes) {
			Emu.key(code);
			Thread.sleep(120);
		}
	}

	/** Multi-tap digits into the password field: a digit is the last character of its key. */
	static void tapDigits(String digits) throws InterruptedException {
		for (int i = 0; i < digits.length(); i++) {
			char d = digits.charAt(i);
			for (int n = d == '0' ? 2 : d == '1' ? 6 : d == '7' || d == '9' ? 5 : 4; n > 0; n--)
				keys(d);
		}
	}

	static String popupText() throws InterruptedException {
		for (int i = 0; i < 200 && GameScreen2.popups.size() == 0; i++)
			Thread.sleep(50);
		SidePanel p = (SidePanel) GameScreen2.popups.elementAt(0);
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < p.lines.length; i++)
			s.append(p.lines[i]);
		keys(-7);
		return s.toString();
	}

	static void toHall() throws InterruptedException {
		// on the login screen the text fields take '#' themselves
		for (int i = 0; i < 9 && canvas.screenId == 100 && game.getCards().focusIndex < 2; i++)
			keys(-2);
		keys('#');
		for (int i = 0; i < 4 && GameScreen2.menuCursor != 0; i++)
			keys(-3);
		keys(-5);
		waitFor(108);
	}

	@Test
	public void a_hallListsTheSevenGamesAndOneLeadsToLogin() throws Exception {
		canvas = (GameCanvas) Emu.start();
		game = Main.midlet.canvas;
		waitFor(100);
		toHall();
		Vector games = null;
		for (int i = 0; i < 100 && (games == null || games.size() < 7); i++, Thread.sleep(50))
			games = ((GameCategory) game.items.elementAt(0)).gameItems;
		int n = 0, douDizhu = -1;
		for (int i = 0; i < games.size(); i++)
			if (((GameItem) games.elementAt(i)).type == 0 && n++ >= 0 && ((GameItem) games.elementAt(i)).id == 69)
				douDizhu = i;
		assertEquals(7, n);
		GameCategory hall = (GameCategory) game.items.elementAt(0);
		for (int i = 0; i < 9 && hall.defaultSelection != douDizhu; i++)
			keys(-4);
		keys(-5);
		waitFor(100);
		assertEquals(2, UiConfig.lastStyle);
	}

	@Test
	public void b_loginRefusesThenEntersTheZones() throws Exception {
		AccountScreen login = game.getCards();
		for (int i = 0; i < 9 && login.focusIndex > 0; i++)
			keys(-1);
		keys(-7); // 登录 with no number: nothing is sent
		assertEquals(0, login.mode);
		keys('1', '2', '3', -7);
		assertEquals("输入错误,请重新输入!", popupText());
		keys('*', '*', '*', '1', '0', '0', '0', '1', -2);
		tapDigits("654321");
		keys(-7);
		assertEquals("登录失败,请检查QQ号和密码是否输入正确!", popupText());
		for (int i = 0; i < 6; i++)
			keys('*');
		keys('#', '#', '1', '2', '3', '4', '5', '6'); // one '#' a step: abc, ABC, 123
		keys(-7);
		waitFor(102);
		assertEquals("一区", game.getCommandHandler().items[0]);
	}

	@Test
	public void c_zonesRoomsTables() throws Exception {
		keys(-2, -5);
		waitFor(103);
		assertEquals("一区", GameScreen3.label);
		other = otherPlayerPlays(1101); // table 1 of the room entered next
		keys(-2, -5);
		waitFor(104);
		assertEquals(game.getPointerHandler().items[0], GameScreen3.footer);
		TableListPanel list = game.getPainter();
		short count = list.pageCount;
		list.pageCount = 4; // a room of four tables, as the room's entry reply gives its count
		list.drawBody(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
		list.pageCount = count;
		keys('#', -5); // the grid's games cell opens the list the player is in
		assertEquals(104, canvas.screenId);
	}

	static java.net.Socket other;

	/** Player 10002 (a raw link to the game stand-in) sits at the table and raises a hand: the round starts. */
	static java.net.Socket otherPlayerPlays(int table) throws Exception {
		java.net.Socket s = new java.net.Socket("127.0.0.1", GameStub.PORT);
		java.io.DataOutputStream o = new java.io.DataOutputStream(s.getOutputStream());
		byte[] login = new byte[32];
		System.arraycopy(GameStub.loginHash("654321"), 0, login, 0, 16);
		int[][] frames = { { 100, 32 }, { 111, 10 }, { 112, 0 } };
		for (int[] f : frames) {
			o.writeShort(33 + f[1]);
			o.write(new byte[8]);
			o.writeInt(10002);
			o.write(new byte[] { 0, 0, (byte) f[0], 0, 0 });
			o.write(new byte[14]);
			if (f[0] == 100)
				o.write(login);
			else if (f[0] == 111)
				o.write(new byte[] { 0, 0, 0, 0, 0, 0, (byte) (table >> 8), (byte) table, -1, -1 });
		}
		o.flush();
		return s;
	}

	@Test
	public void d_sitDownThenLeave() throws Exception {
		keys(-5);
		waitFor(105);
		assertEquals(3, game.getScore().state);
		keys(-6, '8');
		waitFor(104);
	}

	@Test
	public void da_watchAGameUnderWay() throws Exception {
		keys(-4, -5, -6); // table 1 is full and playing: watch it? yes
		keys(-6); // 旁观 on the player panel
		waitFor(105);
		assertTrue(GameTable.isSpectating);
		keys(-6, '7'); // 7.离开游戏
		waitFor(104);
	}

	@Test
	public void e_quickStartSeatsThePlayer() throws Exception {
		for (int i = 0; i < 9 && game.getPainter().selectedIndex > -1; i++)
			keys(-3); // the list's first row: 点这里快速开始游戏
		keys(-5);
		waitFor(105);
		assertTrue(GameScreen3.config != null && GameScreen3.config.seat >= 0);
	}

	@Test
	public void f_systemMessageReadWith5AndOn112() throws Exception {
		toHall();
		keys('5'); // the hall stand-in's message is pending: '5' opens it
		assertEquals("欢迎来到游戏大厅", messageText());
		keys(-6, '5'); // hall menu 5.系统消息: none pending, so the list 112
		waitFor(112);
		assertEquals(1, game.getHelper().getSentCount());
		keys(-6, '1'); // 1.打开
		assertEquals("欢迎来到游戏大厅", messageText());
	}

	/** The text of the message form shown, which Back then closes. */
	static String messageText() throws InterruptedException {
		for (int i = 0; i < 100 && !(Main.midlet.display.getCurrent() instanceof Form); i++)
			Thread.sleep(50);
		Form f = (Form) Main.midlet.display.getCurrent();
		canvas.commandAction(new Command(AppUtils2.labelBack, Command.BACK, 2), f);
		return ((StringItem) f.get(0)).getText();
	}

	@Test
	public void g_savedAccountOfferedAgain() throws Exception {
		keys(-7); // back from 112 to the hall, where 斗地主 is still selected
		waitFor(108);
		keys(-5); // logged in and seated: back to the table, no login
		waitFor(105);
		keys(-6, '8', -6, '6'); // leave the table, 6.注销登录 on the tables list
		waitFor(100);
		assertEquals("10001", game.getCards().qqText);
		assertEquals("******", game.getCards().pwdText);
	}

	@Test
	public void h_clearingATypedNumberKeepsTheSavedOne() throws Exception {
		AccountScreen login = game.getCards();
		for (int i = 0; i < 9 && login.focusIndex > 0; i++)
			keys(-1);
		keys('*', '*', '*', '*', '*', '1', '0', '0', '0', '9');
		keys(-6, '3', -6); // 3.清除账户, 是
		assertEquals(1, login.accountIds.length);
		assertEquals(10001, login.accountIds[0]);
		keys('*', '1');
	}

	@Test
	public void i_fireAfterATapOnTheTabBarQuickStarts() throws Exception {
		keys(-7);
		waitFor(102);
		Emu.tap(236, 2); // beside the tabs: the list's title row
		keys(-2, -5);
		waitFor(105);
	}
}
