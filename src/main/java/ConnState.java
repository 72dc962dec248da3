/**
 * State record bound to a GameScreen2 owner; slot, offset and kind start at -1, count and mode at
 * 0, and dirty at false.
 */
class ConnState
{
    private final GameScreen2 owner;
    byte kind;
    int slot;
    int offset;
    int count;
    int mode;
    boolean dirty;

    public ConnState(GameScreen2 owner)
    {
        this.owner = owner;
        this.slot = -1;
        this.offset = -1;
        this.count = 0;
        this.mode = 0;
        this.dirty = false;
        this.kind = -1;
    }
}
