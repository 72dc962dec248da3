import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The WML browser driven through PanelHandle as BookmarkScreen drives it, against the WAP stand-in. */
public class WmlBrowserTest {

	static final String PORTAL = "http://portal.example/";
	static PanelHandle browser;
	static Graphics g;
	static KeypadCanvas keys;
	/**
	 * Volatile because callbacks may set these off the test thread while await polls them.
	 */
	static volatile int progress;
	static volatile String inputAsked;

	/** Answers the browser's callbacks the way BookmarkScreen does. */
	static class Host implements ChatListener {
		public void onItemAdded(int id, Chat item) {
			// Releases the page on screen before showing the one just loaded.
			browser.release();
			browser.show(item);
		}
		public void onProgress(int id, int state) {
			progress = state;
		}
		public void onIncoming(int id, String summary, String from, boolean alert, String mode, int max) {
			inputAsked = from;
		}
		public void onSelect(int selected) {}
		public void onAvatar(int id, Image avatar) {}
		public void onItemReplaced(int id, Chat oldItem, Chat newItem) {}
		public void onNotice(int id, String text, String detail) {}
		public void onEvent(int id, short evt, String text, String detail) {}
		public void onInfo(int id, String text, String detail) {}
		public void onTitle(int id, String title) {}
		public void onRequest(int id, Chat item, int time, String text) {}
	}

	@BeforeClass
	public static void start() throws Exception {
		Emu.device();
		Stubs.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(Stubs.HTTP_PORT));
		HttpCommunicator3 loader = new HttpCommunicator3(3, 20);
		loader.startWorkers();
		browser = new PanelHandle((short) 0, (short) 25, (short) 240, (short) 295, new Host(), null, 2, 4, loader);
		browser.applySettings(new RenderSettings());
		// Painting needs a Graphics; an offscreen image stands in for the screen.
		g = Image.createImage(240, 320).getGraphics();
		keys = new KeypadCanvas();
	}

	/** Waits until the page with this card title has loaded and finished, then lays it out. */
	static void await(String title) throws InterruptedException {
		// Waits at most about 5 s (100 × 50 ms) until the title matches and the load state reaches
		// '8'. The assert that follows reports a title that never arrived.
		for (int i = 0; i < 100 && !(title.equals(browser.currentPage().title) && progress == '8'); i++)
			Thread.sleep(50);
		assertEquals(title, browser.currentPage().title);
		browser.paint(g);
	}

	static void press(int gameAction) {
		// keyPressed takes raw key codes, so the game action is mapped through the canvas first.
		browser.keyPressed(keys.getKeyCode(gameAction));
		browser.paint(g);
	}

	static String text(TreeNode node) {
		// Concatenates node titles depth first, giving a flat string for substring checks on page
		// content.
		String s = node instanceof BaseModel && ((BaseModel) node).title != null ? ((BaseModel) node).title : "";
		for (int i = 0; i < node.getChildCount(); i++)
			s += text(node.getChild(i));
		return s;
	}

	@Test
	public void deckIsParsedIntoCardParagraphAndLinks() throws Exception {
		browser.open("http://portal.example", null, "1"); // the home page as BookmarkScreen names it
		await("游戏门户");
		TreeNode card = browser.panel.currentPage.getActiveRoot().getChild(0);
		assertEquals(201, card.getLevel());
		assertEquals("home", ((ConfigNode) card).key);
		assertEquals(212, card.getChild(0).getLevel());
		WmlDeck deck = browser.panel.currentPage;
		String links = "";
		for (int i = 0; i < deck.sentItems.size(); i++)
			links += ((SelectableRecord) deck.sentItems.elementAt(i)).text + " ";
		assertEquals("news.wml form.wml img.wml timer.wml ", links);
		// Focus starts on the first link: mainRoot is the same object as the first collected link.
		assertEquals("the first link has the focus", deck.sentItems.elementAt(0), deck.mainRoot);
	}

	@Test
	public void firedLinkOpensItsPage() throws Exception {
		browser.open(PORTAL, null, "1");
		await("游戏门户");
		press(Canvas.FIRE);
		await("新闻");
		assertEquals(PORTAL + "news.wml", browser.currentPage().url);
	}

	@Test
	public void backAndForwardReturnToTheEarlierPages() throws Exception {
		browser.open(PORTAL + "img.wml", null, "1");
		await("图片");
		browser.open(PORTAL + "news.wml", null, "1");
		await("新闻");
		assertTrue(browser.back());
		await("图片");
		assertTrue(browser.forward());
		await("新闻");
		// RIGHT moves focus from the first anchor to the next one.
		press(Canvas.RIGHT);
		press(Canvas.FIRE); // the page's own <prev/> anchor
		await("图片");
	}

	@Test
	public void formPostsInputSelectAndFixedFields() throws Exception {
		browser.open(PORTAL + "form.wml", null, "1");
		await("留言");
		press(Canvas.FIRE); // the input asks the host for text
		// The input field has no initial value, so the prompt receives an empty string.
		assertEquals("", inputAsked);
		browser.setInputText("alice");
		press(Canvas.RIGHT);
		press(Canvas.FIRE); // opens the select
		press(Canvas.DOWN);
		press(Canvas.FIRE);
		press(Canvas.RIGHT);
		press(Canvas.FIRE); // the anchor with the post
		await("留言成功");
		String page = text(browser.panel.currentPage.getActiveRoot());
		assertTrue(page, page.indexOf("昵称：alice") >= 0 && page.indexOf("游戏：cards") >= 0
				&& page.indexOf("来源：portal") >= 0);
	}

	@Test
	public void tapBelowTheOpenOptionListKeepsAValidOptionAndTheFormPosts() throws Exception {
		browser.open(PORTAL + "form.wml", null, "1");
		await("留言");
		press(Canvas.RIGHT);
		press(Canvas.FIRE); // opens the select
		ContactRecord select = (ContactRecord) browser.panel.currentPage.mainRoot;
		Rect box = select.getData();
		// a tap within the box's width, well below the two options shown under it, as BookmarkScreen passes it on
		browser.panel.onPointerPressed((box.left + box.right) / 2, box.bottom + 6 * (box.bottom - box.top));
		browser.paint(g);
		// groupId is the chosen option's index and must stay within the option count after the
		// tap.
		assertTrue("option " + select.groupId, select.groupId >= 0 && select.groupId < select.getChildCount());
		press(Canvas.RIGHT);
		press(Canvas.FIRE); // the anchor with the post
		await("留言成功");
		String page = text(browser.panel.currentPage.getActiveRoot());
		assertTrue(page, page.indexOf("游戏：chess") >= 0);
	}

	@Test
	public void imageIsDownloadedIntoItsNode() throws Exception {
		browser.open(PORTAL + "img.wml", null, "1");
		await("图片");
		// The page's first image item, expected to be filled once loading finishes.
		ImageNode img = (ImageNode) browser.panel.currentPage.handlerType1.getItem(0);
		assertNotNull(img.image);
		assertEquals(48, img.image.getWidth());
	}

	@Test
	public void cardTimerOpensItsPage() throws Exception {
		browser.open(PORTAL + "timer.wml", null, "1");
		await("请稍候");
		// No key is pressed: the card's timer alone must move on to the news page.
		await("新闻");
	}

	@Test
	public void missingPageGivesTheBrowsersErrorPage() throws Exception {
		browser.open(PORTAL + "nothing.wml", null, "1");
		await("系统繁忙");
		// A failed fetch shows the browser's own error card rather than leaving the previous page
		// up.
		assertTrue(text(browser.panel.currentPage.getActiveRoot()).indexOf("系统繁忙，请稍候再试。") >= 0);
	}
}
