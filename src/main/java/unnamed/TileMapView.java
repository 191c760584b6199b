/*
 * Draws a tile map and its sprites for a camera that scrolls over it. The constructor loads a
 * DataBlock, builds a column-by-row grid of base-layer tile ids from its first layer, and fits a
 * 320 by 240 viewport. setCamera then clamps the camera and works out the visible tile range and
 * sub-tile offset, which paint reads. paint draws the base layer either straight from the grid or
 * through a wrapping offscreen buffer that repaints only newly exposed tiles, then overlays
 * sprites from the block's counts list and from the layers below spriteLayerCount; release drops
 * the map data.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tile map view.
 * Handles map data loading, rendering, and scrolling
 */
public final class TileMapView {

    /** Map data */
    private DataBlock mapData;

    
    /**
     * Map size in pixels, compared against screen size and camera position; the grid's column and
     * row counts derive from these.
     */
    public int mapWidth;
    public int mapHeight;

    /**
     * Margin that centres the map on a screen larger than it; set by setViewport, and 0 when the
     * map is at least as large.
     */
    public int offsetX;

    public int offsetY;

    /**
     * Visible area in pixels: the screen size, or the map size when the map is smaller.
     */
    public int viewWidth;

    public int viewHeight;

    /**
     * Grid size in tiles, two more than the map holds in each direction.
     */
    private int gridCols;

    private int gridRows;

    /**
     * Tiles to draw per view, with two extra when the view is smaller than the map so that partly
     * visible tiles at both edges are covered.
     */
    private int viewRows;

    private int viewCols;

    /**
     * Visible tile range set by setCamera; the end values are exclusive and clamped to the grid
     * size.
     */
    private int firstRow;

    private int firstCol;

    private int endRow;

    private int endCol;

    /**
     * Tile size in pixels, read from the block's startX and startY.
     */
    private int tileWidth;

    private int tileHeight;

    /** Tile ids per column and row */
    private byte[][] tileGrid;

    /**
     * Index of the first layer whose flag is 2; layers from 1 up to one less than this are drawn
     * as overlays. It stays 0 when no layer has flag 2, so no overlays are drawn.
     */
    private int spriteLayerCount;

    private int highlightColor = 0xFF0000;

    private ScriptEvent[] sprites;

    public int cameraX;

    public int cameraY;
    /**
     * Negative remainder of the camera within a tile, so the first visible tile starts partly off
     * screen.
     */
    private int pixelOffsetX;
    private int pixelOffsetY;

    /**
     * Offscreen buffer for the buffer mode; positions in it wrap modulo its width and height.
     */
    private Image tileImage;
    private Graphics tileGraphics;

    private boolean tiled;
    
    public TileMapView(String mapPath, String imagePath, boolean tiledMode) {
        // Load map
        loadMap(mapPath, imagePath);
        
        tiled = false;
    }
    
    private void loadMap(String mapPath, String imagePath) {
        // Any failure here, including a null map path, leaves through rethrow unchanged, so the
        // constructor's caller sees the original exception.
        try {
            // Load map data
            if ( mapPath!= null){
                 mapData = MapLoader.load(mapPath);
               
               
            }else {
                throw new Exception("init map error");
               
            }
           
            mapWidth = mapData.width;
            mapHeight = mapData.height;
            tileWidth = mapData.startX;
            tileHeight = mapData.startY;
            
            // Example: flags {0, 1, 1, 2} give spriteLayerCount 3, so layers 1 and 2 are drawn as
            // overlays.
            for (int i = 0; i < mapData.flags.length; i++) {
                if (mapData.flags[i] == 2) {
                    spriteLayerCount = i;
                    break;
                }
            }
            
            // Tile sizes must be read before buildTileGrid and setViewport, which divide by them.
            loadTileImages(imagePath);
            
            buildTileGrid();
            
            setViewport(0, 0, 320, 240);
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    private void loadTileImages(String imagePath) {
        // One image per text entry, loaded from imagePath followed by that entry and stored at the
        // same index.
        mapData.images = new Image[mapData.texts.length];
        for (int i = 0; i < mapData.texts.length; i++) {
            mapData.images[i] = GraphicsUtil.loadImage(imagePath + mapData.texts[i]);
        }
    }
    
    private void buildTileGrid() {
        // Example: a 320 pixel map with 16 pixel tiles gives 22 columns. Tile id 0 marks an empty
        // cell, which the painting code skips.
        gridCols = mapWidth / tileWidth + 2;
        gridRows = mapHeight / tileHeight + 2;
        tileGrid = new byte[gridCols][gridRows];
        
        // Base layer is stored as (column, row, tile id) triples
        for (int i = 0; i < mapData.lengths[0].length; i += 3) {
            int col = mapData.lengths[0][i];
            int row = mapData.lengths[0][i + 1];
            int tileId = mapData.lengths[0][i + 2];
            tileGrid[col][row] = (byte) tileId;
        }
    }
    

    
    public final void setSprites(ScriptEvent[] spriteArray) {
        sprites = spriteArray;
    }
    
    public final ScriptEvent[] getSprites() {
        return sprites;
    }
    
    
    /**
     * Scans every event group in order and returns the first event whose rectangle overlaps pos,
     * or null when none does.
     */
    public final ScriptEvent findSpriteAt(ScriptEvent pos) {
        for (int i = 0; i < mapData.events.length; i++) {
            for (int j = 0; j < mapData.events[i].length; j++) {
                ScriptEvent target = mapData.events[i][j];
                if (GraphicsUtil.intersects(pos.x, pos.y, pos.width, pos.height,
                                   target.x, target.y, target.width, target.height)) {
                    return target;
                }
            }
        }
        return null;
    }
    
    public final void paint(Graphics g) {
        // The clip saved here is restored at the end, since the buffer copy and sprite passes
        // change it.
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        
        if (!tiled) {
            // Example: cameraX 40 with 16 pixel tiles gives firstCol 2 and pixelOffsetX -8, so
            // column 2 is drawn at x -8 and column 3 at x 8.
            int startX = pixelOffsetX;
            int startY = pixelOffsetY;
            
            for (int col = firstCol; col < endCol; col++) {
                for (int row = firstRow; row < endRow; row++) {
                    byte tileId = tileGrid[col][row];
                    
                    if (tileId != 0) {
                        // Record values 2 to 5 give the source rectangle, 6 and 7 give the
                        // transform, and value 1 is passed to getImage to pick the image.
                        short[] attrs = mapData.findRecord(tileId);
                        
                        short regionX = attrs[2];
                        short regionY = attrs[3];
                        short regionW = attrs[4];
                        short regionH = attrs[5];
                        
                        byte flip = GraphicsUtil.toTransform(attrs[6], attrs[7]);
                        
                        Image img = mapData.getImage(attrs[1]);
                        // Only records whose region is exactly one tile are drawn in the base
                        // layer; any other size is left out.
                        if (regionW == tileWidth && regionH == tileHeight) {
                            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                            GraphicsUtil.drawRegion(g, img, regionX, regionY, regionW, regionH, flip, startX, startY, 20);
                        }
                    }
                    startY += tileHeight;
                }
                // Each new column starts again at the top offset.
                startY = pixelOffsetY;
                startX += tileWidth;
            }
        } else {
            // Wrapping buffer: draw only newly exposed columns and rows, then blit it
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            
            int minCol = cameraX / tileWidth;
            int maxCol = minCol + viewWidth / tileHeight + 1;
            int minRow = cameraY / tileHeight;
            int maxRow = cameraY / tileHeight + viewHeight / tileHeight + 1;
            
            // A rebuild repaints the whole visible range into the buffer and records it as the
            // last painted range.
            if (rebuild) {
                rebuild = false;
                paintTileRegion(tileGraphics, minCol, minRow, maxCol, maxRow);
                lastMinX = minCol;
                lastMinY = minRow;
                lastMaxX = maxCol;
                lastMaxY = maxRow;
            }
            
            // When the camera has moved by whole columns, only the columns between the old and new
            // ranges are painted, and the buffer's wrapping places them at positions modulo its
            // width.
            if (lastMinX != minCol) {
                int left, right;
                if (lastMinX < minCol) {
                    left = lastMaxX + 1;
                    right = maxCol;
                } else {
                    left = minCol;
                    right = lastMinX - 1;
                }
                paintTileRegion(tileGraphics, left, minRow, right, maxRow);
                lastMinX = minCol;
                lastMinX = minCol;
                lastMaxX = maxCol;
            }
            
            // Rows are handled the same way, across the new column range.
            if (lastMinY != minRow) {
                int top, bottom;
                if (lastMinY < minRow) {
                    top = lastMaxY + 1;
                    bottom = maxRow;
                } else {
                    top = minRow;
                    bottom = lastMinY - 1;
                }
                paintTileRegion(tileGraphics, minCol, top, maxCol, bottom);
                lastMinY = minRow;
                lastMaxY = maxRow;
            }
            
            // nx and ny are where the view's top-left falls in the buffer, and endX and endY where
            // its far edge falls. When an end is not past its start, the view wraps around that
            // edge and is copied in two pieces along that axis, up to four in all.
            int nx = cameraX % tileImage.getWidth();
            int ny = cameraY % tileImage.getHeight();
            int endX = (cameraX + viewWidth) % tileImage.getWidth();
            int endY = (cameraY + viewHeight) % tileImage.getHeight();
            
            if (endX > nx) {
                if (endY > ny) {
                    paintBackgroundTile(g, nx, ny, viewWidth, viewHeight, 0, 0);
                } else {
                    paintBackgroundTile(g, nx, ny, viewWidth, viewHeight - endY, 0, 0);
                    paintBackgroundTile(g, nx, 0, viewWidth, endY, 0, 0 + viewHeight - endY);
                }
            } else {
                if (endY > ny) {
                    // Example: buffer width 256, cameraX 200 and viewWidth 176 give nx 200 and
                    // endX 120, so 56 columns come from buffer x 200 to screen x 0 and 120 columns
                    // from buffer x 0 to screen x 56.
                    paintBackgroundTile(g, nx, ny, viewWidth - endX, viewHeight, 0, 0);
                    paintBackgroundTile(g, 0, ny, endX, viewHeight, viewWidth - endX, 0);
                } else {
                    paintBackgroundTile(g, nx, ny, viewWidth - endX, viewHeight - endY, 0, 0);
                    paintBackgroundTile(g, nx, 0, viewWidth - endX, endY, 0, 0 + viewHeight - endY);
                    paintBackgroundTile(g, 0, ny, endX, viewHeight - endY, viewWidth - endX, 0);
                    paintBackgroundTile(g, 0, 0, endX, endY, viewWidth - endX, 0 + viewHeight - endY);
                }
            }
            
            g.setClip(clipX, clipY, clipW, clipH);
        }
        
        int origClipX = g.getClipX();
        int origClipY = g.getClipY();
        int origClipW = g.getClipWidth();
        int origClipH = g.getClipHeight();
        
        // counts holds sprites as (column, row, record id) triples; each is turned into pixels and
        // drawn relative to the camera only when its record's region overlaps the camera window.
        short[] spritePositions = mapData.counts;
        if (spritePositions != null) {
            int len = spritePositions.length;
            
            for (int idx = 0; idx < len; idx += 3) {
                int tileX = spritePositions[idx] * tileWidth;
                int tileY = spritePositions[idx + 1] * tileHeight;
                short spriteId = spritePositions[idx + 2];
                
                short[] info = mapData.findRecord(spriteId);
                
                int regionX = info[2];
                int regionY = info[3];
                int regionW = info[4];
                int regionH = info[5];
                int flip = GraphicsUtil.toTransform(info[6], info[7]);
                
                if (GraphicsUtil.intersects(tileX, tileY, regionW, regionH, cameraX, cameraY,viewWidth,viewHeight)) {
                    g.drawRegion(mapData.getImage(info[1]),
                        regionX, regionY, regionW, regionH, flip, tileX - cameraX,tileY - cameraY, 20);
                }
            }
            
            g.setClip(origClipX, origClipY, origClipW, origClipH);
        }
        
        // Overlay layers use the same triple format as counts, stored as bytes in lengths.
        for (int layer = 1; layer < spriteLayerCount; layer++) {
            if (mapData.lengths == null) {
                continue;
            }
            
            byte[] spritePositions1 = mapData.lengths[layer];
            int len = spritePositions1.length;
            
            for (int idx = 0; idx < len; idx += 3) {
                int tileX = spritePositions1[idx] * tileWidth;
                int tileY = spritePositions1[idx + 1] * tileHeight;
                byte spriteId = spritePositions1[idx + 2];
                
                short[] info = mapData.findRecord(spriteId);
                
                int regionX = info[2];
                int regionY = info[3];
                int regionW = info[4];
                int regionH = info[5];
                int flip = GraphicsUtil.toTransform(info[6], info[7]);
                
                if (GraphicsUtil.intersects(tileX, tileY, regionW, regionH, cameraX, cameraY,viewWidth,viewHeight)) {
                    g.drawRegion(mapData.getImage(info[1]),
                        regionX, regionY, regionW, regionH, flip, tileX - cameraX,tileY - cameraY, 20);
                }
            }
        }
        
        // Restore original clipping
        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
    }
    
    /**
     * Fits the view to the screen, centring the map when it is smaller.
     */
    public final void setViewport(int x, int y, int screenWidth, int screenHeight) {
        // Example: a 200 pixel map on a 320 pixel screen gives offsetX 60 and viewWidth 200, while
        // a 640 pixel map gives offsetX 0 and viewWidth 320.
        if (mapWidth >= screenWidth) {
            offsetX = 0;
            viewWidth = screenWidth;
        } else {
            offsetX = (screenWidth - mapWidth) >> 1;
            viewWidth = mapWidth;
        }
        
        if (mapHeight >= screenHeight) {
            offsetY = 0;
            viewHeight = screenHeight;
        } else {
            offsetY = (screenHeight - mapHeight) >> 1;
            viewHeight = mapHeight;
        }
        
        // Depends on tileWidth and tileHeight, so it can only run after the map is loaded.
        viewCols = viewWidth / tileWidth;
        viewRows = viewHeight / tileHeight;
        
        if (viewWidth != mapWidth) {
            viewCols += 2;
        }
        if (viewHeight != mapHeight) {
            viewRows += 2;
        }
    }
    
    /**
     * Centres the camera on the given point, clamped to the map edges.
     */
    public final void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
        
        int vw = viewWidth;
        int vh = viewHeight;
        
        // Example with viewWidth 320 and mapWidth 640: x 100 gives 0, x 600 gives 320, and x 300
        // gives 140.
        if (cameraX <= vw >> 1) {
            cameraX = 0;
        } else if (cameraX >= mapWidth - (vw >> 1)) {
            cameraX = mapWidth - vw;
        } else {
            cameraX -= vw >> 1;
        }
        
        if (cameraY <= vh >> 1) {
            cameraY = 0;
        } else if (cameraY >= mapHeight - (vh >> 1)) {
            cameraY = mapHeight - vh;
        } else {
            cameraY -= vh >> 1;
        }
        
        // Visible tile range
        firstCol = cameraX / tileWidth;
        firstRow = cameraY / tileHeight;
        // The clamping below keeps the end values within tileGrid, which paint indexes directly.
        endRow = firstRow + viewRows;
        endCol = firstCol + viewCols;
        
        if (endRow > gridRows) {
            endRow = gridRows;
        }
        if (endCol > gridCols) {
            endCol = gridCols;
        }
        
        // Computed after clamping, so the offset matches the final camera position.
        pixelOffsetX = -(cameraX % tileWidth);
        pixelOffsetY = -(cameraY % tileHeight);
    }
    
    public final void release() {
        // After this call the view holds no grid or map data and must not be painted again.
        tileGrid = null;
        
        if (mapData != null) {
            DataBlock map = mapData;
            
            // Inner arrays and elements are cleared on the DataBlock itself before the containers
            // are dropped, so any other holder of the same block also loses them.
            if (map.lengths != null) {
                for (int i = 0; i < map.lengths.length; i++) {
                    map.lengths[i] = null;
                }
            }
            map.lengths = null;
            map.flags = null;
            map.pairs = null;
            
            if (map.images != null) {
                for (int i = 0; i < map.images.length; i++) {
                    map.images[i] = null;
                }
            }
            map.images = null;
            
            if (map.texts != null) {
                for (int i = 0; i < map.texts.length; i++) {
                    map.texts[i] = null;
                }
            }
            map.texts = null;
            
            map.keyedRecords = null;
            
            if (map.events != null) {
                for (int i = 0; i < map.events.length; i++) {
                    map.events[i] = null;
                }
            }
            map.events = null;
        }
        
        if (tileImage != null) {
            tileImage = null;
        }
        
        mapData = null;
    }

    /**
     * State for the buffer mode: rebuild asks paint to repaint the full range, and the last four
     * hold the inclusive tile range already in the buffer.
     */
    private boolean rebuild;
    private int lastMinX;
    private int lastMinY;
    private int lastMaxX;
    private int lastMaxY;



    /**
     * Draws the given tile range into the wrapping buffer.
     */
    private void paintTileRegion(Graphics g, int minX, int minY, int maxX, int maxY) {
        // Bounds are inclusive, and buffer positions wrap: with 16 pixel tiles and a 256 pixel
        // wide buffer, column 17 lands at x 16.
        int startX = minX * tileWidth % tileImage.getWidth();
        
        for (int col = minX; col <= maxX; col++) {
            int startY = minY * tileHeight % tileImage.getHeight();
            
            for (int row = minY; row <= maxY; row++) {
                byte tileId = tileGrid[col][row];
                
                if (tileId != 0) {
                    short[] attrs = mapData.findRecord(tileId);
                    
                    short regionX = attrs[2];
                    short regionY = attrs[3];
                    short regionW = attrs[4];
                    short regionH = attrs[5];
                    byte flip = GraphicsUtil.toTransform(attrs[6], attrs[7]);
                    
                    Image img = mapData.getImage(attrs[1]);
                    if (regionW == tileWidth && regionH == tileHeight) {
                        GraphicsUtil.drawRegion(g, img, regionX, regionY, regionW, regionH, flip, startX, startY, 20);
                    }
                }
                startY = (startY + tileHeight) % tileImage.getHeight();
            }
            startX = (startX + tileWidth) % tileImage.getWidth();
        }
    }
    
    /**
     * Copies one part of the wrapping buffer to the screen.
     */
    private void paintBackgroundTile(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        // Clips to the destination rectangle, then draws the whole buffer shifted so that point
        // (srcX, srcY) lands on (destX, destY); only that piece shows.
        g.setClip(destX, destY, width, height);
        g.clipRect(destX, destY, width, height);
        g.drawImage(tileImage, destX - srcX, destY - srcY, 20);
    }

    /**
     * Rethrows any throwable without wrapping it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so any throwable, checked or not, is thrown as it is; the
        // RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
    

}
