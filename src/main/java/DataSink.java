/**
 * Receives the progress, data and end-of-transfer callbacks of a download.
 */
public interface DataSink extends Display2 {
	void onComplete();

	void onProgress(int bytesLeft, int length, int percent);

	void onData(byte[] data, int validLength);

	void onEnd();

	void onCancel();

    void onChunk(byte[] body);
} // end interface
