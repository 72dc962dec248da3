/**
 * The CON value of every IM request: the connection mode in use, 0 for HTTP polling and 1 for the
 * socket line.
 */
public class NetworkState {

    /**
     * Read on every call, so a mode switch applies to the next request.
     */
    public static int getState() {
        return AppContext.settings.getConnectionMode();
    }
}
