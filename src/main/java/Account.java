/**
 * Holds a QQ contact's number, nickname, level and face id. The text constructor parses the number
 * and the level, and if either parse fails, qq is left at 0.
 */
public class Account {

    public long qq = 0;       // QQ帐号
    public String nickname = null;
    public short level = 0;
    public short faceId = 20;

    public Account(String qqStr, String nickname, String level) {

        try {
            this.qq = Long.parseLong(qqStr);
            this.nickname = nickname;
            this.level = Short.parseShort(level);
        } catch (NumberFormatException e) {
            this.qq = 0;
        }
    }

    public Account(long qqLong) {
        this.faceId = 20;
        this.qq = qqLong;
        this.nickname = "" + qq;
    }
}
