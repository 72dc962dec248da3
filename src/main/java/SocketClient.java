/*
 * A line-based text client over a MIDP socket connection. handle checks the target and message,
 * encodes the message plus CR LF as UTF-8, starts the worker thread when a callback is given, then
 * queues the bytes in pending and notifies a waiter on it. The worker opens the connection, starts
 * one SenderTask, and passes each CR LF terminated incoming line to listener.onResult. execute
 * closes the streams and socket and marks the client closed. Every read failure, end of stream
 * included, calls execute and then reports onError with code 42, which ends the read loop.
 */
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class SocketClient extends ActionTask implements Runnable {
    /**
     * Queue of encoded messages. Writers and the connection code synchronize on this vector and
     * notify it when bytes arrive, the connection opens or the client closes.
     */
    private Vector pending;
    private String address;
    private SocketConnection connection = null;
    private OutputStream output = null;
    private InputStream input = null;
    SenderTask senderTask = null;
    private boolean closed = false;
    private boolean connected = false;
    private Thread worker;
    public ConnectionListener listener;
    
    public SocketClient() {
        super(1);
        pending = new Vector();
        // Created unstarted. A Thread can be started only once, so connect starts it at most one
        // time.
        worker = new Thread(this);
        worker.setPriority(1);
    }

    public synchronized void handle(String target, String message, String param, ConnectionListener callback) {
        if (target == null || !target.startsWith("socket://")) {
            throw new IllegalArgumentException("Bad address");
        }
        byte[] bytes = null;
        // Encoded before the null check: StringBuffer.append(null) writes "null", so a null
        // message reaches the IllegalArgumentException below instead of failing here.
        bytes = AppUtils.toUtf8Bytes(new StringBuffer().append(message).append("\r\n").toString());
        if (message == null) {
            throw new IllegalArgumentException("data is null");
        }
        // The limit is checked against the character count of message, before UTF-8 encoding and
        // the added CR LF.
        if (message.length() > 65533) {
            throw new IllegalArgumentException("Message too long: limit is 65533 bytes");
        }
        if (!connected) {
            // The first call starts the worker; a later call before the connection is up leaves
            // the already started thread as it is.
            connect(target, callback);
        }
        synchronized (pending) {
            pending.addElement(bytes);
            pending.notify();
        }
    }
    
    public void connect(String address, ConnectionListener listener) {
        this.address = address;
        this.listener = listener;
        // With a null listener nothing is started, and the message is still queued by handle.
        if (this.listener == null) {
            return;
        }
        try {
            // A second start throws IllegalThreadStateException, which is ignored, so repeated
            // calls are harmless.
            worker.start();
        }
        catch (IllegalThreadStateException alreadyStarted) {}
    }

    public void openConnection() {
        try {
            connection = (SocketConnection)Connector.open(address);
            // Option 0 is SocketConnection.DELAY; setting it to 0 turns off the send delay so
            // small writes go out at once.
            connection.setSocketOption((byte)0, 0);
            output = connection.openOutputStream();
            input = connection.openInputStream();
            // Set before any waiter is woken, so threads woken on this or on pending already see
            // the connection as up.
            connected = true;
            // Only the first successful open creates a SenderTask.
            if (senderTask == null) {
                startSenderTask();
            }
            synchronized (this) {
                notifyAll();
            }
            synchronized (pending) {
                pending.notify();
            }
        }
        catch (SecurityException se) {
            // Security refusals report code 50 and any other failure code 40. In both cases
            // connected stays false and run returns.
            listener.onError(address, 50, se.toString());
            se.printStackTrace();
        }
        catch (Exception e) {
            listener.onError(address, 40, e.toString());
            e.printStackTrace();
        }
    }
    
    public void execute() {
        connected = false;
        // closed is set before the streams are closed, so a read failing because of this close
        // leads the loop to stop.
        closed = true;
        if (output != null) {
            try {
                output.close();
                synchronized (this) {
                    output = null;
                }
            }
            catch (Exception exception) {}
        }
        if (input != null) {
            try {
                input.close();
                synchronized (this) {
                    input = null;
                }
            }
            catch (Exception exception) {}
        }
        if (connection != null) {
            try {
                connection.close();
            }
            catch (Exception exception) {
            }
        }
        // closed was set above, so pending is always notified here and a waiter on the queue wakes
        // to see the client closed.
        if (closed) {
            synchronized (pending) {
                pending.notify();
            }
        }
    }
    
    public void run() {
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        int b = 0;
        int prev = 0;
        // Runs on the worker thread; a failed open ends the thread without entering the read loop.
        openConnection();
        if (!connected) {
            return;
        }
        while (!closed) {
            try {
                if (connected) {
                    // lines end with CR LF; a lone CR is kept as data. read blocks until data comes,
                    // gives -1 once the peer has closed, and throws once execute closes the stream.
                    while ((b = input.read()) != -1) {
                        // A CR followed by a byte other than LF keeps both bytes as data. A CR at
                        // end of stream still delivers the line and then leaves b at -1, which
                        // raises the EOFException below.
                        if (b == 13) {
                            prev = b;
                            if ((b = input.read()) == -1) {
                                listener.onResult(address, AppUtils.fromUtf8Bytes(byteOutput.toByteArray()));
                                byteOutput.reset();
                                break;
                            }
                            if (b == 10) {
                                listener.onResult(address, AppUtils.fromUtf8Bytes(byteOutput.toByteArray()));
                                byteOutput.reset();
                                break;
                            }
                            byteOutput.write(prev);
                            byteOutput.write(b);
                            continue;
                        }
                        // Bytes after the last line end that have no CR are never delivered when
                        // the stream ends.
                        byteOutput.write(b);
                    }
                    if (b == -1) {
                        throw new EOFException("End of stream");
                    }
                    // After a line is delivered the outer loop goes back to reading.
                    continue;
                }
            }
            catch (ConnectionNotFoundException cone) {
                // Each failure path closes first and then reports code 42. Since execute sets
                // closed, the continue ends the loop.
                execute();
                listener.onError(address, 42, cone.toString());
                continue;
            }
            catch (EOFException eofe) {
                execute();
                listener.onError(address, 42, eofe.toString());
                continue;
            }
            catch (IOException ioe) {
                execute();
                listener.onError(address, 42, ioe.toString());
                continue;
            }
            catch (Exception e) {
                execute();
                listener.onError(address, 42, e.toString());
                continue;
            }
            break;
        }
    }
    
    private void writeBytes(byte[] bytes) throws IOException {
        // Flushed after each message. Calling this before openConnection succeeds or after execute
        // has cleared output throws a NullPointerException.
        output.write(bytes);
        output.flush();
    }
    
    /**
     * These static accessors expose the queue, the closed flag, the address and the write path to
     * other classes, since those fields and writeBytes are private.
     */
    static Vector getPending(SocketClient c) {
        return c.pending;
    }

    static boolean isClosed(SocketClient c) {
        return c.closed;
    }

    static String getAddress(SocketClient c) {
        return c.address;
    }

    static void write(SocketClient c, byte[] bytes) throws IOException {
        c.writeBytes(bytes);
    }

    private void startSenderTask() {
        senderTask = new SenderTask(this);
        Thread sender = new Thread(senderTask);
        sender.setPriority(1);
        sender.start();
    }
}
