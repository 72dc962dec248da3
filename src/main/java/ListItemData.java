/**
 * A plain holder pairing a text with a short type code.
 */
public class ListItemData {

    public String text;
    public short type;
}
