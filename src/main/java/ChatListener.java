/*
 * Callbacks for chat activity. Apart from the selection callback, each method takes an int id for
 * the chat concerned, plus text, an avatar Image or Chat items.
 */
import javax.microedition.lcdui.Image;

public interface ChatListener {


    public void onSelect(int selected);

    public void onIncoming(int id, String summary, String from, boolean alert, String playerName, int playerId);


    public void onAvatar(int id, Image avatar);

    public void onItemAdded(int id, Chat item);

    public void onItemReplaced(int id, Chat oldItem, Chat newItem);

    public void onNotice(int id, String text, String detail);

    public void onEvent(int id, short evt, String text, String detail);

    public void onProgress(int id, int progress);

    public void onInfo(int id, String text, String detail);

    public void onTitle(int id, String title);

    public void onRequest(int id, Chat item, int time, String text);
}
