/**
 * Xiangqi's sender (game slot 6): a move, the time settings, the draw, undo and time replies, and
 * the requests, each with the player's seat.
 */
public interface RenderListener extends Display2 {

    void drawBlock(int leftX, int rightY, int bottomY, int width, int height, int row, short bits);

    void setEnabled(boolean enabled, short x);

    void setVisible(int gameMinutes, int gameSeconds, int stepMinutes, int stepSeconds, int byoyomiMinutes, int byoyomiSeconds, short seat);

    void replyUndo(boolean accept, short seat);

    void replyTimeSettings(boolean accept, short seat);

    void selectIndex(short index);

    void setSpeed(short speed);

    void setHighlight(short seat);
}
