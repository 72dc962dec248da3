/*
 * Drives the screens for looking up, browsing and changing remote records. The search form either
 * sends a typed key to startSearch, which asks the connectivity layer and shows an alert or a
 * cancellable waiting form, or sends the three selected filter indexes through submitFilter.
 * Replies come back through handleResult, showResult and loadRecords. loadRecords flattens each
 * record into six consecutive Vector entries, which showRecord and the prev/next commands page
 * through. currentName (set by startSearch) and currentKey (set by showResult) carry the record
 * being worked on into the later command branches of commandAction.
 */
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class RecordListScreen implements CommandListener, ItemStateListener {
    public GameController2 midlet = null;
    /**
     * Stride of the flat records Vector; loadRecords appends exactly six entries per record, so
     * this must change together with that loop.
     */
    public static short itemsPerRecord = 6;    // 每个记录包含的字段数
    /**
     * Index 2 within a record selects the entry loaded from keys[i], the value the open command
     * passes to startSearch.
     */
    public static short nameOffset = 2; // 名字字段在记录中的偏移位置

    protected Command infoCommand = null;
    protected Command editCommand = null;
    protected Command deleteCommand = null;
    protected Command addCommand = null;
    protected Command closeCommand = null;
    protected Command backCommand = null;
    protected Command okCommand = null;
    protected Command homeCommand = null;
    protected Command openCommand = null;
    protected Command prevCommand = null;
    protected Command nextCommand = null;
    protected Command searchCommand = null;
    protected Command exitCommand = null;
    protected Command returnCommand = null;
    protected Command editSaveCommand = null;

    /**
     * Per record, in order: Integer icon index, decoded name, key, gender text, level text, note
     * text.
     */
    private Vector records = new Vector();
    int currentIndex;       // 当前显示的记录索引
    /**
     * Taken from the count string in loadRecords; prev/next wrap against this value rather than
     * records.size().
     */
    int recordCount;        // 可浏览的记录数

    private Form recordForm = null;
    private Form resultForm = null;
    private ChoiceGroup levelChoice = null;

    private ChoiceGroup ageChoice = null;
    /**
     * Only the selected index is sent by submitFilter, so the server receives 0 to 4.
     */
    private String[] ageRanges = { "< 16", "16 - 22", "22 - 30", "30 - 40", "> 40" };

    private ChoiceGroup genderChoice = null;
    String ageValue = null;
    String genderValue = null;
    String levelValue = null;

    private Displayable parentScreen = null;
    private ChoiceGroup searchModeChoice = null;
    private Form searchForm = null;
    private TextField searchField = null;

    /**
     * Set by startSearch and set to null on cancel; handleResult types 1 and 2 show nothing unless
     * the reply key equals it, so replies after a cancel are dropped.
     */
    private String currentName = null;
    /**
     * Set by showResult types 1 and 2; the info, edit, delete and add commands act on this key.
     */
    private String currentKey = null;
    private TextBox nameBox;
    private Command editNameCommand;
    private Command addSaveCommand;
    private Command cancelCommand;
    public static Command getInfoCommand;
    /**
     * Captured in handleResult type 1 just before the confirmation form replaces the screen; the
     * info dialog returns here.
     */
    private Displayable previousScreen = null;

    /**
     * Items and most commands are built once, because commandAction matches commands by reference
     * and needs the same instances that were added to the screens.
     */
    public RecordListScreen(GameController2 midlet) {
        this.midlet = midlet;
        levelChoice = new ChoiceGroup(GameController2.resources.levelLabel, Choice.POPUP, GameController2.resources.levelOptions, null);
        ageChoice = new ChoiceGroup(GameController2.resources.ageLabel, Choice.POPUP, ageRanges, null);
        genderChoice = new ChoiceGroup(GameController2.resources.genderLabel, Choice.POPUP, new String[] { GameController2.resources.genderFemale, GameController2.resources.genderMale }, null);
        // Numeric input of up to 10 characters; in search mode 0 its text becomes the lookup name.
        searchField = new TextField(GameController2.resources.keyLabel, "", 10, TextField.NUMERIC);
        searchModeChoice = new ChoiceGroup(GameController2.resources.searchModeTitle, Choice.EXCLUSIVE, new String[] {
                GameController2.resources.searchByiCCID, GameController2.resources.searchByKey }, null);
        // The initial items match showNameLayout, since the exclusive choice starts with index 0
        // selected.
        searchForm = new Form(GameController2.resources.searchModeTitle);

        openCommand = new Command(GameController2.resources.confirmTitle, Command.ITEM, 2);
        prevCommand = new Command(GameController2.resources.prevLabel, Command.ITEM, 2);
        nextCommand = new Command(GameController2.resources.nextLabel, Command.ITEM, 1);
        returnCommand = new Command(GameController2.resources.closeLabel, Command.BACK, 3);
        cancelCommand = new Command(GameController2.resources.cancelLabel, Command.BACK, 2);
        searchCommand = new Command("查找", Command.BACK, 1);
        exitCommand = new Command(GameController2.resources.closeLabel, Command.BACK, 3);

        searchForm.append(searchModeChoice);
        searchForm.append(searchField);
        searchForm.addCommand(searchCommand);
        searchForm.addCommand(exitCommand);
        searchForm.setItemStateListener(this);
        searchForm.setCommandListener(this);

        infoCommand = new Command(GameController2.resources.infoLabel, Command.ITEM, 2);
        editCommand = new Command(GameController2.resources.editLabel, Command.ITEM, 2);
        deleteCommand = new Command(GameController2.resources.deleteLabel, Command.ITEM, 1);
        addCommand = new Command(GameController2.resources.addLabel, Command.ITEM, 1);
        closeCommand = new Command(GameController2.resources.closeLabel, Command.BACK, 3);
        backCommand = new Command(GameController2.resources.cancelLabel, Command.BACK, 3);
        okCommand = new Command(GameController2.resources.closeLabel, Command.BACK, 3);

        // A single result form is reused; commands are added per result and stripped again by the
        // close command.
        resultForm = new Form(GameController2.resources.resultTitle);
        resultForm.addCommand(closeCommand);
    }

    /**
     * 显示结果，并按类型提供附加命令。
     */
    public void showResult(int type, String key, String value) {
        // deleteAll removes items only, so commands added by an earlier result stay until close;
        // adding a command that is already present has no effect in MIDP.
        resultForm.deleteAll();
        resultForm.setCommandListener(this);
        switch (type) {
            // Type 1 shows the key with a note suffix and offers only info and edit; type 2 also
            // shows the value and adds delete and add.
            case 1:
                this.currentKey = key;
                resultForm.append(key + GameController2.resources.noteSuffix);
                resultForm.addCommand(infoCommand);
                resultForm.addCommand(editCommand);
                GameController2.display.setCurrent(resultForm);
                break;
            case 2:
                this.currentKey = key;
                resultForm.append(key + GameController2.resources.fieldSeparator + value);
                resultForm.addCommand(deleteCommand);
                resultForm.addCommand(addCommand);
                resultForm.addCommand(infoCommand);
                resultForm.addCommand(editCommand);
                GameController2.display.setCurrent(resultForm);
                break;
            // Types 3, 4 and 6 are plain messages whose single okCommand goes back a scene; any
            // other type changes nothing visible.
            case 3:
                midlet.showForm(GameController2.resources.resultTitle, key + GameController2.resources.deletePrompt, this, okCommand, null);
                break;
            case 4:
                midlet.showForm(GameController2.resources.resultTitle, key + GameController2.resources.modifyPrompt + "\n" + value, this, okCommand, null);
                break;
            case 6:
                midlet.showForm(GameController2.resources.resultTitle, value, this, okCommand, null);
                break;
        }
    }

    public void showSearchForm() {
        GameController2.display.setCurrent(searchForm);
    }

    /**
     * 显示指定索引的记录
     */
    private void showRecord(int index) {
        // The index is stored before the range check; an out-of-range index, including any index
        // on an empty set, returns without building a new form.
        this.currentIndex = index;
        if (index < 0 || index >= records.size())
            return;
        // Example: index 2 gives base 12, icon at element 12 and text entries at 13 to 17.
        int base = index * itemsPerRecord;
        recordForm = new Form(GameController2.resources.recordTitle);
        recordForm.addCommand(openCommand);
        recordForm.addCommand(prevCommand);
        recordForm.addCommand(nextCommand);
        recordForm.addCommand(returnCommand);
        recordForm.setCommandListener(this);

        // 显示图标
        int iconIndex = ((Integer) records.elementAt(base)).intValue();
        Image icon = Image.createImage(midlet.iconSheet.getHeadFrame(iconIndex, 10));
        ImageItem iconItem = new ImageItem(null, icon, ImageItem.LAYOUT_LEFT | ImageItem.LAYOUT_NEWLINE_AFTER, null);
        recordForm.append(iconItem);

        // 显示其他数据项
        StringBuffer data = new StringBuffer();
        // Starting at 1 skips the icon entry; the five text entries each become one line.
        for (int i = 1; i < itemsPerRecord; i++) {
            data.append((String) records.elementAt(base + i) + "\n");
        }
        recordForm.append(data.toString());
    }

    /**
     * 加载一个记录集。
     */
    public void loadRecords(String count, String[] keys, String[] icons, String[] levels,
                            String[] gender, String[] names, String[] notes) {
        // A non-numeric count throws NumberFormatException, and every array must hold at least
        // count entries or elementAt-style indexing fails.
        int recordCount = Integer.parseInt(count);
        this.recordCount = recordCount;
        // Old records are cleared before appending so the stride arithmetic starts at zero.
        records.removeAllElements();
        for (int i = 0; i < recordCount; i++) {
            Object iconObject = null;
            int iconIndex = 0;
            try {
                // A missing or non-numeric icon value falls back to icon 0 instead of aborting the
                // load.
                iconIndex = Integer.valueOf(icons[i]).intValue();
            } catch (NumberFormatException ex) {
                iconIndex = 0;
            }
            iconObject = new Integer(iconIndex);
            records.addElement(iconObject);
            records.addElement(AppUtils.urlDecode(names[i]));
            records.addElement(keys[i]);
            // Only "0" maps to the male text; every other value maps to the female text.
            if (gender[i].equals("0")){
                records.addElement(GameController2.resources.maleText);
            }else {
                records.addElement(GameController2.resources.femaleText);
            }

            records.addElement(GameController2.resources.levelPrefix + levels[i]);
            records.addElement(GameController2.resources.commentPrefix + AppUtils.urlDecode(notes[i]));
        }
        // The first record is always shown after a load, so paging restarts at index 0.
        showRecord(0);
        GameController2.display.setCurrent(recordForm);
    }

    /**
     * 处理查询结果；类型 1 和 2 仅在 key 与当前查询相符时显示。
     *
     * @param type 结果类型
     * @param key  查询的内容
     */
    public void handleResult(int type, String key) {
        // Type 0 is a prompt whose exit command goes back; types 1 and 2 apply only to the current
        // query; any other type shows the error alert over parentScreen.
        switch (type) {
            case 0:
                this.midlet.showForm(GameController2.resources.confirmTitle, GameController2.resources.promptText, this, exitCommand, null);
                break;
            case 1:
                if (key.equals(currentName)) {
                    // Both commands are recreated on each matching reply, and commandAction
                    // compares against the newest instances held in these fields.
                    editNameCommand = new Command(GameController2.resources.editNameLabel, Command.ITEM, 1);
                    getInfoCommand = new Command(GameController2.resources.infoLabel, Command.ITEM, 2);
                    // Must be read before showForm changes the current screen, otherwise the info
                    // dialog would return to the confirmation form.
                    previousScreen = GameController2.display.getCurrent();
                    this.midlet.showForm(GameController2.resources.confirmTitle, key + GameController2.resources.removeConfirmText, this, editNameCommand, cancelCommand);
                }
                break;
            case 2:
                if (key.equals(currentName)) {
                    this.midlet.showAlert(GameController2.resources.alertTitle, key + GameController2.resources.confirmSuffix,
                            AlertType.INFO, parentScreen);
                }
                break;
            default:
                this.midlet.showAlert(GameController2.resources.alertTitle, GameController2.resources.errorText,
                        AlertType.ERROR, parentScreen);
                break;
        }
    }

    /**
     * 处理通知；类型 0 时记录一条消息。
     */
    public void handleNotice(int type, String text) {
        // The text argument is not used; type 0 logs a fixed notice and other types do nothing.
        if (type == 0) {
            midlet.messageLog.setMessage(GameController2.resources.noticeText);
        }
    }

    /**
     * Each branch matches one command by reference, so a command built elsewhere with the same
     * label does not trigger it.
     */
    public synchronized void commandAction(Command cmd, Displayable displayable) {
        if (cmd == openCommand) {
            // Example: currentIndex 1 reads element 6 * 1 + 2 = 8, that record's key; recordForm
            // becomes the screen alerts return to.
            startSearch(recordForm, (String) records.elementAt(itemsPerRecord * currentIndex + nameOffset));
        } else if (cmd == prevCommand) {
            // Wraps around: with recordCount 3, going back from 0 lands on 2, and next from 2
            // returns to 0.
            currentIndex--;
            if (currentIndex < 0)
                currentIndex = recordCount - 1;
            showRecord(currentIndex);
            GameController2.display.setCurrent(recordForm);
        } else if (cmd == nextCommand) {
            currentIndex++;
            if (currentIndex >= recordCount)
                currentIndex = 0;
            showRecord(currentIndex);
            GameController2.display.setCurrent(recordForm);
        } else if (cmd == returnCommand) {
            GameController.scene.goBack();
        } else if (cmd == exitCommand) {
            GameController.scene.goBack();
        } else if (cmd == searchCommand) {
            // Mode 0 searches by the typed key; mode 1 sends the filter choices.
            if (searchModeChoice.getSelectedIndex() == 0)
                startSearch(searchForm, searchField.getString());
            if (searchModeChoice.getSelectedIndex() == 1)
                submitFilter();
        } else if (cmd == cancelCommand) {
            // 取消请求并返回上一屏幕
            currentName = null;
            midlet.connectivity.cancelRecord();
            GameController2.display.setCurrent(parentScreen);
        } else if (cmd == editNameCommand) {
            // The edit and add branches share nameBox; the attached save command decides whether
            // mode "2" or mode "1" is sent.
            nameBox = new TextBox(GameController2.resources.nameTitle, "", 19, TextField.ANY);
            editSaveCommand = new Command(GameController2.resources.saveLabel, Command.OK, 1);
            nameBox.addCommand(editSaveCommand);
            nameBox.addCommand(cancelCommand);
            nameBox.setCommandListener(this);
            GameController2.display.setCurrent(nameBox);
        } else if (cmd == getInfoCommand) {
            System.out.println("cmdGetInforNew");
            midlet.dialogs.showMessage(currentName, previousScreen);
        } else if (cmd == editCommand) {
            // Removing edit first keeps the same result from being edited twice; the command set
            // is then applied for currentKey.
            resultForm.removeCommand(editCommand);
            midlet.commands.applyTo(resultForm, currentKey);
        } else if (cmd == infoCommand) {
            midlet.dialogs.showMessage(currentKey, resultForm);
        } else if (cmd == deleteCommand) {
            // Delete and add are removed before the mode "0" update, which carries an empty name,
            // so neither can be sent again for this result.
            resultForm.removeCommand(deleteCommand);
            resultForm.removeCommand(addCommand);
            midlet.connectivity.updateRecord(currentKey, "0", "");
        } else if (cmd == addCommand) {
            nameBox = new TextBox(GameController2.resources.nameTitle, "", 19, TextField.ANY);
            addSaveCommand = new Command(GameController2.resources.saveLabel, Command.OK, 1);
            nameBox.addCommand(addSaveCommand);
            nameBox.addCommand(backCommand);
            nameBox.setCommandListener(this);
            GameController2.display.setCurrent(nameBox);
        } else if (cmd == closeCommand) {
            // The scene is left first, then the form is stripped so the next showResult starts
            // with no items and no per-result commands.
            GameController.scene.goBack();

            resultForm.deleteAll();
            resultForm.removeCommand(editCommand);
            resultForm.removeCommand(deleteCommand);
            resultForm.removeCommand(infoCommand);
            resultForm.removeCommand(addCommand);
        } else if (cmd == backCommand) {
            GameController2.display.setCurrent(resultForm);
        } else if (cmd == okCommand) {
            GameController.scene.goBack();
        } else if (cmd == addSaveCommand) {
            // Example: a typed name with spaces is encoded before sending, and the same name comes
            // back decoded in loadRecords.
            String name = nameBox.getString();
            // Mode "1" adds a name to currentKey. The name is URL-encoded for the protocol, just as
            // names are decoded in loadRecords.
            midlet.connectivity.updateRecord(currentKey, "1", AppUtils.urlEncode(name));
            resultForm.removeCommand(deleteCommand);
            resultForm.removeCommand(addCommand);
            GameController2.display.setCurrent(resultForm);
        } else if (cmd == editSaveCommand) {
            String name = nameBox.getString();
            // Mode "2" targets currentName, the searched key, not currentKey, and returns to the
            // screen the search started from.
            midlet.connectivity.updateRecord(currentName, "2", AppUtils.urlEncode(name));
            GameController2.display.setCurrent(parentScreen);
        }
    }

    public void itemStateChanged(Item item) {
        // Switching the exclusive choice rebuilds the form so that only the inputs for the
        // selected mode are shown.
        if (item == searchModeChoice) {
            if (searchModeChoice.getSelectedIndex() == 0)
                showNameLayout();
            if (searchModeChoice.getSelectedIndex() == 1)
                showFilterLayout();
        }
    }

    private void showNameLayout() {
        searchForm.deleteAll();
        searchForm.append(searchModeChoice);
        searchForm.append(searchField);
        refreshSearchCommands();
    }

    private void showFilterLayout() {
        searchForm.deleteAll();
        searchForm.append(searchModeChoice);
        searchForm.append(levelChoice);
        searchForm.append(ageChoice);
        searchForm.append(genderChoice);
        refreshSearchCommands();
    }

    /**
     * Commands are removed and added again after each layout change, and both listeners are set
     * again on the rebuilt form.
     */
    private void refreshSearchCommands() {
        searchForm.removeCommand(searchCommand);
        searchForm.removeCommand(exitCommand);
        searchForm.addCommand(searchCommand);
        searchForm.addCommand(exitCommand);
        searchForm.setItemStateListener(this);
        searchForm.setCommandListener(this);
    }

    /**
     * checkRecord returns -1 to -5 for conditions that each get an alert over parentScreen; any
     * other value means the request is pending and a waiting form with a cancel command is shown.
     */
    public void startSearch(Displayable parent, String name) {
        // 记录当前查询，并按检查结果提示
        currentName = name;
        parentScreen = parent;
        int key = midlet.connectivity.checkRecord(currentName);
        if (key == -3)
            midlet.showAlert(GameController2.resources.alertTitle, currentName + GameController2.resources.notFoundText,
                    AlertType.INFO, parentScreen);
        else if (key == -4)
            midlet.showAlert(GameController2.resources.alertTitle, GameController2.resources.busyText,
                    AlertType.ERROR, parentScreen);
        else if (key == -5)
            midlet.showAlert(GameController2.resources.alertTitle, GameController2.resources.invalidKeyText,
                    AlertType.ERROR, parentScreen);
        else if (key == -2)
            midlet.showAlert(GameController2.resources.alertTitle, GameController2.resources.unavailableText,
                    AlertType.INFO, parentScreen);
        else if (key == -1)
            midlet.showAlert(GameController2.resources.alertTitle, GameController2.resources.serverErrorText,
                    AlertType.INFO, parentScreen);
        else {
            // 等待结果，可取消
            midlet.showForm(GameController2.resources.confirmTitle, GameController2.resources.searchPrompt,
                    this, cancelCommand, null);
        }
    }

    // 提交请求
    private void submitFilter() {
        // The level index is shifted by two modulo 34: index 0 sends "2", index 31 sends "33",
        // index 32 wraps to "0".
        levelValue = Long.toString((levelChoice.getSelectedIndex() + 2) % 34);
        ageValue = Long.toString(ageChoice.getSelectedIndex());
        genderValue = Long.toString(genderChoice.getSelectedIndex());
        // The search form is left before the request is sent, and the saved notice is logged right
        // after.
        GameController.scene.goBack();
        midlet.connectivity.searchRecords(ageValue, genderValue, levelValue);
        midlet.messageLog.setMessage(GameController2.resources.savedText);
    }

}
