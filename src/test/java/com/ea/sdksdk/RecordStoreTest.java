/*
 * Checks that records saved through TextManager under an int key come back byte for byte. Before
 * each test an SDKMIDlet activity is built and only created. The test then overwrites one key with
 * shorter and longer arrays, keeps a second key untouched, and reads two keys that were never
 * saved.
 */
package com.ea.sdksdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {

    @Before
    public void startActivity() {
        Robolectric.buildActivity(SDKMIDlet.class).create();
    }

    @Test
    public void keepsEachKeyOfARowThroughOverwrites() {
        TextManager.saveRecord(1, new byte[] {1, 2, 3, 4});
        TextManager.saveRecord(11, new byte[] {9, 9});
        // Overwriting key 1 with a shorter array must shrink it, so the next load expects exactly
        // {5, 6} with no 3, 4 left over from the first save.
        TextManager.saveRecord(1, new byte[] {5, 6});
        assertArrayEquals(new byte[] {5, 6}, TextManager.loadRecord(1));
        assertArrayEquals(new byte[] {9, 9}, TextManager.loadRecord(11));
        TextManager.saveRecord(1, new byte[] {7, 7, 7, 7, 7, 7});
        assertArrayEquals(new byte[] {7, 7, 7, 7, 7, 7}, TextManager.loadRecord(1));
        assertArrayEquals(new byte[] {9, 9}, TextManager.loadRecord(11));
        // Keys 21 and 5 were never saved, so both loads must give null.
        assertNull(TextManager.loadRecord(21));
        assertNull(TextManager.loadRecord(5));
    }
}
