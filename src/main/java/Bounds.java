/**
 * Holds a rectangle as four public edges plus the ChatPanel given to the constructor. setBounds
 * overwrites all four edges at once, and toArray copies them out as left, top, right, bottom. The
 * one-argument constructor leaves every edge at zero.
 */
public class Bounds {
   public int left;
   public int top;
   public int right;
   public int bottom;
   private final ChatPanel grid;

   public Bounds(ChatPanel grid, int left, int top, int right, int bottom) {
      this.grid = grid;
      this.left = 0;
      this.top = 0;
      this.right = 0;
      this.bottom = 0;
      this.setBounds(left, top, right, bottom);
   }

   public Bounds(ChatPanel grid) {
      this.grid = grid;
      this.left = 0;
      this.top = 0;
      this.right = 0;
      this.bottom = 0;
   }

   public void setBounds(int left, int top, int right, int bottom) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
   }

   public int[] toArray() {
      return new int[]{this.left, this.top, this.right, this.bottom};
   }
}
