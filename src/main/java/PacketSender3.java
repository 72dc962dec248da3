/*
 * Builds client request packets and queues them on a Connection. Each public sender allocates a
 * buffer with a 10-byte header, writes its body at fixed or length-derived offsets, lets
 * Packet.parse turn the bytes into a frame, fills the frame's fields, and passes it to dispatch.
 * Every packet reads the shared static UiConfig.mode and AppConfig2 settings. login also writes
 * UiConfig.mode and resets Packet's static counter, sequence and lastSequence. Game-specific
 * payloads are built with game and put and are carried by sendBytes.
 */
import java.io.ByteArrayOutputStream;

public abstract class PacketSender3 implements Display2 {
    /**
     * Set once in the constructor. It is used only by dispatch and by login's connection checks.
     */
    private final Connection connection;

    public PacketSender3(Connection connection) {
        this.connection = connection;
    }

    /**
     * Every packet starts with this 10-byte header: the total size as a short at 0, UiConfig.mode
     * as an int at 2 and Packet.now() as an int at 6, so bodies begin at offset 10. The size
     * passed in must already include the header.
     */
    private byte[] allocPacket(short size) {
        byte[] buf = new byte[size];
        Packet.writeShort(buf, 0, size);
        Packet.writeInt(buf, 2, UiConfig.mode);
        Packet.writeInt(buf, 6, Packet.now());
        return buf;
    }

    /**
     * Sets the shared UiConfig.mode before the header is built, so both the header and frame.sessionId
     * carry the new mode. The packet is a fixed 59 bytes.
     */
    public void login(int mode, byte[] data, int extra, short sel) {
        UiConfig.mode = mode;
        byte[] buf = allocPacket((short) 59);
        // The encoded block goes at offset 10. Sixteen bytes fit before extra is written at 26. An
        // encoding longer than 49 bytes makes arraycopy throw, because the buffer is 59 bytes.
        byte[] b = DataCodec.encode(data);
        System.arraycopy(b, 0, buf, 10, b.length);
        Packet.writeInt(buf, 26, extra);
        Packet.writeShort(buf, 30, AppConfig2.protocolVersion);
        Packet.writeInt(buf, 32, AppConfig2.retryCount);
        Packet.writeInt(buf, 36, AppConfig2.heartbeatPeriod);
        Packet.writeShort(buf, 40, sel);
        // Only sel 2 with every GameScreen3 index non-negative fills offsets 42 to 58. Otherwise
        // those 17 bytes stay zero from the array allocation, so the packet is 59 bytes either
        // way.
        if (sel == 2 && GameScreen3.selectedIndex > -1 && GameScreen3.cursorRow > -1 && GameScreen3.cursorCol > -1 && GameScreen3.lastRow > -1 && GameScreen3.lastCol > -1) {
            // UiConfig.lastStyle must be a valid index into UiConfig.styleCodes, or this throws.
            Packet.writeShort(buf, 42, UiConfig.styleCodes[UiConfig.lastStyle]);
            Packet.writeShort(buf, 44, GameScreen3.selectedIndex);
            Packet.writeShort(buf, 46, GameScreen3.cursorCol);
            Packet.writeShort(buf, 48, GameScreen3.cursorRow);
            Packet.writeShort(buf, 50, GameScreen3.lastRow);
            Packet.writeShort(buf, 52, GameScreen3.lastCol);
            Packet.writeShort(buf, 54, (short) 3);
            Packet.writeShort(buf, 56, (short) 3);
            buf[58] = 1;
        }
        // Among these senders, only login touches Packet's static counter, sequence and
        // lastSequence. counter is assigned before parse, and the other two after it.
        Packet.counter = 20100;
        Packet frame = Packet.parse(buf, 59);
        Packet.sequence = AppConfig2.serverPort;
        Packet.lastSequence = -1;
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 100;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        // When not connected, login connects first and then queues the frame. When connected and
        // not connecting, it queues the frame directly. When connected while isConnecting reports
        // true, the frame is built but never dispatched.
        if (!connection.isConnected()) {
            connection.connect();
            dispatch(frame);
        } else if (!connection.isConnecting()) {
            dispatch(frame);
        }
    }

    public void submitCaptcha(short code, String text) {
        // Only code 0 carries text, and text.length() is evaluated only then, so text is not read
        // for any other code. Example: code 0 with "ab" gives total 16, a length of 2 at offset 12
        // and the characters at 14 and 15. Code 5 gives a 14-byte packet with length 0.
        short total = code == 0 ? (short) (14 + text.length()) : (short) 14;
        byte[] buf = allocPacket(total);
        Packet.writeShort(buf, 10, code);
        if (code == 0) {
            char[] chars = new char[text.length()];
            text.getChars(0, text.length(), chars, 0);
            Packet.writeShort(buf, 12, (short) chars.length);
            for (int i = 0; i < chars.length; i++) {
                // The cast keeps only the low 8 bits of each char, so one byte is sent per
                // character and any character above 255 loses its high byte.
                buf[14 + i] = (byte) chars[i];
            }
        } else {
            Packet.writeShort(buf, 12, (short) 0);
        }
        Packet frame = Packet.parse(buf, total);
        // Every sender fills the frame the same way: sessionId from UiConfig.mode, flags from
        // AppConfig2, and the same fixed type, extraLength, reserved, retries and errorCount. Only
        // the checksum constant differs between requests.
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 415;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        dispatch(frame);
    }

    public void sendRefresh() {
        // data length 0, then short(-1), short(0), protocol version (short) and heartbeat period (int)
        int offset = 0;
        // With offset 0 the total is 12 + 2 + 2 + 2 + 4 = 22. The short at 10 records the empty
        // block, and every later field is placed relative to 12 + offset.
        short total = (short) (12 + offset + 2 + 2 + 2 + 4);
        byte[] buf = allocPacket(total);
        Packet.writeShort(buf, 10, (short) offset);
        Packet.writeShort(buf, 12 + offset, (short) -1);
        Packet.writeShort(buf, 12 + offset + 2, (short) 0);
        Packet.writeShort(buf, 12 + offset + 2 + 2, AppConfig2.protocolVersion);
        Packet.writeInt(buf, 12 + offset + 2 + 2 + 2, AppConfig2.heartbeatPeriod);
        Packet frame = Packet.parse(buf, total);
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 400;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        dispatch(frame);
    }

    public void requestList(short sel) {
        // data length 0, then sel, short(-1), short(0) and protocol version (short)
        int offset = 0;
        // With the empty block, the packet is 20 bytes: 0 at 10, sel at 12, -1 at 14, 0 at 16 and
        // the protocol version at 18.
        short total = (short) (12 + offset + 2 + 2 + 2 + 2);
        byte[] buf = allocPacket(total);
        Packet.writeShort(buf, 10, (short) offset);
        Packet.writeShort(buf, 12 + offset, sel);
        Packet.writeShort(buf, 12 + offset + 2, (short) -1);
        Packet.writeShort(buf, 12 + offset + 2 + 2, (short) 0);
        Packet.writeShort(buf, 12 + offset + 2 + 2 + 2, AppConfig2.protocolVersion);
        Packet frame = Packet.parse(buf, total);
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 401;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        dispatch(frame);
    }

    public void requestEnter(short a, short b, short c, char[] chars, short d, short e) {
        // format: char data length + chars + a + c + b + d + e + protocol version (short)
        short len = chars != null ? (short) (chars.length * 2) : 0;
        short total = (short) (12 + len + 2 + 2 + 2 + 2 + 2 + 2);
        byte[] buf = allocPacket(total);
        Packet.writeShort(buf, 10, len);
        if (len > 0) {
            Packet.putChars(buf, 12, chars, chars.length);
        }
        Packet.writeShort(buf, 12 + len, a);
        Packet.writeShort(buf, 12 + len + 2, c);
        Packet.writeShort(buf, 12 + len + 2 + 2, b);
        Packet.writeShort(buf, 12 + len + 2 + 2 + 2, d);
        Packet.writeShort(buf, 12 + len + 2 + 2 + 2 + 2, e);
        Packet.writeShort(buf, 12 + len + 2 + 2 + 2 + 2 + 2, AppConfig2.protocolVersion);
        Packet frame = Packet.parse(buf, total);
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 402;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        dispatch(frame);
    }

    public void requestTables(short a, short b, short c, short d, short e) {
        // data length 0, then a + c + b + d + e + protocol version (short)
        int len = 0;
        // With no data block the layout is fixed at 24 bytes: a at 12, c at 14, b at 16, d at 18,
        // e at 20 and the protocol version at 22.
        short total = (short) (12 + len + 2 + 2 + 2 + 2 + 2 + 2);
        byte[] buf = allocPacket(total);
        Packet.writeShort(buf, 10, (short) len);
        Packet.writeShort(buf, 12 + len, a);
        // As in requestEnter, c is written before b.
        Packet.writeShort(buf, 12 + len + 2, c);
        Packet.writeShort(buf, 12 + len + 2 + 2, b);
        Packet.writeShort(buf, 12 + len + 2 + 2 + 2, d);
        Packet.writeShort(buf, 12 + len + 2 + 2 + 2 + 2, e);
        Packet.writeShort(buf, 12 + len + 2 + 2 + 2 + 2 + 2, AppConfig2.protocolVersion);
        Packet frame = Packet.parse(buf, total);
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 408;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        dispatch(frame);
    }

    public void submitSelection(short a, short b, short c, short d, short e) {
        // The header plus five shorts gives 20 bytes. The values go in parameter order, unlike
        // requestSitDown.
        int total = 10 + 10;
        byte[] buf = allocPacket((short) total);
        Packet.writeShort(buf, 10, a);
        Packet.writeShort(buf, 12, b);
        Packet.writeShort(buf, 14, c);
        Packet.writeShort(buf, 16, d);
        Packet.writeShort(buf, 18, e);
        Packet frame = Packet.parse(buf, total);
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 115;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        dispatch(frame);
    }

    public void stop() {
        // A header-only request of 10 bytes with no body. It differs from requestLeave, raiseHand
        // and logout only in the checksum constant.
        int total = 10;
        byte[] buf = allocPacket((short) total);
        Packet frame = Packet.parse(buf, total);
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 116;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        dispatch(frame);
    }

    public void requestSitDown(short a, short b, short c, short d, short e) {
        // short a, short c, short b, short d, short e
        int total = 10 + 10;
        byte[] buf = allocPacket((short) total);
        Packet.writeShort(buf, 10, a);
        // Swaps b and c on the wire, the same as requestTables.
        Packet.writeShort(buf, 12, c);
        Packet.writeShort(buf, 14, b);
        Packet.writeShort(buf, 16, d);
        Packet.writeShort(buf, 18, e);
        Packet frame = Packet.parse(buf, total);
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 111;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        dispatch(frame);
    }

    public void requestLeave() {
        // Header-only, 10 bytes; only the checksum constant sets it apart.
        int total = 10;
        byte[] buf = allocPacket((short) total);
        Packet frame = Packet.parse(buf, total);
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 113;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        dispatch(frame);
    }

    public void retryMatch(short a) {
        // The packet is 15 bytes: the protocol version at 10, a at 12 and the single byte
        // AppConfig2.protocolType at 14.
        int total = 10 + 5;
        byte[] buf = allocPacket((short) total);
        Packet.writeShort(buf, 10, AppConfig2.protocolVersion);
        Packet.writeShort(buf, 12, a);
        buf[14] = AppConfig2.protocolType;
        Packet frame = Packet.parse(buf, total);
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 407;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        dispatch(frame);
    }

    public void sendText(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int start = 0;
        // len covers the two fixed bytes at 12 and 13 plus two bytes per char, and total adds the
        // 10-byte header and the 2-byte length field. Example: "hi" gives len 6 and total 18, with
        // the characters starting at offset 14. start is always 0 here.
        short len = (short) (chars.length * 2 + 2);
        short total = (short) (10 + 2 + len);
        byte[] buf = allocPacket(total);
        Packet.writeShort(buf, 10, len);
        buf[12] = -2;
        buf[13] = -1;
        Packet.writeChars(buf, 12 + start + 2, chars, 0, chars.length);
        Packet frame = Packet.parse(buf, total);
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 124;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        dispatch(frame);
    }

    public void choose(int value) {
        // The body is one int, so the packet is 14 bytes with value at offset 10.
        int total = 10 + 4;
        byte[] buf = allocPacket((short) total);
        Packet.writeInt(buf, 10, value);
        Packet frame = Packet.parse(buf, total);
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 114;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        dispatch(frame);
    }

    public void raiseHand() {
        // Header-only, 10 bytes; only the checksum constant sets it apart.
        int total = 10;
        byte[] buf = allocPacket((short) total);
        Packet frame = Packet.parse(buf, total);
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 112;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        dispatch(frame);
    }

    public void leaveRoom(short a, short b) {
        // The packet is 16 bytes: a at 10, b at 12 and the protocol version at 14.
        int total = 10 + 6;
        byte[] buf = allocPacket((short) total);
        Packet.writeShort(buf, 10, a);
        Packet.writeShort(buf, 12, b);
        Packet.writeShort(buf, 14, AppConfig2.protocolVersion);
        Packet frame = Packet.parse(buf, total);
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 105;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        dispatch(frame);
    }

    public void logout() {
        // Header-only, 10 bytes; only the checksum constant sets it apart.
        int total = 10;
        byte[] buf = allocPacket((short) total);
        Packet frame = Packet.parse(buf, total);
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 101;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        dispatch(frame);
    }

    public void sendBytes(byte[] data) {
        // Null data is sent as an empty block, giving len 0 and a 12-byte packet. len and total
        // are shorts, so data longer than 32755 bytes wraps them, and the packet size then no
        // longer follows data.length.
        short len = data != null ? (short) data.length : 0;
        short total = (short) (10 + 2 + len);
        byte[] buf = allocPacket(total);
        Packet.writeShort(buf, 10, len);
        if (len > 0) {
            System.arraycopy(data, 0, buf, 12, len);
        }
        Packet frame = Packet.parse(buf, total);
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 500;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        dispatch(frame);
    }

    /**
     * Each game's sender sends the flag as its game data (opcode 1).
     */
    public void setEnabled(boolean connected) {
        // The payload is two bytes, opcode 1 followed by 1 or 0, so sendBytes builds a 14-byte
        // packet.
        ByteArrayOutputStream out = game(1);
        put(out, connected ? 1 : 0, 1);
        sendBytes(out.toByteArray());
    }

    /**
     * Game data (command 500) starts with the game's opcode; put appends a value of size bytes,
     * big-endian.
     */
    protected static ByteArrayOutputStream game(int op) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so the opcode always takes
        // exactly one byte.
        out.write(op);
        return out;
    }

    /**
     * Example: value 0x0102 with size 2 writes 0x01 and then 0x02. Size 1 writes only the low
     * byte, and a size of 0 or less writes nothing.
     */
    protected static void put(ByteArrayOutputStream out, int value, int size) {
        for (int i = size - 1; i >= 0; i--) {
            out.write(value >> (8 * i));
        }
    }

    public void setSeat(byte value) {
        // no-op
    }

    /**
     * Every sender ends here, including both sending branches of login. Because this method is
     * protected and not final, a subclass can override it to change where frames go.
     */
    protected void dispatch(Packet frame) {
        connection.queuePacket(frame);
    }

    public void sendTimed(int a, int b, int c, byte d, int e) {
        // int + int + int + byte + int = 27
        int total = 10 + 17;
        byte[] buf = allocPacket((short) total);
        Packet.writeInt(buf, 10, a);
        Packet.writeInt(buf, 14, b);
        Packet.writeInt(buf, 18, c);
        // d is a single byte at 22, so e starts at the unaligned offset 23 and ends at 26, filling
        // the 27-byte packet.
        buf[22] = d;
        Packet.writeInt(buf, 23, e);
        Packet frame = Packet.parse(buf, total);
        frame.sessionId = UiConfig.mode;
        frame.flags = AppConfig2.flags;
        frame.type = 0;
        frame.extraLength = 0;
        frame.checksum = 416;
        frame.reserved = 10;
        frame.retries = 500;
        frame.errorCount = 2;
        dispatch(frame);
    }
}
