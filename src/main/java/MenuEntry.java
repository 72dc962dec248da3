public class MenuEntry {
    int scrollX;
    String title;
    int titleX;
    public boolean selected;
    int tabIndex;
    private final GameScreen2 owner;

    public MenuEntry(GameScreen2 aOwner, String aTitle, int aIndex) {
        owner = aOwner;
        title = aTitle;
        tabIndex = aIndex;
        scrollX = 0;
        // Vertically centres the title in popup panel 1: top + (height - fontHeight) / 2.
        titleX = GameScreen2.panelY[1] + (GameScreen2.panelH[1] - AppUtils2.menuFontMetrics[1] >> 1);
        selected = false;
    }
}
