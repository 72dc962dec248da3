import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The IM's emoji picker, drawn by its screen (GameController.hud) on the canvas: ChatPanel's 54
 * emoji in a 9 x 6 grid. Opened from the chat window or its text box; fire or the left soft key
 * appends the chosen emoji's code to the chat text, the right soft key closes it, and the screen
 * it was opened from comes back. drawIcon draws the emoji an 0x14 marker in a text stands for.
 */
public class Overlay {
    private static final int CELL = 24;
    private static final int COLUMNS = 9;
    private final GameController2 engine;
    private ChatScreen2 target;
    private boolean visible = false;
    private int selected = 0;

    public Overlay(GameController2 engine) {
        this.engine = engine;
    }

    /**
     * Each opening starts the selection at the first emoji.
     */
    public void open(Displayable returnTo, ChatScreen2 target) {
        this.target = target;
        selected = 0;
        visible = true;
        // hud shows the picker and brings returnTo back when it closes.
        GameController.hud.setDisplayable(returnTo);
        GameController.hud.onFocus();
    }

    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        // Integer division: 54 codes over 9 columns give 6 rows.
        int rows = ChatPanel.emojiCodes.length / COLUMNS;
        // loginState holds the screen width (UiConfig.configure). A width of 240 gives x0 = (240 -
        // 216) / 2 = 12.
        int x0 = (AppConfig2.loginState - COLUMNS * CELL) / 2;
        // lastError holds the body height, so the grid is centred in the body area.
        int y0 = (AppConfig2.lastError - rows * CELL) / 2;
        g.setColor(ColorPalette.dialogBackgroundColors[GameController2.colorIndex]);
        g.fillRect(x0 - 2, y0 - 2, COLUMNS * CELL + 4, rows * CELL + 4);
        g.setColor(ColorPalette.dialogBorderColors[GameController2.colorIndex]);
        g.drawRect(x0 - 2, y0 - 2, COLUMNS * CELL + 3, rows * CELL + 3);
        for (int i = 0; i < ChatPanel.emojiCodes.length; i++) {
            // 'A' (65) plus the mapped index is the same char that follows an 0x14 marker in a
            // text.
            ChatPanel.drawEmoji(65 + ChatPanel.emojiIndexMap[i], x0 + i % COLUMNS * CELL + 1,
                    y0 + i / COLUMNS * CELL + 1, g);
        }
        g.setColor(ColorPalette.highlightColors[GameController2.colorIndex]);
        g.drawRect(x0 + selected % COLUMNS * CELL, y0 + selected / COLUMNS * CELL, CELL - 1, CELL - 1);
    }

    /** A key: the game action (1 up, 6 down, 2 left, 5 right, 8 fire) and the key code. */
    public void handle(int action, int keyCode) {
        if (!visible) {
            return;
        }
        int count = ChatPanel.emojiCodes.length;
        // unsetUserId holds the left soft key's code and unsetGroupId the right one's.
        if (action == 8 || keyCode == AppConfig2.unsetUserId) {
            target.appendText(ChatPanel.emojiCodes[selected]);
            close();
        } else if (keyCode == AppConfig2.unsetGroupId) {
            close();
        } else if (action == 1) {
            // Adding count keeps the index non-negative. Up from the top row wraps to the same
            // column of the bottom row: (3 - 9 + 54) % 54 = 48.
            selected = (selected - COLUMNS + count) % count;
        } else if (action == 6) {
            selected = (selected + COLUMNS) % count;
        } else if (action == 2) {
            // Left and right run across row ends, and left from the first emoji wraps to the last.
            selected = (selected + count - 1) % count;
        } else if (action == 5) {
            selected = (selected + 1) % count;
        }
        // Repaints after every key while the picker is open, including keys it ignores.
        engine.canvas.repaint();
    }

    private void close() {
        visible = false;
        GameController.hud.onHide();
    }

    /** Draws the emoji for the character after an 0x14 marker. */
    public void drawIcon(char code, int x, int y, Graphics g) {
        ChatPanel.drawEmoji(code, x, y, g);
    }
}
