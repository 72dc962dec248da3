/*
 * Supplies 16-pixel avatar frames and small icons. The constructor reads /heads.png into a growing
 * buffer, passes the bytes through AppUtils.patchPngPalette and decodes them as the heads sheet;
 * the other images come from AppConfig2. drawHead and getHeadFrame pick the same frame column from
 * avatarId and choose the sheet by status: drawHead draws the frame through a clip, and
 * getHeadFrame crops it into a new Image. drawAligned draws any image region at an anchored point.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class IconSheet {

    private Image iconImage;
    private Image headsSheet;
    public Image statusIcons;
    public Image onlineIcons;
    private Image defaultHead;


    public IconSheet() {
        byte[] in = null;
        byte tmp[] = null;
        try {
            int offset = 0;
            int length = 0;
            InputStream fis = this.getClass().getResourceAsStream("/heads.png");
            do {
                // grow the buffer (doubling it) before each read
                if (in == null) {
                    in = new byte[128];
                } else {
                    // The buffer grows before every read, not only when full, so each read has
                    // free space: sizes go 128, 256, 512, while offset always stays at or below
                    // the old length.
                    tmp = new byte[in.length * 2];
                    System.arraycopy(in, 0, tmp, 0, in.length);
                    in = tmp;
                }

                // read some data
                length = fis.read(in, offset, in.length - offset);
                // read returns -1 at end of stream, which ends the loop and leaves offset
                // unchanged.
                if (length > 0) {
                    offset += length;
                }
            } while (length > 0);

            // create a new array that only contains the data (of the correct size).
            tmp = new byte[offset];
            // For example, when each read fills the buffer, a 300-byte file ends in a 512-byte
            // buffer and is trimmed here to exactly 300 bytes.
            System.arraycopy(in, 0, tmp, 0, offset);

            // at this point, tmp contains png data
            AppUtils.patchPngPalette(tmp);
            headsSheet = Image.createImage(tmp, 0, tmp.length);

        } catch (Exception e) {
            // A failed load leaves headsSheet null. This includes a missing resource, where
            // getResourceAsStream returns null.
            e.printStackTrace();
        }
        // These are assigned whether or not the PNG loaded.
        this.iconImage = AppConfig2.bannerImage;
        this.statusIcons = AppConfig2.cursorImage;
        this.onlineIcons = AppConfig2.arrowImage;
        System.gc();
    }

    public void drawHead(Graphics target, int targetx, int targety, int avatarId, int status) {
        int clipX = target.getClipX();
        int clipY = target.getClipY();
        int clipWidth = target.getClipWidth();
        int clipHeight = target.getClipHeight();

        Image image = null;

        // Three avatar ids share one frame. For example, id 25 gives frame 8, drawn from source x
        // 128. Ids giving a frame outside 0 to 104 fall back to frame 0.
        int frame = (avatarId / 3);
        if (frame < 0 || frame > 104) {
            frame = 0;
        }
        int frameX = frame;
        int frameY = 0;

        // Statuses 0x0A and 0x1E take the banner image; all other statuses take the heads sheet.
        switch (status) {
            case 0x0A: {
                image = this.iconImage;
                break;
            }
            case 0x14: {
                image = this.headsSheet;
                break;
            }
            case 0x1E: {
                image = this.iconImage;
                break;
            }
            case 0x28: {
                image = this.headsSheet;
                break;
            }
            default: {
                image = this.headsSheet;
                break;
            }
        }

        if (image == null) {
            return;
        }

        // The clip confines drawing to one 16 by 16 cell. Anchor 20 is TOP|LEFT, so the sheet's
        // left edge shifts left by the frame number times 16.
        target.setClip(targetx, targety, 16, 16);
        target.translate(targetx, targety);
        target.drawImage(image, -(frameX * 16), -(frameY * 16), 20);
        target.translate(-(targetx), -(targety));
        // The translation is undone before the caller's clip is restored, leaving the Graphics as
        // it came in.
        target.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public Image getHeadFrame(int avatarId, int status) {
        Image image = null;

        int frame = (avatarId / 3);
        if (frame < 0 || frame > 104) {
            frame = 0;
        }
        int sequence = frame;

        switch (status) {
            case 0x0A: {
                image = this.iconImage;
                break;
            }
            case 0x14: {
                image = this.headsSheet;
                break;
            }
            case 0x1E: {
                image = this.iconImage;
                break;
            }
            case 0x28: {
                image = this.headsSheet;
                break;
            }
            default: {
                image = this.headsSheet;
                break;
            }
        }

        // Crops the same cell that drawHead would draw into a new immutable Image.
        return Image.createImage(image, (sequence * 16), 0, 16, 16, Sprite.TRANS_NONE);
    }

    public Image getSmallIcon(int index) {
        if (index >= 0 && index < 5) {
            // Indexes 0 to 4 map to source x 0 to 64 in the splash image; any other index gives
            // null.
            return Image.createImage(AppConfig2.splashImage, index * 16, 0, 16, 16, Sprite.TRANS_NONE);
        } else {
            return null;
        }
    }

    public void drawDefaultHead(boolean active, int x, int y, Graphics g) {
        int iw = 0;
        int ih = 0;

        if (this.defaultHead == null) {
            this.defaultHead = AppConfig2.badgeImage;
        }
        // the image holds two frames side by side; the right one is used when active
        iw = this.defaultHead.getWidth() / 2;
        ih = this.defaultHead.getHeight();

        drawAligned(this.defaultHead,
                x, y,
                (active ? iw : 0),
                0,
                iw, ih,
                Graphics.TOP | Graphics.LEFT,
                g);
    }

    /**
     * available 'anchor' constants "3" -> centre both horizontally and vertically on the destination point.
     * "17" -> centre horizontally, and align the top on the destination point.
     *
     * @param image
     * @param dstx
     * @param dsty
     * @param anchor
     * @param g
     */
    public static void drawAligned(Image image, int dstx, int dsty, int imgx, int imgy, int regionWidth, int regionHeight, int anchor, Graphics g) {
        int x;
        int y;
        int os_x = imgx, os_y = imgy, cl_w = regionWidth, cl_h = regionHeight;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        switch (anchor) {
            // HCENTER|TOP is 17 and VCENTER|HCENTER is 3; any other anchor is drawn as top-left.
            case Graphics.HCENTER | Graphics.TOP: {
                // align horizontally at centre(use dstx), and vertically at the top(use dsty).
                x = dstx - os_x - (cl_w / 2);
                y = dsty - os_y;
                // For example, dstx 100, regionWidth 20 and imgx 40 give an x of 50, so source
                // column 40 lands at 90, the clip's left edge. clipRect also intersects with the
                // caller's clip.
                g.clipRect(dstx - (cl_w / 2), dsty, cl_w, cl_h);
                break;
            }
            case Graphics.VCENTER | Graphics.HCENTER: {
                // align both horizontally and vertically at the centre.
                x = dstx - os_x - (cl_w / 2);
                y = dsty - os_y - (cl_h / 2);
                g.clipRect(dstx - (cl_w / 2), dsty - (cl_h / 2), cl_w, cl_h);
                break;
            }
            default: {
                x = dstx - os_x;
                y = dsty - os_y;
                g.clipRect(dstx, dsty, cl_w, cl_h);
            }
        }
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
