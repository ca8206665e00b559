package app.anim;

import codes.CodeTable;
import codes.Housing;
import com.ea.sdksdk.Drawable;
import com.ea.sdksdk.ResourceLoader;
import com.ea.sdksdk.SDKMIDlet;
import com.ea.sdksdk.TextManager;
import sim.AppEngine;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * ImageLoader's responsibility is to load in the image resources.
 * Palette PNGs can be recoloured by patching their PLTE chunk
 * before they are decoded.
 */
public final class ImageLoader implements CodeTable, Housing, ResourceLoader
{
    /**
     * Filled once in the constructor and used by every crc32() call.
     */
    private int[] crcTable;
    
    public ImageLoader()
    {
        initCrcTable();
    }
    
    private final static int toUnsigned(byte b)
    {
        return (b & 0xff);
    }
    
    public final static int getResourceSize(int rsc)
    {
        return Housing.RESOURCE_SIZES[rsc];
    }

    /**
     * Reads a big-endian int, as PNG stores lengths and types. For example, bytes 00 00 00 0D give
     * 13.
     */
    private final static int readInt(byte[] buffer, int pos)
    {
        return (toUnsigned(buffer[pos + 0]) << 24)
          | (toUnsigned(buffer[pos + 1]) << 16)
          | (toUnsigned(buffer[pos + 2]) << 8)
          | (toUnsigned(buffer[pos + 3]));
    }

    /**
     * Initialises the CRC32 checksum table. 
     * This table is generated once and reused for successive operations.
     */
    private final void initCrcTable()
    {
        // Builds the reflected CRC-32 table with polynomial 0xedb88320, the CRC that PNG chunks
        // use.
        crcTable = new int[256];
        int c;

        for (int n = 0; n <= 255; n++)
        {
            c = n;
            for (int k = 8; k > 0; k--)
            {
                if ((c & 1) == 1)
                    c = 0xedb88320 ^ (c >>> 1);
                else
                    c = c >>> 1;
            }
            crcTable[n] = c;
        }
    }

    private final static void log(String string)
    {
    }

    /**
     * Replaces all indicated colours from palette with new colours.
     * @param data PNG data to recolor indexed colours in
     * @param plteOffs PNG data offset to PLTE buffer
     * @param plteLen PNG byte length of PLTE buffer
     * @param oldColors old RGB values to replace, 0xff00ff entries are skipped
     * @param newColors new RGB values to replace with
     */
    private void replaceColor(byte[] data, int plteOffs, int plteLen, int[] oldColors, int[] newColors)
    {
        // Colours are paired by index, so oldColors[j] becomes newColors[j].
        AppEngine.checkCondition(oldColors.length == newColors.length, "sources and patches must be equal length");
        final int CHUNK_SIZE = 3;
        final int alterColors = oldColors.length;
        // One entry per 3 bytes, so a 48-byte PLTE has 16 entries.
        final int plteBuffSize = plteLen / CHUNK_SIZE;

        for (int j = 0; j < alterColors; j++)
        {
            int oldColor = oldColors[j];
            
            // 0xff00ff marks a pair to skip, so that colour is never replaced.
            if (oldColor == 0xff00ff)
            {
                continue;
            }

            final int r1 = (oldColor & 0xff0000) >> 16;
            final int g1 = (oldColor & 0x00ff00) >> 8;
            final int b1 = (oldColor & 0x0000ff) >> 0;

            /* offset our temp pointer to top of PLTE chunk */
            int ptr = plteOffs;

            /* For each RGB triplet in PLTE... */
            for (int i = 0; i < plteBuffSize; i++)
            {
                int r2 = toUnsigned(data[ptr + 0]);
                int g2 = toUnsigned(data[ptr + 1]);
                int b2 = toUnsigned(data[ptr + 2]);

                // Every matching entry changes, not just the first. Later pairs also see entries
                // already changed by earlier ones.
                if (r1 == r2 && g1 == g2 && b1 == b2)
                {
                    // Change colour from original colour to desired new colour
                    int newColor = newColors[j];
                    int r3 = (newColor & 0xff0000) >> 16;
                    int g3 = (newColor & 0x00ff00) >> 8;
                    int b3 = (newColor & 0x0000ff) >> 0;
                    
                    data[ptr + 0] = (byte) (r3 & 0xff);
                    data[ptr + 1] = (byte) (g3 & 0xff);
                    data[ptr + 2] = (byte) (b3 & 0xff);
                }

                ptr += CHUNK_SIZE;
            }
        }
    }

    public static final String getResourcePath(int rsc)
    {
        return Housing.RESOURCE_PATHS[rsc];
    }
    
    /**
     * Covers length bytes starting at pos.
     */
    public int crc32(byte[] buffer, int pos, int length)
    {
        // The register starts with all bits set and is inverted at the end, as standard CRC-32
        // requires.
        int crc = 0xffffffff; /* Initialise the Checksum */

        for (int i = pos; i < pos + length; i++)
        {
            crc = crcTable[(crc & 0xff) ^ (buffer[i] & 0xff)] ^ (crc >>> 8);
        }

        crc = crc ^ 0xffffffff; /* Finalise the Checksum */
        
        return crc;
    }
    
    public Drawable decodePng(int pngFile, int[] oldColors, int[] newColors)
    {
        byte[] data = readBytes(pngFile);
        Drawable image = null;
        
        // Check that we have a png signature
        if (data != null && toUnsigned(data[0]) == 0x89 && toUnsigned(data[1]) == 0x50
            && toUnsigned(data[2]) == 0x4E && toUnsigned(data[3]) == 0x47
            && toUnsigned(data[4]) == 0x0D && toUnsigned(data[5]) == 0x0A
            && toUnsigned(data[6]) == 0x1A && toUnsigned(data[7]) == 0x0A)
        {
            // Get IHDR length
            int ihdrLength = readInt(data, 8);

            // Check that the IHDR chunk is type "IHDR" (0x49, 0x48, 0x44, 0x52)
            int ihdrType = readInt(data, 12);

            int bitDepth = 0;
            int colorType = 0;

            // Check that IHDR chunk length is greater than 0
            // Check that IHDR type is "IHDR" ( 0x49484452 at position pos+4 )
            if (ihdrLength > 0 && ihdrType == 0x49484452)
            {
                // 8 signature bytes, 4 length, 4 type, 4 width and 4 height put bit depth at 24
                // and colour type at 25.
                bitDepth = toUnsigned(data[24]); // bit depth
                colorType = toUnsigned(data[25]); // colour type
            }

            // bitdepth must be 4 or 8
            // colortype must be 3 (for PNG with PLTE)
            if ((bitDepth != 4 && bitDepth != 8) || colorType != 3)
            {
                // Anything other than a 4- or 8-bit palette image returns null without decoding.
                log("Unable to read IHDR information");
                return image;
            }

            /* foundPlte will be set to true if we find a PLTE chunk
             * chunkLength is length as a 4byte long at pos
             * plteSize is the size of the PLTE chunk in bytes
             * plteOffset is the beginning of palette data in byte array
             */
            boolean foundPlte = false;
            // The scan starts at the first chunk, right after the 8-byte signature.
            int chunkLength, pos = 8, plteSize = 0, plteOffset = 0;
            do
            {
                chunkLength = readInt(data, pos);

                /* Check for the presence of the PLTE chunk */
                if (readInt(data, pos + 4) == 0x504C5445)
                {
                    // Plte header found!
                    foundPlte = true;
                    log("found PLTE");

                    plteSize = chunkLength;
                    plteOffset = pos + 8; // skips length and type
                    break;
                }

                // For example, the 13-byte IHDR at 8 moves pos to 33.
                pos += chunkLength + 12; // 4 len, 4 type, 4 crc
            }
            while (pos < data.length);

            // also runs without a PLTE chunk, where only the colour arrays get checked
            replaceColor(data, foundPlte ? plteOffset : 8, plteSize, oldColors, newColors);

            // plteOffset is at least 16 only when a PLTE chunk was found.
            if (plteOffset > 0) // PLTE chunk was found
            {
                log("doing new CRC32 for PLTE");
                // the CRC covers the chunk type and the palette data
                int crc32 = crc32(data, plteOffset - 4, plteSize + 4);
                // The new CRC is written big-endian in the 4 bytes right after the palette data,
                // where PNG keeps the chunk CRC.
                data[plteOffset + plteSize] = (byte) (((crc32 & 0xff000000) >>> 24));
                data[plteOffset + plteSize + 1] = (byte) (((crc32 & 0x00ff0000) >>> 16));
                data[plteOffset + plteSize + 2] = (byte) (((crc32 & 0x0000ff00) >>> 8));
                data[plteOffset + plteSize + 3] = (byte) (((crc32 & 0x000000ff)));
            }

            try
            {
                // The patched bytes are decoded, so the new palette takes effect.
                image = TextManager.decodeImage(data, 0, data.length);

                if (image == null)
                {
                    log("FAIL: Image from shifted byte array is null");
                }
                else
                {
                    return image;
                }
            }
            catch (Exception e)
            {
            }
        }
        // Returned when the resource can't be read, the signature does not match or decoding fails.
        return null;
    }

    /**
     * Loads the resource with the passed-in index into a Drawable
     * @param rsc the resource index to load
     * @return the loaded Drawable, or null if loading failed
     */
    public final Drawable loadImage(int rsc)
    {
        Drawable image = null;
        try
        {
            // Any Throwable while loading makes this return null.
            image = TextManager.loadImageAsset(getResourcePath(rsc));
        }
        catch (Throwable e)
        {
        }
        return image;
    }

    public final InputStream openResource(int rsc)
    {
        InputStream is = null;
        try
        {
            // open up the resource as a stream
            is =  SDKMIDlet.instance.getAssets().open(getResourcePath(rsc));
        }
        catch (Exception e) {}
        // Null when opening the asset threw.
        return is;
    }

    public byte[] readBytes(int rsc)
    {
        // Sized from the resource size table. readFully fails if the stream holds fewer bytes.
        byte[] bytes = new byte[RESOURCE_SIZES[rsc]];

        if (bytes == null)
        {
            return null;
        }

        // open up the resource as a stream, closed on every path
        try (DataInputStream dis =  new DataInputStream(openResource(rsc)))
        {
            if (dis == null)
            {
                return null;
            }

            // read in the bytes from the resource
            dis.readFully(bytes);
        }
        catch (Exception e)
        {
            // Any failure while opening or reading makes this return null.
            bytes = null;
        }
        return bytes;
    }
}
