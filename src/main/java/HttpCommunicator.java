/*
 * Runs HTTP requests, held as Chat objects, on background Worker threads. enqueue and enqueueAll
 * add requests to the pending Vector while holding the lock monitor and wake threads waiting on
 * it. The workers reach the queue, the started flag and performRequest through the static
 * accessors at the end. performRequest opens a connection, follows redirects and reads the body
 * into memory or into the request's own stream. It reports progress to the request's listener as
 * numbered states through canSwap and ends in notifySwap on success or notifyMove on error. start2
 * starts every worker but the last of two, which startLastWorker starts separately.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpCommunicator {
	private int requestCounter = 0;
	/**
	 * Queue of Chat requests waiting for a worker; this class changes it only while holding lock,
	 * and caps it at maxPending.
	 */
	private Vector pending = new Vector();
	private Worker[] workers;
	private final int workerCount;
	private final int maxPending;

	private int mode = 0;
	/**
	 * Set once by start2 and read by workers through isStarted; when it is false, body reading in
	 * performRequest aborts.
	 */
	private volatile boolean started = false;
	private boolean disposed = false;
	/**
	 * Host the next request tries first; performRequest toggles a local copy on a failed first
	 * attempt and writes it back only after a successful request.
	 */
	private volatile boolean useAltHost = false; // 是否已经切换默认的网络站点
	/**
	 * Zero-length array used only as a monitor for the pending queue and for waking waiting
	 * threads.
	 */
	private int[] lock = new int[0];

	/*
	 * Q-UA: ${应用程序标识}-${目标平台}/${文档版本号} ${网络API标识}/${网络API版本号}
	 */
	private String appName; // 应用程序标识
	private String appVersion; // 文档版本号
	private static String platform; // 目标平台
	private static String clientName = "TTMobile";// 网络API标识
	private static String clientVersion = "01.01.00"; // 网络API版本号
	private String qUaHeader; // Q-UA头
	GameScreen3 game;
	/**
	 * Guards startLastWorker so the last worker is started at most once.
	 */
	public boolean launched = false;

	/**
	 * Fixes two workers and a cap of 80 pending requests; the threads are created here but started
	 * only by start2 and startLastWorker.
	 */
	public HttpCommunicator(GameScreen3 game) {
		this.game = game;
		workerCount = 2;
		maxPending = 80;
		mode = 0;
		createWorkers(workerCount, maxPending);
	}

	private void createWorkers(int workerCount, int maxPending) {
		workers = new Worker[workerCount];
		for (int i = 0; i < workerCount; ++i) {
			workers[i] = new Worker(this);
			workers[i].setPriority(Thread.NORM_PRIORITY);
		}
	}

	/*
	 * 通知状态转变
	 */
	private void notifyState(Chat originalRequest, Chat request,
			int state, boolean wmlRetry) {
		// On the WML retry pass, states 1 and 2 are not reported again because the first pass
		// already reported them.
		if (!wmlRetry) {
			originalRequest.getListener().canSwap(originalRequest, request,
					state);
		}
	}

	/*
	 * 执行请求
	 */
	private void performRequest(Chat originalRequest, Worker worker,
			boolean wmlRetry) {
		// Starts empty and collects headers, length, body or error text for the final callback.
		Chat response = new Chat(null, null, null);
		// Same object as originalRequest, so redirects rewrite the URL and method of the caller's
		// request itself, and a WML retry reuses the redirected URL.
		Chat request = originalRequest;
		ItemMoveListener listener = originalRequest.getListener();
		HttpConnection connection = null;
		DataInputStream stream = null;
		OutputStream outputStream = null;
		ByteArrayOutputStream output = null;
		byte[] body = null;
		String errorMessage = "";
		boolean hasError = false;
		boolean redirected = false;
		// Local copy of the shared host choice; it is toggled on a failed first attempt and
		// written back only on success.
		boolean lastAttemptUsedAlt = useAltHost;
		int redirectCount = 0;
		int responseCode = -1;
		try {
			notifyState(originalRequest, null, 1, wmlRetry);
			// One pass per attempt: a failed first connection retries on the other host, and each
			// 301/302 reply is followed to its Location.
			for (;;) {
				try {
					connection = openConnection(request, lastAttemptUsedAlt);
					if (request.getMethod().equals("POST")) { // 写Body
						byte[] data = request.getBody();
						outputStream = connection.openOutputStream();
						outputStream.write(data);
					}
					responseCode = connection.getResponseCode();

				} catch (Throwable sv) {
					// Only one retry happens, and only before any redirect, because redirected is
					// also set when a redirect is followed; a second failure is rethrown to the
					// outer handlers.
					if (!redirected) {
						redirected = true;
						lastAttemptUsedAlt = !lastAttemptUsedAlt;
						try {
							if (outputStream != null) {
								outputStream.close();
							}
							if (connection != null) {
								connection.close();
							}
							// Short pause before reconnecting; failures while closing or sleeping
							// are ignored.
							Thread.sleep(100L);
						} catch (Throwable re) {
						}
						continue;
					}
					throw sv;
				}
				// Any code other than 301/302 ends the loop; after 16 redirects a further 301/302
				// also ends it and then reaches the error branch as "Response code: 302 ...".
				if (responseCode != HttpConnection.HTTP_MOVED_TEMP
						&& responseCode != HttpConnection.HTTP_MOVED_PERM
						|| redirectCount >= 16) {
					break;
				}
				String location = connection.getHeaderField("Location");
				// A redirect without a Location header becomes an IOException, reported as
				// NETCLIENT_IOException.
				if (location == null) {
					throw new IOException("Redirect failed!");
				}
				try {
					if (outputStream != null) {
						outputStream.close();
					}
					if (connection != null) {
						connection.close();
					}
					Thread.sleep(100L);
				} catch (Throwable ignored) {
				}
				// Location is resolved against the current URL using the protocol UrlUtil detects;
				// the follow-up is always a GET, so no body is written again.
				short protocol = UrlUtil.detectProtocol(location);
				location = UrlUtil.resolveUrl(location, protocol,
						request.getUrl());
				request.setUrl(location);
				request.setMethod("GET");
				redirected = true;
				++redirectCount;
			}
			notifyState(originalRequest, null, 2, wmlRetry);
			// Only 200 and 206 count as success; a missing content type becomes an empty string so
			// the indexOf checks below need no null test.
			if (responseCode == 200 || responseCode == 206) {
				String contentType = connection.getType();
				String type = null;
				if (contentType != null) {
					type = contentType.toLowerCase();
				} else {
					type = "";
				}
				// An async request answered with WML content is performed once more with wmlRetry
				// set, and this pass returns without callbacks of its own; its finally block still
				// closes the connection first.
				if (!wmlRetry && originalRequest.async
						&& (type.indexOf("text/vnd.wap.wml") != -1 || type
								.indexOf("application/vnd.wap.wmlc") != -1)) {

					performRequest(originalRequest, worker, true);
					return;
				} else {
					response.setHeader("Content-Type", type);

					// A non-empty getResponseText acts as a required substring of the content
					// type; on a mismatch notifyMove reports it and the method returns early,
					// skipping states 4 and 5.
					if (originalRequest.getResponseText() != null
							&& originalRequest.getResponseText().length() > 0
							&& type.indexOf(originalRequest.getResponseText()) == -1) {

						response.setDescription(new StringBuffer()
								.append("UNNeeded content type").append(type)
								.toString());

						listener.notifyMove(originalRequest, response);
						return;
					}
					String cacheControl = connection
							.getHeaderField("cache-control");
					if (cacheControl != null) {
						response.setHeader("cache-control", cacheControl);
					}
					response.setHeader("last-modified", Long.toString(connection
							.getLastModified()));
					response.contentLength = connection.getLength();
					originalRequest.contentLength = response.contentLength;
					// State 3 lets the listener veto reading the body; if it returns false, the
					// response is delivered through notifySwap without a body.
					if (listener.canSwap(originalRequest, response, 3)) {
						stream = connection.openDataInputStream();
						int bytesRead = 0;
						boolean shouldReadMore = false;
						OutputStream os = originalRequest.getOutputStream();

						// Without a caller stream the body is buffered in memory, limited to
						// 0x19000 (102400) bytes unless the request is keep-alive.
						if (os == null) {
							output = new ByteArrayOutputStream();
							byte[] buffer = new byte[1024];
							int total = 0;
							while (true) {
								if ((bytesRead = stream.read(buffer)) <= 0) {
									break;
								}
								originalRequest.bytesReceived += bytesRead;
								// bytesReceived is updated before the check, so the chunk that
								// crosses the limit is counted but not stored; reading then stops
								// and the request is reported as an error.
								if (originalRequest.isKeepAlive()
										|| originalRequest.bytesReceived < 0x19000L) {
									// Reading aborts with an IOException when the communicator is
									// no longer started or the worker's busy flag is set.
									if (!started || worker.busy) {
										throw new IOException(
												"HttpCommunicatorNormal closed or msg caceled!");
									}
									output.write(buffer, 0, bytesRead);
								} else {
									shouldReadMore = true;
									break;
								}
							}
							output.flush();
							body = output.toByteArray();
							response.contentLength = body.length;
							originalRequest.contentLength = body.length;
						} else {

							// With a caller stream, each chunk of getBufferSize bytes is written
							// and flushed straight to it with no size limit; body stays null and
							// contentLength becomes the count written.
							byte[] buffer = new byte[originalRequest
									.getBufferSize()];
							int total = 0;
							while ((bytesRead = stream.read(buffer)) > 0) {

								if (!started || worker.busy) {
									throw new IOException(
											"HttpCommunicatorNormal closed or msg caceled!");
								}

								os.write(buffer, 0, bytesRead);
								os.flush();
								total += bytesRead;
								originalRequest.bytesReceived += bytesRead;
							}
							originalRequest.contentLength = total;
							response.contentLength = total;

						}
						if (shouldReadMore == true) {
							hasError = true;
							errorMessage = "the package is over max limit";
						} else {

							response.setBody(body);
						}
					}
				}

			} else {
				hasError = true;
				errorMessage = new StringBuffer().append("Response code: ")
						.append(responseCode).append(" ").append(
								connection.getResponseMessage()).toString();
			}
			// State 4 follows both success and a non-2xx code, but not an exception, which jumps
			// straight to the catch blocks.
			listener.canSwap(originalRequest, null, 4);

		} catch (IllegalArgumentException t) {
			hasError = true;
			errorMessage = new StringBuffer().append(
					"NETCLIENT_IllegalArgumentException: ").append(t.getMessage())
					.toString();

		} catch (ClassCastException t) {
			hasError = true;
			errorMessage = new StringBuffer().append(
					"NETCLIENT_ClassCastException: ").append(t.getMessage())
					.toString();

		} catch (ConnectionNotFoundException t) {
			hasError = true;
			errorMessage = new StringBuffer().append(
					"NETCLIENT_ConnectionNotFoundException: ").append(
					t.getMessage()).toString();

		} catch (IOException t) { // 网络连接失败
			hasError = true;
			errorMessage = new StringBuffer().append("NETCLIENT_IOException: ")
					.append(t.getMessage()).toString();

		} catch (SecurityException t) {
			hasError = true;
			errorMessage = new StringBuffer().append("NETCLIENT_SecurityException: ")
					.append(t.getMessage()).toString();

		} catch (Throwable t) {
			hasError = true;
			errorMessage = new StringBuffer().append("NETCLIENT_Throwable: ")
					.append(t.getMessage()).toString();

		} finally {
			/*
			 * 释放连接所占用的资源
			 */
			if (output != null) {
				try {
					output.close();
				} catch (IOException ce) {
				}
			}
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ce) {
				}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ce) {
				}
			}
			if (connection != null) {
				try {
					connection.close();
				} catch (IOException ce) {
				}
			}
		}

		// State 5 is reported after cleanup on every path that reaches here, errors included.
		listener.canSwap(originalRequest, null, 5);

		if (hasError) {

			try {
				response.setDescription(errorMessage);

				// statusCode stays -1 when no response code was read.
				response.statusCode = responseCode;
				listener.notifyMove(originalRequest, response);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else { // 调用回调对象通知请求结果
			// A success on the other host makes that host the default for later requests.
			if (useAltHost != lastAttemptUsedAlt) {
				setUseAltHost(lastAttemptUsedAlt);
			}
			try {

				listener.notifySwap(originalRequest, response);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

	}

	/*
	 * 建立HTTP连接
	 */
	private HttpConnection openConnection(Chat request,
			boolean lastAttemptUsedAlt) throws IOException {
		HttpConnection connection = null;
		String url = request.getUrl();
		if (lastAttemptUsedAlt) {
			String altBaseUrl = null;
			String altPath = null;
			int hostIndex = "http://".length();
			int pathIndex = url.indexOf('/', hostIndex);
			String host;
			if (pathIndex < 0) {
				host = url.substring(hostIndex);
				altPath = "";
			} else {
				host = url.substring(hostIndex, pathIndex);
				altPath = url.substring(pathIndex);
			}
			String temp = new StringBuffer().append("http://10.0.0.172:80")
					.append(altPath).toString();
			connection = (HttpConnection) Connector.open(temp);
			connection.setRequestProperty("X-Online-Host", host);
		} else {
			connection = (HttpConnection) Connector.open(url);
		}
		// Q-UA is set before the request's own headers, so a request header of the same name is
		// applied after it.
		connection.setRequestMethod(request.getMethod());
		connection.setRequestProperty("Q-UA", qUaHeader);

		Enumeration enumeration = request.getHeaderNames();
		while (enumeration.hasMoreElements()) {
			String header = (String) enumeration.nextElement();
			connection.setRequestProperty(header, request.getHeader(header));
		}
		return connection;
	}

	/*
	 * 把请求加入等待队列
	 */
	public int enqueue(Chat request) {
		// Ids come from a counter that starts at 1 and never resets; -1 means disposed or the
		// queue already holds maxPending requests. The listener sees state 0 while the lock is
		// still held.
		synchronized (lock) {
			if (disposed || pending.size() >= maxPending) {
				return -1;
			}
			request.setId(++requestCounter);
			pending.addElement(request);
			request.getListener().canSwap(request, null, 0);
			lock.notifyAll();
			return requestCounter;
		}
	}

	/*
	 * 把请求加入等待队列
	 */
	public Vector enqueueAll(Vector requests) {
		synchronized (lock) {
			if (disposed || pending.size() >= maxPending) {
				return null;
			}
			// All or nothing: with 75 pending, adding 5 reaches 80 and is refused with null, while
			// adding 4 is accepted. Ids are returned as strings in request order.
			if ((pending.size() + requests.size()) >= maxPending) {
				return null;
			}
			Vector ids = new Vector();
			Chat request = null;
			for (int i = 0; i < requests.size(); ++i) {
				request = (Chat) requests.elementAt(i);
				request.setId(++requestCounter);
				pending.addElement(request);
				ids.addElement(Integer.toString(requestCounter));
				request.getListener().canSwap(request, null, 0);
			}
			lock.notifyAll();
			return ids;
		}
	}

	/*
	 * 开始    start worker
	 */
	public void start2() {
		// Throws if already started or disposed; with two workers only the first is started here,
		// leaving the second for startLastWorker.
		if (disposed || started) {
			throw new IllegalStateException(
					"HttpCommunicatorNormal already in using or disposed!");
		}
		started = true;
		for (int i = 0; i < workerCount; ++i) {
			if (workerCount == 2 && i == (workerCount - 1)) {
				continue;
			}
			workers[i].start();
		}
	}

	public void startLastWorker() {
		if (launched) {
			throw new IllegalStateException(
					"HttpCommunicatorNormal already in using or disposed !start2");
		}
		launched = true;
		// Does not check started, so it can run before start2; launched stops a second call from
		// starting the same thread again.
		if (workerCount == 2) {
			workers[workerCount - 1].start();;
		}
	}

	/*
	 * 设置当前站点
	 */
	private synchronized void setUseAltHost(boolean alt) {
		useAltHost = alt;
	}

	/*
	 * 设置 HTTP 的 Header: Q-UA 内容
	 */
	public void setClientInfo(String app, String version, String platformName) {
		// Null or empty arguments keep the previous values; platform is static and so shared by
		// every instance. Example: ("App", "1.0", "P") gives "App-P/1.0 " followed by clientName,
		// "/" and clientVersion.
		if (app != null && app.length() > 0) {
			appName = app;
		}
		if (version != null && version.length() > 0) {
			appVersion = version;
		}
		if (platformName != null && platformName.length() > 0) {
			platform = platformName;
		}
		qUaHeader = new StringBuffer().append(appName).append("-").append(
				platform).append("/").append(appVersion).append(" ").append(
				clientName).append("/").append(clientVersion).toString();
	}

	// ////////////////////////////////////////////
	//    access functions to make things compile   start
	// ////////////////////////////////////////////
	static boolean isStarted(HttpCommunicator alpha) {
		return alpha.started;
	}

	static int[] getLock(HttpCommunicator alpha) {
		return alpha.lock;
	}

	static Vector getPending(HttpCommunicator alpha) {
		return alpha.pending;
	}

	static void performRequestOn(HttpCommunicator communicator, Chat request,
			Worker worker, boolean wmlRetry) {

		communicator.performRequest(request, worker, wmlRetry);
	}
	// ////////////////////////////////////////////
	//    access functions to make things compile   end
	// ////////////////////////////////////////////

}
