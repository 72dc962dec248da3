/**
 * Methods used by a controller to display the UI elements of a screen: the IM engine
 * (GameController2) tells the IM's screen (GameController.scene) what the session does.
 *
 */
public interface ScreenController {

    /**
     * shows a text the server sent
     *
     * @param title
     */
    public void openText(String title);

    /**
     * displays the main menu screen
     *
     */
    public void showMainMenu();

    /**
     * Goes back to the previous screen.
     *
     */
    public void goBack();

    /**
     * Used to delegate notices (a refused login) to be displayed wherever is appropriate.
     *
     * @param message the message to be displayed
     */
    public void showNotice(String message);

    /**
     * Show the list of this controller.
     */
    public void showList();

    /**
     * The contact list has answered: the session is online.
     */
    public void showOnline();

    /**
     * Logged in: the list can show.
     */
    public void onSynced();

    /**
     * Logged out, refused or disconnected.
     */
    public void showOffline();

    /**
     * Repaints this screen (on each timer tick of the list).
     */
    public void refresh();

    /**
     * Tells whether this screen is busy with something other than the list.
     */
    public boolean isBusy();

    /**
     * Sets the message text shown on this screen.
     */
    public void showStatus(String message);
}
