/**
 * Bytes of a cached image.
 */
public class ByteHolder {
	private final byte[] data;

	public ByteHolder(byte[] data) {
		// The array is kept as given, not copied; later changes to it show through getData.
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
