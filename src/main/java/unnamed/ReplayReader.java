package unnamed;

import java.io.DataInputStream;

/**
 * The event scripts of one map, read from /data/script&lt;mapId&gt;.bin. All numbers are big-endian
 * (DataInputStream):
 * <pre>
 * s16 eventCount; eventCount x s32 offset   (from the start of the file; 0 = no event)
 * event: u8 opCount; opCount x op
 * op:    u8 opcode, u8 argCount, argCount x (u8 type, value)
 *        type 1 = s32 int, 2 = UTF string, 3 = u8 n + n x s32 int list
 * </pre>
 * An event is opened by id; ScriptPlayer then reads its opcodes in order, jumps, or runs a
 * parallel block, and reads the arguments of the current opcode by position. A missing argument
 * reads as 0, "", false or an empty list.
 */
public final class ReplayReader {
    private byte[] data;
    private int[] offsets = new int[0];
    private int[] ops = new int[0];
    private Object[][] args = new Object[0][];
    private int cursor;
    private int current = -1;
    private int issued;

    public ReplayReader(int mapId) {
        PsImage file = new PsImage("/data/script" + mapId + ".bin");
        this.data = file.data;
        try {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(this.data));
            this.offsets = new int[in.readShort()];
            for (int i = 0; i < this.offsets.length; i++) {
                this.offsets[i] = in.readInt();
            }
        } catch (Exception e) {
            // A map without scripts has no events
        }
    }

    /** Selects an event; returns its opcode count, 0 when it is missing or empty. */
    public final int open(int eventId) {
        this.ops = new int[0];
        this.args = new Object[0][];
        this.cursor = 0;
        this.current = -1;
        this.issued = 0;
        if (eventId < 0 || eventId >= this.offsets.length || this.offsets[eventId] == 0) {
            return 0;
        }
        try {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(this.data));
            in.skipBytes(this.offsets[eventId]);
            int count = in.readUnsignedByte();
            int[] readOps = new int[count];
            Object[][] readArgs = new Object[count][];
            for (int i = 0; i < count; i++) {
                readOps[i] = in.readUnsignedByte();
                readArgs[i] = new Object[in.readUnsignedByte()];
                for (int k = 0; k < readArgs[i].length; k++) {
                    int type = in.readUnsignedByte();
                    if (type == 2) {
                        readArgs[i][k] = in.readUTF();
                    } else if (type == 3) {
                        int[] list = new int[in.readUnsignedByte()];
                        for (int j = 0; j < list.length; j++) {
                            list[j] = in.readInt();
                        }
                        readArgs[i][k] = list;
                    } else {
                        readArgs[i][k] = new Integer(in.readInt());
                    }
                }
            }
            this.ops = readOps;
            this.args = readArgs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this.ops.length;
    }

    public final int length() {
        return this.ops.length;
    }

    public final int opAt(int index) {
        return this.ops[index];
    }

    /** The opcode at the cursor, made current; -1 past the end. */
    public final int next() {
        if (this.cursor >= this.ops.length) {
            this.current = -1;
            return -1;
        }
        this.current = this.cursor++;
        return this.ops[this.current];
    }

    /** Makes opcode pos current and continues after it. */
    public final int seek(int pos) {
        this.cursor = pos;
        return next();
    }

    /** The next opcode of a parallel block of count opcodes; -1 once all have been issued. */
    public final int repeatOp(int count) {
        if (this.issued >= count) {
            return -1;
        }
        this.issued++;
        return next();
    }

    /** Ends a parallel block. */
    public final void rewind() {
        this.issued = 0;
    }

    private Object arg(int k) {
        return this.current >= 0 && k < this.args[this.current].length ? this.args[this.current][k] : null;
    }

    public final int readInt(int k) {
        Object value = arg(k);
        return value instanceof Integer ? ((Integer) value).intValue() : 0;
    }

    public final String readString(int k) {
        Object value = arg(k);
        return value instanceof String ? (String) value : "";
    }

    public final boolean readBool(int k) {
        return readInt(k) != 0;
    }

    public final int[] readInts(int k) {
        Object value = arg(k);
        return value instanceof int[] ? (int[]) value : new int[0];
    }
}
