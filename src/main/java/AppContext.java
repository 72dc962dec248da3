/**
 * Where the IM protocol side (RequestQueue, MessageSender, HistoryStore, NetworkState) finds the
 * engine's parts. Connectivity fills it when it is built: it is itself the settings, the session
 * (game), the server list (chatMessage), the contacts and their statuses (canvas), the message
 * queues (popupMessage), the status keeper and the error handler; the texts are its Resources.
 */
public class AppContext {
    /**
     * All fields are static and null until Connectivity fills them, so the IM side must not read
     * them before then.
     */
    public static Connectivity settings;
    public static HttpCommunicator2 httpTransport;
    public static Connectivity game;
    public static Connectivity canvas;
    public static Connectivity chatMessage;
    public static Connectivity popupMessage;
    public static Resources messageCodes;
    public static Connectivity statusTracker;
    public static Connectivity msgBackgrounds;
    public static Connectivity cards;
    public static Connectivity commands;
}
