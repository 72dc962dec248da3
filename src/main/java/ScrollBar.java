/*
 * Draws a vertical scroll bar four pixels wide whose thumb shows thumbIndex out of thumbCount,
 * coloured from ColorPalette by GameController2.colorIndex. Each draw stores the track and thumb
 * rectangles along with the index and count. When nothing needs scrolling, it marks the track with
 * x and y of -1 and height 0.
 */
import javax.microedition.lcdui.Graphics;

public class ScrollBar {
  public static final int barWidth = 4;
  private KeyHandler listener;
  private final Rect2 trackRect = new Rect2(-1, -1, barWidth, 0);
  private final Rect2 thumbRect = new Rect2(-1, -1, barWidth, barWidth);
  private final Rect2 clipRect = new Rect2(-1, -1, barWidth, barWidth);
  private final Rect2 prevRect = new Rect2(-1, -1, barWidth, 0);
  private final Rect2 boxRect = new Rect2(-1, -1, barWidth, 0);
  private int thumbIndex = -1;
  private int thumbCount = -1;
  private int lastThumbIndex = -1;
  private int lastThumbCount = -1;

  public void drawScrollBar(int thumbIndex, int thumbCount, int x, int y, int height, Graphics graphics) {
    drawScrollBarAt(thumbIndex, thumbCount, -1, x, y, height, graphics);
  }

  public void drawScrollBarAt(int thumbIndex, int thumbCount, int minCount, int x, int y, int height, Graphics graphics) {
    // Draws only for an index in range, more than one position and a count above minCount;
    // drawScrollBar passes -1, so any count of 2 or more draws.
    if (thumbIndex >= 0 && thumbIndex <= thumbCount - 1 && thumbCount != 1 && thumbCount > minCount) {
      this.trackRect.x = x;
      this.trackRect.y = y;
      this.trackRect.height = height;
      this.thumbIndex = thumbIndex;
      this.thumbCount = thumbCount;
      this.prevRect.x = x;
      this.prevRect.y = y;
      this.prevRect.height = height;
      this.boxRect.x = x + 1;
      graphics.setColor(ColorPalette.successColors[GameController2.colorIndex]);
      graphics.fillRect(x, y, barWidth, height);
      // The thumb is height/count tall, at least 8, and moves evenly over the rest: height 100,
      // count 5, index 2 give a 20 pixel thumb at y + 40.
      int thumbHeight = height / thumbCount;
      if (thumbHeight < 8) thumbHeight = 8;
      int thumbY = y + (height - thumbHeight) * thumbIndex / (thumbCount - 1);
      this.boxRect.y = thumbY;
      this.boxRect.height = thumbHeight;
      graphics.setColor(ColorPalette.warningColors[GameController2.colorIndex]);
      graphics.fillRect(this.boxRect.x, this.boxRect.y, this.boxRect.width, this.boxRect.height);
    } else {
      this.trackRect.x = -1;
      this.trackRect.y = -1;
      this.trackRect.height = 0;
      this.thumbIndex = thumbIndex;
      this.thumbCount = thumbCount;
    }
  }

  public void setListener(KeyHandler listener) {
    this.listener = listener;
  }
}
