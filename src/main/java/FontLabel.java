/*
 * A positioned piece of a text line that draws itself as text in its own font, as an emoji through
 * ChatPanel, or as an image.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class FontLabel
{
    /**
     * Holds the piece's kind rather than a coordinate: 0 for text, 1 for emoji and 2 for image.
     * The constructors set it to 0 or 1.
     */
    public int x;
    public int y;
    public int width;
    public String text;
    public int iconId;
    public Image image;
    public Font font;
    private final TextLayout host;

    public FontLabel(TextLayout host, String s, int i, int j, Font labelFont)
    {
        this.host = host;
        x = -1;
        y = -1;
        width = 0;
        text = "";
        iconId = 0;
        image = null;
        text = s;
        y = i;
        width = j;
        font = labelFont;
        x = 0;
    }

    public FontLabel(TextLayout host, int i, int j, int k)
    {
        this.host = host;
        x = -1;
        y = -1;
        width = 0;
        text = "";
        iconId = 0;
        image = null;
        iconId = i;
        y = j;
        width = k;
        x = 1;
    }

    /**
     * Draws at the given point rather than at the stored y, using anchor 20 (TOP|LEFT). For kind 2
     * it draws nothing while the image is null.
     */
    public void draw(int i, int j, Graphics g)
    {
        if(x == 0)
        {
            g.setFont(font);
            g.drawString(text, i, j, 20);
        } else
        if(x == 2)
        {
            if(image != null)
            {
                g.drawImage(image, i, j, 20);
            }
        } else
        if(x == 1)
        {
            ChatPanel.drawEmoji(iconId, i, j, g);
        }
    }
}
