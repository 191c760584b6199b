/*
 * Parses a tagged binary resource into flat arrays: image names and their loaded images, keyframe
 * groups, tile records with links and regions, and anchor points with flags. load reads through a
 * PsImage and handles each block by its tag. It then drops the reader, so a ScriptLoader holds
 * only the parsed arrays. Any array whose block is absent from the file stays null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

final class ScriptLoader
{
    private String[] names;
    private PsImage reader;
    /**
     * Parallel to names: images[i] is loaded from basePath plus names[i].
     */
    Image[] images;
    private String basePath;
    /**
     * Flat groups of six entries, one group per keyframe.
     */
    short[] keyframes;
    /**
     * tileTypes, tileIds, tileLayers and tileOffsets are parallel arrays indexed by tile.
     */
    byte[] tileTypes;
    short[] tileIds;
    byte[] tileLayers;
    short[] tileOffsets;
    /**
     * Flat groups of five: two shorts, two unsigned bytes and one signed byte.
     */
    short[] regions;
    /**
     * anchorX and anchorY are parallel, one pair per anchor.
     */
    short[] anchorX;
    short[] anchorY;
    byte[] flags;
    /**
     * Flat triples of two shorts and a signed byte.
     */
    short[] links;

    /**
     * The stream is a block count byte, then each block as a tag byte and a short size. Only
     * unknown tags and the image-name block use the size, to skip their body. Other known tags
     * consume exactly what their own counts say. basePath is joined to each image name with no separator added, so it must end
     * with one.
     */
    static ScriptLoader load(final String path, final String basePath) {
        final ScriptLoader loader;
        (loader = new ScriptLoader()).basePath = basePath;
        loader.reader = new PsImage(path);
        final byte blockCount = loader.reader.readByte();
        for (byte i = 0; i < blockCount; ++i) {
            final byte tag = loader.reader.readByte();
            final short size = loader.reader.readShort();
            switch (tag) {
                case -96: {
                    // image file names are read from the block in place; images are loaded from basePath
                    final ByteArrayInputStream source = new ByteArrayInputStream(loader.reader.data, loader.reader.pos, size);
                    final DataInputStream data = new DataInputStream(source);
                    // The main reader moves past the block before parsing, so the next tag is read
                    // from the right place even if parsing here throws.
                    loader.reader.skip(size);
                    try {
                        final byte fileCount = data.readByte();
                        loader.names = new String[fileCount];
                        loader.images = new Image[fileCount];
                        for (byte j = 0; j < fileCount; ++j) {
                            // readUTF takes a two-byte length followed by modified UTF-8 bytes.
                            loader.names[j] = data.readUTF();
                            GameLoop.getInstance();
                        }
                        for (int j = 0; j < fileCount; ++j) {
                            loader.images[j] = GameUtil.loadImage(new StringBuffer(String.valueOf(loader.basePath)).append(loader.names[j]).toString());
                        }
                        source.reset();
                        data.reset();
                        break;
                    }
                    catch (Exception e) {
                        // After a failure, any images not yet loaded stay null.
                        e.printStackTrace();
                        break;
                    }
                }
                case -95: {
                    // The stored count is in groups, so a value of 2 gives 12 entries.
                    final int count = loader.reader.readShort() * 6;
                    int mode = 0;
                    if (loader.reader.readByte() == 1) {
                        mode = 1;
                    }
                    else {
                        mode = 0;
                    }
                    loader.keyframes = new short[count];
                    for (int k = 0; k < count; ++k) {
                        // entries 1 and 2 of each group of six are shorts in wide mode, unsigned bytes otherwise
                        if (k % 6 == 1 || k % 6 == 2) {
                            if (mode != 0) {
                                loader.keyframes[k] = loader.reader.readShort();
                            }
                            else {
                                loader.keyframes[k] = (short)(loader.reader.readByte() & 0xFF);
                            }
                        }
                        else {
                            loader.keyframes[k] = (short)(loader.reader.readByte() & 0xFF);
                        }
                    }
                    break;
                }
                case -94: {
                    final short tileCount = loader.reader.readShort();
                    loader.tileTypes = new byte[tileCount];
                    loader.tileIds = new short[tileCount];
                    loader.tileLayers = new byte[tileCount];
                    loader.tileOffsets = new short[tileCount];
                    for (int l = 0; l < tileCount; ++l) {
                        // Each tile record takes 6 bytes: a short id, a byte type, a short offset
                        // and a byte layer.
                        loader.tileIds[l] = loader.reader.readShort();
                        loader.tileTypes[l] = loader.reader.readByte();
                        loader.tileOffsets[l] = loader.reader.readShort();
                        loader.tileLayers[l] = loader.reader.readByte();
                    }
                    // The stored count is in links, and each link takes 5 bytes.
                    loader.links = new short[loader.reader.readShort() * 3];
                    for (int l = 0; l < loader.links.length; l += 3) {
                        loader.links[l] = loader.reader.readShort();
                        loader.links[l + 1] = loader.reader.readShort();
                        loader.links[l + 2] = loader.reader.readByte();
                    }
                    // Each region takes 7 bytes, and its two middle bytes are read unsigned.
                    loader.regions = new short[loader.reader.readShort() * 5];
                    for (int l = 0; l < loader.regions.length; l += 5) {
                        loader.regions[l] = loader.reader.readShort();
                        loader.regions[l + 1] = loader.reader.readShort();
                        loader.regions[l + 2] = (short)(loader.reader.readByte() & 0xFF);
                        loader.regions[l + 3] = (short)(loader.reader.readByte() & 0xFF);
                        loader.regions[l + 4] = loader.reader.readByte();
                    }
                    break;
                }
                case -93: {
                    final short anchorCount = loader.reader.readShort();
                    loader.anchorX = new short[anchorCount];
                    loader.anchorY = new short[anchorCount];
                    for (int l = 0; l < anchorCount; ++l) {
                        loader.anchorX[l] = loader.reader.readShort();
                        loader.anchorY[l] = loader.reader.readShort();
                    }
                    // The flag count is independent of the anchor count.
                    final short flagCount = loader.reader.readShort();
                    loader.flags = new byte[flagCount];
                    for (int l = 0; l < flagCount; ++l) {
                        loader.flags[l] = loader.reader.readByte();
                    }
                    break;
                }
                default: {
                    // The size field is used here so unknown tags are skipped whole.
                    loader.reader.skip(size);
                    break;
                }
            }
        }
        loader.reader.reset();
        // No reference to the reader is kept once load returns.
        loader.reader = null;
        return loader;
    }

    /**
     * Instances are made only through load.
     */
    private ScriptLoader() {
    }
}
