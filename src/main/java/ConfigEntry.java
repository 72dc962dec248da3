/**
 * A page subtype adding a priority that starts at zero, a label and a title.
 */
public class ConfigEntry extends ExpandedPage
{
    public short priority;
    public String label;
    public String title3;

    public ConfigEntry()
    {
        priority = 0;
    }
}
