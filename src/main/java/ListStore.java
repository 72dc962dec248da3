/*
 * Serializes the items Vector of Account objects: write stores a count followed by each account's
 * qq number, nickname, level and face id, and read rebuilds accounts in that same order.
 * getFileName derives the store name from the current account, so the same list name maps to a
 * separate store for each account.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * One of an account's contact lists (recent, buddy, strange, black): Account entries kept in the
 * account's own record store as "<account>.<name>"; limit caps the list (0: no cap).
 */
public class ListStore implements Persistable {
    public Vector items = new Vector();
    public boolean dirty = false;
    public final String name;
    public final int limit;

    public ListStore(String name) {
        this(name, 0);
    }

    public ListStore(String name, int limit) {
        this.name = name;
        this.limit = limit;
    }

    public void clear() {
        items.removeAllElements();
    }

    /**
     * For example, account 12345 and the list name buddy give 12345.buddy.
     */
    public String getFileName() {
        return new StringBuffer().append(AccountManager.instance.getCurrentAccount()).append('.').append(name)
                .toString();
    }

    public void write(DataOutputStream output) throws IOException {
        // The count comes first so that read knows how many records follow.
        output.writeInt(items.size());
        for (int i = 0; i < items.size(); i++) {
            Account account = (Account) items.elementAt(i);
            output.writeLong(account.qq);
            output.writeUTF(account.nickname);
            // level and faceId are written as 16-bit shorts, the same widths that read expects.
            output.writeShort(account.level);
            output.writeShort(account.faceId);
        }
    }

    public void read(DataInputStream input) throws IOException {
        // Records are appended after any items already held, since read does not clear the list;
        // call clear first to avoid duplicates.
        int count = input.readInt();
        for (int i = 0; i < count; i++) {
            Account account = new Account(input.readLong());
            account.nickname = input.readUTF();
            account.level = input.readShort();
            account.faceId = input.readShort();
            items.addElement(account);
        }
    }
}
