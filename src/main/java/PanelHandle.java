/*
 * Wraps a WmlBrowser panel and forwards painting, keys, content loading, navigation and settings
 * to it. Most forwards run only when the panel exists and is not paused, and otherwise return
 * false or null. pause and resume check only that the panel exists. A NullPointerException during
 * construction is printed and leaves panel null, so the guarded calls then do nothing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class PanelHandle {
  public WmlBrowser panel = null;

  public PanelHandle(short x, short y, short width, short height, ChatListener listener, MIDlet midlet, int flags, int mode, HttpCommunicator3 communicator) {
    try {
      // The handle's own hashCode is passed to the panel as its last argument.
      this.panel = new WmlBrowser(x, y, width, height, listener, midlet, flags, mode, communicator, hashCode());
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
  }

  public void paint(Graphics graphics) {
    if (this.panel != null && !this.panel.isPaused()) {
      try {
        this.panel.paint(graphics);
      } catch (NullPointerException e) {
        e.printStackTrace();
      }
    }
  }

  public boolean keyPressed(int key) {
    boolean handled = false;
    // Reports false when the panel is missing or paused, so the key counts as unhandled.
    if (this.panel != null && !this.panel.isPaused()) handled = this.panel.onKey(key);
    return handled;
  }

  public void open(String text, byte[] data, String replacement) {
    if (this.panel != null && !this.panel.isPaused()) {
      try {
        String marker = "@{MGHALLGID}";
        // Every occurrence of the marker is replaced with replacement before loading; null text
        // skips the replacement.
        if (text != null && text.indexOf(marker) != -1) text = AppUtils.replaceAllOccurrences(text, 0, marker, replacement);
        this.panel.loadContent(text, data, false);
      } catch (NullPointerException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
  }

  public void show(Chat chat) {
    if (this.panel != null && !this.panel.isPaused()) {
      try {
        this.panel.loadRequest(chat, false);
      } catch (NullPointerException e) {
        e.printStackTrace();
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
    }
  }

  public void stop() {
    if (this.panel != null && !this.panel.isPaused()) this.panel.finishLoading();
  }

  public void reload() {
    if (this.panel != null && !this.panel.isPaused()) this.panel.reloadHistory();
  }

  public ResourceInfo currentPage() {
    // Null when the panel is missing or paused.
    if (this.panel != null && !this.panel.isPaused()) return this.panel.getPageInfo();
    return null;
  }

  public void applySettings(RenderSettings data) {
    if (this.panel != null && !this.panel.isPaused()) this.panel.applySettings(data);
  }

  public void setInputText(String title) {
    if (this.panel != null && !this.panel.isPaused()) this.panel.setInput(title);
  }

  public boolean back() {
    // back and forward report false when nothing was forwarded, as well as when the panel itself
    // returns false.
    if (this.panel != null && !this.panel.isPaused()) return this.panel.goBack();
    return false;
  }

  public boolean forward() {
    if (this.panel != null && !this.panel.isPaused()) return this.panel.goForward();
    return false;
  }

  public void release() {
    if (this.panel != null && !this.panel.isPaused()) this.panel.clearCache();
  }

  public boolean setCursorHidden(boolean enabled) {
    if (this.panel != null && !this.panel.isPaused()) return this.panel.toggleMode(enabled);
    return false;
  }

  public boolean pause() {
    // pause and resume skip the paused check, so they still reach the panel while it is
    // paused.
    if (this.panel != null) return this.panel.pause();
    return false;
  }

  public boolean resume() {
    if (this.panel != null) return this.panel.resume();
    return false;
  }

  public boolean isPaused() {
    return this.panel.isPaused();
  }

  public boolean hasFocus() {
    return this.panel.isWaitingInput();
  }

  public void setClientInfo(String first, String second, String third) {
    this.panel.fetchUrl(first, second, third);
  }
}
