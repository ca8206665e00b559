/*
 * Draws on a 20 by 20 bitmap through PaintGraphics and reads pixels back to check that a clip
 * replaces the last one and that a mirrored region lands at its anchor.
 */
package com.ea.sdksdk;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaintGraphicsTest {

    private final Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
    private final Graphics g = new PaintGraphics();

    @Test
    public void fillsWithinAClipThatReplacesThePreviousOne() {
        g.setTarget(new Canvas(bitmap));
        // The second clip replaces the first, so (2,2), inside the first box, stays clear. An
        // intersected clip would be empty and would fill nothing.
        g.setClip(0, 0, 5, 5);
        g.setClip(10, 10, 5, 5);
        assertEquals(10, g.getClipX());
        assertEquals(5, g.getClipHeight());
        g.setColor(0xFFFF0000);
        g.fillRect(0, 0, 20, 20);
        assertEquals(0, bitmap.getPixel(2, 2));
        assertEquals(0xFFFF0000, bitmap.getPixel(12, 12));
        assertEquals(0, bitmap.getPixel(16, 16));
    }

    @Test
    public void drawsARegionMirroredAtItsAnchor() {
        final Bitmap sprite = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
        sprite.setPixel(0, 0, 0xFF00FF00);
        final BitmapImage image = new BitmapImage();
        image.setSurface(sprite);
        g.setTarget(new Canvas(bitmap));
        // A fully transparent colour shows that the sprite is drawn without the colour's alpha.
        g.setColor(0x00000000);
        // Transform 2 mirrors without turning, and anchor RIGHT puts the 4-wide box at x 6 to 9.
        // Source pixel 0 lands at 9 and x 6 gets the clear pixel 3, while bit 16 moves nothing.
        g.drawRegion(image, 0, 0, 4, 1, 2, 10, 5, 8 | 16);
        assertEquals(0xFF00FF00, bitmap.getPixel(9, 5));
        assertEquals(0, bitmap.getPixel(6, 5));
    }
}
