/**
 * The login's digest: encode gives the 16-byte MD5 (RFC 1321) of its input. A password hash is
 * the digest of the password, and the login frame carries the digest of that hash.
 */
public class DataCodec {
	private static final int[] SHIFT = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
	private static int[] table = null;

	public static byte[] encode(byte[] data) {
		if (table == null) {
			int[] t = new int[64];
			for (int i = 0; i < 64; i++) {
				// Casting through long keeps the low 32 bits of values up to 2^32, which a direct
				// int cast would clamp.
				t[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
			}
			table = t;
		}
		int n = data.length;
		// Leaves room for the data, the 0x80 marker and an 8-byte length, rounded up to a multiple
		// of 64: n=16 gives 64, n=56 gives 128.
		byte[] msg = new byte[((n + 8) / 64 + 1) * 64];
		System.arraycopy(data, 0, msg, 0, n);
		msg[n] = (byte) 0x80;
		long bits = (long) n * 8;
		for (int i = 0; i < 8; i++) {
			// The bit length goes into the last 8 bytes, least significant byte first.
			msg[msg.length - 8 + i] = (byte) (bits >>> (8 * i));
		}
		int[] h = { 0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476 };
		int[] w = new int[16];
		for (int block = 0; block < msg.length; block += 64) {
			for (int i = 0; i < 16; i++) {
				int j = block + i * 4;
				// Each 64-byte block is read as 16 little-endian words.
				w[i] = (msg[j] & 0xFF) | (msg[j + 1] & 0xFF) << 8 | (msg[j + 2] & 0xFF) << 16 | (msg[j + 3] & 0xFF) << 24;
			}
			int a = h[0], b = h[1], c = h[2], d = h[3];
			for (int i = 0; i < 64; i++) {
				int f, g;
				if (i < 16) {
					f = (b & c) | (~b & d);
					g = i;
				} else if (i < 32) {
					f = (d & b) | (~d & c);
					g = (5 * i + 1) & 15;
				} else if (i < 48) {
					f = b ^ c ^ d;
					g = (3 * i + 5) & 15;
				} else {
					f = c ^ (b | ~d);
					g = (7 * i) & 15;
				}
				int s = SHIFT[(i >> 4) * 4 + (i & 3)];
				int x = a + f + table[i] + w[g];
				a = d;
				d = c;
				c = b;
				b += (x << s) | (x >>> (32 - s));
			}
			h[0] += a;
			h[1] += b;
			h[2] += c;
			h[3] += d;
		}
		byte[] out = new byte[16];
		for (int i = 0; i < 16; i++) {
			// The four state words are written out least significant byte first.
			out[i] = (byte) (h[i >> 2] >>> (8 * (i & 3)));
		}
		return out;
	}
}
