/*
 * Checks the text the game loads at start through TextManager's static calls. It covers header and
 * chunk lookups, filling a placeholder, measuring and wrapping with a font, and drawing with the
 * top anchor. Each test first constructs a Game. The font comes from the engine's "fonts" array,
 * and a graphics target is set before any drawing.
 */
package com.ea.sdksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text the game loads at its start: header, chunks, formatting, fonts. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    @Test
    public void readsHeaderAndChunkStringsAndFormatsThem() throws Exception {
        final Game game = new Game();
        assertEquals("English", TextManager.getHeaderString(0, 0, null).toString());
        assertEquals("Play", TextManager.getString(51, null).toString());
        assertTrue(TextManager.isChunkLoaded(2));
        // formatWithOne fills the string's one placeholder with "Ann", giving "Ann's house".
        assertEquals("Ann's house", TextManager.getString(202, null).formatWithOne(new EncodedString("Ann")).toString());
    }

    @Test
    public void measuresAndWrapsWithTheLoadedFont() throws Exception {
        final Game game = new Game();
        // Game.get reads the engine's "fonts" value by name; its first entry becomes the current
        // font for measuring and wrapping.
        TextManager.setFont(((Object[]) Game.get(game.engine, "fonts"))[0]);
        final int hello = TextManager.getStringSize(new EncodedString("Hello"));
        assertTrue(hello > TextManager.getStringSize(new EncodedString("Hi")));
        final EncodedString text = new EncodedString("Hello Hello Hello Hello");
        // A width of two "Hello"s plus 10 fits two words and a space per line, so four words give
        // 2 lines; element 0 of the returned array is that count.
        assertEquals(2, TextManager.wrapString(text, new short[32], 2 * hello + 10, (short) '|')[0]);
        // A width of one "Hello" plus 5 fits only one word, so each of the four words takes a
        // line.
        assertEquals(4, TextManager.wrapString(text, new short[32], hello + 5, (short) '|')[0]);
    }

    /** A string and a wrapped text with the top anchor both hang below y. */
    @Test
    public void drawsTextBelowTheTopAnchor() throws Exception {
        final Game game = new Game();
        final Bitmap bitmap = Bitmap.createBitmap(200, 60, Bitmap.Config.ARGB_8888);
        final Graphics g = new PaintGraphics();
        g.setTarget(new Canvas(bitmap));
        TextManager.setGraphics(g);
        TextManager.setFont(((Object[]) Game.get(game.engine, "fonts"))[0]);
        final EncodedString text = new EncodedString("Hello");
        // With the top anchor, y is the top edge of the text, so nothing may be drawn above row
        // 30.
        final int top = TextManager.ANCHOR_LEFT | TextManager.ANCHOR_TOP;
        TextManager.drawString(text, 0, 30, top);
        TextManager.drawWrappedString(text, TextManager.wrapString(text, new short[32], 90, (short) '|'), 1, 1, 100, 30, top);
        // Rows 0 to 29 must stay 0 (fully transparent in ARGB_8888) across the whole width.
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 30; y++) {
                assertEquals(0, bitmap.getPixel(x, y));
            }
        }
        int inkLeft = 0;
        int inkRight = 0;
        // Non-transparent pixels in rows 30 to 59 are counted for each half, so each of the two
        // draws must have left ink.
        for (int y = 30; y < 60; y++) {
            for (int x = 0; x < 100; x++) {
                inkLeft += bitmap.getPixel(x, y) != 0 ? 1 : 0;
                inkRight += bitmap.getPixel(x + 100, y) != 0 ? 1 : 0;
            }
        }
        assertTrue(inkLeft > 0 && inkRight > 0);
    }
}
