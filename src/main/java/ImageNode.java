import javax.microedition.lcdui.Image;

/**
 * The img element (level 206). failed means the image could not be had, and the view draws the
 * broken-image icon in its place.
 */
public class ImageNode extends TreeNode {
	public String src;
	public String alt;
	public Image image;
	/**
	 * scaledImage, scaledWidth and scaledHeight describe the same scaled copy.
	 */
	public Image scaledImage;
	public int scaledWidth;
	public int scaledHeight;
	/** id of the download request, matched against the response */
	public int requestId;
	public boolean failed = false;
}
