/*
 * Shows an implicit List of three topics and, on selection, a Form with the chosen topic's title
 * and text, all taken from GameController2.resources. showMenu must be called first, since it
 * records the screen that the list's back command returns to. Labels and descriptions are parallel
 * arrays, both read with the list's selected index.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * class:MenuController
 */
public class MenuController implements CommandListener {

    private final String[] labels = {GameController2.resources.firstTopic, GameController2.resources.secondTopic,
        GameController2.resources.thirdTopic};
    private final String[] descriptions = {GameController2.resources.firstTopicText,
        GameController2.resources.secondTopicText, GameController2.resources.thirdTopicText};
    private GameController owner;
    private List menuList;
    private Displayable previous;
    private Command selectCommand = new Command(GameController2.resources.selectLabel,
            Command.SCREEN, 1);
    /**
     * Back on the list and close on an info form share a label and type but are separate objects,
     * so commandAction tells them apart by identity.
     */
    private Command backCommand = new Command(GameController2.resources.backLabel,
            Command.BACK, 1);
    private Command closeCommand = new Command(GameController2.resources.backLabel,
            Command.BACK, 1);

    public MenuController(GameController owner) {
        this.owner = owner;
        this.menuList = new List(GameController2.resources.menuTitle, List.IMPLICIT,
                labels, null);
        this.menuList.addCommand(selectCommand);
        this.menuList.addCommand(backCommand);
        this.menuList.setCommandListener(this);
    }

    public void showMenu(Displayable previous) {
        this.previous = previous;
        GameController2.display.setCurrent(menuList);
    }

    private void showInfo(String title, String info) {
        Form infoScreen = new Form(title);
        infoScreen.append(new StringBuffer().append(title).append(
                "\n").toString());
        infoScreen.append(info);
        infoScreen.addCommand(closeCommand);
        infoScreen.setCommandListener(this);
        GameController2.display.setCurrent(infoScreen);
    }

    public void commandAction(Command cmd, Displayable displayable) {
        if (cmd == backCommand) {
            GameController2.display.setCurrent(previous);
        } else if (cmd == List.SELECT_COMMAND
                || cmd == selectCommand) {
            // SELECT_COMMAND arrives when an item of the IMPLICIT list is chosen directly;
            // selectCommand arrives when the menu command is used.
            int index = menuList.getSelectedIndex();
            showInfo(labels[index], descriptions[index]);
        } else if (cmd == closeCommand) {
            // Close returns to the menu list, not to the saved previous screen.
            GameController2.display.setCurrent(menuList);
        }
    }

}
