/*
 * Keeps one socket link to a server, opened on a thread started by connect(). That thread takes
 * the address from the listener, or from AppConfig2 in debug or offline mode, and retries the open
 * while neither the logged-in flag nor the listener's active flag is set. It then starts a
 * QueueWorker (once per instance) and a ReaderThread, and itself writes sendQueue to the output
 * stream until running turns false. queuePacket feeds that queue; disconnect stops the loop and
 * waits for run() to finish closing. Failures go through handleError, which releases everything
 * and can report an error code to the listener.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// 套接字连接；
public class Connection implements Runnable {
	/**
	 * Cleared by shutdown, release or disconnect; both the connect loop and the send loop stop
	 * once it is false.
	 */
	private volatile boolean running = false;
	private volatile boolean senderRunning = false;
	private volatile boolean receiverRunning = false;
	/**
	 * Set true by connect() before the socket opens, so queuePacket accepts packets while still
	 * connecting; cleared when the link closes.
	 */
	private volatile boolean connected = false;
	/**
	 * Lets only the first error after each connect() release resources and reach the listener;
	 * connect() resets it.
	 */
	private volatile boolean errorHandled = false;

	private PacketDecoder listener;
	private String address = "";// 主服务器地址、备用服务器地址、离线状态地址
	private StreamConnection connection = null;// 套接字连接
	private DataInputStream inputStream = null;
	private DataOutputStream outputStream = null;

	private Thread mainThread = null;
	private Thread writeThread = null;
	private Thread readThread = null;

	private Vector sendQueue = new Vector();
	private Vector receiveQueue = new Vector();

	/**
	 * run() notifies on this after clearing connected, which ends the wait in disconnect(false).
	 */
	private Object stateLock = new Object(); // 状态锁

	private int state = 0;// 0连接关闭，1连接中，2连接建立

	private boolean paused = false;

	/**
	 * 4x codes are reported to the listener; 6x codes occur only while AppConfig2.loggedIn is set
	 * and are not reported; 45 and 46 come from opening the streams, and 51 to 53 from the send
	 * loop.
	 */
	private String errorCode = "";

	public Connection(PacketDecoder listener) {
		this.listener = listener;
	}

	public void run() {
		// 清除错误原因代码；
		this.errorCode = "";
		// 创建连接；
		while (this.running) {
			try {
				// 正在连接；
				this.state = 1;
				// 动态绑定服务器地址；
				this.address = "";
				this.address = this.listener.getLabel();
				// 开发调试模式；
				if (AppConfig2.debugMode) {
					this.address = AppConfig2.backupServerAddress;
				}
				// 单机模式；
				else if (AppConfig2.offlineMode) {
					this.address = AppConfig2.fallbackServerAddress;
				}
				// 连接中；
				this.reportStatus((byte) 10, (short) 0,
						this.address);
				// 建立套接字连接；
				this.address = "socket://" + this.address;
				// The final false is Connector's timeouts flag.
				this.connection = (StreamConnection) Connector.open(
						this.address, Connector.READ_WRITE, false);
			}
			// 非法参数异常；
			catch (IllegalArgumentException e) {
				// While logged in, an error stops the link without telling the listener; otherwise
				// an active listener is told, and an inactive one sends the loop round to try
				// again at once, with no delay. Every catch below follows this pattern.
				if (AppConfig2.loggedIn) {
					this.errorCode = "60";
					this.shutdown(false, this.errorCode, e);
					return;
				} else if (this.listener.isActive()) {
					this.errorCode = "40";
					this.shutdown(true, this.errorCode, e);
					return;
				}
				continue;
			}
			// 连接无效；
			catch (ConnectionNotFoundException e) {
				if (AppConfig2.loggedIn) {
					this.errorCode = "61";
					this.shutdown(false, this.errorCode, e);
					return;
				} else if (this.listener.isActive()) {
					this.errorCode = "41";
					this.shutdown(true, this.errorCode, e);
					return;
				}
				continue;
			} catch (SecurityException e) {
				if (AppConfig2.loggedIn) {
					this.errorCode = "62";
					this.shutdown(false, this.errorCode, e);
					return;
				} else if (this.listener.isActive()) {
					this.errorCode = "42";
					this.shutdown(true, this.errorCode, e);
					return;
				}
				continue;
			} catch (IOException e) {
				if (AppConfig2.loggedIn) {
					this.errorCode = "63";
					this.shutdown(false, this.errorCode, e);
					return;
				} else if (this.listener.isActive()) {
					this.errorCode = "43";
					this.shutdown(true, this.errorCode, e);
					return;
				}
				continue;
			} catch (Exception e) {
				if (AppConfig2.loggedIn) {
					this.errorCode = "64";
					this.shutdown(false, this.errorCode, e);
					return;
				} else if (this.listener.isActive()) {
					this.errorCode = "44";
					this.shutdown(true, this.errorCode, e);
					return;
				}
				continue;
			}

			// 初始化输入、输出数据流
			try {
				this.outputStream = this.connection.openDataOutputStream();
				this.inputStream = this.connection.openDataInputStream();
			} catch (IOException e) {
				if (this.listener.isActive()) {
					this.errorCode = "45";
					this.shutdown(true, this.errorCode, e);
					return;
				}
				continue;
			} catch (Exception e) {
				if (this.listener.isActive()) {
					this.errorCode = "46";
					this.shutdown(true, this.errorCode, e);
					return;
				}
				continue;
			}

			// 连接已建立；
			this.state = 2;// 连接已建立；
			this.reportStatus((byte) 11, (short) 0,
					null);
			this.listener.reset();
			break;
		}

		// 创建packet队列的线程；
		if (this.readThread == null) {
			// Runs only on the first connect of this instance, since readThread is never set back
			// to null in this class; a new ReaderThread is started on every connect.
			this.receiverRunning = true;
			this.readThread = new Thread(new QueueWorker(this));
			this.readThread.setPriority(Thread.MAX_PRIORITY);// 最大优先级；
			this.readThread.start();
		}

		// 创建发送线程；
		this.senderRunning = true;
		this.writeThread = new Thread(new ReaderThread(this));
		this.writeThread.setPriority(Thread.MAX_PRIORITY);// 最大优先级；
		this.writeThread.start();

		// 尝试将packet发送到服务器；
		while (this.running) {
			try {
				// The queue lock is held while writing, so queuePacket and clearQueues cannot
				// change the queue mid-send. The head is removed only after it has been written,
				// so elementAt(0) is always the packet being sent.
				synchronized (this.sendQueue) {
					Packet packet = null;
					while (this.sendQueue.size() > 0) {
						packet = (Packet) this.sendQueue.elementAt(0);

						// 数据打包；
						byte[] bytes = packet.toBytes();

						// 发送数据；
						try {
							this.outputStream.write(bytes, 0, bytes.length);
							this.outputStream.flush();

							// 心跳检测包；
							if (packet.checksum == (short) 100) {
								// Only a packet with checksum 100 is passed on to the listener, as
								// status 1, after it has been written.
								this.reportStatus((byte) 1,
										packet.checksum, null);
							}
						} catch (Exception e) {
							// If disconnect has already cleared running, a write error is ignored
							// and the packet is dropped. Otherwise returning here skips the normal
							// close-down below and leaves release() to close the streams.
							if (this.running) {
								this.errorCode = "51";
								this.handleError(true, this.errorCode, e);
								return;
							}
						}

						// 清除packet；
						this.sendQueue.removeElementAt(0);
						packet = null;
						bytes = null;
					}

					// 休眠5000毫秒；
					if (this.running) {
						try {
							// Woken early by queuePacket or clearQueues; otherwise the loop checks
							// again after 5 seconds.
							this.sendQueue.wait(5000);
						} catch (InterruptedException e) {

						} catch (Exception e) {

						}
					} else {
						break;
					}
				}
			} catch (NullPointerException e) {
				if (this.running) {
					this.errorCode = "52";
					this.handleError(true, this.errorCode, e);
					return;
				}
			} catch (Exception e) {
				if (this.running) {
					this.errorCode = "53";
					this.handleError(true, this.errorCode, e);
					return;
				}
			}
		}

		// Normal close-down once running turns false: status 12, streams closed, state 0, then
		// connected cleared under stateLock to release disconnect(false).
		this.reportStatus((byte) 12, (short) 0, null);
		this.senderRunning = false;
		this.writeThread = null;

		// 关闭数据输入、输出流
		this.closeStreams();

		// 堆内存垃圾回收；
		System.gc();

		// 连接关闭；
		this.state = 0;

		synchronized (this.stateLock) {
			this.connected = false;
			this.stateLock.notifyAll();
		}
		this.reportStatus((byte) 13, (short) 0, null);
	}

	/**
	 * Reads the first two bytes big-endian: {0x01, 0x02} gives 258 and {0xFF, 0xFE} gives -2; the
	 * array needs at least two elements.
	 */
	public static short readShort(byte[] bytes) {
		short s = (short) (0xFF & bytes[0]);
		s = (short) ((s << 8) | (0xFF & bytes[1]));
		return s;
	}

	// 解析服务器返回的数据
	public Packet parsePacket(short length, byte[] bytes) throws IOException {
		DataInputStream dis = null;
		ByteArrayInputStream bis = null;
		Packet packet = null;
		try {
			// bytes must start at the sequence field, while length is the full packet size used in
			// the payload formula below.
			packet = new Packet();
			bis = new ByteArrayInputStream(bytes);
			dis = new DataInputStream(bis);

			// 包的固定字段16个字节；
			packet.totalLength = length;// 7, 8
			// sequence and lastSequence are static on Packet, so each parsed packet overwrites
			// values shared by all packets.
			Packet.sequence = dis.readShort();// 9, 10
			Packet.lastSequence = dis.readShort();// 11, 12
			packet.flags = dis.readShort();// 13, 14
			packet.version = dis.readByte();// 15
			packet.type = dis.readByte();// 16
			packet.sessionId = dis.readInt();// 17, 18, 19, 20
			packet.extraLength = dis.readByte();// 21

			// A negative extraLength or payload length makes array creation throw, and the catch
			// turns that into the IOException.
			packet.extra = new byte[packet.extraLength];
			dis.read(packet.extra, 0, packet.extraLength);

			packet.checksum = dis.readShort();// 22, 23
			packet.reserved = dis.readShort(); // 24, 25
			dis.readInt(); // 26, 27, 28, 29

			// 包的内容；
			packet.payloadLength = packet.totalLength - 16 - 7
					- packet.extraLength;
			packet.payload = new byte[packet.payloadLength];

			int remainCnt = packet.payloadLength;
			int hasReadCount = 0;
			int len = 0;
			// Loops because read may return fewer bytes than asked; at end of input it stops, and
			// the rest of payload stays zero.
			while (remainCnt > 0) {
				len = dis.read(packet.payload, hasReadCount, remainCnt);
				if (len == -1) {
					break;
				}
				hasReadCount += len;
				remainCnt -= len;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a header cut short, surfaces as this one IOException; the
			// finally block closes both streams either way.
			throw new IOException("dis read data exception.");
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
				dis = null;
			} catch (Exception e) {
			}

			try {
				if (bis != null) {
					bis.close();
				}
				bis = null;
			} catch (Exception e) {
			}
		}
		return packet;
	}

	// 将数据封装成packet，放入待发送队列；
	public boolean queuePacket(Packet packet) {
		// Returns true whenever connected is set, even if running was already false and the packet
		// was not queued; false means no connection has been started.
		if (this.connected) {
			synchronized (this.sendQueue) {
				if (this.running) {
					this.sendQueue.addElement(packet);
					this.sendQueue.notifyAll();
				}
			}
			return true;
		}
		return false;
	}

	public boolean isConnecting() {
		return this.state == 1;
	}

	public boolean isConnected() {
		return this.connected;
	}

	public boolean connect() {
		// 已经连接，则直接返回；
		if (this.connected) {
			return false;
		}
		// connected and running are set before the thread starts, so a second connect() returns
		// false at once and the loops in run() begin.
		this.errorHandled = false;
		this.connected = true;
		this.running = true;

		// 创建线程，建立新连接；
		this.mainThread = null;
		this.mainThread = new Thread(this);
		this.mainThread.setPriority(Thread.MAX_PRIORITY);// 最大优先级，10；
		this.mainThread.start();

		this.reportStatus((byte) -2, (short) -2,
				null);
		return true;
	}

	/**
	 * Stops both loops and marks the link closed before passing the error on.
	 */
	private void shutdown(boolean flag, String errCode, Exception e) {
		this.running = false;
		this.connected = false;
		this.state = 0;
		this.handleError(flag, errCode, e);
	}

	private void handleError(boolean flag, String errCode, Exception e) {
		// Later errors on the same connection are ignored until connect() clears errorHandled.
		if (this.errorHandled) {
			return;
		}
		this.errorHandled = true;
		this.release();
		// flag decides whether the listener hears about the error.
		if (flag) {
			this.listener.reportError(errCode, e);
		}
	}

	private void release() {
		try {
			// If anything here throws, the catch still clears the flags, so the link is never left
			// marked running or connected.
			this.running = false;

			this.senderRunning = false;

			// 清除待发送队列和已接受队列；
			this.clearQueues();

			// 关闭数据输入、输出流
			this.closeStreams();

			this.mainThread = null;
			this.writeThread = null;
			System.gc();

			// 连接关闭；
			this.state = 0;
			this.connected = false;
		} catch (Exception e) {
			e.printStackTrace();
			this.running = false;
			this.senderRunning = false;
			this.connected = false;
			this.state = 0;
		}
	}

	private void closeStreams() {
		// 关闭数据输入、输出流
		if (this.inputStream != null) {
			// Each close has its own try, so one failing close does not skip the others; the
			// fields are set to null below even when a close threw.
			try {
				this.inputStream.close();
				this.inputStream = null;
			} catch (Exception e) {
			}
		}
		if (this.outputStream != null) {
			try {
				this.outputStream.close();
				this.outputStream = null;
			} catch (Exception e) {
			}
		}
		if (this.connection != null) {
			try {
				this.connection.close();
				this.connection = null;
			} catch (Exception e) {
			}
		}

		this.inputStream = null;
		this.outputStream = null;
		this.connection = null;
	}

	public int disconnect(boolean flag) {
		// Returns 0 and does nothing when not connected or still opening (state 1); otherwise
		// returns 1 after closing.
		try {
			// 未连接；
			if (!this.connected) {
				return 0;
			}

			// 正在连接；
			if (this.state == 1) {
				return 0;
			}

			this.reportStatus((byte) 14, (short) 0,
					null);

			this.running = false;
			this.senderRunning = false;
			// 清除待发送队列和已接受队列；
			this.clearQueues();

			// Clearing the queues also notifies the send loop, which sees running false and exits.
			// With flag false this waits up to 15 s for run() to finish closing; with flag true it
			// only sleeps 1 s. A link still marked connected afterwards is released by force.
			if (!flag) {
				synchronized (this.stateLock) {
					try {
						this.stateLock.wait(15000);
					} catch (InterruptedException e) {
					}
				}
			} else {
				try {
					Thread.currentThread();
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}

			if (this.connected) {
				this.release();
			}
			this.reportStatus((byte) 15, (short) 0,
					null);
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}

	public void clearQueues() {
		// 清除等待发送的队列；
		synchronized (this.sendQueue) {
			this.sendQueue.removeAllElements();
			// notifyAll wakes any thread waiting on either queue so it checks its state again.
			this.sendQueue.notifyAll();
		}
		// 清除已接受队列；
		synchronized (this.receiveQueue) {
			this.receiveQueue.removeAllElements();
			this.receiveQueue.notifyAll();
		}
	}

	private void reportStatus(byte order, short status, String message) {
		// Statuses sent: -2 from connect(), 10 and 11 while opening, 1 after a checksum-100
		// packet, 12 and 13 at close-down, 14 and 15 around disconnect.
		this.listener.sendCommand(order, status, message);
	}

	// 内部类
	static boolean isReceiverRunning(Connection instance) {
		// Static accessors that give other classes in the package this object's private state.
		// setErrorCode returns the code it stored so it can be used inline, and invokeHandleError
		// goes through the same one-error guard.
		return instance.receiverRunning;
	}

	static Vector getReceiveQueue(Connection instance) {
		return instance.receiveQueue;
	}

	static boolean isRunning(Connection instance) {
		return instance.running;
	}

	static boolean isConnected(Connection instance) {
		return instance.connected;
	}

	static PacketDecoder getListener(Connection instance) {
		return instance.listener;
	}

	static boolean isSenderRunning(Connection instance) {
		return instance.senderRunning;
	}

	static boolean isPaused(Connection instance) {
		return instance.paused;
	}

	static DataInputStream getInputStream(Connection instance) {
		return instance.inputStream;
	}

	static String setErrorCode(Connection instance, String errCode) {
		instance.errorCode = errCode;
		return errCode;
	}

	static String getErrorCode(Connection instance) {
		return instance.errorCode;
	}

	static void invokeHandleError(Connection instance, boolean isErr,
			String errCode, Exception e) {
		instance.handleError(isErr, errCode, e);
	}
}
