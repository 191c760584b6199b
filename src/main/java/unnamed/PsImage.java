package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A byte stream loaded from a resource, read with a cursor. {@link #toImage()}
 * decodes a {@code .ps} image: PNG data without its first 16 bytes and with
 * every eighth byte (from index 7) shifted.
 */
public final class PsImage {
    public byte[] data;     // loaded resource bytes
    public int pos;         // read cursor (== 0 before any read)
    private int length;     // size of data

    /**
     * PNG signature followed by the IHDR chunk length and type; {@link #toImage()}
     * puts these 16 bytes back in front of the stored data before handing it
     * to the platform's {@link Image} loader.
     */
    private static final byte[] pngHeader = new byte[] {
        -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82
    };

    /**
     * Creates an empty stream without loading a file.
     */
    public PsImage() {
        this.pos = 0;
        this.length = 0;
    }

    /**
     * Load the resource at {@code path} into the byte stream.
     * @param path resource path (relative to {@code /} if not absolute)
     */
    public PsImage(String path) {
        String actual = null;
        try {
            if (!path.startsWith("/")) {
                actual = new StringBuffer("/").append(path).toString();
            } else {
                actual = path;
            }
            // A missing resource yields null here. The read then throws, is caught, and data stays
            // null.
            InputStream src = this.getClass().getResourceAsStream(actual);
            ByteArrayOutputStream out = new ByteArrayOutputStream(256);
            byte[] buf = new byte[256];
            // length holds each chunk size during the read and is set to the full size only after
            // it.
            while ((this.length = src.read(buf)) != -1) {
                out.write(buf, 0, this.length);
            }
            this.data = out.toByteArray();
            src.close();
            out.close();

            this.length = this.data.length;
            this.pos = 0;
        } catch (Exception e) {
            // Ignore; the result is empty (data == null).
            GameLoop loop = GameLoop.getInstance();
            StringBuffer sb = new StringBuffer("\u8bfb\u53d6\u6587\u4ef6\uff1a"); // 读取文件：
            sb.append(actual).append("\u51fa\u9519"); // 出错
            String str = sb.toString();
        }
    }

    /**
     * Release the byte buffer.
     */
    public final void reset() {
        this.data = null;
        this.length = 0;
        this.pos = 0;
    }

    /**
     * Read one byte and advance the cursor.
     * @return {@code data[pos++]}
     */
    public final byte readByte() {
        return this.data[this.pos++];
    }

    /**
     * Read a big-endian {@code uint16} and advance the cursor.
     * @return {@code (data[pos] & 0xFF) << 8 | (data[pos+1] & 0xFF)}
     */
    public final short readShort() {
        // The result is a signed short, so bytes FF FE return -2; mask with 0xFFFF to get
        // 0..65535.
        int v = this.data[this.pos++] & 0xFF;
        return (short) ((v << 8) + (this.data[this.pos++] & 0xFF)
                );
    }

    /**
     * Skip {@code n} bytes, wrapping the cursor back to 0 if it goes past
     * the end.
     * @param n number of bytes to advance
     */
    public final void skip(int n) {
        // Overrunning the end sets the cursor to 0 rather than wrapping around: with length 10,
        // pos 8 and skip 5 the cursor is 0, not 3.
        this.pos += n;
        if (this.pos >= this.length) {
            this.pos = 0;
        }
    }

    /**
     * Create an {@link Image} from the {@code .ps} data held in this stream.
     * @return the decoded {@link Image}
     */
    public final Image toImage() {
        // Works in place on data, so it must run only once per loaded stream; a second call would
        // shift the bytes again and add another header. It needs data to be non-null.
        int i;

        // De-obfuscate bytes at indices 7, 15, 23, ... => +5 (mod 256).
        this.length = this.data.length;
        this.pos = 0;
        for (i = 7; i < this.length; i += 8) {
            // The byte cast wraps, so a stored -3 becomes 2.
            this.data[i] = (byte) (this.data[i] + 5);
        }

        // Prepend the 16-byte PNG header to the stored data.
        this.length = 16 + this.data.length;
        byte[] out = new byte[this.length];
        // Reads from the cursor reset to 0 above, so data[0] lands at out[16] and exactly
        // data.length bytes are copied.
        for (i = 16; i < this.length; i++) {
            out[i] = this.readByte();
        }
        for (i = 0; i < 16; i++) {
            out[i] = pngHeader[i];
        }
        this.data = null;
        // data now holds the header and length includes it, with the cursor at the end.
        this.data = out;

        return Image.createImage(this.data, 0, this.length);
    }
}
