/**
 * What an IM transport (HttpCommunicator2, SocketClient) reports to the one who queued the data:
 * a reply or received line, progress, an error with its code, and a change of the proxy route.
 */
public interface ConnectionListener {

    /**
     * data is the whole reply for HTTP, or one received line for a socket.
     */
    public void onResult(String url, String data);

    public void onStatus(String url, int status);

    public void onError(String url, int errorCode, String message);

    public void onProxyChanged(boolean useProxy);
}
