/*
 * Encodes client requests into framed byte packets and decodes server responses into calls on a
 * CommunicatorApi handler. Every request starts with the common header written by createPacket,
 * whose size computeHeaderLength precomputes into the shared headerLength; each build method then
 * writes a 2-byte request code, its body and a closing byte 3 at that offset. parse checks the
 * opening byte 2, skips the response header, reads a 2-byte response code and hands the stream to
 * one reader, which pulls fields in wire order and passes the results to the handler. A static
 * table of version entries is stored through serializeEntries and readEntries and raised by update
 * responses.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public class Protocol
{

    private short version;
    private byte platform;
    /**
     * Static, so one device id, user id and header length are shared by every instance; the device
     * id must change through setDeviceId so that headerLength is recomputed.
     */
    private static String deviceId = "0000000";
    private static int userId = 0;
    /**
     * Byte count of the common header; each build method writes its body from this offset, so it
     * must equal exactly what createPacket writes.
     */
    private static int headerLength = 0;
    private byte status;
    private int sequence;
    private static String networkType = "MOBILE";
    private static String apnName = "cmnet";
    /**
     * Written after the entry list by buildEntriesRequest; the constructor sets it to 0.
     */
    private int checksum;
    private static String clientId = "211311001";
    /**
     * Receives decoded responses; each reader calls at most one method on it, and none if a read
     * fails.
     */
    CommunicatorApi handler;
    /**
     * Table of code and version pairs; null until initEntries or readEntries fills it, and update
     * responses raise versions in place.
     */
    private static VersionEntry entries[] = null;

    /**
     * headerLength is computed here from the static strings, so it reflects GameScreen3.title as
     * it stands when this runs or when setDeviceId is next called.
     */
    public Protocol(CommunicatorApi http)
    {
        version = 3;
        platform = 74;
        status = 0;
        sequence = 0;
        checksum = 0;
        handler = http;
        headerLength = computeHeaderLength();
    }

    /**
     * Allocates a zeroed packet of s bytes, the total length including body and closing byte, and
     * fills only the header; callers write from headerLength onward. Because s is a short, a total
     * above 32767 wraps negative and the allocation throws.
     */
    private byte[] createPacket(short s)
    {
        int i = 0;
        byte packet[] = new byte[s];
        packet[i++] = 2;
        ByteUtils.write(packet, i, (long)s);
        i += 4;
        ByteUtils.write(packet, i, version);
        i += 2;
        // This slot holds AppConfig2.heartbeatPeriod, which readUpdateInfo also compares
        // against the server's supported version bounds.
        ByteUtils.write(packet, i, AppConfig2.heartbeatPeriod);
        i += 4;
        packet[i++] = platform;
        // Each string field is a 2-byte length followed by the UTF-8 bytes, and the offset
        // advances by stringFieldSize so it stays in step with computeHeaderLength.
        byte prefix = 1;
        writeString(packet, i, clientId, prefix);
        i += stringFieldSize(clientId, prefix);
        prefix = 1;
        writeString(packet, i, deviceId, prefix);
        i += stringFieldSize(deviceId, prefix);
        prefix = 1;
        writeString(packet, i, GameScreen3.title, prefix);
        i += stringFieldSize(GameScreen3.title, prefix);
        ByteUtils.write(packet, i, userId);
        i += 4;
        ByteUtils.write(packet, i, sequence);
        i += 4;
        packet[i++] = status;
        prefix = 1;
        writeString(packet, i, networkType, prefix);
        i += stringFieldSize(networkType, prefix);
        prefix = 1;
        writeString(packet, i, apnName, prefix);
        i += stringFieldSize(apnName, prefix);
        return packet;
    }

    /**
     * Recomputes headerLength because the device id's encoded size is part of the header;
     * replacing a 10-byte id with a 15-byte one makes every later packet 5 bytes longer.
     */
    public static synchronized void setDeviceId(String s)
    {
        deviceId = s;
        headerLength = computeHeaderLength();
    }

    public static synchronized String getDeviceId()
    {
        return deviceId;
    }

    public static synchronized void setUserId(int i)
    {
        userId = i;
    }

    // prefix 2 writes an int length before the text, any other value a short length
    private void writeString(byte buffer[], int i, String s, byte prefix)
    {
        // The text is encoded here and again in stringFieldSize; both must give the same size so
        // the caller's offset lands right after the written bytes, for example 2+6 = 8 bytes for
        // "MOBILE" with prefix 1.
        byte bytes[] = toUtf8(s);
        if(prefix == 2)
        {
            int j = bytes.length;
            ByteUtils.write(buffer, i, j);
            System.arraycopy(bytes, 0, buffer, i + 4, j);
        } else
        {
            // An encoded text of 32768 bytes or more turns negative in this cast and arraycopy
            // then throws.
            short length = (short)bytes.length;
            ByteUtils.write(buffer, i, length);
            System.arraycopy(bytes, 0, buffer, i + 2, length);
        }
    }

    /**
     * Always writes a 2-byte length whatever prefix holds, matching bytesFieldSize, which also
     * does not look at prefix.
     */
    private void writeBytes(byte buffer[], int i, byte data[], byte prefix)
    {
        short length = (short)data.length;
        ByteUtils.write(buffer, i, length);
        System.arraycopy(data, 0, buffer, i + 2, length);
    }

    /**
     * Example: a 10-byte array occupies 2+10 = 12 bytes in the packet.
     */
    private static int bytesFieldSize(byte data[], byte prefix)
    {
        return (2 + (short)data.length);
    }

    /**
     * Example: "abc" takes 4+3 = 7 bytes with prefix 2 and 2+3 = 5 bytes with any other prefix.
     */
    private static int stringFieldSize(String s, byte prefix)
    {
        byte bytes[] = toUtf8(s);
        if(prefix == 2)
        {
            return (4 + bytes.length);
        } else
        {
            return (2 + (short)bytes.length);
        }
    }

    /**
     * Tries the encoding name in lower case, then in upper case, then the platform default
     * encoding.
     */
    private static byte[] toUtf8(String s)
    {
        Object bytes = null;
        try
        {
            bytes = s.getBytes("utf-8");
        }
        catch(Exception exception)
        {
            try
            {
                bytes = s.getBytes("UTF-8");
            }
            catch(Exception exception1)
            {
                bytes = s.getBytes();
            }
        }
        return ((byte []) (bytes));
    }

    /**
     * The fixed 12 bytes are the start byte, 4-byte length, 2-byte version, 4-byte heartbeat
     * period and platform byte; the 4 is the user id and the 5 the sequence plus status byte. The
     * sum must track createPacket field for field; clientId alone adds 2+9 = 11 bytes.
     */
    private static int computeHeaderLength()
    {
        int i = 12;
        int j = 1;
        i += stringFieldSize(clientId, (byte)j);
        j = 1;
        i += stringFieldSize(deviceId, (byte)j);
        j = 1;
        i += stringFieldSize(GameScreen3.title, (byte)j);
        i += 4;
        i += 5;
        j = 1;
        i += stringFieldSize(networkType, (byte)j);
        j = 1;
        i += stringFieldSize(apnName, (byte)j);
        return i;
    }

    /**
     * Body is request code 1, data as a short-prefixed byte field, s and s1 as short-prefixed
     * strings, and the closing byte counted by l. Example: 4 data bytes with "ab" and "c" give
     * headerLength+2+6+4+3+1 = headerLength+16 bytes.
     */
    public synchronized byte[] buildPostRequest(byte data[], String s, String s1)
    {
        byte prefix = 1;
        int i = bytesFieldSize(data, prefix);
        prefix = 1;
        int j = stringFieldSize(s, prefix);
        prefix = 1;
        int k = stringFieldSize(s1, prefix);
        int l = 1;
        int i1 = headerLength + 2 + i + j + k + l;
        byte packet[] = createPacket((short)i1);
        int j1 = headerLength;
        ByteUtils.write(packet, j1, (short)1);
        j1 += 2;
        prefix = 1;
        writeBytes(packet, j1, data, prefix);
        j1 += i;
        prefix = 1;
        writeString(packet, j1, s, prefix);
        j1 += j;
        prefix = 1;
        writeString(packet, j1, s1, prefix);
        j1 += k;
        packet[j1] = 3;
        return packet;
    }

    /**
     * Body is only the 2-byte code 5 and the closing byte, so the packet is headerLength+3 bytes;
     * the code 8, 13 and 14 builders differ only in the code written.
     */
    public synchronized byte[] buildRequestCode5()
    {
        int i = headerLength;
        int j = 2;
        int k = 0;
        int l = 1;
        int i1 = i + j + k + l;
        byte packet[] = createPacket((short)i1);
        int j1 = headerLength;
        ByteUtils.write(packet, j1, (short)5);
        j1 += 2;
        packet[j1] = 3;
        return packet;
    }

    public synchronized byte[] buildRequestCode8()
    {
        int i = headerLength;
        int j = 2;
        int k = 0;
        int l = 1;
        int i1 = i + j + k + l;
        byte packet[] = createPacket((short)i1);
        int j1 = headerLength;
        ByteUtils.write(packet, j1, (short)8);
        // Places the closing byte right after the 2-byte code, the same offset the other code-only
        // builders reach by advancing their index.
        packet[j1 + 2 + 0] = 3;
        return packet;
    }

    /**
     * Code 12 with the text behind a 4-byte length instead of the usual 2, so both the size and
     * the write use prefix 2; "abc" gives headerLength+2+7+1 bytes.
     */
    public synchronized byte[] buildSearchRequest(String s)
    {
        byte prefix = 2;
        int i = stringFieldSize(s, prefix);
        int k = 1;
        int l = headerLength + 2 + i + k;
        byte packet[] = createPacket((short)l);
        int i1 = headerLength;
        ByteUtils.write(packet, i1, (short)12);
        i1 += 2;
        prefix = 2;
        writeString(packet, i1, s, prefix);
        i1 += i;
        packet[i1] = 3;
        return packet;
    }

    public synchronized byte[] buildRequestCode13()
    {
        int j = headerLength + 2 + 0 + 1;
        byte packet[] = createPacket((short)j);
        int k = headerLength;
        ByteUtils.write(packet, k, (short)13);
        k += 2;
        packet[k] = 3;
        return packet;
    }

    public synchronized byte[] buildRequestCode14()
    {
        int i = headerLength + 2 + 0 + 1;
        byte packet[] = createPacket((short)i);
        int j = headerLength;
        ByteUtils.write(packet, j, (short)14);
        j += 2;
        packet[j] = 3;
        return packet;
    }

    /**
     * Returns the array itself, so changes through it are seen by serializeEntries and by update
     * responses.
     */
    public static VersionEntry[] getEntries()
    {
        return entries;
    }

    /**
     * Resets the table to four entries with codes 5, 3, 8 and 13, each at version 0, discarding
     * any loaded values.
     */
    public static void initEntries()
    {
        entries = new VersionEntry[4];
        entries[0] = new VersionEntry((short)5, 0);
        entries[1] = new VersionEntry((short)3, 0);
        entries[2] = new VersionEntry((short)8, 0);
        entries[3] = new VersionEntry((short)13, 0);
    }

    /**
     * Produces the stored form read back by readEntries: an int count, then each code as a short
     * and each version as an int. A null table yields only a zero count; the four initial entries
     * give 4+4*6 = 28 bytes. Write errors are swallowed and whatever was written is returned.
     */
    public static byte[] serializeEntries()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            dataoutputstream.writeInt(entries != null ? entries.length : 0);
            for(int i = 0; i < (entries != null ? entries.length : 0); i++)
            {
                dataoutputstream.writeShort(entries[i].code);
                dataoutputstream.writeInt(entries[i].version);
            }

        }
        catch(Exception exception) { }
        return bytearrayoutputstream.toByteArray();
    }

    /**
     * Replaces entries only after every pair is read, so a truncated stream throws before the
     * assignment and keeps the old table; a count of zero or less also leaves it unchanged.
     */
    public static void readEntries(DataInputStream datainputstream)
    {
        try
        {
            int i = 0;
            int j = 0;
            int k = 0;
            i = datainputstream.readInt();
            if(i > 0)
            {
                Vector read = new Vector();
                for(int l = 0; l < i; l++)
                {
                    short code = datainputstream.readShort();
                    int version = datainputstream.readInt();
                    VersionEntry entry = new VersionEntry();
                    entry.code = code;
                    entry.version = version;
                    read.addElement(entry);
                }

                entries = new VersionEntry[read.size()];
                read.copyInto(entries);
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Wire form for request 27; unlike serializeEntries the count is a 2-byte short. If entries is
     * null the resulting exception is caught and an empty body is returned.
     */
    private byte[] entriesToBytes()
    {
        try
        {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeShort((short)entries.length);
            for(int i = 0; i < entries.length; i++)
            {
                dataoutputstream.writeShort(entries[i].code);
                dataoutputstream.writeInt(entries[i].version);
            }

            return bytearrayoutputstream.toByteArray();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return new byte[0];
    }

    /**
     * Code 27, the entry list, the 4-byte checksum field and the closing byte; with the four
     * initial entries the list is 2+4*6 = 26 bytes, giving headerLength+2+26+4+1 =
     * headerLength+33.
     */
    public synchronized byte[] buildEntriesRequest()
    {
        byte body[] = entriesToBytes();
        int i = body.length;
        int j = 4;
        int k = 1;
        int l = headerLength + 2 + i + j + k;
        byte packet[] = createPacket((short)l);
        int i1 = headerLength;
        ByteUtils.write(packet, i1, (short)27);
        i1 += 2;
        System.arraycopy(body, 0, packet, i1, i);
        i1 += i;
        ByteUtils.write(packet, i1, checksum);
        i1 += 4;
        packet[i1] = 3;
        return packet;
    }

    /**
     * The response header differs from the request header: after the start byte come an int, a
     * short and an int that are skipped, then an int length of extra data that is read and
     * dropped. A start byte other than 2 returns at once, and any exception, including a short
     * buffer, ends parsing silently.
     */
    public void parse(byte data[])
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
        DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
        try
        {
            byte marker = datainputstream.readByte();
            if(2 != marker)
                return;
            // skip the rest of the header and its extra data
            datainputstream.readInt();
            datainputstream.readShort();
            datainputstream.readInt();
            int length = datainputstream.readInt();
            readRawBytes(length, datainputstream);
            // Each listed response code selects one reader; for any other code the body is not
            // read and only one more byte is consumed.
            switch(datainputstream.readShort())
            {
            default:
                break;

            case 4097: 
                readLoginResult(datainputstream);
                break;

            case 4098: 
                readRefresh(datainputstream);
                break;

            case 4099: 
                readItemList(datainputstream);
                break;

            case 4101: 
                readCategoryList(datainputstream);
                break;

            case 4104: 
                readMessageList(datainputstream);
                break;

            case 4108: 
                readLogout(datainputstream);
                break;

            case 4109: 
                readDetailPage(datainputstream);
                break;

            case 4110: 
                readNotice(datainputstream);
                break;

            case 4118: 
                readFileList(datainputstream);
                break;

            case 4123: 
                readUpdateInfo(datainputstream);
                break;
            }
            datainputstream.readByte();
            bytearrayinputstream.close();
            bytearrayinputstream = null;
            datainputstream.close();
            datainputstream = null;
        }
        catch(Exception exception) { }
    }

    /**
     * Returns an empty array for a non-positive length and otherwise clamps the count to the bytes
     * still available, so a large declared length cannot allocate beyond the buffer.
     */
    private byte[] readRawBytes(int i, DataInputStream datainputstream)
    {
        if(i <= 0 || datainputstream == null)
            return new byte[0];
        i = boundedLength(i, datainputstream);
        byte bytes[] = null;
        try
        {
            bytes = new byte[i];
            for(int j = 0; j < i; j++)
                bytes[j] = datainputstream.readByte();

        }
        catch(Exception exception) { }
        return bytes;
    }

    /**
     * After two skipped shorts, reads two strings with 2-byte lengths and a third whose length is
     * a 4-byte int, and passes all three to handler.setClientInfo in that order.
     */
    private void readLoginResult(DataInputStream datainputstream)
    {
        try
        {
            datainputstream.readShort();
            datainputstream.readShort();
            int i = datainputstream.readShort();
            String s = readString(i, datainputstream);
            i = datainputstream.readShort();
            String s1 = readString(i, datainputstream);
            i = datainputstream.readInt();
            String s2 = readString(i, datainputstream);
            handler.setClientInfo(s, s1, s2);
        }
        catch(Exception exception) { }
    }

    /**
     * Carries no data past the two skipped shorts; the response alone triggers handler.start.
     */
    private void readRefresh(DataInputStream datainputstream)
    {
        try
        {
            datainputstream.readShort();
            datainputstream.readShort();
            handler.start();
        }
        catch(Exception exception) { }
    }

    /**
     * Each entry is two shorts, then name, remark and link as short-prefixed strings, with the
     * link cut to its http part. A count of zero or less hands an empty vector to
     * handler.enqueueAll; a read failure prints the trace and skips the handler call.
     */
    private void readItemList(DataInputStream datainputstream)
    {
        try
        {
            datainputstream.readShort();
            datainputstream.readShort();
            short count = datainputstream.readShort();
            Object items = null;
            items = new Vector();
            for(int i = 0; i < count; i++)
            {
                ListEntry entry = new ListEntry();
                entry.groupIndex = datainputstream.readShort();
                entry.sortOrder = datainputstream.readShort();
                int j = datainputstream.readShort();
                entry.name = readString(j, datainputstream);
                j = datainputstream.readShort();
                entry.remark = readString(j, datainputstream);
                j = datainputstream.readShort();
                String s = readString(j, datainputstream);
                entry.link = extractUrl(s);
                ((Vector) (items)).addElement(entry);
            }

            handler.enqueueAll(((Vector) (items)));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Each category has an int id and a short item count; every item copies the category id, then
     * reads an int id, a short type, 16 skipped bytes and four strings: icon URL, label, page URL
     * and download URL, the last two through extractUrl. The list reaches handler.updateAll only
     * if every read succeeds.
     */
    private void readCategoryList(DataInputStream datainputstream)
    {
        try
        {
            datainputstream.readShort();
            datainputstream.readShort();
            Object categories = null;
            categories = new Vector();
            Object current = null;
            short categoryCount = datainputstream.readShort();
            for(int i = 0; i < categoryCount; i++)
            {
                GameCategory category = new GameCategory();
                category.gameItems = new Vector();
                current = null;
                int j = datainputstream.readInt();
                short itemCount = datainputstream.readShort();
                category.categoryId = j;
                for(int k = 0; k < itemCount; k++)
                {
                    GameItem item = new GameItem();
                    item.categoryId = j;
                    item.id = datainputstream.readInt();
                    item.type = datainputstream.readShort();
                    datainputstream.skipBytes(16);
                    int l = datainputstream.readShort();
                    item.iconUrl = readString(l, datainputstream);
                    l = datainputstream.readShort();
                    item.label = readString(l, datainputstream);
                    l = datainputstream.readShort();
                    String s = readString(l, datainputstream);
                    item.url = extractUrl(s);
                    l = datainputstream.readShort();
                    s = readString(l, datainputstream);
                    item.downloadUrl = extractUrl(s);
                    category.gameItems.addElement(item);
                }

                ((Vector) (categories)).addElement(category);
            }

            handler.updateAll(((Vector) (categories)));
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * UsageStats.count is set from the count before any entry is read, so it changes even when a
     * later read fails and handler.removeAll is never called.
     */
    private void readMessageList(DataInputStream datainputstream)
    {
        try
        {
            datainputstream.readShort();
            datainputstream.readShort();
            short count = datainputstream.readShort();
            UsageStats.count = count;
            Vector vector = null;
            vector = new Vector();
            for(int i = 0; i < count; i++)
            {
                GameInfo info = new GameInfo();
                info.id = datainputstream.readInt();
                info.type = datainputstream.readByte();
                int j = datainputstream.readShort();
                info.content = readString(j, datainputstream);
                j = datainputstream.readShort();
                String s = readString(j, datainputstream);
                // Types 77 and 109 keep the URL text exactly as sent; all other types have it cut
                // to the http part.
                if(info.type == 77 || info.type == 109)
                    info.url = s;
                else
                    info.url = extractUrl(s);
                j = datainputstream.readShort();
                info.leftButton = readString(j, datainputstream);
                info.delaySecond = datainputstream.readInt();
                // Types 108, 116 and 109 replace the sent delay with 2; the single | evaluates
                // every comparison but gives the same result as ||.
                if(info.type == 108 | info.type == 116 | info.type == 109)
                    info.delaySecond = 2;
                vector.addElement(info);
            }

            handler.removeAll(vector);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * As with readRefresh, only the response code matters; it calls handler.shutdown.
     */
    private void readLogout(DataInputStream datainputstream)
    {
        try
        {
            datainputstream.readShort();
            datainputstream.readShort();
            handler.shutdown();
        }
        catch(Exception exception) { }
    }

    /**
     * Reads a title, a discarded string, a list of trimmed strings each followed by a skipped
     * short, three strings of which the first and third go through extractUrl, then label and URL
     * pairs, all passed to handler.sendPost. A list count of 0 leaves the string array null rather
     * than empty.
     */
    private void readDetailPage(DataInputStream datainputstream)
    {
        try
        {
            datainputstream.readShort();
            datainputstream.readShort();
            int i = datainputstream.readShort();
            String s = readString(i, datainputstream);
            i = datainputstream.readShort();
            readString(i, datainputstream);
            short count = datainputstream.readShort();
            String s2[] = null;
            if(count > 0)
            {
                s2 = new String[count];
                for(i = 0; i < count; i++)
                {
                    int j = datainputstream.readShort();
                    s2[i] = readString(j, datainputstream).trim();
                    datainputstream.readShort();
                }

            }
            i = datainputstream.readShort();
            String s3 = readString(i, datainputstream);
            s3 = extractUrl(s3);
            i = datainputstream.readShort();
            String s4 = readString(i, datainputstream);
            i = datainputstream.readShort();
            String s5 = readString(i, datainputstream);
            s5 = extractUrl(s5);
            count = datainputstream.readShort();
            // A negative pair count makes this allocation throw, so sendPost is not called.
            String pairs[][] = new String[count][2];
            for(i = 0; i < count; i++)
            {
                int k = datainputstream.readShort();
                String s6 = readString(k, datainputstream);
                pairs[i][0] = s6;
                k = datainputstream.readShort();
                s6 = readString(k, datainputstream);
                s6 = extractUrl(s6);
                pairs[i][1] = s6;
            }

            handler.sendPost(s, s2, s3, s4, s5, pairs);
        }
        catch(Exception exception) { }
    }

    private String extractUrl(String s)
    {
        String s1 = "";
        if(s != null && s.trim().length() > 0)
        {
            int i = s.toLowerCase().indexOf("http://");
            if(i != -1)
                s1 = s.substring(i);
            else
                s1 = s;
        }
        return s1;
    }

    /**
     * One short-prefixed string, passed to handler.setBaseUrl.
     */
    private void readNotice(DataInputStream datainputstream)
    {
        try
        {
            datainputstream.readShort();
            datainputstream.readShort();
            int i = datainputstream.readShort();
            String s = readString(i, datainputstream);
            handler.setBaseUrl(s);
        }
        catch(Exception exception) { }
    }

    /**
     * Reads the lowest supported version i and the current version j, four strings, a list of
     * version updates, a list of server addresses, a flag byte and an int, then reports them with
     * a status code to handler.sendRequest.
     */
    private void readUpdateInfo(DataInputStream datainputstream)
    {
        try
        {
            datainputstream.readShort();
            datainputstream.readShort();
            int i = datainputstream.readInt();
            int j = datainputstream.readInt();
            int k = datainputstream.readShort();
            String s = readString(k, datainputstream);
            k = datainputstream.readShort();
            String s1 = readString(k, datainputstream);
            k = datainputstream.readShort();
            String s2 = readString(k, datainputstream);
            k = datainputstream.readShort();
            String s3 = readString(k, datainputstream);
            short count = datainputstream.readShort();
            for(int l = 0; l < count; l++)
            {
                short code = datainputstream.readShort();
                int version = datainputstream.readInt();
                // Changes only the first entry with the same code and only when the new version is
                // higher, marking it updated; codes not in the table, or a null table, are
                // skipped.
                for(int j1 = 0; j1 < (entries != null ? entries.length : 0); j1++)
                {
                    if(entries[j1].code != code)
                        continue;
                    if(entries[j1].version < version)
                    {
                        entries[j1].version = version;
                        entries[j1].updated = true;
                    }
                    break;
                }

            }

            count = datainputstream.readShort();
            String addresses[] = new String[count];
            // Each address record is a skipped short, a host with a 1-byte length, a port, a
            // skipped short and byte, a skipped string and an int; host "h", port 80 and int 3
            // give "h:80;3".
            for(int l1 = 0; l1 < count; l1++)
            {
                datainputstream.readShort();
                k = datainputstream.readByte();
                String s4 = readString(k, datainputstream);
                short port = datainputstream.readShort();
                datainputstream.readShort();
                datainputstream.readByte();
                k = datainputstream.readShort();
                readString(k, datainputstream);
                int k1 = datainputstream.readInt();
                addresses[l1] = (new StringBuffer()).append(s4).append(":").append(port).append(";").append(k1).toString();
            }

            byte flag = datainputstream.readByte();
            k = datainputstream.readInt();
            // 1: below the lowest supported version, 2: below the current version
            int i2 = 0;
            // Example: with heartbeatPeriod 5, bounds i=6 and j=9 give 1; i=3 and j=9 give 2; i=3
            // and j=5 give 0, since 5 is not below j.
            if(AppConfig2.heartbeatPeriod < i)
                i2 = 1;
            else
            if(AppConfig2.heartbeatPeriod >= i && AppConfig2.heartbeatPeriod < j)
                i2 = 2;
            handler.sendRequest(i2, s, s1, s2, s3, addresses, flag, k);
        }
        catch(Exception exception) { }
    }

    /**
     * Uses the same address records as readUpdateInfo but without the trailing int, formats each
     * as host:port and passes them with the leading string to handler.sendGet.
     */
    private void readFileList(DataInputStream datainputstream)
    {
        try
        {
            datainputstream.readShort();
            datainputstream.readShort();
            int i = datainputstream.readShort();
            String s = readString(i, datainputstream);
            short count = datainputstream.readShort();
            String addresses[] = new String[count];
            for(int j = 0; j < count; j++)
            {
                datainputstream.readShort();
                i = datainputstream.readByte();
                String s1 = readString(i, datainputstream);
                short port = datainputstream.readShort();
                datainputstream.readShort();
                datainputstream.readByte();
                i = datainputstream.readShort();
                readString(i, datainputstream);
                addresses[j] = (new StringBuffer()).append(s1).append(":").append(port).toString();
            }

            handler.sendGet(s, addresses);
        }
        catch(Exception exception) { }
    }

    /**
     * Caps a declared length at available(); for the ByteArrayInputStream used by parse this is
     * the exact remaining count, so a length of 50 with 20 bytes left yields 20. If available()
     * throws, the length is used unchanged.
     */
    private static int boundedLength(int i, DataInputStream datainputstream)
    {
        try
        {
            return Math.min(i, datainputstream.available());
        }
        catch(Exception exception)
        {
            return i;
        }
    }

    /**
     * Non-positive lengths and a null stream return "" without reading. Decoding tries "utf-8",
     * then "UTF-8", then the platform default, printing the first failure.
     */
    private String readString(int i, DataInputStream datainputstream)
    {
        if(i <= 0 || datainputstream == null)
            return "";
        i = boundedLength(i, datainputstream);
        String s = "";
        byte bytes[] = null;
        try
        {
            bytes = new byte[i];
            for(int j = 0; j < i; j++)
                bytes[j] = datainputstream.readByte();

            return new String(bytes, "utf-8");
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            try
            {
                return new String(bytes, "UTF-8");
            }
            catch(Exception exception1)
            {
                return new String(bytes);
            }
        }
    }

}
