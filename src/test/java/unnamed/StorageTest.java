/*
 * Tests the data layer directly, without starting the game: BinaryTableReader over a resource
 * table, and RecordStoreManager storing named records. setUp initialises EmuHost and clears the
 * stores before each test, so records from an earlier test cannot count. The write and read
 * helpers store one int per name through beginWrite then commit, and read it back through
 * openRecord.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.Test;

/** The data layer the jobs rest on: tables read from resources and named records in the RMS. */
public class StorageTest {
    @Before
    public void setUp() {
        EmuHost.init();
        EmuHost.clearStores();
    }

    @Test
    public void tableRecordsGiveTheirStringAndIntListFields() {
        // The table holds three records. Field 0 is read as a string and field 1 as an int list,
        // and records still read correctly after loadAll.
        BinaryTableReader reader = new BinaryTableReader("/data/colorfont.bin");
        assertEquals(3, reader.getCount());
        DataTable red = reader.getRecord(1);
        assertEquals("^", red.getString(0));
        assertArrayEquals(new int[] {255, 64, 64}, red.getArray(1));
        reader.loadAll();
        assertEquals("~", reader.getRecord(2).getString(0));
    }

    @Test
    public void namedRecordsSurviveReopeningAndOverwrite() throws Exception {
        RecordStoreManager rms = RecordStoreManager.getInstance();
        rms.open("test");
        write(rms, "a", 1);
        write(rms, "b", 2);
        write(rms, "a", 3);
        // Reopening the store before reading means the values must come back from the store. Name
        // "a", written twice, must give the later 3.
        rms.open("test");
        assertEquals(3, read(rms, "a"));
        assertEquals(2, read(rms, "b"));
        try {
            rms.openRecord("c");
            fail("an unknown name must fail");
        } catch (Exception expected) {
            // the record does not exist
        }
    }

    private static void write(RecordStoreManager rms, String name, int value) throws Exception {
        DataOutputStream out = rms.beginWrite(name, false);
        out.writeInt(value);
        // commit takes the same name that beginWrite opened.
        rms.commit(name);
    }

    private static int read(RecordStoreManager rms, String name) throws Exception {
        DataInputStream in = rms.openRecord(name);
        return in.readInt();
    }
}
