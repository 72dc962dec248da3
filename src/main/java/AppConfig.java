import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The hall network layer (GameScreen3's network): builds hall requests with Protocol, receives
 * HttpCommunicator's replies and hands their bodies to Protocol.parse, and keeps what they carry:
 * the catalogue (GameScreen3.items), the system messages (MessageQueue2) and the game server list
 * that Connection walks through getName, isReady and requestLogout.
 */
public class AppConfig implements ItemMoveListener, CommunicatorApi {

	// 大厅服务地址，取自 JAD 的 Hall-Url；
	public static String serverUrl = Main.midlet.getAppProperty("Hall-Url");

	// 浏览器页面里 @{MGHALLGID} 的替换值，取自 JAD 的 Hall-Gid；
	public static String pageEncoding = Main.midlet.getAppProperty("Hall-Gid");

	// 服务器列表（4123）里的标志字节，随计时包发给游戏服务器；
	public byte cards;

	private GameScreen3 game;
	private Protocol protocol;
	// "host:port;n"，来自 4123；
	private String[] servers;
	private int serverIndex;

	public AppConfig(GameScreen3 game) {
		this.game = game;
		protocol = new Protocol(this);
	}

	public Protocol getProtocol() {
		return protocol;
	}

	// 请求版本表和服务器列表（27）、游戏目录（5）、系统消息（8）；
	public void refresh() {
		RequestSender sender = game.getOverlayView();
		sender.requestDefault();
		sender.requestCode5();
		sender.requestCode8();
	}

	/**
	 * The next game server to try, as "host:port"; Connection asks once per connect attempt.
	 */
	public synchronized String getName() {
		// With no list yet there is no server to name, so the caller gets an empty string.
		if (servers == null || servers.length == 0)
			return "";
		// The modulo keeps the index in range after a full round. With three servers the calls
		// give entries 0, 1, 2; then isReady turns true, and a fourth call gives entry 0 again.
		String s = servers[serverIndex % servers.length];
		serverIndex++;
		int i = s.indexOf(';');
		// Entries are "host:port;n"; the part from ';' on is cut off, and an entry without ';' is
		// used whole.
		return i < 0 ? s : s.substring(0, i);
	}

	// 列表里的服务器都试过了；
	public synchronized boolean isReady() {
		// No list at all counts as every server tried.
		return servers == null || serverIndex >= servers.length;
	}

	// 连接已建立：下次从第一个服务器试起；
	public synchronized void requestLogout() {
		serverIndex = 0;
	}

	public void parseRecord(byte[] record, GameItem item) {
		try {
			// The record's first 8 bytes, big-endian, are the timestamp; a shorter record throws
			// inside the try and leaves it as it was.
			item.timestamp = new DataInputStream(new ByteArrayInputStream(record)).readLong();
		} catch (Exception e) {
		}
	}

	public boolean canSwap(Chat src, Chat des, int movePos) {
		return true;
	}

	public void notifySwap(Chat src, Chat des) {
		byte[] body = des.getBody();
		// A reply without a body is dropped.
		if (body == null)
			return;
		// 图标请求（RequestSender 里 type 52）的回复是图片，其余是大厅协议包；
		if (src.getType() == 52)
			setIcon(src.getId(), body);
		else
			protocol.parse(body);
	}

	public void notifyMove(Chat src, Chat des) {
	}

	private void setIcon(int requestId, byte[] body) {
		Vector categories = game.items;
		for (int i = 0; categories != null && i < categories.size(); i++) {
			Vector items = ((GameCategory) categories.elementAt(i)).gameItems;
			for (int j = 0; items != null && j < items.size(); j++) {
				GameItem item = (GameItem) items.elementAt(j);
				// The reply goes to the item whose iconSize equals the request id. Only the first
				// match is set, and an image that fails to decode leaves the old icon.
				if (item.iconSize == requestId) {
					try {
						item.icon = Image.createImage(body, 0, body.length);
					} catch (Exception e) {
					}
					return;
				}
			}
		}
	}

	// 4101：游戏目录，并为每个分类请求图标；
	public void updateAll(Vector categories) {
		game.items = categories;
		for (int i = 0; i < categories.size(); i++)
			game.getOverlayView().applyImageSizes(((GameCategory) categories.elementAt(i)).gameItems);
	}

	// 4104：系统消息进入队列，GameScreen2 按各自的延时放出；
	public void removeAll(Vector messages) {
		game.getHelper().setQueue(messages);
		game.flag = true;
	}

	// 4123：版本表已由 Protocol 更新；记下服务器列表；
	public synchronized void sendRequest(int category, String method, String mimeType, String producedMime,
			String acceptedMime, String[] data, byte channelId, int requestId) {
		servers = data;
		// A new list restarts the round at its first server.
		serverIndex = 0;
		cards = channelId;
	}

	// 以下回复（4097、4098、4099、4108、4109、4110、4118）客户端没有读者；
	public void setClientInfo(String app, String version, String platformName) {
	}

	public void start() {
	}

	public void enqueueAll(Vector requests) {
	}

	public void shutdown() {
	}

	public void setBaseUrl(String url) {
	}

	public void sendGet(String method, String[] data) {
	}

	public void sendPost(String method, String[] data, String mimeType, String producedMime, String charset,
			String[][] data2) {
	}
}
