/**
 * How the browser draws pages; the defaults are the view's own.
 */
public class RenderSettings {
	public int backgroundColor = 0xe0e8eb;
	public int scrollThumbColor = 0x4CB6F2;
	public int scrollTrackColor = 0xCCCCCC;
	/**
	 * Colors are 0xRRGGBB; 0xff is the blue channel alone.
	 */
	public int textColor = 0xff;
	public int focusColor = 0x800000;
	public int highlightBackground = 0xff;
	public int highlightTextColor = 0xffffff;
	public int fontSize = 0;
	public int foregroundColor = 0;
	/**
	 * margin and transcode start at Java's defaults, 0 and false.
	 */
	public int margin;
	public boolean showImages = true;
	public boolean scrollbarVisible = true;
	public boolean loadAllImages = false;
	public boolean transcode;
}
