/**
 * Static URL helpers: encodeUrl form-encodes text byte by byte, detectProtocol classifies a URL by
 * its case-insensitive scheme prefix, and resolveUrl uses that class to turn a relative path into
 * a full URL against a base. Classes 0, 1 and 5 are the only ones resolveUrl works on; any other
 * class returns the url as given. defaultHost serves as the base when none is given and is what
 * resolveUrl returns after any exception.
 */
public class UrlUtil
{
    private static String defaultHost = "wap.example";

    /**
     * Returns null for null or empty text. Bytes come from Utils.toUtf8Bytes when utf8 is set,
     * otherwise from the platform default charset.
     */
    public static String encodeUrl(String text, boolean utf8)
    {
        if (text != null && text.length() > 0)
        {
            byte[] bytes;

            if (utf8)
            {
                bytes = Utils.toUtf8Bytes(text);
            }
            else
            {
                bytes = text.getBytes();
            }

            // Each byte yields one or three output bytes, so bytes.length*3 is enough.
            byte[] out = new byte[bytes.length * 3 + 1];
            int len = 0;

            for (int idx = 0; idx < bytes.length; ++idx)
            {
                // ASCII letters, digits and . - * _ pass through, a space becomes +, and every
                // other byte, including the negative ones of multibyte characters, becomes % and
                // two uppercase hex digits; for example the UTF-8 bytes C3 A9 of é give %C3%A9,
                // and "a b/c" gives a+b%2Fc.
                if ((bytes[idx] < 97 || bytes[idx] > 122) && (bytes[idx] < 65 || bytes[idx] > 90) && (bytes[idx] < 48 || bytes[idx] > 57) && bytes[idx] != 46 && bytes[idx] != 45 && bytes[idx] != 42 && bytes[idx] != 95)
                {
                    if (bytes[idx] == 32)
                    {
                        out[len++] = 43;
                    }
                    else
                    {
                        out[len++] = 37;
                        // The mask after the sign-extending shift keeps only the high nibble, so
                        // byte -61 (0xC3) gives 12, written as C.
                        int nibble = bytes[idx] >> 4 & 15;

                        if (nibble < 10)
                        {
                            out[len++] = (byte)(nibble + 48);
                        }
                        else
                        {
                            out[len++] = (byte)(nibble + 65 - 10);
                        }

                        nibble = bytes[idx] & 15;

                        if (nibble < 10)
                        {
                            out[len++] = (byte)(nibble + 48);
                        }
                        else
                        {
                            out[len++] = (byte)(nibble + 65 - 10);
                        }
                    }
                }
                else
                {
                    out[len++] = bytes[idx];
                }
            }

            return new String(out, 0, len);
        }
        else
        {
            return null;
        }
    }

    /**
     * Compares the trimmed url's first characters ignoring case: http gives 1, or 5 when the fifth
     * character is s; wtai gives 2; mailto gives 3; javascript gives 4; anything else gives 0.
     * Only the prefix is tested, so httpx also gives 1.
     */
    public static short detectProtocol(String url)
    {
        char[] chars = url.trim().toCharArray();
        byte start = 0;

        if (chars[start] != 104 && chars[start] != 72 || chars[start + 1] != 116 && chars[start + 1] != 84 || chars[start + 2] != 116 && chars[start + 2] != 84 || chars[start + 3] != 112 && chars[start + 3] != 80)
        {
            if (chars[start] != 119 && chars[start] != 87 || chars[start + 1] != 116 && chars[start + 1] != 84 || chars[start + 2] != 97 && chars[start + 2] != 65 || chars[start + 3] != 105 && chars[start + 3] != 73)
            {
                if ((chars[start] == 109 || chars[start] == 77) && (chars[start + 1] == 97 || chars[start + 1] == 65) && (chars[start + 2] == 105 || chars[start + 2] == 73) && (chars[start + 3] == 108 || chars[start + 3] == 76) && (chars[start + 4] == 116 || chars[start + 4] == 84) && (chars[start + 5] == 111 || chars[start + 5] == 79))
                {
                    return 3;
                }
                else
                {
                    return (chars[start] != 106 && chars[start] != 74 || chars[start + 1] != 97 && chars[start + 1] != 65 || chars[start + 2] != 118 && chars[start + 2] != 86 || chars[start + 3] != 97 && chars[start + 3] != 65 || chars[start + 4] != 115 && chars[start + 4] != 83 || chars[start + 5] != 99 && chars[start + 5] != 67 || chars[start + 6] != 114 && chars[start + 6] != 82 || chars[start + 7] != 105 && chars[start + 7] != 73 || chars[start + 8] != 112 && chars[start + 8] != 80 || chars[start + 9] != 116 && chars[start + 9] != 84) ? (short)0 : (short)4;
                }
            }
            else
            {
                return 2;
            }
        }
        else
        {
            return chars[start + 4] != 115 && chars[start + 4] != 83 ? (short)1 : (short)5;
        }
    }

    /**
     * Classes other than 0, 1 and 5 return url unchanged, and a null or empty url returns null.
     * Class 1 or 5 returns the trimmed url once a base is settled; class 0 joins the trimmed path
     * onto the base.
     */
    public static String resolveUrl(String url, short protocol, String baseUrl)
    {
        String prefix = null;
        String result = null;

        try
        {
            byte absolute;

            switch (protocol)
            {
                case 0:
                    absolute = 0;
                    break;

                case 1:
                case 5:
                    absolute = 1;
                    break;

                default:
                    return url;
            }

            if (url != null && url.length() > 0)
            {
                String path = url.trim();

                if (path != null && path.length() > 0)
                {
                    String base;

                    if (baseUrl != null && baseUrl.length() > 0)
                    {
                        base = baseUrl.trim();

                        if (base == null || base.length() <= 0)
                        {
                            return url;
                        }

                        // A query starting after the first character is cut off, so a base ending
                        // in page?x=1 is treated as ending in page.
                        int queryStart = base.indexOf(63);

                        if (queryStart > 0)
                        {
                            base = base.substring(0, queryStart);
                        }
                    }
                    else
                    {
                        base = defaultHost;
                    }

                    if (absolute != 0)
                    {
                        return path;
                    }
                    else
                    {
                        int hostStart = 0;

                        // For a base starting with http in any case, the host slash search begins
                        // at index 8, past the scheme; hostEnd is the first slash from there, or
                        // the base length when none is found.
                        if (base.substring(0, 4).toLowerCase().compareTo("http") == 0)
                        {
                            hostStart = 8;
                        }

                        int hostEnd = 0;

                        if (hostStart > 0)
                        {
                            hostEnd = base.indexOf(47, hostStart);
                        }
                        else
                        {
                            hostEnd = base.indexOf(47, 0);
                        }

                        if (hostEnd <= 0)
                        {
                            hostEnd = base.length();
                        }

                        // lastSlash ends the base's directory part; when the last slash lies
                        // inside the scheme part, the whole base counts as the directory.
                        int lastSlash = base.lastIndexOf(47);

                        if (lastSlash < hostStart)
                        {
                            lastSlash = base.length();
                        }

                        prefix = null;

                        // A path starting with / is joined to scheme and host only, one not
                        // starting with . to the base directory, and one starting with . goes
                        // through the ../ handling.
                        if (path.length() > 0 && path.charAt(0) == 47)
                        {
                            prefix = base.substring(0, hostEnd);
                        }
                        else if (path.length() > 0 && path.charAt(0) != 46)
                        {
                            prefix = base.substring(0, lastSlash);
                        }
                        else
                        {
                            // count and strip leading "../" parts
                            int levels = -1;
                            int compare = 0;

                            while (compare == 0)
                            {
                                ++levels;

                                if (path.length() > 3)
                                {
                                    compare = path.substring(0, 3).compareTo("../");

                                    if (compare == 0)
                                    {
                                        path = path.substring(3, path.length());
                                    }
                                }
                                else
                                {
                                    compare = -1;
                                }
                            }

                            // Each stripped ../ removes one trailing segment from the directory,
                            // skipped when no slash remains after index 0; for example directory
                            // .../a/b with path ../c gives prefix .../a and path c.
                            prefix = base.substring(0, lastSlash);

                            while (levels-- > 0)
                            {
                                int slash = prefix.lastIndexOf(47);

                                if (slash > 0)
                                {
                                    prefix = prefix.substring(0, slash);
                                }
                            }
                        }

                        // Exactly one slash is kept at the join: one is inserted when neither side
                        // has it, and the path's is dropped when both do, so prefix .../a with c
                        // gives .../a/c.
                        if (path.charAt(0) != 47 && prefix.charAt(prefix.length() - 1) != 47)
                        {
                            result = prefix + '/' + path;
                        }
                        else if (path.charAt(0) == 47 && prefix.charAt(prefix.length() - 1) == 47)
                        {
                            result = prefix + path.substring(1, path.length());
                        }
                        else
                        {
                            result = prefix + path;
                        }

                        return result;
                    }
                }
                else
                {
                    return url;
                }
            }
            else
            {
                return null;
            }
        }
        catch (Exception e)
        {
            // Any exception, for example a base shorter than four characters failing substring(0,
            // 4), is printed and defaultHost returned in place of a URL.
            e.printStackTrace();
            return defaultHost;
        }
    }
}
