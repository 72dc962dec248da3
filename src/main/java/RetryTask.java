import java.util.TimerTask;

/**
 * The timer task IdleMonitor starts when the server has stopped answering: action 0 after the idle
 * rounds, 1 while a login waits, 2 during a game. It runs at once and then every 20 s. Each run
 * marks the connection as lost, so GameScreen2.checkNetwork holds requests back behind its
 * reconnect notice; the third run gives up and ends the session as a broken connection.
 */
public class RetryTask extends TimerTask {
    private final IdleMonitor monitor;
    private final short action;

    public RetryTask(IdleMonitor monitor, short action) {
        this.monitor = monitor;
        this.action = action;
    }

    public void run() {
        monitor.pendingAction = action;
        monitor.disconnected = true;
        // The counter is post-incremented and cleared by resetAll, so runs at 0 s and 20 s only
        // count; the run at 40 s ends the session, which also cancels this timer.
        if (IdleMonitor.incrementCounter(monitor) >= 2) {
            monitor.disconnected = false;
            IdleMonitor.getClient(monitor).getPanel().reportError(String.valueOf(action), null);
        }
        IdleMonitor.getChannel(monitor).repaint();
    }
}
