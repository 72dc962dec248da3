/*
 * Decodes binary packet payloads into typed values and hands each result to a PacketSender.
 * handlePacket chooses a handler from packet.checksum. Checksum 127 is routed again by
 * UiConfig.lastStyle, but only when sender.canSend accepts that style; it goes to sub-dispatchers
 * that read a code byte or short at a fixed offset and call a leaf parser. Each top-level handler
 * wraps packet.payload in its own DataInputStream and reads fields strictly in order, so a
 * reordered read shifts every later field. Many handlers swallow the IOException on a short
 * payload and still call the sender with whatever defaults remain. readEntry and readString are
 * shared by the list-style handlers, and a few handlers also write the static Packet.lastSequence.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class PacketDecoder {
    /**
     * Set once in the constructor. Every decoded value and every connection-control request from
     * this class goes through it, so the decoder keeps no game state of its own.
     */
    private PacketSender sender;
    private final byte SECONDARY_CODE_11 = 11;
    private final byte SECONDARY_CODE_39 = 39;
    private final byte SECONDARY_CODE_12 = 12;
    private final byte SECONDARY_CODE_13 = 13;
    private final byte SECONDARY_CODE_14 = 14;
    private final byte SECONDARY_CODE_18 = 18;
    private final byte SECONDARY_CODE_27 = 27;
    private final byte SECONDARY_CODE_29 = 29;
    private final byte SECONDARY_CODE_31 = 31;
    private final byte SECONDARY_CODE_34 = 34;
    private final byte SECONDARY_CODE_35 = 35;
    private final byte SECONDARY_CODE_36 = 36;
    private final byte SECONDARY_CODE_40 = 40;
    private final byte SECONDARY_CODE_41 = 41;
    private final byte SECONDARY_CODE_42 = 42;
    private final byte SECONDARY_CODE_45 = 45;
    private final byte SECONDARY_CODE_47 = 47;
    private final byte SECONDARY_CODE_50 = 50;
    private final byte SECONDARY_CODE_51 = 51;
    private final byte SECONDARY_CODE_52 = 52;
    private final byte SECONDARY_CODE_59 = 59;
    private final byte COMMAND_CODE_2 = 2;
    private final byte COMMAND_CODE_3 = 3;
    private final byte COMMAND_CODE_5 = 5;
    private final byte COMMAND_CODE_6 = 6;
    private final byte COMMAND_CODE_10 = 10;
    private final byte COMMAND_CODE_12 = 12;
    private final byte COMMAND_CODE_13 = 13;
    private final byte COMMAND_CODE_11 = 11;
    private final byte COMMAND_CODE_14 = 14;
    private final byte COMMAND_CODE_16 = 16;
    private final byte COMMAND_CODE_21 = 21;
    private final byte COMMAND_CODE_22 = 22;
    private final short RECORD_CODE_406 = 406;
    private final short RECORD_CODE_403 = 403;
    private final short RECORD_CODE_407 = 407;
    private final short RECORD_CODE_408 = 408;
    private final short RECORD_CODE_409 = 409;
    private final short RECORD_CODE_410 = 410;
    private final short RECORD_CODE_411 = 411;
    private final short RECORD_CODE_412 = 412;
    private final short RECORD_CODE_413 = 413;
    private final short RECORD_CODE_414 = 414;
    private final short RECORD_CODE_417 = 417;
    
    public PacketDecoder(PacketSender sender) {
        this.sender = sender;
    }

    /**
     * Thin pass-throughs to the sender. They let callers holding only the decoder report errors,
     * read the sender's name and readiness, disconnect or send a notice.
     */
    public void reportError(String message, Exception exception) {
        sender.reportError(message, exception);
    }

    public String getLabel() {
        return sender.getName();
    }

    public boolean isActive() {
        return sender.isReady();
    }

    public void reset() {
        sender.disconnect();
    }

    public void sendCommand(byte kind, short code, String text) {
        sender.sendNotice(kind, code, text);
    }

    /**
     * Top-level router keyed on packet.checksum. Each case hands the whole packet to one handler
     * and returns at once. Checksums that match no case are dropped without any sender call.
     */
    public void handlePacket(Packet packet) {
        switch(packet.checksum) {
        case 101: // '\u0065'
            // Checksum 101 carries no payload that is read here; its arrival alone switches auto
            // refresh on.
            sender.setAutoRefresh(true);
            return;

        case 116: // '\u0074'
            handleFlag(packet);
            return;

        case 111: // 'o'
            handleEntries(packet);
            return;

        case 136: // '\210'
            handleInfo(packet);
            return;

        case 115: // 's'
            handleEquipList(packet);
            return;

        case 129: // '\201'
            handleMessage(packet);
            return;

        case 407:
            handleDetail(packet);
            return;

        case 411:
            handleByteString(packet);
            return;

        case 114: 
            handleTitle(packet);
            return;

        case 402: 
            handleVectorList(packet);
            return;

        case 408:
            handleVectorTable(packet);
            return;

        case 400: 
            handleNameList(packet);
            return;

        case 401:
            handleNameShorts(packet);
            return;

        case 100: 
            handleItemData(packet);
            return;

        case 505: 
            handleTable(packet);
            return;

        case 410:
            handleRecords(packet);
            return;

        case 416: 
            handleTimeTable(packet);
            return;

        case 415: 
            handleFileData(packet);
            return;

        case 127: // '\177'
            // Both the gate and the inner switch read the static UiConfig.lastStyle, so the style
            // in force when the packet arrives decides which parser sees it. Styles 0 to 6 each
            // have a handler. A refused style, or one outside that range, falls through to the
            // return below.
            if(sender.canSend(UiConfig.lastStyle)) {
                switch(UiConfig.lastStyle) {
                case 0: // '\0'
                    handleCommand(packet);
                    return;

                case 1: // '\001'
                    handleWidget(packet);
                    return;

                case 5: // '\005'
                    handleSecondary(packet);
                    return;

                case 4: // '\004'
                    handleExtended2(packet);
                    return;

                case 6: // '\006'
                    handleExtended(packet);
                    return;

                case 3: // '\003'
                    handleNotice(packet);
                    return;

                case 2: // '\002'
                    handleActionGroup(packet);
                    return;
                }
            }
            return;
        }
    }

    /**
     * Layout after a skipped 2-byte short: int first, int second, short count, then count pairs of
     * ints. The timestamp is taken before parsing, so it marks arrival rather than the end of
     * decoding.
     */
    private void handleTimeTable(Packet packet) {
        long receivedAt = System.currentTimeMillis();
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        int first = 0;
        int second = 0;
        short count = 0;
        int pairs[][] = (int[][])null;
        try {
            input.readShort();
            first = input.readInt();
            second = input.readInt();
            count = input.readShort();
            // A count of zero or less leaves pairs null, so the sender must handle a null array
            // together with a non-positive count.
            if(count > 0) {
                pairs = new int[count][2];
                for(int i = 0; i < count; i++) {
                    pairs[i][0] = input.readInt();
                    pairs[i][1] = input.readInt();
                }
            }
        } catch(IOException ignored) { }
        // The sender is called even after a read failure. For example, if the payload ends inside
        // the third pair, pairs is already allocated with count rows and the unread slots stay 0.
        sender.sendTimed(first, second, count, pairs, receivedAt);
    }

    /**
     * Combined payload with an optional name list followed by a mode-dependent stat block. Unlike
     * most handlers here, a read failure prints the stack trace and returns without calling the
     * sender.
     */
    private void handleItemData(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        String names[] = null;
        short nameShorts[] = null;
        int nameInts[] = null;
        short stat1 = -1;
        short stat2 = -1;
        short stat3 = -1;
        short stat4 = -1;
        short stat5 = -1;
        PlayerEntry entries[] = null;
        String text1 = null;
        String text2 = null;
        try {
            input.readShort();
            short listResult = input.readShort();
            // The name list, and the sequence number before it, are only present when listResult
            // is 0. Otherwise parsing goes straight to the six skipped shorts, and names,
            // nameShorts and nameInts stay null.
            if(listResult == 0) {
                // Writes the shared static sequence field, so this handler affects state seen by
                // other code that reads Packet.lastSequence.
                Packet.lastSequence = input.readShort();
                short count = input.readShort();
                if(count > 0) {
                    names = new String[count];
                    nameShorts = new short[count];
                    nameInts = new int[count];
                    for(int i = 0; i < count; i++) {
                        names[i] = readString(input, input.readShort());
                        nameShorts[i] = input.readShort();
                        nameInts[i] = input.readInt();
                    }
                }
            }
            // Six shorts sit between the list section and the mode field. They are consumed only
            // to reach mode.
            for(int i = 0; i < 6; i++) {
                input.readShort();
            }
            short mode = input.readShort();
            // Mode 1 layout: a skipped short, detailResult, then (only when detailResult is 0)
            // five stats, an entry list and two length-prefixed strings.
            if(mode == 1) {
                input.readShort();
                short detailResult = input.readShort();
                if(detailResult == 0) {
                    stat1 = input.readShort();
                    stat2 = input.readShort();
                    stat3 = input.readShort();
                    stat4 = input.readShort();
                    stat5 = input.readShort();
                    short entryCount = input.readShort();
                    if(entryCount > 0) {
                        entries = new PlayerEntry[entryCount];
                        for(int i = 0; i < entryCount; i++) {
                            entries[i] = readEntry(input);
                        }
                    }
                    text1 = readString(input, input.readShort());
                    text2 = readString(input, input.readShort());
                }
                sender.sendPlayerUpdate(listResult, names, nameShorts, nameInts, mode, detailResult, stat1, stat2, stat3, stat4, stat5, entries, text1, text2);
                return;
            }
            // Mode 2 has the same stats and entries as mode 1, but its two trailing shorts are
            // discarded. The texts come from the static GameScreen3.label and GameScreen3.footer
            // instead of the payload.
            if(mode == 2) {
                input.readShort();
                short detailResult = input.readShort();
                if(detailResult == 0) {
                    stat1 = input.readShort();
                    stat2 = input.readShort();
                    stat3 = input.readShort();
                    stat4 = input.readShort();
                    stat5 = input.readShort();
                    short entryCount = input.readShort();
                    if(entryCount > 0) {
                        entries = new PlayerEntry[entryCount];
                        for(int i = 0; i < entryCount; i++) {
                            entries[i] = readEntry(input);
                        }
                    }
                    input.readShort();
                    input.readShort();
                }
                sender.sendPlayerUpdate(listResult, names, nameShorts, nameInts, mode, detailResult, stat1, stat2, stat3, stat4, stat5, entries, GameScreen3.label, GameScreen3.footer);
                return;
            }
            // Any mode other than 1 or 2 reads no detail section. It reports detailResult as -1,
            // leaves the stats at -1, and leaves entries and texts null.
            sender.sendPlayerUpdate(listResult, names, nameShorts, nameInts, mode, (short)-1, stat1, stat2, stat3, stat4, stat5, entries, text1, text2);
            return;
        } catch(IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    /**
     * Branches on packet.reserved. With 12 the payload is a byte block; with 11 it is a string.
     * Any other value calls sendBlob(true, null, 0, null, 0) without reading.
     */
    private void handleFileData(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        byte data[] = null;
        String text = null;
        boolean isData = true;
        short dataId = 0;
        short textCode = 0;
        if(packet.reserved == 12) {
            try {
                input.skipBytes(2);
                // The reserved-12 layout sets the shared Packet.lastSequence before reading its
                // own id.
                Packet.lastSequence = input.readShort();
                dataId = input.readShort();
                input.skipBytes(4);
                short kind = input.readShort();
                short length = input.readShort();
                // The byte block is only copied when kind is 1 and its length lies strictly
                // between 20 and 4096. A length of 20 or of 4096 is rejected, and data then stays
                // null while dataId is still reported.
                if(kind == 1 && length > 20 && length < 4096) {
                    data = new byte[length];
                    for(int i = 0; i < length; i++) {
                        data[i] = input.readByte();
                    }
                }
            } catch(IOException ignored) { }
        } else
        if(packet.reserved == 11) {
            try {
                input.skipBytes(2);
                textCode = input.readShort();
                short length = input.readShort();
                if(length > 0) {
                    text = readString(input, length);
                }
            } catch(IOException ignored) { }
            // isData is cleared after the try block, so a text packet is reported as text even if
            // the string read failed.
            isData = false;
        }
        sender.sendBlob(isData, data, dataId, text, textCode);
    }

    /**
     * Layout: two skipped shorts, listId, count, then count records of (length-prefixed string,
     * short, int). The three arrays share one index per record and stay null when count is zero or
     * negative.
     */
    private void handleNameList(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        String names[] = null;
        short nameShorts[] = null;
        int nameInts[] = null;
        short listId = 0;
        try {
            input.readShort();
            input.readShort();
            listId = input.readShort();
            short count = input.readShort();
            if(count > 0) {
                names = new String[count];
                nameShorts = new short[count];
                nameInts = new int[count];
                for(int i = 0; i < count; i++) {
                    names[i] = readString(input, input.readShort());
                    nameShorts[i] = input.readShort();
                    nameInts[i] = input.readInt();
                }
            }
        } catch(IOException ignored) { }
        sender.sendList(names, nameShorts, nameInts, listId);
    }

    /**
     * Same layout as handleNameList, except that each record starts with an extra short id. The
     * sender receives names first and the ids as the fourth argument.
     */
    private void handleNameShorts(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        short ids[] = null;
        String names[] = null;
        short nameShorts[] = null;
        int nameInts[] = null;
        short listId = 0;
        try {
            input.readShort();
            input.readShort();
            listId = input.readShort();
            short count = input.readShort();
            if(count > 0) {
                ids = new short[count];
                names = new String[count];
                nameShorts = new short[count];
                nameInts = new int[count];
                for(int i = 0; i < count; i++) {
                    ids[i] = input.readShort();
                    names[i] = readString(input, input.readShort());
                    nameShorts[i] = input.readShort();
                    nameInts[i] = input.readInt();
                }
            }
        } catch(IOException ignored) { }
        sender.sendTable(names, nameShorts, nameInts, ids, listId);
    }

    /**
     * Parses one inline entry followed by a table of slots, but only when result is 0. The inline
     * entry has its own field order, with the trailing short extra read between the entry and the
     * slot table.
     */
    private void handleVectorList(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        short extra = 0;
        PlayerEntry entry = null;
        short result = 0;
        short slotIds[] = null;
        Vector slotEntries[] = null;
        try {
            input.readShort();
            result = input.readShort();
            if(result == 0) {
                int entryId = input.readInt();
                String name = readString(input, input.readShort());
                byte kind = input.readByte();
                short rawLevel = input.readShort();
                short level;
                // Same level mapping as in readEntry. A raw value of 10 gives 10 % 3 = 1, so 10/3
                // = 3 plus 86 = 89. A raw value of 9 gives 3. A raw value of 300 gives 100, which
                // is reset to 0.
                if(rawLevel % 3 != 0) {
                    level = (short)(rawLevel / 3);
                    level += 86;
                } else {
                    level = (short)(rawLevel / 3);
                    if(level >= 100) {
                        level = 0;
                    }
                }
                int firstInt = input.readInt();
                int secondInt = input.readInt();
                int thirdInt = input.readInt();
                short firstShort = input.readShort();
                short secondShort = input.readShort();
                byte lastByte = input.readByte();
                extra = input.readShort();
                // The inline layout has no field for the entry's fourth constructor argument, so 0
                // is passed there. The final byte is widened to short as the last argument.
                entry = new PlayerEntry(entryId, name, kind, (short)0, level, firstInt, secondInt, thirdInt, firstShort, secondShort, (short)lastByte);
                short slotCount = input.readShort();
                // Both arrays are sized from slotCount before any slot is read. A failure
                // mid-table leaves later slotIds at 0 and later slotEntries null.
                slotIds = new short[slotCount];
                slotEntries = new Vector[slotCount];
                for(int i = 0; i < slotCount; i++) {
                    slotIds[i] = input.readShort();
                    // Two bytes between each slot id and its entry count are skipped. Each slot's
                    // entries are then read with readEntry into a Vector.
                    input.skipBytes(2);
                    short entryCount = input.readShort();
                    Vector vector = new Vector();
                    for(int j = 0; j < entryCount; j++) {
                        PlayerEntry slotEntry = readEntry(input);
                        vector.addElement(slotEntry);
                    }

                    slotEntries[i] = vector;
                }

            }
        } catch(IOException ignored) { }
        sender.sendSlot(result, slotIds, slotEntries, entry, extra);
    }

    /**
     * The header (skipped short, result, count) is read in its own try. If that fails, result and
     * count stay 0 and the slot arrays stay null.
     */
    private void handleVectorTable(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        short count = 0;
        short result = 0;
        short slotIds[] = null;
        Vector slotEntries[] = null;
        try {
            input.readShort();
            result = input.readShort();
            count = input.readShort();
        } catch(IOException ignored) { }
        // Slots are only parsed when result is 0 and count is positive. Each slot has the same
        // layout as the slot table in handleVectorList.
        if(result == 0 && count > 0) {
            try {
                slotIds = new short[count];
                slotEntries = new Vector[count];
                for(int i = 0; i < count; i++) {
                    slotIds[i] = input.readShort();
                    input.skipBytes(2);
                    short entryCount = input.readShort();
                    Vector vector = new Vector();
                    for(int j = 0; j < entryCount; j++) {
                        PlayerEntry entry = readEntry(input);
                        vector.addElement(entry);
                    }

                    slotEntries[i] = vector;
                }

            } catch(IOException ignored) { }
        }
        sender.sendSlots(result, slotIds, slotEntries);
    }

    /**
     * A nonzero result marks failure and leaves entries null. On success the method skips six
     * bytes and two length-prefixed byte runs, then reads a counted entry list.
     */
    private void handleEquipList(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        PlayerEntry entries[] = null;
        boolean success = true;
        try {
            input.skipBytes(2);
            int result = input.readShort();
            if(result != 0) {
                success = false;
            } else {
                input.skipBytes(6);
                int length = input.readShort();
                if(length > 0) {
                    // Each length prefix here counts raw bytes to skip; a zero or negative length
                    // skips nothing.
                    input.skipBytes(length);
                }
                length = input.readShort();
                if(length > 0) {
                    input.skipBytes(length);
                }
                int count = input.readShort();
                entries = new PlayerEntry[count];
                for(int i = 0; i < count; i++) {
                    entries[i] = readEntry(input);
                }

            }
        } catch(IOException ignored) { }
        sender.sendItems(success, entries);
    }

    /**
     * Reports acceptance when the result short after the 2-byte header is 0 or 102. Any other
     * value, or a failed read, reports false.
     */
    private void handleFlag(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        boolean accepted = false;
        try {
            input.skipBytes(2);
            int result = input.readShort();
            if(result == 0 || result == 102) {
                accepted = true;
            }
        } catch(IOException ignored) { }
        sender.sendAck(accepted);
    }

    private void handleEntries(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        // 16 is the listId reported when the payload is too short to supply one.
        short listId = 16;
        PlayerEntry entries[] = null;
        try {
            input.skipBytes(2);
            listId = input.readShort();
            int count = input.readShort();
            entries = new PlayerEntry[count];
            for(int i = 0; i < count; i++) {
                entries[i] = readEntry(input);
            }

        } catch(IOException ignored) { }
        sender.sendItemList(listId, entries);
    }

    /**
     * The header gives a record count, and each record is parsed into the same local variables.
     * The single sender call therefore carries the fields of the last record read.
     */
    private void handleRecords(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        PlayerEntry entry = null;
        byte kind = 0;
        int recordId = 0;
        short amount = 0;
        byte state = 0;
        byte hasEntry = 0;
        byte data[] = null;
        short count = 0;
        try {
            input.readShort();
            count = input.readShort();
        } catch(IOException ignored) { }
        for(int i = 0; i < count; i++) {
            try {
                kind = input.readByte();
                input.readInt();
                recordId = input.readInt();
                amount = input.readShort();
                state = input.readByte();
                hasEntry = input.readByte();
                // entry is only replaced when hasEntry is exactly 1. A later record without an
                // entry keeps the one read for an earlier record.
                if(hasEntry == 1) {
                    entry = readEntry(input);
                }
                // Each record ends with a length-prefixed byte run, which is copied into a new
                // data array each iteration.
                short length = input.readShort();
                data = new byte[length];
                for(int j = 0; j < length; j++) {
                    data[j] = input.readByte();
                }

            } catch(IOException ignored) { }
        }

        sender.sendTrade(kind, entry, recordId, amount, state, hasEntry, data);
    }

    /**
     * A message length below 1 returns without calling the sender. Otherwise the string is
     * followed by an int code.
     */
    private void handleMessage(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        String message = null;
        int code = 0;
        try {
            input.readShort();
            short length = input.readShort();
            if(length < 1) {
                return;
            }
            message = readString(input, length);
            code = input.readInt();
        } catch(IOException ignored) { }
        sender.sendMessageCode(message, code);
    }

    /**
     * Same field layout as the mode 1 detail section of handleItemData. A result other than 0
     * reports -1 stats with null entries and texts.
     */
    private void handleDetail(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        short result = -1;
        short stat1 = -1;
        short stat2 = -1;
        short stat3 = -1;
        short stat4 = -1;
        short stat5 = -1;
        String text1 = null;
        String text2 = null;
        PlayerEntry entries[] = null;
        try {
            input.readShort();
            result = input.readShort();
            if(result == 0) {
                stat1 = input.readShort();
                stat2 = input.readShort();
                stat3 = input.readShort();
                stat4 = input.readShort();
                stat5 = input.readShort();
                short entryCount = input.readShort();
                if(entryCount > 0) {
                    entries = new PlayerEntry[entryCount];
                    for(int i = 0; i < entryCount; i++) {
                        entries[i] = readEntry(input);
                    }
                }
                text1 = readString(input, input.readShort());
                text2 = readString(input, input.readShort());
            }
        } catch(IOException ignored) { }
        sender.sendStats(result, stat1, stat2, stat3, stat4, stat5, entries, text1, text2);
    }

    /**
     * The string length is a single signed byte here, unlike the short prefixes elsewhere. A byte
     * of 0 or less makes readString return an empty string.
     */
    private void handleByteString(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        byte kind = -1;
        short length = 0;
        String text = null;
        try {
            input.readShort();
            kind = input.readByte();
            length = input.readByte();
            text = readString(input, length);
        } catch(IOException ignored) { }
        sender.sendText(kind, text);
    }

    /**
     * Layout matches handleDetail, but it reports a success flag instead of the raw result. Each
     * text is only read when its length is positive, otherwise it stays null rather than empty.
     */
    private void handleInfo(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        boolean success = true;
        short stat1 = -1;
        short stat2 = -1;
        short stat3 = -1;
        short stat4 = -1;
        short stat5 = -1;
        PlayerEntry entries[] = null;
        String text1 = null;
        String text2 = null;
        short result = 0;
        short entryCount = 0;
        try {
            input.readShort();
            result = input.readShort();
            if(result != 0) {
                success = false;
            } else {
                stat1 = input.readShort();
                stat2 = input.readShort();
                stat3 = input.readShort();
                stat4 = input.readShort();
                stat5 = input.readShort();
                entryCount = input.readShort();
                entries = new PlayerEntry[entryCount];
                for(int i = 0; i < entryCount; i++) {
                    entries[i] = readEntry(input);
                }

                short length = input.readShort();
                if(length > 0) {
                    text1 = readString(input, length);
                }
                length = input.readShort();
                if(length > 0) {
                    text2 = readString(input, length);
                }
            }
        } catch(IOException ignored) { }
        sender.sendSetup(success, stat1, stat2, stat3, stat4, stat5, entries, text1, text2);
    }

    /**
     * Reads a title and then count rows of three bytes plus two length-prefixed strings. A title
     * length below 1 returns before any sender call.
     */
    private void handleTable(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        String title = null;
        byte count = 0;
        byte firstBytes[] = null;
        byte secondBytes[] = null;
        byte thirdBytes[] = null;
        String firstTexts[] = null;
        String secondTexts[] = null;
        try {
            input.readShort();
            short length = input.readShort();
            if(length < 1) {
                return;
            }
            title = readString(input, length);
            input.readShort();
            // The row count is one signed byte, so the table holds at most 127 rows.
            count = input.readByte();
            firstBytes = new byte[count];
            secondBytes = new byte[count];
            thirdBytes = new byte[count];
            firstTexts = new String[count];
            secondTexts = new String[count];
            for(int i = 0; i < count; i++) {
                firstBytes[i] = input.readByte();
                secondBytes[i] = input.readByte();
                thirdBytes[i] = input.readByte();
                firstTexts[i] = readString(input, input.readShort());
                secondTexts[i] = readString(input, input.readShort());
            }

        } catch(IOException ignored) { }
        sender.sendRecord(title, firstBytes, secondBytes, thirdBytes, firstTexts, secondTexts);
    }

    /**
     * The title's length prefix sits after an 8-byte header.
     */
    private void handleTitle(Packet packet) {
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(packet.payload));
        String title = null;
        try {
            input.skipBytes(8);
            short length = input.readShort();
            title = readString(input, length);
        } catch(IOException ignored) { }
        sender.sendRequest(title);
    }

    /**
     * After a 6-byte header, one code byte selects the parser. Each parser reads from the same
     * stream, so it starts right after the code byte. Codes 59 and 60 only toggle visibility, and
     * unknown codes do nothing.
     */
    private void handleActionGroup(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        try {
            input.skipBytes(6);
            byte code = input.readByte();
            switch(code) {
            case 49: // '1'
                handleSlotUpdate(input);
                return;

            case 51: // '3'
                handleBuffBytes(input);
                return;

            case 52: // '4'
                handlePairFlags(input);
                return;

            case 53: // '5'
                handleBytesCount(input);
                return;

            case 54: // '6'
                handleBlockData(input);
                return;

            case 62: // '>'
                handleGridData(input);
                return;

            case 57: // '9'
                handleStatusBlock(input);
                return;

            case 58: // ':'
                handleConfigBlock(input);
                return;

            case 59: // ';'
                sender.setVisible(true);
                return;

            case 60: // '<'
                sender.setVisible(false);
                return;

            case 64: // '@'
                handleFlagOnly(input);
                return;
            }
        } catch(IOException ignored) { }
    }

    /**
     * Only one byte matters: the one after 11 skipped bytes. It stays -1 if the payload is too
     * short.
     */
    private void handleSlotUpdate(DataInputStream input) {
        byte slot = -1;
        try {
            input.skipBytes(11);
            slot = input.readByte();
        } catch(IOException ignored) { }
        sender.sendCommand(slot);
    }

    /**
     * Count comes before kind here, the reverse of handleBytesCount. Swapping these two handlers
     * would misread both fields.
     */
    private void handleBuffBytes(DataInputStream input) {
        byte kind = 0;
        byte values[] = null;
        try {
            byte count = input.readByte();
            kind = input.readByte();
            values = new byte[count];
            for(int i = 0; i < count; i++) {
                values[i] = input.readByte();
            }

        } catch(IOException ignored) { }
        sender.sendBytes(kind, values);
    }

    /**
     * A zero third byte means the third value repeats the first and no fourth byte is read. Any
     * other value means the next byte holds the third value.
     */
    private void handlePairFlags(DataInputStream input) {
        byte first = 0;
        byte second = 0;
        boolean sameAsFirst = false;
        byte third = 0;
        try {
            first = input.readByte();
            second = input.readByte();
            sameAsFirst = input.readByte() == 0;
            if(sameAsFirst) {
                third = first;
            } else {
                third = input.readByte();
            }
        } catch(IOException ignored) { }
        sender.sendFlags(first, second, sameAsFirst, third);
    }

    /**
     * Kind comes first, then a count byte and that many value bytes.
     */
    private void handleBytesCount(DataInputStream input) {
        byte kind = 0;
        byte values[] = null;
        try {
            kind = input.readByte();
            byte count = input.readByte();
            values = new byte[count];
            for(int i = 0; i < count; i++) {
                values[i] = input.readByte();
            }

        } catch(IOException ignored) { }
        sender.sendPayload(kind, values);
    }

    /**
     * The values occupy a fixed 53-byte region after count. The unused part is skipped before the
     * trailing byte. For example, a count of 10 skips 43 bytes.
     */
    private void handleBlockData(DataInputStream input) {
        byte first = 0;
        byte second = 0;
        byte values[] = null;
        byte last = 0;
        try {
            input.skipBytes(1);
            first = input.readByte();
            second = input.readByte();
            byte count = input.readByte();
            values = new byte[count];
            for(int i = 0; i < count; i++) {
                values[i] = input.readByte();
            }

            // With a count of 0 no skip happens and last stays 0, so the trailing byte is only
            // read for a non-empty region.
            if(count > 0) {
                input.skipBytes(53 - count);
                last = input.readByte();
            }
            input.close();
        } catch(IOException ignored) { }
        sender.sendPacket(first, second, values, last);
    }

    /**
     * Reads three ints, then discards an int and 136 bytes. Four size bytes follow, then four
     * 33-byte rows. Only the first three sizes and rows are kept.
     */
    private void handleGridData(DataInputStream input) {
        Vector lists[] = null;
        int values[] = new int[3];
        try {
            for(int i = 0; i < 3; i++) {
                values[i] = input.readInt();
            }

            input.readInt();
            input.skipBytes(4);
            input.skipBytes(132);
            byte sizes[] = new byte[3];
            lists = new Vector[3];
            // The fourth size byte is read only to keep the stream aligned; it has no list.
            for(int i = 0; i < 4; i++) {
                byte size = input.readByte();
                if(i < 3) {
                    lists[i] = new Vector();
                    sizes[i] = size;
                }
            }

            for(int i = 0; i < 4; i++) {
                for(int j = 0; j < 33; j++) {
                    byte value = input.readByte();
                    // Each row is always read in full (33 bytes), but only its first sizes[i]
                    // values are kept. A size of 0 or less keeps none; a size above 33 keeps all
                    // 33.
                    if(i < 3 && j < sizes[i]) {
                        lists[i].addElement(new Integer(value));
                    }
                }

            }

        } catch(IOException ignored) { }
        sender.sendVectors(lists, values);
    }

    /**
     * A fixed-layout status record read field by field, with skips between groups. The skips and
     * fixed counts (33-byte block, three 33-byte list rows) must match the sender's format
     * exactly, because nothing here re-synchronises.
     */
    private void handleStatusBlock(DataInputStream input) {
        byte kind = 0;
        byte first = 0;
        byte second = 0;
        byte third = 0;
        int number = 0;
        byte firstBytes[] = new byte[3];
        byte secondBytes[] = new byte[3];
        byte block[] = null;
        Vector lists[] = new Vector[3];
        byte fourth = 0;
        byte last = 0;
        try {
            kind = input.readByte();
            input.skipBytes(6);
            first = input.readByte();
            second = input.readByte();
            third = input.readByte();
            number = input.readInt();
            // DataInputStream.skip can skip fewer bytes than asked. Over an in-memory stream with
            // bytes left it skips them all.
            input.skip(3L);
            for(int i = 0; i < 3; i++) {
                firstBytes[i] = input.readByte();
            }

            input.skip(5L);
            // The four extra bytes, and moreBytes and trailingBytes below, are consumed only to
            // reach the fields after them; they are not passed on.
            byte extraBytes[] = new byte[4];
            for(int i = 0; i < 4; i++) {
                extraBytes[i] = input.readByte();
            }

            for(int i = 0; i < 3; i++) {
                secondBytes[i] = input.readByte();
            }

            input.skip(1L);
            block = new byte[33];
            for(int i = 0; i < 33; i++) {
                block[i] = input.readByte();
            }

            byte moreBytes[] = new byte[3];
            for(int i = 0; i < 3; i++) {
                moreBytes[i] = input.readByte();
            }

            input.skip(1L);
            byte listSizes[] = new byte[3];
            for(int i = 0; i < 3; i++) {
                listSizes[i] = input.readByte();
            }

            input.skip(1L);
            // Each of the three lists reads a full 33-byte row and keeps the first listSizes[i]
            // entries as Integer objects.
            for(int i = 0; i < 3; i++) {
                lists[i] = new Vector();
                for(int j = 0; j < 33; j++) {
                    byte value = input.readByte();
                    if(j < listSizes[i]) {
                        lists[i].addElement(new Integer(value));
                    }
                }

            }

            input.skip(33L);
            fourth = input.readByte();
            input.skip(5L);
            byte trailingBytes[] = new byte[3];
            for(int i = 0; i < 3; i++) {
                trailingBytes[i] = input.readByte();
            }

            last = input.readByte();
        } catch(IOException ignored) { }
        sender.sendDetailedState(kind, first, second, third, number, firstBytes, secondBytes, block, lists, fourth, last);
    }

    /**
     * Parses a configuration record made of fixed-width regions. Every branch consumes the same
     * number of bytes, so later fields stay aligned whichever optional parts are present.
     */
    private void handleConfigBlock(DataInputStream input) {
        byte first = 0;
        byte second = 0;
        byte third = 0;
        byte fourth = 0;
        byte fifth = 0;
        boolean hasTriple = false;
        byte triple[] = null;
        boolean hasValues = false;
        byte values[] = null;
        Vector lists[] = null;
        byte trailing[] = new byte[3];
        try {
            input.skipBytes(6);
            first = input.readByte();
            second = input.readByte();
            third = input.readByte();
            fourth = input.readByte();
            fifth = input.readByte();
            input.readByte();
            // When the triple flag is not 1, its three bytes are still skipped, so the region is
            // always 3 bytes.
            hasTriple = input.readByte() == 1;
            if(hasTriple) {
                triple = new byte[3];
                for(int i = 0; i < 3; i++) {
                    triple[i] = input.readByte();
                }

            } else {
                input.skipBytes(3);
            }
            hasValues = input.readByte() == 1;
            // The values region always spans 20 bytes after the count. With values present, count
            // bytes are read and 20 minus count are skipped. For example, a count of 6 reads 6 and
            // skips 14.
            byte count = input.readByte();
            values = new byte[count];
            if(hasValues) {
                for(int i = 0; i < count; i++) {
                    values[i] = input.readByte();
                }

                input.skipBytes(20 - count);
            } else {
                // without explicit values every slot defaults to 55
                for(int i = 0; i < count; i++) {
                    values[i] = 55;
                }

                input.skipBytes(20);
            }
            lists = new Vector[3];
            // Each list slot spans 22 bytes: a presence byte, then 21 bytes. When present, those
            // 21 are a size byte, size values and 20 minus size skipped bytes. When absent, all 21
            // are skipped and lists[i] stays null.
            for(int i = 0; i < 3; i++) {
                byte present = input.readByte();
                if(present == 1) {
                    byte size = input.readByte();
                    Vector vector = new Vector();
                    for(int j = 0; j < size; j++) {
                        vector.addElement(new Integer(input.readByte()));
                    }

                    lists[i] = vector;
                    input.skipBytes(20 - size);
                } else {
                    input.skipBytes(21);
                }
            }

            for(int i = 0; i < 3; i++) {
                trailing[i] = input.readByte();
            }

        } catch(IOException ignored) { }
        sender.sendFullState(first, second, third, fourth, fifth, hasTriple, triple, values, lists, trailing);
    }

    /**
     * Locks only when the byte after the code is exactly 28. Any other value, or a failed read,
     * unlocks.
     */
    private void handleFlagOnly(DataInputStream input) {
        boolean matched = false;
        try {
            int value = input.readByte();
            if(value == 28) {
                matched = true;
            }
        } catch(Exception ignored) { }
        sender.setLocked(matched);
    }

    /**
     * After 4 skipped bytes, a code byte selects the parser. The finally block closes the stream
     * on every path, including the early return inside case 14 and a caught IOException.
     */
    private void handleSecondary(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        try {
            input.skipBytes(4);
            byte code = input.readByte();
            switch(code) {
            case 11: // '\013'
                handleIntPair(input);
                break;

            case 13: // '\r'
                handleSettingsRaw(input);
                break;

            case 12: // '\f'
                handleRoomData(input);
                break;

            case 14: // '\016'
            {
                // Code 14 reads its two ints inline and reports them with the first sendOption
                // flag false. Code 59 reports true with -1 placeholders.
                byte option = (byte)Packet.readIntLE(input);
                int value = Packet.readIntLE(input);
                sender.sendOption(false, option, value);
                return;
            }

            case 18: // '\022'
                handleBufferData(input);
                break;

            case 27: // '\033'
                sender.setPaused(true);
                break;

            case 29: // '\035'
                handleIndexed(input);
                break;

            case 31: // '\037'
                handleInts(input);
                break;

            case 36: // '$'
                handleRange(input);
                break;

            case 34: // '"'
                handleMapData(input);
                break;

            case 35: // '#'
                handleIntArray(input);
                break;

            case 52: // '4'
                sender.setPaused(false);
                break;

            case 39: // '\''
                handleSettings(input);
                break;

            case 40: // '('
                handleCounts(input);
                break;

            case 59: // ';'
                sender.sendOption(true, (byte)-1, -1);
                break;
            }
        } catch(IOException ignored) { return; } finally {
        if(input != null)
            try {
                input.close();
                input = null;
            }
            catch(IOException ignored) { }
        }
    }

    /**
     * Skips 16 bytes, reads two ints with Packet.readIntLE, and consumes a third one that is not
     * passed on.
     */
    private void handleIntPair(DataInputStream input) throws IOException {
        input.skipBytes(16);
        int first = Packet.readIntLE(input);
        int second = Packet.readIntLE(input);
        Packet.readIntLE(input);
        sender.sendPair(first, second);
    }

    /**
     * Seven ints are read in sequence. Two are positive-means-true flags, two are values, one is
     * narrowed to a byte kind, and two are discarded.
     */
    private void handleSettings(DataInputStream input) {
        boolean firstFlag = Packet.readIntLE(input) > 0;
        Packet.readIntLE(input);
        int firstValue = Packet.readIntLE(input);
        boolean secondFlag = Packet.readIntLE(input) > 0;
        int secondValue = Packet.readIntLE(input);
        byte kind = (byte)Packet.readIntLE(input);
        Packet.readIntLE(input);
        sender.sendSettings(firstFlag, firstValue, secondFlag, secondValue, kind);
    }

    /**
     * Reads a fixed region of 39 ints, each narrowed to a byte. The count that follows says how
     * many of them are meaningful.
     */
    private void handleBufferData(DataInputStream input) {
        byte buffer[] = new byte[39];
        for(int i = 0; i < 39; i++) {
            buffer[i] = (byte)Packet.readIntLE(input);
        }

        // clampCount keeps the copy inside the buffer. A count of 50 copies all 39, a negative
        // count copies none, and a count of 7 copies the first 7.
        int length = clampCount(Packet.readIntLE(input), buffer.length);
        byte used[] = new byte[length];
        for(int i = 0; i < length; i++) {
            used[i] = buffer[i];
        }

        buffer = null;
        int first = Packet.readIntLE(input);
        int second = Packet.readIntLE(input);
        sender.sendBuffer(used, first, second);
    }

    /**
     * Unlike the fixed-size parsers, the array length comes straight from the stream. The int that
     * follows the count is discarded before the kind byte.
     */
    private void handleIndexed(DataInputStream input) throws IOException {
        int index = Packet.readIntLE(input);
        int count = Packet.readIntLE(input);
        Packet.readIntLE(input);
        byte kind = input.readByte();
        int values[] = new int[count];
        for(int i = 0; i < count; i++) {
            values[i] = Packet.readIntLE(input);
        }

        sender.sendIndexed(index, kind, values);
    }

    /**
     * The sender receives the eight values first and the two header ints in reverse read order;
     * the discarded middle int is skipped.
     */
    private void handleInts(DataInputStream input) {
        int first = Packet.readIntLE(input);
        Packet.readIntLE(input);
        int second = Packet.readIntLE(input);
        int values[] = new int[8];
        for(int i = 0; i < 8; i++) {
            values[i] = Packet.readIntLE(input);
        }

        sender.sendInts(values, second, first);
    }

    /**
     * Parses two clamped int lists around a 10-by-4 byte table and several flags. Each list region
     * is always 39 ints long, whatever its count.
     */
    private void handleMapData(DataInputStream input) throws IOException {
        int buffer[] = new int[39];
        for(int i = 0; i < 39; i++) {
            buffer[i] = Packet.readIntLE(input);
        }

        int length = clampCount(Packet.readIntLE(input), buffer.length);
        int firstList[] = new int[length];
        for(int i = 0; i < length; i++) {
            firstList[i] = buffer[i];
        }

        buffer = null;
        // The ten rows are always read in full, four signed bytes each, with no count.
        int rows[][] = new int[10][4];
        for(int i = 0; i < 10; i++) {
            for(int j = 0; j < 4; j++) {
                rows[i][j] = input.readByte();
            }

        }

        boolean firstFlag = Packet.readIntLE(input) > 0;
        boolean secondFlag = Packet.readIntLE(input) > 0;
        Packet.readIntLE(input);
        int firstValue = Packet.readIntLE(input);
        int secondValue = Packet.readIntLE(input);
        boolean thirdFlag = Packet.readIntLE(input) > 0;
        // A full 39-int region is consumed here so the second list's region is reached; its
        // contents are not reported.
        int skippedList[] = new int[39];
        for(int i = 0; i < 39; i++) {
            skippedList[i] = Packet.readIntLE(input);
        }

        int secondBuffer[] = new int[39];
        for(int i = 0; i < 39; i++) {
            secondBuffer[i] = Packet.readIntLE(input);
        }

        int secondLength = clampCount(Packet.readIntLE(input), secondBuffer.length);
        int secondList[] = new int[secondLength];
        for(int i = 0; i < secondLength; i++) {
            secondList[i] = secondBuffer[i];
        }

        sender.sendMap(firstList, rows, secondList, firstValue, secondValue, firstFlag, secondFlag, thirdFlag);
    }

    /**
     * Argument order differs from read order: the sender gets first, then third, then second, then
     * the flag byte.
     */
    private void handleCounts(DataInputStream input) throws IOException {
        int first = Packet.readIntLE(input);
        int second = Packet.readIntLE(input);
        int third = Packet.readIntLE(input);
        boolean flag = input.readByte() > 0;
        Packet.readIntLE(input);
        sender.sendCounts(first, third, second, flag);
    }

    /**
     * One leading int is discarded, then eight values and five further ints are read in order.
     */
    private void handleRange(DataInputStream input) {
        Packet.readIntLE(input);
        int values[] = new int[8];
        for(int i = 0; i < 8; i++) {
            values[i] = Packet.readIntLE(input);
        }

        int first = Packet.readIntLE(input);
        int second = Packet.readIntLE(input);
        int third = Packet.readIntLE(input);
        int fourth = Packet.readIntLE(input);
        int fifth = Packet.readIntLE(input);
        sender.sendRange(values, first, second, third, fourth, fifth);
    }

    /**
     * One leading int is discarded, then four ints are read.
     */
    private void handleIntArray(DataInputStream input) {
        Packet.readIntLE(input);
        int values[] = new int[4];
        for(int i = 0; i < 4; i++) {
            values[i] = Packet.readIntLE(input);
        }

        sender.sendIntArray(values);
    }

    /**
     * A long fixed-layout record. Each counted list sits in a region of fixed capacity (45, 8 and
     * 36 ints, a 4-by-29 grid, 10 byte rows). Each region is always read to its full length, so
     * the clamped count only decides how many values are kept.
     */
    private void handleRoomData(DataInputStream input) throws IOException {
        boolean firstFlags[] = new boolean[4];
        for(int i = 0; i < 4; i++) {
            firstFlags[i] = Packet.readIntLE(input) > 0;
        }

        Packet.readIntLE(input);
        Packet.readIntLE(input);
        Packet.readIntLE(input);
        boolean firstFlag = Packet.readIntLE(input) > 0;
        Packet.readIntLE(input);
        int firstValue = Packet.readIntLE(input);
        boolean secondFlag = Packet.readIntLE(input) > 0;
        int secondValue = Packet.readIntLE(input);
        byte kind = (byte)Packet.readIntLE(input);
        Packet.readIntLE(input);
        int thirdValue = Packet.readIntLE(input);
        boolean secondFlags[] = new boolean[4];
        for(int i = 0; i < 4; i++) {
            secondFlags[i] = Packet.readIntLE(input) > 0;
        }

        // For example, a count of 60 keeps all 45 values, while a count of 3 keeps the first 3 and
        // reads and discards the other 42.
        int firstCount = clampCount(Packet.readIntLE(input), 45);
        int firstList[] = new int[firstCount];
        for(int i = 0; i < 45; i++) {
            int value = Packet.readIntLE(input);
            if(i < firstCount) {
                firstList[i] = value;
            }
        }

        int secondCount = clampCount(Packet.readIntLE(input), 8);
        int secondList[] = new int[secondCount];
        for(int i = 0; i < 8; i++) {
            int value = Packet.readIntLE(input);
            if(i < secondCount) {
                secondList[i] = value;
            }
        }

        int thirdCount = clampCount(Packet.readIntLE(input), 36);
        int thirdList[] = new int[thirdCount];
        for(int i = 0; i < 36; i++) {
            int value = Packet.readIntLE(input);
            if(i < thirdCount) {
                thirdList[i] = value;
            }
        }

        int gridWidth = clampCount(Packet.readIntLE(input), 29);
        // gridWidth limits each row's kept width, while every row still consumes 29 ints. With a
        // width of 10, each of the 4 rows keeps columns 0 to 9.
        int grid[][] = new int[4][gridWidth];
        for(int i = 0; i < 4; i++) {
            for(int j = 0; j < 29; j++) {
                int value = Packet.readIntLE(input);
                if(j < gridWidth) {
                    grid[i][j] = value;
                }
            }

        }

        int quad[] = new int[4];
        for(int i = 0; i < 4; i++) {
            quad[i] = Packet.readIntLE(input);
        }

        // This 4-by-29 table has no count and is kept whole.
        int table[][] = new int[4][29];
        for(int i = 0; i < 4; i++) {
            for(int j = 0; j < 29; j++) {
                table[i][j] = Packet.readIntLE(input);
            }

        }

        int rowCount = clampCount(Packet.readIntLE(input), 10);
        int rows[][] = new int[rowCount][4];
        // All ten 4-byte rows are consumed. Only the first rowCount rows are stored, since rows
        // has exactly rowCount rows.
        for(int i = 0; i < 10; i++) {
            byte cell0 = input.readByte();
            byte cell1 = input.readByte();
            byte cell2 = input.readByte();
            byte cell3 = input.readByte();
            if(i < rowCount) {
                rows[i][0] = cell0;
                rows[i][1] = cell1;
                rows[i][2] = cell2;
                rows[i][3] = cell3;
            }
        }

        int fourthValue = Packet.readIntLE(input);
        int fifthValue = Packet.readIntLE(input);
        int sixthValue = Packet.readIntLE(input);
        int seventhValue = Packet.readIntLE(input);
        int eighthValue = Packet.readIntLE(input);
        int ninthValue = Packet.readIntLE(input);
        int tenthValue = Packet.readIntLE(input);
        int eleventhValue = Packet.readIntLE(input);
        int twelfthValue = Packet.readIntLE(input);
        sender.sendRoomState(firstFlags, firstFlag, firstValue, secondFlag, secondValue, kind, thirdValue, secondFlags, firstList, secondList, thirdList, grid, quad, table, rows, fourthValue, fifthValue, sixthValue, seventhValue, eighthValue, ninthValue, tenthValue, eleventhValue, twelfthValue);
    }

    /**
     * Same fixed-region rule as handleRoomData. The 45-slot and 36-slot lists read each slot
     * whether or not it is kept, so the fields after them stay at fixed positions.
     */
    private void handleSettingsRaw(DataInputStream input) {
        int firstValue = Packet.readIntLE(input);
        Packet.readIntLE(input);
        Packet.readIntLE(input);
        Packet.readIntLE(input);
        boolean flags[] = new boolean[4];
        for(int i = 0; i < 4; i++) {
            flags[i] = Packet.readIntLE(input) > 0;
        }

        int firstCount = clampCount(Packet.readIntLE(input), 45);
        int firstList[] = new int[firstCount];
        // Values past firstCount are read and dropped in the else branch; skipping that read would
        // shift every later field.
        for(int i = 0; i < 45; i++) {
            if(i < firstCount) {
                firstList[i] = Packet.readIntLE(input);
            } else {
                Packet.readIntLE(input);
            }
        }

        Packet.readIntLE(input);
        int eight[] = new int[8];
        for(int i = 0; i < 8; i++) {
            eight[i] = Packet.readIntLE(input);
        }

        int secondValue = Packet.readIntLE(input);
        int thirdValue = Packet.readIntLE(input);
        int fourthValue = Packet.readIntLE(input);
        int fifthValue = Packet.readIntLE(input);
        int sixthValue = Packet.readIntLE(input);
        int seventhValue = Packet.readIntLE(input);
        int eighthValue = Packet.readIntLE(input);
        int ninthValue = Packet.readIntLE(input);
        int secondCount = clampCount(Packet.readIntLE(input), 36);
        int secondList[] = new int[secondCount];
        for(int i = 0; i < 36; i++) {
            if(i < secondCount) {
                secondList[i] = Packet.readIntLE(input);
            } else {
                Packet.readIntLE(input);
            }
        }

        int tenthValue = Packet.readIntLE(input);
        byte kind = (byte)Packet.readIntLE(input);
        sender.sendGrid(firstValue, flags, firstList, eight, secondValue, thirdValue, fourthValue, fifthValue, sixthValue, seventhValue, eighthValue, ninthValue, secondList, tenthValue, kind);
    }

    /**
     * The sub-type is stored in the payload's last two bytes, while the data starts at byte 4. An
     * empty payload, or one too short for the skip to land exactly, returns without dispatch.
     */
    private void handleWidget(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        try {
            // available() on a fresh ByteArrayInputStream is the payload length. For 20 bytes: the
            // readShort moves to 2, the skip of 16 moves to 18, and the sub-type is read from
            // bytes 18 and 19.
            int available = byteStream.available();
            if(available <= 0) {
                return;
            }
            input.readShort();
            // the sub-type sits in the last two bytes; read it, then rewind past the header
            if(input.skip(available - 2 - 2) != available - 2 - 2) {
                return;
            }
            short subType = input.readShort();
            // No mark was set, so reset returns to the start of the payload. The skip of 4 then
            // positions the shared DataInputStream at the first data byte for the sub-parser.
            byteStream.reset();
            byteStream.skip(4L);
            switch(subType) {
            case 1: // '\001'
                handleExtendedBytes(input);
                break;

            case 2: // '\002'
                handleFlagBytes(input);
                break;

            case 3: // '\003'
                handleBytesWithInt(input);
                break;

            case 4: // '\004'
                handleLongPacket(input);
                break;

            case 5: // '\005'
                handleNamedBlock(input);
                break;
            }
            input.close();
            input = null;
            byteStream.close();
            byteStream = null;
        } catch(IOException ignored) { }
    }

    /**
     * Fixed sequence of signed bytes and big-endian ints. Any failure stops reading, and the
     * sender gets the fields read so far with zeros for the rest.
     */
    private void handleExtendedBytes(DataInputStream input) {
        byte first = 0;
        byte second = 0;
        byte third = 0;
        byte fourth = 0;
        int firstInt = 0;
        byte fifth = 0;
        int secondInt = 0;
        int thirdInt = 0;
        byte pair[] = new byte[2];
        byte last = 0;
        try {
            first = input.readByte();
            second = input.readByte();
            third = input.readByte();
            fourth = input.readByte();
            firstInt = input.readInt();
            fifth = input.readByte();
            secondInt = input.readInt();
            thirdInt = input.readInt();
            pair[0] = input.readByte();
            pair[1] = input.readByte();
            last = input.readByte();
        } catch(Exception ignored) { }
        sender.sendExtended(first, second, third, fourth, firstInt, fifth, secondInt, thirdInt, pair, last);
    }

    /**
     * Two positive-means-true flag bytes followed by three raw bytes.
     */
    private void handleFlagBytes(DataInputStream input) {
        boolean flags[] = new boolean[2];
        byte first = 0;
        byte second = 0;
        byte third = 0;
        try {
            flags[0] = input.readByte() > 0;
            flags[1] = input.readByte() > 0;
            first = input.readByte();
            second = input.readByte();
            third = input.readByte();
        } catch(Exception ignored) { }
        sender.sendFlagBytes(flags, first, second, third);
    }

    /**
     * Five bytes, one big-endian int, then two bytes.
     */
    private void handleBytesWithInt(DataInputStream input) {
        byte first = 0;
        byte second = 0;
        byte third = 0;
        byte fourth = 0;
        byte fifth = 0;
        int number = 0;
        byte sixth = 0;
        byte seventh = 0;
        try {
            first = input.readByte();
            second = input.readByte();
            third = input.readByte();
            fourth = input.readByte();
            fifth = input.readByte();
            number = input.readInt();
            sixth = input.readByte();
            seventh = input.readByte();
        } catch(Exception ignored) { }
        sender.sendBytesWithInt(first, second, third, fourth, fifth, number, sixth, seventh);
    }

    /**
     * Reads ten header bytes, seven ints and six 128-byte blocks in that order. The blocks are
     * allocated up front, so they are never null even if reading stops early.
     */
    private void handleLongPacket(DataInputStream input) {
        byte first = 0;
        byte second = 0;
        byte pair[] = new byte[2];
        byte third = 0;
        byte fourth = 0;
        byte fifth = 0;
        byte sixth = 0;
        byte seventh = 0;
        byte eighth = 0;
        int firstInt = 0;
        int secondInt = 0;
        int thirdInt = 0;
        int fourthInt = 0;
        int fifthInt = 0;
        int sixthInt = 0;
        int seventhInt = 0;
        byte firstBlock[] = new byte[128];
        byte secondBlock[] = new byte[128];
        byte thirdBlock[] = new byte[128];
        byte fourthBlock[] = new byte[128];
        byte fifthBlock[] = new byte[128];
        byte sixthBlock[] = new byte[128];
        try {
            first = input.readByte();
            second = input.readByte();
            pair[0] = input.readByte();
            pair[1] = input.readByte();
            third = input.readByte();
            fourth = input.readByte();
            fifth = input.readByte();
            sixth = input.readByte();
            seventh = input.readByte();
            eighth = input.readByte();
            firstInt = input.readInt();
            secondInt = input.readInt();
            thirdInt = input.readInt();
            fourthInt = input.readInt();
            fifthInt = input.readInt();
            sixthInt = input.readInt();
            seventhInt = input.readInt();
            for(int i = 0; i < 128; i++) {
                firstBlock[i] = input.readByte();
            }

            for(int i = 0; i < 128; i++) {
                secondBlock[i] = input.readByte();
            }

            for(int i = 0; i < 128; i++) {
                thirdBlock[i] = input.readByte();
            }

            for(int i = 0; i < 128; i++) {
                fourthBlock[i] = input.readByte();
            }

            for(int i = 0; i < 128; i++) {
                fifthBlock[i] = input.readByte();
            }

            for(int i = 0; i < 128; i++) {
                sixthBlock[i] = input.readByte();
            }

        } catch(Exception ignored) { }
        sender.sendLongBlock(first, second, pair, third, fourth, fifth, sixth, seventh, eighth, firstInt, secondInt, thirdInt, fourthInt, fifthInt, sixthInt, seventhInt, firstBlock, secondBlock, thirdBlock, fourthBlock, fifthBlock, sixthBlock);
    }

    /**
     * Reads two bytes, skips four, then fills a 512-byte buffer that is both decoded into a name
     * and passed on raw.
     */
    private void handleNamedBlock(DataInputStream input) {
        byte first = 0;
        byte second = 0;
        String name = "";
        byte raw[] = new byte[512];
        try {
            first = input.readByte();
            second = input.readByte();
            input.skip(4L);
            for(int i = 0; i < raw.length; i++) {
                raw[i] = input.readByte();
            }

            // new String(byte[]) decodes with the platform default charset. trim strips leading
            // and trailing characters at or below space, including NUL padding. If the buffer read
            // fails, name stays empty.
            name = new String(raw);
            name = name.trim();
        } catch(Exception ignored) { }
        sender.sendNamed(first, second, name, raw);
    }

    /**
     * Header: 4 skipped bytes, a code byte, a rank byte, 2 skipped bytes and one discarded int.
     * The code selects a parser or a direct sender action. Only code 49 uses rank, and unknown
     * codes return before any sender call.
     */
    private void handleExtended(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        try {
            input.skipBytes(4);
            byte code = input.readByte();
            byte rank = input.readByte();
            input.skipBytes(2);
            Packet.readIntLE(input);
            switch(code) {
            case 49: // '1'
                handleRankBytes(input, rank);
                break;

            case 81: // 'Q'
            {
                // Debug is enabled only when the int is exactly 1; any other value disables it.
                boolean enabled = Packet.readIntLE(input) == 1;
                sender.setDebug(enabled);
                break;
            }

            case 63: // '?'
                handleByteValue(input);
                break;

            case 113: // 'q'
                handleToggle(input);
                break;

            case 75: // 'K'
                sender.ping();
                break;

            case 52: // '4'
                sender.requestRetry();
                break;

            case 74: // 'J'
                sender.setSilent(true);
                break;

            case 67: // 'C'
                sender.setSilent(false);
                break;

            case 53: // '5'
                sender.resetConnection();
                break;

            case 54: // '6'
                sender.requestLogout();
                break;

            case 68: // 'D'
                handleGridBlob(input);
                break;

            case 40: // '('
                handleSixShorts(input);
                break;

            case 65: // 'A'
                handleCoordsFlag(input);
                break;

            case 101: // 'e'
                sender.flush();
                break;

            case 114: // 'r'
                handleTimeStamp(input);
                break;

            case 102: // 'f'
                handleSixShortsB(input);
                break;

            default:
                return;
            }
        } catch(IOException ignored) { return; } finally {
        if(input != null)
            try {
                input.close();
                input = null;
            }
            catch(IOException ignored) { }
        }
    }

    /**
     * Skips 4 bytes, then reports the low byte of the next int.
     */
    private void handleByteValue(DataInputStream input) throws IOException {
        input.skipBytes(4);
        byte value = (byte)Packet.readIntLE(input);
        sender.sendOpcode(value);
    }

    /**
     * Six shorts read through Packet.readShortLE. handleSixShortsB reads the same layout but
     * reports through sendShortsAlt.
     */
    private void handleSixShorts(DataInputStream input) {
        short first = Packet.readShortLE(input);
        short second = Packet.readShortLE(input);
        short third = Packet.readShortLE(input);
        short fourth = Packet.readShortLE(input);
        short fifth = Packet.readShortLE(input);
        short sixth = Packet.readShortLE(input);
        sender.sendShorts(first, second, third, fourth, fifth, sixth);
    }

    private void handleToggle(DataInputStream input) throws IOException {
        // Any nonzero byte mutes.
        boolean muted = input.readByte() != 0;
        sender.setMuted(muted);
    }

    private void handleSixShortsB(DataInputStream input) {
        short first = Packet.readShortLE(input);
        short second = Packet.readShortLE(input);
        short third = Packet.readShortLE(input);
        short fourth = Packet.readShortLE(input);
        short fifth = Packet.readShortLE(input);
        short sixth = Packet.readShortLE(input);
        sender.sendShortsAlt(first, second, third, fourth, fifth, sixth);
    }

    /**
     * Six ints are widened into longs, two are kept, one is discarded, and two more are turned
     * into minute and second parts.
     */
    private void handleTimeStamp(DataInputStream input) {
        long values[] = new long[6];
        for(int i = 0; i < values.length; i++) {
            values[i] = Packet.readIntLE(input);
        }

        int first = Packet.readIntLE(input);
        int second = Packet.readIntLE(input);
        Packet.readIntLE(input);
        // The minute and second parts come from two separate ints. For example, reads of 125 and
        // 125 give 125 / 60 = 2 minutes and 125 % 60 = 5 seconds.
        int minutes = Packet.readIntLE(input) / 60;
        int seconds = Packet.readIntLE(input) % 60;
        sender.sendLongs(values, first, second, minutes, seconds);
    }

    /**
     * The rank comes from the handleExtended header. After 4 skipped bytes come three bytes and
     * one discarded int.
     */
    private void handleRankBytes(DataInputStream input, byte rank) {
        byte first = 0;
        byte second = 0;
        byte third = 0;
        try {
            input.skipBytes(4);
            first = input.readByte();
            second = input.readByte();
            third = input.readByte();
            Packet.readIntLE(input);
        } catch(IOException ignored) { }
        sender.sendQuad(first, second, third, rank);
    }

    /**
     * Reads a value, a coordinate pair gated by a flag, two state ints, a second pair and a kind
     * byte.
     */
    private void handleCoordsFlag(DataInputStream input) {
        int value = 0;
        int coords[] = new int[2];
        int moreCoords[] = new int[2];
        byte kind = 0;
        boolean flag = false;
        try {
            input.skipBytes(4);
            value = Packet.readIntLE(input);
            boolean hasCoords = Packet.readIntLE(input) == 1;
            // The coordinates are always read to keep the stream aligned. They are zeroed
            // afterwards when the flag int is not exactly 1.
            coords[0] = Packet.readIntLE(input);
            coords[1] = Packet.readIntLE(input);
            if(!hasCoords) {
                coords[0] = 0;
                coords[1] = 0;
            }
            int firstState = Packet.readIntLE(input);
            int secondState = Packet.readIntLE(input);
            // The flag is set when either state int equals 3.
            flag = firstState == 3 || secondState == 3;
            moreCoords[0] = Packet.readIntLE(input);
            moreCoords[1] = Packet.readIntLE(input);
            kind = input.readByte();
        } catch(IOException ignored) { }
        sender.sendPlayers(value, coords, moreCoords, kind, flag);
    }

    /**
     * Each grid cell and pair member is an int narrowed to a byte. The two trailing shorts and two
     * final bytes are consumed without being reported.
     */
    private void handleGridBlob(DataInputStream input) {
        byte kind = 0;
        byte grid[][] = new byte[11][12];
        int pairs[][] = new int[32][2];
        int firstPair[] = new int[2];
        int secondPair[] = new int[2];
        byte value = 0;
        byte last = 0;
        try {
            kind = input.readByte();
            input.skipBytes(3);
            for(int i = 0; i < 11; i++) {
                for(int j = 0; j < 12; j++) {
                    grid[i][j] = (byte)Packet.readIntLE(input);
                }

            }

            for(int i = 0; i < 32; i++) {
                pairs[i][0] = (byte)Packet.readIntLE(input);
                pairs[i][1] = (byte)Packet.readIntLE(input);
            }

            firstPair[0] = (byte)Packet.readIntLE(input);
            firstPair[1] = (byte)Packet.readIntLE(input);
            secondPair[0] = (byte)Packet.readIntLE(input);
            secondPair[1] = (byte)Packet.readIntLE(input);
            value = (byte)Packet.readIntLE(input);
            Packet.readShortLE(input);
            Packet.readShortLE(input);
            last = input.readByte();
            input.readByte();
            input.readByte();
        } catch(IOException ignored) { }
        sender.sendGroups(kind, grid, pairs, firstPair, secondPair, value, last);
    }

    /**
     * Header: two shorts, a code byte and 3 skipped bytes. Every sub-parser then skips its own
     * further 8 bytes before its fields, except code 47, which only sends a heartbeat.
     */
    private void handleNotice(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        try {
            input.readShort();
            input.readShort();
            byte code = input.readByte();
            input.skipBytes(3);
            switch(code) {
            case 17: // '\021'
                handleTwoBytes(input);
                break;

            case 21: // '\025'
                handleTwoByteCode(input);
                break;

            case 27: // '\033'
                handleFourBytes(input);
                break;

            case 23: // '\027'
                handleQuadArrays(input);
                break;

            case 9: // '\t'
                handleFourteenBytes(input);
                break;

            case 35: // '#'
                handleLongBlock(input);
                break;

            case 25: // '\031'
                handleFourteenB(input);
                break;

            case 19: // '\023'
                handleTwoByteB(input);
                break;

            case 29: // '\035'
                handleLenBytes(input);
                break;

            case 39: // '\''
                handleBigBlock(input);
                break;

            case 47: // '/'
                sender.sendHeartbeat();
                break;
            }
            input.close();
            input = null;
            byteStream.close();
            byteStream = null;
        } catch(IOException ignored) { }
    }

    /**
     * Reads the byte after the 8-byte skip, skips 3 more, then reads the second byte.
     */
    private void handleTwoBytes(DataInputStream input) {
        byte first = 0;
        byte second = 0;
        try {
            input.skipBytes(8);
            first = input.readByte();
            input.skipBytes(3);
            second = input.readByte();
        } catch(IOException ignored) { }
        sender.sendPairByte(first, second);
    }

    /**
     * Four consecutive bytes after the 8-byte skip.
     */
    private void handleFourBytes(DataInputStream input) {
        byte first = 0;
        byte second = 0;
        byte third = 0;
        byte fourth = 0;
        try {
            input.skipBytes(8);
            first = input.readByte();
            second = input.readByte();
            third = input.readByte();
            fourth = input.readByte();
        } catch(IOException ignored) { }
        sender.sendQuadByte(first, second, third, fourth);
    }

    /**
     * A flag byte is followed by 16 bytes, split by index into four 4-byte arrays: bytes 0 to 3, 4
     * to 7, 8 to 11 and 12 to 15.
     */
    private void handleQuadArrays(DataInputStream input) {
        byte flag = 0;
        byte first[] = (byte[])null;
        byte second[] = (byte[])null;
        byte third[] = (byte[])null;
        byte fourth[] = (byte[])null;
        try {
            input.skipBytes(8);
            flag = input.readByte();
            first = new byte[4];
            second = new byte[4];
            third = new byte[4];
            fourth = new byte[4];
            for(int i = 0; i < 16; i++) {
                if(i < 4) {
                    first[i] = input.readByte();
                }
                if(i >= 4 && i < 8) {
                    second[i - 4] = input.readByte();
                }
                if(i >= 8 && i < 12) {
                    third[i - 8] = input.readByte();
                }
                if(i >= 12) {
                    fourth[i - 12] = input.readByte();
                }
            }

        } catch(IOException ignored) { }
        sender.sendFourBlobs(flag != 0, first, second, third, fourth);
    }

    /**
     * Reads 17 bytes and keeps only the first 14, so three bytes are dropped before the three
     * trailing bytes and the pair.
     */
    private void handleFourteenBytes(DataInputStream input) {
        byte values[] = new byte[14];
        byte first = 0;
        byte second = 0;
        byte third = 0;
        byte pair[] = new byte[2];
        try {
            input.skipBytes(8);
            for(int i = 0; i < 17; i++) {
                byte value = input.readByte();
                if(i <= 13) {
                    values[i] = value;
                }
            }

            first = input.readByte();
            second = input.readByte();
            third = input.readByte();
            pair[0] = input.readByte();
            pair[1] = input.readByte();
        } catch(IOException ignored) { }
        sender.sendBlobWithBytes(values, first, second, third, pair);
    }

    /**
     * Same shape as handleTwoByteB, but reported through sendPairC.
     */
    private void handleTwoByteCode(DataInputStream input) {
        byte first = 0;
        byte second = 0;
        try {
            input.skipBytes(8);
            first = input.readByte();
            second = input.readByte();
        } catch(Exception ignored) { }
        sender.sendPairC(first, second);
    }

    /**
     * Reads two 128-byte blocks, an index, a value, two groups of four ints and a last byte. It
     * then jumps into a table of 17-byte rows to collect one row's items.
     */
    private void handleLongBlock(DataInputStream input) {
        byte kind = 0;
        byte firstBlock[] = null;
        byte secondBlock[] = null;
        byte index = 0;
        byte value = 0;
        int firstValues[] = new int[4];
        int secondValues[] = new int[4];
        byte last = 0;
        Vector items = new Vector();
        try {
            input.skipBytes(8);
            kind = input.readByte();
            firstBlock = new byte[128];
            for(int i = 0; i < 128; i++) {
                firstBlock[i] = input.readByte();
            }

            secondBlock = new byte[128];
            for(int i = 0; i < 128; i++) {
                secondBlock[i] = input.readByte();
            }

            index = input.readByte();
            value = input.readByte();
            input.skipBytes(1);
            for(int i = 0; i < 4; i++) {
                firstValues[i] = Packet.readIntLE(input);
            }

            for(int i = 0; i < 4; i++) {
                secondValues[i] = Packet.readIntLE(input);
            }

            last = input.readByte();
            // skip to the 17-byte row selected by index; a zero byte ends the row
            int offset = 17 * index;
            // A negative index gives a negative offset, so the skip is not done and row 0 is read.
            // For example, an index of 2 skips 34 bytes.
            if(offset > 0) {
                input.skipBytes(offset);
            }
            for(int i = 0; i < 17; i++) {
                byte item = input.readByte();
                if(item == 0) {
                    break;
                }
                items.addElement(new Integer(item));
            }

        } catch(IOException ignored) { }
        sender.sendComplex(kind, firstBlock, secondBlock, index, value, firstValues, secondValues, last, items);
    }

    /**
     * A count byte gives the number of value bytes after the kind byte.
     */
    private void handleLenBytes(DataInputStream input) {
        byte kind = 0;
        byte values[] = null;
        try {
            input.skipBytes(8);
            kind = input.readByte();
            byte count = input.readByte();
            values = new byte[count];
            for(int i = 0; i < count; i++) {
                values[i] = input.readByte();
            }

        } catch(IOException ignored) { }
        sender.sendDataBlob(kind, values);
    }

    private void handleTwoByteB(DataInputStream input) {
        byte first = 0;
        byte second = 0;
        try {
            input.skipBytes(8);
            first = input.readByte();
            second = input.readByte();
        } catch(IOException ignored) { }
        sender.sendPairB(first, second);
    }

    /**
     * Large fixed record. The count byte is widened to an unsigned value, two list groups have
     * fixed row widths of 14 and 40, and a 4x4x3 cube follows. Unlike most parsers, any exception,
     * not only IOException, is printed and the sender still gets the partial fields.
     */
    private void handleBigBlock(DataInputStream input) {
        int number = 0;
        byte kind = 0;
        byte header[] = null;
        short count = 0;
        byte quad[] = new byte[4];
        int values[] = new int[20];
        byte mode = 0;
        Vector firstLists[] = new Vector[4];
        Vector secondLists[] = new Vector[4];
        byte seatBytes[] = new byte[4];
        byte cube[][][] = (byte[][][])null;
        byte pair[] = new byte[2];
        byte state = 0;
        byte eightBytes[] = new byte[8];
        byte lastBytes[] = new byte[4];
        try {
            input.skipBytes(8);
            number = Packet.readIntLE(input);
            kind = input.readByte();
            header = new byte[32];
            for(int i = 0; i < 32; i++) {
                header[i] = input.readByte();
            }

            count = input.readByte();
            // Turns the signed byte into its unsigned value; a stored byte of -56 becomes 200.
            if(count < 0) {
                count += 256;
            }
            for(int i = 0; i < 4; i++) {
                quad[i] = input.readByte();
            }

            input.readByte();
            input.skipBytes(1);
            Packet.readIntLE(input);
            Packet.readIntLE(input);
            Packet.readIntLE(input);
            Packet.readIntLE(input);
            for(int i = 0; i < 20; i++) {
                values[i] = Packet.readIntLE(input);
            }

            int moreValues[] = new int[20];
            for(int i = 0; i < 20; i++) {
                moreValues[i] = Packet.readIntLE(input);
            }

            Packet.readIntLE(input);
            Packet.readIntLE(input);
            Packet.readIntLE(input);
            mode = input.readByte();
            byte firstSizes[] = new byte[4];
            for(int i = 0; i < 4; i++) {
                firstSizes[i] = input.readByte();
            }

            // Each of the four first lists reads a full 14-byte row and keeps the first
            // firstSizes[i] values.
            for(int i = 0; i < 4; i++) {
                firstLists[i] = new Vector();
                for(int j = 0; j < 14; j++) {
                    byte value = input.readByte();
                    if(j < firstSizes[i]) {
                        firstLists[i].addElement(new Integer(value));
                    }
                }

            }

            byte secondSizes[] = new byte[4];
            for(int i = 0; i < 4; i++) {
                secondSizes[i] = input.readByte();
            }

            for(int i = 0; i < 4; i++) {
                secondLists[i] = new Vector();
                // Second lists follow the same rule with 40-byte rows.
                for(int j = 0; j < 40; j++) {
                    byte value = input.readByte();
                    if(j < secondSizes[i]) {
                        secondLists[i].addElement(new Integer(value));
                    }
                }

            }

            for(int i = 0; i < 4; i++) {
                seatBytes[i] = input.readByte();
            }

            cube = new byte[4][4][3];
            for(int i = 0; i < 4; i++) {
                for(int j = 0; j < 4; j++) {
                    for(int k = 0; k < 3; k++) {
                        cube[i][j][k] = input.readByte();
                    }

                }

            }

            pair[0] = input.readByte();
            pair[1] = input.readByte();
            input.skipBytes(1);
            Packet.readIntLE(input);
            Packet.readIntLE(input);
            input.readByte();
            state = input.readByte();
            for(int i = 0; i < 8; i++) {
                eightBytes[i] = input.readByte();
            }

            input.readByte();
            input.readByte();
            for(int i = 0; i < 4; i++) {
                lastBytes[i] = input.readByte();
            }

        } catch(Exception exception) {
            exception.printStackTrace();
        }
        sender.sendBigPacket(number, kind, header, count, quad, values, mode, firstLists, secondLists, seatBytes, cube, pair, state, eightBytes, lastBytes);
    }

    /**
     * Two bytes, then a fixed 14-byte array.
     */
    private void handleFourteenB(DataInputStream input) {
        byte first = 0;
        byte second = 0;
        byte values[] = null;
        try {
            input.skipBytes(8);
            first = input.readByte();
            second = input.readByte();
            values = new byte[14];
            for(int i = 0; i < 14; i++) {
                values[i] = input.readByte();
            }

        } catch(IOException ignored) { }
        sender.sendTriple(first, second, values);
    }

    /**
     * The payload holds a length-prefixed command block. The block is copied into data, and its
     * byte at index 2 selects the action. Sub-parsers index into data directly instead of reading
     * a stream.
     */
    public void handleCommand(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        try {
            input.skipBytes(2);
            short length = input.readShort();
            byte data[] = new byte[length];
            // A single read on the ByteArrayInputStream copies as many bytes as remain, up to
            // length. If fewer remain, the tail of data stays zero.
            input.read(data);
            input.close();
            input = null;
            short code = data[2];
            switch(code) {
            case 6: // '\006'
                sender.notifyServer();
                break;

            case 12: // '\f'
                sender.sendByteCode(data[3]);
                break;

            case 59: // ';'
                sender.setWaiting(true);
                break;

            case 16: // '\020'
                sender.setWaiting(false);
                break;

            case 10: // '\n'
                sender.sendAckByte(data[3]);
                break;

            case 14: // '\016'
                handleIntPairs(data);
                break;

            case 13: // '\r'
                handleBlockArray(data, true);
                break;

            case 11: // '\013'
                handleBlockArray(data, false);
                break;

            case 5: // '\005'
                handleCountedBytes(data);
                break;

            case 2: // '\002'
                handleFlagArray(data);
                break;

            case 3: // '\003'
                handleStatusBytes(data);
                break;
            }
        } catch(IOException ignored) { return; } finally {
        if(input != null)
            try {
                input.close();
                input = null;
            }
            catch(IOException ignored) { }
        }
    }

    /**
     * The flag comes from data[1], and 13 bytes are copied from data[3] through data[15].
     */
    private void handleFlagArray(byte data[]) {
        boolean flag = data[1] != 0;
        byte values[] = new byte[13];
        for(int i = 0; i < 13; i++) {
            values[i] = data[3 + i];
        }

        sender.sendBlobFlag(flag, values);
    }

    /**
     * The flag is set when data[3] is 3 or more. The fourth value reported is data[1], taken out
     * of order.
     */
    private void handleStatusBytes(byte data[]) {
        boolean flag = data[3] >= 3;
        byte first = data[4];
        byte second = data[5];
        byte third = data[6];
        byte fourth = data[1];
        sender.sendFlagBytes4(flag, first, second, third, fourth);
    }

    /**
     * data[4] gives the count of bytes copied from data[5] onward. For example, a count of 3
     * copies data[5] to data[7].
     */
    private void handleCountedBytes(byte data[]) {
        byte kind = data[3];
        byte values[] = new byte[data[4]];
        for(int i = 0; i < data[4]; i++) {
            values[i] = data[5 + i];
        }

        sender.sendBlobByte(kind, values);
    }

    /**
     * Four 5-byte entries start at data[3], each a key byte followed by a big-endian int, so the
     * keys sit at 3, 8, 13 and 18.
     */
    private void handleIntPairs(byte data[]) {
        int offset = 3;
        int keys[] = new int[4];
        int values[] = new int[4];
        try {
            for(int i = 0; i < 4; i++) {
                keys[i] = data[offset];
                offset++;
                // A fresh 4-byte window over data is built for each int so DataInputStream decodes
                // it big-endian.
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data, offset, 4);
                DataInputStream input = new DataInputStream(byteStream);
                values[i] = input.readInt();
                input.close();
                input = null;
                byteStream.close();
                byteStream = null;
                offset += 4;
            }

        } catch(IOException ignored) { }
        sender.sendIntPair(keys, values);
    }

    /**
     * Layout: data[0] is the receiver's own seat index, data[3] is the header length, and the
     * header is followed by the block length. Then come four seat entries, each a seat index, a
     * state byte, blockLength bytes and one value byte.
     */
    private void handleBlockArray(byte data[], boolean flag) {
        byte ownIndex = 0;
        byte header[] = null;
        byte blockLength = 0;
        byte seats[] = new byte[4];
        boolean empty[] = new boolean[4];
        byte seatValues[] = new byte[4];
        byte blocks[][] = (byte[][])null;
        try {
            ownIndex = data[0];
            int i = 0;
            int copied = 0;
            header = new byte[data[3]];
            for(; i < data[3]; i++) {
                header[i] = data[4 + i];
            }
            // i equals the header length here. For example, a header length of 2 puts blockLength
            // at data[6] and the first seat at data[7].
            blockLength = data[4 + i];
            int offset = 5 + i;
            blocks = new byte[4][blockLength];
            for(int j = 0; j < 4; j++) {
                seats[j] = data[offset];
                // A state byte of 0 or 2 marks the seat empty. Either way the entry spans
                // blockLength plus 3 bytes, so the next seat starts at the same place.
                if(data[offset + 1] != 0 && data[offset + 1] != 2) {
                    empty[j] = false;
                    int start = offset + 2;
                    // Blocks are stored by the seat number read from the entry, not by the loop
                    // index. The seat matching ownIndex keeps an all-zero block.
                    if(seats[j] != ownIndex) {
                        for(copied = 0; copied < blockLength; copied++) {
                            blocks[seats[j]][copied] = data[start + copied];
                        }
                    }
                    offset = start + blockLength;
                } else {
                    empty[j] = true;
                    offset = offset + 2 + blockLength;
                }
                seatValues[seats[j]] = data[offset];
                offset++;
            }

        } catch(Exception exception) {
            exception.printStackTrace();
        }
        sender.sendFullBlob(ownIndex, header, blockLength, seats, empty, seatValues, blocks, flag);
    }

    /**
     * The length short counts the body plus a trailing 2-byte record code. The body is copied
     * first and the code read after it; a length of 10 gives an 8-byte body. The record parser
     * then reads from a new stream over only the body.
     */
    public void handleExtended2(Packet packet) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(packet.payload);
        DataInputStream input = new DataInputStream(byteStream);
        try {
            input.skipBytes(2);
            short length = input.readShort();
            byte body[] = new byte[length - 2];
            input.read(body);
            int code = input.readShort();
            input.close();
            input = null;
            // The stream over the payload is closed before input is reassigned, so the finally
            // block closes the body stream.
            input = new DataInputStream(new ByteArrayInputStream(body));
            switch(code) {
            case 403: 
                handleRecordA(input);
                break;

            case 406:
                handleRecordB(input);
                break;

            case 407:
                handleRecordD(input);
                break;

            case 408:
                handleRecordE(input);
                break;

            case 409:
                handleRecordC(input);
                break;

            case 410:
                handleRecordF(input);
                break;

            case 411:
                handleRecordG(input);
                break;

            case 412: 
                handleLargeRecord(input, false);
                break;

            case 413: 
                handleLargeRecord(input, true);
                break;

            case 417:
                sender.sendReset();
                break;
            }
        } catch(IOException ignored) { return; } finally {
        if(input != null)
            try {
                input.close();
                input = null;
            }
            catch(IOException ignored) { }
        }
    }

    /**
     * Reads an int, skips 16 bytes, and narrows the next int to a byte kind before three more
     * ints.
     */
    private void handleRecordA(DataInputStream input) {
        int first = 0;
        byte kind = 0;
        int second = 0;
        int third = 0;
        int fourth = 0;
        try {
            first = input.readInt();
            input.skipBytes(16);
            kind = (byte)input.readInt();
            second = input.readInt();
            third = input.readInt();
            fourth = input.readInt();
        } catch(IOException ignored) { }
        sender.sendIntQuint(first, kind, second, third, fourth);
    }

    /**
     * An int, a 26-byte block filled by one read call, and a second int.
     */
    private void handleRecordB(DataInputStream input) {
        int first = 0;
        byte block[] = new byte[26];
        int second = 0;
        try {
            first = input.readInt();
            input.read(block);
            second = input.readInt();
        } catch(IOException ignored) { }
        sender.sendIntBlob(first, second, block);
    }

    /**
     * Four ints and a 32-byte block, then a value and a flag that is set only when its int is
     * exactly 1.
     */
    private void handleRecordC(DataInputStream input) {
        int value = 0;
        int values[] = new int[4];
        boolean flag = false;
        byte block[] = new byte[32];
        try {
            values[0] = input.readInt();
            values[1] = input.readInt();
            values[2] = input.readInt();
            values[3] = input.readInt();
            input.read(block);
            value = input.readInt();
            flag = input.readInt() == 1;
        } catch(IOException ignored) { }
        sender.sendIntsFlag(value, values, flag, block);
    }

    /**
     * An 8-byte block followed by two ints.
     */
    private void handleRecordD(DataInputStream input) {
        byte block[] = new byte[8];
        int first = 0;
        int second = 0;
        try {
            input.read(block);
            first = input.readInt();
            second = input.readInt();
        } catch(IOException ignored) { }
        sender.sendByteRange(block, first, second);
    }

    /**
     * Skips 4 bytes and reports the next two bytes.
     */
    private void handleRecordE(DataInputStream input) {
        byte pair[] = new byte[2];
        try {
            input.skipBytes(4);
            input.read(pair);
        } catch(IOException ignored) { }
        sender.sendBytesRaw(pair);
    }

    /**
     * Reports one int, or 0 if the body is too short.
     */
    private void handleRecordF(DataInputStream input) {
        int value = 0;
        try {
            value = input.readInt();
        } catch(IOException ignored) { }
        sender.sendInt(value);
    }

    /**
     * Reports four ints; unread slots stay 0.
     */
    private void handleRecordG(DataInputStream input) {
        int values[] = new int[4];
        try {
            for(int i = 0; i < 4; i++)
                values[i] = input.readInt();

        } catch(IOException ignored) { }
        sender.sendIntsOnly(values);
    }

    /**
     * One fixed layout shared by records 412 and 413; the caller's flag is the only difference and
     * is passed straight on. Note that the two 8-byte runs come before the 32-byte block even
     * though the sender gets them in a different order.
     */
    private void handleLargeRecord(DataInputStream input, boolean flag) {
        byte kind = 0;
        byte quad[] = new byte[4];
        byte first = 0;
        byte second = 0;
        int firstInt = 0;
        int secondInt = 0;
        byte third = 0;
        byte fourth = 0;
        byte firstEight[] = new byte[8];
        byte block[] = new byte[32];
        byte secondEight[] = new byte[8];
        byte name[] = new byte[26];
        byte fifth = 0;
        byte lastQuad[] = new byte[4];
        try {
            kind = input.readByte();
            for(int i = 0; i < 4; i++) {
                quad[i] = input.readByte();
            }

            first = input.readByte();
            second = input.readByte();
            firstInt = input.readInt();
            secondInt = input.readInt();
            third = input.readByte();
            fourth = input.readByte();
            for(int i = 0; i < 8; i++) {
                firstEight[i] = input.readByte();
            }

            for(int i = 0; i < 8; i++) {
                secondEight[i] = input.readByte();
            }

            for(int i = 0; i < 32; i++) {
                block[i] = input.readByte();
            }

            for(int i = 0; i < 26; i++) {
                name[i] = input.readByte();
            }

            fifth = input.readByte();
            for(int i = 0; i < 4; i++) {
                lastQuad[i] = input.readByte();
            }

        } catch(IOException ignored) { }
        sender.sendLargeBlock(kind, quad, first, second, firstInt, secondInt, third, fourth, firstEight, secondEight, block, name, fifth, lastQuad, flag);
    }

    /**
     * Shared entry parser used by the list handlers. The stream must sit at the start of an entry.
     * Unlike the handlers, a failed read returns null instead of a partial entry, so entry arrays
     * can hold null slots.
     */
    private PlayerEntry readEntry(DataInputStream input) {
        int entryId = 0;
        String name = "";
        byte kind = 0;
        short firstShort = 0;
        short level = 0;
        int firstInt = 0;
        int secondInt = 0;
        int thirdInt = 0;
        short secondShort = 0;
        short firstUnsigned = 0;
        short secondUnsigned = 0;
        try {
            entryId = input.readInt();
            short nameLength = input.readShort();
            name = readString(input, nameLength);
            kind = input.readByte();
            firstShort = input.readShort();
            short rawLevel = input.readShort();
            // values not divisible by 3 map above 86; others map to a third, capped below 100
            if(rawLevel % 3 != 0) {
                level = (short)(rawLevel / 3);
                level += 86;
            } else {
                level = (short)(rawLevel / 3);
                if(level >= 100)
                    level = 0;
            }
            firstInt = input.readInt();
            secondInt = input.readInt();
            thirdInt = input.readInt();
            secondShort = input.readShort();
            // These two bytes are read unsigned, so their values range from 0 to 255. A third
            // unsigned byte follows and is consumed only to finish the entry.
            firstUnsigned = (short)input.readUnsignedByte();
            secondUnsigned = (short)input.readUnsignedByte();
            input.readUnsignedByte();
        } catch(IOException ignored) {
            return null;
        }
        return new PlayerEntry(entryId, name, kind, firstShort, level, firstInt, secondInt, thirdInt, secondShort, firstUnsigned, secondUnsigned);
    }

    /**
     * Bounds a count read from the stream to the range 0 to max, so arrays sized from it are never
     * negative or larger than their fixed region.
     */
    private static int clampCount(int count, int max) {
        if(count < 0)
            return 0;
        return count > max ? max : count;
    }

    /**
     * Reads exactly length bytes and decodes them as two-byte characters through Packet.readChars,
     * dropping any zero characters. A length of 0 or less reads nothing and returns an empty
     * string.
     */
    protected String readString(DataInputStream input, short length) throws IOException {
        if(length <= 0)
            return "";
        byte data[] = new byte[length];
        for(int i = 0; i < data.length; i++)
            data[i] = input.readByte();

        StringBuffer buffer = new StringBuffer();
        // An odd length still consumes every byte, but only length / 2 characters are decoded. For
        // example, 5 bytes give 2 characters.
        char chars[] = new char[data.length / 2];
        Packet.readChars(data, 0, chars, data.length / 2);
        for(int i = 0; i < chars.length; i++)
            if(chars[i] != 0)
                buffer.append(chars[i]);

        return buffer.toString();
    }

}
