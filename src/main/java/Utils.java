/*
 * Static helpers for the client: UTF-8 encoding of a String, a half-open rectangle hit test,
 * case-insensitive string comparison, nearest-neighbour image scaling through RGB arrays,
 * whitespace trimming and a null-aware byte-array comparison. None of them keeps state between
 * calls.
 */
import javax.microedition.lcdui.Image;

public class Utils {
    /**
     * Sizes the buffer at four bytes per char, the longest sequence written, then copies out only
     * the bytes used. A char below 128 takes one byte, below 2048 two, otherwise three: U+00E9
     * (233) becomes 192 + 3 = 0xC3 and 128 + 41 = 0xA9. A null string throws at s.length().
     */
    public static byte[] toUtf8Bytes(String s) {
        int n = s.length();
        byte[] buf = new byte[n << 2];
        int i = 0;
        for (int x = 0; x < n; x++) {
            char y = s.charAt(x);
            if (y < 128)
                buf[i++] = (byte) y;
            else if (y < 2048) {
                buf[i++] = (byte) (192 + ((y >> 6) & 31));
                buf[i++] = (byte) (128 + (y & 63));
            } else if (y < 65536) {
                buf[i++] = (byte) (224 + ((y >> 12) & 15));
                buf[i++] = (byte) (128 + ((y >> 6) & 63));
                buf[i++] = (byte) (128 + (y & 63));
            } else if (y < 2097152) {
                // too big for Java
                buf[i++] = (byte) (240 + ((y >> 18) & 7));
                buf[i++] = (byte) (128 + ((y >> 12) & 63));
                buf[i++] = (byte) (128 + ((y >> 6) & 63));
                buf[i++] = (byte) (128 + (y & 63));
            }
        }
        byte[] bufnew = new byte[i];
        for (int x = 0; x < i; x++)
            bufnew[x] = buf[x];
        return bufnew;
    }

    public static boolean inRect(int px, int py, int x, int y, int w, int h) {
        // Left and top edges count as inside but right and bottom do not, so a rectangle 10 wide
        // at x 0 accepts px 0 to 9.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public static boolean equalsIgnoreCase(String s1, String s2) {
        // Any null gives false, so two nulls are not equal, and strings of different lengths are
        // rejected before any char is compared.
        if (s1 == null || s2 == null || s1.length() != s2.length())
            return false;
        int o1 = 0, o2 = 0;
        int len = s1.length();
        boolean ignoreCase = true;
        char[] v1 = s1.toCharArray(), v2 = s2.toCharArray();

        if (o2 < 0 || o1 < 0 || o1 > (long) s1.length() - len || o2 > (long) s2.length() - len)
            return false;

        while (len-- > 0) {
            char c1 = v1[o1++];
            char c2 = v2[o2++];
            if (c1 == c2)
                continue;
            if (ignoreCase) {
                // If characters don't match but case may be ignored,
                // try converting both characters to uppercase.
                // If the results match, then the comparison scan should
                // continue.
                char u1 = Character.toUpperCase(c1);
                char u2 = Character.toUpperCase(c2);
                if (u1 == u2)
                    continue;
                // One more try - to 'lowercase' and see if the comparison
                // succeed
                if (Character.toLowerCase(u1) == Character.toLowerCase(u2))
                    continue;
            }

            return false;
        }
        return true;
    }

    /**
     * Nearest-neighbour scaling in 16.16 fixed point: each ratio is the source size shifted left
     * 16 and divided by the target size, and sampling starts half a step in. Scaling 100 wide to
     * 50 gives xratio 131072, so source columns 1, 3, 5 and so on are taken.
     */
    public static Image scaleImage(Image image, int width, int height) {

        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        if (imageWidth == width && imageHeight == height) {
            return image;
        }

        Image scaledImage = null;

        try {
            int[] rgbData = new int[imageWidth * imageHeight];
            int[] rgbTemp = new int[width * height];
            int[] rgbTemp2 = new int[imageWidth * height];
            int yratio = (imageHeight << 16) / height;
            int xratio = (imageWidth << 16) / width;

            int xsrc = 0;
            int x2src = 0;
            int ysrc = yratio / 2;
            int y2src = xratio / 2;
            image.getRGB(rgbData, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            for (int x = 0; x < height; x++) {

                // Each output row first copies its chosen source row into rgbTemp2, and the inner
                // loop then samples columns from that copy.
                System.arraycopy(rgbData, (ysrc >> 16) * imageWidth, rgbTemp2, x * imageWidth, imageWidth);
                xsrc = ysrc >> 16;
                y2src = xratio / 2;
                for (int y = 0; y < width; y++) {
                    rgbTemp[x * width + y] = rgbTemp2[x * imageWidth + (y2src >> 16)];
                    x2src = y2src >> 16;
                    y2src += xratio;
                }
                ysrc += yratio;
            }

            // The true flag keeps each pixel's alpha byte.
            scaledImage = Image.createRGBImage(rgbTemp, width, height, true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return scaledImage;
    }

    /**
     * Treats every char up to and including the space character, control characters included, as
     * blank. A string of only such chars trims to empty, and the same instance comes back when
     * nothing is removed.
     */
    public static String trimText(String text) {
        int start = 0, len = text.length(), offset = 0;
        char value[] = text.toCharArray();

        while ((start < len) && (value[offset + start] <= ' ')) {
            start++;
        }
        while ((start < len) && (value[offset + len - 1] <= ' ')) {
            len--;
        }
        return ((start > 0) || (len < text.length())) ? text.substring(start, len) : text;
    }

    public static void logText(String text) {
    }

    /**
     * Two nulls count as equal and one null as unequal, and the loop stops at the first differing
     * byte.
     */
    public static boolean bytesEqual(byte[] b1, byte[] b2) {
        if (b1 == null && b2 == null)
            return true;
        if (b1 == null || b2 == null)
            return false;
        if (b1 == b2)
            return true;
        if (b1.length != b2.length)
            return false;
        boolean result = true;
        for (int i = 0; i < b1.length; i++) {
            if (b1[i] != b2[i]) {
                result = false;
                break;
            }
        }
        return result;
    }
}
