import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The file holds an int count followed by sender id, body and type as UTF strings for each record.
 * read must mirror write field by field.
 */
class HistoryStore implements Persistable {
    
    // 历史记录列表：存储 MessageRecord 对象
    public Vector records = new Vector();

    // 清空历史记录
    public void clearRecords() {
        records.removeAllElements();
    }

    // 持久化标识（文件名构造）
    public String getFileName() {
        // One history file per account slot (the session's name), as "<name>.history".
        return new StringBuffer()
            .append(AppContext.game.getName())
            .append('.')
            .append("history")
            .toString();
    }

    // 序列化：将记录写入字节流
    public void write(DataOutputStream out) throws IOException {
        int count = records.size();
        out.writeInt(count);  // 写入记录总数
    
        for (int i = 0; i < count; i++) {
            MessageRecord record = (MessageRecord) records.elementAt(i);
            out.writeUTF(record.senderId);   // 发送者
            out.writeUTF(record.body);  // 消息内容
            out.writeUTF(record.type);     // 类型
        }
    }

    // 反序列化：从字节流读取记录
    public void read(DataInputStream in) throws IOException {
        // Records are appended to the existing list, so call clearRecords before read to avoid
        // duplicates.
        int count = in.readInt();  // 读取历史记录总数
        
        for (int i = 0; i < count; i++) {
            MessageRecord record = new MessageRecord();
            record.senderId = in.readUTF();   // 发送者
            record.body = in.readUTF();  // 消息内容
            record.type = in.readUTF();     // 类型
            records.addElement(record);     // 加入列表
        }
    }
}
