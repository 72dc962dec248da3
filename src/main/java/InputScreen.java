/*
 * Runs a two-form LCDUI dialog that sends text through app.connectivity: a main form holds a
 * prompt, an image and a 16-character field, and a sub form is rebuilt for each prompt, waiting or
 * failure page. handleResponse takes a response type, a status and optional image bytes, and
 * either brings up the main form, returns to the previous screen or shows the failure page.
 * commandAction moves between pages and sends the entered text, reading page to decide what the
 * shared backCommand does. waiting is true from open until close.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class InputScreen implements CommandListener
{
    private Form mainForm;
    private Form subForm;
    private Command sendCommand;
    private Command backCommand;
    private Command nextCommand;
    private Command cancelCommand;
    private Command retryCommand;
    private Command confirmCommand;
    private TextField inputField;
    private int page;
    private boolean waiting;
    private Displayable returnScreen;
    private Image image;
    private GameController2 app;

    /**
     * Commands use Command types 1 (SCREEN) and 2 (BACK), and their labels come from the resources
     * without matching the field names; for example backCommand shows okLabel. The image item is
     * appended before any image exists, and setImage2 fills it later.
     */
    public InputScreen(GameController2 app)
    {

        this.page = 0;
        this.inputField = new TextField("", "", 16, 0);
        this.sendCommand = new Command(GameController2.resources.sendLabel, 1, 1);
        this.backCommand = new Command(GameController2.resources.okLabel, 1, 1);
        this.nextCommand = new Command(GameController2.resources.backLabel, 2, 1);
        this.cancelCommand = new Command(GameController2.resources.backLabel, 2, 1);
        this.retryCommand = new Command(GameController2.resources.cancelLabel, 2, 1);
        this.confirmCommand = new Command(GameController2.resources.backLabel, 2, 1);
        this.returnScreen = null;
        this.waiting = false;
        this.app = app;
        this.mainForm = new Form(GameController2.resources.inputTitle);
        this.mainForm.append(GameController2.resources.inputPrompt);
        ImageItem imageItem = new ImageItem("", this.image, 1, "");
        this.mainForm.append(imageItem);
        this.mainForm.append(this.inputField);
        this.mainForm.addCommand(this.sendCommand);
        this.mainForm.addCommand(this.nextCommand);
        this.mainForm.setCommandListener(this);
        this.subForm = new Form("");
        this.subForm.addCommand(this.backCommand);
        this.subForm.addCommand(this.cancelCommand);
        this.subForm.setCommandListener(this);
    }

    public boolean isWaiting()
    {
        return this.waiting;
    }

    public void setWaiting(boolean waiting)
    {
        this.waiting = waiting;
    }

    /**
     * Remembers the screen to come back to, marks the dialog as waiting and shows the main form as
     * page 0.
     */
    public void open(Displayable returnScreen)
    {
        this.returnScreen = returnScreen;
        this.waiting = true;
        this.page = 0;
        GameController2.display.setCurrent(this.mainForm);
    }

    /**
     * With returnToPrevious false and the connectivity not finished, the exchange is aborted and
     * the main menu shown; in every other case the remembered screen is restored. waiting is
     * cleared either way.
     */
    public void close(boolean returnToPrevious)
    {
        this.waiting = false;

        if (!returnToPrevious && !this.app.connectivity.isFinished())
        {
            this.app.connectivity.abort();
            GameController.scene.showMainMenu();
        }
        else
        {
            GameController2.display.setCurrent(this.returnScreen);
        }
    }

    /**
     * Page 0 reuses mainForm, and pages 1 to 4 each build a new subForm: 1 and 3 show the quit
     * prompt, 1 with backCommand and cancelCommand and 3 with backCommand and confirmCommand; 2
     * shows the waiting text with retryCommand; 4 shows the failure text with backCommand only.
     * page is set even for a number with no branch, and the display then stays as it is.
     */
    private void showPage(int newPage)
    {
        if (newPage == 0)
        {
            GameController2.display.setCurrent(this.mainForm);
        }
        else if (newPage == 1)
        {
            this.subForm = new Form("");
            this.subForm.append(GameController2.resources.quitPrompt);
            this.subForm.addCommand(this.backCommand);
            this.subForm.addCommand(this.cancelCommand);
            this.subForm.setCommandListener(this);
            GameController2.display.setCurrent(this.subForm);
        }
        else if (newPage == 4)
        {
            this.subForm = new Form("");
            this.subForm.append(GameController2.resources.failedText);
            this.subForm.addCommand(this.backCommand);
            this.subForm.setCommandListener(this);
            GameController2.display.setCurrent(this.subForm);
        }
        else if (newPage == 3)
        {
            this.subForm = new Form("");
            this.subForm.append(GameController2.resources.quitPrompt);
            this.subForm.addCommand(this.backCommand);
            this.subForm.addCommand(this.confirmCommand);
            this.subForm.setCommandListener(this);
            GameController2.display.setCurrent(this.subForm);
        }
        else if (newPage == 2)
        {
            this.subForm = new Form("");
            this.subForm.append(GameController2.resources.waitingText);
            this.subForm.addCommand(this.retryCommand);
            this.subForm.setCommandListener(this);
            GameController2.display.setCurrent(this.subForm);
        }

        this.page = newPage;
    }

    /**
     * Puts the image into the first ImageItem of the main form; a null image leaves the form
     * unchanged.
     */
    private void setImage2(Image img)
    {
        if(img != null)
        {
            image = img;
            for(int i = 0; i < mainForm.size(); i++)
            {
                Item item = mainForm.get(i);
                if(item instanceof ImageItem)
                {
                    ((ImageItem)item).setImage(image);
                    break;
                }
            }

        }
    }

    public void handleResponse(int type, int status, String message, byte[] imageData)
    {
        // Image bytes are handled before the page switch, so a new picture is in place when the
        // form appears; a decoding failure is printed and the page switch still runs.
        if (imageData != null && imageData.length > 0)
        {
            try
            {
                Image decoded = Image.createImage(imageData, 0, imageData.length);
                int width = decoded.getWidth();

                // Images wider than 128 pixels go to AppUtils.scaleImage with width 120 and height
                // height*128/width, so a 256 by 200 image asks for 120 by 100.
                if (width > 128)
                {
                    decoded = AppUtils.scaleImage(decoded, 120, decoded.getHeight() * 128 / width);
                }

                this.setImage2(decoded);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // Types 1 and 3 show the main form, opening the dialog over the current screen if it is
        // not already waiting; type 2 with status 0 returns to the previous screen, and any other
        // status shows the failure page. Other types only update the image.
        switch (type)
        {
            case 1:
            case 3:
                if (!this.waiting)
                {
                    this.open(GameController2.display.getCurrent());
                }

                this.showPage(0);
                break;

            case 2:
                if (status == 0)
                {
                    if (this.waiting)
                    {
                        this.close(true);
                    }
                }
                else
                {
                    this.showPage(4);
                }
                break;

            default:
                break;
        }
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (command == this.sendCommand)
        {
            String text = this.inputField.getString();

            // Non-empty text is sent, the field cleared and the waiting page 2 shown; empty text
            // raises an error alert that returns to the main form.
            if (text != null && text.length() > 0)
            {
                this.app.connectivity.send(text);
                this.inputField.setString("");
                this.showPage(2);
            }
            else
            {
                this.app.showAlert(GameController2.resources.errorTitle, GameController2.resources.emptyInputText, AlertType.ERROR, this.mainForm);
            }
        }
        else if (command == this.cancelCommand)
        {
            this.showPage(0);
        }
        else if (command == this.nextCommand)
        {
            this.showPage(1);
        }
        else if (command == this.backCommand)
        {
            // backCommand sits on pages 1, 3 and 4: on both quit prompts it leaves the dialog
            // through close(false), and on the failure page it shows the main form again without
            // changing page.
            if (this.page == 1)
            {
                this.close(false);
            }
            else if (this.page == 3)
            {
                this.close(false);
            }
            else if (this.page == 4)
            {
                GameController2.display.setCurrent(this.mainForm);
            }
        }
        else if (command == this.retryCommand)
        {
            // From the waiting page this opens the quit prompt of page 3, whose confirmCommand
            // goes back to waiting on page 2.
            this.showPage(3);
        }
        else if (command == this.confirmCommand)
        {
            this.showPage(2);
        }
    }
}
