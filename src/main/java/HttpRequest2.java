/**
 * Tree node holding a URL, an HTTP method that defaults to GET, and an enabled flag that starts
 * false.
 */
public class HttpRequest2 extends TreeNode {

    public boolean enabled = false;
    public String url;
    public String method = "GET";
}
