import java.io.DataInputStream;
import java.io.IOException;

/**
 * One game-server frame. On the wire, both ways, all big-endian: u16 total (counting itself),
 * i16 sequence, i16 lastSequence, i16 flags, u8 version, u8 type, i32 sessionId, u8 extraLength,
 * extra, i16 command (checksum), i16 subcode (reserved), i32 retries, then the payload
 * (total - 23 - extraLength bytes). Connection.parsePacket reads it; toBytes writes it.
 */
public class Packet {
	// The sequence pair is the session's, not the frame's: parsePacket stores the server's, and
	// every frame sent carries them back.
	public static short sequence = 0;
	public static short lastSequence = 0;
	// Frames built by parse so far.
	public static int counter = 0;

	public short totalLength;
	public short flags;
	public short checksum;
	public short reserved;
	public byte version;
	public byte type;
	public byte extraLength;
	public int sessionId;
	public int payloadLength;
	public int retries;
	public int errorCount;
	public byte[] extra;
	public byte[] payload;

	/**
	 * A frame whose payload is the first length bytes of buf. The header fields are set by the
	 * caller.
	 */
	public static Packet parse(byte[] buf, int length) {
		Packet packet = new Packet();
		// The payload is copied, so the caller may reuse buf afterwards.
		packet.payload = new byte[length];
		System.arraycopy(buf, 0, packet.payload, 0, length);
		packet.payloadLength = length;
		counter++;
		return packet;
	}

	// The version byte carries errorCount.
	public byte[] toBytes() {
		// extraLength counts only when extra is set; & 0xFF reads it as 0..255.
		int extraLen = this.extra != null ? this.extraLength & 0xFF : 0;
		// 23 header bytes: 2+2+2+2+1+1+4+1 before extra and 2+2+4 after it. 5 extra bytes and a
		// 10-byte payload give 38.
		int total = 23 + extraLen + this.payloadLength;
		byte[] buf = new byte[total];
		// A total above 32767 is negative as a short, but its low 16 bits are still the u16 on the
		// wire.
		this.totalLength = (short) total;
		writeShort(buf, 0, (short) total);
		writeShort(buf, 2, sequence);
		writeShort(buf, 4, lastSequence);
		writeShort(buf, 6, this.flags);
		buf[8] = (byte) this.errorCount;
		buf[9] = this.type;
		writeInt(buf, 10, this.sessionId);
		buf[14] = (byte) extraLen;
		if (extraLen > 0) {
			System.arraycopy(this.extra, 0, buf, 15, extraLen);
		}
		int i = 15 + extraLen;
		writeShort(buf, i, this.checksum);
		writeShort(buf, i + 2, this.reserved);
		writeInt(buf, i + 4, this.retries);
		if (this.payloadLength > 0) {
			System.arraycopy(this.payload, 0, buf, i + 8, this.payloadLength);
		}
		return buf;
	}

	public static void writeShort(byte[] buf, int offset, short value) {
		// High byte first (big-endian).
		buf[offset] = (byte) (value >> 8);
		buf[offset + 1] = (byte) value;
	}

	public static void writeInt(byte[] buf, int offset, int value) {
		AppUtils2.writeInt(buf, offset, value);
	}

	// Four bytes: the low int of value.
	public static void writeInt(byte[] buf, int offset, long value) {
		writeInt(buf, offset, (int) value);
	}

	// Seconds since the epoch.
	public static int now() {
		return (int) (System.currentTimeMillis() / 1000);
	}

	// UTF-16 big-endian, two bytes a char.
	public static void putChars(byte[] buf, int offset, char[] chars, int count) {
		writeChars(buf, offset, chars, 0, count);
	}

	public static void writeChars(byte[] buf, int offset, char[] chars, int start, int count) {
		for (int i = 0; i < count; i++) {
			buf[offset + 2 * i] = (byte) (chars[start + i] >> 8);
			buf[offset + 2 * i + 1] = (byte) chars[start + i];
		}
	}

	public static void readChars(byte[] data, int offset, char[] chars, int count) {
		for (int i = 0; i < count; i++) {
			// & 0xFF keeps the signed bytes from sign-extending into the char.
			chars[i] = (char) (((data[offset + 2 * i] & 0xFF) << 8) | (data[offset + 2 * i + 1] & 0xFF));
		}
	}

	// Little-endian readers for the game sub-payloads; a short read gives 0.
	public static int readIntLE(DataInputStream in) {
		try {
			int b0 = in.readUnsignedByte();
			int b1 = in.readUnsignedByte();
			int b2 = in.readUnsignedByte();
			int b3 = in.readUnsignedByte();
			// First byte lowest: 01 02 00 00 reads as 0x0201 = 513.
			return b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
		} catch (IOException e) {
			return 0;
		}
	}

	public static short readShortLE(DataInputStream in) {
		try {
			int b0 = in.readUnsignedByte();
			int b1 = in.readUnsignedByte();
			// The cast keeps the sign: FF FF reads as -1.
			return (short) (b0 | (b1 << 8));
		} catch (IOException e) {
			return 0;
		}
	}
}
