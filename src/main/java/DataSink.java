/**
 * Sheng Ji's sender (game slot 5): trump calls, the buried cards, plays and the round's steps.
 */
public interface DataSink extends Display2 {
	void onComplete();

	void onProgress(int bytesLeft, int length, int percent);

	void onData(byte[] data, int validLength);

	void onEnd();

	void onCancel();

    void onChunk(byte[] body);

	void start(boolean auto);
} // end interface
