package unnamed;

import java.io.DataInputStream;

/**
 * Reads a map file into a ResourceTable. All numbers are big-endian (DataInputStream):
 * <pre>
 * s16 width, s16 height (pixels); u8 tileWidth, u8 tileHeight
 * u8 imageCount;  imageCount x (u8 key, UTF file name under the map's image path)
 * s16 frameCount; frameCount x 8 x s16 (resId, image key, x, y, w, h, mirror, quarter turns)
 * u8 layerCount;  layerCount x (u8 marker, s16 n, n x s16)   (col, row, resId triples; marker 2
 *                                                             starts the layers over the sprites)
 * s16 n; n x s16                                             (object triples; none when 0)
 * u8 groupCount;  groupCount x (s16 n, n x 4 x s16)          (collision rectangles x, y, w, h)
 * </pre>
 */
final class MapLoader {
    static ResourceTable load(String path) {
        ResourceTable map = new ResourceTable();
        try {
            DataInputStream in = new DataInputStream(MapLoader.class.getResourceAsStream(path));
            map.width = in.readShort();
            map.height = in.readShort();
            map.tileWidth = (byte) in.readUnsignedByte();
            map.tileHeight = (byte) in.readUnsignedByte();
            int count = in.readUnsignedByte();
            map.keys = new byte[count];
            map.names = new String[count];
            for (int i = 0; i < count; i++) {
                map.keys[i] = in.readByte();
                map.names[i] = in.readUTF();
            }
            map.frames = new short[in.readShort()][];
            for (int i = 0; i < map.frames.length; i++) {
                map.frames[i] = readShorts(in, 8);
            }
            count = in.readUnsignedByte();
            map.layerMarkers = new byte[count];
            map.layers = new short[count][];
            for (int i = 0; i < count; i++) {
                map.layerMarkers[i] = in.readByte();
                map.layers[i] = readShorts(in, in.readShort());
            }
            count = in.readShort();
            map.objects = count == 0 ? null : readShorts(in, count);
            map.cells = new Region[in.readUnsignedByte()][];
            for (int i = 0; i < map.cells.length; i++) {
                map.cells[i] = new Region[in.readShort()];
                for (int j = 0; j < map.cells[i].length; j++) {
                    map.cells[i][j] = new Region(in.readShort(), in.readShort(), in.readShort(), in.readShort());
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    private static short[] readShorts(DataInputStream in, int count) throws java.io.IOException {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = in.readShort();
        }
        return values;
    }
}
