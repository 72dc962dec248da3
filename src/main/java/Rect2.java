/**
 * A rectangle kept as its top-left corner and size.
 */
public class Rect2 {
    public int x;
    public int y;
    /**
     * Size, not the far corner: the right edge is x + width.
     */
    public int width;
    public int height;

    public Rect2(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
