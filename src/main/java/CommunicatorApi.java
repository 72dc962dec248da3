/*
 * Declares the operations of a request communicator: setting client info and base URL, starting
 * and shutting down, queueing, updating or removing batches of requests, and sending categorized,
 * GET or POST requests.
 */
import java.util.Vector;

public interface CommunicatorApi {

	public void setClientInfo(String app, String version, String platformName);

	public void start();

	public void enqueueAll(Vector requests);

	public void updateAll(Vector callbacks);

	public void removeAll(Vector reqIds);

	public void shutdown();

	public void setBaseUrl(String url);

	public void sendRequest(int category, String method, String mimeType,
			String producedMime, String acceptedMime, String[] data,
			byte channelId, int requestId);

	public void sendGet(String method, String[] data);

	public void sendPost(String method, String[] data, String mimeType,
			String producedMime, String charset, String[][] data2);

}
