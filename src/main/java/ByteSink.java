/**
 * Byte output target; isReady reports whether write can accept data.
 */
public interface ByteSink extends Display2 {
	void setFlag(byte flag);
	boolean isReady();
	
	// writes some data
	boolean write(byte[] data);
}
