/**
 * The chat bubble shown over the table: its text, the side its tail points to, the y of its first
 * line, and how long it stays (lifetime units of 10 ticks, counted down by GameScreen2.onTick).
 */
public class ChatBubble {
    String text;
    byte direction;
    int textY;
    int lifetime;
    int ticks;
    public boolean visible;
    private final GameScreen2 owner;

    public ChatBubble(GameScreen2 aOwner, String aText, int aLifetime, byte aDirection) {
        owner = aOwner;
        text = aText;
        lifetime = aLifetime;
        direction = aDirection;
        // A new bubble starts hidden with no ticks counted; a lifetime of 3 lasts 30 ticks.
        ticks = 0;
        visible = false;
    }
}
