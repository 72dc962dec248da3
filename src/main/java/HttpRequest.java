import java.util.Hashtable;

/**
 * One request of the IM's HTTP transport (HttpCommunicator2): url, body, method and the listener
 * that gets the reply; allowWml lets a WML reply be fetched again as WML 1.1.
 */
public class HttpRequest {
    private final String url;
    private final byte[] body;
    private final String method;
    private final ConnectionListener listener;
    public boolean allowWml;
    /**
     * headers stays mutable; url, body, method and listener are fixed at construction.
     */
    public Hashtable headers = new Hashtable();
    /**
     * -1 until the reply's length is known.
     */
    public long contentLength = -1;
    public int bytesRead = 0;
    /**
     * Stays 0 until setId is called.
     */
    private int id;

    public HttpRequest(String url, byte[] body, String method, ConnectionListener listener, boolean allowWml) {
        this.url = url;
        this.body = body;
        this.method = method;
        this.listener = listener;
        this.allowWml = allowWml;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getBody() {
        return body;
    }

    public String getMethod() {
        return method;
    }

    public ConnectionListener getListener() {
        return listener;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
