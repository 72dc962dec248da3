/*
 * Runs a one-to-one chat window on a MIDP canvas. Each peer's message history is kept in a cache
 * of Vectors, newest record first. A fixed window of those records becomes line-wrapped TextLayout
 * items, oldest first, painted in a line-scrolled list with a toolbar, a hint and a one-line
 * draft. Key events come through onKey and are routed by the current mode, while full editing
 * happens in a TextBox whose commands return through commandAction. Sending, from FIRE or action
 * 10002, appends a local item and record and then pushes the text out through saveDraft. The
 * constructor must run initLayout before open or reset, since both clear the items Vector it
 * creates, and open needs peerId set as openChat does.
 */
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

// =======================================================================
// ChatScreen2 — the chat / messaging window.
//
// Idle mode → user types on the canvas; FIRE sends, UP opens the tool strip.
// Menu mode → LEFT/RIGHT walks the 3-item tool strip above the input line.
// Chat mode → list of past messages, scrolled in the clipped view.
// =======================================================================
public class ChatScreen2 implements KeyHandler, CommandListener {
  /**
   * Horizontal margin in pixels, the scroll bar width plus two, used to inset the list and the
   * preview text.
   */
  public static final int gutter = ScrollBar.barWidth + 2;

  private final boolean active = true;

  // ---- modes ----
  private final int chatMode    = 2;
  /**
   * Mode values compared in onKey: menuMode is the toolbar strip, previewMode shows one message in
   * full, and inputMode means the TextBox is on screen.
   */
  private final int menuMode    = 1;
  private final int idleMode    = 0;
  private final int previewMode = 3;
  private final int inputMode   = 5;
  private final int messageMode = 4; // unused here

  // ---- limits ----
  private final int maxRecords    = 10;
  /**
   * Drafts are capped with the literal 100 in appendText and insertQuickText, matching the TextBox
   * size set in initLayout; maxRows sizes itemTops on open, which caps how many records become
   * items.
   */
  private final int maxTextLength = 100;
  private final int maxRows       = 10;

  // ---- messages ----
  private final String sendKeyHint = "按发送键";
  private final String editKeyHint = "按数字键3编辑信息";

  // ---- shared state across mode changes ----
  public String draft = "";

  // ---- core refs ----
  private GameController2 app;

  // ---- runtime state ----
  private int  mode;
  private boolean chatOpen    = false;
  private final Font smallFont = GameController2.labelFont;
  private Font labelFont       = GameController2.labelFont;
  /**
   * Account id and nickname are read again on every open or reset.
   */
  private long accountId       = 0L;
  private String ownName       = "";
  /**
   * open and reset both set this to 200; createItem and onSendResult act only when it holds that
   * value.
   */
  private int loadLimit        = 0;
  private Vector items;        // TextLayout per message
  private Vector records;
  /**
   * Number of records in the peer's history older than the oldest loaded item; moveUp loads them
   * one at a time and the scroll bar counts them.
   */
  private int unloadedCount    = 0;
  /**
   * Index into items of the highlighted message; items run oldest to newest, so the last index is
   * the newest.
   */
  private int selected         = 0;
  private int visibleCount     = 0; // lines visible on screen
  /**
   * Line at which each item starts within the loaded list, counted from the first item; slots past
   * items.size() are scratch. Example: items of 2, 4 and 1 lines start at 0, 2 and 6.
   */
  private int[] itemTops;
  private int scrollOffset     = 0; // in lines
  private boolean atBottom     = true;
  /**
   * Set when a message arrives while browsing in chat mode and ends below the view; it draws a
   * badge and is cleared when DOWN reaches the last item.
   */
  private boolean hasUnread    = false;
  private Rect2 titleRect       = null;
  private Rect2 listRect        = null;
  private Rect2 toolbarRect     = null;
  private Rect2 inputRect       = null;
  private Rect2 contentRect     = null;
  private Rect2 messageArea     = null;
  private Rect2 previewRect     = null;
  private String peerName      = "";
  private TextLayout preview;   // the draft text being composed
  /**
   * Peer whose draft currently sits in preview and inputText; open compares it to peerId.
   */
  private long lastPeerId;
  private String inputText     = "";
  private TextBox inputBox;
  private Command sendCommand;
  private Command sendAltCommand;
  private Command optionsCommand;
  private Command contactsCommand;
  private Image iconSheet      = null;
  private int toolIndex        = 0;
  private int toolCount        = 0;
  private String hintText      = "";
  private int previewScroll    = 0; // top line of preview
  private TextLayout previewLayout;
  /**
   * Number of whole lines that fit in previewRect, set by selectItem.
   */
  private int previewLines     = 0;
  private boolean ignoreNextKey = false;
  private Rect2 screenRect     = null;
  private ScrollBar scrollbar;
  private long peerId;
  /**
   * Per-peer history keyed by String.valueOf(peerId); each value is the records Vector, newest
   * first, and it survives close until reset clears it.
   */
  private Hashtable recordCache = new Hashtable();
  private Rect2 scrollbarRect   = null;
  private int tick              = 0;
  private List contactList;
  private Command selectCommand;
  private boolean visible       = false;
  /**
   * Shared by all instances; used here only to test for the clear key.
   */
  private static KeypadCanvas keyMapper = new KeypadCanvas();

  // -----------------------------------------------------------------
  public ChatScreen2(GameController2 app) {
    // screenRect must exist before initLayout, which derives every other rectangle from it; its
    // width and height come from AppConfig2 values.
    this.app    = app;
    screenRect  = new Rect2(0, 0, AppConfig2.loginState, AppConfig2.lastError);
    scrollbar   = new ScrollBar();
    scrollbar.setListener(this);
    initLayout();
  }

  // -----------------------------------------------------------------
  // Open the chat with the current peer.
  public void open() {
    // Resets the view but not recordCache, so a peer's history, including records not yet loaded,
    // persists between openings.
    toolIndex  = 0;
    items.removeAllElements();
    selected   = 0;
    atBottom   = true;
    hasUnread  = false;
    scrollOffset = 0;
    // itemTops goes back to maxRows slots, discarding any slots moveUp added.
    itemTops   = new int[maxRows];
    accountId  = getAccountId();
    ownName    = getAccountName();
    loadLimit  = 200;

    // The draft survives reopening the same peer and is wiped only when the peer changes.
    if (lastPeerId != peerId) {
      preview = new TextLayout();
      inputText  = "";
      lastPeerId = peerId;
    }

    // If there's a pending incoming message, show it and remember its sender.
    MessageRecord pending = app.connectivity.pollMessage(peerId);
    if (null != pending) {
      peerId = Long.parseLong(pending.senderId);
    } else if (peerId == 0L) {
      return; // nothing to do
    }
    peerName = app.connectivity.getNickname(peerId);

    // The history Vector is created once per peer and reused from the cache after that; new
    // records go to index 0 so it stays newest first.
    if (!recordCache.containsKey(String.valueOf(peerId))) {
      records = new Vector();
      recordCache.put(String.valueOf(peerId), records);
    }
    records = (Vector) recordCache.get(String.valueOf(peerId));
    if (null != pending) records.insertElementAt(pending, 0);

    MessageRecord next;
    // Drains the remaining queued messages for this peer into the history before the items are
    // built.
    while ((next = app.connectivity.pollMessage(peerId)) != null) {
      records.insertElementAt(next, 0);
    }
    // loadItems leaves the newest message selected and scrolled into view; the toolbar always
    // offers three tools.
    loadItems(records);
    mode     = idleMode;
    toolCount = 3;
    chatOpen = true;
    GameController.menu.repaint();
  }

  // -----------------------------------------------------------------
  // Reset all chat state.
  public void reset() {
    // Same view reset as open, but it also drops the draft and every cached history and leaves the
    // window closed.
    toolIndex  = 0;
    items.removeAllElements();
    selected   = 0;
    atBottom   = true;
    hasUnread  = false;
    scrollOffset = 0;
    itemTops   = new int[maxRows];
    accountId  = getAccountId();
    ownName    = getAccountName();
    loadLimit  = 200;
    preview    = new TextLayout();
    inputText  = "";
    recordCache.clear();
    records    = null;
    mode       = idleMode;
    toolCount  = 3;
    chatOpen   = false;
  }

  // -----------------------------------------------------------------
  public void show() { visible = true; }

  // -----------------------------------------------------------------
  public void hide() { visible = false; }

  // -----------------------------------------------------------------
  // Open a chat with the given peer. When the flag is false, a queued
  // pending message is dispatched instead, if there is one.
  public void openChat(boolean visible_, long peerId_) {
    // When visible_ is false and a queued message exists, its type is parsed as an action code and
    // handed to the command dispatcher instead of opening the chat; a non-numeric type returns
    // without dispatching. Otherwise the chat for peerId_ is shown.
    if (!visible_) {
      MessageRecord msg = app.connectivity.pollPending();
      if (msg != null) {
        int reaction;
        try {
          reaction = Integer.parseInt(msg.type);
        } catch (Exception e) {
          return;
        }
        app.commands.dispatch(reaction, msg.senderId, msg.body);
        return;
      }
    }
    peerId = peerId_;
    show();
    open();
  }

  // -----------------------------------------------------------------
  // Called every tick to update animations.
  public void onTick() {
    // Ticks count only while shown; paintInput blinks the caret on odd ticks.
    if (!visible) return;
    tick++;
    GameController.menu.tick();
  }

  // -----------------------------------------------------------------
  // Build rectangles for the layout.
  private void initLayout() {
    // Line height used for the input box and for visibleCount, never below 15 pixels. Example: a
    // 12-pixel font still gives 15.
    int screenH = smallFont.getHeight() > 15 ? smallFont.getHeight() : 15;
    preview     = new TextLayout();
    inputText   = "";
    items       = new Vector(maxRecords);
    iconSheet   = AppConfig2.iconSheet;
    inputBox    = new TextBox(GameController2.resources.inputTitle, "", 100, 0);
    // Command types are MIDP constants: sendCommand is BACK (2) and only copies the TextBox text
    // back to the canvas; sendAltCommand is OK (4) and also sends it; the other two are SCREEN
    // (1).
    sendCommand = new Command(GameController2.resources.okLabel, 2, 1);
    sendAltCommand = new Command(GameController2.resources.sendLabel, 4, 1);
    optionsCommand  = new Command(GameController2.resources.optionsLabel, 1, 2);
    contactsCommand = new Command(GameController2.resources.phrasesTitle, 1, 2);
    inputBox.addCommand(sendCommand);
    inputBox.addCommand(sendAltCommand);
    inputBox.addCommand(optionsCommand);
    inputBox.addCommand(contactsCommand);
    inputBox.setCommandListener(this);

    selectCommand = new Command(GameController2.resources.okLabel, 2, 1);
    // List type 3 is IMPLICIT, so picking an entry fires List.SELECT_COMMAND, which commandAction
    // turns into insertQuickText.
    contactList   = new List(GameController2.resources.phrasesTitle, 3, GameController2.resources.phrases, null);
    contactList.addCommand(selectCommand);
    contactList.setCommandListener(this);

    titleRect   = new Rect2(screenRect.x, screenRect.y, screenRect.width,
                            AppConfig2.retryDelay);
    // contentRect starts at the screen's bottom edge, so inputRect, which ends exactly at
    // contentRect.y, sits flush with the bottom. Example: screenH 15 gives an input 17 pixels tall
    // whose top is 17 pixels above the bottom.
    contentRect = new Rect2(screenRect.x, screenRect.y + screenRect.height, screenRect.width,
                            AppConfig2.sequenceNumber - AppConfig2.lastError);
    inputRect   = new Rect2(screenRect.x + 1,
                            contentRect.y - 0 - screenH - 2,
                            screenRect.width - 2,
                            screenH + 2 + 0);
    // Layout stacks up from the bottom: the input line, the 22-pixel toolbar above it, then
    // messageArea filling the space below the title.
    toolbarRect = new Rect2(screenRect.x, inputRect.y - 22, screenRect.width, 22);
    messageArea = new Rect2(screenRect.x, screenRect.y + titleRect.height, screenRect.width,
                            screenRect.height - titleRect.height - toolbarRect.height - inputRect.height);
    // List text is inset by gutter on the left and loses two gutters plus the bar width, leaving
    // room for the scroll bar drawn at messageArea's right edge.
    listRect    = new Rect2(messageArea.x + gutter,
                            messageArea.y + 2,
                            messageArea.width - gutter * 2 - ScrollBar.barWidth,
                            messageArea.height - 4);
    scrollbarRect = new Rect2(messageArea.x + messageArea.width - ScrollBar.barWidth,
                              messageArea.y, ScrollBar.barWidth, messageArea.height);
    previewRect   = new Rect2(titleRect.x + gutter,
                              titleRect.y + titleRect.height + 2,
                              titleRect.width - 2 * gutter,
                              screenRect.height - titleRect.height - 4);
    // Visible lines are counted in units of screenH. Example: a 150-pixel list with screenH 15
    // shows 10 lines.
    visibleCount  = listRect.height / screenH;
    itemTops      = new int[maxRows];
  }

  // -----------------------------------------------------------------
  public int getMode() { return mode; }

  // -----------------------------------------------------------------
  // Called when a message arrives; shows it if it belongs to the open chat.
  public boolean onSendResult(String from, String msg) {
    // The message itself is pulled again from connectivity's queue rather than taken from msg, and
    // from must parse as a long. Browsing in chat mode does not jump; hasUnread is set if the new
    // item ends below the view. In any other mode the selection jumps to the newest.
    if (msg == null || from == null || !chatOpen) return false;
    if (loadLimit == 200 && Long.parseLong(from) == peerId) {
      MessageRecord rec = app.connectivity.pollMessage(peerId);
      records.insertElementAt(rec, 0);
      addRecord(rec);
      if (mode != chatMode) {
        scrollToEnd();
      } else {
        if (getItemY(items.size() - 1) > 0) hasUnread = true;
      }
      return true;
    }
    return false;
  }

  // -----------------------------------------------------------------
  // Close the chat window.
  public void close() {
    chatOpen = false;
    hide();
  }

  // ---- accessor helpers ----
  private String getAccountName() {
    long id = getAccountId();
    return this.app.connectivity.getNickname(id);
  }
  private long getAccountId() {
    // Ids are parsed with Long.parseLong, so a non-numeric account id throws
    // NumberFormatException; open, reset and createItem all reach this.
    return Long.parseLong(app.connectivity.getAccountId());
  }
  private String getPeerName(MessageRecord r) {
    return app.connectivity.getNickname(Long.parseLong(r.senderId));
  }

  // -----------------------------------------------------------------
  // Lines by which the item at index reaches below the visible area.
  private int getItemY(int index) {
    // A positive result is how many lines of the item's capped end hang below the last visible
    // line; zero or less means it is on screen, and an index past the end gives 0. Example: top 8,
    // 3 lines, scrollOffset 0, visibleCount 10 gives 1.
    if (index > items.size() - 1) return 0;
    int linesAbove = getItemLines((TextLayout) items.elementAt(index));
    return linesAbove + itemTops[index] - scrollOffset - visibleCount;
  }

  // -----------------------------------------------------------------
  private void loadItems(Vector list) {
    // Walks the history newest first and prepends each item, so items end up oldest to newest,
    // holding the newest records that fit in itemTops.
    unloadedCount = 0;
    if (list == null) return;
    if (list.size() <= 0) return;
    // unloadedCount starts at the full record count and drops by one per inserted item. insertItem
    // stops adding at maxRows, and records past that point stay counted.
    unloadedCount = list.size();
    for (int i = 0; i < list.size(); i++) {
      insertItem((MessageRecord) list.elementAt(i));
      // Example: 15 records and 10 slots leave unloadedCount at 5, the five oldest.
      if (items.size() > i) unloadedCount--;
    }
    scrollToEnd();
  }

  // -----------------------------------------------------------------
  public void paint(Graphics g) {
    // Nothing is drawn while hidden. previewMode replaces the screen with the selected message;
    // otherwise list, badge, toolbar, hint and draft are painted in that order over the
    // background.
    if (!visible) return;
    g.setColor(ColorPalette.labelColors[GameController2.colorIndex]);
    g.fillRect(screenRect.x, screenRect.y, screenRect.width, screenRect.height);

    if (mode == previewMode) {
      paintPreview(previewLayout, g);
    } else {
      app.drawStatusBar(peerName, 1, false, 0, g);
      paintList(g);
      // The unread badge is the 16x16 top-left cell of bannerImage, pinned to the list's
      // bottom-right corner.
      if (hasUnread) {
        GameController2.drawClippedImage(AppConfig2.bannerImage,
          listRect.x + listRect.width - 2 - 16,
          listRect.y + listRect.height - 16,
          0, 0, 16, 16, Graphics.LEFT | Graphics.TOP, g);
      }
      paintToolbar(g);
      paintStatus(g);
      paintInput(g);
      g.setFont(GameController2.textFont);
    }
  }

  // -----------------------------------------------------------------
  private void paintToolbar(Graphics g) {
    // Icons are the first three 16-pixel cells of iconSheet, placed 18 pixels apart from x+4. In
    // menuMode an 18x18 box is filled behind the chosen icon, one pixel up and left. Example:
    // toolIndex 2 puts the box at toolbarRect.x + 39.
    int hIdx = 0;
    g.setColor(ColorPalette.buttonBorderColors[GameController2.colorIndex]);
    g.fillRect(toolbarRect.x, toolbarRect.y, toolbarRect.width, toolbarRect.height);
    if (mode == menuMode) {
      g.setColor(ColorPalette.buttonTextColors[GameController2.colorIndex]);
      g.fillRect(toolbarRect.x + 4 + 18 * toolIndex + 0 - 1,
                 toolbarRect.y + 3 - 1,
                 0 + 18, 0 + 18);
    }
    int hSel = 0;
    g.drawRegion(iconSheet,
      hSel * 16, 0, 16, 16, 0,
      toolbarRect.x + 4 + 18 * hIdx, toolbarRect.y + 3,
      Graphics.LEFT | Graphics.TOP);
    hIdx++; hSel++;
    g.drawRegion(iconSheet,
      hSel * 16, 0, 16, 16, 0,
      toolbarRect.x + 4 + 18 * hIdx, toolbarRect.y + 3,
      Graphics.LEFT | Graphics.TOP);
    hIdx++; hSel++;
    g.drawRegion(iconSheet,
      hSel * 16, 0, 16, 16, 0,
      toolbarRect.x + 4 + 18 * hIdx, toolbarRect.y + 3,
      Graphics.LEFT | Graphics.TOP);
  }

  // -----------------------------------------------------------------
  private void paintInput(Graphics g) {
    if (mode == idleMode) {
      // The caret follows the draft's width, clamped to the input's right edge once the text is as
      // wide as the box.
      int caretX = preview.textWidth >= inputRect.width
          ? inputRect.x + inputRect.width - 1
          : inputRect.x + 2 + preview.textWidth;
      if (tick % 2 != 0) {
        g.setColor(8535);
        g.drawLine(caretX, inputRect.y + 2, caretX, inputRect.y + inputRect.height - 4);
      }
    } else if (inputText.length() == 0) {
      g.setColor(8421504);
      g.setFont(smallFont);
      g.drawString(editKeyHint, inputRect.x, inputRect.y + 1,
                   Graphics.LEFT | Graphics.TOP);
    }
    // preview holds the laid-out draft; it is rebuilt whenever inputText changes and replaced with
    // an empty layout after sending or clearing.
    preview.paint(inputRect.x, inputRect.y + 1, 0, 0, g);
  }

  // -----------------------------------------------------------------
  private void paintList(Graphics g) {
    // Scrolling to keep the selection visible happens here at paint time, before the highlight is
    // drawn. The scroll bar position and total both add unloadedCount, so unloaded older records
    // count as above the list. Example: 5 unloaded, 10 loaded and selected 0 draw position 5 of
    // 15.
    scrollToCurrent();
    if (mode == chatMode) paintSelection(g);
    paintMessages(g);
    scrollbar.drawScrollBar(selected + unloadedCount, items.size() + unloadedCount,
                    messageArea.x + messageArea.width - ScrollBar.barWidth,
                    messageArea.y, messageArea.height, g);
  }

  // -----------------------------------------------------------------
  private void paintSelection(Graphics g) {
    if (items.size() == 0) return;
    int color   = g.getColor();
    // The caller's clip is saved and restored so the highlight can be clipped to the list band
    // without affecting later painting.
    Rect2 clip  = new Rect2(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    g.setClip(messageArea.x, listRect.y, messageArea.width, listRect.height);
    TextLayout selItem = (TextLayout) items.elementAt(selected);
    g.setColor(ColorPalette.shadowColors[GameController2.colorIndex]);
    // The highlight starts at the item's first line relative to scrollOffset and is at most four
    // lines tall, through getItemHeight.
    g.fillRoundRect(listRect.x - 2,
                    listRect.y + (itemTops[selected] - scrollOffset) * selItem.lineHeight,
                    listRect.width + 3, getItemHeight(selItem), 5, 5);
    g.setColor(color);
    g.setClip(clip.x, clip.y, clip.width, clip.height);
  }

  // -----------------------------------------------------------------
  private void paintStatus(Graphics g) {
    // In idle mode the hint switches once the draft holds non-blank text. The chat-mode hint is
    // longer when AppConfig2.loginState, which also sets screenRect's width, is at least 240. In
    // inputMode the previous hint is kept. The text is right-aligned in the toolbar and centred
    // vertically.
    if (mode == idleMode) {
      if (inputText.trim().length() == 0) {
        hintText = "向上选择工具栏";
      } else {
        hintText = sendKeyHint;
      }
    } else if (mode == chatMode) {
      if (AppConfig2.loginState >= 240) {
        hintText = "按确定键查看详细信息";
      } else {
        hintText = "按确定键查看";
      }
    } else if (mode == menuMode) {
      hintText = GameController2.resources.toolHints[toolIndex];
    }
    g.setColor(ColorPalette.alertColors[GameController2.colorIndex]);
    g.setFont(labelFont);
    g.drawString(hintText,
                 toolbarRect.x + toolbarRect.width - gutter,
                 toolbarRect.y + (toolbarRect.height - labelFont.getHeight()) / 2,
                 Graphics.RIGHT | Graphics.TOP);
  }

  // -----------------------------------------------------------------
  private void paintPreview(TextLayout layout, Graphics g) {
    // Saves the clip, draws the session backdrop and a centred title, then paints only lines
    // previewScroll to previewScroll + previewLines - 1 inside previewRect. A scroll bar appears
    // only when the message has more lines than fit, with one position per possible top line.
    // Example: 12 lines with 5 visible give 8 positions, 0 to 7.
    int oldX  = g.getClipX();
    int oldY  = g.getClipY();
    int oldW  = g.getClipWidth();
    int oldH  = g.getClipHeight();

    AppConfig2.currentSession.draw(g);
    g.setColor(ColorPalette.panelFillColors[GameController2.colorIndex]);

    g.drawString(GameController2.resources.detailTitle,
                 screenRect.x + screenRect.width / 2,
                 (GameController2.itemHeight - g.getFont().getHeight()) / 2,
                 Graphics.HCENTER | Graphics.TOP);

    g.setClip(previewRect.x, previewRect.y, previewRect.width, previewRect.height);
    layout.paint(previewRect.x, previewRect.y,
                 previewScroll, previewLines + previewScroll - 1, g);
    g.setClip(oldX, oldY, oldW, oldH);

    if (previewLayout.totalLines > previewLines) {
      scrollbar.drawScrollBar(previewScroll, previewLayout.totalLines - previewLines + 1,
                      screenRect.x + screenRect.width - ScrollBar.barWidth,
                      previewRect.y - 2, previewRect.height + 4, g);
    }
  }

  // -----------------------------------------------------------------
  public void onKey(int keyCode, int eventType) {
    // ignoreNextKey is cleared but does not stop this key. Key codes 1, 2, 5, 6 and 8 match the
    // MIDP game actions UP, LEFT, RIGHT, DOWN and FIRE; eventType 35 and 51 match Canvas.KEY_POUND
    // and KEY_NUM3. In inputMode only '#' does anything.
    if (ignoreNextKey) ignoreNextKey = false;
    switch (mode) {
      case idleMode:    handleIdleKey(keyCode, eventType);    break;
      // Literal 1 is menuMode.
      case 1:   handleListKey(keyCode, eventType);    break;
      case chatMode:    handleChatKey(keyCode, eventType);    break;
      case previewMode: handlePreviewKey(keyCode, eventType);  break;
      case inputMode: if (eventType == 35) close(); break;
    }
  }

  private void handleIdleKey(int keyCode, int eventType) {
    // Checks run in a fixed order: '#' closes, the clear key wipes the draft, the keys in
    // AppConfig2.unsetUserId and unsetGroupId trigger actions 10002 (send) and 10001 (back), UP
    // opens the toolbar and '3' opens the TextBox. FIRE sends non-blank text the same way as
    // action 10002; blank text opens the editor instead.
    if (eventType == 35) { close(); return; }
    if (keyMapper.isClearKey(eventType)) {
      preview   = new TextLayout();
      inputText = "";
      return;
    }
    if (eventType == AppConfig2.unsetUserId) {
      handleAction(10002); return;
    }
    if (keyCode == 1) { mode = menuMode; return; }
    if (eventType == 51) { editText(); return; }
    if (eventType == AppConfig2.unsetGroupId) {
      handleAction(10001); return;
    }
    if (keyCode != 8) return;
    if (inputText == null) return;
    if (inputText.trim().length() != 0) {
      // The item and record are added before saveDraft reads inputText, and the draft is cleared
      // only afterwards, so this order matters.
      addLocalMessage(ChatPanel.replaceEmojiTokens(inputText), System.currentTimeMillis(), ownName, 1);
      scrollToEnd();
      saveDraft();
      preview   = new TextLayout();
      inputText = "";
    } else {
      editText();
    }
  }

  private void handleListKey(int keyCode, int eventType) {
    // LEFT and RIGHT move toolIndex within 0 to toolCount - 1 without wrapping; UP enters chat
    // mode only when a message exists; DOWN returns to idle; FIRE runs the chosen tool.
    if (eventType == 35) { close(); return; }
    if (eventType == AppConfig2.unsetUserId) {
      handleAction(10002); return;
    }
    if (eventType == AppConfig2.unsetGroupId) {
      handleAction(10001); return;
    }
    if (keyCode == 6) { toolIndex = 0; mode = idleMode; return; }
    if (keyCode == 1) { if (items.size() > 0) { toolIndex = 0; mode = chatMode; } return; }
    if (keyCode == 2) { if (toolIndex > 0) toolIndex--; return; }
    if (keyCode == 5) { if (toolIndex < toolCount - 1) toolIndex++; return; }
    if (keyCode == 8) { onSoftKey(toolIndex); return; }
    if (eventType == 51) { editText(); }
  }

  private void handleChatKey(int keyCode, int eventType) {
    // DOWN on the last item, with atBottom set, switches to menuMode first; moveDown then does
    // nothing because the selection is already last. Reaching the last item clears the unread
    // badge. FIRE opens the selected message through handleMenuKey.
    if (eventType == 35) {
      close(); return;
    } else if (eventType == AppConfig2.unsetUserId) {
      handleAction(10002); return;
    }
    if (keyCode == 1) { moveUp(); return; }
    if (eventType == AppConfig2.unsetGroupId) {
      handleAction(10001); return;
    }
    if (keyCode == 6) {
      if (atBottom && selected == items.size() - 1) { mode = menuMode; }
      moveDown();
      if (atBottom && selected == items.size() - 1) hasUnread = false;
      return;
    }
    if (keyCode == 8) {
      handleMenuKey(keyCode, eventType);
    } else if (eventType == 51) {
      editText();
    }
  }

  private void handlePreviewKey(int keyCode, int eventType) {
    // '#' sets chatMode and closes; the back key returns to the list; UP and DOWN scroll the
    // preview by one line.
    if (eventType == 35) {
      mode = chatMode; close();
    } else if (eventType == AppConfig2.unsetGroupId) {
      mode = chatMode;
    } else if (keyCode == 6) {
      moveSelection(1);
    } else if (keyCode == 1) {
      moveSelection(0);
    }
  }

  private void handleMenuKey(int keyCode, int eventType) {
    // selectItem must run first because it sets previewLayout, which is tested next; only an item
    // with lineOffset 0 opens the preview through action 10003.
    selectItem();
    if (keyCode == 8 && previewLayout.lineOffset == 0) {
      handleAction(10003);
    }
  }

  // -----------------------------------------------------------------
  private void showContactList() {
    // initLayout already builds contactList, so this branch runs only if it is null; it uses the
    // same phrases and select command.
    if (contactList == null) {
      contactList = new List(GameController2.resources.phrasesTitle, 3, GameController2.resources.phrases, null);
      contactList.addCommand(selectCommand);
      contactList.setCommandListener(this);
    }
    GameController2.display.setCurrent(contactList);
  }

  // -----------------------------------------------------------------
  private void onSoftKey(int icon) {
    // Icon 0 opens the overlay over the canvas, 1 shows the phrase list, 2 asks gameState to open
    // a "ChatWindow" for this peer; other values do nothing.
    if (icon == 0) {
      app.overlay.open(app.canvas, this);
    } else if (icon == 1) {
      showContactList();
    } else if (icon == 2) {
      app.gameState.open("ChatWindow", peerId);
    }
  }

  // -----------------------------------------------------------------
  private void moveDown() {
    // Stops at the newest item. After stepping, scrollOffset grows just enough for the item's
    // capped end to reach the last visible line. Example: top 9, 3 lines, scrollOffset 0 and
    // visibleCount 10 scroll by 2.
    if (items.size() == 0) return;
    if (selected == items.size() - 1) return;
    selected++;
    int lines = getItemLines((TextLayout) items.elementAt(selected));
    int over = itemTops[selected] + lines - scrollOffset - visibleCount;
    if (over > 0) scrollOffset += over;
  }

  // -----------------------------------------------------------------
  private void moveUp() {
    // At the oldest loaded item it loads the next older record instead of moving, and selected
    // stays 0, now pointing at that record; records.size() - unloadedCount is its index because
    // records are newest first. Example: 15 records with 5 unloaded give index 10. Otherwise the
    // selection moves up and the view scrolls up only as far as the item's first line.
    if (items.size() == 0) return;
    if (selected == 0) {
      if (unloadedCount <= 0) return;
      // itemTops gains a slot so the older record fits above those already loaded.
      if (items.size() == itemTops.length) {
        int[] tops = new int[itemTops.length + 1];
        System.arraycopy(itemTops, 0, tops, 0, itemTops.length);
        itemTops = tops;
      }
      insertItem((MessageRecord) records.elementAt(records.size() - unloadedCount));
      if (scrollOffset > itemTops[selected]) scrollOffset = itemTops[selected];
      unloadedCount--;
      return;
    }
    selected--;
    if (scrollOffset > itemTops[selected]) scrollOffset = itemTops[selected];
  }

  // -----------------------------------------------------------------
  private void paintMessages(Graphics g) {
    // Items wholly above scrollOffset or starting below the last visible line are skipped. For the
    // rest, each row is painted only if its list line is in view, at (line - scrollOffset) *
    // lineHeight. Rows are capped by getItemLines, so long messages show at most four lines here.
    Rect2 clip   = new Rect2(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
    g.setClip(listRect.x, listRect.y, listRect.width, listRect.height);
    for (int i = 0; i < items.size(); i++) {
      int row;
      TextLayout item = (TextLayout) items.elementAt(i);
      int lines = getItemLines(item);
      int firstLineIdx = itemTops[i];
      if (lines - 1 + firstLineIdx < scrollOffset) continue;
      if (itemTops[i] > scrollOffset + visibleCount - 1) continue;
      for (row = 0; row < lines; row++) {
        int lineIdx = row + itemTops[i];
        if (lineIdx < scrollOffset) continue;
        if (row + itemTops[i] > scrollOffset + visibleCount - 1) continue;
        item.paintRange(listRect.x,
                        listRect.y + (row + itemTops[i] - scrollOffset) * item.lineHeight,
                        row, row, ColorPalette.tooltipBackgroundColors[GameController2.colorIndex], g);
      }
      // After the row loop, row equals lines, so the 16x16 badge sits with its bottom two pixels
      // above the item's end, marking messages that are truncated or longer than four lines.
      boolean showArrowVisible = item.fitsAll;
      if (!(showArrowVisible) || item.totalLines > 4) {
        GameController2.drawClippedImage(AppConfig2.bannerImage,
          listRect.x + listRect.width - 2 - 16,
          listRect.y + (row + itemTops[i] - scrollOffset) * item.lineHeight - 2 - 16,
          0, 0, 16, 16, Graphics.LEFT | Graphics.TOP, g);
      }
    }
    g.setClip(clip.x, clip.y, clip.width, clip.height);
  }

  // -----------------------------------------------------------------
  private void scrollToCurrent() {
    // Scrolls down only; an item above the view is not brought back here.
    int delta = getItemY(selected);
    if (delta > 0) scrollOffset += delta;
  }

  // -----------------------------------------------------------------
  // Fill an item with its full text from the stored record.
  private void setItemText(TextLayout slot, String body, long when, String author) {
    // Only items with lineOffset 0 are refilled, with the stamp built from author rather than the
    // name inside the body.
    if (slot.lineOffset != 0) return;
    String time;
    String stamp;
    String line   = body;
    int nl        = line.indexOf("\n");
    // The body is expected to be "(time) name:\n text". The time is cut from the first character
    // up to the first ") ", which drops the ")" and the space. A body with no newline or no ") "
    // throws.
    String header = line.substring(0, nl);
    line          = line.substring(nl + 1);
    // Example: header "(5-3 9:07:02) x:" yields time "5-3 9:07:02".
    time          = header.substring(1, header.indexOf(") "));
    stamp         = author + " " + time;
    String text   = ChatPanel.replaceEmojiTokens(line);
    slot.setText(stamp, text);
  }

  // -----------------------------------------------------------------
  // Build a brand-new TextLayout from a MessageRecord.
  private TextLayout createItem(MessageRecord rec) {
    String who    = "";
    String body;
    int side      = 0; // other person
    // Side 1 marks the account's own messages, 2 other senders while loadLimit is 200, and 0
    // otherwise with an empty name. The body is parsed in the same "(time) name:" layout that
    // addLocalMessage writes, and the stamp shows the resolved nickname.
    scrollToCurrent();
    if (accountId == Long.parseLong(rec.senderId)) {
      who  = getAccountName();
      side = 1;  // self
    } else if (loadLimit == 200) {
      who  = app.connectivity.getNickname(Long.parseLong(rec.senderId));
      side = 2;  // peer
    }
    body = rec.body;
    int nlIdx  = body.indexOf("\n");
    String hdr = body.substring(0, nlIdx);
    body       = body.substring(nlIdx + 1);
    String timeStr = hdr.substring(1, hdr.indexOf(") "));
    String stampFull = who + " " + timeStr;
    String rendered  = ChatPanel.replaceEmojiTokens(body);
    return new TextLayout(stampFull, rendered, smallFont, listRect.width,
                          15, 4, side, false);
  }

  // -----------------------------------------------------------------
  private void insertItem(MessageRecord rec) {
    TextLayout item = createItem(rec);
    // Once itemTops is full (maxRows slots from open; moveUp adds one per older record), older
    // records are no longer prepended; they stay counted in unloadedCount.
    if (items.size() < itemTops.length) {
      // Prepends the item and shifts later start lines by its capped line count. Example: tops 0
      // and 2 plus a 3-line new item give 0, 3 and 5.
      int lines = getItemLines(item);
      for (int i = items.size(); i > 0; i--) {
        itemTops[i] = itemTops[i - 1] + lines;
      }
      itemTops[0] = 0;
      items.insertElementAt(item, 0);
    }
  }

  // -----------------------------------------------------------------
  private void appendItem(TextLayout item) {
    // Below maxRows the item goes at the end, starting after the previous one. When full, the
    // oldest item is dropped, every start line shifts up by its lines, and the view scrolls by the
    // same amount unless selected is 0; moveUp then keeps selected on the same message, whose
    // index fell by one. Example: tops 0, 4 and 6 with a 4-line oldest item become 0 and 2.
    if (items.size() < maxRows) {
      if (items.size() > 0) {
        int lines = getItemLines((TextLayout) items.elementAt(items.size() - 1));
        itemTops[items.size()] = itemTops[items.size() - 1] + lines;
      } else {
        itemTops[0] = 0;
      }
      items.addElement(item);
    } else {
      int lines = getItemLines((TextLayout) items.elementAt(0));
      for (int i = 1; i < items.size(); i++) {
        itemTops[i - 1] = itemTops[i] - lines;
      }
      // The dropped oldest item counts as unloaded again, so moveUp can bring it back.
      unloadedCount++;
      if (selected != 0) {
        scrollOffset -= lines;
        if (scrollOffset < 0) scrollOffset = 0;
      }
      items.removeElementAt(0);
      lines = getItemLines((TextLayout) items.elementAt(items.size() - 1));
      itemTops[items.size()] = itemTops[items.size() - 1] + lines;
      items.addElement(item);
      if (selected > 0) moveUp();
    }
  }

  // -----------------------------------------------------------------
  private void addLocalMessage(String body, long when, String who, int id) {
    // The time is written twice: the displayed header "who M-D H:MM:SS" and the stored body "(M-D
    // H:MM:SS) who:" plus a newline and the text, which createItem and setItemText can parse
    // later. Calendar.MONTH is zero-based, hence the + 1.
    Calendar cal  = Calendar.getInstance();
    StringBuffer rcrdBody = new StringBuffer();
    StringBuffer part  = new StringBuffer();
    part.append(cal.get(Calendar.MONTH) + 1).append('-')
        .append(cal.get(Calendar.DAY_OF_MONTH)).append(' ')
        .append(cal.get(Calendar.HOUR_OF_DAY)).append(':')
        .append(AppUtils.padNumber(cal.get(Calendar.MINUTE))).append(':')
        .append(AppUtils.padNumber(cal.get(Calendar.SECOND)));
    String header = who + " " + part;
    rcrdBody.append('(').append(cal.get(Calendar.MONTH) + 1).append('-')
            .append(cal.get(Calendar.DAY_OF_MONTH)).append(' ')
            .append(cal.get(Calendar.HOUR_OF_DAY)).append(':')
            .append(AppUtils.padNumber(cal.get(Calendar.MINUTE))).append(':')
            .append(AppUtils.padNumber(cal.get(Calendar.SECOND)))
            .append(") ").append(who).append(":\n").append(body);
    String rendered = ChatPanel.replaceEmojiTokens(body);
    appendItem(new TextLayout(header, rendered, smallFont, listRect.width,
                              15, 4, id, false));
    // The record is stored under the account's own id, so a later createItem marks it as self, and
    // it goes to index 0 to keep the history newest first.
    MessageRecord record = new MessageRecord(String.valueOf(accountId), "",
                                             rcrdBody.toString());
    records.insertElementAt(record, 0);
  }

  // -----------------------------------------------------------------
  private void addRecord(MessageRecord rec) {
    appendItem(createItem(rec));
  }

  // -----------------------------------------------------------------
  // Height of an item capped to 4 lines for rendering.
  private int getItemHeight(TextLayout item) {
    // Pixel version of getItemLines: items with a non-zero lineOffset count all lines, others at
    // most four. Example: 6 lines of 12 pixels give 48.
    if (item == null) return 0;
    if (item.lineOffset != 0) return item.totalLines * item.lineHeight;
    if (item.totalLines < 4) return item.totalLines * item.lineHeight;
    return 4 * item.lineHeight;
  }

  // -----------------------------------------------------------------
  private int getItemLines(TextLayout item) {
    if (item == null) return 0;
    if (item.lineOffset != 0) return item.totalLines;
    if (item.totalLines < 4) return item.totalLines;
    return 4;
  }

  // -----------------------------------------------------------------
  private void scrollToEnd() {
    // Selects the newest item; it needs at least one item, because setSelection reads
    // items.elementAt(idx).
    setSelection(items.size() - 1);
  }

  // -----------------------------------------------------------------
  private void setSelection(int idx) {
    // The guard tests the current selection before idx replaces it. Scrolling only goes down, so
    // the item's capped end lands on the last visible line. Example: top 12, 4 lines, scrollOffset
    // 5 and visibleCount 10 give scrollOffset 6.
    if (selected < itemTops.length) {
      selected = idx;
      int lines = getItemLines((TextLayout) items.elementAt(selected));
      if (scrollOffset + visibleCount < lines + itemTops[selected]) {
        scrollOffset = lines + itemTops[selected] - visibleCount;
      }
    }
  }

  // -----------------------------------------------------------------
  public void appendText(String text) {
    // A chunk that would push the total past 100 characters is ignored. In inputMode it goes to
    // the TextBox; otherwise it goes to inputText and the preview layout is rebuilt.
    if (mode == inputMode) {
      String cur = inputBox.getString();
      if (text.length() + cur.length() > 100) return;
      inputBox.setString(cur + text);
    } else {
      if (text.length() + inputText.length() > 100) return;
      inputText = inputText + text;
      preview   = new TextLayout("", ChatPanel.replaceEmojiTokens(inputText), smallFont,
                                 inputRect.width, 15,
                                 -1, 0, true);
    }
  }

  // -----------------------------------------------------------------
  private void insertQuickText(int index) {
    // index is a phrase list position, and values above 9 are ignored. Text that is too long shows
    // a warning alert that returns to the current screen. On the canvas the text is also copied
    // into the TextBox, so a later edit starts from it.
    if (index > 9) return;
    String item = GameController2.resources.phrases[index];
    if (mode == inputMode) {
      String cur = inputBox.getString();
      if (item.length() + cur.length() > 100) {
        this.app.showAlert("", GameController2.resources.tooLongText,
                           AlertType.WARNING, inputBox);
        return;
      }
      inputBox.setString(cur + item);
      GameController2.display.setCurrent(inputBox);
    } else {
      if (item.length() + inputText.length() > 100) {
        this.app.showAlert("", GameController2.resources.tooLongText,
                           AlertType.WARNING, this.app.canvas);
        return;
      }
      inputText = inputText + item;
      inputBox.setString(inputText);
      preview   = new TextLayout("", ChatPanel.replaceEmojiTokens(inputText), smallFont,
                                 inputRect.width, 15,
                                 -1, 0, true);
      GameController.menu.repaint();
    }
  }

  // -----------------------------------------------------------------
  private void saveDraft() {
    // Sends the URL-encoded text to the peer, logs it in gameState with a timestamp, then updates
    // the contact and rebuilds the message log menu.
    app.connectivity.sendMessage(String.valueOf(peerId),
                                AppUtils.urlEncode(ChatPanel.replaceEmojiTokens(inputText)));
    app.gameState.addTimestampedEntry(String.valueOf(peerId),
                                ChatPanel.replaceEmojiTokens(inputText));
    app.connectivity.updateContact(peerId);
    app.messageLog.rebuildMenu();
  }

  // -----------------------------------------------------------------
  private void editText() {
    // While the TextBox is shown, mode is inputMode, so canvas keys only handle '#'; commandAction
    // later copies the text back and returns to idle.
    inputBox.setString(inputText);
    mode = inputMode;
    GameController2.display.setCurrent(inputBox);
  }

  // -----------------------------------------------------------------
  private void moveSelection(int direction) {
    // Does nothing when the whole message fits in previewRect. Direction 0 scrolls up and any
    // other value scrolls down, stopping once the last line is in view.
    if (previewLayout.totalLines * previewLayout.lineHeight <= previewRect.height) return;
    if (direction == 0) {
      if (previewScroll > 0) previewScroll--;
    } else {
      if (previewScroll + previewLines < previewLayout.totalLines) previewScroll++;
    }
  }

  // -----------------------------------------------------------------
  private void selectItem() {
    // Items are oldest first and records newest first, so item index selected maps to record
    // items.size() - 1 - selected. Example: 10 items with selected 9 read records[0]. A truncated
    // item is refilled with its full text, and the preview starts at its first line.
    previewLayout = (TextLayout) items.elementAt(selected);
    if (previewLayout.lineOffset == 0) {
      if (!previewLayout.fitsAll) {
        MessageRecord rec = (MessageRecord) records.elementAt(
                              items.size() - 1 - selected);
        setItemText(previewLayout, rec.body, 0L, getPeerName(rec));
      }
      previewScroll = 0;
      previewLines  = previewRect.height / previewLayout.lineHeight;
    }
  }

  // -----------------------------------------------------------------
  public void commandAction(Command cmd, Displayable d) {
    // The OK command copies the TextBox text back, returns to idle mode and sends it through
    // action 10002; empty text shows an alert over the canvas instead. sendCommand only copies the
    // text back, selectCommand just returns to idle, and the list's implicit select inserts the
    // chosen phrase.
    if (cmd == sendAltCommand) {
      inputText = inputBox.getString();
      if (inputText.length() > 0) {
        preview = new TextLayout("", ChatPanel.replaceEmojiTokens(inputText), smallFont,
                                 inputRect.width, 15,
                                 -1, 0, true);
        GameController.menu.repaint();
        mode = 0;
        handleAction(10002);
      } else {
        inputText = inputBox.getString();
        preview   = new TextLayout("", ChatPanel.replaceEmojiTokens(inputText), smallFont,
                                   inputRect.width, 15,
                                   -1, 0, true);
        GameController.menu.repaint();
        mode = idleMode;
        Alert alert = new Alert("");
        alert.setString(GameController2.resources.emptyMessageText);
        GameController2.display.setCurrent(alert, this.app.canvas);
      }
    } else if (cmd == sendCommand) {
      inputText = inputBox.getString();
      preview   = new TextLayout("", ChatPanel.replaceEmojiTokens(inputText), smallFont,
                                 inputRect.width, 15,
                                 -1, 0, true);
      GameController.menu.repaint();
      mode = idleMode;
    } else if (cmd == selectCommand) {
      GameController.menu.repaint();
      mode = idleMode;
    } else if (cmd == List.SELECT_COMMAND) {
      insertQuickText(contactList.getSelectedIndex());
    } else if (cmd == optionsCommand) {
      // The options overlay opens over whichever screen is current: the TextBox in inputMode,
      // otherwise the canvas.
      inputText = inputBox.getString();
      if (mode == inputMode) {
        this.app.overlay.open(inputBox, this);
      } else {
        this.app.overlay.open(this.app.canvas, this);
      }
    } else if (cmd == contactsCommand) {
      GameController2.display.setCurrent(contactList);
    }
  }

  // -----------------------------------------------------------------
  public void handleAction(int action) {
    // 10001 goes back a scene and closes; 10002 sends the non-blank draft or warns about an empty
    // one; 10003 opens the preview for an item with lineOffset 0; any other code is ignored.
    if (action == 10001) {
      GameController.scene.goBack();
      close();
      return;
    } else if (action == 10002) {
      if (inputText == null) return;
      if (inputText.trim().length() != 0) {
        addLocalMessage(ChatPanel.replaceEmojiTokens(inputText), System.currentTimeMillis(),
                        ownName, 1);
        scrollToEnd();
        saveDraft();
        preview   = new TextLayout();
        inputText = "";
      } else {
        Alert alert = new Alert("");
        alert.setString(GameController2.resources.emptyMessageText);
        GameController2.display.setCurrent(alert, this.app.canvas);
      }
      return;
    } else if (action == 10003) {
      if (previewLayout != null && previewLayout.lineOffset == 0) {
        mode = previewMode;
      }
      return;
    } else {
      return;
    }
  }
}
