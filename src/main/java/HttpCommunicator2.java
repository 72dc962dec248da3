/*
 * Runs HTTP requests, queued through enqueue or handle, on worker threads that the constructor
 * creates and starts. enqueue appends to pendingRequests under the lock monitor and wakes any
 * waiting threads. The package-level static accessors hand the running flag, that monitor, the
 * pending vector and performRequest to other classes in the package. performRequest does one full
 * exchange and reports status, errors and the UTF-8 decoded body to the request's
 * ConnectionListener. All requests share the useProxy choice: a request that succeeds only after
 * flipping it stores the new value, and any failed request resets it to false.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpCommunicator2 extends ActionTask {
	/**
	 * Last id handed out, guarded by lock and pre-incremented, so the first request gets id 1.
	 */
	private int requestCounter = 0;
	private Vector pendingRequests = new Vector();
	private WorkerThread[] workers;
	private int workerCount;
	private int maxPending;
	/**
	 * The unknown-length body loop reads this on each byte and aborts once it is false; it is
	 * volatile so that loop sees writes from other threads.
	 */
	private volatile boolean running = false;
	private boolean disposed = false;

	private boolean useProxy;
	/**
	 * Zero-length array used only as the monitor for the queue and the counter.
	 */
	private int[] lock = new int[0];

	/**
	 * Sets one worker and a limit of ten pending requests, and starts the workers at once, so any
	 * later call to start3 throws.
	 */
	public HttpCommunicator2() {
		super(0);
		workerCount = 1;
		maxPending = 10;
		workers = new WorkerThread[workerCount];
		for (int i = 0; i < workerCount; i++) {
			workers[i] = new WorkerThread(this);
			workers[i].setPriority(Thread.MIN_PRIORITY);
		} // end for
		start3();
    } // end constr

	/**
	 * Statuses pass through here only on the first pass, so the nested WML pass does not repeat
	 * them to the listener.
	 */
	private void notifyStatus(HttpRequest current, int status, boolean WML11) {
		if (!WML11) {
			current.getListener().onStatus(current.getUrl(), status);
		}
	}

	/**
	 * Ends with onError or onResult, unless the WML branch hands the request to a nested call that
	 * does that reporting itself.
	 */
	private void performRequest(HttpRequest current, WorkerThread worker,
			boolean WML11) {
		ConnectionListener listener = current.getListener();
		HttpConnection conn = null;
		DataInputStream in = null;
		DataOutputStream out = null;
		ByteArrayOutputStream bytes = null;
		byte[] result = null;

		String message = "";
		boolean error = false;
		// Local proxy choice that the retry may flip; it reaches the field only on success.
		boolean newUseProxy = useProxy;

		// Set after the single proxy-flip retry or after any redirect; once it is set, a failing
		// getResponseCode is rethrown instead of retried.
		boolean successfulAlready = false;
		try {
			notifyStatus(current, 1, WML11);

			String url = current.getUrl();
			int responseCode = -1;
			// Leaves only by break on a non-redirect response or by an exception; redirect counts
			// Location hops, not retries.
			for (int redirect = 0;;) {
				conn = openConnection(url, current, newUseProxy);
				// send the request body, if any
				byte[] body = current.getBody();
				// A null or empty body sends no Content-Length and opens no output stream.
				if (body != null && body.length != 0) {
					conn.setRequestProperty("Content-Length", String
							.valueOf(body.length));
					out = conn.openDataOutputStream();
					out.write(body);
				}

				try {
					responseCode = conn.getResponseCode();
				} catch (Throwable t) {
					t.printStackTrace();
					if (successfulAlready == false) {
						// first failure: retry once with the proxy setting flipped

						newUseProxy = !newUseProxy;// change
						successfulAlready = true;
						try {
							if (out != null) {
								out.close();
							}
							conn.close();
							Thread.sleep(100);
						} catch (Throwable t2) {
						} // end try 2

						continue;// retry
					} // end if force switch

					throw t;
				} // end try get
				// follow redirects
				if ((responseCode == HttpConnection.HTTP_MOVED_PERM || responseCode == HttpConnection.HTTP_MOVED_TEMP)
						&& redirect < 3) { // MAX_NUM_REDIRECT
					// Up to three 301/302 hops are followed; a fourth redirect leaves the loop
					// and, since it is not 200, is reported as an error with its code.
					url = conn.getHeaderField("Location");
					if (url == null) {
						throw new IOException("Redirect failed!");
					}
					try {
						if (out != null) {
							out.close();
						}
						conn.close();
						Thread.sleep(100);
					} catch (Throwable t2) {
					}
					successfulAlready = true;
					redirect++;
				} else {
					break;// non-redirect
				} // end if redirect

			} // end for
			notifyStatus(current, 2, WML11);

			if (responseCode == HttpConnection.HTTP_OK) {
				int size;
				// Lower-casing, with a missing type read as empty, makes the WML check
				// case-insensitive and keeps null out of it.
				String contentType = conn.getType();
				contentType = contentType == null ? "" : contentType
						.toLowerCase();
				if (!WML11
						&& current.allowWml
						&& (contentType.indexOf("text/vnd.wap.wml") != -1 || contentType
								.indexOf("application/vnd.wap.wmlc") != -1)) {
					// for a WML1.1

					performRequest(current, worker, true);
					// The nested call opened its own connection and did all the reporting, so
					// returning skips status 4 and the result below, while finally still closes
					// this pass's resources.
					return;

				} // end if wml 11

				current.contentLength = conn.getLength();
                in = conn.openDataInputStream();
				bytes = new ByteArrayOutputStream();
				// The length is narrowed to int; -1 means unknown and selects the byte-by-byte
				// loop, and any other negative value fails.
				size = (int) conn.getLength();

				if (size != -1) {
					if (size < 0) {
						throw new IOException("Invalid content length: " + size);
					}
					// Each read asks for at most 512 bytes and never more than remain, so 1300
					// bytes take at least reads of 512, 512 and 276; a stream that ends early
					// raises EOFException.
					byte[] chunk = new byte[512];
					int remaining = size;
					while (remaining > 0) {
						int n = in.read(chunk, 0,
								remaining < chunk.length ? remaining : chunk.length);
						if (n == -1) {
							throw new EOFException();
						}
						bytes.write(chunk, 0, n);
						remaining -= n;
					}
					result = bytes.toByteArray();
					current.bytesRead = size;
				} else {
					// With unknown length, bytes are read one at a time until end of stream, and
					// an IOException is thrown as soon as the communicator stops running or this
					// worker is flagged cancelled.
					int d;
					while ((d = in.read()) != -1) {
						if (!running || worker.cancelled) {
							throw new IOException(
									"HttpCommunicator closed or msg caceled!");
						}
						bytes.write(d);
						current.bytesRead++;
					} // end while

					bytes.flush();

                    result = bytes.toByteArray();
				}

			} else {
				// get error
				error = true;
				// Any final code other than 200, including a redirect that was not followed,
				// becomes an error carrying the code and the server's message.
				message = "Response code: " + responseCode + " "
						+ conn.getResponseMessage();
			}
			// This is inside the try, so an exception skips it; status 4 below is sent either way.
			listener.onStatus(current.getUrl(), 3);
		} catch (IllegalArgumentException e) {
			// Each catch only records a message prefixed with the exception type; reporting waits
			// until finally has closed the connection.
			error = true;
			message = "IllegalArgumentException: " + e.getMessage();
		} catch (ClassCastException e) {
			error = true;
			message = "ClassCastException: " + e.getMessage();
		} catch (ConnectionNotFoundException e) {
			error = true;
			message = "ConnectionNotFoundException: " + e.getMessage();
		} catch (IOException e) {
			error = true;
			message = "IOException: " + e.getMessage();
		} catch (SecurityException e) {
			error = true;
			message = "SecurityException: " + e.getMessage();
		} catch (Throwable e) {
			error = true;
			message = "Throwable: " + e.getMessage();
		} finally {
			if (bytes != null) {
				try {
					bytes.close();
				} catch (IOException e) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (IOException e) {
				}
			}
		} // end try
		listener.onStatus(current.getUrl(), 4);
		if (error) {
			try {
				// A failure resets the shared choice to a direct connection for the next request.
				useProxy = false;
				listener.onError(current.getUrl(), 43, message);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else { // success
			// Only a success reached through the flipped setting updates the shared value and
			// tells the listener.
			if (useProxy != newUseProxy) {
				setUseProxy(newUseProxy);

				listener.onProxyChanged(newUseProxy);
			} // end if change
			try {
				// A failure while decoding or inside onResult is reported through onError instead.
				String remote = AppUtils.fromUtf8Bytes(result);
				listener.onResult(current.getUrl(), remote);
			} catch (Throwable t) {
				t.printStackTrace();

				listener.onError(current.getUrl(), 43, t.toString());
			}
		}
    } // end performRequest

    /**
     * Package-level accessors that expose internal state and performRequest to other classes in
     * the package.
     */
    static boolean isRunning(HttpCommunicator2 h){
        return h.running;
    }

    static int[] getLock(HttpCommunicator2 h){
        return h.lock;
    }

    static Vector getPendingRequests(HttpCommunicator2 h){
        return h.pendingRequests;
    }

    static void performRequestFor(HttpCommunicator2 h, HttpRequest r, WorkerThread t, boolean b){
        h.performRequest(r, t, b);
    }

    private static HttpConnection openConnection(String url,
            HttpRequest request, boolean proxy) throws IOException {
        HttpConnection conn = null;
        if (proxy) {
            // go through the WAP gateway and name the real host in X-Online-Host
            String host = null;
            String remotePath = null;
            int httpSchemePrefixLength = "http://".length();
            int slashIndex = url.indexOf('/', httpSchemePrefixLength);
            if (slashIndex < 0) {
                host = url.substring(httpSchemePrefixLength);
                remotePath = "";
            } else {
                host = url.substring(httpSchemePrefixLength, slashIndex);
                remotePath = url.substring(slashIndex);
            } // end if
            conn = (HttpConnection) Connector.open("http://10.0.0.172:80" + remotePath);
            conn.setRequestProperty("X-Online-Host", host);

        } else {
            conn = (HttpConnection) Connector.open(url);
        } // end if
        // The method and every entry of the request's header table are applied to both direct and
        // gateway connections.
        conn.setRequestMethod(request.getMethod());

        // set headers
        for (Enumeration e = request.headers.keys(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            conn.setRequestProperty(key, (String) request.headers.get(key));
        } // end for

        return conn;
    } // end method

    /**
     * Returns -1 without queuing when disposed or when ten requests are already pending, and
     * otherwise the new id; status 0 is sent while the lock is still held.
     */
    public int enqueue(HttpRequest request) {
        synchronized (lock) {
            if (disposed || pendingRequests.size() >= maxPending) {
                return -1;
            } // end if
            request.setId(++requestCounter);
            pendingRequests.addElement(request);
            HttpRequest current = request;

            ConnectionListener listener = current.getListener();
            listener.onStatus(current.getUrl(), 0);

            lock.notifyAll();
            return requestCounter;
        } // end sync
    } // end method

    /**
     * Throws IllegalStateException when already running or disposed, so once the constructor has
     * called it, every later call throws.
     */
    public void start3() {
        if (disposed || running) {
            throw new IllegalStateException(
                    "HttpCommunicator already in using or disposed!");
        }
        running = true;

        for (int i = 0; i < workerCount; i++) {
            workers[i].start();
        } // end for

    } // end method

    public void execute() {
        cancelAll();
    }

    /**
     * Clears the queue and wakes waiters under the lock, then flags every worker cancelled, which
     * makes an unknown-length read in progress fail; nothing here clears the flag.
     */
    public void cancelAll() {
        synchronized (lock) {
            pendingRequests.removeAllElements();
            lock.notifyAll();
        } // end sync

        for (int i = 0; i < workerCount; i++) {
            workers[i].cancelled = true;
        } // end for
    } // end method

    /**
     * Wraps value as a UTF-8 body and queues it; the id or -1 from enqueue is not returned.
     */
    public synchronized void handle(String url, String value, String method,
            ConnectionListener callback) {
        HttpRequest request = new HttpRequest(url, AppUtils.toUtf8Bytes(value), method,
                callback, true);

        enqueue(request);
    }

    public synchronized void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }
}
