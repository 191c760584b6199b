/*
 * Parses a tagged binary animation resource into flat arrays for frames, pose meshes, keys and
 * images. load reads an entry count, then for each entry a tag byte and a length short, and hands
 * control to one parser per known tag; unknown tags are skipped by length. All parsers share the
 * one PsImage reader held in reader and advance its position in turn, so sections are read
 * strictly in file order. The image-name block is parsed through a separate stream over the same
 * bytes, and each image is then loaded from basePath plus its name.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

final class AnimData {
    /**
     * Six values per frame, stored flat, so frame f occupies indices 6f to 6f + 5.
     */
    short[] frameValues;
    /**
     * partStarts, partCounts, boxOffsets and boxCounts are parallel arrays indexed by pose.
     */
    short[] partStarts;
    byte[] partCounts;
    short[] parts;
    byte[] boxCounts;
    short[] boxOffsets;
    short[] boxes;
    byte[] framePoses;
    /**
     * keyValues and keyIndices are paired by index, one entry per key record.
     */
    short[] keyValues;
    short[] keyIndices;
    Image[] images;
    private String[] imageNames;
    private PsImage reader;
    private String basePath;

    static AnimData load(String filePath, String basePath) {
        AnimData result = new AnimData();
        result.basePath = basePath;
        result.reader = new PsImage(filePath);
        // The count is a signed byte, so a stored value above 127 reads as negative and the loop
        // body does not run.
        byte numEntries = result.reader.readByte();
        
        for (byte i = 0; i < numEntries; i++) {
            byte tag = result.reader.readByte();
            // The length is used only to skip unknown sections and to bound and skip the image-name
            // block; the frame, mesh and key parsers read their own sizes.
            short len = result.reader.readShort();
            
            switch (tag) {
                case -95:  // 0xA1: frames
                    readFrames(result);
                    break;
                    
                case -94:  // 0xA2: mesh
                    readMesh(result);
                    break;
                    
                case -93:  // 0xA3: keys
                    readKeys(result);
                    break;
                    
                case -96:  // 0xA0: image names
                    // The stream covers exactly len bytes starting at the reader's current
                    // position.
                    ByteArrayInputStream bais = new ByteArrayInputStream(result.reader.data, result.reader.pos, len);
                    DataInputStream dis = new DataInputStream(bais);
                    // The main reader moves past the whole block here, before parsing, so the next
                    // entry starts in the right place however much of the block the parse consumes
                    // or whether it throws.
                    result.reader.skip(len);
                    try {
                        byte count = dis.readByte();
                        result.imageNames = new String[count];
                        result.images = new Image[count];
                        
                        for (byte j = 0; j < count; j++) {
                            result.imageNames[j] = dis.readUTF();
                            GameLoop.getInstance();
                        }
                        
                        // Images are loaded only after every name has been read; slot j of images
                        // matches slot j of imageNames.
                        for (int j = 0; j < count; j++) {
                            result.images[j] = AssetManager.loadImage(result.basePath + result.imageNames[j]);
                        }
                        
                        bais.close();
                        dis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                    
                default:
                    result.reader.skip(len);
                    break;
            }
        }
        
        result.reader.reset();
        // Dropping the reader leaves the object holding only the parsed arrays.
        result.reader = null;
        return result;
    }

    private static void readFrames(AnimData data) {
        // The count is frames times six values; for example, 2 frames give 12 values.
        int numFrames = data.reader.readShort() * 6;
        boolean hasHighPrecision = data.reader.readByte() == 1;
        data.frameValues = new short[numFrames];
        
        for (int i = 0; i < numFrames; i++) {
            // Slots 1 and 2 of each frame are shorts when the flag byte is 1 and unsigned bytes (0
            // to 255) otherwise; with 2 frames that covers indices 1, 2, 7 and 8, while every
            // other slot is an unsigned byte.
            if (i % 6 == 1 || i % 6 == 2) {
                if (hasHighPrecision) {
                    data.frameValues[i] = data.reader.readShort();
                } else {
                    data.frameValues[i] = (short)(data.reader.readByte() & 255);
                }
            } else {
                data.frameValues[i] = (short)(data.reader.readByte() & 255);
            }
        }
    }

    private static void readMesh(AnimData data) {
        short numPoses = data.reader.readShort();
        data.partCounts = new byte[numPoses];
        data.partStarts = new short[numPoses];
        data.boxCounts = new byte[numPoses];
        data.boxOffsets = new short[numPoses];
        
        // Each pose record is 6 bytes: its first part (short), part count (byte), box offset
        // (short) and box count (byte). The four arrays share index i.
        for (int i = 0; i < numPoses; i++) {
            data.partStarts[i] = data.reader.readShort();
            data.partCounts[i] = data.reader.readByte();
            data.boxOffsets[i] = data.reader.readShort();
            data.boxCounts[i] = data.reader.readByte();
        }
        
        short numParts = data.reader.readShort();
        // Parts are stored flat, 3 shorts each, so part t starts at 3 * t.
        data.parts = new short[numParts * 3];
        
        for (int i = 0; i < data.parts.length; i += 3) {
            data.parts[i] = data.reader.readShort();
            data.parts[i + 1] = data.reader.readShort();
            data.parts[i + 2] = data.reader.readShort();
        }
        
        short numBoxes = data.reader.readShort();
        // Boxes are stored flat with stride 5: two shorts, two unsigned bytes, then one byte that
        // keeps its sign.
        data.boxes = new short[numBoxes * 5];
        
        for (int i = 0; i < data.boxes.length; i += 5) {
            data.boxes[i] = data.reader.readShort();
            data.boxes[i + 1] = data.reader.readShort();
            data.boxes[i + 2] = (short)(data.reader.readByte() & 255);
            data.boxes[i + 3] = (short)(data.reader.readByte() & 255);
            data.boxes[i + 4] = data.reader.readByte();
        }
    }

    private static void readKeys(AnimData data) {
        // Each key record is 4 bytes: an index short followed by a value short.
        short numKeys = data.reader.readShort();
        data.keyIndices = new short[numKeys];
        data.keyValues = new short[numKeys];
        
        for (int i = 0; i < numKeys; i++) {
            data.keyIndices[i] = data.reader.readShort();
            data.keyValues[i] = data.reader.readShort();
        }
        
        short numFramePoses = data.reader.readShort();
        data.framePoses = new byte[numFramePoses];
        
        for (int i = 0; i < numFramePoses; i++) {
            // Frame poses are kept as signed bytes, one per entry.
            data.framePoses[i] = data.reader.readByte();
        }
    }

    /**
     * Instances come only from load.
     */
    private AnimData() {
    }
}
