/**
 * Expanded page subtype that adds a second title string and a body string.
 */
public class TitledMessage extends ExpandedPage {

  public String title2;
  public String body;
}
