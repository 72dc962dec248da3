/**
 * An ExpandedPage with a sender name, empty by default, and a text.
 */
public class Message extends ExpandedPage {

    public String sender = "";
    public String text;
    
}
