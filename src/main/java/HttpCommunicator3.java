/*
 * Runs queued HTTP requests, each described by a Chat, on DownloadWorker objects and reports each
 * request's progress and outcome to its ItemMoveListener. submit numbers a request and queues it
 * in pendingQueue under queueLock, placing requests with 5 retries ahead of the others; static
 * accessors give other classes the lock, queue, started flag, priority count and execute. execute
 * opens a connection, retries once with the proxy setting flipped, follows up to 16 redirects,
 * reads the body into memory or into the request's own stream, and ends with notifySwap on success
 * or notifyMove on error. startWorkers must run before bodies can be read, and cancelAll or
 * cancelPending stop downloads through the workers' busy flags.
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

public class HttpCommunicator3 {

    /**
     * Last id handed out by submit; it is incremented before use, so the first id is 1.
     */
    private int requestSeq;
    private Vector pendingQueue;
    private DownloadWorker[] workers;
    private final int workerCount;
    /**
     * Maximum queue size; submit returns -1 once pendingQueue holds this many requests.
     */
    private final int queueLimit;
    /**
     * Number of priority requests at the front of pendingQueue; normal requests start at index
     * priorityCount.
     */
    private int priorityCount;
    /**
     * Checked on every chunk in the body read loops; a download stops with an IOException while it
     * is false.
     */
    private volatile boolean started;
    private boolean disposed;
    private boolean useProxy;
    /**
     * Empty array used only as the monitor guarding pendingQueue and priorityCount, notified
     * whenever the queue changes.
     */
    private int[] queueLock;
    private String appName;
    private String appVersion;
    private static String deviceModel;
    private static String defaultAppName;
    private static String defaultVersion;
    private String userAgent;

    public HttpCommunicator3(final int workers, final int queueLimit) {
        this.requestSeq = 0;
        this.pendingQueue = new Vector();
        this.priorityCount = 0;
        this.started = false;
        this.disposed = false;
        this.queueLock = new int[0];
        this.appName = "KMTT";
        this.appVersion = "01.00.00";
        this.userAgent = this.appName + "-" + HttpCommunicator3.deviceModel + "/" + this.appVersion + " " + HttpCommunicator3.defaultAppName + "/" + HttpCommunicator3.defaultVersion;
        this.workerCount = workers;
        this.queueLimit = queueLimit;
        this.priorityCount = 0;
        // Slots 0 and 1 are two extra workers at priority 5 and the remaining workerCount run at
        // priority 1; cancelPending flags only the latter, so the first two keep their downloads.
        this.workers = new DownloadWorker[workers + 2];
        for (int i = 0; i < 2; ++i) {
            this.workers[i] = new DownloadWorker(this);
            this.workers[i].setPriority(5);
        }
        for (int i = 2; i < workers + 2; ++i) {
            this.workers[i] = new DownloadWorker(this);
            this.workers[i].setPriority(1);
        }
    }

    /**
     * Reports a state only for an outer call; the nested WML re-run passes concurrent true and
     * reports nothing through here.
     */
    private void notifyState(final Chat req, final Chat resp, final int statu, final boolean concurrent) {
        if (!concurrent) {
            req.getListener().canSwap(req, resp, statu);
        }
    }

    /**
     * Status values passed to canSwap are 1 before connecting, 2 after the response code, 3 before
     * the body, 4 after handling and 5 after cleanup; 0 comes from submit. Errors are caught into
     * a description and statusCode delivered with notifyMove; success goes to notifySwap.
     */
    private void execute(final Chat req, final DownloadWorker worker, final boolean concurrent) {
        Chat resp = new Chat(null, null, null);
        final ItemMoveListener listener = req.getListener();
        HttpConnection httpConn = null;
        DataInputStream dis = null;
        OutputStream os = null;
        ByteArrayOutputStream ms = null;
        byte[] buff = null;
        String errMsg = "";
        boolean hasErr = false;
        // Per-request copy of the proxy choice; flipped on a first failure and written back to
        // useProxy only if the request succeeds.
        boolean useProxyForCurrentRequest = this.useProxy;
        boolean retried = false;
        int responseCode;
        try {
            this.notifyState(req, null, 1, concurrent);
            int redirectCnt = 0;
            while (true) {
                httpConn = this.openConnection(req, useProxyForCurrentRequest);
                // The body is written again on each pass, so a retry resends it; after a redirect
                // the method is GET and nothing is written.
                if (req.getMethod().equals("POST")) {
                    final byte[] mark = req.getBody();
                    httpConn.setRequestProperty("Content-Length", String.valueOf(mark.length));
                    os = httpConn.openOutputStream();
                    os.write(mark);
                }
                try {
                    responseCode = httpConn.getResponseCode();
                }
                catch (Throwable t2) {
                    if (retried) {
                        throw t2;
                    }
                    // first failure: retry once with the proxy setting flipped
                    useProxyForCurrentRequest = !useProxyForCurrentRequest;
                    retried = true;
                    try {
                        if (os != null) {
                            os.close();
                        }
                        httpConn.close();
                        Thread.sleep(80L);
                    }
                    catch (Throwable t3) {}
                    continue;
                }
                // At most 16 redirects are followed; a further 301 or 302 leaves the loop and is
                // reported as a non-200 error. Each redirect also sets retried, so a later
                // response failure is not retried.
                if ((responseCode == 302 || responseCode == 301) && redirectCnt < 16) {
                    final String loc = httpConn.getHeaderField("Location");
                    if (loc == null) {
                        throw new IOException("Redirect failed!");
                    }
                    try {
                        if (os != null) {
                            os.close();
                        }
                        httpConn.close();
                        Thread.sleep(80L);
                    }
                    catch (Throwable t) {}
                    // Location is resolved with UrlUtil against the current URL, and the request
                    // becomes a GET.
                    req.setUrlCopy(UrlUtil.resolveUrl(loc, UrlUtil.detectProtocol(loc), req.getUrlCopy()));
                    req.setMethod("GET");
                    retried = true;
                    ++redirectCnt;
                    continue;
                }
                break;
            }
            this.notifyState(req, null, 2, concurrent);
            if (responseCode == 200 || responseCode == 206) {
                String contentType = httpConn.getType();
                if (contentType == null) {
                    contentType = "";
                }
                contentType = contentType.toLowerCase();
                // A WML response on an async request is fetched again by a nested execute with
                // concurrent true; the return skips this call's status 5 and final notification,
                // while finally still closes this connection.
                if (!concurrent && req.async && (contentType.indexOf("text/vnd.wap.wml") != -1 || contentType.indexOf("application/vnd.wap.wmlc") != -1)) {
                    this.execute(req, worker, true);
                    return;
                }
                resp.setHeader("Content-Type", contentType);
                // A non-empty getResponseText acts as a required content-type substring; a
                // mismatch goes to notifyMove and the method returns before status 5.
                if (req.getResponseText() != null && req.getResponseText().length() > 0 && contentType.indexOf(req.getResponseText()) == -1) {
                    resp.setDescription("UNNeeded content type" + contentType);
                    listener.notifyMove(req, resp);
                    return;
                }
                final String cacheControl = httpConn.getHeaderField("cache-control");
                if (cacheControl != null) {
                    resp.setHeader("cache-control", cacheControl);
                }
                resp.setHeader("last-modified", Long.toString(httpConn.getLastModified()));
                final String newCookie = httpConn.getHeaderField("Set-Cookie");
                if (newCookie != null) {
                    resp.setHeader("Set-Cookie", newCookie);
                }
                resp.contentLength = httpConn.getLength();
                req.contentLength = resp.contentLength;
                // The listener's answer to status 3 decides whether the body is read; if it
                // returns false, success is reported with no body.
                if (listener.canSwap(req, resp, 3)) {
                    dis = httpConn.openDataInputStream();
                    boolean packageOverSize = false;
                    final OutputStream target = req.getOutputStream();
                    if (target == null) {
                        ms = new ByteArrayOutputStream();
                        byte[] tempBuff = new byte[1024];
                        int byteCnt = 0;
                        while ((byteCnt = dis.read(tempBuff)) > 0) {
                            req.bytesReceived += byteCnt;
                            // Without keep-alive the in-memory body stops at 409600 bytes (400
                            // KiB); the count includes the chunk that crossed the limit, and that
                            // chunk is not written.
                            if (!req.isKeepAlive() && req.bytesReceived >= 409600L) {
                                packageOverSize = true;
                                break;
                            }
                            // started and the worker's busy flag are checked per chunk, so
                            // cancelAll, cancelPending or an unstarted communicator abort the read
                            // with an IOException.
                            if (this.started && !worker.busy) {
                                ms.write(tempBuff, 0, byteCnt);
                            }
                            else {
                                throw new IOException("HttpCommunicator closed or msg caceled!");
                            }
                        }
                        ms.flush();
                        buff = ms.toByteArray();
                        resp.contentLength = buff.length;
                        req.contentLength = buff.length;
                    }
                    else {
                        // Streaming to the request's own OutputStream has no size limit and
                        // flushes each chunk; buff stays null, so setBody later receives null.
                        final byte[] tempBuff = new byte[req.getBufferSize()];
                        int byteCnt = 0;
                        int totalReadBytes = 0;
                        while ((byteCnt = dis.read(tempBuff)) > 0) {
                            if (this.started && !worker.busy) {
                                target.write(tempBuff, 0, byteCnt);
                                target.flush();
                                totalReadBytes += byteCnt;
                                req.bytesReceived += byteCnt;
                            }
                            else {
                                throw new IOException("HttpCommunicator closed or msg caceled!");
                            }
                        }
                        req.contentLength = totalReadBytes;
                        resp.contentLength = totalReadBytes;
                    }
                    if (packageOverSize) {
                        hasErr = true;
                        errMsg = "the package is over max limit";
                    }
                    else {
                        resp.setBody(buff);
                    }
                }
            }
            else {
                hasErr = true;
                errMsg = "Response code: " + responseCode + " " + httpConn.getResponseMessage();
            }
            listener.canSwap(req, null, 4);
        }
        catch (IllegalArgumentException e2) {
            // Each exception type maps to its own fixed statusCode value, and the message keeps
            // the exception name for the description.
            hasErr = true;
            responseCode = 16842754;
            errMsg = "IllegalArgumentException: " + e2.getMessage();
        }
        catch (ConnectionNotFoundException e3) {
            hasErr = true;
            responseCode = 16842753;
            errMsg = "ConnectionNotFoundException: " + e3.getMessage();
        }
        catch (IOException e4) {
            hasErr = true;
            responseCode = 16777216;
            errMsg = "IOException: " + e4.getMessage();
        }
        catch (SecurityException e5) {
            hasErr = true;
            responseCode = 16842755;
            errMsg = "SecurityException: " + e5.getMessage();
        }
        catch (Throwable t4) {
            hasErr = true;
            responseCode = 16777216;
            errMsg = "Throwable: " + t4.getMessage();
        }
        finally {
            if (ms != null) {
                try {
                    ms.close();
                }
                catch (IOException ee) {}
            }
            if (dis != null) {
                try {
                    dis.close();
                }
                catch (IOException ee2) {}
            }
            if (os != null) {
                try {
                    os.close();
                }
                catch (IOException ee3) {}
            }
            if (httpConn != null) {
                try {
                    httpConn.close();
                }
                catch (IOException ex) {}
            }
        }
        listener.canSwap(req, null, 5);
        if (hasErr) {
            try {
                resp.setDescription(errMsg);
                resp.statusCode = responseCode;
                listener.notifyMove(req, resp);
            }
            catch (Throwable ee4) {
                ee4.printStackTrace();
            }
        }
        else {
            // A proxy setting that only worked after flipping is kept for later requests.
            if (this.useProxy != useProxyForCurrentRequest) {
                this.setProxy(useProxyForCurrentRequest);
            }
            try {
                listener.notifySwap(req, resp);
            }
            catch (Throwable ee5) {
                ee5.printStackTrace();
            }
        }
    }

    private HttpConnection openConnection(final Chat req, final boolean proxy) throws IOException {
        Object httpConn = null;
        final String url = req.getUrlCopy();
        if (proxy) {
            String host = null;
            String path = null;
            final String p = "http://";
            final int urlIndex = p.length();
            final int pathIndex = url.indexOf(47, urlIndex);
            if (pathIndex < 0) {
                host = url.substring(urlIndex);
                path = "";
            }
            else {
                host = url.substring(urlIndex, pathIndex);
                path = url.substring(pathIndex);
            }
            httpConn = Connector.open("http://10.0.0.172:80" + path);
            ((HttpConnection)httpConn).setRequestProperty("X-Online-Host", host);
        }
        else {
            httpConn = Connector.open(url);
        }
        ((HttpConnection)httpConn).setRequestMethod(req.getMethod());
        ((HttpConnection)httpConn).setRequestProperty("Q-UA", this.userAgent);
        final Enumeration enumeration = req.getHeaderNames();
        while (enumeration.hasMoreElements()) {
            final String key = (String) enumeration.nextElement();
            ((HttpConnection)httpConn).setRequestProperty(key, req.getHeader(key));
        }
        return (HttpConnection)httpConn;
    }

    /**
     * Returns the new id, or -1 when disposed or full. A request with 5 retries is inserted at
     * index priorityCount, keeping priority requests in arrival order ahead of the rest; e.g. [P1,
     * N1] with count 1 becomes [P1, P2, N1] with count 2.
     */
    public int submit(final Chat req) {
        synchronized (this.queueLock) {
            if (!this.disposed && this.pendingQueue.size() < this.queueLimit) {
                req.setId(++this.requestSeq);
                if (req.getRetries() == 5) {
                    this.pendingQueue.insertElementAt(req, this.priorityCount++);
                }
                else {
                    this.pendingQueue.addElement(req);
                }
                req.getListener().canSwap(req, null, 0);
                this.queueLock.notifyAll();
                return this.requestSeq;
            }
            return -1;
        }
    }

    /**
     * Can succeed once; a second call, or a call after disposal, throws IllegalStateException.
     */
    public void startWorkers() {
        if (!this.disposed && !this.started) {
            this.started = true;
            for (int i = 0; i < this.workerCount + 2; ++i) {
                this.workers[i].start();
            }
            return;
        }
        throw new IllegalStateException("HttpCommunicator already in using or disposed!");
    }

    private synchronized void setProxy(final boolean proxy) {
        this.useProxy = proxy;
    }

    /**
     * Drops every queued request and flags all workers, so downloads in progress abort at their
     * next chunk.
     */
    public void cancelAll() {
        synchronized (this.queueLock) {
            this.pendingQueue.removeAllElements();
            this.priorityCount = 0;
            this.queueLock.notifyAll();
        }
        for (int i = 0; i < this.workerCount + 2; ++i) {
            this.workers[i].busy = true;
        }
    }

    /**
     * Removes only normal requests, from the end down to index priorityCount, and flags only
     * workers 2 and up.
     */
    public void cancelPending() {
        synchronized (this.queueLock) {
            for (int j = this.pendingQueue.size() - 1; j >= this.priorityCount; --j) {
                this.pendingQueue.removeElementAt(j);
            }
            this.queueLock.notifyAll();
        }
        for (int i = 2; i < this.workerCount + 2; ++i) {
            this.workers[i].busy = true;
        }
    }

    /**
     * Empty arguments keep the current value. deviceModel is static, so a new model reaches every
     * instance, but each instance rebuilds its own userAgent only in its constructor or its own
     * setUserAgent.
     */
    public void setUserAgent(final String appName, final String appVersion, final String deviceModel) {
        if (appName.length() > 0) {
            this.appName = appName;
        }
        if (appVersion.length() > 0) {
            this.appVersion = appVersion;
        }
        if (deviceModel.length() > 0) {
            HttpCommunicator3.deviceModel = deviceModel;
        }
        this.userAgent = this.appName + "-" + HttpCommunicator3.deviceModel + "/" + this.appVersion + " " + HttpCommunicator3.defaultAppName + "/" + HttpCommunicator3.defaultVersion;
    }

    static boolean isStarted(final HttpCommunicator3 comm) {
        return comm.started;
    }

    static int[] getQueueLock(final HttpCommunicator3 comm) {
        return comm.queueLock;
    }

    static Vector getPendingQueue(final HttpCommunicator3 comm) {
        return comm.pendingQueue;
    }

    // returns the count before decrementing it
    static int decrementPriorityCount(final HttpCommunicator3 comm) {
        return comm.priorityCount--;
    }

    static void invokeExecute(final HttpCommunicator3 comm, final Chat req, final DownloadWorker worker, final boolean concurrent) {
        comm.execute(req, worker, concurrent);
    }

    static {
        // Set at class initialization, before any constructor builds a user agent from them.
        deviceModel = "Nokia5300";
        defaultAppName = "KMTT";
        defaultVersion = "01.02.00";
    }
}
