/*
 * Keeps an account's contact lists (recent, buddy, stranger, black) and a pending store, each
 * loaded and saved separately through RmsTools. It also holds a small record of key, cached bytes,
 * flag, remark and timestamp, which this object writes and reads itself under the account's file
 * name. setCache first runs syncCache, which may switch the current account in AccountManager or
 * wipe the stored data, and only then stores the new values.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ContactBook implements Persistable {

    /**
     * The account name prefixes the file name and names the store that deleteUserData removes. The
     * constructor replaces the initial value.
     */
    private String 腕带名称 = "QQ1";

    /**
     * The 10 is the limit that addRecent trims to.
     */
    private ListStore recentList = new ListStore("recent", 10);   // 最近联系
    private ListStore buddyList  = new ListStore("buddy");        // 好友
    private ListStore strangerList = new ListStore("strange");    // 陌生人
    private ListStore blackList    = new ListStore("black");      // 黑名单

    private HistoryStore pendingList = new HistoryStore();

    private String currentKey = "";
    /**
     * Empty rather than null, so write can always take its length.
     */
    private byte[] cachedData = new byte[0];
    private boolean cacheFlag = false;
    private String remark = "";
    private long timestamp = 0;

    public ContactBook() {
        // AccountManager.instance must exist before any ContactBook is built.
        腕带名称 = AccountManager.instance.getCurrentAccount();
    }

    public void clear() {
        pendingList.clearRecords();

        // 好友，陌生人，黑名单，最近联系
        buddyList.clear();
        strangerList.clear();
        blackList.clear();
        recentList.clear();

        currentKey = "";
        cachedData = new byte[0];
        cacheFlag = false;
        remark = "";
        timestamp = 0;
    }

    /**
     * 重新加载当前账户的数据
     *
     */
    public void reload() {
        // The name is set first because getFileName, which picks the record to load, is built from
        // it.
        setAccountName(AccountManager.instance.getCurrentAccount());
        RmsTools.loadRecord(this);
    }

    public void resetPending() {
        pendingList.clearRecords();
        savePending();
    }

    public Vector getPendingList() {
        // Callers get the store's own Vector, so any change they make goes straight into the list.
        return pendingList.records;
    }

    public Vector getRecentList() {
        return recentList.items;
    }

    public Vector getBuddyList() {
        return buddyList.items;
    }

    public boolean isBuddyFlag() {
        return buddyList.dirty;
    }

    public void setBuddyFlag(boolean newValue) {
        buddyList.dirty = newValue;
    }

    public Vector getStrangerList() {
        return strangerList.items;
    }

    public Vector getBlackList() {
        return blackList.items;
    }

    public String getCurrentKey() {
        return currentKey;
    }

    public String getAccountName() {
        return 腕带名称;
    }

    /**
     * 设置账户名称
     *
     */
    public void setAccountName(String accountName) {
        this.腕带名称 = accountName;
    }

    public String getFileName() {
        // For example, account QQ1 gives QQ1.userdata.
        return new StringBuffer().append(getAccountName()).append('.')
                .append("userdata").toString();
    }

    /**
     * Field order here must match read exactly; the byte array goes after its length.
     */
    public void write(DataOutputStream output) throws IOException {
        output.writeUTF(currentKey);
        output.writeInt(cachedData.length);
        output.write(cachedData);
        output.writeBoolean(cacheFlag);
        output.writeUTF(remark);
        output.writeLong(timestamp);
    }

    /**
     * Reads the byte array by the length written before it.
     */
    public void read(DataInputStream input) throws IOException {
        currentKey = input.readUTF();
        // The length written before the bytes sizes the buffer. readFully then fails with
        // EOFException if fewer bytes remain.
        cachedData = new byte[input.readInt()];
        input.readFully(cachedData);
        cacheFlag = input.readBoolean();
        remark = input.readUTF();
        timestamp = input.readLong();
    }

    public void setCache(String key, byte[] data, boolean flag) {
        // This runs before the new values are set, because syncCache may load another account's
        // record or clear the cache, which would overwrite them.
        syncCache(key);
        this.currentKey = key;
        this.cachedData = data;
        this.cacheFlag = flag;
        save();
    }

    /**
     * 依次加载当前账户和备用账户的数据，查找与给定键匹配的记录；
     * 均不匹配时删除用户数据并清空缓存。
     *
     * @param key
     */
    private void syncCache(String key) {
        // An empty key means no record is in memory yet, so the current account's record is loaded
        // first.
        if (currentKey.equals("")) {
            RmsTools.loadRecord(this);
        }
        if (currentKey.equals(key)) {
            return;
        } else {
            // If the current account's key does not match, the backup account is tried, and it
            // becomes current on a match.
            setAccountName(AccountManager.instance.getBackupAccount());
            RmsTools.loadRecord(this);
        }
        if (currentKey.equals(key)) {
            AccountManager.instance.setCurrentAccount(this.腕带名称);
            return;
        } else {
            setAccountName(AccountManager.instance.getFallbackAccount());
            RmsTools.loadRecord(this);
            // The fallback account becomes current even when its key does not match either.
            AccountManager.instance.setCurrentAccount(this.腕带名称);
        }
        if (currentKey.equals(key) == false) {
            // When no account matches, the store is removed and an emptied record is saved.
            // currentKey keeps its loaded value until setCache replaces it.
            deleteUserData();
            clearCache();
        }
    }

    public boolean isCacheFlag() {
        return cacheFlag;
    }

    public void setCacheFlag(boolean newValue) {
        this.cacheFlag = newValue;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String newValue) {
        this.remark = newValue;
        // The remark is written out at once, unlike with setCacheFlag.
        save();
    }

    /**
     * 保存用户数据
     *
     */
    public void save() {
        RmsTools.saveRecord(this);
    }

    public void clearBuddyList() {
        buddyList.items.removeAllElements();
    }

    public void loadPendingIfEmpty() {
        if (pendingList.records.size() == 0) {
            RmsTools.loadRecord(pendingList);
        }
    }

    public void savePending() {
        RmsTools.saveRecord(pendingList);
    }

    public void loadBuddy() {
        // The list is emptied first so that entries already in memory do not stay beside the
        // loaded ones.
        clearBuddyList();
        RmsTools.loadRecord(buddyList);
    }

    public void saveBuddyIfNotEmpty() {
        // 保存好友
        if (buddyList.items.size() > 0) {
            RmsTools.saveRecord(buddyList);
        }
    }

    public void loadBlackIfEmpty() {
        if (blackList.items.size() == 0) {
            RmsTools.loadRecord(blackList);
        }
    }

    public void saveBlack() {
        // 保存黑名单
        RmsTools.saveRecord(blackList);
    }

    public void clearCache() {
        // currentKey is left unchanged; only the cached payload and its companion fields are
        // reset.
        this.cachedData = new byte[0];
        this.cacheFlag = false;
        this.remark = "";
        this.timestamp = 0;
        RmsTools.saveRecord(this);
    }

    public void deleteUserData() {
        RmsTools.removeStore(腕带名称);
    }

    public void loadRecentIfEmpty() {
        if (recentList.items.size() == 0) {
            RmsTools.loadRecord(recentList);
        }
    }

    public void saveRecentIfNotEmpty() {
        // 保存最近联系
        if (recentList.items.size() > 0) {
            RmsTools.saveRecord(recentList);
        }
    }

    public void saveAll() {
        saveBuddyIfNotEmpty();
        saveRecentIfNotEmpty();
        // The black list is saved even when empty, unlike the other two lists.
        saveBlack();
    }

    /**
     * Puts the contact first in the recent list, dropping an older entry for the same number and
     * whatever passes the list's limit.
     */
    public void addRecent(Account account) {
        Vector items = recentList.items;
        // Walks backwards so that removing index i never skips an element; every older entry with
        // the same qq is removed.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (((Account) items.elementAt(i)).qq == account.qq) {
                items.removeElementAt(i);
            }
        }
        items.insertElementAt(account, 0);
        // For example, with limit 10 and 10 entries, the insert makes 11 and the last entry is
        // dropped.
        while (items.size() > recentList.limit) {
            items.removeElementAt(items.size() - 1);
        }
    }
}
