/*
 * Holds parsed resource tables and offers two linear lookups by key.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ResourceTable {
	public byte tileHeight;
	public byte tileWidth;
	public Region[][] cells;
	public short width;
	public short[][] layers;
	public short height;
	public byte[] layerMarkers;
	public Image[] images;
	public String[] names;
	public short[] objects;
	public short[][] frames;
	public short[][] extra;
	public byte[] keys;

	public final Image imageFor(int key) {
		int index = 0;
		int length = this.keys.length;

		for (int i = 0; i < length; ++i) {
			if (this.keys[i] == key) {
				index = i;
				break;
			}
		}

		// When no key matches, index stays 0, so images[0] is returned.
		return this.images[index];
	}

	public final short[] findFrame(int key) {
		int length = this.frames.length;

		for (int i = 0; i < length; ++i) {
			// Rows are matched on their first element; null means no row matched.
			if (this.frames[i][0] == key) {
				return this.frames[i];
			}
		}

		return null;
	}
}
