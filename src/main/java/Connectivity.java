import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * The IM service: the session (login, keep-alive, logout through its RequestQueue, whose events it
 * takes and hands on to the owner), the server addresses of the JAD (Im-Url for HTTP, Im-Socket
 * for the line protocol, Im-Mode 0 or 1 picks one), the contacts and their statuses, the queues of
 * received messages and system notices, and the settings (sound, vibration, colour scheme), saved
 * as "im.settings". The contact lists and the history of the logged-in account are its
 * ContactBook's. Status codes are the protocol's: 10 online, 20 offline, 30 away, 40 invisible.
 */
public class Connectivity implements AppController, Persistable {
    private static final short ONLINE = 10;
    private static final short OFFLINE = 20;
    private static final short INVISIBLE = 40;

    private final NetworkListener app;
    public final Resources resources;
    public final RequestQueue queue;
    public final ContactBook contacts;

    // settings
    private boolean soundEnabled = true;
    private boolean vibrationEnabled = true;
    private int colorScheme = 0;
    private boolean useProxy = false;
    private final int mode;
    private final String[] httpServers;
    private final String[] socketServers;
    /**
     * Position in the list of the active mode; tryNextServer wraps it back to 0.
     */
    private int serverIndex = 0;
    private String httpUrl;
    private String socketAddress;

    // session: 0 none, 1 logging in, 2 logged in
    private int state = 0;
    private String ownId = "";
    private byte[] passwordHash = new byte[0];
    private String ownName = "";
    private short ownFace = 0;
    private boolean invisible = false;
    private boolean rememberLogin = true;
    /**
     * Set by showStatus on a redirect reply; the next onDisconnected then does nothing and clears
     * it.
     */
    private boolean redirected = false;
    private String sessionToken = "";
    private long lastContact = 0;
    private String activeId = "";
    private final Vector unread = new Vector();
    private final Vector notices = new Vector();
    /**
     * Keys are Long numbers and values Short codes; a number missing here reads as offline (20).
     */
    private final Hashtable statuses = new Hashtable();

    public Connectivity(NetworkListener app, Resources resources, MIDlet midlet) {
        this.app = app;
        this.resources = resources;
        httpServers = split(midlet.getAppProperty("Im-Url"));
        socketServers = split(midlet.getAppProperty("Im-Socket"));
        mode = "1".equals(midlet.getAppProperty("Im-Mode")) ? 1 : 0;
        // split always returns at least one entry, so index 0 exists even when the JAD lacks the
        // property.
        httpUrl = httpServers[0];
        socketAddress = socketServers[0];
        // Runs after the defaults are set, so the addresses of a saved record (see read) take
        // their place.
        RmsTools.loadRecord(this);
        AppContext.settings = AppContext.game = AppContext.chatMessage = AppContext.popupMessage = this;
        AppContext.statusTracker = AppContext.msgBackgrounds = AppContext.cards = AppContext.commands = this;
        AppContext.messageCodes = resources;
        // A transport already set is kept, so a second instance shares it.
        if (AppContext.httpTransport == null) {
            AppContext.httpTransport = new HttpCommunicator2();
        }
        contacts = new ContactBook();
        AppContext.canvas = this;
        // The last account's record tells its number before anyone logs in.
        contacts.reload();
        queue = new RequestQueue(this);
    }

    /**
     * Splits a comma list and trims each part; null gives one empty entry. Example: "a, b," gives
     * {"a", "b", ""}.
     */
    private static String[] split(String list) {
        if (list == null) {
            return new String[] { "" };
        }
        Vector parts = new Vector();
        int start = 0;
        for (int comma; (comma = list.indexOf(',', start)) >= 0; start = comma + 1) {
            parts.addElement(list.substring(start, comma).trim());
        }
        parts.addElement(list.substring(start).trim());
        String[] out = new String[parts.size()];
        parts.copyInto(out);
        return out;
    }

    // ---- the session, as GameController drives it ----

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Starts a new session: no messages, notices or statuses are left from an earlier one.
     */
    public void init() {
        unread.removeAllElements();
        notices.removeAllElements();
        statuses.clear();
        lastContact = 0;
    }

    /**
     * Sends the login of number with its 16-byte password hash.
     */
    public void open(String number, byte[] passwordHash) {
        ownId = number;
        this.passwordHash = passwordHash;
        // The number stands in as the own name until the details arrive through addMessage.
        ownName = number;
        // A login started in state 1 or 2 leaves the state as it is.
        if (state == 0) {
            state = 1;
        }
        queue.reset();
        queue.sendData(number, passwordHash);
    }

    /**
     * Ends the session: the logout is sent when logged in, and onDisconnected follows. Runs on its
     * own thread, since the queue waits for the logout to go out.
     */
    public void reset() {
        new Thread() {
            public void run() {
                queue.flush();
            }
        }.start();
    }

    public void abort() {
        reset();
    }

    public void tick() {
        queue.tick();
    }

    /** No idle time is kept: nothing reads it. */
    public void resetActivity() {
    }

    public boolean isReady() {
        return state != 0;
    }

    public boolean isLoggedIn() {
        return state == 2;
    }

    /** True while a login is not under way. */
    public boolean isFinished() {
        return state != 1;
    }

    /** True once the contact list has answered. */
    public boolean isConnected() {
        return queue.connected;
    }

    public boolean isOnline() {
        return state == 2 && !invisible;
    }

    /** Submits the text of the verification picture. */
    public void send(String code) {
        queue.sendSync(code);
    }

    /** Changes the own status (10 online, 30 away, 40 invisible). */
    public void changeStatus(int status) {
        // Only 40 sets invisible; 30 (away) stays visible, so isOnline remains true.
        invisible = status == INVISIBLE;
        queue.sendQuery(String.valueOf(status));
    }

    /** The own number; before a login, the number the last login on this phone was made with. */
    public String getAccountId() {
        if (ownId.length() > 0) {
            return ownId;
        }
        // A saved key that is not a positive number gives "0", which getCurrentUserId can still
        // parse.
        return parse(contacts.getCurrentKey()) > 0 ? contacts.getCurrentKey() : "0";
    }

    /** The 16-byte password hash of the login under way or made. */
    public byte[] getPasswordHash() {
        return passwordHash;
    }

    public long getCurrentUserId() {
        // Expects ownId to be numeric; any other text makes parseLong throw NumberFormatException.
        return Long.parseLong(getAccountId());
    }

    public String getOwnName() {
        return ownName;
    }

    // ---- messages ----

    /**
     * Sends text (already URL-encoded) to the contact with that number.
     */
    public void sendMessage(String to, String text) {
        queue.sendCommand(to, text);
    }

    /**
     * The oldest unread message from that contact, or from anyone for 0; null when none waits.
     */
    public MessageRecord pollMessage(long from) {
        synchronized (unread) {
            for (int i = 0; i < unread.size(); i++) {
                MessageRecord record = (MessageRecord) unread.elementAt(i);
                // Numbers are compared as text, so a sender "007" never matches 7.
                if (from == 0 || record.senderId.equals(String.valueOf(from))) {
                    unread.removeElementAt(i);
                    // The sender becomes the contact getActiveId reports, and reading clears the
                    // banner contact.
                    activeId = record.senderId;
                    lastContact = 0;
                    return record;
                }
            }
        }
        return null;
    }

    /** The oldest system notice (its type is the command number), or null. */
    public MessageRecord pollPending() {
        synchronized (notices) {
            if (notices.size() == 0) {
                return null;
            }
            MessageRecord record = (MessageRecord) notices.elementAt(0);
            notices.removeElementAt(0);
            lastContact = 0;
            return record;
        }
    }

    public int getPendingCount() {
        // Counts the unread messages of all senders, not just the active one.
        return unread.size() + notices.size();
    }

    /** The contact who last wrote or came online, shown in the banner; 0 for none. */
    public long getLastContact() {
        return lastContact;
    }

    /** The saved message history of the account: MessageRecords, oldest first. */
    public Vector getEntries() {
        return contacts.getPendingList();
    }

    /**
     * After a message to that contact: it moves to the top of the recent contacts, and the history
     * and the recent list are saved.
     */
    public void updateContact(long id) {
        activeId = String.valueOf(id);
        contacts.addRecent(account(id));
        contacts.saveRecentIfNotEmpty();
        contacts.savePending();
    }

    private static String stamp(String name, String text) {
        Calendar cal = Calendar.getInstance();
        StringBuffer sb = new StringBuffer();
        // Calendar months start at 0, hence the +1. Month, day and hour are not padded: on 3 May
        // at 9 h the prefix starts "(5-3 9:".
        sb.append('(').append(cal.get(Calendar.MONTH) + 1).append('-').append(cal.get(Calendar.DAY_OF_MONTH));
        sb.append(' ').append(cal.get(Calendar.HOUR_OF_DAY)).append(':');
        sb.append(AppUtils.padNumber(cal.get(Calendar.MINUTE))).append(':');
        sb.append(AppUtils.padNumber(cal.get(Calendar.SECOND))).append(") ");
        return sb.append(name).append(":\n").append(text).toString();
    }

    // ---- what RequestQueue hands over (popupMessage, statusTracker, cards, msgBackgrounds) ----

    /** A chat message arrived: it waits for the chat window and goes into the history. */
    public void showMessage(String sender, String text) {
        // The name is taken when the message arrives, so a later nickname change does not alter
        // it.
        String body = stamp(getDisplayName(parse(sender)), text);
        // The unread queue and the history get separate records, so reading one leaves the other
        // alone.
        unread.addElement(new MessageRecord(sender, "", body));
        Vector history = contacts.getPendingList();
        // History holds at most 200: the oldest goes before the 201st is added.
        if (history.size() >= 200) {
            history.removeElementAt(0);
        }
        history.addElement(new MessageRecord(sender, "", body));
        contacts.addRecent(account(parse(sender)));
        contacts.saveRecentIfNotEmpty();
        contacts.savePending();
        lastContact = parse(sender);
        // The owner gets the text without the time stamp.
        app.onFileReady(sender, text);
    }

    /** A system notice of that type (a contact added or removed this account, asks to add it...). */
    public void showNotice(String type, String sender, String text) {
        notices.addElement(new MessageRecord(sender, type, text));
        lastContact = parse(sender);
        // A type that is not a number gives code 0.
        app.onStatusUpdate(parse(type) == 0 ? 0 : (int) parse(type), resources.unreadNotice);
    }

    /** Drops the notices not yet read. */
    public void dismiss() {
        // Unread chat messages are kept.
        notices.removeAllElements();
    }

    /** A contact's status changed: the list shows it, as after a status list. */
    public void update(long contactId, int unused) {
        lastContact = contactId;
        app.onSyncFinished();
    }

    /** A contact whose chat is open came online. */
    public void select(String contactId) {
        lastContact = parse(contactId);
    }

    /** A text the server sends for a contact (0: for everyone) to show. */
    public void apply(long sender, String text) {
        app.onStatusUpdate(0, text);
    }

    /**
     * An error code of the link (MessageSender): shown on the status line; a session that cannot
     * go on (no server left, timeout, failures, verification refused, session expired) ends.
     */
    public void dispatch(int code, String text) {
        // reset returns at once, so the code is shown while the logout may still be going out. Any
        // other code is only shown.
        if (code == 1 || code == 3 || code == 6 || code == 7 || code == 20) {
            reset();
        }
        app.onStatusUpdate(code, text);
    }

    // ---- the session record (game) ----

    public String getName() {
        return AccountManager.instance.getCurrentAccount();
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String token) {
        sessionToken = token;
    }

    public boolean isRememberLogin() {
        return rememberLogin;
    }

    public void setRememberLogin(boolean remember) {
        rememberLogin = remember;
    }

    /**
     * After a login: the number with its password hash (empty when not remembered) goes into the
     * account slot that holds that number, or the oldest slot, which is then cleared.
     */
    public void saveLogin(String number, byte[] passwordHash, boolean remember) {
        contacts.setCache(number, passwordHash, remember);
    }

    public void initProfile() {
        contacts.setAccountName(getName());
        ownFace = 0;
    }

    public void initContacts() {
        contacts.loadBuddy();
        // Emptied first, so the loads below find the lists empty. The strangers are not reloaded.
        contacts.getStrangerList().removeAllElements();
        contacts.getBlackList().removeAllElements();
        contacts.loadBlackIfEmpty();
    }

    public void initMessages() {
        // Emptied first, so the load below finds the list empty.
        contacts.getPendingList().removeAllElements();
        contacts.loadPendingIfEmpty();
    }

    public void initView() {
        contacts.getRecentList().removeAllElements();
        contacts.loadRecentIfEmpty();
    }

    /** True when the friends are known from the last session, so only their statuses are asked. */
    public boolean needsContactSync() {
        return contacts.getBuddyList().size() > 0;
    }

    /** The friend list is about to be fetched in full. */
    public void markSynced() {
        contacts.clearBuddyList();
    }

    /** The list's sync state changes nothing here: nothing reads it. */
    public void setSyncing(boolean syncing) {
    }

    /** The full friend list has arrived: it is saved. */
    public void resetContacts() {
        contacts.saveBuddyIfNotEmpty();
    }

    public void stopUpdates() {
    }

    public void clearBuffers() {
        // Unlike init, the banner contact and the statuses stay.
        unread.removeAllElements();
        notices.removeAllElements();
    }

    public void resetState() {
        statuses.clear();
        activeId = "";
    }

    // ---- the server list (chatMessage) and settings ----

    public int getConnectionMode() {
        return mode;
    }

    public String getServerUrl() {
        return mode == 1 ? "socket://" + socketAddress : httpUrl;
    }

    /** Moves to the server a login reply names. */
    public void setServer(String host, String port) {
        if (mode == 1) {
            socketAddress = host + ":" + port;
        } else {
            int path = httpUrl.indexOf('/', "http://".length());
            httpUrl = "http://" + host + ":" + port + (path < 0 ? "/" : httpUrl.substring(path));
        }
    }

    /** Moves on to the next server of the list; false, back at the first, when none is left. */
    public boolean tryNextServer() {
        String[] servers = mode == 1 ? socketServers : httpServers;
        // Example: with 3 servers at index 2 the index wraps to 0, the first server is set again
        // and false is returned. With one server the result is always false.
        serverIndex++;
        if (serverIndex >= servers.length) {
            serverIndex = 0;
        }
        if (mode == 1) {
            socketAddress = servers[serverIndex];
        } else {
            httpUrl = servers[serverIndex];
        }
        return serverIndex != 0;
    }

    public void setDebug(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public boolean isSoundEnabled() {
        return soundEnabled;
    }

    public boolean isVibrationEnabled() {
        return vibrationEnabled;
    }

    /** The sound setting (GameController.loadState passes whether the volume is above 0). */
    public void setLocked(boolean sound) {
        soundEnabled = sound;
    }

    /** The invisible-login setting. */
    public void setPaused(boolean invisible) {
        this.invisible = invisible;
    }

    public int getColorScheme() {
        return colorScheme;
    }

    /** Texts come from Resources, which knows the language already. */
    public void setLanguage(String language) {
    }

    public void saveSettings() {
        RmsTools.saveRecord(this);
    }

    public String getFileName() {
        return "im.settings";
    }

    public void write(DataOutputStream output) throws IOException {
        // read takes the fields in exactly this order and type; change both together.
        output.writeBoolean(soundEnabled);
        output.writeBoolean(vibrationEnabled);
        output.writeInt(colorScheme);
        output.writeBoolean(useProxy);
        output.writeUTF(httpUrl);
        output.writeUTF(socketAddress);
    }

    public void read(DataInputStream input) throws IOException {
        soundEnabled = input.readBoolean();
        vibrationEnabled = input.readBoolean();
        colorScheme = input.readInt();
        useProxy = input.readBoolean();
        httpUrl = input.readUTF();
        socketAddress = input.readUTF();
    }

    // ---- contacts (the canvas of the protocol side); lists 0 recent, 1 friends, 2 strangers, 3 blocked ----

    private static long parse(String number) {
        // Anything that is not a decimal long, null included, gives 0.
        try {
            return Long.parseLong(number);
        } catch (Exception e) {
            return 0;
        }
    }

    private Vector list(int index) {
        switch (index) {
        case 0:
            return contacts.getRecentList();
        case 1:
            return contacts.getBuddyList();
        case 2:
            return contacts.getStrangerList();
        // Any index other than 0-2 falls to the blocked list.
        default:
            return contacts.getBlackList();
        }
    }

    public int indexOf(int listIndex, long id) {
        Vector items = list(listIndex);
        for (int i = 0; i < items.size(); i++) {
            if (((Account) items.elementAt(i)).qq == id) {
                return i;
            }
        }
        return -1;
    }

    private int listOf(long id) {
        // Lists 1-3 are searched before 0, so a contact that is also recent reports its main list.
        for (int i = 1; i <= 3; i++) {
            if (indexOf(i, id) >= 0) {
                return i;
            }
        }
        return indexOf(0, id) >= 0 ? 0 : -1;
    }

    public Account findAccount(String id) {
        long number = parse(id);
        // the lists in listOf's order: buddies, strangers, blacklist, then recent
        for (int k = 1; k <= 4; k++) {
            // When several lists hold the number, the first in this order wins.
            int at = indexOf(k % 4, number);
            if (at >= 0) {
                return (Account) list(k % 4).elementAt(at);
            }
        }
        return null;
    }

    /** The known entry of that contact, or a new one named by its number. */
    private Account account(long id) {
        Account known = findAccount(String.valueOf(id));
        // A new Account is not put on any list here.
        return known != null ? known : new Account(id);
    }

    public boolean isBlocked(long id) {
        return indexOf(3, id) >= 0;
    }

    public void addAccount(String id, int listIndex) {
        updateAccount(new Account(parse(id)), listIndex);
    }

    /** Moves the contact to that list (it leaves the others of 1-3) and saves the lists. */
    public void updateAccount(Account account, int listIndex) {
        // The recent list (0) is left alone, so a contact can be recent and on one of 1-3 at once.
        for (int i = 1; i <= 3; i++) {
            int at = indexOf(i, account.qq);
            if (at >= 0) {
                list(i).removeElementAt(at);
            }
        }
        // With listIndex 0 nothing stops a second entry for the same number in recent.
        list(listIndex).addElement(account);
        contacts.saveAll();
    }

    /** A friend as the full list gives it: number, nickname (decoded) and face. */
    public void putRecord(String id, String nickname, String face, int listIndex) {
        long number = parse(id);
        Account account = findAccount(id);
        // Added only when missing from that list. A contact known from another list is added as
        // the same object and stays on its old list too.
        if (account == null || indexOf(listIndex, number) < 0) {
            account = account == null ? new Account(number) : account;
            list(listIndex).addElement(account);
        }
        account.nickname = nickname;
        account.faceId = (short) parse(face);
    }

    /** A contact's details arrived: its nickname and face are kept (the own ones too). */
    public void addMessage(String id, String nickname, String face) {
        // The own number also updates its entry on a list, if it has one.
        if (id.equals(ownId)) {
            ownName = AppUtils.urlDecode(nickname);
            ownFace = (short) parse(face);
        }
        Account account = findAccount(id);
        if (account != null) {
            account.nickname = AppUtils.urlDecode(nickname);
            account.faceId = (short) parse(face);
        }
    }

    /** The list the contact is on, as {index}; null for an unknown number. */
    public int[] getInfo(String id) {
        int listIndex = listOf(parse(id));
        return listIndex < 0 ? null : new int[] { listIndex };
    }

    /** The number of the contact last chatted with. */
    public String getActiveId(long unused) {
        return activeId;
    }

    public void setStatus(String id, String status) {
        // Keyed by Long so getStatus finds it by value. A status that is not a number is stored as
        // 0, which isOnline counts as online.
        statuses.put(new Long(parse(id)), new Short((short) parse(status)));
    }

    public short getStatus(long id) {
        Short status = (Short) statuses.get(new Long(id));
        return status == null ? OFFLINE : status.shortValue();
    }

    /** Everyone counts as offline until the next status list. */
    public void clear() {
        statuses.clear();
    }

    // ---- what the buddy list, chat window and history show ----

    public short getStatusCode(long id) {
        // The own status comes from the invisible flag, never from the received statuses.
        if (String.valueOf(id).equals(ownId)) {
            return invisible ? INVISIBLE : ONLINE;
        }
        return getStatus(id);
    }

    private boolean isOnline(long id) {
        short status = getStatusCode(id);
        // Away (30) and any unknown code count as online; only 20 and 40 do not.
        return status != OFFLINE && status != INVISIBLE;
    }

    public int getIconId(long id) {
        return getStatusIcon(id);
    }

    /** The face of the contact (or the own one). */
    public short getStatusIcon(long id) {
        if (String.valueOf(id).equals(ownId)) {
            return ownFace;
        }
        Account account = findAccount(String.valueOf(id));
        return account == null ? 0 : account.faceId;
    }

    public String getDisplayName(long id) {
        if (String.valueOf(id).equals(ownId)) {
            return ownName;
        }
        Account account = findAccount(String.valueOf(id));
        return account == null || account.nickname == null ? String.valueOf(id) : account.nickname;
    }

    public String getNickname(long id) {
        return getDisplayName(id);
    }

    public String getContactName(long id) {
        return getDisplayName(id);
    }

    /**
     * The list behind a buddy-list group: 0 all friends, 1 friends online, 2 strangers, 3 recent
     * contacts.
     */
    private Vector groupList(int group) {
        // Any group other than 2 or 3, 1 included, is the friend list; group 1 filters it later.
        return group == 2 ? list(2) : group == 3 ? list(0) : list(1);
    }

    /**
     * Fills ids with the positions (in the group's list) of the group's contacts: online ones
     * first in mode 0, in list order in mode 1; returns how many.
     */
    public int loadFriendIds(int[] ids, int group, int mode) {
        Vector items = groupList(group);
        int count = 0;
        // Two passes. In mode 0, pass 0 takes those online and pass 1 the rest; in mode 1, pass 0
        // takes all and pass 1 none. The mode parameter hides the mode field. Example: [off, on,
        // on] in mode 0 gives {1, 2, 0} and 3. At most ids.length are filled.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < items.size() && count < ids.length; i++) {
                boolean online = isOnline(((Account) items.elementAt(i)).qq);
                // Group 1 skips those offline, so its pass 1 adds nothing.
                if (group == 1 && !online) {
                    continue;
                }
                if (mode == 1 ? pass == 0 : online == (pass == 0)) {
                    ids[count++] = i;
                }
            }
        }
        return count;
    }

    public long resolveFriendId(int group, int position) {
        // position must be below the list size, or Vector throws ArrayIndexOutOfBoundsException.
        return ((Account) groupList(group).elementAt(position)).qq;
    }

    /** "(online/all)" for a group; "(n)" for the friends online. */
    public String getGroupLabel(int group) {
        Vector items = groupList(group);
        int online = 0;
        for (int i = 0; i < items.size(); i++) {
            if (isOnline(((Account) items.elementAt(i)).qq)) {
                online++;
            }
        }
        // Example: group 0 with 2 of 5 online gives "(2/5)"; group 1 gives "(2)".
        return group == 1 ? "(" + online + ")" : "(" + online + "/" + items.size() + ")";
    }

    /** The group the own entry is drawn beside: the friends online while visible. */
    public int[] getBannerIds(String id) {
        return id.equals(ownId) && isOnline() ? new int[] { 1 } : null;
    }

    // ---- contact requests ----

    /** Asks the server to add that number as a friend; negative codes as RequestQueue.requestNumber. */
    public int checkRecord(String number) {
        return queue.requestNumber(number);
    }

    public void cancelRecord() {
        queue.clearCounters();
    }

    /** Answers a friend request or an asked verification: mode "0" refuses, "1" accepts, "2" asks with a note. */
    public void updateRecord(String number, String mode, String note) {
        queue.sendParams(number, mode, note);
    }

    /** Removes a friend (it becomes a stranger). */
    public int removeFriend(long id) {
        return queue.requestCode(String.valueOf(id));
    }

    /** Looks for users by age range, sex and province code. */
    public void searchRecords(String age, String sex, String province) {
        queue.sendLogin(age, sex, province);
    }

    /** Asks for a contact's details; they arrive through onMessage. */
    public void requestDetail(String id) {
        queue.sendRaw(id);
    }

    // ---- RequestQueue's events (AppController), kept and handed on to the owner ----

    public void onLoggedIn() {
        state = 2;
        // The invisible setting (setPaused) takes effect by sending status 40 once logged in.
        if (invisible) {
            queue.sendQuery(String.valueOf(INVISIBLE));
        }
        app.onLoggedIn();
    }

    public void onConnected() {
        app.onConnected();
    }

    public void onSyncFinished() {
        app.onSyncFinished();
    }

    public void onDisconnected(int reason, int status) {
        // The close a redirect causes is swallowed once: the state and statuses stay, and the
        // owner is not told.
        if (redirected) {
            redirected = false;
            return;
        }
        boolean wasLoggedIn = state == 2;
        state = 0;
        statuses.clear();
        // Lists and history are saved only if the session had reached state 2.
        if (wasLoggedIn) {
            contacts.saveAll();
            contacts.savePending();
        }
        app.onDisconnected(reason, status);
    }

    /** A notice of the server; during a login it is the refusal, and the login ends. */
    public void showNotice(String text) {
        if (text == null) {
            return;
        }
        // State goes to 0 before reset, so isFinished is true at once.
        if (state == 1) {
            state = 0;
            reset();
        }
        app.showNotice(text);
    }

    /**
     * The raw login reply, before it is acted on: a redirect (RS=2) is noted, since the queue
     * closes the link to move to the named server, and that is not the end of the login.
     */
    public void showStatus(String text) {
        resetActivity();
        // Every reply overwrites the flag, so a later reply without RS=2 clears it.
        redirected = AppUtils.getQueryParam("RS", text).equals("2");
    }

    public void onResult(int code, int seq) {
        app.onResult(code, seq);
    }

    public void onNumberResult(int status, String number, int reason) {
        app.onNumberResult(status, number, reason);
    }

    public void onCodeResult(int status, String number, int reason) {
        app.onCodeResult(status, number, reason);
    }

    public void onHangup(int reason, String number, int status) {
        app.onHangup(reason, number, status);
    }

    public void onContactOnline(long contactId, int status) {
        lastContact = contactId;
        app.onContactOnline(contactId, status);
    }

    public void onMessage(String id, String nickname, String face, String age, String sex, String province,
            String email, String address, String profile, int seq) {
        app.onMessage(id, AppUtils.urlDecode(nickname), face, age, sex, province, email, address, profile, seq);
    }

    public void onBatch(String count, String[] ids, String[] faces, String[] ages, String[] sexes,
            String[] nicknames, String[] provinces, int seq) {
        app.onBatch(count, ids, faces, ages, sexes, nicknames, provinces, seq);
    }

    public void onRecords(String[] ids, String[] faces, String[] nicknames, boolean last) {
        app.onRecords(ids, faces, nicknames, last);
    }

    public void onIncoming(int step, int result, String text, byte[] image) {
        app.onIncoming(step, result, text, image);
    }
}
