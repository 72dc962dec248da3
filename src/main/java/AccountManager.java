import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The three account slots whose stores keep an IM account's data (im1, im2, im3), most recently
 * used first: the current one, the backup and the fallback, which a new account takes over. The
 * order is saved as "im.accounts".
 */
public class AccountManager implements Persistable {
    public static AccountManager instance = new AccountManager();

    private String[] slots = { "im1", "im2", "im3" };

    private AccountManager() {
        RmsTools.loadRecord(this);
    }

    public String getCurrentAccount() {
        return slots[0];
    }

    public String getBackupAccount() {
        return slots[1];
    }

    public String getFallbackAccount() {
        return slots[2];
    }

    /**
     * Moves the slot to the front; the ones before it each move back one place.
     */
    public void setCurrentAccount(String name) {
        int i = 0;
        // The search stops at the last slot, so a name not listed replaces it: from {im1, im2,
        // im3}, "im2" gives {im2, im1, im3} and an unlisted "x" gives {x, im1, im2}.
        while (i < slots.length - 1 && !slots[i].equals(name)) {
            i++;
        }
        for (; i > 0; i--) {
            slots[i] = slots[i - 1];
        }
        slots[0] = name;
        // Every change is saved at once, in the order write() and read() use.
        RmsTools.saveRecord(this);
    }

    public String getFileName() {
        return "im.accounts";
    }

    public void write(DataOutputStream output) throws IOException {
        for (int i = 0; i < slots.length; i++) {
            output.writeUTF(slots[i]);
        }
    }

    public void read(DataInputStream input) throws IOException {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = input.readUTF();
        }
    }
}
