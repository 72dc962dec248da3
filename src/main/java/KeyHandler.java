import javax.microedition.lcdui.Graphics;

/**
 * A part of the IM screen that paints itself: the buddy list, the chat window and the history
 * viewer. A ScrollBar keeps the one it belongs to.
 */
public interface KeyHandler {
    /**
     * Each part draws itself into the given graphics on repaint.
     */
    public void paint(Graphics g);
}
