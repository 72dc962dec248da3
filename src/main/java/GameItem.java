/*
 * A plain data holder for one lobby entry, with no behaviour of its own. Its constructors set only
 * id, type, icon, label and, optionally, iconUrl and url; every other field keeps its Java default
 * (null, 0 or false) until a caller sets it.
 */
import javax.microedition.lcdui.Image;

// 大厅里的一项：游戏（type 0）、链接（2）或排行榜（type > 1000 且 type % 1000 == 3）；
public class GameItem {
	// 图标未到时画的图；
	public static Image defaultIcon;
	public int id;
	public int categoryId;
	public int type;
	public Image icon;
	public String label;
	public String iconUrl;
	public String url;
	public String downloadUrl;
	public boolean iconPending;
	// 图标请求的编号（HttpCommunicator.enqueueAll 的返回值）；
	public int iconSize;
	public long timestamp;

	public GameItem() {
	}

	/**
	 * Delegates to the full constructor with null iconUrl and url.
	 */
	public GameItem(int id, int type, Image icon, String label) {
		this(id, type, icon, label, null, null);
	}

	public GameItem(int id, int type, Image icon, String label, String iconUrl, String url) {
		this.id = id;
		this.type = type;
		this.icon = icon;
		this.label = label;
		this.iconUrl = iconUrl;
		this.url = url;
	}
}
