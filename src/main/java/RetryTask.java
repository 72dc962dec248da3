import java.util.TimerTask;

/**
 * The timer task IdleMonitor starts when the server has stopped answering: action 0 after the idle
 * rounds, 1 while a login waits, 2 during a game. It runs at once and then every 20 s. Each run
 * marks the connection as lost, so GameScreen2.checkNetwork holds requests back behind its
 * reconnect notice; the third run without a frame received gives up and ends the session as a
 * broken connection. A frame received clears UiConfig.retryCount (ReaderThread), and the next run
 * then ends the timer: the link answers again.
 */
public class RetryTask extends TimerTask {
    private final IdleMonitor monitor;
    private final short action;

    public RetryTask(IdleMonitor monitor, short action) {
        this.monitor = monitor;
        this.action = action;
    }

    public void run() {
        // Set on every run, so the monitor knows which state the lost link hit.
        monitor.pendingAction = action;
        // The timer ends only after an earlier run has marked the link lost and a frame has come
        // in since; the first run always counts.
        if (monitor.disconnected && UiConfig.retryCount == 0) {
            monitor.disconnected = false;
            monitor.scheduled = false;
            monitor.cancelTasks();
        } else {
            monitor.disconnected = true;
            // Post-incremented, so runs at 0 s and 20 s only count and the run at 40 s ends the
            // session; a logout deferred during a round (retryCount 10000) ends it on the first run.
            if (UiConfig.retryCount++ >= 2) {
                monitor.disconnected = false;
                IdleMonitor.getClient(monitor).getPanel().reportError(String.valueOf(action), null);
            }
        }
        // Repaints on every run so the reconnect notice appears or clears.
        IdleMonitor.getChannel(monitor).repaint();
    }
}
