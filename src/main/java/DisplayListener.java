/*
 * Contract for objects told when they are shown, hidden or focused, and handed an LCDUI
 * Displayable.
 */
import javax.microedition.lcdui.Displayable;

public interface DisplayListener {
  public void onShow();

  public void onHide();

  public void onFocus();

  public void setDisplayable(Displayable paramDisplayable);
}
