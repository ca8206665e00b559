package app.anim;

import com.ea.sdksdk.Drawable;
import com.ea.sdksdk.Graphics;
import com.ea.sdksdk.TextManager;
import sim.AppEngine;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A TileLayer is a grid of 16x8 pixel tiles cut from a tile sheet.
 * It can be drawn directly or through an off-screen buffer, and can
 * have a second layer drawn over it.
 */
public final class TileLayer
{
    // number of rows and cols in total for the entire tile map
    private int columns, rows;

    // byte array of indices into the tile sheet
    private byte[] tileIndices;

    /**
     * Extra data read with the map, in triplets of shorts
     */
    private short[] animationData = null;
    
    /** 
     * Second block of extra data read with the map, in triplets of shorts
     */
    private short[] alternateData;

    /**
     * Stays null until given to the constructor or setTileset(). Drawing passes it straight to
     * drawRegion.
     */
    private Drawable tileset = null;

    private TileLayer overlay;

    /* Used for optimized layer drawing */
    private Drawable buffer;

    /**
     * dirty forces scrollTo() to redraw the whole buffer on the next buffered paint.
     */
    private boolean buffered, dirty;
    
    /* Used for optimized drawing functionality */
    private Graphics bufferGraphics;

    /** set once the tile data is in place; loadTiles then does nothing */
    private boolean loaded;

    /** The screen offset for this layer */
    private int offsetX, offsetY;

    private int width, height;

    /**
     * These are fixed point with 16 fractional bits, and paint() uses posX >> 16 as the pixel
     * position. For example, 0x00050000 is pixel 5.
     */
    private int posX, posY;
    /**
     * The view pixel position seen at the previous scrollTo(), used to measure how far the view
     * moved.
     */
    private int lastX, lastY;
    private int phaseX, phaseY;
    
    /**
     * Creates a layer of the given size in tiles with every tile set
     * to index 0.
     */
    public TileLayer(int columns, int rows, Drawable img)
    {
        this.tileset = img;
        this.columns = columns;
        this.rows = rows;
        
        // Java already zeroes new arrays. The loop only makes every tile index 0 explicit.
        byte[] tileSequence = new byte[columns * rows];
        for (int i = 0; i < tileSequence.length; i++)
        {
            tileSequence[i] = 0;
        }
        tileIndices = tileSequence;
        // Only this constructor sets loaded, so a later loadTiles() call returns false without
        // reading.
        animationData = null;
    
        // set loaded so that later loadTiles calls are ignored
        loaded = true;
    }
    
    /**
     * Creates an empty TileLayer container. 
     * Next step is to call loadTiles to grab the resource bytes.
     */
    public TileLayer()
    {
    }

    /**
     * Creates a new TileLayer object from a tile index resource
     * @param resId the tile index resource id
     * @param tileSrc the source image with tiles arranged in a grid
     */
    public TileLayer(int resId, Drawable tileSrc)
    {
        // A fresh layer has loaded false, so this call reads the resource.
        loadTiles(resId);

        if (tileSrc != null)
        {
            setTileset(tileSrc);
        }
    }

    /**
     * Draws a quantity of tiles that occupy the suggested area
     * @param g the graphics context used to draw all tiles
     * @param wTiles the width in tiles of the area to be drawn
     * @param hTiles  the height in tiles of the area to be drawn
     */
    private void drawTiles(Graphics g, int wTiles, int hTiles)
    {
        final int TILE_SIZE_PIX_X = 16;
        final int TILE_SIZE_PIX_Y = 8;

        byte[] tiles = tileIndices;

        // cache array length to make the rest of the function more readable
        final int last = tiles.length - 1;

        for (int j = 0; j < hTiles; ++j)
        {
            for (int i = 0; i < wTiles; ++i)
            {
                // The index is row-major, so column i of row j is j * columns + i.
                final int tileIndex = indexOf(i, j);
                final int dx = i * TILE_SIZE_PIX_X;
                final int dy = j * TILE_SIZE_PIX_Y;

                // Indices only grow from here on, so nothing later in the loop could be drawn
                // either.
                if (tileIndex > last)
                    return; // break completely out of function

                // Masks the signed byte to 0..255, so the empty marker 255 is not read as -1.
                final int tileMapping = tiles[tileIndex] & 0xff;

                // 255 marks an empty tile
                if (tileMapping != 255)
                {
                    // The tile sheet is 8 tiles across. The low 3 bits pick the column (x16 px)
                    // and the rest pick the row (x8 px). For example, index 13 gives tx 80 and ty
                    // 8.
                    final int tx = (tileMapping & 7) << 4;
                    final int ty = (tileMapping >> 3) << 3;
                    
                    g.drawRegion(tileset, tx, ty, TILE_SIZE_PIX_X, TILE_SIZE_PIX_Y, 0, dx, dy, 20);
                }
            }
        }
    }
    
    /**
     * Draws the tiles that cover an area starting at an arbitrary pixel
     * position with an arbitrary width and height. The area is not required
     * to match the tile size.
     * 
     * @param g the graphics context used to draw all tiles
     * @param px the starting x pixel coordinate of the area to be drawn
     * @param py the starting y pixel coordinate of the area to be drawn
     * @param dx the x position to draw the layer at in screen coordinates
     * @param dy the y position to draw the area at in screen coordinates
     * @param wPix the width in pixels of the rect area in pixels
     * @param hPix the height in pixels of the rect area in pixels
     */
    private void drawClipped(Graphics g, int px, int py, int dx, int dy, int wPix,
        int hPix)
    {
        final int TILE_SIZE_PIX_X = 16;
        final int TILE_SIZE_PIX_Y = 8;
        
        // tiles are 16x8 pixels, so masking gives the offset into the
        // first tile (same as px % 16 and py % 8)
        final int leadDxPix = px & 0xf;
        // Same masking for the 8-pixel height. For example, py 13 gives 5, so the lead row is 3
        // pixels tall.
        final int leadDyPix = py & 0x7;

        /* get the size of the partial lead tiles, then the number of whole
         * tiles and the pixels left over for the partial tiles at the end */
        int leadWidthPix = (leadDxPix > 0) ? (TILE_SIZE_PIX_X - leadDxPix) : 0;
        int leadHeightPix = (leadDyPix > 0) ? (TILE_SIZE_PIX_Y - leadDyPix) : 0;
        final int remWPix, remHPix;
        final int tilesX, tilesY;

        // The area ends inside the first tile column, so only that partial column is drawn, with
        // no whole or trailing tiles.
        if (leadWidthPix > wPix)
        {
            leadWidthPix = wPix;
            remWPix = 0;
            tilesX = 0;
        }
        else
        {
            // For example, wPix 50 with a 6-pixel lead leaves 44, which is 2 whole tiles (>> 4)
            // and a 12-pixel trailing tile (& 0xf).
            remWPix = (wPix - leadWidthPix) & 0xf;
            tilesX = (wPix - leadWidthPix) >> 4;
        }

        if (leadHeightPix > hPix)
        {
            leadHeightPix = hPix;
            remHPix = 0;
            tilesY = 0;
        }
        else
        {
            // Same split for height in 8-pixel rows. For example, 30 pixels left gives 3 whole
            // rows and 6 pixels.
            remHPix = (hPix - leadHeightPix) & 0x7;
            tilesY = (hPix - leadHeightPix) >> 3;
        }

        /* map index of the first tile row; mapPos walks along the row.
         * A negative mapPos is not advanced, so the rest of that row is skipped. */
        int c = px >> 4;
        // The shifts round toward negative infinity, so a negative px or py gives a negative tile
        // coordinate.
        int r = py >> 3;
        // For example, px 40, py 20 with 10 columns gives c 2, r 2 and map index 22.
        int mapRow = r * columns + c;
        int mapPos = mapRow;

        final byte[] map = tileIndices;

        // cache array length to make the rest of the function more readable
        final int last = map.length - 1;

        final Drawable tiles = tileset;

        int dOff;
        int idx;

        /* draw the lead in tile row */
        if (leadHeightPix > 0)
        {
            dOff = dx;

            // draw the top left bit
            if (leadWidthPix > 0)
            {
                if (mapPos >= 0)
                {
                    // Every later map index is larger, so nothing more of this area can be drawn.
                    if (mapPos > last)
                        return;

                    idx = map[mapPos++] & 0xff;
                    if (idx != 255)
                    {
                        // Adding leadDxPix starts the source rectangle part way into the tile,
                        // matching the clipped left edge.
                        final int tx = ((idx & 7) << 4) + leadDxPix;
                        final int ty = (idx >> 3 << 3) + leadDyPix;
                        g.drawRegion(tiles, tx, ty, leadWidthPix, leadHeightPix,
                            0, dx, dy, 20);
                    }
                }

                dOff += leadWidthPix;
            }

            /* get and draw the "whole tiles" on the tile row */
            for (int i = 0; i < tilesX; ++i)
            {
                if (mapPos >= 0)
                {
                    if (mapPos > last)
                        return; // off the bottom

                    idx = map[mapPos++] & 0xff;
                    if (idx != 255)
                    {
                        final int tx = (idx & 7) << 4;
                        final int ty = (idx >> 3 << 3) + leadDyPix;
                        g.drawRegion(tiles, tx, ty, TILE_SIZE_PIX_X, leadHeightPix,
                            0, dOff, dy, 20);
                    }
                }

                dOff += TILE_SIZE_PIX_X;
            }

            /* draw the tile on the far right */
            if (remWPix > 0 && mapPos >= 0)
            {
                if (mapPos > last)
                    return;

                // mapPos is not advanced here because the next row starts again from mapRow.
                idx = map[mapPos] & 0xff;
                if (idx != 255)
                {
                    final int tx = (idx & 7) << 4;
                    final int ty = (idx >> 3 << 3) + leadDyPix;
                    g.drawRegion(tiles, tx, ty, remWPix,
                        leadHeightPix, 0, dOff, dy, 20);
                }
            }

            dy += leadHeightPix;
            // Moves one whole map row down, whatever mapPos reached on this row.
            mapRow = columns + mapRow;
            mapPos = mapRow;
        }

        /* get the rest of the complete tile rows */
        for (int j = 0; j < tilesY; ++j)
        {
            dOff = dx;

            if (leadWidthPix > 0)
            {
                // do the far left tile first
                if (mapPos >= 0)
                {
                    if (mapPos > last)
                        return;

                    idx = map[mapPos++] & 0xff;
                    if (idx != 255)
                    {
                        final int tx = ((idx & 7) << 4) + leadDxPix;
                        final int ty = (idx >> 3 << 3);
                        g.drawRegion(tiles, tx, ty, leadWidthPix, TILE_SIZE_PIX_Y,
                            0, dx, dy, 20);
                    }
                }

                dOff += leadWidthPix;
            }

            // plot the center tiles
            for (int i = 0; i < tilesX; ++i)
            {
                if (mapPos >= 0)
                {
                    if (mapPos > last)
                        return;

                    idx = map[mapPos++] & 0xff;
                    if (idx != 255)
                    {
                        final int tx = (idx & 7) << 4;
                        final int ty = (idx >> 3 << 3);
                        g.drawRegion(tiles, tx, ty, TILE_SIZE_PIX_X,
                            TILE_SIZE_PIX_Y, 0, dOff, dy, 20);
                    }
                }

                dOff += TILE_SIZE_PIX_X;
            }

            // do the far right of the tile row
            if (remWPix > 0 && mapPos >= 0)
            {
                if (mapPos > last)
                    return;

                idx = map[mapPos] & 0xff;
                if (idx != 255)
                {
                    final int tx = (idx & 7) << 4;
                    final int ty = (idx >> 3 << 3);
                    g.drawRegion(tiles, tx, ty, remWPix, TILE_SIZE_PIX_Y,
                        0, dOff, dy, 20);
                }
            }

            dy += TILE_SIZE_PIX_Y;
            mapRow = columns + mapRow;
            mapPos = mapRow;
        }

        /* get the lead out tile row */
        if (remHPix > 0)
        {
            dOff = dx;

            // do the far left piece first
            if (leadWidthPix > 0)
            {
                if (mapPos >= 0)
                {
                    if (mapPos > last)
                        return;

                    idx = map[mapPos++] & 0xff;
                    if (idx != 255)
                    {
                        final int tx = ((idx & 7) << 4) + leadDxPix;
                        final int ty = idx >> 3 << 3;
                        // dOff still equals dx at this point, as in the other left-edge draws.
                        g.drawRegion(tiles, tx, ty, leadWidthPix,
                            remHPix, 0, dOff, dy, 20);
                    }
                }

                dOff += leadWidthPix;
            }

            // do the middle tiles next
            for (int i = 0; i < tilesX; ++i)
            {
                if (mapPos >= 0)
                {
                    if (mapPos > last)
                        return;

                    idx = map[mapPos++] & 0xff;
                    if (idx != 255)
                    {
                        final int tx = (idx & 7) << 4;
                        final int ty = (idx >> 3 << 3);
                        g.drawRegion(tiles, tx, ty, TILE_SIZE_PIX_X,
                            remHPix, 0, dOff, dy, 20);
                    }
                }

                dOff += TILE_SIZE_PIX_X;
            }

            /* get the far right lead out tile */
            if (remWPix > 0 && mapPos >= 0 && mapPos <= last)
            {
                idx = map[mapPos] & 0xff;
                if (idx != 255)
                {
                    final int tx = (idx & 7) << 4;
                    final int ty = idx >> 3 << 3;
                    g.drawRegion(tiles, tx, ty, remWPix,
                        remHPix, 0, dOff, dy, 20);
                }
            }
        }
    }

    private final void log(String string)
    {
    }

    /**
     * Draws the layer through the off-screen buffer. The buffer is redrawn
     * with this layer and its overlay when it is dirty or the view moved
     * further than its size; then the buffer is drawn to g.
     * @param g the main graphics context
     * @param x the x pixel position of the view
     * @param y the y pixel position of the view
     */
    private void scrollTo(Graphics g, int x, int y)
    {
        // Null unless a buffer was created by setBounds() or setBuffered().
        final Graphics gc = bufferGraphics;
        
        int dx = (x - lastX);
        int dy = (y - lastY);

        final int buffWPix = width;
        final int buffHPix = height;
        getPixelWidth();
        getPixelHeight();

        /* figure out if we need a full redraw */
        boolean needRedraw = false;
        
        // check if the view moved beyond the buffer's dimensions
        if (Math.abs(dx) > buffWPix || Math.abs(dy) > buffHPix)
        {
            needRedraw = true;
        }

        if (!dirty && !needRedraw)
        {
            // Copies the buffer region at (x, y), of size width by height, to the top-left of g.
            g.drawRegion(buffer, x, y, width, height, 0, 0, 0, 20);
        }
        else
        {
            // Cleared before redrawing, so only a later invalidate() or size change marks it dirty
            // again.
            dirty = false;
            
            // draw the main layer
            drawTiles(gc, getColumns(), getRows());

            // draw overlay tiles
            if (overlay != null)
            {
                // The overlay is drawn after the main layer, so its tiles cover the main layer's.
                overlay.drawTiles(gc, overlay.getColumns(), overlay.getRows());
            }

            phaseX = 0;
            phaseY = 0;
            g.drawRegion(buffer, x, y, width, height, 0, 0, 0, 20);
        }

        // Updated on both paths, so the next movement is measured from this call.
        lastX = x;
        lastY = y;
    }

    public boolean loadTiles(int resId)
    {
        // A second call never re-reads and returns false, so the tile data cannot be replaced this
        // way.
        if (loaded)
        {
            log("already loaded... returning");
            return false;
        }

        InputStream in = AppEngine.getInstance().getLoader().openResource(resId);
        DataInputStream din = new DataInputStream(in);
        try (din)
        {
            din.readUnsignedByte(); //format flag is ignored
            int newSizeX = din.readUnsignedByte();
            int newSizeY = din.readUnsignedByte();
            
            din.readUnsignedByte(); //layer mode flag ignored
            din.readUnsignedByte(); // blocking data size (may equal 0)

            // Columns and rows are set before the tile bytes are read.
            columns = newSizeX;
            rows = newSizeY;
            
            byte[] tileSequence = new byte[newSizeX * newSizeY];
            for (int i = 0; i < newSizeX * newSizeY; i++)
            {
                tileSequence[i] = din.readByte();
            }
            tileIndices = tileSequence;

            // Each element is three shorts. A count of up to 255 means up to 765 shorts, read
            // big-endian by DataInputStream.
            int animDataElements = din.readUnsignedByte(); 
            // A zero count leaves animationData unchanged, so getAnimationCount() stays 0 on a
            // fresh layer.
            if (animDataElements > 0)
            {
                short[] newAnimationData = new short[animDataElements * 3];
                for (int i = 0; i < newAnimationData.length; i++)
                {
                    newAnimationData[i] = din.readShort();
                }
                animationData = newAnimationData;
            }

            
            int alternateDataElements = din.readUnsignedByte(); 
            if (alternateDataElements > 0)
            {
                short[] newAlternateData = new short[alternateDataElements * 3];
                for (int i = 0; i < newAlternateData.length; i++)
                {
                    newAlternateData[i] = din.readShort();
                }
                alternateData = newAlternateData;
            }

            log("done reading");
        }
        catch (IOException e)
        {
            // The stream is closed on both paths. A failed read leaves the layer unloaded, so a
            // later call reads the resource again.
            return false;
        }

        loaded = true;
        return true;
    }

    public final int getWidth()
    {
        return width;
    }

    /**
     * Returns -1 for any cell outside the grid. Otherwise it returns the row-major index.
     */
    public final int indexOf(int c, int r)
    {
        if (c < 0 || c >= columns || r < 0 || r >= rows)
        {
            return -1;
        }

        return columns * r + c;
    }

    public final void setPosX(int newPosX)
    {
        this.posX = newPosX;
    }

    public void setBounds(int x, int y, int width, int height)
    {
        if (buffered)
        {            
            // The buffer is rebuilt only when the size changes. It holds the whole map, as the one
            // that setBuffered() makes: 64 by 64 tiles give a 1024 by 512 pixel image.
            if (this.width != width || this.height != height)
            {
                // clear out any previous buffer
                buffer = null;
                
                // create off-screen drawable used to display the tile layer
                this.buffer = TextManager.createBlankImage(getPixelWidth(), getPixelHeight());
                this.bufferGraphics = buffer.getGraphics();

                // buffer is dirty and will need to be redrawn to screen
                dirty = true;
            }
        }

        // Offset and size are stored even when not buffered, because paint() clips against them.
        offsetX = x;
        offsetY = y;
        this.width = width;
        this.height = height;
    }

    public void setOverlay(TileLayer overlay)
    {
        this.overlay = overlay;
    }

    public void setTileset(Drawable src)
    {
        tileset = src;
    }

    public void setBuffered(boolean buffered)
    {
        if (buffered && !this.buffered)
        {
            // With no size set yet, no buffer is made here. setBounds() makes one later.
            if (this.getWidth() > 0 && this.getHeight() > 0)
            {
                this.buffer = TextManager.createBlankImage(getPixelWidth(), getPixelHeight());
                this.bufferGraphics = buffer.getGraphics();
            }
            // buffer is dirty and will need to be redrawn to screen
            dirty = true;
            // The view starts at the current position, so the first scrollTo() sees no movement
            // but still redraws because dirty is set.
            lastX = posX >> 16;
            lastY = posY >> 16;
            phaseX = 0;
            phaseY = 0;
            this.buffered = true;
        }
        else if (!buffered && this.buffered)
        {
            this.buffer = null;
            this.buffered = false;
        }
    }
    
    public void paint(Graphics g)
    {
        final int gxOrg = g.getClipX();
        final int gyOrg = g.getClipY();
        final int gWidth = g.getClipWidth();
        final int gHeight = g.getClipHeight();
        
        // x and y positions of the camera/eye/clip region
        final int px = posX >> 16;
        final int py = posY >> 16;

        if (buffered)
        {
            this.scrollTo(g, px, py);
        }
        else
        {
            // offset by the clipping-region
            int gx = (gxOrg < offsetX) ? offsetX : gxOrg;
            int gy = (gyOrg < this.offsetY) ? this.offsetY : gyOrg;

            // new width, new height
            int wPix = gWidth;
            int hPix = gHeight;

            // the actual clip region after applying passed in clipping region
            if (gx + gWidth > offsetX + width)
            {
                // Trims the width so the area ends at offsetX + width. For example, offset 0,
                // width 240, gx 10 and gWidth 240 give 230.
                wPix = gWidth - (gx + gWidth - (offsetX + width));
            }

            if (gy + gHeight > this.offsetY + height)
            {
                hPix = gHeight - (gy + gHeight - (this.offsetY + height));
            }

            // The overlay uses the same view position and area, so it lines up with this layer
            // tile for tile.
            drawClipped(g, px, py, gx, gy, wPix, hPix);
            if (overlay != null)
            {
                overlay.drawClipped(g, px, py, gx, gy, wPix, hPix);
            }
        }

        // pass back the rectangle that was read from g at the start
        g.setClip(gxOrg, gyOrg, gWidth, gHeight);
    }

    public final int getHeight()
    {
        return height;
    }

    public final void setPosY(int newPosY)
    {
        this.posY = newPosY;
    }

    public final int getPosX()
    {
        return posX;
    }

    public final int toFixed20(int value)
    {
        // For example, 3 gives 3145728 (3 * 2^20).
        return value << 20;
    }

    public final int getPosY()
    {
        return posY;
    }

    public final int toFixed19(int value)
    {
        // For example, 3 gives 1572864 (3 * 2^19).
        return value << 19;
    }
    
    /**
     * @return the number of tiles accross the map
     */
    public final int getColumns()
    {
        return columns;
    }

    /**
     * @return the number of tiles down the map
     */
    public final int getRows()
    {
        return rows;
    }

    public final int getTileWidth()
    {
        // Must match the 16-pixel tile width used in drawTiles() and drawClipped().
        return 16;
    }

    public final int getTileHeight()
    {
        return 8;
    }

    public final int getPixelWidth()
    {
        return columns * getTileWidth();
    }

    public final int getPixelHeight()
    {
        return rows * getTileHeight();
    }

    public final int getAnimationCount()
    {
        // Each element is three shorts, matching how loadTiles() reads them.
        return (animationData != null) ? animationData.length / 3 : 0;
    }

    public final short[] getAnimationData()
    {
        return animationData;
    }

    public final int getAlternateCount()
    {
        return (alternateData != null) ? alternateData.length / 3 : 0;
    }

    public final short[] getAlternateData()
    {
        return alternateData;
    }

    /**
     * The next buffered paint() redraws the whole buffer, even if the view did not move.
     */
    public void invalidate()
    {
        dirty = true;
    }

    public byte[] getTileIndices()
    {
        return tileIndices;
    }
}
