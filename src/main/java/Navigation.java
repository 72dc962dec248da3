import javax.microedition.lcdui.Displayable;

/**
 * The IM's actions on the buddy list's selection, as GameController offers them: details (sync),
 * which list a contact is on (getState), the own status (setMode), chat (start), history (pause),
 * removing a friend (stop), the next unread message (skip), adding a number (show), the canvas
 * again (hide), the contact search (play) and logout (finish).
 */
public class Navigation {
    private final GameController2 engine;

    public Navigation(GameController2 engine) {
        this.engine = engine;
    }

    /**
     * start, pause and stop act on this selection, not on any id the caller holds.
     */
    private long selected() {
        return engine.messageLog.getSelectedKey();
    }

    /** Shows the contact's details once they arrive. */
    public void sync(long id) {
        engine.dialogs.showMessage(String.valueOf(id), engine.getCurrentScreen());
    }

    /** The list the contact is on: 0 recent, 1 friends, 2 strangers, 3 blocked; -1 unknown. */
    public int getState(long id) {
        int[] info = engine.connectivity.getInfo(String.valueOf(id));
        // A number with no info reads as -1, which is outside the four lists.
        return info == null ? -1 : info[0];
    }

    /** Changes the own status: 10 online, 30 away, 40 invisible. */
    public void setMode(int status) {
        engine.connectivity.changeStatus(status);
    }

    public void start() {
        engine.fileTransfer.openChat(true, selected());
    }

    public void pause() {
        engine.gameState.open("BuddyList", selected());
    }

    public void stop() {
        engine.connectivity.removeFriend(selected());
    }

    public void skip() {
        // false with id 0 names no contact, so the chat opened is the next unread one.
        engine.fileTransfer.openChat(false, 0L);
    }

    /** Asks to add that number as a friend, with the answer shown over the given screen. */
    public void show(Displayable over, long number) {
        engine.recordScreen.startSearch(over, String.valueOf(number));
    }

    public void hide() {
        engine.setScreen(engine.canvas);
    }

    /** Opens the contact search (number or age, sex and province). */
    public void play(int unused) {
        engine.recordScreen.showSearchForm();
    }

    public void finish() {
        engine.connectivity.reset();
    }
}
