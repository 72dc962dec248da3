/**
 * Callbacks that vet and report moves and swaps between two Chat items.
 */
public interface ItemMoveListener {
    void notifySwap(Chat src, Chat des);

    boolean canSwap(Chat src, Chat des, int movePos);

    void notifyMove(Chat src, Chat des);
}
