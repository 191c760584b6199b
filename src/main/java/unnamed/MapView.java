/*
 * Loads a tile map and its images, then draws the part of it under a camera. The constructor runs
 * loadMap, which reads the map size, picks frontLayerStart, loads images, builds the tile grid
 * from layer 0 and sets a 240×320 viewport. setCamera reads that view size and the tile counts, so
 * it only works after loading. Each frame, setCamera fixes the visible tile range and pixel
 * offset. draw paints the grid, the objects and the lower overlay layers, and drawLayers paints
 * the remaining layers. All drawing reads the shared ResourceTable through findFrame and imageFor,
 * and release clears that table.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView {
    /**
     * Map description read by every drawing and lookup method; release sets it to null.
     */
    private ResourceTable mapData;

    public int mapWidth, mapHeight;
    public int offsetX, offsetY;
    private int viewWidth, viewHeight;
    private int tileCols, tileRows;
    private int viewRows, viewCols;
    private int startRow, startCol;
    private int endRow, endCol;
    private int tileWidth, tileHeight;
    /**
     * Indexed [col][row], holding a frame id per cell, 0 meaning empty; two cells larger than the
     * map on each axis.
     */
    private short[][] tiles;
    private int frontLayerStart;
    private int borderColor = 0x00FF0000;
    private Region[] objects;
    /**
     * Top-left map pixel of the view, clamped by setCamera to 0 through map size minus view size.
     */
    public int cameraX, cameraY;
    /**
     * Zero or negative: how far the first visible tile starts left of or above the screen edge.
     */
    private int pixOffsetX, pixOffsetY;
    private boolean ready;
    private Image buffer;
    private Graphics bufferGraphics;

    public MapView(String mapPath, String imagePath, boolean scrollable) {
        loadMap(mapPath, imagePath);
        buffer = null;
        bufferGraphics = null;
        this.ready = true;

        // The buffer spans the view plus two tiles per axis: with a 240-wide view and 16 px tiles
        // it is (15 + 2) × 16 = 272 px wide. It uses the viewport already set inside loadMap.
        this.buffer = Image.createImage((viewWidth / tileWidth + 2) * tileWidth, (viewHeight / tileHeight + 2) * tileHeight);
        this.bufferGraphics = this.buffer.getGraphics();
    }

    private void loadMap(String mapPath, String imagePath) {
        try {
            // A null path is rejected at once; rethrow passes the exception on unchanged, so the
            // constructor fails with it.
            if (mapPath == null) {
                throw new Exception("init map error");
            }

            this.mapData = MapLoader.load(mapPath);

            this.mapWidth = this.mapData.width;
            this.mapHeight = this.mapData.height;
            this.tileWidth = this.mapData.tileWidth;
            this.tileHeight = this.mapData.tileHeight;

            // frontLayerStart is the first layer marked 2. If none is marked, it stays 0: draw
            // shows no overlay layers and drawLayers draws every layer, including 0.
            for (int i = 0; i < this.mapData.layerMarkers.length; i++) {
                if (this.mapData.layerMarkers[i] == 2) {
                    this.frontLayerStart = i;
                    break;
                }
            }

            // Images come from the names list and layer 0 fills the grid; both need mapData, and
            // setViewport needs the tile size read above.
            loadImages(imagePath);
            initTiles();

            setViewport(0, 0, 240, 320);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private void loadImages(String basePath) {
        this.mapData.images = new Image[this.mapData.names.length];
        for (int i = 0; i < this.mapData.names.length; i++) {
            // Each name is appended directly to basePath with no separator added, so basePath must
            // end with one.
            this.mapData.images[i] = GameUtil.loadImage(new StringBuffer(String.valueOf(basePath)).append(this.mapData.names[i]).toString());
        }
    }

    private void initTiles() {
        // The two spare columns and rows let endCol and endRow, clamped to these counts, stay
        // inside the array: a 480 px map with 16 px tiles gives 30 + 2 = 32 columns.
        this.tileCols = this.mapWidth / this.tileWidth + 2;
        this.tileRows = this.mapHeight / this.tileHeight + 2;
        this.tiles = new short[this.tileCols][this.tileRows];

        // layers[0] is a list of (col, row, resId) triplets
        short[] tileData = this.mapData.layers[0];
        for (int i = 0; i < tileData.length; i += 3) {
            // A later triplet for the same cell overwrites an earlier one.
            this.tiles[tileData[i]][tileData[i + 1]] = tileData[i + 2];
        }
    }

    public final void setObjects(Region[] objs) {
        this.objects = objs;
    }

    public final Region[] getObjects() {
        return this.objects;
    }

    /**
     * Scans cells row by row and returns the first one GameUtil.overlaps reports as touching
     * query, or null when none does or cells is empty.
     */
    public final Region findCollision(Region query) {
        int count = this.mapData.cells.length;
        for (int r = 0; r < count; r++) {
            int cols = this.mapData.cells[r].length;
            for (int c = 0; c < cols; c++) {
                Region cell = this.mapData.cells[r][c];
                if (GameUtil.overlaps(query.left, query.top, query.width, query.height, cell.left, cell.top, cell.width, cell.height)) {
                    return cell;
                }
            }
        }

        return null;
    }

    /**
     * Walks columns outward and rows inward from startCol/startRow, starting at the pixel offset
     * from the last setCamera, so partly visible edge tiles are drawn shifted off-screen.
     */
    public final void draw(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        int x = this.pixOffsetX;
        int y = this.pixOffsetY;

        for (int col = this.startCol; col < this.endCol; col++) {
            for (int row = this.startRow; row < this.endRow; row++) {
                short resId = this.tiles[col][row];
                // Empty cells draw nothing but still advance y, keeping later rows aligned.
                if (resId == 0) {
                    y += this.tileHeight;
                } else {
                    // Frame fields used: [1] selects the image, [2] to [5] the source rectangle,
                    // [6] and [7] feed the transform.
                    short[] frame = this.mapData.findFrame(resId);
                    short regionX = frame[2];
                    short regionY = frame[3];
                    short regionW = frame[4];
                    short regionH = frame[5];
                    byte trans = GameUtil.getTransform(frame[6], frame[7]);

                    Image img = this.mapData.imageFor(frame[1]);

                    // Only frames exactly one tile in size are drawn in the grid; other sizes are
                    // skipped without error. Anchor 20 is TOP|LEFT.
                    if (regionW == this.tileWidth && regionH == this.tileHeight) {
                        try {
                            g.drawRegion(img, regionX, regionY, regionW, regionH, trans, x, y, 20);
                        } catch (Exception ex) {
                            // A failing drawRegion prints the frame id and region origin, then the
                            // loop goes on with the next tile.
                            System.out.println(new StringBuffer("resId ").append(resId).toString());
                            System.out.println(new StringBuffer(String.valueOf(regionX)).append("   ").append(regionY).toString());
                        }
                    }

                    y += this.tileHeight;
                }
            }

            // Each column restarts at the top pixel offset.
            y = this.pixOffsetY;
            x += this.tileWidth;
        }

        // Objects are drawn over the ground tiles, then the lower layers over both.
        drawObjects(g);

        // Layers 1 up to frontLayerStart - 1 draw over the objects here. Layers from
        // frontLayerStart on are drawn only by drawLayers.
        for (int layer = 1; layer < this.frontLayerStart; layer++) {
            drawLayer(g, layer);
        }

        // The clip saved on entry is restored so callers see it unchanged.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private void drawLayer(Graphics g, int layerIndex) {
        // With no layers array nothing is drawn.
        if (this.mapData.layers == null) {
            return;
        }

        short[] layerData = this.mapData.layers[layerIndex];
        int count = layerData.length;

        for (int i = 0; i < count; i += 3) {
            // Entries hold tile coordinates; they become map pixels here, are culled against the
            // camera rectangle using the frame's own size, and are drawn at map position minus
            // camera.
            int x = layerData[i] * this.tileWidth;
            int y = layerData[i + 1] * this.tileHeight;
            short resId = layerData[i + 2];

            short[] frame = this.mapData.findFrame(resId);
            short regionX = frame[2];
            short regionY = frame[3];
            short regionW = frame[4];
            short regionH = frame[5];
            byte trans = GameUtil.getTransform(frame[6], frame[7]);

            if (GameUtil.overlaps(x, y, regionW, regionH, this.cameraX, this.cameraY, this.viewWidth, this.viewHeight)) {
                g.drawRegion(this.mapData.imageFor(frame[1]), regionX, regionY, regionW, regionH, trans, x - this.cameraX, y - this.cameraY, 20);
            }
        }
    }

    public final void drawLayers(Graphics g) {
        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();

        int count = this.mapData.layers.length;
        // These are the layers that draw leaves out.
        for (int i = this.frontLayerStart; i < count; i++) {
            drawLayer(g, i);
        }

        g.setClip(x, y, w, h);
    }

    public final void setViewport(int x, int y, int w, int h) {
        // A map at least as large as the view keeps the full view size; a smaller one is centred:
        // a map 200 wide in w 240 gives offsetX (240 - 200) >> 1 = 20 and viewWidth 200.
        if (this.mapWidth >= w) {
            this.offsetX = 0;
            this.viewWidth = w;
        } else {
            this.offsetX = w - this.mapWidth >> 1;
            this.viewWidth = this.mapWidth;
        }

        if (this.mapHeight >= h) {
            this.offsetY = 0;
            this.viewHeight = h;
        } else {
            this.offsetY = h - this.mapHeight >> 1;
            this.viewHeight = this.mapHeight;
        }

        // Visible tile counts; when the view is smaller than the map, two extra columns or rows
        // cover partial tiles at both edges: 240 / 16 + 2 = 17.
        this.viewCols = this.viewWidth / this.tileWidth;
        this.viewRows = this.viewHeight / this.tileHeight;

        if (this.viewWidth != this.mapWidth) {
            this.viewCols += 2;
        }

        if (this.viewHeight != this.mapHeight) {
            this.viewRows += 2;
        }
    }

    public final void setCamera(int x, int y) {
        this.cameraX = x;
        this.cameraY = y;

        int viewW = this.viewWidth;
        int viewH = this.viewHeight;

        // The camera centres on (x, y) but stops at the map edges. With mapWidth 480 and viewWidth
        // 240: x 100 gives 0, x 400 gives 240, x 205 gives 85.
        if (x <= viewW >> 1) {
            this.cameraX = 0;
        } else if (x >= this.mapWidth - (viewW >> 1)) {
            this.cameraX = this.mapWidth - viewW;
        } else {
            this.cameraX -= viewW >> 1;
        }

        if (y <= viewH >> 1) {
            this.cameraY = 0;
        } else if (y >= this.mapHeight - (viewH >> 1)) {
            this.cameraY = this.mapHeight - viewH;
        } else {
            this.cameraY -= viewH >> 1;
        }

        // Continuing x 205 with 16 px tiles: startCol 5, endCol 5 + 17 = 22, pixOffsetX -(85 % 16)
        // = -5.
        this.startCol = this.cameraX / this.tileWidth;
        this.startRow = this.cameraY / this.tileHeight;

        this.endRow = this.startRow + this.viewRows;
        this.endCol = this.startCol + this.viewCols;

        // Clamping keeps the draw loops inside the tiles array.
        if (this.endRow > this.tileRows) {
            this.endRow = this.tileRows;
        }

        if (this.endCol > this.tileCols) {
            this.endCol = this.tileCols;
        }

        this.pixOffsetX = -(this.cameraX % this.tileWidth);
        this.pixOffsetY = -(this.cameraY % this.tileHeight);
    }

    private void drawObjects(Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // a list of (col, row, resId) triplets
        short[] objects = this.mapData.objects;
        // Maps without objects skip this pass.
        if (objects == null) {
            return;
        }

        int count = objects.length;
        for (int i = 0; i < count; i += 3) {
            // Converted from tile to map pixels and culled exactly like layer entries in
            // drawLayer.
            int x = objects[i] * this.tileWidth;
            int y = objects[i + 1] * this.tileHeight;
            short resId = objects[i + 2];

            short[] frame = this.mapData.findFrame(resId);
            short regionX = frame[2];
            short regionY = frame[3];
            short regionW = frame[4];
            short regionH = frame[5];
            byte trans = GameUtil.getTransform(frame[6], frame[7]);

            if (GameUtil.overlaps(x, y, regionW, regionH, this.cameraX, this.cameraY, this.viewWidth, this.viewHeight)) {
                g.drawRegion(this.mapData.imageFor(frame[1]), regionX, regionY, regionW, regionH, trans, x - this.cameraX, y - this.cameraY, 20);
            }
        }

        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Drops the buffer, the tile grid, every array in mapData and then mapData itself; no drawing,
     * collision or layer call may follow.
     */
    public final void release() {
        this.buffer = null;
        this.tiles = null;

        if (this.mapData != null) {
            if (this.mapData.layers != null) {
                for (int i = 0; i < this.mapData.layers.length; i++) {
                    this.mapData.layers[i] = null;
                }
            }
            this.mapData.layers = null;
            this.mapData.layerMarkers = null;
            this.mapData.extra = null;

            if (this.mapData.images != null) {
                for (int i = 0; i < this.mapData.images.length; i++) {
                    this.mapData.images[i] = null;
                }
            }
            this.mapData.images = null;

            if (this.mapData.names != null) {
                for (int i = 0; i < this.mapData.names.length; i++) {
                    this.mapData.names[i] = null;
                }
            }
            this.mapData.names = null;
            this.mapData.frames = null;

            if (this.mapData.cells != null) {
                for (int i = 0; i < this.mapData.cells.length; i++) {
                    this.mapData.cells[i] = null;
                }
            }
            this.mapData.cells = null;
        }

        this.mapData = null;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
