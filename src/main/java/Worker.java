/**
 * Worker
 *
 */
class Worker extends Thread {

    /**
     * The id of the request being performed, or -1 while waiting.
     */
    int currentId;
    volatile boolean busy;
    private final HttpCommunicator owner;

    Worker(HttpCommunicator communicator) {
        owner = communicator;
        this.currentId = -1;
        this.busy = false;
    }

    public void run() {
        for (; HttpCommunicator.isStarted(owner);) {
            Chat request = null;
            synchronized (HttpCommunicator.getLock(owner)) {
                // Waits on the communicator's shared lock while nothing is pending, checking after
                // each wake-up whether the communicator was stopped.
                while (HttpCommunicator.getPending(owner).size() == 0) {
                    if (HttpCommunicator.isStarted(owner)) {
                        try {
                            HttpCommunicator.getLock(owner).wait();
                        } catch (InterruptedException e) {
                        }
                    } else {
                        return;
                    }
                }
                if (HttpCommunicator.isStarted(owner)) {
                    // The oldest request is taken and removed while the lock is held, so no other
                    // thread holding it can take the same request.
                    request = (Chat) HttpCommunicator.getPending(owner).firstElement();
                    if (request.getType() == 5) {
                    }
                    HttpCommunicator.getPending(owner).removeElement(request);
                    this.currentId = request.getId();
                } else {
                    return;
                }
            }
            try {
                // The pause and the request both run outside the lock, so other threads can take
                // the lock meanwhile.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            this.busy = false;
            HttpCommunicator.performRequestOn(owner, request, this, false);
            this.currentId = -1;
        }
    }

}
