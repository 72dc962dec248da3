/*
 * Draws and drives a scrollable buddy list of four fixed groups, each of which can expand to show
 * the friends that connectivity reports for it. rebuildMenu fills items from connectivity. The
 * flattened row order (a group, then its children when it is expanded) is recomputed on demand by
 * countVisibleItems, getItemAt, revealItem and paint. selectedIndex and scrollIndex are positions
 * in that order. Key presses change the selection, expansion or grouping mode, and tick, which
 * only acts after start, advances the animation and idle counters. paint renders the rows, an
 * optional message box and the scroll bar.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class BuddyListView implements KeyHandler {
    public GameController2 parentCanvas;
    private int frameCounter = 0;
    public int groupingMode = 1;
    public int pollInterval = 10;
    /**
     * Receives friend ids from loadFriendIds during rebuildMenu; its 1000 slots are the buffer
     * handed over on each call.
     */
    private int[] idBuffer = new int[1000];
    /**
     * 0 when no idle message is pending and 2 while one is on screen; paint shows the message and
     * the next key press clears it.
     */
    private int pendingState = 0;
    private Vector messageLines = null;
    private int messagePadding = 2;
    /**
     * Counts ticks spent online since the last key press; once it passes 120, tick asks
     * showMessage for the idle notice.
     */
    private int idleTicks = 0;
    private boolean autoCloseOnIdle = true;
    private boolean autoCloseAlt = true;
    private int messageTimer = 0;
    private String pendingMessage = null;
    /**
     * Ticks left for a message set by setMessage; paint draws the message box while this is
     * positive.
     */
    private int messageDisplayTicks = 0;
    private ScrollBar scrollBar;
    private int lastIndex = -1;
    private int pendingAction = 0;
    private Command backCommand = new Command("back", 2, 1);
    private Rect2 bounds = new Rect2(0, 0, 240, 320);

    /**
     * Holds top-level group MenuItems only, and their friends live in each group's children
     * vector. A group's selected flag means it is expanded.
     */
    protected Vector items = new Vector<>();

    /**
     * Label font height, used to centre text vertically inside a row whose height comes from
     * textFont in updateRowLayout.
     */
    private static final int fontHeight = GameController2.labelFont.getHeight();
    private static int padding = 3;
    private static int topMargin = 4;
    /**
     * Static, so rowHeight and topMargin are shared by every instance and hold whatever the last
     * updateRowLayout call computed.
     */
    private static int rowHeight = 0;
    int visibleRows = 0;
    /**
     * scrollIndex is the flat row drawn at the top, and selectedIndex is the highlighted flat row,
     * which is -1 when the list is empty.
     */
    int scrollIndex = 0;
    int selectedIndex = 0;
    /**
     * Right-hand labels per group, in the same order as items, so paintGroupRow reads them by the
     * group's position in items.
     */
    String[] rightLabels = new String[4];

    private boolean started = false;

    public int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Registers this view as the scroll bar's listener. start must be called before tick does
     * anything.
     */
    public BuddyListView(GameController2 gameController2) {
        parentCanvas = gameController2;
        scrollBar = new ScrollBar();
        scrollBar.setListener(this);
    }

    /**
     * Counts one row per group plus all children of expanded groups. Example: groups with 3, 0, 5
     * and 2 children where only the first and third are expanded give 4 + 3 + 5 = 12.
     */
    public int countVisibleItems() {
        int count = 0;
        int itemCount = items.size();

        for (int i = 0; i < itemCount; i++) {
            MenuItem menuItem = (MenuItem) items.elementAt(i);
            count++;

            if (menuItem.type == 0 && menuItem.selected) {
                count += menuItem.children.size();
            }
        }
        return count;
    }

    /**
     * Checks each group's data and then its children, regardless of expansion, with key.equals, so
     * a Long user id matches a child whose data is that Long. Returns the first match or null.
     */
    public MenuItem findItemByKey(Object key) {
        if (key == null) {
            return null;
        }

        int itemCount = items.size();

        for (int i = 0; i < itemCount; i++) {
            MenuItem menuItem = (MenuItem) items.elementAt(i);

            if (key.equals(menuItem.data)) {
                return menuItem;
            }

            if (menuItem.type == 0) {
                int childCount = menuItem.children.size();

                for (int j = 0; j < childCount; j++) {
                    MenuItem childItem = (MenuItem) menuItem.children.elementAt(j);
                    if (key.equals(childItem.data)) {
                        return childItem;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Walks the same order as countVisibleItems and returns null for a negative or too large
     * index. Example: with the first group expanded with 2 children, index 0 is that group, 1 and
     * 2 are its children, and 3 is the second group.
     */
    public MenuItem getItemAt(int index) {
        int itemCount = items.size();
        int currentIndex = 0;

        for (int i = 0; i < itemCount; i++) {
            MenuItem menuItem = (MenuItem) items.elementAt(i);

            if (currentIndex == index) {
                return menuItem;
            }

            currentIndex++;

            if (menuItem.type == 0 && menuItem.selected) {
                int childCount = menuItem.children.size();

                for (int j = 0; j < childCount; j++) {
                    MenuItem childItem = (MenuItem) menuItem.children.elementAt(j);

                    if (currentIndex == index) {
                        return childItem;
                    }

                    currentIndex++;
                }
            }
        }

        return null;
    }

    /**
     * Resets selection and scroll to the top because the old positions may not fit the new size.
     */
    public void setBounds(int x, int y, int width, int height) {
        bounds = new Rect2(x, y, width, height);
        scrollIndex = 0;
        selectedIndex = 0;
        updateRowLayout();
    }

    /**
     * Returns a fresh array so callers cannot alter the stored rectangle.
     */
    public int[] getBounds() {
        if (bounds == null) {
            return new int[] { 0, 0, 0, 0 };
        } else {
            return new int[] { bounds.x, bounds.y, bounds.width, bounds.height };
        }
    }

    /**
     * Row height is the textFont height with a floor of 16, plus 4. Example: a 14-pixel font in a
     * 320-high area gives rowHeight 20, 16 rows and topMargin 0, while an 18-pixel font gives 22,
     * 14 rows and topMargin (320 - 308) / 2 = 6.
     */
    private void updateRowLayout() {
        rowHeight = GameController2.textFont.getHeight();
        if (rowHeight < 16) {
            rowHeight = 16;
        }
        rowHeight += 4;
        visibleRows = bounds.height / rowHeight;

        if (visibleRows != 0) {
            topMargin = (bounds.height - visibleRows * rowHeight) / 2;
        }

        int totalItems = countVisibleItems();

        // When fewer than a page of rows remain below scrollIndex, it is pulled back so the last
        // page is full. With 20 rows and 16 visible, scrollIndex 10 becomes 4.
        if (scrollIndex >= 0 && scrollIndex < totalItems && totalItems - scrollIndex < visibleRows) {
            scrollIndex = Math.max(totalItems - visibleRows, 0);
        }
    }

    /**
     * Adds one child per id that loadFriendIds wrote into idBuffer, with the Long from
     * resolveFriendId as its data. Any exception stops the loop but keeps the children added so
     * far.
     */
    private void loadItemChildren(MenuItem menuItem, int groupId) {
        try {
            int friendCount = parentCanvas.connectivity.loadFriendIds(idBuffer, groupId, groupingMode);

            for (int i = 0; i < friendCount; i++) {
                menuItem.children.addElement(MenuItem.createChild(null, null,
                        new Long(parentCanvas.connectivity.resolveFriendId(groupId, idBuffer[i])), menuItem));
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Builds four fresh groups with ids 1, 0, 2 and 3, loads their friends and labels, and carries
     * the expansion state over from the old list. It then swaps in the new list and re-clamps the
     * selection.
     */
    public synchronized void rebuildMenu() {
        MenuItem loggedInGroup = MenuItem.create(GameController2.resources.loggedInGroupTitle, null, new Integer(1));
        MenuItem allGroup = MenuItem.create(GameController2.resources.allGroupTitle, null, new Integer(0));
        MenuItem busyGroup = MenuItem.create(GameController2.resources.busyGroupTitle, null, new Integer(2));
        MenuItem awayGroup = MenuItem.create(GameController2.resources.awayGroupTitle, null, new Integer(3));

        Vector newItems = new Vector<>();
        newItems.addElement(loggedInGroup);
        newItems.addElement(allGroup);
        newItems.addElement(busyGroup);
        newItems.addElement(awayGroup);

        loadItemChildren(loggedInGroup, 1);
        loadItemChildren(allGroup, 0);
        loadItemChildren(busyGroup, 2);
        loadItemChildren(awayGroup, 3);

        rightLabels[0] = parentCanvas.connectivity.getGroupLabel(1);
        rightLabels[1] = parentCanvas.connectivity.getGroupLabel(0);
        rightLabels[2] = parentCanvas.connectivity.getGroupLabel(2);
        rightLabels[3] = parentCanvas.connectivity.getGroupLabel(3);

        int oldIndex = 0;

        // Carry the expanded state of each group over from the previous list
        for (int i = 0; i < newItems.size(); i++) {
            MenuItem newItem = (MenuItem) newItems.elementAt(i);
            Integer dataObj = (Integer) newItem.data;

            // Scanning resumes from the last match because both lists use the same id order. If
            // several old groups share an id, the last one decides the expanded flag.
            for (int j = oldIndex; j < items.size(); j++) {
                MenuItem oldItem = (MenuItem) items.elementAt(j);

                if (((Integer) oldItem.data).intValue() == dataObj.intValue()) {
                    newItem.selected = oldItem.selected;
                    oldIndex = j;
                }
            }
        }

        items = newItems;
        // Re-clamps because the new list may have fewer rows than the old selection index.
        setSelectedIndex(selectedIndex);
    }

    /**
     * Synchronized with rebuildMenu and the message methods, so a paint never runs while they
     * replace items or message lines.
     */
    public synchronized void paint(Graphics g) {
        int itemIndex = 0;
        int itemCount = items.size();
        // Alternates between 0 and 1 on each tick; the current user's icon and name are offset by
        // it for a one-pixel jiggle.
        int toggle = frameCounter % 2;

        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();

        // Rows are clipped to the area left of the scroll bar, and the caller's clip is restored
        // afterwards so later drawing is unaffected.
        g.setClip(bounds.x, bounds.y, bounds.width - ScrollBar.barWidth, bounds.height);

        for (int i = 0; i < itemCount; i++) {
            MenuItem menuItem = (MenuItem) items.elementAt(i);

            // Only rows scrollIndex to scrollIndex + visibleRows - 1 are drawn, each placed
            // relative to scrollIndex.
            if (itemIndex >= scrollIndex && itemIndex - scrollIndex < visibleRows) {
                paintRow(menuItem, itemIndex == selectedIndex, itemIndex - scrollIndex, toggle, g);
            }

            itemIndex++;

            if (menuItem.type == 0 && menuItem.selected) {
                int childCount = menuItem.children.size();

                for (int j = 0; j < childCount; j++) {
                    MenuItem childItem = (MenuItem) menuItem.children.elementAt(j);

                    if (itemIndex >= scrollIndex && itemIndex - scrollIndex < visibleRows) {
                        paintRow(childItem, itemIndex == selectedIndex, itemIndex - scrollIndex, toggle, g);
                    }

                    itemIndex++;
                }
            }
        }

        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);

        // The message box is drawn after the clip is restored, so it can span the full width.
        if (messageDisplayTicks > 0 || 2 == pendingState) {
            paintMessage(g);
        }

        scrollBar.drawScrollBarAt(selectedIndex, countVisibleItems(), visibleRows, bounds.width - ScrollBar.barWidth, bounds.y,
                bounds.height, g);
    }

    /**
     * Type 1 rows are indented 16 pixels, type 2 rows are not indented, and anything else is drawn
     * as a group.
     */
    private void paintRow(MenuItem menuItem, boolean selected, int row, int toggle, Graphics g) {
        if (menuItem.type == 1) {
            paintSubRow(menuItem, selected, 16, row, toggle, g);
        } else if (menuItem.type == 2) {
            paintSubRow(menuItem, selected, 0, row, toggle, g);
        } else {
            paintGroupRow(menuItem, selected, row, toggle, g);
        }
    }

    private void paintGroupRow(MenuItem menuItem, boolean selected, int row, int toggle, Graphics g) {
        int y = bounds.y + topMargin + row * rowHeight;

        // Collapsed groups get a separator, a line plus a shadow line, along the row's bottom.
        if (menuItem.type == 0 && !menuItem.selected) {
            g.setColor(parentCanvas.settings.lineColor);
            g.drawLine(padding, y + rowHeight - 1, bounds.width - ScrollBar.barWidth - padding * 2, y + rowHeight - 1);
            g.setColor(parentCanvas.settings.lineShadowColor);
            g.drawLine(padding, y + rowHeight, bounds.width - ScrollBar.barWidth - padding * 2, y + rowHeight);
        }

        if (selected && GameController.active) {
            parentCanvas.drawFrame(padding, y, bounds.width - ScrollBar.barWidth - padding * 2, rowHeight, g);
        }

        if (selected && GameController.active) {
            g.setColor(parentCanvas.settings.selectedTextColor);
        } else {
            g.setColor(parentCanvas.settings.textColor);
        }

        long sessionId = parentCanvas.connectivity.getCurrentUserId();
        int[] bannerIds = parentCanvas.connectivity.getBannerIds(sessionId + "");
        int currentId = ((Integer) menuItem.data).intValue();

        // When the current user's first banner id equals this group's id, that user's icon follows
        // the title, offset by toggle.
        if (sessionId > 0L && bannerIds != null && bannerIds[0] == currentId) {
            g.drawString(menuItem.title, padding + 22, y + (rowHeight - fontHeight) / 2, 20);
            int width = GameController2.textFont.stringWidth(menuItem.title);
            parentCanvas.iconSheet.drawHead(g, padding + 22 + toggle + width + 5, y + (rowHeight - 16) / 2 + toggle,
                    parentCanvas.connectivity.getIconId(sessionId), 10);
        } else {
            g.drawString(menuItem.title, padding + 22, y + (rowHeight - fontHeight) / 2, 20);
        }

        if (rightLabels != null) {
            // Anchor 24 is TOP|RIGHT, so the label's right edge sits near the list's right edge.
            g.drawString(rightLabels[items.indexOf(menuItem)], bounds.width - 6 - padding - 4,
                    y + (rowHeight - fontHeight) / 2, 24);
        } else {
            g.drawString("(" + String.valueOf(menuItem.children.size()) + ")",
                    bounds.width - 6 - padding - 4, y + (rowHeight - fontHeight) / 2, 24);
        }

        if (menuItem.type == 0) {
            // The group icon reflects whether the group is expanded.
            parentCanvas.iconSheet.drawDefaultHead(menuItem.selected, padding + 2, y + (rowHeight - 16) / 2, g);
        }
    }

    /**
     * offset shifts the icon and the name to the right, and the current user's row also shifts
     * both by toggle each frame.
     */
    private void paintSubRow(MenuItem menuItem, boolean selected, int offset, int row, int toggle, Graphics g) {
        int y = bounds.y + topMargin + row * rowHeight;

        if (selected && GameController.active) {
            parentCanvas.drawFrame(padding, y, bounds.width - ScrollBar.barWidth - padding * 2, rowHeight, g);
        }

        long sessionId = parentCanvas.connectivity.getCurrentUserId();
        long userId = ((Long) menuItem.data).longValue();
        // The status code is passed to drawHead together with the friend's icon id.
        short statusCode = parentCanvas.connectivity.getStatusCode(userId);
        int highlight = sessionId == userId ? 1 : 0;

        parentCanvas.iconSheet.drawHead(g, padding + offset + (highlight != 0 ? toggle : 0),
                y + (rowHeight - 16) / 2 + (highlight != 0 ? toggle : 0),
                parentCanvas.connectivity.getIconId(userId), statusCode);

        if (selected && GameController.active) {
            g.setColor(parentCanvas.settings.selectedTextColor);
        } else {
            g.setColor(parentCanvas.settings.textColor);
        }

        g.drawString(parentCanvas.connectivity.getDisplayName(userId), padding + offset + 24 + (highlight != 0 ? toggle : 0),
                y + (rowHeight - fontHeight) / 2 + (highlight != 0 ? toggle : 0), 20);
    }

    public void setPollInterval(int ms) {
        pollInterval = ms;
    }

    /**
     * Clamps to -1..count-1, so an empty list gives -1. It scrolls only when the row falls outside
     * the window: to the top if everything fits, otherwise so the row is at the top but never past
     * the last full page. Example: with 30 rows and 14 visible, selecting 25 sets scrollIndex to
     * min(25, 16) = 16.
     */
    public void setSelectedIndex(int newIndex) {
        int totalItems = countVisibleItems();

        if (newIndex < -1) {
            newIndex = -1;
        }

        if (newIndex > totalItems - 1) {
            newIndex = totalItems - 1;
        }

        selectedIndex = newIndex;

        if (selectedIndex < scrollIndex || selectedIndex > scrollIndex + visibleRows - 1) {
            if (countVisibleItems() <= visibleRows) {
                scrollIndex = 0;
            } else {
                scrollIndex = Math.min(selectedIndex, totalItems - visibleRows);
            }
        }
    }

    /**
     * Finds the item's flat row, expanding its group first when it is a child, and selects it;
     * returns false when the item is neither a group nor in one. Example: with A expanded with 3
     * children and B collapsed, B's second child is at 1 + 3 + 1 + 1 = 6.
     */
    public boolean revealItem(MenuItem menuItem) {
        int currentIndex = 0;
        boolean found = false;
        int itemCount = items.size();

        for (int i = 0; i < itemCount; i++) {
            MenuItem groupItem = (MenuItem) items.elementAt(i);

            if (groupItem.equals(menuItem)) {
                found = true;
                break;
            }

            currentIndex++;

            if (groupItem.type == 0) {
                int childIndex = groupItem.children.indexOf(menuItem);

                if (childIndex != -1) {
                    groupItem.selected = true;
                    currentIndex += childIndex;
                    found = true;
                    break;
                }

                if (groupItem.selected) {
                    currentIndex += groupItem.children.size();
                }
            }
        }

        if (found) {
            setSelectedIndex(currentIndex);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any key dismisses a showing idle message and restarts the idle count. The keyChar branches
     * are tried first, and keyCode is consulted only when none of them match.
     */
    public void onKeyPressed(int keyCode, int keyChar) {
        if (2 == pendingState) {
            pendingState = 0;
        }

        idleTicks = 0;

        if (keyChar == 53) {
            cancelSelection();
        } else if (keyChar == 49) {
            // Moves up one page, clamped at 0, and setSelectedIndex then fixes the scroll.
            selectedIndex -= visibleRows;
            if (selectedIndex < 0) {
                selectedIndex = 0;
            }
            setSelectedIndex(selectedIndex);
        } else if (keyChar == 52) {
            // Moves down one page. Example: row 3 with 14 visible rows and 10 rows in total moves
            // to 17, which is clamped to 9.
            selectedIndex += visibleRows;
            int totalItems = countVisibleItems();
            if (selectedIndex > totalItems - 1) {
                selectedIndex = totalItems - 1;
            }
            setSelectedIndex(selectedIndex);
        } else if (keyChar == 50) {
            // Jumps to the current user's entry, found by Long user id in any group, expanding
            // that group if needed.
            long currentUserId = parentCanvas.connectivity.getCurrentUserId();
            MenuItem foundItem = findItemByKey(new Long(currentUserId));
            if (foundItem != null) {
                revealItem(foundItem);
            }
        } else if (keyChar == 51) {
            setSelectedIndex(0);
        } else if (keyChar == 54) {
            setSelectedIndex(countVisibleItems() - 1);
        } else if (keyChar == 48) {
            // On a group row this toggles its expansion. On a type 1 row it toggles the parent
            // group and selects the parent, since the child may vanish.
            MenuItem selectedItem = getItemAt(selectedIndex);
            if (selectedItem != null) {
                if (selectedItem.type == 0) {
                    selectedItem.selected = !selectedItem.selected;
                } else if (selectedItem.type == 1) {
                    selectedItem.parent.selected = !selectedItem.parent.selected;
                    revealItem(selectedItem.parent);
                }
                // Expansion changes the row count, so the layout and scroll position are
                // recomputed.
                updateRowLayout();
            }
        } else if (keyChar == 42) {
            // Flips between 0 and 1; rebuildMenu passes the mode to loadFriendIds, and then the
            // list returns to the top.
            groupingMode = groupingMode == 0 ? 1 : 0;
            rebuildMenu();
            resetScroll();
        } else {
            switch (keyCode) {
            case 1:
                // Moves one row and scrolls by one only when the selection leaves the window,
                // without calling setSelectedIndex.
                if (selectedIndex > 0) {
                    selectedIndex--;
                    if (selectedIndex < scrollIndex) {
                        scrollIndex--;
                    }
                }
                break;
            case 6:
                if (selectedIndex < countVisibleItems() - 1) {
                    selectedIndex++;
                    if (selectedIndex > scrollIndex + visibleRows - 1) {
                        scrollIndex++;
                    }
                }
                break;
            case 8:
                toggleItemAction();
                break;
            default:
                break;
            }
        }
    }

    /**
     * Groups toggle their expansion. Friend rows in the group built with id 3 open the "BuddyList"
     * screen through gameState, and friend rows in other groups open a chat through fileTransfer,
     * both with the friend's user id.
     */
    private void toggleItemAction() {
        MenuItem currentItem = getItemAt(selectedIndex);
        if (currentItem != null) {
            if (currentItem.type == 0) {
                currentItem.selected = !currentItem.selected;
            } else if (currentItem.type == 1 || currentItem.type == 2) {
                int groupId = ((Integer) currentItem.parent.data).intValue();
                long userId = ((Long) currentItem.data).longValue();

                if (groupId == 3) {
                    parentCanvas.gameState.open("BuddyList", userId);
                } else {
                    parentCanvas.fileTransfer.openChat(true, userId);
                }
            }
        }
    }

    public void start() {
        started = true;
    }

    /**
     * Counts frames for the toggle animation and runs down the message timers.
     */
    public void tick() {
        if (!started) {
            return;
        }

        frameCounter++;

        if (messageDisplayTicks > 0) {
            messageDisplayTicks--;
        }

        if (messageTimer > 0) {
            messageTimer--;
        }

        // Idle ticks count only while online. After 120 the notice is requested on every tick, but
        // showMessage ignores the request while one is already pending.
        if (parentCanvas.connectivity.isOnline()) {
            idleTicks++;
            if (idleTicks > 120) {
                if (autoCloseOnIdle) {
                    showMessage(GameController2.resources.idleMessage, false);
                } else if (autoCloseAlt) {
                    showMessage(GameController2.resources.idleAltMessage, false);
                }
            }
        }

        GameController.scene.refresh();
    }

    /**
     * Calls openChat with false and user id 0.
     */
    public void cancelSelection() {
        parentCanvas.fileTransfer.openChat(false, 0L);
    }

    /**
     * Draws a box along the bottom of bounds, sized to the wrapped lines. Example: 2 lines,
     * rowHeight 20 and bounds at y 0 with height 320 give bgY = 320 - 40 - 4 = 276 and height 44.
     * One line is centred with anchor 17 (HCENTER|TOP), and more lines are left-aligned.
     */
    private synchronized void paintMessage(Graphics g) {
        g.setFont(GameController2.labelFont);
        int lineCount = messageLines.size();
        int bgX = 0;
        int bgY = bounds.y + bounds.height - lineCount * rowHeight - 2 * messagePadding;
        int bgWidth = bounds.width;
        int bgHeight = lineCount * rowHeight + 2 * messagePadding;

        g.setColor(ColorPalette.listBackgroundColors[GameController2.colorIndex]);
        g.fillRect(bgX, bgY, bgWidth, bgHeight);

        g.setColor(ColorPalette.panelFillColors[GameController2.colorIndex]);

        for (int i = 0; i < lineCount; i++) {
            if (lineCount == 1) {
                // Wrapped lines are stored as char arrays and turned into Strings for drawing.
                g.drawString(new String((char[]) (char[]) messageLines.elementAt(i)), bounds.width / 2,
                        bgY + messagePadding + i * rowHeight, 17);
            } else {
                g.drawString(new String((char[]) (char[]) messageLines.elementAt(i)), bgX + messagePadding,
                        bgY + messagePadding + i * rowHeight, 20);
            }
        }
    }

    /**
     * Does nothing when offline or when a message is already pending. Otherwise it wraps the text
     * to the box width, and pendingState 2 keeps it on screen until a key press.
     */
    private synchronized void showMessage(String text, boolean flag) {
        if (!parentCanvas.connectivity.isOnline()) {
            return;
        }

        if (pendingState == 0) {
            if (flag) {
                messageTimer = 6;
            } else {
                messageTimer = -1;
            }

            messageLines = AppUtils.wrapText(text, GameController2.textFont, bounds.width - 2 * messagePadding, '\0', 0);
            pendingState = 2;
        }
    }

    /**
     * Replaces the wrapped lines even while an idle message is pending, and shows them for 6
     * ticks.
     */
    public synchronized void setMessage(String text) {
        pendingMessage = text;
        messageDisplayTicks = 6;
        messageLines = AppUtils.wrapText(pendingMessage, GameController2.textFont, bounds.width - 2 * messagePadding, '\0', 0);
    }

    /**
     * Returns 20 while not logged in, otherwise the value set by setPollInterval, which is 10 by
     * default.
     */
    public int getRefreshDelay() {
        if (!parentCanvas.connectivity.isLoggedIn()) {
            return 20;
        } else {
            return pollInterval;
        }
    }

    /**
     * Returns 0 for a group row and the user id for a friend row. It needs a valid selection: with
     * none, getItemAt gives null and this throws NullPointerException.
     */
    public long getSelectedKey() {
        MenuItem selectedItem = getItemAt(selectedIndex);
        return selectedItem.type == 0 ? 0L : ((Long) selectedItem.data).longValue();
    }

    /**
     * Returns -1 with no selection, 1 for an expanded group, 2 for a collapsed group and 0 for a
     * friend row.
     */
    public int getSelectedState() {
        MenuItem selectedItem = getItemAt(selectedIndex);
        int result = -1;

        if (selectedItem != null) {
            if (selectedItem.type == 0) {
                result = selectedItem.selected ? 1 : 2;
            } else {
                result = 0;
            }
        }

        return result;
    }

    /**
     * Returns to the first row and recomputes the layout for the current row count.
     */
    public void resetScroll() {
        scrollIndex = 0;
        selectedIndex = 0;
        updateRowLayout();
    }
}
