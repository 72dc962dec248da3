/*
 * Background loop that reads length-prefixed packets from an owning Connection, parses them with
 * parsePacket and appends each to the connection's receive queue, waking waiters with notifyAll.
 * It runs while isSenderRunning holds. After a read failure it reports an error code through
 * invokeHandleError and ends if the connection is still running; otherwise it keeps looping.
 */
import java.io.IOException;

class ReaderThread implements Runnable {
	private final Connection owner;

	ReaderThread(final Connection owner) {
		this.owner = owner;
	}

	public void run() {
		while (Connection.isSenderRunning(owner)) {
			try {
				// When not paused the thread polls available() and sleeps 500 ms if nothing is
				// waiting; when paused it blocks in readFully instead.
				if (!Connection.isPaused(owner)) {
					if (Connection.getInputStream(owner).available() > 0) {
						try {
							UiConfig.retryCount = 0;
							UiConfig.reset();
							final byte[] header = new byte[2];
							Connection.getInputStream(owner).readFully(header);
							// The 2-byte length counts itself, so the body is readNum - 2 bytes;
							// e.g. 10 means 8 more bytes, and values below 2 are rejected.
							final short readNum = Connection.readShort(header);
							if (readNum < 2) {
								throw new IOException("Invalid packet length: " + readNum);
							}
							final byte[] input = new byte[readNum - 2];
							Connection.getInputStream(owner).readFully(input);
							final Packet p = owner.parsePacket(readNum, input);
							synchronized (Connection.getReceiveQueue(owner)) {
								Connection.getReceiveQueue(owner).addElement(p);
								Connection.getReceiveQueue(owner).notifyAll();
							}
						} catch (final Exception e) {
							e.printStackTrace();
							// Each failure site sets its own error code before invokeHandleError;
							// when the connection is no longer running the failure is only printed
							// and the loop goes on.
							if (Connection.isRunning(owner)) {
								Connection.setErrorCode(owner, "47");
								Connection.invokeHandleError(owner, true, Connection.getErrorCode(owner), e);
								return;
							}
						}
						continue;
					}
					Thread.sleep(500L);
				} else {
					try {
						final byte[] header = new byte[2];
						Connection.getInputStream(owner).readFully(header);
						final short readNum = Connection.readShort(header);
						if (readNum < 2) {
							throw new IOException("Invalid packet length: " + readNum);
						}
						final byte[] input = new byte[readNum - 2];
						Connection.getInputStream(owner).readFully(input);
						final Packet p2 = owner.parsePacket(readNum, input);
						UiConfig.retryCount = 0;
						UiConfig.reset();
						synchronized (Connection.getReceiveQueue(owner)) {
							Connection.getReceiveQueue(owner).addElement(p2);
							Connection.getReceiveQueue(owner).notifyAll();
						}
					} catch (final Exception e) {
						e.printStackTrace();
						if (Connection.isRunning(owner)) {
							Connection.setErrorCode(owner, "55");
							Connection.invokeHandleError(owner, true, Connection.getErrorCode(owner), e);
							return;
						}
					}
				}
			} catch (final NullPointerException e2) {
				if (Connection.isRunning(owner)) {
					Connection.setErrorCode(owner, "48");
					Connection.invokeHandleError(owner, true, Connection.getErrorCode(owner), e2);
					return;
				}
			} catch (final IOException ex) {
				if (Connection.isRunning(owner)) {
					Connection.setErrorCode(owner, "49");
					Connection.invokeHandleError(owner, true, Connection.getErrorCode(owner), ex);
					return;
				}
			} catch (final Exception e3) {
				if (Connection.isRunning(owner)) {
					Connection.setErrorCode(owner, "50");
					Connection.invokeHandleError(owner, true, Connection.getErrorCode(owner), e3);
					return;
				}
			}
		}
	}
}
