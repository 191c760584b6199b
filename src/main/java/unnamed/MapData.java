/*
 * Holds one map's size, start position and tables as public fields filled elsewhere, with two
 * lookups by key. getImage finds the key in imageIds and returns the image at the same index.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class MapData
{
    public short width;
    public short height;
    public byte startX;
    public byte startY;
    public Region[][] events;
    public short[][] pairs;
    public short[][] keyedRecords;
    public String[] texts;
    public byte[] imageIds;
    public Image[] images;
    public byte[] flags;
    public short[] counts;
    public byte[][] lengths;
    
    /**
     * imageIds and images are parallel arrays; if no id matches, index stays 0 and the first image
     * is returned.
     */
    public final Image getImage(final int key) {
        int index = 0;
        for (int i = 0, length = this.imageIds.length; i < length; ++i) {
            if (this.imageIds[i] == key) {
                index = i;
                break;
            }
        }
        return this.images[index];
    }
    
    /**
     * Returns the first row whose element 0 equals the key, or null if none matches.
     */
    public final short[] findRecord(final int key) {
        for (int i = 0, length = this.keyedRecords.length; i < length; ++i) {
            if (this.keyedRecords[i][0] == key) {
                return this.keyedRecords[i];
            }
        }
        return null;
    }
}
