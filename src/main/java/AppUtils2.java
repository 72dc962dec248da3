/*
 * Static helpers shared by the game screens cover sound playback, digit-sprite and gradient
 * drawing, text wrapping, a bottom-anchored popup menu with one level of submenus, and saving to a
 * single RecordStore. Saving works through logical slot numbers. initialize must run first so that
 * writeIntRecord(20) loads or rebuilds the slot index held in record 1. After that, readRecord and
 * writeRecord map each slot to a real record ID through slotRecordId, which creates the record the
 * first time a slot is used. The menu methods share static state: setMenu lays out and resets the
 * selection, menuPrevious, menuNext and hitTestMenu read it, and drawMenu recomputes the submenu
 * box that hitTestMenu later tests against. All record access is serialized on storeLock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * 通用工具与持久化中心：封装媒体音效、通用 UI 计算、菜单排版、存档读写等静态辅助方法。
 */
public class AppUtils2 {
   /**
    * Both fonts are the default system font; their glyph width and height are cached in
    * baseFontMetrics and menuFontMetrics by initialize.
    */
   public static final Font baseFont = Font.getFont(0, 0, 0);
   public static final Font menuFont = Font.getFont(0, 0, 0);
   /**
    * Assigned outside this class; setMenu and drawMenu use it to anchor the menu to the bottom of
    * the screen, so it must be set before setMenu runs.
    */
   public static int screenHeight;
   public static String labelYes = "是";
   public static String labelNo = "否";
   public static String labelOk = "确定";
   public static String labelSelect = "选择";
   public static String labelSearch = "搜索";
   public static String labelBack = "返回";
   public static String labelExit = "退出";
   public static String labelMenu = "菜单";
   public static String labelCancel = "取消";
   public static String labelHelp = "帮助";
   public static String labelSettings = "设置";
   public static String labelRaiseHand = "举手";
   public static String labelSwapTable = "换桌";
   public static String labelContinue = "继续";
   public static String labelGameCenter = "游戏中心";
   public static String labelSend = "发送";
   public static String labelCloseApp = "关闭应用";
   /**
    * playSound's byte index selects an entry here, and the resource path becomes "/" + name + "."
    * + extension, so an index outside 0..7 throws inside playSound's try block and plays nothing.
    */
   private static final String[] soundNames = new String[]{"du", "msg", "start", "win", "over", "go", "bomb", "fly"};
   /**
    * Index 0 holds the width of a wide CJK glyph and index 1 holds the font height; both are
    * filled by initialize.
    */
   public static int[] baseFontMetrics = new int[2];
   public static int[] menuFontMetrics = new int[2];
   /**
    * Built on the first drawButton call and then reused as they are, so later buttons get the
    * first button's row counts and colours whatever heights and colours they pass.
    */
   public static int[] headerGradient;
   public static int[] footerGradient;
   /**
    * At most one player is kept; each playSound call closes the previous one before creating the
    * next.
    */
   private static Player soundPlayer = null;
   private static String pendingTitle = "";
   private static String pendingMessage = "";
   /**
    * pendingTitle, pendingMessage and pendingKind are single shared values, so each setPending or
    * scheduleTask call overwrites the previous ones.
    */
   private static byte pendingKind;
   /**
    * Parallel arrays: menuEnabled[i] greys out menuItems[i], and submenuItems[i] (null when the
    * row has no submenu) lines up with submenuEnabled[i].
    */
   public static String[] menuItems;
   public static boolean[] menuEnabled;
   public static String[][] submenuItems;
   public static boolean[][] submenuEnabled;
   /**
    * Index of the focused main row. submenuSelected is -1 while no submenu is open; otherwise it
    * is the focused row inside submenuItems[menuSelected].
    */
   private static int menuSelected;
   public static int submenuSelected;
   /**
    * menuX, menuY, menuWidth and menuRowHeight come from setMenu, while submenuX, submenuY and
    * submenuWidth are only recomputed by drawMenu.
    */
   private static int menuX;
   private static int submenuX;
   private static int menuY;
   private static int submenuY;
   private static int menuRowHeight;
   private static int menuWidth;
   private static int submenuWidth;
   /**
    * Highlight gradient with one colour per pixel row of a menu row; it is created once using the
    * first menuRowHeight and reused afterwards.
    */
   private static int[] highlightColors;
   private static RecordStore recordStore = null;
   /**
    * Two bytes per logical slot holding a big-endian record ID, with 0 meaning the slot has no
    * record yet; slot n lives at offsets 2n and 2n+1, and the whole table is itself stored as
    * record 1.
    */
   private static byte[] recordIndex;
   /**
    * Zero-length payload, used both to create a slot's record and to clear it; readRecord reports
    * such a record as null.
    */
   private static final byte[] emptyBytes = new byte[0];
   /**
    * Empty array used only as a monitor, so index updates and record reads and writes from
    * different threads do not interleave.
    */
   private static int[] storeLock = new int[0];

   /**
    * Must run before any slot is read or written, because slotRecordId dereferences recordIndex,
    * which is loaded or rebuilt by writeIntRecord(20).
    */
   public static void initialize() {
      // 确保记录库索引存在，再初始化配置并缓存字体尺寸。
      writeIntRecord(20);
      Config.reset();
      // The width of this wide glyph stands in for the width of any CJK character.
      baseFontMetrics[0] = baseFont.charWidth('国');
      baseFontMetrics[1] = baseFont.getHeight();
      menuFontMetrics[0] = menuFont.charWidth('国');
      menuFontMetrics[1] = menuFont.getHeight();
      System.gc();
   }

   /**
    * An interrupt ends the sleep early and is swallowed, so callers cannot tell a full sleep from
    * a shortened one.
    */
   public static void sleep(int millis) {
      try {
         Thread.sleep((long)millis);
      } catch (InterruptedException e) {}
   }

   /**
    * Returns false when platformRequest throws anything; true only means the request was handed to
    * the platform without an exception.
    */
   public static boolean openUrl(String url) {
      try {
         Main.app.platformRequest(url);
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * The value comes from the clock rather than a generator, so calls made within the same
    * millisecond give the same result. For example, a clock ending in 1234 with bound 10 gives 4,
    * and a bound of 0 throws ArithmeticException.
    */
   public static int randomBelow(int bound) {
      return (int) (System.currentTimeMillis() % (long) bound);
   }

   /**
    * The digits image is a horizontal strip of frameCount equal-width frames, where frame d shows
    * digit d. Each character of the padded text is drawn by clipping to its slot and sliding the
    * strip so that the right frame shows through; for example, value 7 with maxDigits 3 draws
    * "007".
    */
   public static void drawNumber(int value, int maxDigits, int x, int y, byte spacing, Graphics g, Image digits, int frameCount) {
      // 按固定位数补零后逐位绘制数字，复用同一张数字精灵图。
      if (value < 0) {
         return;
      }
      int digitWidth = digits.getWidth() / frameCount;
      int digitHeight = digits.getHeight();

      try {
         int index = 0;
         String text = String.valueOf(value);
         int length = text.length();
         if (length > maxDigits) {
            // 位数多于 maxDigits 时只保留末尾的低位数字。
            text = text.substring(length - maxDigits);
         } else {
            for (index = 0; index < maxDigits - length; index++) {
               // 位数不足 maxDigits 时在前面补 '0'。
               text = new StringBuffer().append("0").append(text).toString();
            }
         }

         for (index = 0; index < text.length(); index++) {
            String digit = text.substring(index, index + 1);
            // Each slot starts at x + index * (digitWidth + spacing), so spacing adds a gap
            // between glyphs.
            g.setClip(x + index * (digitWidth + spacing), y, digitWidth, digitHeight);
            // Shifting the strip left by digit frames puts frame digit at the slot. For example,
            // with index 1, digit 3, width 10 and spacing 2, the slot starts at x+12 and the image
            // is drawn at x-18, so frame 3 begins at x-18+30 = x+12.
            g.drawImage(digits, x + (index - Integer.parseInt(digit)) * digitWidth + index * spacing, y, 0);
         }
      } catch (NumberFormatException e) {
         // 数字解析失败时放弃绘制。
      }

      // The clip is reset to the full 240x320 screen, not to the clip the caller had before.
      g.setClip(0, 0, 240, 320);
   }

   /**
    * Defaults to a strip of 10 frames holding digits 0 through 9.
    */
   public static void drawNumber(int value, int maxDigits, int x, int y, byte spacing, Graphics g, Image digits) {
      drawNumber(value, maxDigits, x, y, spacing, g, digits, 10);
   }

   /**
    * The arc's bounding square is 2*radius on each side, centered on the given point.
    */
   public static void drawCircleOutline(Graphics g, int centerX, int centerY, int radius) {
      g.drawArc(centerX - radius, centerY - radius, radius * 2, radius * 2, 0, 360);
   }

   public static void fillCircle(Graphics g, int centerX, int centerY, int radius) {
      g.fillArc(centerX - radius, centerY - radius, radius * 2, radius * 2, 0, 360);
   }

   /**
    * Draws a rounded box in layers: an outer colour shell, then an inner colour body inset by one
    * pixel, then a vertical gradient split into a header half and a footer half. Corners are
    * rounded by shifting each edge row's start one pixel left and shortening it, so the filled
    * body begins two pixels left of x.
    */
   public static void drawButton(Graphics g, int x, int y, int width, int height, int outerColor, int innerColor, int topFrom, int topTo, int bottomFrom, int bottomTo) {
      // 渐变颜色数组在首次调用时生成，之后的按钮都复用 headerGradient/footerGradient。
      int left = x;
      int top = y;
      g.setColor(outerColor);
      g.drawLine(x, y, x + width - 5, y);
      x--;
      y++;
      g.drawLine(x, y, x + width - 3, y);
      x--;
      y++;
      g.fillRect(x, y, width, height - 4);
      x++;
      y += height - 4;
      g.drawLine(x, y, x + width - 3, y);
      y++;
      x++;
      g.drawLine(x, y, x + width - 5, y);
      g.setColor(innerColor);
      x = left + 1;
      y = top + 1;
      g.drawLine(x, y, x + width - 7, y);
      x--;
      y++;
      g.drawLine(x, y, x + width - 5, y);
      x--;
      y++;
      g.fillRect(x, y, width - 2, height - 6);
      x++;
      y += height - 6;
      g.drawLine(x, y, x + width - 5, y);
      y++;
      x++;
      g.drawLine(x, y, x + width - 7, y);
      x = left;
      y = top + 2;
      // For example, height 25 gives (25-5)/2 = 10 header rows and 25-10-4 = 11 footer rows.
      int headerHeight = (height - 5) / 2;
      // Only the first call uses its own height and the top and bottom colour pairs; after that,
      // these arguments no longer affect the gradient.
      if (headerGradient == null) {
         headerGradient = makeGradient(headerHeight, topFrom, topTo);
         footerGradient = makeGradient(height - headerHeight - 4, bottomFrom, bottomTo);
      }

      int count = headerGradient.length;
      g.setColor(headerGradient[0]);
      // The first header row is inset one pixel on each side to round the top corners of the
      // gradient.
      g.drawLine(x + 1, y, x + width - 6, y++);

      for (int i = 1; i < count; i++) {
         g.setColor(headerGradient[i]);
         g.drawLine(x, y, x + width - 5, y++);
      }

      count = footerGradient.length;

      for (int i = 0; i < count; i++) {
         g.setColor(footerGradient[i]);
         // The last two footer rows are inset by one and two pixels to round the bottom corners.
         if (i < count - 2) {
            g.drawLine(x, y, x + width - 5, y++);
         } else if (i == count - 2) {
            g.drawLine(x + 1, y, x + width - 6, y++);
         } else if (i == count - 1) {
            g.drawLine(x + 2, y, x + width - 7, y++);
         }
      }
   }

   /**
    * The anchor values are sums of the standard Graphics constants: 3 is HCENTER|VCENTER, 6 is
    * LEFT|VCENTER, 17 is HCENTER|TOP, 24 is RIGHT|TOP, 33 is HCENTER|BOTTOM, 36 is LEFT|BOTTOM and
    * 40 is RIGHT|BOTTOM. Any other value is treated as TOP|LEFT.
    */
   public static void drawAnchoredImage(Image image, int x, int y, int srcX, int srcY, int width, int height, int anchor, Graphics g) {
      // 按锚点裁剪出图片中的一块区域绘制，完成后恢复原裁剪区域。
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int drawX = 0;
      int drawY = 0;
      // For example, anchor 3 with x=100, width 20 and srcX 40 clips to columns 90..109 and draws
      // the image at 100-40-10 = 50, so image column 40 lands on screen column 90.
      switch (anchor) {
         case 3:
            drawX = x - srcX - width / 2;
            drawY = y - srcY - height / 2;
            // clipRect intersects with the current clip, so the drawn area never grows beyond what
            // the caller had already allowed.
            g.clipRect(x - width / 2, y - height / 2, width, height);
            break;
         case 6:
            drawX = x - srcX;
            drawY = y - srcY - height / 2;
            g.clipRect(x, y - height / 2, width, height);
            break;
         case 17:
            drawX = x - srcX - width / 2;
            drawY = y - srcY;
            g.clipRect(x - width / 2, y, width, height);
            break;
         case 24:
            drawX = x - srcX - width;
            drawY = y - srcY;
            g.clipRect(x - width, y, width, height);
            break;
         case 33:
            drawX = x - srcX - width / 2;
            drawY = y - srcY - height;
            g.clipRect(x - width / 2, y - height, width, height);
            break;
         case 36:
            drawX = x - srcX;
            drawY = y - srcY - height;
            g.clipRect(x, y - height, width, height);
            break;
         case 40:
            drawX = x - srcX - width;
            drawY = y - srcY - height;
            g.clipRect(x - width, y - height, width, height);
            break;
         default:
            drawX = x - srcX;
            drawY = y - srcY;
            g.clipRect(x, y, width, height);
      }

      // 20 is TOP|LEFT; the offsets computed above already account for the requested anchor.
      g.drawImage(image, drawX, drawY, 20);
      // Restores the caller's clip saved at entry, unlike drawNumber, which resets to the full
      // screen.
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Loads the resource "/" + name + ".png" and returns null on any failure, so callers have to
    * check for null.
    */
   public static Image loadImage(String name) {
      try {
         return Image.createImage(new StringBuffer().append("/").append(name).append(".png").toString());
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * A null array throws NullPointerException at data.length, which is caught, so the method
    * returns null.
    */
   public static Image loadImageBytes(byte[] data) {
      try {
         return Image.createImage(data, 0, data.length);
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Breaks text at each '\n' and wherever the next character would push the line past maxWidth. A
    * printable ASCII character that overflows moves back to the last space or non-ASCII character,
    * so English words stay whole. Null or empty text gives a single empty line.
    */
   public static String[] wrapText(String text, int maxWidth, Font font) {
      if (text != null && text.length() > 0) {
         Vector lines = new Vector();
         int lineWidth = 0;
         int lineStart = 0;
         char[] chars = text.toCharArray();
         char[] line = null;

         for (int i = 0; i < chars.length; i++) {
            // The newline itself is not copied into the line, and a trailing newline adds no empty
            // final line.
            if (chars[i] == '\n') {
               lineWidth = 0;
               line = new char[i - lineStart];
               System.arraycopy(chars, lineStart, line, 0, line.length);
               lines.addElement(line);
               lineStart = i + 1;
            } else {
               int charWidth = font.charWidth(chars[i]);
               // 英文单词放不下时，回退到前一个空白或非 ASCII 字符之后再断行。
               if (lineWidth + charWidth > maxWidth && chars[i] > 32 && chars[i] < 127) {
                  // The search stops after lineStart; if the word has no earlier break point on
                  // this line, i stays put and the word is split at the overflow.
                  for (int j = i - 1; j > lineStart; j--) {
                     if (chars[j] <= 32 || chars[j] >= 127) {
                        i = j + 1;
                        break;
                     }
                  }
               }

               lineWidth += charWidth;
               // The overflowing character starts the next line; i-- makes the loop measure it
               // again against a fresh width.
               if (lineWidth > maxWidth) {
                  lineWidth = 0;
                  line = new char[i - lineStart];
                  System.arraycopy(chars, lineStart, line, 0, line.length);
                  lines.addElement(line);
                  lineStart = i;
                  i--;
               } else if (i == chars.length - 1) {
                  line = new char[i + 1 - lineStart];
                  System.arraycopy(chars, lineStart, line, 0, line.length);
                  lines.addElement(line);
                  break;
               }
            }
         }

         String[] result = new String[lines.size()];

         for (int i = 0; i < result.length; i++) {
            result[i] = new String((char[])lines.elementAt(i));
         }

         return result;
      } else {
         String[] result = new String[1];
         result[0] = "";
         return result;
      }
   }

   /**
    * rect is {x, y, width, height}. The tests are strict, so edge pixels are outside. A negative
    * width or height is accepted through the reversed comparison; for example, x=10 with width -5
    * matches points strictly between 5 and 10.
    */
   public static boolean isInsideRect(int x, int y, int[] rect) {
      return (x > rect[0] && x < rect[0] + rect[2] || x < rect[0] && x > rect[0] + rect[2])
         && (y > rect[1] && y < rect[1] + rect[3] || y < rect[1] && y > rect[1] + rect[3]);
   }

   /**
    * Returns count colours with exact endpoints. Per-step deltas are scaled by 100 so that integer
    * division keeps two decimal places. For example, red from 0 to 100 with count 6 gives a step
    * of 100*100/4 = 2500, producing 0, 25, 50, 75, 100, 100. Because the divisor is count-2, a
    * count of 2 throws ArithmeticException.
    */
   public static int[] makeGradient(int count, int fromColor, int toColor) {
      // 拆分起始/结束颜色的 RGB 分量，按百分比步长预先算出整条渐变。
      int fromRed = fromColor >> 16;
      int fromGreen = fromColor >> 8 & 255;
      int fromBlue = fromColor & 255;
      int toRed = toColor >> 16;
      int toGreen = toColor >> 8 & 255;
      int toBlue = toColor & 255;
      int redStep = (toRed - fromRed) * 100 / (count - 2);
      int greenStep = (toGreen - fromGreen) * 100 / (count - 2);
      int blueStep = (toBlue - fromBlue) * 100 / (count - 2);
      int[] colors = new int[count];
      colors[0] = fromColor;
      colors[colors.length - 1] = toColor;

      for (int i = 1; i < count - 1; i++) {
         // 线性插值得到中间颜色。
         int color = (fromRed + i * redStep / 100 | 0) << 16 | (fromGreen + i * greenStep / 100 | 0) << 8 | fromBlue + i * blueStep / 100;
         colors[i] = color;
      }

      return colors;
   }

   /**
    * The returned y is the input y plus count, which places the next element directly below the
    * bar.
    */
   public static int drawGradientBar(Graphics g, int count, int fromColor, int toColor, int x, int y, int width) {
      // 逐行绘制纵向渐变，返回绘制结束后的 Y 坐标。
      int[] colors = makeGradient(count, fromColor, toColor);
      int right = x + width - 1;

      for (int i = 0; i < colors.length; i++) {
         g.setColor(colors[i]);
         g.drawLine(x, y, right, y);
         y++;
      }

      return y;
   }

   /**
    * Plays one sound at a time. A null extension or a soundLevel below 1 returns before any player
    * is touched; otherwise the old player is released first.
    */
   public static void playSound(byte index, String extension) {
      // 按索引从 soundNames 取音效文件名，按扩展名决定 MIME 类型。
      if (extension == null) {
         return;
      } else if (Config.soundLevel < 1) {
         return;
      } else {
         if (soundPlayer != null) {
            // 0 is Player.CLOSED, so a player that is already closed is not closed again.
            if (soundPlayer.getState() != 0) {
               soundPlayer.close();
            }

            soundPlayer = null;
         }

         try {
            String subtype = null;
            if (extension.equals("mid")) {
               subtype = "midi";
            } else {
               // Any extension other than mid or wav returns without playing, after the old player
               // has already been released.
               if (!extension.equals("wav")) {
                  return;
               }

               subtype = "x-wav";
            }

            soundPlayer = Manager
               .createPlayer(
                  Main.app.canvas.getClass().getResourceAsStream(new StringBuffer().append("/").append(soundNames[index]).append('.').append(extension).toString()),
                  new StringBuffer().append("audio/").append(subtype).toString()
               );
            // Controls are only available once the player is realized, so realize must come before
            // getControl.
            soundPlayer.realize();
            ((VolumeControl)soundPlayer.getControl("VolumeControl")).setLevel(Config.soundLevel * 25);
            soundPlayer.prefetch();
            soundPlayer.start();
         } catch (Exception e) {
            // A half-built player is closed and dropped so the next call starts clean.
            if (soundPlayer != null) {
               soundPlayer.close();
               soundPlayer = null;
            }
         }

         System.gc();
      }
   }

   public static void vibrate(int duration) {
      // Does nothing when vibration is turned off in Config.
      if (!Config.vibrateEnabled) {
         return;
      }

      Main.app.display.vibrate(500);
   }

   public static void enqueueScreen(SidePanel panel) {
      // 插入到第一个类型不为 4 的元素之前；若全部为 4 则追加到末尾。
      if (GameScreen2.popups.size() > 0) {
         // Panels of kind 4 stay at the front of the queue. For example, kinds [4,4,2] receive the
         // new panel at index 2, giving [4,4,new,2].
         for (int i = 0; i < GameScreen2.popups.size(); i++) {
            byte kind = ((SidePanel)GameScreen2.popups.elementAt(i)).kind;
            if (kind != 4) {
               GameScreen2.popups.insertElementAt(panel, i);
               return;
            }

            // Reached only when every panel seen so far is kind 4, so at the last index the new
            // panel goes at the end.
            if (kind == 4 && i == GameScreen2.popups.size() - 1) {
               GameScreen2.popups.addElement(panel);
               return;
            }
         }
      } else {
         GameScreen2.popups.addElement(panel);
      }
   }

   public static void clearQueue() {
      // Tolerates a null queue; an existing Vector is emptied in place, not replaced.
      if (GameScreen2.popups != null && GameScreen2.popups.size() > 0) {
         GameScreen2.popups.removeAllElements();
      }
   }

   /**
    * Accepts only ASCII '0'..'9' bytes. Non-ASCII characters encode to negative bytes, so they
    * fail the test. An empty string returns true, and null throws inside the try, so it returns
    * false.
    */
   public static boolean isDigits(String text) {
      try {
         byte[] bytes = text.getBytes("UTF-8");

         for (int i = 0; i < bytes.length; i++) {
            byte value = new Byte(bytes[i]);
            if (value < 48 || value > 57) {
               return false;
            }
         }

         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * The title and message are stored before scheduling so they are already in place when the
    * kind-4 task is queued.
    */
   public static void setPending(String title, String message) {
      pendingTitle = title;
      pendingMessage = message;
      scheduleTask((byte)4);
   }

   /**
    * A new Timer runs a GcTask with zero delay. pendingKind is a single field, so a second call
    * before the earlier one is handled replaces its kind.
    */
   public static void scheduleTask(byte kind) {
      // 记录待处理类型，交给定时任务异步处理。
      pendingKind = kind;
      new Timer().schedule(new GcTask(), 0L);
      System.gc();
   }

   /**
    * Like wrapText, but the first line is limited to firstWidth and every later line to nextWidth,
    * and words are broken at any character. Null chars or font returns null. Both widths at or
    * below 0 throws IllegalArgumentException, and an empty array gives one empty string.
    */
   public static final String[] wrapChars(char[] chars, Font font, int firstWidth, int nextWidth) {
      if (chars != null && font != null) {
         if (firstWidth <= 0 && nextWidth <= 0) {
            throw new IllegalArgumentException();
         } else {
            Object[] lines = null;
            int lineStart = 0;
            int lineWidth = 0;
            int length = chars.length;

            for (int i = 0; i < length; i++) {
               char ch = chars[i];
               // Width is added before the newline check; this is harmless because a newline
               // resets the width to 0.
               lineWidth += font.charWidth(ch);
               if (ch == '\n') {
                  lines = appendArray(lines, new String(chars, lineStart, i - lineStart));
                  lineStart = i + 1;
                  lineWidth = 0;
                  firstWidth = nextWidth;
               } else if (lineWidth > firstWidth) {
                  lines = appendArray(lines, new String(chars, lineStart, i - lineStart));
                  lineStart = i;
                  lineWidth = font.charWidth(ch);
                  firstWidth = nextWidth;
                  // When the overflow happens on the last character, the else-if below is skipped,
                  // so that character has to be emitted here as its own line.
                  if (i == length - 1) {
                     lines = appendArray(lines, new String(chars, lineStart, length - lineStart));
                  }
               } else if (i == length - 1) {
                  lines = appendArray(lines, new String(chars, lineStart, length - lineStart));
               }
            }

            if (lines == null) {
               lines = appendArray(lines, "");
            }

            String[] result = new String[lines.length];
            System.arraycopy(lines, 0, result, 0, result.length);
            return result;
         }
      } else {
         return null;
      }
   }

   public static final String[] wrapString(String text, Font font, int firstWidth, int nextWidth) {
      return text == null ? null : wrapChars(text.toCharArray(), font, firstWidth, nextWidth);
   }

   public static final String[] wrapString(String text, Font font, int width) {
      return wrapString(text, font, width, width);
   }

   /**
    * Treats a null array as empty and returns a new array one element longer, with the element at
    * the end.
    */
   public static final Object[] appendArray(Object[] array, Object element) {
      Object[] result = null;
      if (array == null) {
         result = new Object[1];
      } else {
         result = new Object[array.length + 1];
         System.arraycopy(array, 0, result, 0, array.length);
      }

      result[result.length - 1] = element;
      return result;
   }

   /**
    * Lays out a new menu and resets focus to row 0 with no submenu open. Passing null items or
    * enabled closes the menu instead.
    */
   public static void setMenu(String[] items, boolean[] enabled, String[][] subItems, boolean[][] subEnabled) {
      if (items != null && enabled != null) {
         menuSelected = 0;
         submenuSelected = -1;
         submenuX = -1;
         menuItems = items;
         menuEnabled = enabled;
         if (subItems != null) {
            // 子菜单数组必须与主菜单一一对应，长度不匹配时直接放弃设置。
            if (subItems.length != menuItems.length || subEnabled.length != menuItems.length) {
               return;
            }

            submenuItems = subItems;
            submenuEnabled = subEnabled;
         } else {
            // 未提供子菜单时置空，绘制与点击逻辑会跳过子菜单区域。
            submenuItems = null;
            submenuEnabled = null;
         }

         int maxTextWidth = 0;
         // A null first item contributes width 0; the loop below calls stringWidth on every later
         // item, so those must not be null.
         if (menuItems[0] != null) {
            maxTextWidth = menuFont.stringWidth(menuItems[0]);
         }

         for (int i = 0; i < menuItems.length - 1; i++) {
            // 扫描所有项目的文本宽度，取最大值作为菜单宽度的依据。
            int textWidth = menuFont.stringWidth(menuItems[i + 1]);
            if (maxTextWidth < textWidth) {
               maxTextWidth = textWidth;
            }
         }

         // 菜单宽度 = 最长文本 + lineSpacing + 7 像素边距。
         menuWidth = 7 + GameScreen2.cjkCharWidth + maxTextWidth;
         // For example, with a cjkCharWidth of 12, rows are 19 pixels high, and 5 items on a
         // 320-pixel screen put menuY at 320-95-4 = 221.
         menuRowHeight = GameScreen2.cjkCharWidth + 7;
         // 菜单贴底显示，起始 Y 由行高和条目数推算，底部留 4 像素。
         menuY = screenHeight - menuRowHeight * menuItems.length - 4;
         menuX = 0;
         if (highlightColors == null) {
            // 首次调用时生成选中行的渐变色，之后复用。
            highlightColors = makeGradient(menuRowHeight, 3318527, 1275335);
         }
      } else {
         // 传入 null 代表关闭菜单：清除弹窗标志并禁用所有菜单项。
         GameScreen2.menuActive = false;
         // The caller's enabled array is modified in place, so every item of the closed menu stays
         // disabled until the caller supplies new flags.
         if (menuEnabled != null) {
            for (int i = 0; i < menuEnabled.length; i++) {
               menuEnabled[i] = false;
            }
         }
      }
   }

   /**
    * Wraps from the first row to the last. While a submenu is open, focus moves only inside it,
    * and a row with a null submenu leaves focus unchanged.
    */
   public static void menuPrevious() {
      if (submenuSelected < 0) {
         // 未展开子菜单时在主菜单内循环移动焦点。
         menuSelected--;
         if (menuSelected < 0) {
            menuSelected = menuItems.length - 1;
         }
      } else if (submenuItems[menuSelected] != null) {
         // 子菜单展开时只在当前子项数组内循环。
         submenuSelected--;
         if (submenuSelected < 0) {
            submenuSelected = submenuItems[menuSelected].length - 1;
         }
      }
   }

   /**
    * Wraps from the last row back to the first, with the same submenu rule as menuPrevious.
    */
   public static void menuNext() {
      if (submenuSelected < 0) {
         // 未展开子菜单时在主菜单内循环移动焦点。
         menuSelected++;
         if (menuSelected > menuItems.length - 1) {
            menuSelected = 0;
         }
      } else if (submenuItems[menuSelected] != null) {
         // 子菜单展开时只在当前子项数组内循环。
         submenuSelected++;
         if (submenuSelected > submenuItems[menuSelected].length - 1) {
            submenuSelected = 0;
         }
      }
   }

   /**
    * Returns a fresh {main, sub} pair, where sub is -1 when no submenu is open; setSelection
    * accepts the same shape.
    */
   public static int[] getSelection() {
      return new int[]{menuSelected, submenuSelected};
   }

   /**
    * Opening always focuses the first submenu row, and closing sets the -1 marker.
    */
   public static void setSubmenuOpen(boolean open) {
      submenuSelected = open ? 0 : -1;
   }

   /**
    * Returns {row, -1} for a main-menu hit, {menuSelected, row} for a submenu hit, and {-1, -1}
    * otherwise. The submenu bounds come from the last drawMenu call, so the menu must have been
    * drawn with the submenu open before hits inside it are found.
    */
   public static int[] hitTestMenu(int px, int py) {
      int[] result = new int[]{-1, -1};
      if (menuItems != null && menuItems.length != 0 && menuItems[0] != null) {
         // The submenu box is tested first so it wins where it overlaps the main menu; any point
         // outside it falls through to the main-menu test.
         if (submenuSelected < 0 || px <= submenuX || px >= submenuX + submenuWidth || py <= submenuY || py >= submenuY + submenuItems[menuSelected].length * menuRowHeight) {
            if (px > menuX && px < menuX + menuWidth && py > menuY && py < screenHeight) {
               for (int row = 0; row < menuItems.length; row++) {
                  // Bounds are strict, so boundary pixels hit no row. For example, with menuY 221
                  // and rows of 19, py 240 is in neither row 0 (221..240) nor row 1 (240..259).
                  if (py > menuY + row * menuRowHeight && py < menuY + row * menuRowHeight + menuRowHeight) {
                     result[0] = row;
                     return result;
                  }
               }
            }

            return result;
         } else {
            for (int row = 0; row < submenuItems[menuSelected].length; row++) {
               if (py > submenuY + row * menuRowHeight && py < submenuY + row * menuRowHeight + menuRowHeight) {
                  result[0] = menuSelected;
                  result[1] = row;
                  return result;
               }
            }

            return result;
         }
      } else {
         return result;
      }
   }

   /**
    * Keeps the current items and only resets focus and the active flag.
    */
   public static void resetMenu() {
      menuSelected = 0;
      submenuSelected = -1;
      GameScreen2.menuActive = false;
   }

   /**
    * No range check is made, so the pair must come from getSelection or match the current menu's
    * sizes.
    */
   public static void setSelection(int[] selection) {
      menuSelected = selection[0];
      submenuSelected = selection[1];
   }

   /**
    * Besides painting, this is where submenuX, submenuY and submenuWidth are computed, which
    * hitTestMenu then relies on.
    */
   public static void drawMenu(Graphics g) {
      // 逐行绘制主菜单与选中高亮，子菜单展开时再绘制子菜单。
      g.setFont(AppUtils2.menuFont);
      g.setColor(1064809);
      // The panel runs from menuY to the bottom of the screen, matching the bottom anchoring used
      // in setMenu.
      g.fillRect(menuX + 1, menuY + 1, menuWidth - 1, screenHeight - menuY - 1);
      g.setColor(664896);
      g.drawRect(menuX, menuY, menuWidth, screenHeight - menuY);
      g.setColor(1925789);
      g.drawRect(menuX + 1, menuY + 1, menuWidth - 2, screenHeight - menuY - 2);

      for (int row = 0; row < menuItems.length; row++) {
         if (row == menuSelected) {
            // One gradient colour is drawn per pixel row, so the highlight height equals the
            // length of highlightColors.
            for (int line = 0; line < highlightColors.length; line++) {
               g.setColor(highlightColors[line]);
               g.drawLine(menuX + 3, menuY + 2 + row * menuRowHeight + line, menuX + menuWidth - 3, menuY + 2 + row * menuRowHeight + line);
            }

            g.setColor(16777215);
         } else {
            g.setColor(8829414);
         }

         // The disabled grey is applied last, so it overrides the white of a selected row.
         if (!menuEnabled[row]) {
            g.setColor(10066329);
         }

         // Text sits 3 pixels below the row top plus the vertical offset kept in
         // GameScreen2.textOffset; 20 anchors it TOP|LEFT.
         g.drawString(menuItems[row], menuX + 4, menuY + 3 + row * menuRowHeight + GameScreen2.textOffset[1], 20);
         // The right-pointing triangle marks rows that have a submenu.
         if (submenuItems != null && submenuItems[row] != null) {
            g.fillTriangle(
               menuX + menuWidth - 8,
               menuY + 2 + row * menuRowHeight + menuRowHeight / 2 - 3,
               menuX + menuWidth - 8,
               menuY + 2 + row * menuRowHeight + menuRowHeight / 2 + 4,
               menuX + menuWidth - 2,
               menuY + 2 + row * menuRowHeight + menuRowHeight / 2
            );
         }
      }

      if (submenuSelected >= 0 && submenuItems != null && submenuItems[menuSelected] != null) {
         // 子菜单与父项对齐，超出屏幕底部时向上移动以保持可见。
         int subHeight = submenuItems[menuSelected].length * menuRowHeight + 4;
         submenuY = menuY + menuSelected * menuRowHeight;
         if (submenuY + subHeight > screenHeight) {
            submenuY = screenHeight - subHeight;
         }

         int maxTextWidth = 0;
         if (submenuItems[menuSelected][0] != null) {
            maxTextWidth = menuFont.stringWidth(submenuItems[menuSelected][0]);
         }

         for (int row = 0; row < submenuItems[menuSelected].length - 1; row++) {
            // 扫描当前子菜单的文本宽度，统一背景宽度。
            int textWidth = menuFont.stringWidth(submenuItems[menuSelected][row + 1]);
            if (maxTextWidth < textWidth) {
               maxTextWidth = textWidth;
            }
         }

         submenuWidth = 8 + maxTextWidth;
         // The submenu starts cjkCharWidth pixels inside the main menu's right edge, so the two
         // boxes overlap.
         submenuX = menuX + menuWidth - GameScreen2.cjkCharWidth;
         // 240 is the screen width, as also used by drawNumber's full-screen clip.
         if (submenuX + submenuWidth > 240) {
            // 子菜单右侧超出屏幕时向左移动。
            submenuX = 240 - submenuWidth;
         }

         g.setColor(1064809);
         g.fillRect(submenuX + 1, submenuY + 1, submenuWidth - 1, subHeight - 1);
         g.setColor(664896);
         g.drawRect(submenuX, submenuY, submenuWidth, subHeight);
         g.setColor(1925789);
         g.drawRect(submenuX + 1, submenuY + 1, submenuWidth - 2, subHeight - 2);

         for (int row = 0; row < submenuItems[menuSelected].length; row++) {
            if (row == submenuSelected) {
               for (int line = 0; line < highlightColors.length; line++) {
                  g.setColor(highlightColors[line]);
                  g.drawLine(submenuX + 2, submenuY + 2 + row * menuRowHeight + line, submenuX + submenuWidth - 2, submenuY + 2 + row * menuRowHeight + line);
               }

               g.setColor(16777215);
            } else {
               g.setColor(8829414);
            }

            // The disabled grey overrides the selected white, as in the main menu.
            if (!submenuEnabled[menuSelected][row]) {
               g.setColor(10066329);
            }

            g.drawString(submenuItems[menuSelected][row], submenuX + 5, submenuY + 3 + row * menuRowHeight + GameScreen2.textOffset[1], 20);
         }
      }
   }

   /**
    * Writes a 4-byte count followed by that many UTF strings. A null or empty array writes a count
    * of 0, which loadNames then ignores, leaving GameScreen2.defaultNames unchanged.
    */
   public static void saveStringArray(String[] values) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         // A null element makes writeUTF throw, and the exception is swallowed, so nothing is
         // stored for that call.
         if (values != null && values.length > 0) {
            out.writeInt(values.length);

            for (int i = 0; i < values.length; i++) {
               out.writeUTF(values[i]);
            }
         } else {
            out.writeInt(0);
         }

         // DataOutputStream does no buffering here, so every written byte is already in the buffer
         // before close.
         byte[] data = bytes.toByteArray();
         out.close();
         bytes.close();
         writeRecord(4, data);
      } catch (Exception e) {
      }
   }

   /**
    * Reads slot 4 as written by saveStringArray. A missing record makes readRecord return null,
    * the stream constructor throws, and the error is swallowed, so GameScreen2.defaultNames stays
    * as it was.
    */
   public static void loadNames() {
      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(readRecord(4));
         DataInputStream in = new DataInputStream(bytes);
         String[] names = null;
         int count = in.readInt();
         if (count > 0) {
            names = new String[count];

            for (int i = 0; i < count; i++) {
               names[i] = in.readUTF();
            }

            GameScreen2.defaultNames = names;
         }

         in.close();
         bytes.close();
      } catch (Exception e) {
      }
   }

   /**
    * Returns null when the slot is empty or cannot be parsed as a UTF string.
    */
   public static String loadString(int slot) {
      String value = null;

      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(readRecord(slot));
         DataInputStream in = new DataInputStream(bytes);
         value = in.readUTF();
         in.close();
         bytes.close();
      } catch (Exception e) {
      }

      return value;
   }

   /**
    * Stores the GameScreen3 position in slots 10 to 15 as shorts and its two strings in slots 18
    * and 19. When saveCurrent is false or a field is unset, the shorts are written as -1.
    * saveString skips null, so the old strings in 18 and 19 remain, but loadGameState still
    * rejects the state because of the -1 shorts.
    */
   public static void saveGameState(boolean saveCurrent) {
      try {
         short selected = -1;
         short row = -1;
         short col = -1;
         short lastRow = -1;
         short lastCol = -1;
         short style = -1;
         String label = null;
         String footer = null;
         if (saveCurrent && GameScreen3.selectedIndex > -1 && GameScreen3.cursorRow > -1 && GameScreen3.cursorCol > -1 && GameScreen3.lastRow > -1 && GameScreen3.label != null && GameScreen3.footer != null) {
            selected = GameScreen3.selectedIndex;
            row = GameScreen3.cursorRow;
            col = GameScreen3.cursorCol;
            lastRow = GameScreen3.lastRow;
            lastCol = GameScreen3.lastCol;
            label = GameScreen3.label;
            footer = GameScreen3.footer;
            style = (short)UiConfig.lastStyle;
         }

         // Slot order: col in 10, selected in 11, row in 12, lastRow in 13, lastCol in 14 and the
         // UI style in 15.
         saveShort(10, col);
         saveShort(11, selected);
         saveShort(12, row);
         saveShort(13, lastRow);
         saveShort(14, lastCol);
         saveShort(15, style);
         saveString(label, 18);
         saveString(footer, 19);
      } catch (Exception e) {
      }
   }

   /**
    * Restores everything only when the index, cursor, lastRow, slot-15 value and both strings are
    * valid; otherwise it resets every field to -1 or null. The value saved from UiConfig.lastStyle
    * is restored into GameScreen3.lastIndex.
    */
   public static void loadGameState() {
      try {
         short selected = loadShort(11);
         short row = loadShort(12);
         short col = loadShort(10);
         short lastRow = loadShort(13);
         short lastCol = loadShort(14);
         short lastIndex = loadShort(15);
         String label = loadString(18);
         String footer = loadString(19);
         // Slots that were never written read back as -1 from loadShort and null from loadString,
         // so a fresh install takes the reset branch.
         if (selected > -1 && row > -1 && col > -1 && lastRow > -1 && lastIndex > -1 && label != null && footer != null) {
            GameScreen3.selectedIndex = selected;
            GameScreen3.cursorRow = row;
            GameScreen3.cursorCol = col;
            GameScreen3.lastRow = lastRow;
            GameScreen3.lastCol = lastCol;
            GameScreen3.lastIndex = lastIndex;
            GameScreen3.label = label;
            GameScreen3.footer = footer;
         } else {
            GameScreen3.selectedIndex = -1;
            GameScreen3.cursorRow = -1;
            GameScreen3.cursorCol = -1;
            GameScreen3.lastRow = -1;
            GameScreen3.lastCol = -1;
            GameScreen3.lastIndex = -1;
            GameScreen3.label = null;
            GameScreen3.footer = null;
         }
      } catch (Exception e) {
      }
   }

   /**
    * Checks only the in-memory fields, so it reflects stored data only after loadGameState has
    * run.
    */
   public static boolean hasSavedState() {
      return GameScreen3.selectedIndex > -1 && GameScreen3.cursorCol > -1 && GameScreen3.cursorRow > -1 && GameScreen3.lastRow > -1 && GameScreen3.lastCol > -1;
   }

   /**
    * Big-endian: for example, -1 is stored as FF FF and 258 as 01 02.
    */
   public static void saveShort(int slot, short value) {
      byte[] data = new byte[2];
      data[0] = (byte)((value & 0xFF00) >> 8);
      data[1] = (byte)(value & 255);
      writeRecord(slot, data);
   }

   public static short loadShort(int slot) {
      byte[] data = readRecord(slot);
      // A missing or non-two-byte record gives -1, which cannot be told apart from a stored -1.
      return data != null && data.length == 2 ? (short)(((data[0] & 255) << 8) + (data[1] & 255)) : -1;
   }

   public static void saveString(String value, int slot) {
      // Null or empty values write nothing, so the slot keeps its previous contents.
      if (value != null && value.length() > 0) {
         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(value);
            byte[] data = bytes.toByteArray();
            out.close();
            bytes.close();
            writeRecord(slot, data);
         } catch (Exception e) {
         }
      }
   }

   public static void saveEntries(int[] ids, byte[][] values) {
      // 二进制格式：条目数(4 字节)，随后每条为 ID(4 字节) + 16 字节数据。
      byte[] data = null;
      if (ids != null) {
         int count = ids.length;
         // Each entry takes 20 bytes. A values[i] shorter than 16 bytes leaves the rest of its
         // field zero; a longer one writes into the next entry's ID or, for the last entry, past
         // the buffer end, which throws ArrayIndexOutOfBoundsException.
         data = new byte[4 + count * 20];
         int offset = 0;
         writeInt(data, offset, count);
         offset += 4;

         for (int i = 0; i < count; i++) {
            writeInt(data, offset, ids[i]);
            offset += 4;
            writeBytes(data, offset, values[i]);
            offset += 16;
         }
      }

      // With null ids, data is null, so the slot is cleared to zero length and loadEntries then
      // returns null.
      writeRecord(1, data);
   }

   /**
    * Returns a Vector holding the int[] of IDs at index 0 and the byte[][] of 16-byte values at
    * index 1, or null when slot 1 is empty.
    */
   public static Vector loadEntries() {
      byte[] data = readRecord(1);
      if (data != null && data.length >= 1) {
         Vector result = new Vector();
         int offset = 0;
         // The count is read big-endian, mirroring writeInt.
         int count = (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
         offset += 4;
         int[] ids = new int[count];
         byte[][] values = new byte[count][];

         for (int i = 0; i < count; i++) {
            ids[i] = (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
            offset += 4;
            values[i] = new byte[16];

            for (int j = 0; j < 16; j++) {
               values[i][j] = data[offset + j];
            }

            offset += 16;
         }

         result.addElement(ids);
         result.addElement(values);
         return result;
      } else {
         return null;
      }
   }

   /**
    * Big-endian: for example, 0x01020304 becomes bytes 01, 02, 03, 04 starting at offset.
    */
   public static void writeInt(byte[] buffer, int offset, int value) {
      buffer[offset] = (byte)((value & 0xFF000000) >> 24);
      buffer[offset + 1] = (byte)((value & 0xFF0000) >> 16);
      buffer[offset + 2] = (byte)((value & 0xFF00) >> 8);
      buffer[offset + 3] = (byte)(value & 255);
   }

   /**
    * Copies all of source without bounds checks, so the caller must size buffer to fit.
    */
   private static void writeBytes(byte[] buffer, int offset, byte[] source) {
      for (int i = 0; i < source.length; i++) {
         buffer[offset + i] = source[i];
      }
   }

   /**
    * Splits the '\n'-separated text in slot 2 into the 12 quick phrases. Consecutive newlines
    * yield no empty phrases, and unused slots stay empty strings. ChatScreen.phrases changes only
    * when the stored text is longer than 12 characters.
    */
   public static void loadLines() {
      String[] lines = new String[]{"", "", "", "", "", "", "", "", "", "", "", ""};
      String text = null;

      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(readRecord(2));
         DataInputStream in = new DataInputStream(bytes);
         text = in.readUTF();
         in.close();
         bytes.close();
      } catch (Exception e) {
      }

      if (text != null && text.length() > lines.length) {
         int count = 0;

         for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
               if (i > 0) {
                  lines[count++] = text.substring(0, i);
               }

               if (i + 1 >= text.length()) {
                  break;
               }

               // The scan restarts on the text after the newline; since the loop increments after
               // i is set to 0, checking resumes at index 1 of the remaining text.
               text = text.substring(i + 1);
               i = 0;
            } else if (i == text.length() - 1) {
               lines[count++] = text;
               break;
            }
         }

         ChatScreen.phrases = lines;
      }
   }

   /**
    * Joins the non-empty phrases with '\n', with none after the last phrase. For example,
    * ["a","","b"] becomes "a\nb". When every phrase is empty, nothing is written and the stored
    * text is kept.
    */
   public static void saveLines() {
      String text = "";

      for (int i = 0; i < ChatScreen.phrases.length; i++) {
         text = new StringBuffer().append(text)
            .append(ChatScreen.phrases[i].length() > 0 ? new StringBuffer().append(ChatScreen.phrases[i]).append(i == ChatScreen.phrases.length - 1 ? "" : "\n").toString() : "")
            .toString();
      }

      if (text.length() > 0) {
         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(text);
            byte[] data = bytes.toByteArray();
            out.close();
            bytes.close();
            writeRecord(2, data);
         } catch (Exception e) {
         }
      }
   }

   /**
    * Slot 3 is also written by saveLabel, and loadCounter yields 0 whenever the stored bytes are
    * not exactly four.
    */
   public static void saveCounter(int value) {
      writeIntRecord(3, value);
   }

   public static int loadCounter() {
      return readInt(3);
   }

   public static void saveLabel(String label) {
      // Uses the platform default encoding, not the UTF framing used elsewhere; null clears the
      // slot.
      writeRecord(3, label == null ? null : label.getBytes());
   }

   /**
    * A null or empty name writes a zero-length record, so loadName then returns null.
    */
   public static void saveName(String name) {
      byte[] data = null;
      if (name != null && name.length() > 0) {
         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            data = bytes.toByteArray();
            out.close();
            bytes.close();
         } catch (Exception e) {
         }
      }

      writeRecord(17, data);
   }

   public static String loadName() {
      String name = null;

      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(readRecord(17));
         DataInputStream in = new DataInputStream(bytes);
         name = in.readUTF();
         in.close();
         bytes.close();
      } catch (Exception e) {
      }

      return name;
   }

   /**
    * Builds today's date as a yyyymmdd integer, with month and day zero-padded, so numeric order
    * matches calendar order; both bounds are inclusive. Calendar fields 1, 2 and 5 are YEAR, the
    * zero-based MONTH (hence the +1) and DAY_OF_MONTH. Bounds that are not numbers return false.
    */
   public static boolean isDateInRange(String startDate, String endDate) {
      boolean inRange = false;

      try {
         int start = Integer.parseInt(startDate);
         int end = Integer.parseInt(endDate);
         Calendar calendar = Calendar.getInstance();
         String year = Integer.toString(calendar.get(1));
         String month = Integer.toString(calendar.get(2) + 1);
         String day = Integer.toString(calendar.get(5));
         if (month.length() == 1) {
            month = new StringBuffer().append("0").append(month).toString();
         }

         if (day.length() == 1) {
            day = new StringBuffer().append("0").append(day).toString();
         }

         int today = Integer.parseInt(new StringBuffer().append(year).append(month).append(day).toString());
         if (today >= start && today <= end) {
            inRange = true;
         }
      } catch (Exception e) {
         inRange = false;
      }

      return inRange;
   }

   /**
    * Stores Protocol's device ID in slot 6 as one UTF string.
    */
   public static void saveAccount() {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeUTF(Protocol.getDeviceId());
         byte[] data = bytes.toByteArray();
         out.close();
         bytes.close();
         writeRecord(6, data);
      } catch (Exception e) {
      }
   }

   /**
    * setDeviceId is only called when slot 6 exists and parses; otherwise Protocol keeps its
    * current ID.
    */
   public static void loadAccount() {
      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(readRecord(6));
         DataInputStream in = new DataInputStream(bytes);
         Protocol.setDeviceId(in.readUTF());
         in.close();
         bytes.close();
      } catch (Exception e) {
      }
   }

   /**
    * Slot 7 holds Protocol's own serialized form, which loadProgress hands back to
    * Protocol.readEntries.
    */
   public static void saveProgress() {
      writeRecord(7, Protocol.serializeEntries());
   }

   public static void loadProgress() {
      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(readRecord(7));
         DataInputStream in = new DataInputStream(bytes);
         Protocol.readEntries(in);
         in.close();
         bytes.close();
      } catch (Exception e) {
      }
   }

   /**
    * Slot 8 holds raw bytes; null clears it, and loadBlob then returns null.
    */
   public static void saveBlob(byte[] data) {
      writeRecord(8, data);
   }

   public static byte[] loadBlob() {
      return readRecord(8);
   }

   /**
    * A null title throws inside writeUTF and is swallowed, so slot 16 keeps its old value.
    */
   public static void saveTitle(String title) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeUTF(title);
         byte[] data = bytes.toByteArray();
         out.close();
         bytes.close();
         writeRecord(16, data);
      } catch (Exception e) {
      }
   }

   public static String loadTitle() {
      String title = null;

      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(readRecord(16));
         DataInputStream in = new DataInputStream(bytes);
         title = in.readUTF();
         in.close();
         bytes.close();
      } catch (Exception e) {
      }

      return title;
   }

   /**
    * Layout of slot 9: player count, that many UTF strings, three UTF strings, pair count, then
    * two UTF strings per pair. Any null string aborts the whole write, leaving the old record.
    */
   public static void saveConfig(String[] players, String roomName, String extra1, String extra2, String[][] pairs) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         if (players != null && players.length > 0) {
            out.writeInt(players.length);

            for (int i = 0; i < players.length; i++) {
               out.writeUTF(players[i]);
            }
         } else {
            out.writeInt(0);
         }

         out.writeUTF(roomName);
         out.writeUTF(extra1);
         out.writeUTF(extra2);
         if (pairs != null && pairs.length > 0) {
            out.writeInt(pairs.length);

            for (int i = 0; i < pairs.length; i++) {
               out.writeUTF(pairs[i][0]);
               out.writeUTF(pairs[i][1]);
            }
         } else {
            out.writeInt(0);
         }

         byte[] data = bytes.toByteArray();
         out.close();
         bytes.close();
         writeRecord(9, data);
      } catch (Exception e) {
      }
   }

   /**
    * GameScreen2 is assigned only after the whole record parses, so a truncated record changes
    * nothing. A stored player count of 0 sets defaultNames to null, unlike loadNames.
    */
   public static void loadConfig() {
      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(readRecord(9));
         DataInputStream in = new DataInputStream(bytes);
         String[] players = null;
         int count = in.readInt();
         if (count > 0) {
            players = new String[count];

            for (int i = 0; i < count; i++) {
               players[i] = in.readUTF();
            }
         }

         String roomName = in.readUTF();
         in.readUTF();
         in.readUTF();
         int pairCount = in.readInt();
         if (pairCount > 0) {
            String[][] pairs = new String[pairCount][2];

            for (int i = 0; i < pairCount; i++) {
               pairs[i][0] = in.readUTF();
               pairs[i][1] = in.readUTF();
            }
         }

         GameScreen2.defaultNames = players;
         GameScreen2.defaultUrl = roomName;
         in.close();
         bytes.close();
      } catch (Exception e) {
      }
   }

   /**
    * Makes sure record 1 holds an index of slotCount*2 bytes. If the store is empty, the index has
    * a different size, or it cannot be read, the whole named store is deleted and recreated, which
    * wipes every saved slot. Changing slotCount therefore erases existing saves. Returns false
    * only if something throws.
    */
   public static boolean writeIntRecord(int slotCount) {
      boolean success = false;

      try {
         boolean rebuild = false;
         rebuild = getRecordStore().getNumRecords() == 0;
         if (!rebuild) {
            try {
               recordIndex = getRecordStore().getRecord(1);
               if (recordIndex.length != slotCount * 2) {
                  if (recordStore != null) {
                     recordStore.closeRecordStore();
                  }

                  recordStore = null;
                  RecordStore.deleteRecordStore("zjz34");
                  rebuild = true;
               }
            } catch (RecordStoreException e) {
               rebuild = true;
               if (recordStore != null) {
                  recordStore.closeRecordStore();
               }

               recordStore = null;
               RecordStore.deleteRecordStore("zjz34");
            }
         }

         if (rebuild) {
            // 记录库为空或索引长度不符时，重新建立空的索引表。
            recordIndex = new byte[slotCount * 2];
            // This is the first record added to a fresh store, so it gets ID 1, which is where
            // slotRecordId writes the index back.
            getRecordStore().addRecord(recordIndex, 0, slotCount);
         }

         success = true;
      } catch (Throwable e) {
         e.printStackTrace();
      }

      return success;
   }

   /**
    * Exactly four bytes are read as a big-endian int; anything else yields -1 for slot 0 and 0 for
    * every other slot.
    */
   public static int readInt(int slot) {
      byte[] data = readRecord(slot);
      return data != null && data.length == 4 ? (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255 : (slot == 0 ? -1 : 0);
   }

   private static byte[] readRecord(int slot) {
      synchronized (storeLock) {
         byte[] data = null;

         try {
            // 把逻辑槽号映射为底层记录 ID，未分配时会新建一条空记录。
            data = getRecordStore().getRecord(slotRecordId(slot));
         } catch (RecordStoreException e) {
         }

         // Zero-length records, which is how writeRecord clears a slot, are reported as null just
         // like missing ones.
         return data != null && data.length != 0 ? data : null;
      }
   }

   private static RecordStore getRecordStore() throws RecordStoreException {
      synchronized (storeLock) {
         if (recordStore != null) {
            return recordStore;
         } else {
            // 第二个参数 true 表示记录库不存在时自动创建，之后复用同一个实例。
            recordStore = RecordStore.openRecordStore("zjz34", true);
            return recordStore;
         }
      }
   }

   /**
    * Requires recordIndex to be loaded by initialize and slot to be below the index's slot count;
    * for example, slot 4 reads index bytes 8 and 9.
    */
   private static int slotRecordId(int slot) throws RecordStoreException {
      synchronized (storeLock) {
         int indexOffset = (slot & 65535) << 1;
         int recordId = (recordIndex[indexOffset] & 0xFF) << 8 | recordIndex[indexOffset + 1] & 0xFF;
         if (recordId == 0) {
            // 映射为 0 表示槽号尚未分配记录：新增一条空记录并把新 ID 写回索引表。
            recordId = getRecordStore().addRecord(emptyBytes, 0, 0);
            recordIndex[indexOffset] = (byte)((recordId & 0xFF00) >> 8);
            recordIndex[indexOffset + 1] = (byte)(recordId & 0xFF);
            // 记录 1 保存整张索引表，每次更新后立即写回。
            getRecordStore().setRecord(1, recordIndex, 0, recordIndex.length);
         }

         return recordId;
      }
   }

   /**
    * Not the same as the one-argument writeIntRecord that builds the index; this overload stores
    * value big-endian in the given slot.
    */
   public static void writeIntRecord(int slot, int value) {
      byte[] data = new byte[]{(byte)((value & -16777216) >> 24), (byte)((value & 16711680) >> 16), (byte)((value & 65280) >> 8), (byte)(value & 255)};
      writeRecord(slot, data);
   }

   /**
    * Store errors, including a full store, are swallowed, so a failed save is silent and the slot
    * keeps its previous bytes.
    */
   private static void writeRecord(int slot, byte[] data) {
      synchronized (storeLock) {
         try {
            if (data == null) {
               // 写空并不删除记录，而是保存一条长度为 0 的数据，读取时视为未初始化。
               getRecordStore().setRecord(slotRecordId(slot), emptyBytes, 0, 0);
            } else {
               getRecordStore().setRecord(slotRecordId(slot), data, 0, data.length);
            }
         } catch (RecordStoreFullException e) {
         } catch (RecordStoreException e) {
         }
      }
   }

   /**
    * Closes the shared store under the same lock that reads and writes use.
    */
   public static void closeRecords() {
      synchronized (storeLock) {
         try {
            recordStore.closeRecordStore();
         } catch (RecordStoreFullException e) {
         } catch (RecordStoreException e) {
         }
      }
   }

   /**
    * Sums the per-character widths in menuFont and returns -1 for null or empty text, so callers
    * can tell that case from a measured width.
    */
   public static int measureText(String text) {
      if (text != null && !text.equals("")) {
         int width = 0;

         for (int i = 0; i < text.length(); i++) {
            try {
               width += menuFont.charWidth(text.charAt(i));
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         return width;
      } else {
         return -1;
      }
   }

   /**
    * Package-level accessors for the values last stored by setPending and scheduleTask.
    */
   static byte getPendingKind() {
      return pendingKind;
   }

   static String getPendingTitle() {
      return pendingTitle;
   }

   static String getPendingMessage() {
      return pendingMessage;
   }
}
