import java.util.Vector;

/**
 * SocketClient's writer: waits for queued lines and writes them in order until the client is
 * closed; a failed write is reported to the listener as error 42.
 */
public class SenderTask implements Runnable {
    private final SocketClient client;

    public SenderTask(SocketClient client) {
        this.client = client;
    }

    public void run() {
        Vector pending = SocketClient.getPending(client);
        while (!SocketClient.isClosed(client)) {
            byte[] bytes = null;
            synchronized (pending) {
                // Checked again after each wake, because wait can end on an interrupt or without
                // new data.
                while (pending.size() == 0 && !SocketClient.isClosed(client)) {
                    try {
                        pending.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Closed with nothing queued: stop. If lines remain, one more is written and the
                // outer check then ends the loop.
                if (pending.size() == 0) {
                    return;
                }
                bytes = (byte[]) pending.elementAt(0);
                pending.removeElementAt(0);
            }
            try {
                // Written outside the lock, so queueing more lines isn't held up by a slow write.
                SocketClient.write(client, bytes);
            } catch (Exception e) {
                client.listener.onError(SocketClient.getAddress(client), 42, e.toString());
                return;
            }
        }
    }
}
