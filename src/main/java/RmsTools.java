import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * In-memory copy of the entries stored in "qqindex". init must run before loadRecord or
 * saveRecord; otherwise no url matches and every save adds a new record.
 */
public class RmsTools {

    private static Vector entries = new Vector();

    /**
     * Loads the RMS index and creates RMS description entries.
     *
     */
    private static void reloadIndex() {
        entries.removeAllElements();
        boolean failure = false;
        RecordStore store = null;
        RecordEnumeration enu = null;

        try {
            store = RecordStore.openRecordStore("qqindex", true);
            enu = store.enumerateRecords(null, null, false);

            while(enu.hasNextElement()) {
                byte[] record = enu.nextRecord();

                if(record != null) {
                    ServerEntry indexEntry = new ServerEntry();
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                    indexEntry.read(in);
                    entries.addElement(indexEntry);
                }
            }
        }  catch(Throwable t) {
            System.out.println("RMSTools.initRMSIndexEntry() - exception:");
            failure = true;
            t.printStackTrace();
        } finally {
            if(enu != null) {
                enu.destroy();
                enu = null;
            }
            if(store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreNotOpenException e) {
                } catch (RecordStoreException e) {
                }
            }
        }
        // Any failure while reading the index deletes every store this MIDlet suite owns, the
        // index included, and leaves the cache empty.
        if (failure) {
            entries.removeAllElements();
            deleteAllStores();
        }
    }

    /**
     * Loads the RMS index.
     */
    public static void init() {
        reloadIndex();
    }

    /**
     * Removes all Record Stores previously added by this application.
     *
     */
    private static void deleteAllStores() {
        String[] stores = RecordStore.listRecordStores();
        if(stores == null || stores.length == 0)
            return;

        for(int i = 0; i < stores.length; i++) {
            try {
                RecordStore.deleteRecordStore(stores[i]);
            } catch(RecordStoreException e) {
            }
        }
    }

    /**
     * Adds given entry to the rms index.
     *
     * @param entry   entry to be added.
     */
    private static void writeIndexEntry(ServerEntry entry) {
        RecordStore store = null;
        ByteArrayOutputStream out = null;
        try {
            store = RecordStore.openRecordStore("qqindex", true);

            // The entry is given the ID the record is about to receive, so the stored entry holds
            // its own record ID for deleteIndexEntry.
            entry.setId(store.getNextRecordID());
            out = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(out);
            entry.write(dout);
            out.flush();
            byte[] data = out.toByteArray();
            store.addRecord(data, 0, data.length);
        } catch(RecordStoreException e) {
        }  catch(IOException e) {
        }
        finally {
            if(store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Retrieves a name of the store associated with the given url.
     *
     * @param url   find the store associated with url.
     *
     * @return String name of the store.
     */
    private static String resolveStoreName(String url){
        // Scans RMS index to determine if data for given url exists.
        for(int i = 0; i < RmsTools.entries.size(); i++){
            ServerEntry entry = (ServerEntry)RmsTools.entries.elementAt(i);
            if(entry.matchesUrl(url))
                return entry.getName();
        }

        String storeName = null;
        // With no index match, the name is the url text before the first occurrence of character
        // 46. When that character is absent or first, the whole url is used.
        int quant = url.indexOf(46);
        if(quant > 0) {
            String serverName = url.substring(0, quant);
            if (serverName != null && serverName.length() != 0)
                storeName = serverName;
        }
        else
            storeName = url;
        return storeName;
    }

    /**
     * Retrieves the record id stored in the index entry associated with the given url.
     *
     * @param url   find index entry associated with url.
     *
     * @return int  record id, or -1 if there is no entry.
     */
    private static int findStoreIndex(String url) {
        for(int i = 0; i < RmsTools.entries.size(); i++){
            ServerEntry entry = (ServerEntry)RmsTools.entries.elementAt(i);
            if(entry.matchesUrl(url))
                return entry.getVersion();
        }
        return -1;
    }

    /**
     * Loads contents of the Record Store as appropriate data type instance.
     *
     * @param entry   persistence entry object to read store data into.
     *
     * @return boolean
     */
    public static boolean loadRecord(Persistable entry) {
        byte data[] = null;
        DataInputStream din = null;

        // parse url, extract domain
        String url = entry.getFileName();
        if (url == null || url.length() <= 0)
            return false;
        String storeName = resolveStoreName(url);
        int index = findStoreIndex(url);
        // Record IDs start at 1, so -1 (no entry) and 0 both fail here.
        if (index <= 0)
            // The request is with invalid id, bail
            return false;
        data = loadSingleRecord(storeName, index);
        if(data == null)
            return false;
        try {
            din = new DataInputStream(new ByteArrayInputStream(data));
            entry.read(din);
        } catch (IOException e) {
            System.out.println("RMSTools.loadRecord() - exception:");
            e.printStackTrace();
            return false;
        }
        finally {
            if(din != null)
                try {
                    din.close();
                } catch (IOException e) {
                }
        }
        return true;
    }

    /**
     * Saves Persistable entry object to a Record Store in its raw form and adds it to the index.
     *
     * @param entry   persistence entry object.
     *
     * @return boolean
     */
    public static boolean saveRecord(Persistable entry) {
        byte data[] = null;
        ByteArrayOutputStream out = null;
        int index = 0;

        // Parse url, extract domain
        String url = entry.getFileName();
        if (url == null || url.length() <= 0)
            return false;
        String storeName = resolveStoreName(url);
        try {
            out = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(out);
            entry.write(dout);
            out.flush();
            data = out.toByteArray();
        } catch (IOException e) {
            System.out.println("RMSTools.saveRecord() - exception:");
            e.printStackTrace();
            return false;
        }
        finally {
            if(out != null)
                try {
                    out.close();
                } catch (IOException e) {
                }
        }
        if(data == null)
            return false;

        // Obtain record id of the entry for given url
        index = findStoreIndex(url);
        int recordIndex = saveSingleRecord(data, storeName, index);
        // Verify that the record has been saved
        if(recordIndex < 0)
            return false;

        // Create a new ServerEntry for given url if necessary
        if(index != recordIndex) {
            ServerEntry indexEntry = new ServerEntry(storeName, recordIndex, url);
            writeIndexEntry(indexEntry);
            entries.addElement(indexEntry);
        }
        return true;
    }

    /**
     * Loads contents of the record store's one record (associated with the given domain) into a byte buffer.
     *
     * @param storeName   record store name.
     * @param index       record ID within the store.
     *
     * @return byte[] contents of the store.
     */
    private static byte[] loadSingleRecord(String storeName, int index) {
        byte[] data = null;
        RecordStore store = null;
        try{
            // Open a store associated with the index
            store = RecordStore.openRecordStore(storeName, true);
            data = store.getRecord(index);
        }
        catch (RecordStoreException e) {
            System.out.println("RMSTools.loadSingleRecord() - exception:");
            e.printStackTrace();
        } finally {
            if (store != null)
                try {
                    store.closeRecordStore();
                } catch (Exception e) {}
        }
        return data;
    }

    /**
     * Saves contents of the byte buffer to the appropriate record store.
     *
     * @param data        byte buffer to save to the store.
     * @param storeName   record store name.
     * @param index       record ID within the store.
     *
     * @return int  record ID within the store, or -1 on failure.
     */
    private static int saveSingleRecord(byte[] data, String storeName, int index) {
        int recordIndex = -1;
        RecordStore store = null;
        try{
            // Open a store associated with the index
            store = RecordStore.openRecordStore(storeName, true);

            // check if there is enough space to save the record
            int availableSpace = store.getSizeAvailable();
            // The write goes ahead only if more than 2000 bytes would stay free; otherwise -1 is
            // returned. Example: 5000 available and 2500 of data leaves 2500, which is enough.
            if(availableSpace - data.length > 2000){
                if(index <= 0)
                    // Rms item does not exist, create a new one
                    recordIndex = store.addRecord(data, 0, data.length);
                else {
                    // If item does exist, replace with the current data
                    store.setRecord(index, data, 0, data.length);
                    recordIndex = index;
                }
            }
            else
                recordIndex = -1;
        } catch (Throwable e) {
            System.out.println("RMSTools.saveSingleRecord() - exception:");
            e.printStackTrace();
        } finally {
            if (store != null)
                try {
                    store.closeRecordStore();
                } catch (Exception e) {}
        }
        return recordIndex;
    }

    /**
     * Removes an index entry that matches the given entry.
     *
     * @param entry   entry find and delete.
     */
    private static void deleteIndexEntry(ServerEntry entry) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("qqindex", true);
            store.deleteRecord(entry.getId());
        } catch (RecordStoreException e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Removes a Record Store with the given name. Also removes all the entries
     * in the rms index that match given name
     *
     * @param name   Record store name.
     */
    public static void removeStore(String name) {
        String[] stores = RecordStore.listRecordStores();
        if(stores == null || stores.length == 0)
            return;

        for(int i = 0; i < stores.length; i++){
            // Deletes only a listed store, so a missing name causes no exception.
            if(stores[i].equals(name)){
                try {
                    RecordStore.deleteRecordStore(name);
                } catch(RecordStoreException e) {
                }
                break;
            }
        }
        stores = null;

        // Remove any entries from the index associated with the given store.
        ServerEntry entry = null;
        for(int i = 0, size = entries.size(); i < size; i++){
            entry = (ServerEntry)entries.elementAt(i);
            if(entry.getName().equals(name)) {
                deleteIndexEntry(entry);
                entries.removeElement(entry);
                // The size is refreshed and i steps back because removeElement shifts later
                // entries down one place.
                size = entries.size();
                // Stay on the same position, the next entry has moved into it
                i--;
            }
        }
    }
}
