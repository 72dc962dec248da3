/**
 * Callbacks that draw blocks and tiles and set the state, speed and delay of the display.
 */
public interface RenderListener extends Display2 {

    void drawBlock(int leftX, int rightY, int bottomY, int width, int height, int row, short bits);

    void setEnabled(boolean enabled, short x);

    void drawTile(byte leftX, byte rightY, byte bottomY, byte width, byte height, byte row, short bits);

    void setVisible(boolean visible, short id);

    void setHighlight(boolean highlighted, short id);

    void selectIndex(short index);

    void setSpeed(short speed);

    void setDelay(short delay);
}
