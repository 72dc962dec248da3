import java.util.Calendar;
import java.util.TimeZone;

/**
 * Static helpers for URL hosts, cookie dates and header tokens. parseToken and parseElement share
 * one static remainder, so each call overwrites what the previous call left, and calls from
 * different threads interfere.
 */
public class HeaderParser {

    static String[] monthNames = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    private static String remainder;

    /**
     * Fills in the month name table.
     */
    public HeaderParser() {
        monthNames[0] = "Jan";
        monthNames[1] = "Feb";
        monthNames[2] = "Mar";
        monthNames[3] = "Apr";
        monthNames[4] = "May";
        monthNames[5] = "Jun";
        monthNames[6] = "Jul";
        monthNames[7] = "Aug";
        monthNames[8] = "Sep";
        monthNames[9] = "Oct";
        monthNames[10] = "Nov";
        monthNames[11] = "Dec";
    }

    /**
     * Extracts host portion of the url.
     *
     * @param url  Url string
     * @return String - the host
     */
    public static String extractHost(String url) {
        if (url != null && url.length() > 0) {
            int start = url.indexOf("//");
            if (start < 0) {
                if (url.charAt(0) == '.')
                    start = 1;
                else
                    start = 0;
            } else
                start += "//".length();

            // The host ends at the earliest of the first '/', '?' or ':' after start, or at the
            // end of the string if none of them occurs.
            int end = url.indexOf('/', start);
            if (end < 0)
                end = url.length();

            int next = url.indexOf('?', start);
            if (next < 0)
                next = url.length();
            if (next < end)
                end = next;

            next = url.indexOf(':', start);
            if (next < 0)
                next = url.length();
            if (next < end)
                end = next;

            return url.substring(start, end);
        }
        return null;
    }

    /**
     * Returns the index of input month string in monthNames array.
     *
     * @param   month month string
     * @return  int month index
     */
    public static int monthIndex(String month) {
        for (int i = 0; i < monthNames.length; i++)
            if (Utils.equalsIgnoreCase(month, monthNames[i]))
                return i;
        // An unmatched name returns 0, the same as "Jan", so an unknown month is read as January.
        return 0;
    }

    /**
     * Parses cookie expiration date string.
     * Supports the following patterns:  EEE, DD MMM YYYYY HH:MM:SS, DD-MMM-YYYY HH:MM:SS GMT,
     * Day Mon DD HH:MM:SS YYYY or YYYY.MM.DDTHH:MM:SS
     *
     *  @param dateStr  Date string
     *  @return  long integer - the number of milliseconds since January 1, 1970
     */
    public static long parseDate(String dateStr) {
        if (dateStr != null && dateStr.length() > 0) {
            dateStr = dateStr.trim();
            int day = 0;
            int month = 0;
            int year = 0;
            int hour = 0;
            int minute = 0;
            int second = 0;
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            int index = 0;
            int index2 = 0;
            // EE, DD MMM YYYY HH:MM:SS or DD-MMM-YY HH:MM:SS GMT
            int comma = dateStr.indexOf(',', index);
            if (comma >= 0) {
                index = comma + 1;
                // At least 18 characters must follow the comma, as in " 01 Jan 2000 00:00:00".
                // Shorter input returns 0 before any field is read.
                if (dateStr.length() - index < 18)
                    // Expecting at least a space + 18 characters
                    return 0;
                char delim = ' ';
                // Any '-' after the comma switches the day and month delimiter, as in "Sat,
                // 01-Jan-2000 00:00:00 GMT". The year still ends at a space.
                if (dateStr.indexOf('-', index) > 0)
                    delim = '-';
                int index1 = dateStr.indexOf(delim, index + 1);
                if (index1 > 0)
                    try {
                        day = Integer.parseInt(dateStr.substring(index,
                                index1).trim());
                        index2 = index1 + 1;
                        index1 = dateStr.indexOf(delim, index2);
                        month = monthIndex(dateStr.substring(index2, index1)
                                .trim());
                        index2 = index1 + 1;
                        index1 = dateStr.indexOf(' ', index2);
                        year = Integer.parseInt(dateStr.substring(index2,
                                index1).trim());
                        index2 = index1 + 1;
                        index1 = dateStr.indexOf(':', index2);
                        hour = Integer.parseInt(dateStr.substring(index2,
                                index1).trim());
                        index2 = index1 + 1;
                        index1 = dateStr.indexOf(':', index2);
                        minute = Integer.parseInt(dateStr
                                .substring(index2, index1).trim());
                        index2 = index1 + 1;
                        // Seconds are exactly the two characters after the second colon. A string
                        // that ends earlier throws StringIndexOutOfBoundsException, which this
                        // catch does not handle.
                        second = Integer.parseInt(dateStr.substring(index2,
                                index2 + 2).trim());
                    } catch (NumberFormatException e) {
                        // Fields parsed before the failing one keep their values and later ones
                        // stay 0. A year that was never read stays 0 and fails the range check
                        // below.
                        e.printStackTrace();
                    }
            }
            // Day Mon DD HH:MM:SS YYYY or YYYY.MM.DDTHH:MM:SS
            else {
                char chr = dateStr.charAt(0);
                if (chr >= '0' && chr <= '9') {
                    // YYYY.MM.DDTHH...
                    int yet = dateStr.indexOf('T');
                    if (yet <= 0)
                        return Long.parseLong(dateStr);
                    if (dateStr.length() < 21)
                        return 0;

                    index = 0;
                    index2 = dateStr.indexOf('.', index);
                    year = Integer.parseInt(dateStr.substring(index, index2)
                            .trim());
                    index = index2 + 1;
                    index2 = dateStr.indexOf('.', index);
                    // Calendar counts months from 0, so one is subtracted from the month number.
                    month = Integer.parseInt(dateStr.substring(index, index2)
                            .trim()) - 1;
                    index = index2 + 1;
                    index2 = dateStr.indexOf('T', index);
                    day = Integer.parseInt(dateStr.substring(index, index2)
                            .trim());
                    index = index2 + 1;
                    index2 = dateStr.indexOf(':', index);
                    hour = Integer.parseInt(dateStr.substring(index, index2)
                            .trim());
                    index = index2 + 1;
                    index2 = dateStr.indexOf(':', index);
                    minute = Integer.parseInt(dateStr.substring(index, index2)
                            .trim());
                    index = index2 + 1;
                    second = Integer.parseInt(dateStr.substring(index,
                            index + 2).trim());
                } else {
                    // Day Mon DD HH:MM:SS YYYY
                    if (dateStr.length() < 24)
                        return 0;

                    // Skips the leading weekday word, as in "Sat Jan 01 00:00:00 2000".
                    index = dateStr.indexOf(' ', 0) + 1;
                    index2 = dateStr.indexOf(' ', index);
                    month = monthIndex(dateStr.substring(index, index2).trim());
                    index = index2 + 1;
                    index2 = dateStr.indexOf(' ', index);
                    day = Integer.parseInt(dateStr.substring(index, index2)
                            .trim());
                    index = index2 + 1;
                    index2 = dateStr.indexOf(':', index);
                    hour = Integer.parseInt(dateStr.substring(index, index2)
                            .trim());
                    index = index2 + 1;
                    index2 = dateStr.indexOf(':', index);
                    minute = Integer.parseInt(dateStr.substring(index, index2)
                            .trim());
                    index = index2 + 1;
                    second = Integer.parseInt(dateStr.substring(index,
                            index + 2).trim());
                    year = Integer.parseInt(dateStr.substring(
                            dateStr.lastIndexOf(' ') + 1).trim());
                }
            }

            // Out-of-range fields or a year before 1970 return 0, the same value used for every
            // other rejected input.
            if (second < 0 || second > 59 || minute < 0 || minute > 59
                    || hour < 0 || hour > 23 || day < 1 || day > 31
                    || month < 0 || month > 11 || year < 1970)
                return 0;

            // The calendar starts at the current time in the GMT time zone. The millisecond
            // field is never set, so it keeps the current millisecond.
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DATE, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, second);

            calendar.getTime().toString();
            return calendar.getTime().getTime();
        }
        return 0;
    }

    /**
     * Checks if argument is white space character
     * @param   c   The character to check
     * @return  boolean
     */
    public static boolean isWhitespace(char c) {
        // Only these four ASCII characters count; other Unicode whitespace does not.
        if (c == ' ' || c == '\t' || c == '\r' || c == '\n')
            return true;
        return false;
    }

    /**
     * Parses header element text into a next token.
     *
     * @param string      - header element text to parse
     * @param cookieMode  - flag to activate special cookie parsing mode
     * @return String - parsed token
     */
    public static String parseToken(String string, boolean cookieMode) {
        // Skips leading whitespace, ',', ';' and '='. It returns the next token and stores the
        // text after its delimiter in remainder. It returns null when no token is left, and
        // remainder then keeps its old value.
        if (string != null && string.length() > 0) {
            string = string.trim();
            int startIndex = 0;
            int endIndex = 0;
            int stringLength = string.length();
            int index = 0;
            while (true) {
                if (index < stringLength && (isWhitespace(string.charAt(index)) || string.charAt(index) == ','
                        || string.charAt(index) == ';'
                        || string.charAt(index) == '=')) {
                    index++;
                    continue;
                }
                // If no string return;
                if (index >= stringLength)
                    return null;

                if (string.charAt(index) == '\"') {
                    // If string starts with quote, scan for closing quote,
                    // skipping escaped characters
                    index++;
                    startIndex = index;
                    for (; index < stringLength
                            && string.charAt(index) != '\"'; index++)
                        if (string.charAt(index) == '\\' && index + 1 < stringLength)
                            index++;
                    break;
                } else if (string.charAt(index) == '<') {
                    // If string starts in left chevron, scan for closing chevron
                    index++;
                    startIndex = index;
                    for (; index < stringLength
                            && string.charAt(index) != '>'; index++)
                        if (string.charAt(index) == '\\' && index + 1 < stringLength)
                            index++;
                    break;
                } else if (string.charAt(index) == '(') {
                    // Parenthesised comment: scan to the closing paren and keep scanning
                    index++;
                    startIndex = index;
                    for (; index < stringLength
                            && string.charAt(index) != ')'; index++)
                        if (string.charAt(index) == '\\' && index + 1 < stringLength)
                            index++;
                    // The scan stops on the closing ')' and the outer loop resumes from that
                    // position.
                    continue;
                } else {
                    // After all that, if it wasn't quoted or enclosed in a special character
                    // It starts when we got here...
                    endIndex = startIndex = index;
                    // Scan to stringLength of string or ',' or ';' or '='
                    // (ie. next boundary)
                    if (cookieMode) {
                        // Cookie mode does not stop at ',', so a value such as an expires date
                        // containing a comma stays whole.
                        for (; endIndex < stringLength
                                && string.charAt(endIndex) != ';' && string.charAt(endIndex) != '='; endIndex++)
                            ;
                    } else {
                        for (; endIndex < stringLength
                                && string.charAt(endIndex) != ',' && string.charAt(endIndex) != ';' && string.charAt(endIndex) != '='; endIndex++)
                            ;
                    }
                    String result = string.substring(startIndex, endIndex);
                    // Skips exactly one delimiter character. Later separators are skipped by the
                    // next call.
                    if (endIndex < stringLength)
                        remainder = string.substring(++endIndex, stringLength);
                    else
                        remainder = "";
                    return result;
                }
            }

            // Quoted or chevron-enclosed token.
            String result = string.substring(startIndex, index);
            // index rests on the closing quote or chevron, which is skipped. Backslashes stay in
            // the returned token.
            if (index < stringLength)
                remainder = string.substring(++index, stringLength);
            else
                remainder = "";

            return result;
        }
        return null;
    }

    /**
     * Parses header element text into KeyValue2 object.
     *
     * @param string      - header element text to parse
     * @return KeyValue2  - parsed KeyValue2 object
     */
    static KeyValue2 parseElement(String string) {
        // Takes the text up to the next unenclosed ';', reads a key from it and then reads the
        // value from the text after the key's delimiter.
        if (string != null && string.length() > 0) {
            string = string.trim();
            String result = null;
            int startIndex = 0;
            int index = 0;
            int stringLength = string.length();

            while (true) {
                // Anything remaining must start with ';' or be end of string
                if (index < stringLength && string.charAt(index) == ';') {
                    index++;
                    continue;
                }
                // If the end of string bail
                if (index >= stringLength)
                    return null;

                if (string.charAt(index) == '\"') {
                    // If string starts with quote, scan for closing quote,
                    // skipping escaped characters
                    index++;
                    startIndex = index;
                    for (; index < stringLength
                            && string.charAt(index) != '\"'; index++)
                        if (string.charAt(index) == '\\' && index + 1 < stringLength)
                            index++;
                    break;
                } else if (string.charAt(index) == '<') {
                    // If string starts in left chevron, scan for closing chevron
                    index++;
                    startIndex = index;
                    for (; index < stringLength
                            && string.charAt(index) != '>'; index++)
                        if (string.charAt(index) == '\\' && index + 1 < stringLength)
                            index++;
                    break;
                } else if (string.charAt(index) == '(') {
                    // Parenthesised comment: scan to the closing paren and keep scanning
                    index++;
                    startIndex = index;
                    for (; index < stringLength
                            && string.charAt(index) != ')'; index++)
                        if (string.charAt(index) == '\\' && index + 1 < stringLength)
                            index++;
                    continue;
                } else {
                    // After all that, if it wasn't quoted or enclosed in a special character
                    // it starts when we got here...
                    // scan to end of string or ';'
                    startIndex = index;
                    for (; index < stringLength
                                && string.charAt(index) != ';'; index++)
                        ;
                    break;
                }
            }
            result = string.substring(startIndex, index);
            KeyValue2 kv = new KeyValue2();

            // An empty element yields a KeyValue2 whose key and value are both unset.
            if (result.length() > 0) {
                kv.key = parseToken(result, false);
                if (kv.key != null && kv.key.length() > 0)
                    kv.value = parseToken(remainder, true);
            }
            // This must run after both parseToken calls, because they overwrite remainder too.
            if (index < stringLength)
                remainder = string.substring(++index, stringLength);
            else
                remainder = "";

            return kv;
        }
        return null;
    }

    /**
     * Returns the remainder of the string that was not parsed yet.
     *
     * @return String - remaining portion of the string
     */
    public static String getRemainder() {
        return remainder;
    }
}
