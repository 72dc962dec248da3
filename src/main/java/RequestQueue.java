/*
 * Queues protocol frames built by ProtocolClient and sends them through a transport chosen by the
 * connection-mode setting: a SocketClient in mode 1, the shared AppContext.httpTransport
 * otherwise. The on* callbacks receive parsed results and update contacts, pending requests and
 * connection flags. tick() drives everything: it counts down pending-request timers, schedules
 * heartbeats and status checks, applies failure thresholds, releases throttled frames and drains
 * pendingRequests into the transport. Nothing moves until reset() sets running. sendData then
 * queues the login, and reconnect() runs flush, then reset, then sendData again with the stored
 * credentials.
 */
import java.util.Date;
import java.util.Vector;

public class RequestQueue implements ConnectionListener, CallbackListener
{
    /**
     * Passed as the signing argument of every login frame built in sendData.
     */
    public static String signingKey = "YOUR_APP_KEY";
    /**
     * Static, so setClientId on any instance changes the id sent by every instance's next login.
     */
    private static String clientId = "1";
    /**
     * Stored with payload by sendData so reconnect and the msgType 2 branch of onLogin can resend
     * the same login.
     */
    private String address;
    private byte[] payload;
    /**
     * Starts at timeSeed's 0..255 value and is incremented after each frame is built;
     * enqueueMessage and queueOrSend wrap it to 1 once it reads 65535.
     */
    private int sequence;
    /**
     * While set, tick returns before counting or sending anything; reset clears it.
     */
    private volatile boolean paused = false;
    /**
     * FIFO of frame strings; every add and remove synchronizes on the vector itself because
     * callbacks and tick can touch it.
     */
    private Vector pendingRequests = new Vector();
    private final int retryDelay = 12;
    /**
     * Tick budget for throttled frames: each frame adds 12, drainThrottle takes one per tick and
     * releases a frame whenever the value hits a multiple of 12.
     */
    private int throttleCount = 0;
    /**
     * Holds CodeLabel entries (sequence, frame) waiting for drainThrottle to move them into
     * pendingRequests.
     */
    private Vector throttledQueue = new Vector();
    /**
     * Set by reset and cleared by teardown; while false, tick, onResult, onError, onSimpleInfo2
     * and applyRecords ignore their input.
     */
    private boolean running = false;
    /**
     * Raised by onError and cleared by any onResult other than RES 20; at 2 it triggers a server
     * switch when not connected, or MessageSender code 6.
     */
    private int failCount = 0;
    /**
     * Counts ticks since the last response unless suspended; above 300 while not connected it
     * triggers a server switch, and at 360 tick sends MessageSender code 3.
     */
    private int timeoutCount = 0;
    private ActionTask transport = null;
    private ProtocolClient messageBuilder = null;
    public AppController listener = null;
    /**
     * When set, onQueryStat2 clears the canvas before applying statuses; it stays set until a
     * reply reports nothing left.
     */
    private boolean resetPending = false;
    /**
     * Only markPending sets this; sendData and flush clear it.
     */
    public boolean connected = false;
    /**
     * Enables a status or heartbeat frame every 180 ticks in tick.
     */
    private boolean needsRetry = false;
    /**
     * Enables a QueryStat2 frame every 299 ticks via reconnectOnFlag(false).
     */
    private boolean pendingCheck = false;
    /**
     * Copied from reconnect's argument; when set, handleNetworkChange marks contacts synced
     * without asking whether a contact sync is needed.
     */
    private boolean forceRestart = false;
    /**
     * Teardown countdown: flush sets it to 12 (60 / 5) or 1, and onLogout only acts while it is
     * positive, so the teardown runs once.
     */
    private int stepCounter = 0;
    /**
     * Basis for the 180- and 299-tick schedules; cleared on teardown so those schedules restart
     * from zero.
     */
    private long tickCount = 0;
    private final int idleLimit = 60;
    /**
     * Number of the one add request allowed at a time; pendingNumberTtl gives it 60 ticks before
     * tick reports a timeout.
     */
    private long pendingNumber = 0;
    private long pendingNumberTtl = 0;
    private final int heartbeatSeconds = 60;
    /**
     * Same single-request rule and 60-tick timeout for the delete request started by requestCode.
     */
    private long pendingCode = 0;
    private long pendingCodeTtl = 0;
    /**
     * Set by onLogin from its timestamp argument through parseBytes.
     */
    byte[] extraBytes = new byte[0];
    /**
     * Verification error count kept by onVerifyCode; at 3, tick sends MessageSender code 7 and
     * sendUpdate is no longer called.
     */
    private byte errorCount = 0;
    /**
     * While set, tick stops raising timeoutCount.
     */
    private boolean suspended = false;

    /**
     * messageBuilder is built with this instance and the transport is picked before anything can
     * be sent; running stays false, so tick is a no-op until reset.
     */
    public RequestQueue(AppController listener)
    {
        this.listener = listener;
        sequence = timeSeed();
        messageBuilder = new ProtocolClient(this);
        selectTransport();
    }

    /**
     * Keeps the current transport when its id already matches the mode, so repeated resets do not
     * open a new socket; after resetTransport nulls it, a fresh one is chosen here.
     */
    private void selectTransport()
    {
    	if (AppContext.settings.getConnectionMode() == 1)
    	{
    		if (transport == null || transport.getId() != 1)
    		{
    			transport = new SocketClient();
    		}
    	}
    	else
    	{
    		if (transport == null || transport.getId() != 0)
    		{
    			transport = AppContext.httpTransport;
    		}    					
    	}
    }

    /**
     * The unsigned shift keeps the value non-negative before the modulo, so the result is 0..255;
     * for example ms = 1000 gives 500 % 256 = 244.
     */
    private int timeSeed()
    {
        java.util.Date dt = new java.util.Date();
        long ms = dt.getTime();
        int result = (((int)ms) >>> 1) % 256;
        return result;
    }

    public String getAddress()
    {
        return address;
    }

    /**
     * Empties both queues before setting running, so frames left from an earlier session are never
     * sent, then reselects the transport that teardown may have nulled.
     */
    public void reset()
    {
        synchronized (pendingRequests)
        {
            pendingRequests.removeAllElements();
        }
        synchronized (throttledQueue)
        {
            throttledQueue.removeAllElements();
        }
        running = true;
        paused = false;
        selectTransport();
    }

    /**
     * Ends the session; it does nothing unless running is set. Both branches leave stepCounter
     * positive (12 or 1), so the teardown at the end always runs: counters zeroed, running
     * cleared, transport released and onDisconnected(-1, -1) sent.
     */
    public void flush()
    {
        if (!running)
        {
            return;
        }
        if (connected)
        {
            resetPending = false;
            pendingCheck = connected = needsRetry = false;
            connected = forceRestart = false;
            synchronized (AppContext.game)
            {
                // The game is paused and cleared under its own lock before the logout frame goes
                // out.
                AppContext.game.stopUpdates();
                AppContext.game.clearBuffers();
                AppContext.game.resetState();
            }
            AppContext.popupMessage.dismiss();
            messageBuilder.setSeq(sequence);
            String frame = messageBuilder.buildLogoutCommand();
            try
            {
                // The logout frame goes straight to the transport rather than into
                // pendingRequests, which is emptied below and would drop it.
                transport.handle(AppContext.chatMessage.getServerUrl(), frame, "POST", this);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            stepCounter = heartbeatSeconds / 5;
            try
            {
                // Blocks the calling thread for 4 seconds after the logout, before the transport
                // is released.
                Thread.sleep(4000);
            }
            catch (Exception ex)
            {
            }
        }
        else
        {
            // When not connected there is nothing to log out of, so only the game state is reset
            // and running is cleared.
            synchronized (AppContext.game)
            {
                AppContext.game.resetState();
            }
            connected = running = false;
            stepCounter = 1;
        }
        synchronized (pendingRequests)
        {
            pendingRequests.removeAllElements();
        }
        synchronized (throttledQueue)
        {
            throttledQueue.removeAllElements();
        }
        // Drops any outstanding add request without reporting it through onNumberResult.
        pendingNumber = 0;
        pendingNumberTtl = 0;
        if (stepCounter > 0)
        {
            errorCount = 0;
            stepCounter = 0;
            running = false;
            timeoutCount = failCount = 0;
            tickCount = 0;
            resetTransport();
            listener.onDisconnected( -1, -1);
        }
    }

    /**
     * Runs once per tick. Timeout expiry reports -1 with "0" to the listener. The three failure
     * thresholds are checked in order, timeout then fail then error; each zeroes timeoutCount and
     * failCount and returns, so nothing is sent that tick. For example, with needsRetry set and
     * tickCount 180, mode 1 sends a status frame and any other mode sends a heartbeat.
     */
    public void tick()
    {
        if (running)
        {
            if (paused)
            {
                return;
            }
            tickCount++;
            if (pendingNumberTtl > 0)
            {
                pendingNumberTtl--;
                if (pendingNumberTtl == 0)
                {
                    pendingNumber = 0;
                    listener.onNumberResult( -1, "0", -1);
                }
            }
            if (pendingCodeTtl > 0)
            {
                pendingCodeTtl--;
                if (pendingCodeTtl == 0)
                {
                    pendingCode = 0;
                    listener.onCodeResult( -1, "0", -1);
                }
            }
            if (needsRetry)
            {
            	if (AppContext.settings.getConnectionMode() == 1)
            	{
            		if (tickCount % 180 == 0)
            		{
            			sendStatus();
            		}            		
            	}
            	else
            	{
            		if (tickCount % 180 == 0)
            		{
            			sendHeartbeat();
            		}            		
            	}
            }
            if (pendingCheck && tickCount % (long)(299) == 0)
            {
                reconnectOnFlag(false);
            }
            if (timeoutCount >= 360)
            {
                timeoutCount = failCount = 0;
                MessageSender.send(3);
                return;
            }
            if (failCount >= 2)
            {
                timeoutCount = failCount = 0;
                MessageSender.send(6);
                return;
            }
            // errorCount is not cleared here, so code 7 is sent on each tick until onVerifyCode or
            // a teardown lowers it.
            if (errorCount >= 3)
            {
                timeoutCount = failCount = 0;
                MessageSender.send(7);
                return;
            }
            // Drained before sending, so a frame released from the throttle goes out in this same
            // tick.
            drainThrottle();
            if (!suspended)
            {
                timeoutCount++;
            }
            // Modes other than 0 and 1 send nothing.
            if (AppContext.settings.getConnectionMode() == 1)
            {
                processRetry();
            }
            else if (AppContext.settings.getConnectionMode() == 0)
            {
                sendPending();
            }
            // onLogout fires when the countdown passes 1, not 0.
            if (stepCounter > 0)
            {
                stepCounter--;
                if (stepCounter == 1)
                {
                    onLogout( -1, -1);
                }
            }
        }
    }

    /**
     * Fails over first: when not connected and either the timeout or the failure limit is passed,
     * the next server is tried and a full reconnect is run, or code 1 is sent if no server is
     * left.
     */
    private void sendPending()
    {
        if (!connected && (timeoutCount > 300 || failCount >= 2))
        {
            timeoutCount = failCount = 0;
            if (!AppContext.chatMessage.tryNextServer())
            {
                MessageSender.send(1);
                return;
            }
            reconnect(false);
            return;
        }
        // A null transport is reported here and nothing is sent. Queued frames stay queued.
        if (transport == null)
        {
            MessageSender.send(60);
            return;
        }
        while (pendingRequests.size() > 0)
        {
            String frame = null;
            // Only the removal is done under the lock; handle is called outside it, so callbacks
            // can queue new frames meanwhile.
            synchronized (pendingRequests)
            {
                frame = (String)pendingRequests.elementAt(0);
                pendingRequests.removeElementAt(0);
            }
            transport.handle(AppContext.chatMessage.getServerUrl(), frame, "POST", this);
        }
    }

    /**
     * Same failover as sendPending, but the null-transport check (code 61) comes first.
     */
    private void processRetry()
    {
        if (transport == null)
        {
            MessageSender.send(61);
            return;
        }
        if (!connected && (timeoutCount > 300 || failCount >= 2))
        {
            timeoutCount = failCount = 0;
            if (!AppContext.chatMessage.tryNextServer())
            {
                MessageSender.send(1);
                return;
            }
            reconnect(false);
            return;
        }
        sendQueued();
    }

    // Frames sent while another is in flight wait in the throttled queue, spaced 12 ticks apart.
    private void queueOrSend(int cmdType, String frame)
    {
        // Example: two sendRaw calls in a row. The first is queued directly and leaves
        // throttleCount at 12; the second waits with the count at 24. drainThrottle releases it
        // when the count falls to 12, twelve ticks later.
        if (throttleCount != 0)
        {
            synchronized (throttledQueue)
            {
                CodeLabel entry = new CodeLabel(cmdType, frame);
                throttledQueue.addElement(entry);
            }
            throttleCount += 12;
        }
        else
        {
            enqueueMessage(cmdType, frame);
            throttleCount += 12;
        }
        // The caller increments after this, so a frame built with 65535 leaves the counter at 2.
        if (sequence == 65535)
        {
            sequence = 1;
        }
    }

    /**
     * One decrement per tick; at each multiple of 12, including 0, the oldest waiting entry, if
     * any, is moved to pendingRequests.
     */
    private void drainThrottle()
    {
        if (throttleCount != 0)
        {
            throttleCount--;
            if (throttleCount % 12 == 0)
            {
                synchronized (throttledQueue)
                {
                    if (throttledQueue.size() == 0)
                    {
                        return;
                    }
                    CodeLabel entry = (CodeLabel)throttledQueue.elementAt(0);
                    throttledQueue.removeElementAt(0);
                    enqueueMessage(entry.code, entry.label);
                }
                return;
            }
        }
    }

    /**
     * Same drain as in sendPending; processRetry has already checked that the transport is not
     * null.
     */
    private void sendQueued()
    {
        while (pendingRequests.size() > 0)
        {
            String frame = null;
            synchronized (pendingRequests)
            {
                frame = (String)pendingRequests.elementAt(0);
                pendingRequests.removeElementAt(0);
            }
            transport.handle(AppContext.chatMessage.getServerUrl(), frame, "POST", this);
        }
    }


    public void setClientId(String clientId)
    {
        RequestQueue.clientId = clientId;
    }

    /**
     * Clears connected so the new session counts as down until markPending runs, and stores the
     * credentials for reconnect. Example: with sequence 7, the frame is built with 7, 7 is
     * returned and the next frame gets 8.
     */
    public int sendData(String f1, byte[] f2)
    {
        connected = false;
        address = f1;
        payload = f2;
        messageBuilder.setSeq(sequence);
        String data = messageBuilder.buildLoginCommand(f1, f2, signingKey, clientId, AppContext.game.getSessionToken());
        enqueueMessage(sequence, data);
        sequence++;
        return sequence - 1;
    }

    /**
     * flush resets game state, so the remember-login choice is read first and restored. reset must
     * follow flush because the teardown clears running.
     */
    public void reconnect(boolean resetFlag)
    {
        boolean rememberLogin = AppContext.game.isRememberLogin();
        flush();
        AppContext.game.setRememberLogin(rememberLogin);
        reset();
        forceRestart = resetFlag;
        sendData(address, payload);
    }

    /**
     * Every send method follows this pattern: stamp the builder with the current sequence, queue
     * the frame, advance the counter and return the sequence used.
     */
    public int sendHeartbeat()
    {
        messageBuilder.setSeq(sequence);
        String data = messageBuilder.buildGetMsgExCommand();
        enqueueMessage(sequence, data);
        sequence++;
        return sequence - 1;
    }

    public int sendStatus()
    {
        messageBuilder.setSeq(sequence);
        String data = messageBuilder.buildHelloCommand();
        enqueueMessage(sequence, data);
        sequence++;
        return sequence - 1;
    }

    public int sendCommand(String f1, String cmd)
    {
        messageBuilder.setSeq(sequence);
        String data = messageBuilder.buildCltMsgCommand(f1, cmd);
        enqueueMessage(sequence, data);
        sequence++;
        return sequence - 1;
    }

    /**
     * Unlike the unthrottled senders, this goes through queueOrSend, so bursts of info requests
     * are spaced 12 ticks apart.
     */
    public int sendRaw(String f)
    {
        messageBuilder.setSeq(sequence);
        String data = messageBuilder.buildGetInfoCommand(f);
        queueOrSend(sequence, data);
        sequence++;
        return sequence - 1;
    }

    /**
     * Return codes: -5 for fewer than 5 characters or a number below 10001 (unparseable text
     * becomes 0), -4 for the own address, -2 if blocked, -3 if already in list 1, -1 while another
     * request is pending. "10000" has five characters but fails with -5; "12345" passes.
     */
    public int requestNumber(String targetId)
    {
        long targetNum = 0L;
        try
        {
            targetNum = Long.parseLong(targetId);
        }
        catch (Exception ex)
        {
            targetNum = 0;
        }
        if (targetId.length() < 5 || targetNum < 10001)
        {
            return -5;
        }
        if (targetId.equals(getAddress()))
        {
            return -4;
        }
        if (AppContext.canvas.isBlocked(targetNum))
        {
            return -2;
        }
        if (AppContext.canvas.indexOf(1, targetNum) >= 0)
        {
            return -3;
        }
        if (pendingNumber > 0)
        {
            return -1;
        }
        // The request then has 60 ticks to be answered before tick reports a timeout.
        pendingNumberTtl = 60;
        pendingNumber = targetNum;
        messageBuilder.setSeq(sequence);
        String data = messageBuilder.buildAddToListCommand(targetId);
        queueOrSend(sequence, data);
        sequence++;
        return sequence - 1;
    }

    public int sendParams(String convoId, String f, String name)
    {
        messageBuilder.setSeq(sequence);
        String data = messageBuilder.buildAckAddToListCommand(convoId, f, name);
        queueOrSend(sequence, data);
        sequence++;
        return sequence - 1;
    }

    /**
     * Returns -1 both while a delete is pending and for non-numeric input; no range or list checks
     * are made here.
     */
    public int requestCode(String targetId)
    {
        if (pendingCode > 0)
        {
            return -1;
        }
        long code = 0L;
        try
        {
            code = Long.parseLong(targetId);
        }
        catch (Exception ex)
        {
            return -1;
        }
        pendingCode = code;
        pendingCodeTtl = 60;
        messageBuilder.setSeq(sequence);
        String data = messageBuilder.buildDelFromListCommand(targetId);
        queueOrSend(sequence, data);
        sequence++;
        return sequence - 1;
    }	

    public int sendLogin(String f, String f2, String f3)
    {
        messageBuilder.setSeq(sequence);
        String data = messageBuilder.buildFingerCommand(f, f2, f3);
        enqueueMessage(sequence, data);
        sequence++;
        return sequence - 1;
    }

    public int sendQuery(String f)
    {
        messageBuilder.setSeq(sequence);
        String data = messageBuilder.buildChangeStatCommand(f);
        enqueueMessage(sequence, data);
        sequence++;
        return sequence - 1;
    }

    /**
     * Only the frame is stored; the wrap check reads the field this.sequence, which the parameter
     * of the same name shadows.
     */
    public void enqueueMessage(int sequence, String data)
    {
        synchronized (pendingRequests)
        {
            pendingRequests.addElement(data);
        }
        if (this.sequence == 65535)
        {
            this.sequence = 1;
        }
    }

    private void handleFrame(String raw)
    {
        messageBuilder.dispatch(raw);
    }

    /**
     * Transports with id 1 or 0 get execute() and are dropped; selectTransport picks a new one on
     * the next reset.
     */
    private void resetTransport()
    {
        if (transport == null)
        {
            return;
        }
        if (transport.getId() == 1)
        {
            transport.execute();
            transport = null;
        }
        else if (transport.getId() == 0)
        {
            transport.execute();
            transport = null;
        }
    }
    
    /**
     * The session token from the response is taken before RES is checked, so it is updated even
     * for RES 20. RES 20 is reported as code 20 without clearing the failure counters; any other
     * response counts as a sign of life.
     */
    public void onResult(String callbackUrl, String data)
    {
        if (!running)
        {
            return;
        }
        String body = data.trim();
        String resultCode = AppUtils.getQueryParam("RES", body);
        updateSession(AppUtils.extractCkeParam(body));
        if (resultCode.equals("20"))
        {
            MessageSender.send(20);
            return;
        }
        failCount = 0;
        timeoutCount = 0;
        // Frames without a numeric SEQ field are ignored.
        try
        {
            Integer.parseInt(AppUtils.getQueryParam("SEQ", body));
        }
        catch (Exception ex)
        {
            return;
        }
        handleFrame(body);
    }

    /**
     * A null token is ignored and the game is written only when the token changed.
     */
    private void updateSession(String newToken)
    {
        if (newToken == null)
        {
            return;
        }
        if (!newToken.equals(AppContext.game.getSessionToken()))
        {
            AppContext.game.setSessionToken(newToken);
        }
    }

    /**
     * Counts the failure, tears the session down through flush and passes the transport's error
     * code to MessageSender.
     */
    public void onError(String url, int errorCode, String message)
    {
        if (!running)
        {
            return;
        }
        failCount++;
        flush();
        MessageSender.send(errorCode);
    }

    public void onHello(int state, int code)
    {
    }

    public void onRawResponse(String f)
    {
    	listener.showStatus(f);
    }

    public void onCltMsg(int code, int sequence)
    {
    	listener.onResult(code, sequence);
    }

    public void onGetInfo(String conversationId, String parentId, String messageId, String payload1, String payload2, String payload3, String payload4, String payload5, String timestamp, int status)
    {
        // The ids are recorded on the canvas before the listener sees the message.
        AppContext.canvas.addMessage(conversationId, parentId, messageId);
        listener.onMessage(conversationId, parentId, messageId, payload1, payload2, payload3, payload4, payload5, timestamp, status);
    }

    /**
     * numStr is the pending number as text, e.g. 12345 gives "12345". On success with nothing
     * pending, -1 and "0" are reported and no state changes. On success otherwise, the account is
     * added or updated in list 1, marked with status "10", and its info is requested. Any answer
     * clears the pending request, so a new one can start.
     */
    public void onAddToList(int callStatus, int reason)
    {
        String numStr = new StringBuffer().append(pendingNumber).append("").toString();
        if (callStatus == 0)
        {
            if (pendingNumber == 0L)
            {
                listener.onNumberResult( -1, "0", reason);
                return;
            }
            Account buddy = AppContext.canvas.findAccount(numStr);
            if (buddy == null)
            {
                AppContext.canvas.addAccount(numStr, 1);
            }
            else
            {
                AppContext.canvas.updateAccount(buddy, 1);
            }
            AppContext.canvas.setStatus(numStr, "10");
            sendRaw(numStr);
        }
        pendingNumber = 0L;
        pendingNumberTtl = 0L;
        listener.onNumberResult(callStatus, numStr, reason);
    }

    /**
     * Reports with the pending number and then clears it, so requestNumber is accepted again.
     */
    public void onAckAddToList(int reason, int status)
    {
        listener.onHangup(reason, new StringBuffer().append(pendingNumber).append("").toString(), status);
        pendingNumber = 0L;
    }

    /**
     * Without a pending delete, -1 with "0" is reported. Otherwise the request is cleared first, a
     * non-zero status is reported with "0", and success moves the account to list 2 before
     * reporting its number.
     */
    public void onDelFromList(int status, int reason)
    {
        String numStr = new StringBuffer().append(pendingCode).append("").toString();
        if (pendingCode == 0L)
        {
            listener.onCodeResult( -1, "0", reason);
            return;
        }
        pendingCodeTtl = 0L;
        pendingCode = 0L;
        if (status != 0)
        {
            pendingCode = 0L;
            listener.onCodeResult(status, "0", reason);
            return;
        }
        Account buddy = AppContext.canvas.findAccount(numStr);
        if (buddy == null)
        {
            AppContext.canvas.addAccount(numStr, 2);
        }
        else
        {
            AppContext.canvas.updateAccount(buddy, 2);
        }
        listener.onCodeResult(status, numStr, reason);
    }

    public void onFinger(String s1, String[] a1, String[] a2, String[] a3, String[] a4, String[] a5, String[] a6, int retryFlag)
    {
    	listener.onBatch(s1, a1, a2, a3, a4, a5, a6, retryFlag);
    }

    /**
     * tick calls this with -1, -1 when the countdown reaches 1; the stepCounter check makes the
     * teardown run at most once per countdown.
     */
    public void onLogout(int reason, int status)
    {
        if (stepCounter > 0)
        {
            errorCount = 0;
            stepCounter = 0;
            running = false;
            timeoutCount = failCount = 0;
            tickCount = 0;
            resetTransport();
            listener.onDisconnected(reason, status);
        }
    }

    public void onServerMsg(String conversationId, String parentId, String messageId, int subType)
    {
        dispatchRecord(conversationId, parentId, messageId);
    }

    /**
     * Contacts not in list 1 are ignored. The listener hears only a change to online (previous
     * status not 10), and info is requested again when the contact is the active one and the
     * session is connected.
     */
    public void onUpdateStat(long contactId, int status)
    {
        String activeId = AppContext.canvas.getActiveId(contactId);
        short previousStatus = AppContext.canvas.getStatus(contactId);
        if (AppContext.canvas.indexOf(1, contactId) < 0)
        {
            return;
        }
        AppContext.canvas.setStatus(String.valueOf(contactId), String.valueOf(10));
        if (previousStatus != 10)
        {
            listener.onContactOnline(contactId, status);
        }
        if (activeId.equals(String.valueOf(contactId)) && connected)
        {
            sendRaw(new StringBuffer().append(contactId).append("").toString());
        }
    }

    /**
     * Queues a SimpleInfo2 frame carrying a batch marker, used to acknowledge record batches.
     */
    private int sendAck(String f)
    {
        messageBuilder.setSeq(sequence);
        String data = messageBuilder.buildSimpleInfo2Command(f);
        enqueueMessage(sequence, data);
        sequence++;
        return sequence - 1;
    }

    /**
     * Queues a QueryStat2 frame; "0" starts a status sync and a contact id continues from that
     * contact.
     */
    private int sendStop(String f)
    {
        messageBuilder.setSeq(sequence);
        String data = messageBuilder.buildQueryStat2Command(f);
        enqueueMessage(sequence, data);
        sequence++;
        return sequence - 1;
    }

    public int sendSync(String lastFlag)
    {
        messageBuilder.setSeq(sequence);
        String data = messageBuilder.buildVerifyCodeSubmitCommand(lastFlag);
        enqueueMessage(sequence, data);
        sequence++;
        return sequence - 1;
    }

    /**
     * Only msgId 0 raises a popup; a non-numeric msgId makes parseInt throw out of this callback.
     */
    public void onSvrSms(String msgId, String senderId, String recipientId, String payload, int url)
    {
        if (Integer.parseInt(msgId) == 0)
        {
            AppContext.popupMessage.showMessage(senderId, payload);
        }
    }

    public void onGetMsgEx(String[] f1, String[] f2, String[] f3, int sentTime)
    {
        onBatchPayloadAll(f1, f2, f3);
    }

    /**
     * Tears down, switches to the given host and port, waits 500 ms and re-arms with reset; the
     * caller then sends the login.
     */
    private void restartConnection(int mode, String host, String port)
    {
        flush();
        resetTransport();
        AppContext.chatMessage.setServer(host, port);
        try
        {
            Thread.sleep(500);
        }
        catch (Exception ex)
        {
        }
        reset();
    }

    /**
     * senderId is read as a sync status; 0 or unparseable means no records are applied and only
     * markPending runs. An unparseable batchInfo, or 65535 itself, takes the full-resync branch.
     * Example: batchInfo "17" with status 1 applies the records, passes them on if connected (else
     * marks connected) and acknowledges with "17".
     */
    public void onSimpleInfo2(String batchInfo, String senderId, String[] payloads, String[] delays, String[] timestamps, int resultCode)
    {
        if (!running)
        {
            return;
        }
        int batchIndex = 0;
        int syncStatus = 0;
        try
        {
            syncStatus = Integer.parseInt(senderId);
        }
        catch (Exception ex)
        {
            syncStatus = 0;
        }
        if (syncStatus == 0)
        {
            markPending();
            return;
        }
        batchIndex = 0;
        try
        {
            batchIndex = Integer.parseInt(batchInfo);
        }
        catch (Exception ex)
        {
            batchIndex = 65535;
        }
        applyRecords(payloads, delays, timestamps);
        if (batchIndex < 65535)
        {
            if (!connected)
            {
                markPending();
            }
            else
            {
            	listener.onRecords(payloads, delays, timestamps, false);
            }
            sendAck(batchInfo);
        }
        else
        {
            // Full resync: contacts are reset under the game lock, then a status sync with a
            // canvas clear is requested.
            synchronized (AppContext.game)
            {
                AppContext.game.setSyncing(true);
                AppContext.game.resetContacts();
            }
            reconnectOnFlag(true);
            listener.onRecords(payloads, delays, timestamps, true);
        }
        return;
    }

    /**
     * The three arrays are parallel and bounded by sharedKeys' length; each value is URL-decoded
     * and stored with list 1.
     */
    private void applyRecords(String[] sharedKeys, String[] sources, String[] data)
    {
        if (!running)
        {
            return;
        }
        for (int i = 0; i < sharedKeys.length; i++)
        {
            AppContext.canvas.putRecord(sharedKeys[i], AppUtils.urlDecode(data[i]), sources[i], 1);
        }

    }

    /**
     * true makes the next QueryStat2 reply clear the canvas first; either way a status sync
     * starting at "0" is queued.
     */
    private void reconnectOnFlag(boolean allow)
    {
        if (allow)
        {
            resetPending = true;
        }
        sendStop("0");
    }

    public void onQueryStat2(String count, String remaining, String[] ids, String[] statuses, int index)
    {
        // The canvas is cleared for every reply that arrives while the flag stays set.
        if (resetPending)
        {
            AppContext.canvas.clear();
        }
        int total = 0;
        try
        {
            total = Integer.parseInt(count);
        }
        catch (Exception ex)
        {
            total = 0;
        }
        int available = 0;
        if (ids != null && statuses != null)
        {
            available = Math.min(ids.length, statuses.length);
        }
        // Only as many entries as both arrays hold are applied; count "5" with 3 ids and 4
        // statuses applies 3.
        if (total > available)
        {
            total = available;
        }
        for (int i = 0; i < total; i++)
        {
            AppContext.canvas.setStatus(ids[i], statuses[i]);
        }
        int left = 1;
        try
        {
            left = Integer.parseInt(remaining);
        }
        catch (Exception ex)
        {
            // An unparseable remaining count is taken as 1, so the sync is treated as unfinished.
            left = 1;
        }
        int received = 0;
        try
        {
            received = Integer.parseInt(count);
        }
        catch (Exception ex)
        {
        }
        if (received == 0 && !connected)
        {
            markPending();
        }
        // When nothing remains, the clear flag is dropped, a QueryStat2 frame with the last id is
        // queued and the listener hears the sync finished.
        if (left <= 0)
        {
            resetPending = false;
            sendStop(ids[ids.length - 1]);
            listener.onSyncFinished();
        }
        else if (!connected)
        {
            markPending();
        }
        else
        {
            listener.onSyncFinished();
        }
    }

    public void onIdle()
    {
    }

    public void onStatus(String uid, int progress)
    {
    }
    
    /**
     * Types 0 and 14 finish the login, type 2 moves to the server in param2 and param3 and logs in
     * again, type 4 clears the notice and applies param1 as the default background; 3 and every
     * other type show param1 as a notice.
     */
    public void onLogin(int msgType, String param1, String param2, String param3, String timestamp, int index)
    {
        if ((timestamp != null) && (timestamp.length() > 0))
        {
            extraBytes = parseBytes(timestamp);
        }
        if (suspended)
        {
            resume();
        }
        if (msgType == 0)
        {
            handleNetworkChange();
        }
        else if (msgType == 2)
        {
        	restartConnection(AppContext.settings.getConnectionMode(), param2, param3);
            sendData(address, payload);
        }
        else if (msgType == 3)
        {
        	listener.showNotice(param1);
        }
        else if (msgType == 4)
        {
        	listener.showNotice(null);
            AppContext.msgBackgrounds.apply(0L, param1);
        }
        else if (msgType == 14)
        {
            handleNetworkChange();
        }
        else
        {
        	listener.showNotice(param1);
        }
    }

    /**
     * Persists the chat record and login, then builds the profile, contacts, messages and view.
     * Unless forceRestart is set, a needed contact sync queues a status sync; otherwise contacts
     * are marked synced and a "0" acknowledgement is queued. The listener hears of the login in
     * every case.
     */
    private void handleNetworkChange()
    {
        RmsTools.saveRecord(AppContext.chatMessage);
        saveState();
        if (!forceRestart)
        {
            AppContext.game.initProfile();
            AppContext.game.initContacts();
            AppContext.game.initMessages();
            AppContext.game.initView();
            if (AppContext.game.needsContactSync())
            {
                reconnectOnFlag(true);
            }
            else
            {
                AppContext.game.markSynced();
                AppContext.game.setSyncing(false);
                sendAck("0");
            }
        }
        else
        {
            AppContext.game.initProfile();
            AppContext.game.initContacts();
            AppContext.game.initMessages();
            AppContext.game.initView();
            AppContext.game.markSynced();
            AppContext.game.setSyncing(false);
            sendAck("0");
        }
        listener.onLoggedIn();
    }

    /**
     * Only the first call after a disconnect acts: it sets connected, enables heartbeats and the
     * periodic status check, and tells the listener once.
     */
    private void markPending()
    {
        if (!connected)
        {
            connected = true;
            needsRetry = true;
            pendingCheck = true;
            listener.onConnected();
        }
    }

    /**
     * The payload is saved only when remember-login is on; otherwise an empty array and false are
     * stored.
     */
    private void saveState()
    {
        if (AppContext.game.isRememberLogin())
        {
            AppContext.game.saveLogin(address, payload, true);
        }
        else
        {
            AppContext.game.saveLogin(address, new byte[0], false);
        }
    }	

    public void onProxyChanged(boolean debug)
    {
        AppContext.settings.setDebug(debug);
    }

    /**
     * source is parsed as the sender and sharedKey as the record type; blocked senders are dropped
     * before the type is read, and any unparseable value drops the record.
     */
    private void dispatchRecord(String sharedKey, String source, String data)
    {
        long sender = 0L;
        int type = 0;
        try
        {
            sender = Long.parseLong(source);
            if (AppContext.canvas.isBlocked(sender))
            {
                return;
            }
            type = Integer.parseInt(sharedKey);
        }
        catch (Exception ex)
        {
            return;
        }
        switch (type)
        {
            // Type 3 adds or updates the sender in list 1, requests info for new accounts, marks
            // it status "10", and then falls through to show a notice like types 1, 2, 4 and 6.
            case 3:
                if (!source.equals(""))
                {
                    Account buddy = AppContext.canvas.findAccount(source);
                    if (buddy == null)
                    {
                        AppContext.canvas.addAccount(source, 1);
                        sendRaw(source);
                    }
                    else
                    {
                    	AppContext.canvas.updateAccount(buddy, 1);
                    	// A nickname still equal to the number means its details were never fetched.
                    	if (buddy.nickname.equals(source))
                    	{
                    		sendRaw(source);
                    	}
                    }
                    AppContext.canvas.setStatus(source, "10");
                }
                // fall through
            case 1:
            case 2:
            case 4:
            case 6:
                if (!source.equals(""))
                {
                    AppContext.popupMessage.showNotice(sharedKey, source, data);
                    return;
                }
                break;

            case 9:
                if (!source.equals(""))
                {
                    AppContext.popupMessage.showMessage(source, data);
                    return;
                }
                break;

            case 10:
                if (!source.equals(""))
                {
                    // The message is shown only when the sender's info entry has 1 in its first
                    // slot.
                    int[] info = AppContext.canvas.getInfo(source);
                    if (info != null)
                    {
                        if (info[0] == 1)
                        {
                            AppContext.popupMessage.showMessage(source, data);
                        }
                    }
                    return;
                }
                break;
                                	
            case 99:
                if (!source.equals(""))
                {
                    // data is the new status; status "10" for the active contact also selects its
                    // card.
                    if ((data.equals("10")) && (AppContext.canvas.getActiveId(sender).equals(source)))
                    {
                        AppContext.cards.select(source);
                    }
                    AppContext.canvas.setStatus(source, data);
                    AppContext.statusTracker.update(sender, -1);
                    return;
                }
                break;

            case 513:
                // Senders 1..9999 get a background of their own; any other sender value applies it
                // as the default (0).
                if (sender > 0 && sender < 10000)
                {
                    AppContext.msgBackgrounds.apply(sender, data);
                }
                else
                {
                    AppContext.msgBackgrounds.apply(0L, data);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each record's type comes from the second array and its sender from the first, the reverse of
     * onServerMsg's order; the loop is bounded by data's length and every value is URL-decoded.
     */
    public void onBatchPayloadAll(String[] sharedKeys, String[] sources, String[] data)
    {
        for (int i = 0; i < data.length; i++)
        {
            dispatchRecord(sources[i], sharedKeys[i], AppUtils.urlDecode(data[i]));
        }
    }

    /**
     * Clears the pending add request without reporting it.
     */
    public void clearCounters()
    {
    	pendingNumber = 0L;
        pendingNumberTtl = 0L;
    }

    /**
     * Requests a new verification code; the sequence used is not returned.
     */
    private void sendUpdate()
    {
        messageBuilder.setSeq(sequence);
        String data = messageBuilder.buildVerifyCodeRequestCommand();
        enqueueMessage(sequence, data);
        sequence++;
    }

    /**
     * Channel 1 pauses timeout counting while not connected. Channel 2 with msgCount 0 resumes
     * counting and clears errors; otherwise it counts an error, and the third one returns without
     * notifying. Channel 3 only counts an error. Negative channels request a new code while errors
     * stay below 3 and never reach the listener.
     */
    public void onVerifyCode(int channelId, int msgCount, String label, byte[] data)
    {
        if (channelId == 1)
        {
            if (!connected)
            {
                suspend();
            }
        }
        else if (channelId == 2)
        {
            if (msgCount == 0)
            {
                if (!connected)
                {
                    resume();
                }
                errorCount = 0;
            }
            else
            {
                errorCount++;
                if (errorCount >= 3)
                {
                    return;
                }
            }
        }
        else if (channelId == 3)
        {
            errorCount++;
        }
        else if (channelId < 0)
        {
            if (errorCount < 3)
            {
                sendUpdate();
            }
            return;
        }
        listener.onIncoming(channelId, msgCount, label, data);
    }

    private void suspend()
    {
        suspended = true;
    }

    private void resume()
    {
        suspended = false;
    }

    // Encodes the decimal value as four big-endian bytes.
    private byte[] parseBytes(String raw)
    {
        // Null, empty and non-numeric input all give an empty array.
        if (raw == null || raw.length() == 0)
        {
            return new byte[0];
        }
        byte[] result = null;
        long value;
        try
        {
            value = Long.parseLong(raw);
        }
        catch (Exception ex)
        {
            return new byte[0];
        }
        result = new byte[4];
        // Lowest byte goes last: "258" gives 0, 0, 1, 2. Only the low four bytes of the value are
        // kept.
        for (int i = 0; i < 4; i++)
        {
            result[3 - i] = (byte)(value % 256);
            value /= 256;
        }
        return result;
        
    }

}
