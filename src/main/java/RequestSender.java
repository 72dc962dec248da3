/*
 * Turns request calls into Chat jobs and hands them to a background worker. Each request method
 * asks the Protocol reached through the AppConfig network layer for packet bytes, wraps them in a
 * POST Chat tagged with the request code, and appends the job to a shared queue under its lock;
 * run waits on that same lock and forwards jobs one at a time. Image fetches become GET jobs of
 * type 52 with no body. The worker starts in the constructor, so requests can be queued at once.
 */
import java.util.Vector;

/**
 * Single worker thread that sends queued Chat jobs in FIFO order through host.getMenu().enqueue.
 */
public class RequestSender
    implements Runnable
{

    GameScreen3 host;
    /**
     * Network layer whose getProtocol supplies the packet bytes; it is also passed to each Chat.
     */
    AppConfig protocol;
    /**
     * Pending jobs in arrival order; also the lock and wait/notify monitor shared by enqueue and
     * run.
     */
    private Vector queue;
    private volatile boolean running;
    private Thread worker;

    public RequestSender(GameScreen3 host)
    {
        running = false;
        worker = new Thread(this);
        this.host = host;
        protocol = this.host.getNetworkLayer();
        queue = new Vector();
        // running is set and every field assigned before start, so run sees the queue and does not
        // exit immediately.
        running = true;
        worker.start();
    }

    /**
     * Drops the request if any argument is null; otherwise sends a code 1 packet.
     */
    public void submitPost(byte data[], String s, String s1)
    {
        if(data == null || s == null || s1 == null)
        {
            return;
        } else
        {
            byte request[] = protocol.getProtocol().buildPostRequest(data, s, s1);
            Chat job = new Chat((short)1, AppConfig.serverUrl, request, protocol);
            job.setMethod("POST");
            enqueue(job);
            return;
        }
    }

    public void requestRefresh()
    {
        Chat job = new Chat((short)13, AppConfig.serverUrl, protocol.getProtocol().buildRequestCode13(), protocol);
        job.setMethod("POST");
        enqueue(job);
    }

    public void requestCode5()
    {
        Chat job = new Chat((short)5, AppConfig.serverUrl, protocol.getProtocol().buildRequestCode5(), protocol);
        job.setMethod("POST");
        enqueue(job);
    }

    public void requestCode8()
    {
        Chat job = new Chat((short)8, AppConfig.serverUrl, protocol.getProtocol().buildRequestCode8(), protocol);
        job.setMethod("POST");
        enqueue(job);
    }

    public void requestDefault()
    {
        requestEntriesUpload();
    }

    public void requestEntriesUpload()
    {
        // The only request here sent to a fixed address literal instead of AppConfig.serverUrl.
        Chat job = new Chat((short)27, "http://server.example/ghall/m/", protocol.getProtocol().buildEntriesRequest(), protocol);
        job.setMethod("POST");
        enqueue(job);
    }

    /**
     * Sends s as a code 12 search packet; a null s is ignored.
     */
    public void requestDetail(String s)
    {
        byte request[] = null;
        if(s == null)
        {
            return;
        } else
        {
            request = protocol.getProtocol().buildSearchRequest(s);
            Chat job = new Chat((short)12, AppConfig.serverUrl, request, protocol);
            job.setMethod("POST");
            enqueue(job);
            return;
        }
    }

    public void requestCode14()
    {
        Chat job = new Chat((short)14, AppConfig.serverUrl, protocol.getProtocol().buildRequestCode14(), protocol);
        job.setMethod("POST");
        enqueue(job);
    }

    /**
     * GET with no body to the URL itself, tagged with the caller's code and type 52; URLs failing
     * isImageUrl are dropped.
     */
    public void requestResource(short code, String s)
    {
        if(s == null || s.trim().length() <= 0 || !isImageUrl(s))
        {
            return;
        } else
        {
            Chat job = new Chat(code, s, null, protocol);
            job.setMethod("GET");
            job.setType(52);
            enqueue(job);
            return;
        }
    }

    /**
     * Case-insensitive suffix check: "A.PNG" passes, "a.png?v=1" does not.
     */
    public boolean isImageUrl(String s)
    {
        if(s == null || s.trim().length() <= 0)
        {
            return false;
        } else
        {
            boolean flag = false;
            s = s.toLowerCase();
            if(s.endsWith(".png") || s.endsWith(".jpg") || s.endsWith(".gif"))
                flag = true;
            return flag;
        }
    }

    /**
     * Requests icons for items that have none, are not pending and have an image URL, sending the
     * batch directly through host.getMenu().enqueueAll rather than the worker queue. The returned
     * strings are parsed as sizes and assigned in order, so the second loop must use exactly the
     * same filter as the first to pair each result with its item.
     */
    public void applyImageSizes(Vector vector)
    {
        if(vector == null || vector.size() <= 0)
            return;
        GameItem item = null;
        Object spare = null;
        Vector vector1 = new Vector();
        for(int k = 0; k < vector.size(); k++)
        {
            item = (GameItem)vector.elementAt(k);
            if(item.icon != null || item.iconPending || item.iconUrl == null || item.iconUrl.trim().length() <= 0 || !isImageUrl(item.iconUrl))
                continue;
            Chat job = new Chat(item.iconUrl, null, protocol);
            job.setMethod("GET");
            job.setType(52);
            vector1.addElement(job);
        }

        if(vector1.size() <= 0)
            return;
        vector1 = host.getMenu().enqueueAll(vector1);
        if(vector1 == null || vector1.size() <= 0)
            return;
        item = null;
        spare = null;
        int i = 0;
        int i1 = 0;
        for(int l = 0; l < vector.size(); l++)
        {
            item = (GameItem)vector.elementAt(l);
            if(item.icon != null || item.iconPending || item.iconUrl == null || item.iconUrl.trim().length() <= 0 || !isImageUrl(item.iconUrl))
                continue;
            if(i < vector1.size())
                try
                {
                    i1 = Integer.parseInt((String)vector1.elementAt(i++));
                }
                catch(Exception exception) { }
            // Negative sizes are not stored.
            if(i1 >= 0)
                item.iconSize = i1;
        }

    }

    public void run()
    {
        Chat job = null;
        do
        {
            if(!running)
                return;
            synchronized(queue)
            {
                // Re-checks after every wakeup, so spurious wakeups and interrupts just wait
                // again, and a cleared running flag ends the wait.
                while(queue.size() == 0 && running)
                {
                    try
                    {
                        queue.wait();
                    }
                    catch(InterruptedException interruptedexception) { }
                }

                if(!running)
                    return;
                job = (Chat)queue.elementAt(0);
                queue.removeElementAt(0);
            }
            // Handed on outside the lock, so enqueue callers are not blocked while the job is
            // passed along.
            host.getMenu().enqueue(job);
        } while(true);
    }

    private void enqueue(Chat job)
    {
        synchronized(queue)
        {
            queue.addElement(job);
            // Wakes the worker if it is waiting on an empty queue.
            queue.notifyAll();
        }
    }
}
