/**
 * The screen that shows the IM chat window: the window asks it to repaint, and to move on by one
 * frame on each timer tick.
 */
public interface MenuHandler {
    public void repaint();

    /**
     * Called once per timer tick to move the screen on by one frame.
     */
    public void tick();
}
