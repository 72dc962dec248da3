/**
 * The IM owner as Connectivity sees it: besides RequestQueue's session events (AppController), a
 * chat message that arrived and a notice for the status line.
 */
public interface NetworkListener extends AppController {

    public void onFileReady(String sender, String text);

    /**
     * SessionClient passes code 0 once a text has gone out.
     */
    public void onStatusUpdate(int code, String text);
}
