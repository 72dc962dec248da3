/**
 * Holds four string fields that each start as an empty string rather than null.
 */
public class TextFields {

  public String primary = "";
  public String secondary = "";
  public String tertiary = "";
  public String quaternary = "";

  public TextFields() {
  }
}
