/**
 * What RequestQueue tells its owner about the IM session: login, contact sync, results of the
 * contact requests, messages, notices and the end of the session.
 */
public interface AppController {

    public void onLoggedIn();

    public void onConnected();

    public void onSyncFinished();

    public void onDisconnected(int reason, int status);

    public void showNotice(String text);

    public void showStatus(String text);

    public void onResult(int code, int seq);

    /**
     * Status comes first and reason last, as in onCodeResult; onHangup and onDisconnected put
     * reason first.
     */
    public void onNumberResult(int status, String number, int reason);

    public void onCodeResult(int status, String number, int reason);

    public void onHangup(int reason, String number, int status);

    public void onContactOnline(long contactId, int status);

    public void onMessage(String id, String nickname, String face, String age, String sex, String province,
            String email, String address, String profile, int seq);

    public void onBatch(String count, String[] ids, String[] faces, String[] ages, String[] sexes,
            String[] nicknames, String[] provinces, int seq);

    /**
     * Like onIncoming, this passes no seq.
     */
    public void onRecords(String[] ids, String[] faces, String[] nicknames, boolean last);

    public void onIncoming(int step, int result, String text, byte[] image);
}
