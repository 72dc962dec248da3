import java.util.TimerTask;

/**
 * The one-shot timer task behind AppUtils2.scheduleTask. It sends the short message of the
 * pending kind, off the event thread, through the platform's messaging application, and tells the
 * screen that asked how it went: 1 the friend recommendation (the two recommend fields), 2 the
 * send prompt at the head of the popup queue (to its url, with its extra text), 3 the "QQY"
 * request for the super player service, 4 the message a system message carries
 * (AppUtils2.setPending).
 */
public class GcTask extends TimerTask {

    public void run() {
        // The kind is read once, so each run sends at most one message.
        byte kind = AppUtils2.getPendingKind();
        if (kind == 1) {
            GameScreen2.showSmsResult(send(GameScreen2.recommendFields[0].getString(), GameScreen2.recommendFields[1].getString()));
        } else if (kind == 2) {
            // Kind 2 needs at least one popup queued; element 0 is the head.
            SidePanel popup = (SidePanel) GameScreen2.popups.elementAt(0);
            GameScreen2.finishMessage(send(popup.url, popup.extra));
        } else if (kind == 3) {
            GameScreen2.showSmsFailure(send("10655500000", "QQY"));
        } else if (kind == 4) {
            GameScreen2.showSmsResult(send(AppUtils2.getPendingTitle(), AppUtils2.getPendingMessage()));
        }
        System.gc();
    }

    private static boolean send(String number, String text) {
        try {
            // The number is trimmed, and the text is URL-encoded because it goes into the query
            // part of the sms URI.
            Main.midlet.platformRequest("sms:" + number.trim() + "?body=" + AppUtils.urlEncode(text));
            return true;
        } catch (Exception e) {
            // Any failure, including the NullPointerException from a null number, is reported as
            // false.
            return false;
        }
    }
}
