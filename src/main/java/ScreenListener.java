/**
 * Switches between the IM screens inside the canvas: the buddy list (showMainMenu), the chat
 * window (showSettings) and the message history (showGameOver); refresh repaints the history.
 */
public interface ScreenListener {
    /**
     * Only repaints the history; it switches no screen.
     */
    public void refresh();

    public void showMainMenu();

    public void showSettings();

    public void showGameOver();
}
