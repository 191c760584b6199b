/*
 * Stores named binary records in one RMS record store. Record 1 is a header holding the name count
 * as one byte followed by each name in UTF, and the data for the name at index i is record 2 + i.
 * open must run first, since it sets the store name and loads the name list. beginWrite buffers
 * bytes in memory under a name, commit writes them, and openRecord reads a committed record back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class RecordStoreManager {
    private static final RecordStoreManager INSTANCE = new RecordStoreManager();
    private String storeName;
    private Vector names;
    /**
     * Maps a name to its ByteArrayOutputStream from beginWrite until commit; a second beginWrite
     * for the same name replaces the earlier buffer.
     */
    private Hashtable pendingWrites;

    public static RecordStoreManager getInstance() {
        return INSTANCE;
    }

    private RecordStoreManager() {
        names = new Vector(2);
        pendingWrites = new Hashtable();
    }

    public final void open(String name) {
        names.removeAllElements();
        storeName = name;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // The count is read as an unsigned byte, and commit writes names.size() with
            // writeByte, which keeps only the low 8 bits, so 256 names would be read back as 0.
            int count = in.readUnsignedByte();
            while (count > 0) {
                names.addElement(in.readUTF());
                count--;
            }
            in.close();
            store.closeRecordStore();
        } catch (Exception e) {
            // A missing or unreadable store leaves the name list empty
            close(store);
        }
    }

    public final DataInputStream openRecord(String name) {
        RecordStore store = null;
        try {
            if (!names.contains(name)) {
                throw new Exception(new StringBuffer(String.valueOf(name)).append(" \u8bb0\u5f55\u4e0d\u5b58\u5728").toString());
            }
            store = RecordStore.openRecordStore(storeName, false);
            // Example: with names [a, b], b is read from record 3.
            byte[] data = store.getRecord(2 + names.indexOf(name));
            store.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Throwable t) {
            close(store);
            throw rethrow(t);
        }
    }

    public final DataOutputStream beginWrite(String name, boolean isResource) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        names.indexOf(name);
        pendingWrites.put(name, bytes);
        return new DataOutputStream(bytes);
    }

    public final void commit(String name) {
        RecordStore store = null;
        try {
            if (!pendingWrites.containsKey(name)) {
                return;
            }
            ByteArrayOutputStream bytes = (ByteArrayOutputStream) pendingWrites.get(name);
            // The buffer leaves the map before writing, so each beginWrite is committed at most
            // once.
            pendingWrites.remove(name);
            byte[] data = bytes.toByteArray();
            store = RecordStore.openRecordStore(storeName, true);
            int index = names.indexOf(name) + 2;
            // indexOf gives -1 for a new name, which makes index 1; the name is then appended, the
            // header rewritten and the data added as a new record.
            if (index < 2) {
                names.addElement(name);
                // The data was already copied out by toByteArray, so the buffer can be reused for
                // the header.
                bytes.reset();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(names.size());
                int i = 0;
                while (i < names.size()) {
                    out.writeUTF((String) names.elementAt(i));
                    i++;
                }
                out.close();
                byte[] header = bytes.toByteArray();
                if (store.getNumRecords() < 1) {
                    store.addRecord(header, 0, header.length);
                } else {
                    store.setRecord(1, header, 0, header.length);
                }
                // openRecord looks this data up as record 2 + the new name's index, so the ids
                // addRecord hands out must follow the order of names.
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(index, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Throwable t) {
            close(store);
            throw rethrow(t);
        }
    }

    // Closes a store left open by a failed read or write; a null or closed store is ignored.
    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
