/*
 * Implements Banner through global state. Readiness and level are read straight from Config
 * fields, dismiss clears the score's connected flag, and reset refreshes the game screen. draw
 * paints a fixed 240-pixel-wide header strip.
 */
import javax.microedition.lcdui.Graphics;

public class BannerView implements Banner {

    public boolean isReady() {
        return Config.invisibleLogin;
    }

    public int getLevel() {
        return Config.soundLevel;
    }

    public void dismiss() {
        Main.displayHolder.canvas.getScore().connected = false;
    }

    public void reset() {
        GameScreen3.refreshScreen();
    }

    public void draw(Graphics graphics) {
        int barHeight;
        int w = 0;
        int y = 0;

        graphics.setColor(0x426889);
        // The post-increment happens after the arguments are read, so this line sits at row 0 and
        // the gradient bar starts at row 1.
        graphics.drawLine(w, y, w + 240, y++);
        barHeight = AppUtils2.drawGradientBar(graphics, 12, 0x304860, 0x193042, w, y, 240);
        graphics.setColor(0x31627);
        graphics.fillRect(w, barHeight, 240, 7);

        // Five one-pixel lines at rows 20 through 24, each in its own colour, form the strip's
        // lower edge.
        y = 20;
        graphics.setColor(0x8223b);
        graphics.drawLine(w, y, w + 240, y++);
        graphics.setColor(0x82b49);
        graphics.drawLine(w, y, w + 240, y++);
        graphics.setColor(0xc3458);
        graphics.drawLine(w, y, w + 240, y++);
        graphics.setColor(0xf3c63);
        graphics.drawLine(w, y, w + 240, y++);
        graphics.setColor(0x31625);
        graphics.drawLine(w, y, w + 240, y);
    }
}
