import javax.microedition.lcdui.Form;

/**
 * The IM's system notices (GameController2.commands): a notice taken from the queue is shown with
 * the answers it allows (type 1 a friend request accepted, 2 a request to add this number, 3
 * added by, 4 a request refused, 6 a server text), and a notice's reply opens the chat with its
 * sender.
 */
public class InputHandler {
    private final GameController2 engine;

    public InputHandler(GameController2 engine) {
        this.engine = engine;
    }

    public void dispatch(int type, String sender, String text) {
        engine.recordScreen.showResult(type, sender, text);
    }

    public void applyTo(Form notice, String sender) {
        // sender must be a decimal number that fits a long, or parseLong throws
        // NumberFormatException.
        engine.fileTransfer.openChat(true, Long.parseLong(sender));
    }

    /** Drops the notices not yet shown. */
    public void reset() {
        engine.connectivity.dismiss();
    }
}
