import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * class:KeypadCanvas
 */
class KeypadCanvas extends Canvas {

    /**
     * Soft key codes differ by device; these values must match the handset in use.
     */
    int keyCodeClear = -11;
    int keyCodeMenu = -8;
    int keyCodeBack = -6;
    int keyCodeOk = -7;

    protected void paint(Graphics g) {

    }

    /**
     * Determines if the key is numeric
     *
     * @param keyCode
     * @return true if the key is numeric, false otherwise.
     */
    public boolean isNumericKey(int keyCode) {
        // Accepts 0 to 9 plus # and *; min and max make the range work however the two are
        // compared.
        return (keyCode >= Math.min((int) '0', (int) '9') && keyCode <= Math.max((int) '0', (int) '9'))
                || keyCode == KEY_POUND || keyCode == KEY_STAR;
    }

    public boolean isMenuKey(int keyCode) {
        return (keyCode == keyCodeMenu);
    }

    public boolean isBackKey(int keyCode) {
        return (keyCode == keyCodeBack);
    }

    public boolean isOkKey(int keyCode) {
        return (keyCode == keyCodeOk);
    }

    public boolean isClearKey(int keyCode) {
        return (keyCode == keyCodeClear);
    }

    /** -8 is the "C" key that deletes on Nokia and Sony Ericsson handsets. */
    public boolean isDeleteKey(int keyCode) {
        return (keyCode == -8);
    }
    
    /** 
     * Get the device-specific game action for a given key. Numeric keys
     * and keys rejected by the device yield -1.
     * @param keyCode key identifier
     * @return game action corresponding to keyCode, or -1
     */
    public int getGameAction(int keyCode) {
        int result = -1;
        if(!isNumericKey(keyCode)) {
            try {
                result = super.getGameAction(keyCode);
            } catch(IllegalArgumentException e) {

            }
        }
        return result;
    }


}
