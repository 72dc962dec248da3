/*
 * Wraps a main text and a tail text into rows of FontLabel pieces that fit a pixel width, then
 * draws any range of those rows. layout runs wrapText once on the main text with no line limit and
 * once on the tail with the rows maxLines leaves, recording each part's row count, the row height
 * and the text width. Rows are numbered across both parts, main text first, and paintRange splits
 * a requested range between the two label lists, colouring the main part by colorMode and the tail
 * by a given colour. setText repeats the layout with the font, width and item size kept from the
 * full constructor.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLayout
{
    /**
     * Labels in creation order, so their y rows never decrease, which drawLines relies on.
     */
    private Vector lines;
    private Vector tailLines;

    public int lineOffset = 0;
    public int textWidth = 0;
    public int lineHeight = 0;
    public int totalLines = 0;
    public int firstPartLines = 0;
    public int secondPartLines = 0;
    public int maxWidth = 0;
    public int extraHeight = 0;
    public int colorMode = 0;
    public Font font;
    /**
     * Set by the last wrapText call: false when a line limit cut the text short.
     */
    public boolean fitsAll = false;
    public String caption = "";
    private int fullWidth = 0;

    public TextLayout(String text, String tailText, Font font, int width, int itemSize, int maxLines, int colorMode, boolean shrinkToFit)
    {


        this.colorMode = colorMode;
        this.lineOffset = 0;
        this.font = font;
        this.layout(text, tailText, font, width, itemSize, maxLines, shrinkToFit);
    }

    /**
     * Creates empty label lists only; font stays null, so setText needs an instance made by the
     * full constructor.
     */
    public TextLayout()
    {

        this.lines = new Vector();
        this.tailLines = new Vector();
    }

    /**
     * Appends labels for text, breaking a row when the next piece would reach width; with a
     * non-empty previous list it continues that list's last row, starting from the summed widths
     * of that row's labels. maxLines of -1 means no limit; otherwise reaching that many rows stops
     * early.
     */
    private Vector wrapText(Vector previous, String text, Font font, int width, int itemSize, int maxLines)
    {
        int length = text.length();
        char[] chars = text.toCharArray();
        int charWidth = 0;
        int pos = 0;
        int itemWidth = 0;
        StringBuffer buffer = new StringBuffer();
        int segmentWidth = 0;
        int lineWidth = 0;
        int line = 0;
        Vector result;

        if (previous != null && previous.size() != 0)
        {
            // continue on the last line of the given labels
            result = previous;
            line = ((FontLabel)previous.lastElement()).y;

            for (int idx = previous.size() - 1; idx >= 0; --idx)
            {
                FontLabel label = (FontLabel)previous.elementAt(idx);

                if (label.y != line)
                {
                    break;
                }

                lineWidth += label.width;
            }
        }
        else
        {
            result = new Vector();
        }

        while (pos < length)
        {
            char ch = chars[pos];

            // char 20 marks an inline item given by the following char
            if (ch == 20)
            {
                if (buffer.length() > 0)
                {
                    result.addElement(new FontLabel(this, buffer.toString(), line, segmentWidth, font));
                    segmentWidth = 0;
                    buffer = new StringBuffer();
                }

                itemWidth = itemSize;

                // The inline item takes itemSize pixels and consumes two chars; if it does not
                // fit, the row breaks and the same item is tried again on the next row.
                if (itemWidth + lineWidth < width)
                {
                    result.addElement(new FontLabel(this, chars[pos + 1], line, itemSize));
                    lineWidth += itemWidth;
                    pos += 2;
                }
                else
                {
                    ++line;
                    lineWidth = 0;

                    if (maxLines != -1 && line >= maxLines)
                    {
                        this.fitsAll = false;
                        return result;
                    }
                }
            }
            else if (ch == 10)
            {
                if (buffer.length() > 0)
                {
                    result.addElement(new FontLabel(this, buffer.toString(), line, segmentWidth, font));
                    segmentWidth = 0;
                    buffer = new StringBuffer();
                }

                ++line;
                lineWidth = 0;
                ++pos;

                if (maxLines != -1 && line >= maxLines)
                {
                    this.fitsAll = false;
                    return result;
                }
            }
            else
            {
                charWidth = font.charWidth(ch);

                // The fit test is strict: with width 100 and 95 already used, a 5-pixel char does
                // not fit and starts a new row.
                if (charWidth + lineWidth < width)
                {
                    buffer.append(ch);
                    lineWidth += charWidth;
                    segmentWidth += charWidth;
                    ++pos;
                }
                else
                {
                    // The pending text becomes a label and the char stays unconsumed, so it is
                    // measured again at the start of the next row.
                    result.addElement(new FontLabel(this, buffer.toString(), line, segmentWidth, font));
                    ++line;
                    lineWidth = 0;
                    segmentWidth = 0;
                    buffer = new StringBuffer();

                    if (maxLines != -1 && line >= maxLines)
                    {
                        this.fitsAll = false;
                        return result;
                    }
                }
            }
        }

        // Text left after the loop forms the last label, and reaching the end marks everything as
        // placed.
        if (buffer.length() != 0)
        {
            result.addElement(new FontLabel(this, buffer.toString(), line, segmentWidth, font));
        }

        this.fitsAll = true;
        return result;
    }

    private void layout(String text, String tailText, Font font, int width, int itemSize, int maxLines, boolean shrinkToFit)
    {
        this.lineHeight = font.getHeight() > itemSize ? font.getHeight() : itemSize;
        // itemSize is kept in maxWidth and the width in fullWidth so setText can repeat the
        // layout.
        this.maxWidth = itemSize;
        this.fullWidth = width;
        this.lines = this.wrapText((Vector)null, text, font, width, itemSize, -1);

        if (this.lines.size() > 0)
        {
            this.firstPartLines = ((FontLabel)this.lines.lastElement()).y + 1;
        }
        else
        {
            this.firstPartLines = 0;
        }

        // The tail gets only the rows the main text leaves: with maxLines 5 and a 3-row main text,
        // at most 2 tail rows; with none left the tail is empty and fitsAll keeps the main text's
        // result.
        if (maxLines == -1)
        {
            this.tailLines = this.wrapText((Vector)null, tailText, font, width, itemSize, -1);
        }
        else if (maxLines - this.firstPartLines > 0)
        {
            this.tailLines = this.wrapText((Vector)null, tailText, font, width, itemSize, maxLines - this.firstPartLines);
        }
        else
        {
            this.tailLines = new Vector();
        }

        if (this.tailLines.size() > 0)
        {
            this.secondPartLines = ((FontLabel)this.tailLines.lastElement()).y + 1;
        }
        else
        {
            this.secondPartLines = 0;
        }

        // With shrinkToFit, no main text and at most one tail row, textWidth is the summed width
        // of the tail labels; otherwise it is the full width.
        if (shrinkToFit && this.secondPartLines <= 1 && this.firstPartLines == 0)
        {
            int sum = 0;

            for (int idx = 0; idx < this.tailLines.size(); ++idx)
            {
                sum += ((FontLabel)this.tailLines.elementAt(idx)).width;
            }

            this.textWidth = sum;
        }
        else
        {
            this.textWidth = width;
        }

        this.totalLines = this.firstPartLines + this.secondPartLines;
    }

    /**
     * Draws labels whose row lies from firstLine to lastLine, the first drawn row at y and each
     * later row lineHeight lower, placing a row's labels left to right from x. Labels before
     * firstLine match neither branch and are skipped, and the first label past lastLine ends the
     * walk. A negative bound draws nothing.
     */
    private void drawLines(Vector labels, int x, int y, int firstLine, int lastLine, Graphics g)
    {
        if (firstLine >= 0 && lastLine >= 0)
        {
            int offsetX = 0;
            int line = firstLine;

            for (int idx = 0; idx < labels.size(); ++idx)
            {
                FontLabel label = (FontLabel)labels.elementAt(idx);

                if (label.y == line)
                {
                    label.draw(x + offsetX, y + (line - firstLine) * this.lineHeight, g);
                    offsetX += label.width;
                }
                else if (label.y >= line)
                {
                    line = label.y;

                    if (line > lastLine)
                    {
                        return;
                    }

                    offsetX = 0;
                    label.draw(x + offsetX, y + (line - firstLine) * this.lineHeight, g);
                    offsetX += label.width;
                }
            }
        }
    }

    /**
     * Uses the tooltip background palette entry as the tail colour.
     */
    public void paint(int x, int y, int firstLine, int lastLine, Graphics g)
    {
        this.paintRange(x, y, firstLine, lastLine, ColorPalette.tooltipBackgroundColors[GameController2.colorIndex], g);
    }

    /**
     * Rows below firstPartLines come from the main text in the colorMode colour (0, 1 or 2 pick a
     * palette entry by GameController2.colorIndex, other values keep the current colour), the rest
     * from the tail in color. For rows 1 to 4 with 3 main rows, main rows 1 and 2 are drawn, then
     * tail rows 0 and 1 starting two row heights lower.
     */
    public void paintRange(int x, int y, int firstLine, int lastLine, int color, Graphics g)
    {
        if (firstLine < this.firstPartLines)
        {
            switch (this.colorMode)
            {
                case 0:
                    g.setColor(ColorPalette.tooltipBackgroundColors[GameController2.colorIndex]);
                    break;

                case 1:
                    g.setColor(ColorPalette.footerColors[GameController2.colorIndex]);
                    break;

                case 2:
                    g.setColor(ColorPalette.headerColors[GameController2.colorIndex]);
            }

            if (lastLine < this.firstPartLines)
            {
                this.drawLines(this.lines, x, y, firstLine, lastLine, g);
            }
            else
            {
                this.drawLines(this.lines, x, y, firstLine, this.firstPartLines - 1, g);
                g.setColor(color);
                this.drawLines(this.tailLines, x, y + (this.firstPartLines - firstLine) * this.lineHeight, 0, lastLine - this.firstPartLines, g);
            }
        }
        else
        {
            g.setColor(color);
            this.drawLines(this.tailLines, x, y, firstLine - this.firstPartLines, lastLine - this.firstPartLines, g);
        }
    }

    /**
     * Repeats layout with no line limit and no shrinking, keeping font, width and item size;
     * lineHeight, textWidth and the row counts are recomputed.
     */
    public void setText(String text, String tailText)
    {
        this.layout(text, tailText, this.font, this.fullWidth, this.maxWidth, -1, false);
    }
}
