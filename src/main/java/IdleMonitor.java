/*
 * Runs a polling and idle-timeout cycle for a client screen. Repeated tick() calls act only when
 * the shared UiConfig.tick counter passes threshold. Depending on state, an active round either
 * re-requests page or list data or counts toward forcing the player out of a room or table. Each
 * active round in a non-negative state then calls checkLimits(). It advances static UiConfig
 * counters and, at their limits, starts a java.util.Timer that runs RetryTask every 20 seconds.
 * The scheduled flag blocks a second timer until resetAll() or abort() clears it.
 */
import java.util.Timer;

public class IdleMonitor {
    private GameCanvas channel;
    private GameScreen3 client;
    public boolean pendingKick = false;
    public boolean closing = false;
    public boolean cancelled = false;
    public int idleCount = 0;
    /**
     * Starts at -2, so tick() skips every branch and returns false until reset() supplies 0 or
     * more. In tick(), 3 selects the table branch, 2 the room countdown, and other non-negative
     * values the periodic refresh.
     */
    public byte state = -2;
    /**
     * Number of calls tick() ignores before an active round. With 5, calls 1 to 5 return early,
     * call 6 acts, and the shared counter restarts at 0.
     */
    int threshold = 5;
    public int countdown = 0;
    int tickCount = 0;
    public int pollCount = 0;
    private int step = 0;
    public Timer timer = null;
    public RetryTask idleTask = null;
    public static int resetCount = 0;

    /**
     * Static, so every IdleMonitor instance shares these three entries through clearFlags and
     * allFlagsSet.
     */
    public static boolean[] flags = {false, false, false};
    public static boolean dialogShown = false;

    public volatile short pendingAction = -1;
    public volatile boolean waiting = false;
    public byte mode = -1;
    /**
     * Set by startIdleTimer and cleared by resetAll. Being volatile, writes are visible across
     * threads, including the Timer's background thread.
     */
    public volatile boolean scheduled = false;
    private int counter = 0;
    public boolean inRoom = false;
    public boolean disconnected = false;
    public byte pendingState = 0;
    public boolean entering = false;
    public boolean connected = false;
    public boolean loggedIn = false;
    public boolean isJoined = false;

    /**
     * Caches the client's command listener, which tick() uses for screenId and showScreen.
     */
    public IdleMonitor(GameScreen3 c) {
        client = c;
        channel = client.getCommandListener();
    }

    /**
     * Leaves pendingKick, idleCount and UiConfig.stage untouched, so they carry across a reset.
     */
    public void reset(byte m, int t) {
        state = m;
        cancelled = false;
        threshold = t;
        this.countdown = 0;
        UiConfig.tick = 0;
        this.step = 0;
        this.tickCount = 0;
        this.countdown = 0;
    }

    public boolean tick() {
        if (cancelled) {
            pendingKick = false;
            return false;
        }
        // UiConfig.tick is static, so all monitors and reset() share and restart this counter.
        if (UiConfig.tick++ < threshold) return false;

        UiConfig.tick = 0;
        if (state > -1 && state != 3) {
            if (state == 2) {
                tickCount++;
                // The kick fires on the 48th active round in state 2. Rounds before that only
                // request the table page again, on even rounds while screenId is 104.
                if (tickCount == 48) {
                    UiConfig.getScreen(client.getPanel(), UiConfig.lastStyle).leaveRoom(
                        GameScreen3.cursorCol, GameScreen3.cursorRow);
                    client.getPointerHandler().reset();
                    channel.showScreen((byte) 103, true);
                    GameScreen2.fogStep = 0;
                    if (GameScreen2.inSubScreen) {
                        GameScreen2.inSubScreen = false;
                        client.getKeyHandler().browser = null;
                        client.getKeyHandler().kind = BookmarkScreen.savedDisplayId;
                    }
                    AppUtils2.enqueueScreen(
                        new SidePanel((byte) 1, null,
                            "由于长时间不开始游戏,系统请您退出房间!",
                            null, AppUtils2.labelOk, 4000, -7));
                } else if (tickCount % 2 == 0 && channel.screenId == 104) {
                    client.getPainter().requestPage();
                }
            } else {
                // step counts active rounds from 1 to 6. At 6 it wraps to 0, and state 0 sends a
                // refresh while any other state re-requests the list for the selected index.
                step++;
                if (step >= 6) {
                    step = 0;
                    if (state == 0) {
                        UiConfig.getScreen(client.getPanel(), UiConfig.lastStyle).sendRefresh();
                    } else {
                        UiConfig.getScreen(client.getPanel(), UiConfig.lastStyle).requestList(GameScreen3.selectedIndex);
                    }
                }
            }
        } else if (state == 3) {
            // countdown advances only while a kick is pending, the player is not spectating, rank
            // is not 3 and the game has not started.
            if (GameScreen3.config != null && pendingKick && !GameTable.isSpectating
                && GameScreen3.config.rank != 3) {
                if (!GameTable.gameStarted) {
                    // Post-increment means the 25th qualifying round fires: countdown reads 0 to
                    // 23 on rounds 1 to 24, then 24.
                    if (countdown++ >= 24) {
                        countdown = 0;
                        GameTable.exitReason = 7;
                        client.getTable().resetGameState();
                        AppUtils2.enqueueScreen(new SidePanel((byte) 1, "提示",
                            "由于长时间未开始游戏,系统请您离开桌子!", null, AppUtils2.labelOk, 4000, -7));
                        // Returning here skips checkLimits, so the removal round does not advance
                        // the limit counters; the state-2 kick path falls through to them.
                        return true;
                    }
                }
            }
        }

        if (state > -1) {
            // tick() reports true when checkLimits declines, either because a timer already exists
            // or because this round started one.
            if (!checkLimits()) return true;
        }
        return false;
    }

    public void resetAll() {
        scheduled = false;
        waiting = false;
        loggedIn = false;
        isJoined = false;
        // resetCount and flags are static, so these clears reach every instance. Lifting scheduled
        // lets checkLimits start a new timer.
        resetCount = 0;
        cancelTasks();
        clearFlags();
        counter = 0;
    }

    public void cancelTasks() {
        if (timer != null) { timer.cancel(); timer = null; }
        if (idleTask != null) { idleTask.cancel(); idleTask = null; }
    }

    private void startIdleTimer(short action) {
        // Existing tasks are cancelled first, so only one Timer thread stays alive per cycle.
        if (!scheduled) {
            scheduled = true;
            cancelTasks();
            timer = new Timer();
            idleTask = new RetryTask(this, action);
            // Delay 0 runs the task at once, then every 20000 ms.
            timer.schedule(idleTask, 0L, 20000L);
        }
    }

    public boolean checkLimits() {
        // Once scheduled, every call returns false unchanged until resetAll.
        if (scheduled) return false;
        // These are the static UiConfig.pendingState and UiConfig.cancelled, not this object's
        // fields of the same names.
        if (state == 3 && GameTable.gameStarted && !GameTable.isSpectating) {
            // In-game: at pendingState 2 an empty data packet is sent once. From pendingState 4 onward
            // the retry timer starts with action 2.
            if (UiConfig.pendingState >= 2 && !UiConfig.cancelled) {
                UiConfig.cancelled = true;
                UiConfig.getScreen(client.getPanel(), UiConfig.lastStyle).sendBytes(null);
            } else if (UiConfig.pendingState >= 4 && UiConfig.cancelled) {
                UiConfig.reset();
                startIdleTimer((short) 2);
                return false;
            }
            UiConfig.pendingState++;
        } else if (waiting) {
            if (UiConfig.pendingState >= 2) {
                UiConfig.reset();
                startIdleTimer((short) 1);
                return false;
            }
            UiConfig.pendingState++;
        }

        // Calls not stopped above advance stage; from 0, the 13th call starts the action-0 timer.
        // The in-game and waiting timers win when limits coincide.
        if (UiConfig.stage >= 12) {
            UiConfig.reset();
            startIdleTimer((short) 0);
            return false;
        }
        UiConfig.stage++;
        return true;
    }

    public void reportLatency(int cliTaskId, int packetSeq, short encPuzzleFlag,
                              int[][] killedUnitsWithLevel, long learning) {
        if (killedUnitsWithLevel != null) {
            for (int i = 0; i < killedUnitsWithLevel.length; i++) {
                int tok = killedUnitsWithLevel[i][0];
                int val = killedUnitsWithLevel[i][1];
            }
        }

        long totalSec = System.currentTimeMillis();
        int latency = 2;
        try {
            // A difference outside int range makes parseInt throw, which restores the default 2.
            // For example, a 350 ms difference gives 350.
            latency = Integer.parseInt(Long.toString(totalSec - learning));
        } catch (Exception e) {
            latency = 2;
        }

        UiConfig.getScreen(client.getPanel(), UiConfig.lastStyle).sendTimed(
            cliTaskId, packetSeq, latency,
            client.getNetworkLayer().cards, 0);
    }

    public void abort() {
        // The shared UiConfig state is reset before the monitor's own reset.
        UiConfig.reset();
        resetAll();
    }

    public void clearFlags() {
        for (int i = flags.length - 1; i >= 0; i--) {
            flags[i] = false;
        }
    }

    public boolean allFlagsSet() {
        int count = 0;
        for (int i = flags.length - 1; i >= 0; i--) {
            if (flags[i]) count++;
        }
        // True only when every entry is set; an empty array would give 0 >= 0, so true.
        return count >= flags.length;
    }

    // 访问器辅助方法，用于读写 IdleMonitor 内部状态
    static int incrementCounter(IdleMonitor m) { return m.counter++; }
    /**
     * getCounter reads counter unchanged, while incrementCounter returns the old value before
     * adding one. resetAll sets it back to 0.
     */
    static int getCounter(IdleMonitor m) { return m.counter; }
    /**
     * Package-private static accessors let classes in the same package reach the private client
     * and channel.
     */
    static GameScreen3 getClient(IdleMonitor m) { return m.client; }
    static GameCanvas getChannel(IdleMonitor m) { return m.channel; }
}
