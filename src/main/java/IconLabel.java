/*
 * A text fragment or an emoji that draws itself at a point the caller supplies.
 */
import javax.microedition.lcdui.Graphics;

public class IconLabel
{
    /**
     * 0 for text and 1 for emoji, depending on which constructor was used; draw does nothing for
     * any other value.
     */
    public int kind;
    public int x;
    public int y;
    public String text;
    public int iconId;
    private final TextItem chatItem;

    public IconLabel(TextItem chatItem, String s, int i, int j)
    {
        this.chatItem = chatItem;
        kind = -1;
        x = -1;
        y = 0;
        text = "";
        iconId = 0;
        text = s;
        x = i;
        y = j;
        kind = 0;
    }

    public IconLabel(TextItem chatItem, int i, int j, int k)
    {
        this.chatItem = chatItem;
        kind = -1;
        x = -1;
        y = 0;
        text = "";
        iconId = 0;
        iconId = i;
        x = j;
        y = k;
        kind = 1;
    }

    /**
     * Ignores the stored x and y and draws at i, j with anchor 20 (TOP|LEFT); emoji go through
     * ChatPanel.drawEmoji.
     */
    public void draw(int i, int j, Graphics g)
    {
        if(kind == 0)
        {
            g.drawString(text, i, j, 20);
        } else
        if(kind == 1)
        {
            ChatPanel.drawEmoji(iconId, i, j, g);
        }
    }
}
