import javax.microedition.lcdui.Displayable;

/**
 * Methods used by a controller to display the UI elements of a screen.
 *
 */
public interface ScreenController {

    /**
     * gets the main view for this screen
     *
     * @return the main view for this screen
     */
    public Displayable getDisplayable();

    /**
     * sets the title for this screen
     *
     * @param title
     */
    public void setTitle(String title);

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
     * Used to delegate error messages to be displayed wherever is appropriate.
     *
     * @param message the message to be displayed
     */
    public void showError(String message);

    /**
     * Show the list of this controller.
     */
    public void showList();

    /**
     * Show the form of this controller.
     */
    public void showForm();

    /**
     * Show the input screen of this controller.
     */
    public void showInput();

    /**
     * Show the progress screen of this controller.
     */
    public void showProgress();

    /**
     * Closes this screen.
     */
    public void close();

    /**
     * Tells whether this screen is active.
     */
    public boolean isActive();

    /**
     * Sets the message text shown on this screen.
     */
    public void setMessage(String message);
}
