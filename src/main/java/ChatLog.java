/*
 * Draws a scrolling text viewport in one of two modes. List mode shows plain lines, with an
 * optional second column placed past the widest first-column item. Chat mode shows word-wrapped
 * entries, each with an icon and a dashed separator, and the selected entry gets a filled box. All
 * drawing lays lines out from a shared running cursor, cursorY, which is shifted by scrollOffset
 * and reset to top at the end of paintOverlay; lines that would not fit the viewport are skipped.
 * paint rebuilds hitRegions each frame for handleTouch and hitIndex to search. Keys and touches
 * change the selection or the scroll through applyAction, and paintOverlay keeps a requested
 * motion going by repainting the current screen. configure must run before any setter, because
 * setItems reads bounds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ChatLog {
  private Font font;
  private int lineHeight = 0;
  protected int lineSpacing;
  public int selectedIndex;
  /**
   * Screen y of the selected chat entry's box, stored by drawInputBox; paintOverlay compares it
   * with the viewport to decide whether to scroll.
   */
  private int selectedTop = 0;
  private int boxHeight = 0;
  /**
   * Motion that paintOverlay continues across repaints: 0 none, -1 up and 1 down by selection in
   * chat mode, 2 paging down in list mode.
   */
  private int scrollDirection = 0;
  public String title = null;
  private String[] items;
  private String[] subItems;
  private int[] itemIds;
  private int[] itemColors;
  private int[] subItemColors;
  private boolean[] selectable;
  private boolean chatMode;
  private boolean centered;
  /**
   * X offset of the second column from bounds[0]: the widest first-column item plus 5 pixels.
   */
  private int subWidth;
  private int textOffset = 0;
  private int[] bounds = null;
  private int textColor;
  // Each entry is {x, y, width, height, action, index}; action -1 is a scrollbar area, -2 an item.
  public Vector hitRegions = new Vector();
  private int width;
  private int height;
  private int x;
  private int top;
  /**
   * Y of the next line in content coordinates; drawing subtracts scrollOffset to get the screen y.
   */
  private int cursorY;
  private int scrollOffset;
  /**
   * Largest cursorY reached, i.e. the bottom of the laid-out content; it sets the scroll limits
   * and the thumb size.
   */
  private int contentBottom;
  private int lastTextWidth;
  private int firstVisible;
  private int lastVisible;
  private int visibleCount;
  private final byte sideGap = 2;
  private final byte topGap = 5;
  private Image chatIcon = null;
  private byte padding = 6;
  private final byte bottomGap = 4;

  public void configure(int[] bounds, int lineSpacing, Font font, int textColor) {
    this.bounds = bounds;
    // Narrows the caller's own array in place to leave room for the scrollbar, which paintOverlay
    // draws at x + width + 2 with width GameScreen2.margin. Calling this again with the same array
    // narrows it again.
    this.bounds[2] -= 4 + GameScreen2.margin;
    this.lineSpacing = lineSpacing;
    this.font = font;
    this.lineHeight = this.font.getHeight();
    // Centers text in lines taller than the font: lineSpacing 20 with font height 14 adds 3 pixels
    // to the table value chosen by font.
    if (this.lineSpacing > this.lineHeight) {
      this.textOffset = GameScreen2.textOffset[this.font.equals(AppUtils2.baseFont) ? 0 : 1] + (this.lineSpacing - this.lineHeight) / 2;
    }
    this.selectedIndex = 0;
    this.centered = false;
    this.textColor = textColor;
    reset();
  }

  public void paint(Graphics graphics) {
    graphics.setFont(this.font);
    this.hitRegions.removeAllElements();
    // advanceLine refills the visible range as lines are laid out, so the previous frame's values
    // are cleared first.
    resetVisibleRange();
    if (this.items != null) {
      if (this.title != null) {
        graphics.setColor(122, 193, 255);
        graphics.drawString(this.title, this.bounds[0] + this.bounds[2] / 2 + 1, this.bounds[1] + 1, 17);
        graphics.setColor(122, 193, 255);
        graphics.drawString(this.title, this.bounds[0] + this.bounds[2] / 2, this.bounds[1], 17);
      }
      graphics.setColor(this.textColor);
      for (int i = 0; i < this.items.length; i++) {
        // The box is drawn before the text so the text lies over it; it also records selectedTop
        // before drawWrappedText moves the cursor.
        if (this.chatMode && i == this.selectedIndex) drawInputBox(graphics, this.items[i]);
        if (this.itemColors != null) graphics.setColor(this.itemColors[i]);
        if (!this.chatMode) {
          // When a second column exists, the first column does not advance, so the sub item drawn
          // below shares its row and does the advancing.
          drawLine(graphics, this.items[i], this.subItems == null);
        } else {
          int startY = this.cursorY - this.scrollOffset;
          if (i == this.selectedIndex) graphics.setColor(4140572);
          else graphics.setColor(14348278);
          drawWrappedText(graphics, this.items[i], this.subItems == null);
          // The entry's height is how far drawWrappedText moved the cursor; only entries whose
          // bottom is above the viewport bottom get a touch region.
          int regionHeight = this.cursorY - this.scrollOffset - startY;
          if (startY + regionHeight < this.bounds[1] + this.bounds[3]) {
            int[] region = {this.bounds[0], startY, this.width, regionHeight, -2, i};
            this.hitRegions.addElement(region);
          }
        }
        if (this.subItems != null) {
          if (this.subItemColors != null) graphics.setColor(this.subItemColors[i]);
          // x moves to the second column for this one line and is then restored, since every draw
          // starts from x.
          setX(this.bounds[0] + this.subWidth);
          drawLine(graphics, this.subItems[i], true);
          setX(this.bounds[0]);
        }
      }
    }
    paintOverlay(graphics);
  }

  public void handleKey(int gameAction, int keyCode) {
    if (this.items == null) return;
    // gameAction 1 and 6 are the MIDP UP and DOWN actions: in list mode they scroll one line; in
    // chat mode they move the selection, but only if a neighbour exists.
    if (gameAction == 1) {
      if (!this.chatMode) {
        applyAction(11);
      } else if (this.selectedIndex > 0) applyAction(1);
    } else if (gameAction == 6) {
      if (!this.chatMode) {
        applyAction(12);
      } else if (this.selectedIndex < this.items.length - 1) applyAction(2);
    } else if (keyCode == 49 && this.firstVisible > 0) {
      if (!this.chatMode) {
        // One page is the height rounded down to whole lines, e.g. height 100 with spacing 16
        // scrolls 96.
        this.scrollOffset -= this.height - this.height % this.lineSpacing;
        if (this.scrollOffset < 0) this.scrollOffset = 0;
      } else {
        this.scrollDirection = -1;
        // -999 matches no key branch, so the recursive call acts only on the game action;
        // scrollDirection lets paintOverlay keep paging.
        handleKey(1, -999);
      }
    } else if (keyCode == 52 && this.lastVisible < this.visibleCount - 1) {
      if (!this.chatMode && this.lastVisible < this.visibleCount - 1) {
        this.scrollOffset += this.height - this.height % this.lineSpacing;
      } else {
        this.scrollDirection = 1;
        handleKey(6, -999);
      }
    } else if (keyCode == 51 && this.firstVisible > 0) {
      this.scrollOffset = 0;
      this.contentBottom = 0;
      this.firstVisible = -1;
      this.lastVisible = -1;
      this.visibleCount = 0;
      this.lastTextWidth = 0;
      this.cursorY = this.top;
      if (this.chatMode) this.selectedIndex = 0;
    } else if (keyCode == 54 && this.lastVisible < this.visibleCount - 1) {
      if (!this.chatMode) {
        this.scrollDirection = 2;
      } else {
        this.scrollDirection = 1;
        handleKey(6, -999);
      }
    }
  }

  public void handleTouch(int x, int y) {
    if (this.hitRegions != null && this.hitRegions.size() != 0 && this.scrollDirection == 0) {
      int action = 0;
      int index = -1;
      // The first region containing the point wins; item regions are added before scrollbar
      // regions.
      for (int i = 0; i < this.hitRegions.size(); i++) {
        int[] region = (int[])this.hitRegions.elementAt(i);
        if (AppUtils2.isInsideRect(x, y, new int[] { region[0], region[1], region[2], region[3] })) {
          action = region[4];
          index = region[5];
          break;
        }
      }
      if (action != 0 && index >= 0) {
        // Scrollbar area 0 lies above the thumb and acts as UP; area 1 lies below it and acts as
        // DOWN.
        if (action == -1) {
          if (this.chatMode) this.scrollDirection = index == 0 ? -1 : 1;
          handleKey(index == 0 ? 1 : 6, -999);
        } else if (this.chatMode && (this.selectable == null || this.selectable[index])) {
          this.selectedIndex = index;
        }
        return;
      }
    }
  }

  /**
   * Returns the entry index only when the point falls on the entry already selected; a scrollbar
   * hit, another entry or no hit gives -1.
   */
  public int hitIndex(int x, int y) {
    if (this.hitRegions == null || this.hitRegions.size() == 0) return -1;
    int action = 0;
    int index = -1;
    for (int i = 0; i < this.hitRegions.size(); i++) {
      int[] region = (int[])this.hitRegions.elementAt(i);
      if (AppUtils2.isInsideRect(x, y, new int[] { region[0], region[1], region[2], region[3] })) {
        action = region[4];
        index = region[5];
        break;
      }
    }
    if (action == 0 || index < 0) return -1;
    if (action == -1 || index != this.selectedIndex) return -1;
    return index;
  }

  public void setTitledText(String title, String text) {
    setItems(title, AppUtils2.wrapText(text, this.bounds[2], this.font), null, null, false);
  }

  public void reset() {
    setItems(null, null, null, null, false);
  }

  public void setItems(String title, String[] items, String[] subItems, int[] itemIds, boolean chatMode) {
    this.title = title;
    this.centered = false;
    this.selectable = null;
    this.itemIds = itemIds;
    this.chatMode = chatMode;
    if (this.chatMode) this.chatIcon = AppUtils2.loadImage("chat");
    this.items = items;
    this.subItems = subItems;
    // computeSubWidth measures items, so a non-null subItems requires non-null items.
    if (subItems != null) computeSubWidth();
    else this.subWidth = 0;
    this.selectedIndex = 0;
    this.selectedTop = 0;
    this.scrollDirection = 0;
    // The title takes one lineSpacing off the top of bounds; bounds itself is unchanged, so
    // repeated calls do not shift the viewport further.
    setBounds(this.bounds[0], this.bounds[1] + (this.title == null ? 0 : this.lineSpacing), this.bounds[2], this.bounds[3] - (this.title == null ? 0 : this.lineSpacing));
  }

  public void setItemsWithColors(String title, String[] items, String[] subItems, int[] itemColors, int[] subItemColors, boolean chatMode) {
    this.title = title;
    this.centered = false;
    this.selectable = null;
    this.itemColors = itemColors;
    this.subItemColors = subItemColors;
    this.chatMode = chatMode;
    if (this.chatMode) this.chatIcon = AppUtils2.loadImage("chat");
    this.items = items;
    this.subItems = subItems;
    if (subItems != null) computeSubWidth();
    else this.subWidth = 0;
    this.selectedIndex = 0;
    this.selectedTop = 0;
    this.scrollDirection = 0;
    setBounds(this.bounds[0], this.bounds[1] + (this.title == null ? 0 : this.lineSpacing), this.bounds[2], this.bounds[3] - (this.title == null ? 0 : this.lineSpacing));
  }

  public int getSelectedIndex() {
    return this.selectedIndex;
  }

  private void computeSubWidth() {
    this.subWidth = 0;
    for (int i = 0; i < this.items.length; i++) {
      int stringWidth = this.font.stringWidth(this.items[i]);
      if (stringWidth > this.subWidth) this.subWidth = stringWidth;
    }
    // Items 30 and 42 pixels wide give a subWidth of 47.
    this.subWidth += 5;
  }

  public void setBounds(int x, int top, int width, int height) {
    this.scrollOffset = 0;
    this.contentBottom = 0;
    this.firstVisible = -1;
    this.lastVisible = -1;
    this.visibleCount = 0;
    this.lastTextWidth = 0;
    this.width = width;
    this.height = height;
    this.x = x;
    this.top = top;
    this.cursorY = top;
  }

  public void setX(int x) {
    this.x = x;
  }

  public void resetVisibleRange() {
    this.firstVisible = -1;
    this.lastVisible = -1;
    this.visibleCount = 0;
  }

  /**
   * Once the cursor has moved down, firstVisible takes the first line whose top is at or below the
   * viewport top. lastVisible takes the line after which one more line would pass the viewport
   * bottom.
   */
  private void advanceLine() {
    this.cursorY += this.lineSpacing;
    if (this.cursorY > this.contentBottom) this.contentBottom = this.cursorY;
    if (this.cursorY - this.scrollOffset - this.lineSpacing >= this.top && this.firstVisible == -1) this.firstVisible = this.visibleCount;
    if (this.cursorY - this.top + this.lineSpacing >= this.scrollOffset + this.height && this.lastVisible == -1) this.lastVisible = this.visibleCount;
    this.visibleCount++;
  }

  public void paintOverlay(Graphics graphics) {
    int thumbHeight = 0;
    int unused = 0;
    int offset;
    int thumbY;
    // The bar appears only when the content laid out this frame is taller than the viewport.
    if (this.cursorY - this.top > this.height) {
      offset = this.scrollOffset;
      graphics.setColor(76151);
      graphics.fillRect(this.x + this.width + 2, this.top + 5, GameScreen2.margin, this.height - 12);
      graphics.setColor(16776960);
      // Height 100 with a content bottom 300 below top gives a thumb of 92*92/296 = 28.
      if (thumbHeight == 0) thumbHeight = (this.height - 8) * (this.height - 8) / (this.contentBottom - this.top - 4);
      if (this.scrollOffset + this.height > this.contentBottom - this.top + 8) offset = this.contentBottom - this.height - this.top - 4;
      thumbY = offset * (this.height - 8) / (this.contentBottom - this.top + 4) + this.top + 4;
      // Pins the thumb to the track bottom once the content end lies inside the viewport.
      if (this.contentBottom - this.scrollOffset - this.top < this.height) thumbY = this.height + this.top - thumbHeight - 4;
      graphics.fillRect(this.x + this.width + 2 + 1, thumbY, GameScreen2.margin - 2, thumbHeight);
      // The areas above and below the thumb become touch regions 0 and 1, which handleTouch reads.
      if (thumbY > this.top + 1) {
        int[] region = {this.x + this.width + 2, this.top, GameScreen2.margin, thumbY - this.top - 1, -1, 0};
        this.hitRegions.addElement(region);
      }
      if (thumbY + thumbHeight < this.top + this.height - 1) {
        int[] region = {this.x + this.width + 2, thumbY + thumbHeight + 1, GameScreen2.margin, this.top + this.height - thumbY - thumbHeight - 1, -1, 1};
        this.hitRegions.addElement(region);
      }
    }
    if (this.cursorY - this.scrollOffset - this.lineSpacing < this.height) this.lastVisible = this.visibleCount - 1;
    // Layout is cumulative, so the cursor must return to top before the next paint.
    this.cursorY = this.top;
    if (this.scrollDirection == 2) {
      if (this.lastVisible >= this.visibleCount - 1) this.scrollDirection = 0;
      else this.scrollOffset += this.height - this.height % this.lineSpacing;
      Main.displayHolder.canvas.getCommandListener().getScreen().paint(graphics);
      return;
    }
    if (!this.chatMode) return;
    // A selected box running past the bottom is scrolled so its top meets the viewport top; the
    // selectedTop != top test stops this once it already starts there.
    if (this.selectedTop + this.boxHeight > this.top + this.height && this.selectedTop != this.top && this.selectedIndex < this.items.length) {
      applyAction(22);
      this.scrollDirection = 0;
      Main.displayHolder.canvas.getCommandListener().getScreen().paint(graphics);
      return;
    }
    // A box above the viewport scrolls back one page. When paging up, the selection also moves up
    // one screenful less one line, e.g. 4 entries for height 100 and spacing 20, floored at 0.
    if (this.selectedTop - this.top < 0 && this.selectedIndex > 0) {
      applyAction(21);
      if (this.scrollDirection == -1) {
        this.selectedIndex -= this.height / this.lineSpacing - 1;
        if (this.selectedIndex < 0) this.selectedIndex = 0;
      }
      this.scrollDirection = 0;
      Main.displayHolder.canvas.getCommandListener().getScreen().paint(graphics);
      return;
    }
    // Motion stops at either end of the list; otherwise the selection moves one more step and the
    // screen repaints.
    if (this.selectedIndex == 0 || this.selectedIndex == this.items.length - 1) this.scrollDirection = 0;
    if (this.scrollDirection != 0) {
      applyAction(this.scrollDirection == -1 ? 1 : 2);
      Main.displayHolder.canvas.getCommandListener().getScreen().paint(graphics);
    }
  }

  public void drawInputBox(Graphics graphics, String text) {
    int textX = this.x + 2 + this.chatIcon.getWidth();
    textX += 5;
    int stringWidth = graphics.getFont().stringWidth(text);
    // Line count is the ceiling of text width over the room right of textX: 250 over 120 gives 3,
    // so spacing 16 and padding 6 make a box 60 tall.
    this.boxHeight = stringWidth / (this.width - textX);
    if (stringWidth % (this.width - textX) != 0) this.boxHeight++;
    this.boxHeight = this.boxHeight * this.lineSpacing + 2 * this.padding;
    graphics.setColor(14084605);
    graphics.drawRect(this.bounds[0], this.cursorY - this.scrollOffset, this.bounds[2] - 1, this.boxHeight - 1);
    graphics.setColor(11392490);
    graphics.fillRect(this.bounds[0] + 1, this.cursorY - this.scrollOffset + 1, this.bounds[2] - 2, this.boxHeight - 2);
    this.selectedTop = this.cursorY - this.scrollOffset;
  }

  public void drawLine(Graphics graphics, String text, boolean advance) {
    // A line is drawn only if it fits wholly in the viewport, but it is still measured and may
    // still advance.
    if (this.cursorY - this.scrollOffset + this.lineSpacing < this.top + this.height && this.cursorY - this.scrollOffset >= this.top) {
      graphics.drawString(text, this.x + (this.centered ? this.width / 2 : 0), this.cursorY - this.scrollOffset + this.textOffset, this.centered ? 17 : 20);
    }
    this.lastTextWidth = graphics.getFont().stringWidth(text);
    if (advance) advanceLine();
  }

  public void drawWrappedText(Graphics graphics, String text, boolean advance) {
    if (text == null) return;
    boolean isFirst = true;
    int x = this.x;
    int lineStart = 0;
    String segment = null;
    this.cursorY += this.padding;
    x += 2;
    // lineWidth is the x where text starts, right of the icon plus a 5 pixel gap; maxWidth is the
    // room left for each line.
    int lineWidth = x + this.chatIcon.getWidth();
    lineWidth += 5;
    int accum = 0;
    int maxWidth = this.width - lineWidth;
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      int charWidth = this.font.charWidth(ch);
      accum += charWidth;
      // A newline ends the segment; two in a row only move the cursor down one line.
      if (ch == '\n') {
        if (i > lineStart) segment = text.substring(lineStart, i);
        else this.cursorY += this.lineSpacing;
        lineStart = i + 1;
        accum = 0;
      } else if (accum > maxWidth) {
        segment = text.substring(lineStart, i);
        lineStart = i;
        accum = charWidth;
      }
      if (segment != null) {
        if (this.cursorY - this.scrollOffset + this.lineSpacing < this.top + this.height && this.cursorY - this.scrollOffset >= this.top) {
          graphics.drawString(segment, lineWidth, this.cursorY - this.scrollOffset + this.textOffset, 20);
          if (isFirst) {
            graphics.drawImage(this.chatIcon, this.x + 2, this.cursorY - this.scrollOffset, 20);
            isFirst = false;
          }
        }
        this.cursorY += this.lineSpacing;
        segment = null;
      }
    }
    // The remainder and separator are drawn only when the final line is inside the viewport; text
    // ending in a newline leaves no remainder.
    if (lineStart < text.length() && this.cursorY - this.scrollOffset + this.lineSpacing < this.top + this.height && this.cursorY - this.scrollOffset >= this.top) {
      graphics.drawString(text.substring(lineStart, text.length()), lineWidth, this.cursorY - this.scrollOffset + this.textOffset, 20);
      if (isFirst) graphics.drawImage(this.chatIcon, this.x + 2, this.cursorY - this.scrollOffset, 20);
      graphics.setColor(6008026);
      // Dashed separator below the entry
      int lineEnd = this.bounds[2] - 1;
      for (int dashX = this.bounds[0]; dashX < lineEnd; dashX += 5) {
        graphics.drawLine(dashX, this.cursorY - this.scrollOffset + this.lineSpacing + this.padding, dashX + 4 - 1, this.cursorY - this.scrollOffset + this.lineSpacing + this.padding);
      }
    }
    this.lastTextWidth = graphics.getFont().stringWidth(text);
    if (advance) advanceLine();
    this.cursorY += this.padding;
  }

  /**
   * Codes 1 and 2 move the selection with no bounds check, so callers test the list ends first.
   * Codes 11 and 12 scroll one line while content remains in that direction. Code 21 scrolls back
   * one page, floored at 0, and code 22 brings the selected box's top to the viewport top.
   */
  public void applyAction(int action) {
    if (action == 1) this.selectedIndex--;
    else if (action == 2) this.selectedIndex++;
    else if (action == 11 && this.scrollOffset > 0) this.scrollOffset -= this.lineSpacing;
    else if (action == 12 && this.contentBottom - this.scrollOffset - this.top >= this.height) this.scrollOffset += this.lineSpacing;
    else if (action == 21) {
      this.scrollOffset -= this.height;
      if (this.scrollOffset < 0) this.scrollOffset = 0;
    } else if (action == 22) {
      this.scrollOffset += this.selectedTop - this.top;
    }
  }
}
