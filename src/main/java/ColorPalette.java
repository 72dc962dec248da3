/**
 * Colour tables of packed RGB integers for Graphics.setColor, each with three entries, one per
 * colour scheme. Callers index them with GameController2.colorIndex, as the buddy list does for
 * its message box.
 */
public final class ColorPalette
{
    public static final int[] primaryScheme = {73530, 1905715, 2506334};
    public static final int[] primaryAltScheme = {933998, 4010837, 8234949};
    public static final int[] secondaryScheme = {3108257, 5523568, 12049912};
    public static final int[] panelBorderColors = {464934, 2761024, 6393261};
    /**
     * Text colour of the buddy list's message box.
     */
    public static final int[] panelFillColors = {16777215, 8746139, 8535};
    /**
     * Same values as panelBorderColors, but the two are separate array objects, so changing an
     * entry in one leaves the other unchanged.
     */
    public static final int[] toolbarBorderColors = {464934, 2761024, 6393261};
    /**
     * Same values as secondaryScheme.
     */
    public static final int[] toolbarFillColors = {3108257, 5523568, 12049912};
    /**
     * Same values as primaryAltScheme.
     */
    public static final int[] toolbarTextColors = {933998, 4010837, 8234949};
    /**
     * Same values as panelFillColors.
     */
    public static final int[] toolbarIconColors = {16777215, 8746139, 8535};
    public static final int[] dialogBackgroundColors = {1930685, 2102837, 16777215};
    public static final int[] dialogBorderColors = {558019, 5719410, 558019};
    public static final int[] dialogTextColors = {95665, 4469852, 95665};
    public static final int[] buttonFaceColors = {16777215, 12431311, 16777215};
    public static final int[] buttonBorderColors = {5145265, 5063272, 7122396};
    public static final int[] buttonTextColors = {142678, 9798339, 933998};
    public static final int[] highlightColors = {8535, 8746139, 8535};
    public static final int[] shadowColors = {12507373, 5193590, 12507373};
    public static final int[] labelColors = {16777215, 2102837, 16777215};
    public static final int[] headerColors = {10289209, 8468876, 10289209};
    public static final int[] footerColors = {1669680, 8221071, 1669680};
    public static final int[] alertColors = {13233663, 6251658, 8535};
    public static final int[] successColors = {210026, 70177, 15397884};
    public static final int[] warningColors = {5353468, 5391731, 11258599};
    /**
     * Background colour of the buddy list's message box.
     */
    public static final int[] listBackgroundColors = {1594243, 4799071, 12703979};
    public static final int[] listSelectedColors = {15332605, 11905481, 15332605};
    public static final int[] listTextColors = {16777215, 16777215, 16777215};
    public static final int[] inputBackgroundColors = {6324383, 6640256, 6324383};
    public static final int[] inputBorderColors = {8535, 8535, 8535};
    public static final int[] inputTextColors = {12303548, 12303548, 15000804};
    public static final int[] linkColors = {1562367, 11034326, 37887};
    public static final int[] statusColors = {2779029, 7101329, 9751539};
    public static final int[] iconColors = {20112, 6251658, 20112};
    /**
     * Same values as listSelectedColors, just as tooltipTextColors matches listTextColors.
     */
    public static final int[] tooltipBorderColors = {15332605, 11905481, 15332605};
    public static final int[] tooltipTextColors = {16777215, 16777215, 16777215};
    public static final int[] tooltipBackgroundColors = {1388356, 4799071, 12703979};
    public static final int[] chatBubbleColors = {8377069, 6251658, 8535};
    public static final int[] chatTextColors = {1919597, 5784714, 11586529};
    public static final int[] chatBorderColors = {826841, 5719410, 826841};
    public static final int[] chatHighlightColors = {5097200, 6640256, 5097200};
}
