/**
 * One of HttpCommunicator3's worker threads: takes the request at the head of the queue and runs
 * it. busy is set by the communicator to abort the body read in progress.
 */
class DownloadWorker extends Thread {

    volatile boolean busy;
    private final HttpCommunicator3 owner;

    DownloadWorker(HttpCommunicator3 communicator) {
        owner = communicator;
        this.busy = false;
    }

    public void run() {
        // Loops while the communicator runs; a stop seen after waking from the wait ends the
        // thread.
        for (; HttpCommunicator3.isStarted(owner);) {
            Chat request = null;
            synchronized (HttpCommunicator3.getQueueLock(owner)) {
                while (HttpCommunicator3.getPendingQueue(owner).size() == 0) {
                    if (HttpCommunicator3.isStarted(owner)) {
                        try {
                            // Waking here needs a notify on the queue lock when a request is added
                            // or the communicator stops.
                            HttpCommunicator3.getQueueLock(owner).wait();
                        } catch (InterruptedException e) {
                        }
                    } else {
                        return;
                    }
                }
                // Head is read and removed under the lock, so no two workers take the same
                // request.
                request = (Chat) HttpCommunicator3.getPendingQueue(owner).firstElement();
                HttpCommunicator3.getPendingQueue(owner).removeElementAt(0);
                // requests with 5 retries were queued ahead of the others
                if (request.getRetries() == 5) {
                    HttpCommunicator3.decrementPriorityCount(owner);
                }
            }
            // Cleared before each run, so an abort aimed at the previous request does not cut this
            // one short.
            this.busy = false;
            HttpCommunicator3.invokeExecute(owner, request, this, false);
        }
    }
}
