import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * The game platform: which game is played (lastStyle), the link to the game server (one
 * PacketDecoder and Connection, built the first time a sender is asked for) and one sender per
 * game, the user number, and the idle counters that every received frame resets.
 */
public class UiConfig {
	// The game slot 0..6; styleCodes[slot] is that game's hall id.
	public static byte lastStyle = 0;
	/**
	 * Indexed by lastStyle, so slot 2's hall id is 69.
	 */
	public static short[] styleCodes = { 9, 8, 69, 15, 10, 48, 27 };
	// The user number; frames carry it as their session id.
	public static int mode = 0;
	public static int retryCount = 0;
	public static int stage = 0;
	public static int tick = 0;
	public static int pendingState = 0;
	public static boolean cancelled = false;
	public static short level = 0;

	private static PacketDecoder decoder = null;
	private static Connection connection = null;
	private static Display2[] screens = new Display2[7];

	/**
	 * The sender for game style; the first call builds the link with handler as the receiver of
	 * what the server sends.
	 */
	public static Display2 getScreen(PacketSender handler, byte style) {
		// handler is used only on the first call; later calls reuse the decoder and link built
		// then.
		if (connection == null) {
			decoder = new PacketDecoder(handler);
			connection = new Connection(decoder);
		}
		// Senders are built on first use, one per slot. A style outside 0..6 throws on the array
		// index.
		if (screens[style] == null) {
			switch (style) {
			case 0:
				screens[style] = new BigTwoSender(connection);
				break;
			case 1:
				screens[style] = new GomokuSender(connection);
				break;
			case 2:
				screens[style] = new DouDizhuSender(connection);
				break;
			case 3:
				screens[style] = new MahjongSender(connection);
				break;
			case 4:
				screens[style] = new GongZhuSender(connection);
				break;
			case 5:
				screens[style] = new ShengJiSender(connection);
				break;
			// Only slot 6 is left in range.
			default:
				screens[style] = new ChessSender(connection);
				break;
			}
		}
		return screens[style];
	}

	// Data arrived: the idle counters start again.
	public static void reset() {
		// retryCount is left as it is here.
		stage = 0;
		pendingState = 0;
		cancelled = false;
	}

	// Closes the game-server link: at once (true) or after the sender has stopped (false).
	public static void checkNetwork(boolean now) {
		// With no link built yet there is nothing to close.
		if (connection != null) {
			connection.disconnect(now);
		}
	}

	public static void setLevel(short value) {
		level = value;
	}

	// The 16-byte password hash that accounts store and the login sends.
	public static byte[] toBytes(String password) {
		byte[] data = new byte[password.length()];
		for (int i = 0; i < data.length; i++) {
			// Only the low byte of each char is kept, so characters above 255 lose their high
			// byte.
			data[i] = (byte) password.charAt(i);
		}
		return DataCodec.encode(data);
	}

	/**
	 * Screen layout, soft keys, fonts and images for the IM screens, in the order
	 * GameScreen3.initResources passes them.
	 */
	public static void configure(String key, Banner banner, int width, int height, int bodyHeight,
			int leftKey, int rightKey, Font small, Font large, int rowHeight, Image splash,
			Image bannerImage, Image icons, Image logo, Image cursor, Image arrow, Image badge) {
		AppConfig2.currentSession = banner;
		// Overlay reads the width and body height back from loginState and lastError, and the soft
		// keys from unsetUserId and unsetGroupId.
		AppConfig2.loginState = width;
		AppConfig2.sequenceNumber = height;
		AppConfig2.lastError = bodyHeight;
		AppConfig2.unsetUserId = leftKey;
		AppConfig2.unsetGroupId = rightKey;
		AppConfig2.smallFont = small;
		AppConfig2.largeFont = large;
		AppConfig2.retryDelay = rowHeight;
		AppConfig2.splashImage = splash;
		AppConfig2.bannerImage = bannerImage;
		AppConfig2.iconSheet = icons;
		AppConfig2.logoImage = logo;
		AppConfig2.cursorImage = cursor;
		AppConfig2.arrowImage = arrow;
		AppConfig2.badgeImage = badge;
	}
}
