// 单线程，串行执行多HTTP通信请求；
public class WorkerThread extends Thread {

	/**
	 * Id of the request being run, or -1 while idle or waiting.
	 */
	int currentId;

	/**
	 * Set to false before each request; volatile, so a write from another thread is seen here.
	 */
	volatile boolean cancelled;

	private final HttpCommunicator2 owner;

	public WorkerThread(HttpCommunicator2 hc2) {
		this.owner = hc2;
		this.currentId = -1;
		this.cancelled = false;
	}

	/**
	 * Takes pending requests one at a time, oldest first, under the owner's lock. It waits on that
	 * lock while the list is empty and returns once the owner stops running. Each request runs
	 * outside the lock, after a 100 ms pause.
	 */
	public void run() {
		// 死循环，不断监听多HTTP通信并执行；
		while (HttpCommunicator2.isRunning(this.owner)) {
			HttpRequest request = null;

			synchronized (HttpCommunicator2.getLock(this.owner)) {
				// 休眠，直到有信号唤醒；
				while (HttpCommunicator2.getPendingRequests(this.owner).size() == 0) {
					try {
						HttpCommunicator2.getLock(this.owner).wait();
					} catch (InterruptedException e) {
					}

					// running = false
					if (!HttpCommunicator2.isRunning(this.owner)) {
						return;
					}
				}
				// running = true
				request = (HttpRequest) HttpCommunicator2.getPendingRequests(this.owner).firstElement();// 通信请求；
				HttpCommunicator2.getPendingRequests(this.owner).removeElement(request);
				// 通信请求编号；
				this.currentId = request.getId();
			}

			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}

			// 执行连接；
			this.cancelled = false;
			HttpCommunicator2.performRequestFor(this.owner, request, this, false);
			this.currentId = -1;
		}
	}
}
