/*
 * Sorts record-store records by ascending timestamp, decoding both byte arrays into new GameItem
 * objects with the given AppConfig on every comparison.
 */
import javax.microedition.rms.RecordComparator;

public class RecordTimeComparator implements RecordComparator {
    private final AppConfig codec;

    public RecordTimeComparator(AppConfig codec) {
        this.codec = codec;
    }

    public int compare(byte[] record1, byte[] record2) {
        GameItem item1 = new GameItem();
        GameItem item2 = new GameItem();
        codec.parseRecord(record1, item1);
        codec.parseRecord(record2, item2);

        // Earlier timestamps sort first, so 5 against 9 gives -1, and equal timestamps give 0.
        if (item1.timestamp < item2.timestamp) {
            return -1;
        } else if (item1.timestamp > item2.timestamp) {
            return 1;
        }
        return 0;
    }
}
