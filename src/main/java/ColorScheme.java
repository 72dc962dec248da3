/**
 * System colours as 0xRRGGBB values: the IM's frames (GameController2.drawFrame) and list rows.
 */
public class ColorScheme {

    // SysColors
    public int lineShadowColor = 0x103F69;
    public int textColor = 0x86B9E6;
    public int selectedTextColor = 0xFFFFFF;
    public int gradientEnd = 0x0A3362;
    public int lineColor = 0x275884;
    public int colorLightBlue = 0x6FDFFF;
    public int gradientStart = 0x2D90DA;
    public int borderColor = 0x3FC9ED;
}
