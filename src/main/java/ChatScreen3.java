/*
 * Shows one contact's chat messages one at a time from a Vector of MessageRecord entries, with
 * scrolling and soft-key steps between older and newer messages from the same sender id. open
 * stores the target and id and calls showEntry, which finds the newest matching entry. Previous
 * and Next step through matches starting from searchIndex. Each lookup ends in layoutMessage,
 * which fills the header, status, wrapped lines and soft-key labels that paint later draws. paint
 * divides by lineHeight, which layoutMessage sets to at least 15, so a layout must happen before
 * the first paint.
 */
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ChatScreen3 implements KeyHandler {

    public GameController2 app = null;
    protected Command openCommand = null;
    protected Command previousCommand = null;
    protected Command nextCommand = null;
    private ScrollBar scrollBar;
    /**
     * Index into entries of the last message found by findEntry or findEntryText; both start their
     * next search from it.
     */
    private int searchIndex = 0;
    /**
     * Sender id given to open; the previous and next searches match entries whose senderId equals
     * its decimal text.
     */
    private long currentId = 0L;
    /**
     * Replaced in the constructor by app.connectivity.getEntries(); addEntry keeps it at 200
     * entries or fewer.
     */
    private Vector entries = new Vector();
    /**
     * Chooses where the open command goes: "BuddyList" leads to the main menu, anything else to
     * settings.
     */
    String currentTarget = "";
    private Vector wrappedLines;
    /**
     * First wrapped line shown; layoutMessage resets it to 0 and handleKey moves it one line at a
     * time.
     */
    private int scrollOffset;
    private int lineCount;
    /**
     * Recomputed by paint from the space under the header; layoutMessage sets it to 0, so
     * handleKey's scroll-down bound only fits the screen after a paint.
     */
    private int visibleLines;
    private int lineHeight;
    /**
     * Slots 0, 1 and 2 hold the labels of layoutMessage's left, middle and right commands;
     * labelCount counts how many were set.
     */
    private String[] softKeyLabels;
    private int labelCount = 0;
    private int screenWidth;
    private int screenHeight;
    private String headerText;
    private short statusIcon;
    private short statusCode;
    private String contactName;
    private Font headerFont;
    private Font bodyFont;
    private int headerWidth;
    private int headerHeight;
    private int contentTop;

    public ChatScreen3(GameController2 app) {
        this.headerFont = GameController2.textFont;
        this.bodyFont = GameController2.textFont;
        this.contentTop = 0;
        this.app = app;
        this.scrollBar = new ScrollBar();
        this.scrollBar.setListener((KeyHandler)this);
        this.entries = app.connectivity.getEntries();
        // Command types 2 and 1 are Command.BACK and Command.SCREEN; the priorities order
        // Previous, Next, then Open.
        this.openCommand = new Command(GameController2.resources.openLabel, 2, 3);
        this.previousCommand = new Command(GameController2.resources.previousLabel, 1, 1);
        this.nextCommand = new Command(GameController2.resources.nextLabel, 1, 2);
        // Screen size is read once here from AppConfig2.loginState and AppConfig2.lastError and is
        // not refreshed later.
        this.screenWidth = AppConfig2.loginState;
        this.screenHeight = AppConfig2.lastError;
        this.softKeyLabels = new String[3];
    }

    public int getCount() {
        return this.entries.size();
    }

    /**
     * Formats the body as "(M-D H:MM:SS) name:\n" + body, for example "(3-7 9:05:02) Ann:\nhi".
     * Calendar.MONTH is zero-based, hence the +1. findEntry splits on the first '\n' and the first
     * ") ", so that layout must stay.
     */
    public void addTimestampedEntry(final String sender, final String body) {
        final Calendar cal = Calendar.getInstance();
        final StringBuffer sb = new StringBuffer();
        // Fields 2, 5, 11, 12 and 13 are Calendar.MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and
        // SECOND; only minutes and seconds go through padNumber, so day and hour are unpadded.
        sb.append('(').append(cal.get(2) + 1).append('-').append(cal.get(5));
        sb.append(' ').append(cal.get(11)).append(':');
        sb.append(AppUtils.padNumber(cal.get(12))).append(':');
        sb.append(AppUtils.padNumber(cal.get(13))).append(") ");
        // The name placed in the text is connectivity.getOwnName(); the sender argument only
        // becomes the record's senderId, which the searches compare against the open id.
        sb.append(this.app.connectivity.getOwnName());
        sb.append(":\n").append(body);
        this.addEntry(sender, sb.toString());
    }

    private synchronized void addEntry(final String sender, final String body) {
        final MessageRecord entry = new MessageRecord(sender, "", body);
        // At 200 entries the oldest one, at index 0, is dropped first, so every later index shifts
        // down by one.
        if (this.getCount() == 200) {
            this.entries.removeElementAt(0);
        }
        this.entries.addElement(entry);
    }

    /**
     * Scans from a start index down toward 0 for entries whose senderId equals msgId. With forward
     * true it starts just below searchIndex, so it steps to older messages; otherwise it starts at
     * the newest entry. The first hit becomes searchIndex and is returned reformatted; isFirst[0]
     * is set only if a second, older hit exists. Returns null when nothing matches, leaving
     * searchIndex unchanged.
     */
    private String findEntry(final long msgId, final boolean forward, final boolean[] isFirst) {
        boolean found = false;
        String result = "";
        int idx;
        if (forward) {
            idx = this.searchIndex - 1;
        }
        else {
            idx = this.getCount() - 1;
        }
        isFirst[0] = false;
        MessageRecord entry = new MessageRecord();
        for (int i = idx; i >= 0; --i) {
            entry = (MessageRecord) this.entries.elementAt(i);
            if (entry.senderId.equals(msgId + "")) {
                if (found) {
                    // A second match means an older message exists, so the caller can offer
                    // Previous; the loop stops without moving searchIndex again.
                    isFirst[0] = true;
                    break;
                }
                this.searchIndex = i;
                found = true;
                String time;
                String from;
                final String message = entry.body;
                // The text must contain a '\n' and a ") " before it, or substring throws. For
                // "(3-7 9:05:02) Ann:\nhi", time is "3-7 9:05:02", from is "Ann", and the
                // result is "Ann 3-7 9:05:02\nhi".
                final int pos1 = message.indexOf("\n");
                final String header = message.substring(0, pos1);
                final String text = message.substring(pos1);
                final int pos2 = header.indexOf(") ") + 1;
                time = header.substring(1, pos2 - 1);
                from = header.substring(pos2 + 1, pos1 - 1);
                result = from + " " + time;
                result += text;
            }
        }
        if (found) {
            return result;
        }
        return null;
    }

    /**
     * Lays out the newest entry for msgId; with no entry it shows resources.emptyMessage with only
     * Open, and Previous is added when an older match exists.
     */
    private void showEntry(final long msgId) {
        final boolean[] first = { false };
        final String entry = this.findEntry(msgId, false, first);
        if (entry == null) {
            this.layoutMessage(msgId, GameController2.resources.headerTitle, GameController2.resources.emptyMessage, null, this.openCommand, null);
        }
        else if (first[0]) {
            this.layoutMessage(msgId, GameController2.resources.headerTitle, entry, this.previousCommand, this.openCommand, null);
        }
        else {
            this.layoutMessage(msgId, GameController2.resources.headerTitle, entry, null, this.openCommand, null);
        }
    }

    /**
     * Steps back from searchIndex; when no older match exists nothing is laid out and the screen
     * stays as it was.
     */
    private void showPrevious() {
        final boolean[] first = { false };
        final String entry = this.findEntry(this.currentId, true, first);
        if (entry != null) {
            if (first[0]) {
                this.layoutMessage(this.currentId, GameController2.resources.headerTitle, entry, this.previousCommand, this.openCommand, null);
            }
            else {
                this.layoutMessage(this.currentId, GameController2.resources.headerTitle, entry, null, this.openCommand, null);
            }
        }
    }

    /**
     * Finds the first entry for msgId at or above the start index, searchIndex + 1 when forward is
     * true or the newest entry otherwise, and returns its stored body unformatted, unlike
     * findEntry. isFirst[0] comes from a separate downward scan from the same start and is true
     * when any entry from there down to 0 matches.
     */
    private String findEntryText(final long msgId, final boolean forward, final boolean[] isFirst) {
        boolean found = false;
        String result = "";
        int idx;
        if (forward) {
            idx = this.searchIndex + 1;
        }
        else {
            idx = this.getCount() - 1;
        }
        isFirst[0] = false;
        MessageRecord entry = new MessageRecord();
        for (int i = idx; i >= 0; --i) {
            entry = (MessageRecord) this.entries.elementAt(i);
            if (entry.senderId.equals(msgId + "")) {
                isFirst[0] = true;
                break;
            }
        }
        for (int i = idx; i < this.entries.size(); ++i) {
            entry = (MessageRecord) this.entries.elementAt(i);
            if (entry.senderId.equals(msgId + "") && !found) {
                this.searchIndex = i;
                found = true;
                result = entry.body;
                break;
            }
        }
        if (found) {
            return result;
        }
        return null;
    }

    /**
     * Steps forward; a null result leaves the current layout in place.
     */
    private void showNext() {
        final boolean[] first = { false };
        final String entry = this.findEntryText(this.currentId, true, first);
        if (entry != null) {
            if (first[0]) {
                this.layoutMessage(this.currentId, GameController2.resources.headerTitle, entry, this.previousCommand, this.openCommand, null);
            }
            else {
                this.layoutMessage(this.currentId, GameController2.resources.headerTitle, entry, null, this.openCommand, null);
            }
        }
    }

    public String[] getSoftKeyLabels() {
        return this.softKeyLabels;
    }

    public void open(final String target, final long id) {
        this.currentTarget = target;
        this.currentId = id;
        this.showEntry(id);
    }

    /**
     * Any exception from the searches or listener calls is swallowed here, so a failed step does
     * not reach the caller.
     */
    public void handleCommand(final Command command, final Displayable screen) {
        try {
            if (command == this.openCommand) {
                if (this.currentTarget.equals("BuddyList")) {
                    GameController.listener.showMainMenu();
                }
                else {
                    GameController.listener.showSettings();
                }
            }
            else if (command == this.previousCommand) {
                this.showPrevious();
            }
            else if (command == this.nextCommand) {
                this.showNext();
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Fills all state paint reads: status code, icon and contact name for lastSenderId, the header
     * text, fonts, wrapped body lines and soft-key labels, then resets scrolling and calls
     * GameController.listener.showGameOver(). A null command leaves its label slot unset.
     */
    public void layoutMessage(final long lastSenderId, final String firstLine, final String otherLines, final Command leftCommand, final Command midCommand, final Command rightCommand) {
        this.statusCode = this.app.connectivity.getStatusCode(lastSenderId);
        this.statusIcon = this.app.connectivity.getStatusIcon(lastSenderId);
        this.contactName = this.app.connectivity.getContactName(lastSenderId);
        this.headerText = this.contactName + " - " + firstLine;
        this.headerWidth = this.bodyFont.stringWidth(this.headerText);
        // The header text is drawn from x 22, after a 16-pixel status icon, so when its width plus
        // 20 exceeds the screen the contact name is dropped; e.g. width 176 and a text of 160 give
        // 180, so only " - " plus the title is kept.
        if (this.headerWidth + 16 + 4 > this.screenWidth) {
            this.headerText = " - " + firstLine;
            this.headerWidth = this.bodyFont.stringWidth(this.headerText);
        }
        this.headerHeight = this.bodyFont.getHeight();
        // Font heights above 16 get 3 pixels of padding, others are raised to 19; e.g. 18 becomes
        // 21 and 12 becomes 19.
        if (this.headerHeight > 16) {
            this.headerHeight += 3;
        }
        else {
            this.headerHeight = 19;
        }
        this.headerFont = Font.getFont(0, 0, 0);
        this.lineHeight = this.headerFont.getHeight();
        final String decoded = ChatPanel.replaceEmojiTokens(otherLines);
        this.wrappedLines = AppUtils.wrapText(decoded, this.headerFont, this.screenWidth - ScrollBar.barWidth, '\u0014', 15);
        // Lines are at least 15 pixels high, which also keeps paint's division by lineHeight away
        // from zero.
        if (this.lineHeight < 15) {
            this.lineHeight = 15;
        }
        this.scrollOffset = 0;
        this.lineCount = this.wrappedLines.size();
        this.visibleLines = 0;
        // Clears slots 0 to labelCount - 1 from the previous layout before refilling them from
        // this call's commands.
        for (int i = 0; i < this.labelCount; ++i) {
            this.softKeyLabels[i] = null;
        }
        this.labelCount = 0;
        if (leftCommand != null) {
            this.softKeyLabels[0] = leftCommand.getLabel();
            ++this.labelCount;
        }
        if (midCommand != null) {
            this.softKeyLabels[1] = midCommand.getLabel();
            ++this.labelCount;
        }
        if (rightCommand != null) {
            this.softKeyLabels[2] = rightCommand.getLabel();
            ++this.labelCount;
        }
        GameController.listener.showGameOver();
    }

    /**
     * Draws the session background, the status head at (6, 2) and the header text at (22, 2) with
     * TOP|LEFT anchor 20, and returns GameController2.itemHeight as the y where content starts,
     * not headerHeight.
     */
    private int drawHeader(final Graphics gc) {
        AppConfig2.currentSession.draw(gc);
        this.app.iconSheet.drawHead(gc, 6, 2, this.statusIcon, this.statusCode);
        if (this.statusCode == 30) {
            this.app.iconSheet.drawHead(gc, 6, 2, this.statusIcon, this.statusCode);
        }
        gc.setFont(this.bodyFont);
        gc.setColor(ColorPalette.panelFillColors[GameController2.colorIndex]);
        gc.drawString(this.headerText, 22, 2, 20);
        return GameController2.itemHeight;
    }

    public void paint(final Graphics gc) {
        final int width = 0;
        final int startX = 0;
        this.contentTop = this.drawHeader(gc);
        gc.setColor(ColorPalette.dialogBackgroundColors[GameController2.colorIndex]);
        gc.fillRect(width, this.contentTop, this.screenWidth, this.screenHeight - this.contentTop);
        // E.g. height 208, content top 20 and line height 15 give 12 visible lines; the scroll bar
        // appears only when there are more lines, with lineCount - visibleLines + 1 positions.
        this.visibleLines = (this.screenHeight - this.contentTop) / this.lineHeight;
        if (this.lineCount > this.visibleLines) {
            this.scrollBar.drawScrollBar(this.scrollOffset, this.lineCount - this.visibleLines + 1, this.screenWidth - ScrollBar.barWidth, this.contentTop, this.screenHeight - this.contentTop, gc);
        }
        gc.setFont(this.headerFont);
        gc.setColor(ColorPalette.panelFillColors[GameController2.colorIndex]);
        int style = 0;
        Object img = null;
        int iconWidth = 0;
        int lastLetterHeight = 0;
        int line = this.scrollOffset;
        while (line < this.scrollOffset + this.visibleLines && line < this.lineCount) {
            final char[] chars = (char[]) this.wrappedLines.elementAt(line);
            int x = startX;
            final int length = chars.length;
            for (int i = 0; i < length; ++i) {
                final char ch = chars[i];
                // '\u0014' marks an inline icon; the following char selects it
                if (ch == '\u0014') {
                    // A marker as the last char has no icon code after it, so the rest of the line
                    // is skipped.
                    if (i + 1 == length) {
                        break;
                    }
                    final int y = this.contentTop + this.lineHeight * (line - this.scrollOffset);
                    this.app.overlay.drawIcon(chars[i + 1], x, y, gc);
                    x += 15;
                    ++i;
                }
                else {
                    final int y = this.contentTop + this.lineHeight * (line - this.scrollOffset);
                    gc.drawChar(ch, x, y, 20);
                    x += this.headerFont.charWidth(ch);
                }
            }
            ++line;
        }
    }

    /**
     * Keys equal to AppConfig2.unsetUserId or unsetGroupId are checked before state. The commands
     * come from app.gameState, and handleCommand acts only when they are the same objects as this
     * screen's commands.
     */
    public void handleKey(final int state, final int keyCode) {
        if (keyCode == AppConfig2.unsetUserId) {
            this.handleCommand(this.app.gameState.previousCommand, null);
            return;
        }
        if (keyCode == AppConfig2.unsetGroupId) {
            this.handleCommand(this.app.gameState.openCommand, null);
            return;
        }
        // State 2 goes to the next message, 5 to the previous one, and 1 and 6 scroll one line up
        // or down, calling refresh only when the offset changes.
        switch (state) {
            case 2: {
                this.handleCommand(this.app.gameState.nextCommand, null);
                break;
            }
            case 5: {
                this.handleCommand(this.app.gameState.previousCommand, null);
                break;
            }
            case 1: {
                if (this.scrollOffset > 0) {
                    --this.scrollOffset;
                    GameController.listener.refresh();
                    break;
                }
                break;
            }
            case 6: {
                // The offset stops once the last line reaches the bottom; e.g. 20 lines with 12
                // visible allow offsets 0 to 8.
                if (this.scrollOffset < this.lineCount - this.visibleLines) {
                    ++this.scrollOffset;
                    GameController.listener.refresh();
                    break;
                }
                break;
            }
        }
    }
}
