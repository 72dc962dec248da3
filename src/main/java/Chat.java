/*
 * Holds one HTTP request and the results of running it: URL, method (GET unless set), body bytes,
 * headers, retry count, type, id, priority, listener and an async flag, plus a public status code
 * and byte counters that start at -1 and 0. Body arrays are copied on the way in and on the way
 * out, so the caller's array and any returned array never share storage with the request. Every
 * constructor ends in the four-argument one.
 */
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

// HTTP通信；
public class Chat {
	private int retries = 1;

	private int type = 50;

	private String description = null;

	private String url;

	private String urlCopy;

	private String httpMethod = "GET";

	private int id = 0;

	private final ItemMoveListener listener;

	private byte[] body;

	private Hashtable headers = new Hashtable();

	private boolean followRedirects = false;

	private boolean keepAlive = false;

	// 通信缓冲尺寸；
	private int bufferSize = 16384;

	private short priority = 0;

	private OutputStream outputStream = null;

	/**
	 * Stays -1 until something assigns it; this field and the byte counters below are public and
	 * have no setters.
	 */
	public int statusCode = -1;

	public long bytesSent = 0;

	public long bytesReceived = 0;

	public long contentLength = 0;

	private String responseText = null;

	public final boolean async;

	public String getResponseText() {
		return responseText;
	}

	public short getPriority() {
		return this.priority;
	}

	/**
	 * Same as the three-argument form, then replaces the default priority of 0.
	 */
	public Chat(short priority, String url, byte[] body, ItemMoveListener listener) {
		this(url, body, listener, false);
		this.priority = priority;
	}

	public Chat(String url, byte[] body, ItemMoveListener listener) {
		this(url, body, listener, false);
	}

	public Chat(String url, byte[] body, ItemMoveListener listener, boolean async) {
		this.url = url;
		if (url != null) {
			this.urlCopy = this.url.substring(0, this.url.length());
		} else {
			urlCopy = null;
		}
		this.listener = listener;

		// A null body stays null; otherwise the request keeps its own copy, so later changes to
		// the caller's array don't reach it.
		if (body == null) {
			this.body = null;
		} else {
			this.body = new byte[body.length];
			System.arraycopy(body, 0, this.body, 0, this.body.length);
		}
		this.async = async;
	}

	public String getUrl() {
		return this.url;
	}

	/**
	 * Unlike the constructor, a null url throws NullPointerException here, because substring is
	 * called on it.
	 */
	public void setUrl(String url) {
		this.url = url;
		this.urlCopy = this.url.substring(0, this.url.length());
	}

	public void setUrlCopy(String urlCopy) {
		this.urlCopy = urlCopy;
	}

	public String getUrlCopy() {
		return urlCopy;
	}

	public ItemMoveListener getListener() {
		return listener;
	}

	/**
	 * Each call returns a fresh copy, or null when no body is set, so callers can change the
	 * result freely.
	 */
	public byte[] getBody() {
		byte[] bytes = null;
		if (this.body == null) {
			bytes = null;
		} else {
			bytes = new byte[this.body.length];
			System.arraycopy(this.body, 0, bytes, 0, bytes.length);
		}
		return bytes;
	}

	public void setBody(byte[] bytes) {
		this.body = null;
		if (bytes != null) {
			this.body = new byte[bytes.length];
			System.arraycopy(bytes, 0, this.body, 0, this.body.length);
		}
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return this.description;
	}

	public String getMethod() {
		return httpMethod;
	}

	public void setMethod(String method) {
		this.httpMethod = method;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public int getRetries() {
		return this.retries;
	}

	/**
	 * Hashtable rejects a null key or value with NullPointerException; a repeated key replaces the
	 * earlier value.
	 */
	public void setHeader(String key, String value) {
		headers.put(key, value);
	}

	public String getHeader(String key) {
		return (String) headers.get(key);
	}

	public Enumeration getHeaderNames() {
		return headers.keys();
	}

	public boolean isKeepAlive() {
		return keepAlive;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
