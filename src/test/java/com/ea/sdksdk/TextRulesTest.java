package com.ea.sdksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The text the game loads at its start: header, chunks, formatting, fonts. */
@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    @Test
    public void readsHeaderAndChunkStringsAndFormatsThem() throws Exception {
        final Game game = new Game();
        assertEquals("English", TextManager.getHeaderString2(0, 0, null).toString());
        assertEquals("Play", TextManager.getString2(51, null).toString());
        assertTrue(TextManager.isChunkLoaded(2));
        assertEquals("Ann's house", TextManager.getString2(202, null).formatWithOne(new EncodedString("Ann")).toString());
    }

    @Test
    public void measuresAndWrapsWithTheLoadedFont() throws Exception {
        final Game game = new Game();
        TextManager.setFont2(((Object[]) Game.get(game.engine, "fonts"))[0]);
        final int hello = TextManager.getStringSize(new EncodedString("Hello"));
        assertTrue(hello > TextManager.getStringSize(new EncodedString("Hi")));
        final EncodedString text = new EncodedString("Hello Hello Hello Hello");
        assertEquals(2, TextManager.wrapString(text, new short[32], 2 * hello + 10, (short) '|')[0]);
        assertEquals(4, TextManager.wrapString(text, new short[32], hello + 5, (short) '|')[0]);
    }
}
