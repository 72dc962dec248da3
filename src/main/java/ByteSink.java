/**
 * Dou Dizhu's sender (game slot 2): setFlag bids, write plays cards (null passes); isReady
 * reports whether write can reach the server.
 */
public interface ByteSink extends Display2 {
	void setFlag(byte flag);
	boolean isReady();
	
	// writes some data
	boolean write(byte[] data);
}
