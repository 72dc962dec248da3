/**
 * System colours as 0xRRGGBB values.
 */
public class ColorScheme {

    // SysColors
    public int colorTitle = 0x103F69;
    public int colorLink = 0x86B9E6;
    public int colorWhite = 0xFFFFFF;
    public int colorNavy = 0x0A3362;
    public int colorSteelBlue = 0x275884;
    public int colorLightBlue = 0x6FDFFF;
    public int colorBlue = 0x2D90DA;
    public int colorSkyBlue = 0x3FC9ED;
}
