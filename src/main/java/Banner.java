/*
 * Contract for a banner: readiness, level, reset, dismiss and drawing itself.
 */
import javax.microedition.lcdui.Graphics;

public interface Banner {
    boolean isReady();
    void reset();
    void dismiss();
    int getLevel();
    void draw(Graphics graphics);
}
