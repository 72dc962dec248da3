/**
 * Pairs a short id with an int index and a marked flag.
 */
public class ItemRef {
  public short id = 0;
  public int index = 0;
  public boolean marked = false;

  public ItemRef(short id, int index) {
    this.id = id;
    this.index = index;
  }

  public ItemRef() {}
}
