/**
 * Sends one text to a contact for GameController2.requestWithCallback and tells the caller it went
 * out through its status line.
 */
public class SessionClient {

    public void request(String to, String text, NetworkListener callback) {
        // The text is URL-encoded for sending, while the status line gets it plain.
        AppContext.game.sendMessage(to, AppUtils.urlEncode(text));
        // Reported as soon as the text is handed over, not when it is delivered.
        callback.onStatusUpdate(0, text);
    }
}
