/*
 * Shows one item's details in a form and goes back to the earlier screen on Back. showMessage
 * records the requested title and the screen to return to, then asks midlet.connectivity for the
 * details. showDetail, called with the reply, builds the form only when its title matches that
 * request, so a stale or unrequested reply shows nothing. The back command drops the form and
 * restores previousScreen.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

// 详情信息页面；
public class InfoScreen implements CommandListener {
	protected Command backCommand = null;
	private Form form = null;
	private Displayable previousScreen = null;// 返回的上一个界面的引用
	private String pendingTitle = null;// 需要显示的标题

	public GameController2 midlet = null;

	private String imageId = null;
	private String enabledFlag = null;
	private String name = null;
	private String amount = null;
	private String title = null;
	private String time = null;
	private String description = null;

	public InfoScreen(GameController2 midlet) {
		this.midlet = midlet;

		backCommand = new Command(GameController2.resources.backText, Command.BACK,
				2);
	}

	private void showForm() {
		// Replaces the screen saved by showMessage with the current one, and clears pendingTitle
		// so a repeated reply is not shown again.
		previousScreen = midlet.getCurrentScreen();
		pendingTitle = null;

		GameController2.display.setCurrent(form);
	}

	public void showMessage(String message, Displayable displayable) {
		// With a null displayable the request is still sent, but the earlier pendingTitle is kept,
		// so the reply shows only if it matches that title.
		if (displayable != null) {
			pendingTitle = message;
			previousScreen = displayable;
		}

		midlet.connectivity.requestDetail(message);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == backCommand) {
			pendingTitle = "";
			form = null;

			GameController2.display.setCurrent(previousScreen);
		}
	}

	public void showDetail(String title, String id, String time, String enabled,
			String name, String amount, String desc) {
		this.title = title;
		this.imageId = id;
		this.time = time;
		this.enabledFlag = enabled;
		this.name = name;
		this.amount = amount;
		this.description = desc;

		// title must not be null, since equals is called on it below.
		form = new Form(GameController2.resources.detailTitle);
		form.setCommandListener(this);

		// 只显示所请求的标题；
		if (this.title.equals(pendingTitle)) {
			// 图像；
			int i = 0;
			try {
				// A non-numeric id leaves i at 0, so frame index 0 is requested.
				i = Integer.parseInt(this.imageId);
			} catch (Exception e) {

			}

			Image img = Image.createImage(this.midlet.iconSheet.getHeadFrame(i, 10));
			ImageItem item = new ImageItem(null, img,
					ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_AFTER, null);
			form.append(item);

			// 文字介绍；
			name = GameController2.resources.nameLabel + this.name;
			title = GameController2.resources.titleLabel + this.title;
			enabled = "";
			// Only the exact string "1" counts as enabled; enabledFlag must not be null.
			if (this.enabledFlag.equals("1")) {
				enabled = GameController2.resources.enabledText;
			} else {
				enabled = GameController2.resources.disabledText;
			}
			time = GameController2.resources.timeLabel + this.time;
			amount = GameController2.resources.amountLabel + this.amount;
			desc = this.description;

			String content = name + "\n" + title + "\n" + enabled + "\n"
					+ time + "\n" + amount + "\n" + desc;
			form.append(content);

			form.addCommand(backCommand);

			showForm();
		}
	}
}
