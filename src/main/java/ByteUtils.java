// 大端写入：short 写 2 字节，int 与 long 写低 4 字节；
public class ByteUtils {

	public static void write(byte[] data, int pos, short v) {
		// Example: 0x1234 is written as 0x12 at pos and 0x34 at pos + 1.
		data[pos] = (byte) (v >> 8);
		data[pos + 1] = (byte) v;
	}

	public static void write(byte[] data, int pos, long v) {
		AppUtils.writeIntBigEndian(data, pos, v);
	}
}
