import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/**
 * class:MenuController
 */
public class MenuController implements CommandListener {

    /**
     * Labels and descriptions share indexes; both arrays must keep the same order and length.
     */
    private final String[] labels = {GameController.resources.firstTopic, GameController.resources.secondTopic,
        GameController.resources.thirdTopic};
    private final String[] descriptions = {GameController.resources.firstTopicText,
        GameController.resources.secondTopicText, GameController.resources.thirdTopicText};
    private GameController owner;
    private List menuList;
    private Displayable previous;
    private Command selectCommand = new Command(GameController.resources.selectLabel,
            Command.SCREEN, 1);
    private Command backCommand = new Command(GameController.resources.backLabel,
            Command.BACK, 1);
    /**
     * Uses the same back label as backCommand but is a separate object, so commandAction can tell
     * closing an info page from leaving the menu.
     */
    private Command closeCommand = new Command(GameController.resources.backLabel,
            Command.BACK, 1);

    public MenuController(GameController owner) {
        this.owner = owner;
        this.menuList = new List(GameController.resources.menuTitle, List.IMPLICIT,
                labels, null);
        this.menuList.addCommand(selectCommand);
        this.menuList.addCommand(backCommand);
        this.menuList.setCommandListener(this);
    }

    /**
     * Remembers the screen to return to when back is pressed.
     */
    public void showMenu(Displayable previous) {
        this.previous = previous;
        GameController.display.setCurrent(menuList);
    }

    /**
     * Builds a new form on each call; the title is added again as the first line of the body.
     */
    private void showInfo(String title, String info) {
        Form infoScreen = new Form(title);
        infoScreen.append(new StringBuffer().append(title).append(
                "\n").toString());
        infoScreen.append(info);
        infoScreen.addCommand(closeCommand);
        infoScreen.setCommandListener(this);
        GameController.display.setCurrent(infoScreen);
    }

    public void commandAction(Command cmd, Displayable displayable) {
        if (cmd == backCommand) {
            // Goes back to the screen passed to showMenu.
            GameController.display.setCurrent(previous);
        } else if (cmd == List.SELECT_COMMAND
                || cmd == selectCommand) {
            // The implicit list sends SELECT_COMMAND on selection, so both commands open the
            // chosen topic.
            int index = menuList.getSelectedIndex();
            showInfo(labels[index], descriptions[index]);
        } else if (cmd == closeCommand) {
            GameController.display.setCurrent(menuList);
        }
    }

}
