import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class EventDispatcher extends TimerTask {

    private int[] lock = new int[0];
    Vector queue = new Vector();
    Timer timer = null;
    int ticks = 0;

    public EventDispatcher() {

        timer = new Timer();
        try {
            timer.schedule(this, 500L, 500L);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    public void enqueue(int delay, int code, char type, EventTarget target) {

        synchronized (lock) {

            // add the event to the queue
            WeightedGlyph event = new WeightedGlyph(this, code, type, delay, target);
            queue.addElement(event);

            // notify any threads waiting on the lock
            // that they can wake up.
            lock.notifyAll();
        }
    }

    public void run() {

        synchronized (lock) {

            // if the queue is empty, go to wait.
            if (queue.size() <= 0) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                }
                return;

            } else {
                try {

                    for (int i = 0; i < queue.size(); i++) {
                        WeightedGlyph event = (WeightedGlyph) queue.elementAt(i);
                        
                        // each tick of this task is 500 ms

                        event.weight--;
                        if (event.weight == 0) {
                            // call the event method for the event's type
                            switch (event.symbol) {
                                case '\u0001': {
                                    event.style.onTimer(event.code);
                                    break;
                                }
                                case '\u0002': {
                                    event.style.onAction(event.code);
                                    break;
                                }
                                case '\u0003': {
                                    event.style.onPageReady(event.code);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            Object removed = null;
                            queue.removeElementAt(i);
                            i--;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
