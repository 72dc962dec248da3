import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One wrapped chat message of ChatPanel, laid out like TextLayout: header in the first rows drawn
 * in a mode color, text below in the caller's color. Runs are IconLabels; emoji codes in the text
 * are drawn as emoji (marker char 20 + 'A' + index, see ChatPanel.replaceEmojiTokens).
 */
public class TextItem
{
    /**
     * Indexed by colorMode % 3, so any mode picks one of the three.
     */
    private static final int[] headerColors = { 16777215, 16765440, 8045055 };
    private final ChatPanel host;
    private Vector lines;
    private Vector tailLines;

    public int wrapped = 0;
    public int width = 0;
    public int rows = 0;
    public int headerRows = 0;
    public int lineHeight = 0;
    public int colorMode = 0;
    public String text = "";

    public TextItem(ChatPanel host, String header, String text, int width, int maxRows, int colorMode, boolean shrink)
    {
        this(host);
        this.colorMode = colorMode;
        this.text = text;
        this.layout(header, ChatPanel.replaceEmojiTokens(text), width, maxRows, shrink);
    }

    public TextItem(ChatPanel host)
    {
        this.host = host;
        this.lines = new Vector();
        this.tailLines = new Vector();
        // Rows are as high as the font plus 2, but at least one 22 px emoji, as ChatPanel counts
        // its visible rows.
        this.lineHeight = GameScreen2.cjkCharWidth + 2 > 22 ? GameScreen2.cjkCharWidth + 2 : 22;
        // The panel shares this row height; the last item built sets it.
        host.lineHeight = this.lineHeight;
    }

    /**
     * Breaks text into IconLabel runs (x offset in its row, row number). Stops once maxRows rows
     * are used; -1 means no limit.
     */
    private Vector wrapText(String text, Font font, int width, int maxRows)
    {
        Vector result = new Vector();
        int length = text.length();
        StringBuffer buffer = new StringBuffer();
        int segmentX = 0;
        int lineWidth = 0;
        int line = 0;
        int pos = 0;

        while (pos < length)
        {
            char ch = text.charAt(pos);

            // A marker as the last char has no code after it and is drawn as an ordinary char.
            if (ch == 20 && pos + 1 < length)
            {
                // Pending text is flushed first so the runs stay in the order they are drawn.
                if (buffer.length() > 0)
                {
                    result.addElement(new IconLabel(this, buffer.toString(), segmentX, line));
                    buffer = new StringBuffer();
                }

                // An emoji is 22 wide and always fits an empty row, so a narrow width cannot stall
                // the loop.
                if (22 + lineWidth < width || lineWidth == 0)
                {
                    result.addElement(new IconLabel(this, text.charAt(pos + 1), lineWidth, line));
                    lineWidth += 22;
                    segmentX = lineWidth;
                    // Skips both the marker and its code char.
                    pos += 2;
                    continue;
                }
            }
            else if (ch == 10)
            {
                // A newline is consumed here and then ends the row below.
                ++pos;
            }
            else
            {
                int charWidth = font.charWidth(ch);

                // An empty row always takes one char, so each row makes progress even when a char
                // is wider than width.
                if (charWidth + lineWidth < width || lineWidth == 0)
                {
                    buffer.append(ch);
                    lineWidth += charWidth;
                    ++pos;
                    continue;
                }
            }

            // the row is full, or a line break: the char at pos starts the next row
            if (buffer.length() > 0)
            {
                result.addElement(new IconLabel(this, buffer.toString(), segmentX, line));
                buffer = new StringBuffer();
            }

            ++line;
            lineWidth = 0;
            segmentX = 0;

            // An early stop leaves width as it was; layout sets it unless the shrink case applies.
            if (maxRows != -1 && line >= maxRows)
            {
                return result;
            }
        }

        if (buffer.length() > 0)
        {
            result.addElement(new IconLabel(this, buffer.toString(), segmentX, line));
        }

        // The text is wrapped after the header, so the width of the text's last row is the one
        // kept.
        this.width = lineWidth;
        return result;
    }

    private static int rowsOf(Vector labels)
    {
        // Rows in use: the last run's row plus one, since runs are added in row order.
        return labels.size() > 0 ? ((IconLabel)labels.lastElement()).y + 1 : 0;
    }

    private void layout(String header, String text, int width, int maxRows, boolean shrink)
    {
        Font font = AppUtils2.menuFont;
        // The header is never row-limited; the text gets what remains of maxRows.
        this.lines = this.wrapText(header, font, width, -1);
        this.headerRows = rowsOf(this.lines);

        if (maxRows == -1)
        {
            this.tailLines = this.wrapText(text, font, width, -1);
        }
        else if (maxRows - this.headerRows > 0)
        {
            // maxRows 5 with 2 header rows leaves 3 text rows.
            this.tailLines = this.wrapText(text, font, width, maxRows - this.headerRows);
        }
        else
        {
            // No rows remain after the header, so the text is dropped.
            this.tailLines = new Vector();
        }

        int tailRows = rowsOf(this.tailLines);

        // A single text row with no header keeps its own width (the input line's caret); otherwise
        // the item is as wide as the area.
        if (!(shrink && tailRows <= 1 && this.headerRows == 0))
        {
            // Otherwise width keeps the last row's width from wrapText.
            this.width = width;
        }

        this.rows = this.headerRows + tailRows;
    }

    private void drawRows(Vector labels, int x, int y, int firstRow, int lastRow, Graphics g)
    {
        for (int idx = 0; idx < labels.size(); ++idx)
        {
            IconLabel label = (IconLabel)labels.elementAt(idx);

            // Runs are in row order, so the first run past lastRow ends the loop.
            if (label.y > lastRow)
            {
                return;
            }

            if (label.y >= firstRow)
            {
                label.draw(x + label.x, y + (label.y - firstRow) * this.lineHeight, g);
            }
        }
    }

    /**
     * Rows are counted across header and text; the text rows follow the header rows.
     */
    public void draw(int x, int y, int firstRow, int lastRow, int color, Graphics g)
    {
        // When firstRow is past the header, the header is skipped entirely.
        if (firstRow < this.headerRows)
        {
            g.setColor(headerColors[this.colorMode % 3]);
            this.drawRows(this.lines, x, y, firstRow, lastRow, g);
            // The text starts below the drawn header rows: drawing from row 1 with 2 header rows
            // moves y down one row.
            y += (this.headerRows - firstRow) * this.lineHeight;
            firstRow = this.headerRows;
        }

        if (lastRow >= this.headerRows)
        {
            g.setColor(color);
            // Row numbers shifted into the text's own count.
            this.drawRows(this.tailLines, x, y, firstRow - this.headerRows, lastRow - this.headerRows, g);
        }
    }
}
