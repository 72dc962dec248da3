/**
 * Receives the events an EventDispatcher fires when their delay has passed.
 */
public interface EventTarget {

    /**
     * Each callback receives the id of the event that fired.
     */
    void onTimer(int eventId);

    void onAction(int eventId);

    void onPageReady(int type);
}
