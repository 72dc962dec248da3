import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The browser screen (106) from the start, against the WAP stand-in: keys into the canvas, and the
 * commands of its TextBoxes, Forms and Lists handed to the canvas as their CommandListener.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrowserScreenTest {

	/**
	 * Tests run in name order and share this canvas. a_ starts the app, and each test goes on from
	 * the page the last one left.
	 */
	static GameCanvas canvas;

	static BookmarkScreen screen() {
		return Main.midlet.canvas.getKeyHandler();
	}

	static void waitScreen(int id) throws InterruptedException {
		// Up to 100 polls of 50 ms, so 5 s.
		for (int i = 0; i < 100 && canvas.screenId != id; i++)
			Thread.sleep(50);
		assertEquals(id, canvas.screenId);
	}

	/** Waits for the page with this title, loaded: the left soft key offers the menu again. */
	static void waitPage(String title) throws InterruptedException {
		// The title alone can match before loading ends. The menu label on the left soft key marks
		// the page as loaded.
		for (int i = 0; i < 100 && !(screen().browser.currentPage() != null
				&& title.equals(screen().browser.currentPage().title) && GameScreen2.leftSoftLabel == AppUtils2.labelMenu); i++)
			Thread.sleep(50);
		assertEquals(title, screen().browser.currentPage().title);
		assertEquals(AppUtils2.labelMenu, GameScreen2.leftSoftLabel);
	}

	static Displayable shown() throws InterruptedException {
		// The pause lets setCurrent take effect on the emulator's event thread before the current
		// Displayable is read.
		Thread.sleep(300);
		return GameScreen2.displayHolder.getCurrent();
	}

	static void command(String label) throws InterruptedException {
		// The command is new, not the one on the screen, so this relies on the canvas telling
		// commands apart by label.
		canvas.commandAction(new Command(label, Command.OK, 1), shown());
		Thread.sleep(150);
	}

	static void typeUrl(String url) throws InterruptedException {
		Emu.keys(-6, '2'); // menu, "2.输入网址"
		((TextBox) shown()).setString(url);
		command("打开");
	}

	@Test
	public void a_webTabOpensPortalAndLinkIsFollowed() throws Exception {
		canvas = (GameCanvas) Emu.start();
		// Up to 15 s for the first screen (100) after start.
		for (int i = 0; i < 300 && canvas.screenId != 100; i++)
			Thread.sleep(50);
		Emu.keys(-2, -2, '#', '2'); // the grid menu, cell 2: the web tab
		waitScreen(106);
		waitPage("游戏门户");
		assertEquals("主页", GameScreen2.rightSoftLabel);
		Emu.keys(-5);
		waitPage("新闻");
		assertEquals("后退", GameScreen2.rightSoftLabel);
		Emu.keys(-7);
		waitPage("游戏门户");
	}

	@Test
	public void b_typedUrlOpensWithAndWithoutScheme() throws Exception {
		typeUrl("portal.example/img.wml");
		waitPage("图片");
		assertEquals("http://portal.example/img.wml", screen().browser.currentPage().url);
		typeUrl("http://portal.example/news.wml");
		waitPage("新闻");
	}

	@Test
	public void c_bookmarkSavedListedOpenedEditedDeletedAndReadBack() throws Exception {
		Emu.keys(-6, '3', '1'); // menu, bookmarks, "1.存为书签" on the news page
		Form form = (Form) shown();
		// Field 3 of the bookmark form comes filled with the current page's URL.
		assertEquals("http://portal.example/news.wml", ((TextField) form.get(3)).getString());
		command("保存");
		Emu.keys(-6, '1'); // home
		waitPage("游戏门户");
		Emu.keys(-6, '3', '2'); // the list
		assertEquals("新闻", ((List) shown()).getString(0));
		command("打开");
		waitPage("新闻");
		Emu.keys(-6, '3', '2');
		command("编辑");
		((TextField) ((Form) shown()).get(1)).setString("今日新闻");
		command("保存");
		assertEquals("今日新闻", ((List) shown()).getString(0));
		// a restart: the screen built anew reads record slot 17 as at start
		assertEquals("今日新闻", new BookmarkScreen(Main.midlet.canvas).bookmarkNames[0]);
		// The delete must also reach the record store: a new BookmarkScreen reads back zero
		// bookmarks.
		command("删除");
		assertEquals(0, ((List) shown()).size());
		assertEquals(0, new BookmarkScreen(Main.midlet.canvas).bookmarkCount);
		command(AppUtils2.labelBack);
		// Back leaves the bookmark list for the canvas itself.
		assertEquals(canvas, shown());
	}

	@Test
	public void d_missingPageGivesErrorPageWhoseLinkLeadsHome() throws Exception {
		typeUrl("portal.example/nothing.wml");
		// A missing page shows the error page, not an empty deck.
		waitPage("系统繁忙");
		Emu.keys(-5);
		waitPage("游戏门户");
	}

	@Test
	public void e_hallSearchOpensSearchPageAndMenuReturnsToHall() throws Exception {
		Emu.keys(-6, '8'); // "8.回主菜单": the hall
		waitScreen(108);
		Emu.keys('2', -5); // the hall's search box, then its TextBox
		((TextBox) shown()).setString("象棋");
		command(AppUtils2.labelOk);
		Emu.keys(-6); // search
		waitScreen(106);
		waitPage("游戏搜索");
		// The query typed in the hall appears in the search page's text.
		String page = WmlBrowserTest.text(screen().browser.panel.currentPage.getActiveRoot());
		assertTrue(page, page.indexOf("搜索：象棋") >= 0);
		Emu.keys(-6, '8');
		waitScreen(108);
	}
}
