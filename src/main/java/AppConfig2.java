/*
 * Holds the program's shared global state as static fields: connection endpoints and protocol
 * constants, login and session flags, counters, and cached images and fonts. It also has a helper
 * that loads a PNG resource by name.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class AppConfig2
{

    public static int maxBufferSize = 2000000;
    public static short flags = 0;
    public static short protocolVersion = 48;
    public static int retryCount = 7;
    public static byte protocolType = 1;
    public static byte clientVersion = 113;
    public static long heartbeatPeriod = 500009L;
    public static short serverPort = 1608;
    /**
     * This is a full connection string with a socket scheme, while the backup and fallback entries
     * are plain host:port pairs.
     */
    public static String primaryServerUrl = "socket://203.0.113.1:6666";
    public static String backupServerAddress = "203.0.113.2:6666";
    public static boolean debugMode = false;
    public static boolean offlineMode = false;
    public static String fallbackServerAddress = "10.6.208.181:6666";
    public static boolean loggedIn = false;
    public static Banner currentSession = null;
    public static int loginState = 0;
    public static int sequenceNumber = 0;
    public static int lastError = 0;
    public static int retryDelay = 0;
    public static int unsetUserId = -9999;
    public static int unsetGroupId = -9999;
    public static Image splashImage = null;
    public static Image bannerImage = null;
    public static Image iconSheet = null;
    public static Image logoImage = null;
    public static Image cursorImage = null;
    public static Image arrowImage = null;
    public static Image badgeImage = null;
    public static Font smallFont = null;
    public static Font largeFont = null;

    /**
     * Loads "/" + s + ".png" from the application resources. Any exception, such as a missing
     * file, yields null, so callers must check the result.
     */
    public static Image loadImage(String s)
    {
        Image image;
        try
        {
            image = Image.createImage((new StringBuffer()).append("/").append(s).append(".png").toString());
        }
        catch (Exception exception)
        {
            image = null;
        }
        return image;
    }
}
