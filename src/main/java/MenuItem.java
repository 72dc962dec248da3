/*
 * Builds menu entries that hold a title, icon, attached data and a selection flag, either as
 * top-level items with their own child list or as children linked back to a parent.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class MenuItem {
    public String title;
    public Image icon;
    public Object data;
    public int type;
    public Vector children;
    public MenuItem parent;
    public boolean selected;

    private MenuItem() {
        selected = false;
    }

    public static MenuItem create(String label, Image icon, Object data) {
        MenuItem item = new MenuItem();

        item.title = label != null ? label : "";
        item.icon = icon;
        item.data = data;
        item.type = 0;
        item.children = new Vector();
        return item;
    }

    /**
     * Sets type 1 and the parent link but leaves children null and does not add the item to
     * parent.children, so the caller must append it there.
     */
    public static MenuItem createChild(String label, Image icon, Object data,
                                       MenuItem parent) {
        MenuItem item = new MenuItem();

        item.title = label != null ? label : "";
        item.icon = icon;
        item.data = data;
        item.type = 1;
        item.parent = parent;
        return item;
    }
}
