/**
 * A glyph with a code, a style and a weight derived from a raw value.
 */
public class WeightedGlyph
{
    char symbol;
    int code;
    EventTarget style;
    int weight;
    private final EventDispatcher host;

    public WeightedGlyph(EventDispatcher host, int i, char c, int j, EventTarget eventTarget)
    {
        this.host = host;
        symbol = '\0';
        code = 0;
        style = null;
        weight = 0;
        symbol = c;
        code = i;
        // Integer division by 500 with a floor of 1, so 1200 gives 2 and 300 gives 1.
        weight = j / 500;
        if(weight < 1)
        {
            weight = 1;
        }
        style = eventTarget;
    }
}
