/**
 * One IM message: the sender's number, its type (a command number for a queued system message,
 * otherwise empty) and the body, "(M-D H:MM:SS) name:\n" followed by the text.
 */
public class MessageRecord {
    public String senderId;
    public String type;
    public String body;

    /**
     * The fields stay null until the caller sets them.
     */
    public MessageRecord() {
    }

    public MessageRecord(String senderId, String type, String body) {
        this.senderId = senderId;
        this.type = type;
        this.body = body;
    }
}
