/**
 * Callbacks for item, index and status changes, extending Display2.
 */
public interface Listener extends Display2 {
    void onItemChanged(Integer integer);

    void onIndexChanged(int i);

    void onStatus(byte byte0, byte byte1, byte byte2);
}
