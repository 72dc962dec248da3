/**
 * Mahjong's sender (game slot 3): onStatus carries a discard, chow, pung, kong, win or pass.
 */
public interface Listener extends Display2 {
    void onItemChanged(Integer integer);

    void onIndexChanged(int i);

    void onStatus(byte byte0, byte byte1, byte byte2);

    void setReady(boolean ready);
}
