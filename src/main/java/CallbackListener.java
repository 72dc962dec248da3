/**
 * The replies ProtocolClient parses out of the IM text protocol, one callback per command; seq is
 * the reply's SEQ.
 */
public interface CallbackListener {

    /**
     * Gets a reply as one string, with no SEQ argument.
     */
    public void onRawResponse(String reply);

    /**
     * Host and port arrive as strings, so any number parsing falls to the implementation.
     */
    public void onLogin(int result, String reason, String host, String port, String ssg, int seq);

    public void onServerMsg(String type, String sender, String text, int seq);

    /**
     * Carries only the contact id; no status value comes with it.
     */
    public void onUpdateStat(long contactId, int seq);

    public void onSvrSms(String type, String sender, String nickname, String text, int seq);

    public void onGetMsgEx(String[] senders, String[] types, String[] texts, int seq);

    public void onHello(int result, int seq);

    public void onCltMsg(int result, int seq);

    /**
     * The next page and the count arrive as strings beside the id, face and nickname arrays.
     */
    public void onSimpleInfo2(String nextPage, String count, String[] ids, String[] faces, String[] nicknames, int seq);

    public void onGetInfo(String id, String nickname, String face, String age, String sex, String province,
            String email, String address, String profile, int seq);

    public void onAddToList(int result, int seq);

    public void onAckAddToList(int result, int seq);

    public void onDelFromList(int result, int seq);

    /**
     * Has no SEQ argument, unlike most callbacks here; the image arrives as raw bytes.
     */
    public void onVerifyCode(int step, int result, String text, byte[] image);

    public void onFinger(String count, String[] ids, String[] faces, String[] ages, String[] sexes,
            String[] nicknames, String[] provinces, int seq);

    public void onLogout(int result, int seq);

    /**
     * The count and the finished marker arrive as strings, not numbers.
     */
    public void onQueryStat2(String count, String finished, String[] ids, String[] statuses, int seq);
}
