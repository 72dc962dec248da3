/**
 * Builds the text for a numbered command and hands the number and text to
 * AppContext.commands.dispatch. Commands 1 to 7, 40 to 43, 60 and 61 become prefix, separator and
 * the number, and 20 uses altPrefix in place of prefix. 50 is noticePrefix alone. Any other number
 * matches no case and is dispatched with an empty string. Example: 42 gives prefix, separator and
 * then "42".
 */
public class MessageSender {
    public static void send(int command) {
        StringBuffer b = new StringBuffer();
        switch (command) {
            case 42: 
            case 43: 
            case 60: 
            case 61: 
            case 41: {
                b.append(AppContext.messageCodes.prefix).append(AppContext.messageCodes.separator).append(command);
                break;
            }
            case 40: {
                b.append(AppContext.messageCodes.prefix).append(AppContext.messageCodes.separator).append(command);
                break;
            }
            case 50: {
                b.append(AppContext.messageCodes.noticePrefix);
                break;
            }
            case 20: {
                b.append(AppContext.messageCodes.altPrefix).append(AppContext.messageCodes.separator).append(command);
                break;
            }
            case 1: {
                b.append(AppContext.messageCodes.prefix).append(AppContext.messageCodes.separator).append(command);
                break;
            }
            case 2: {
                b.append(AppContext.messageCodes.prefix).append(AppContext.messageCodes.separator).append(command);
                break;
            }
            case 3: {
                b.append(AppContext.messageCodes.prefix).append(AppContext.messageCodes.separator).append(command);
                break;
            }
            case 4: {
                b.append(AppContext.messageCodes.prefix).append(AppContext.messageCodes.separator).append(command);
                break;
            }
            case 5: {
                b.append(AppContext.messageCodes.prefix).append(AppContext.messageCodes.separator).append(command);
                break;
            }
            case 6: {
                b.append(AppContext.messageCodes.prefix).append(AppContext.messageCodes.separator).append(command);
                break;
            }
            case 7: {
                b.append(AppContext.messageCodes.prefix).append(AppContext.messageCodes.separator).append(command);
            }
        }
        // Dispatch runs for every command number, once the text is built.
        AppContext.commands.dispatch(command, b.toString());
    }
}
