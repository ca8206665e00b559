/*
 * Feeds touches and keys to SDKCanvas's handlers and checks what dispatchPendingKeys replays to a
 * recording listener: the order, the key values, a full queue and the pause count. Nothing reaches
 * the listener until dispatchPendingKeys runs.
 */
package com.ea.sdksdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InputQueueTest {

    private SDKCanvas canvas;
    private final List<String> events = new ArrayList<>();

    @Before
    public void startActivity() {
        canvas = Robolectric.buildActivity(SDKMIDlet.class).create().get().canvas;
        // Records only key and pointer calls, as text the asserts compare; every other callback
        // does nothing.
        canvas.listener = new CanvasListener() {
            public void init() { }
            public void tick(long t) { }
            public void paint(Graphics g) { }
            public void pause() { }
            public void resume() { }
            public void destroy() { }
            public void keyPressed(int key, long t) { events.add("press " + key); }
            public void keyReleased(int key, long t) { events.add("release " + key); }
            public void pointerPressed(int x, int y, long t) { events.add("down " + x + "," + y); }
            public void pointerReleased(int x, int y, long t) { events.add("up " + x + "," + y); }
            public void pointerDragged(int x, int y, long t) { events.add("drag " + x + "," + y); }
            public void trackballPressed(int x, int y, long t) { }
            public void trackballReleased(int x, int y, long t) { }
            public void trackballLeft(int x, int y, long t) { }
            public void trackballRight(int x, int y, long t) { }
            public void trackballUp(int x, int y, long t) { }
            public void trackballDown(int x, int y, long t) { }
        };
    }

    private void touch(final int action, final int x, final int y) {
        // Event times are 0, since the asserts compare only the action and the position.
        canvas.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void replaysTouchesAndKeysAsTheGameMasks() {
        touch(MotionEvent.ACTION_DOWN, 10, 20);
        touch(MotionEvent.ACTION_MOVE, 300, 470);
        touch(MotionEvent.ACTION_UP, 300, 470);
        canvas.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        canvas.onKeyUp(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        canvas.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        canvas.dispatchPendingKeys();
        // Touches come back as down, drag and up in the order they arrived. DPAD_DOWN is replayed
        // as key value 2 and a DPAD_CENTER release as 16, while the volume key adds no event.
        assertEquals(List.of("down 10,20", "drag 300,470", "up 300,470", "press 2", "release 16"), events);
    }

    @Test
    public void dropsTheOldestEventWhenFull() {
        for (int i = 0; i < 600; i++) {
            touch(MotionEvent.ACTION_MOVE, i, 0);
        }
        canvas.dispatchPendingKeys();
        // After 600 moves, 511 are replayed: the oldest 600 - 511 = 89 were dropped, so the first
        // one left is drag 89,0.
        assertEquals(511, events.size());
        assertEquals("drag 89,0", events.get(0));
    }

    @Test
    public void ignoresInputForThePauseCount() {
        // With a count of 2, the first two touches, each dispatched on its own, are dropped and
        // the third arrives.
        SDKCanvas.resetInput(2);
        touch(MotionEvent.ACTION_DOWN, 1, 1);
        canvas.dispatchPendingKeys();
        touch(MotionEvent.ACTION_DOWN, 2, 2);
        canvas.dispatchPendingKeys();
        touch(MotionEvent.ACTION_DOWN, 3, 3);
        canvas.dispatchPendingKeys();
        assertEquals(List.of("down 3,3"), events);
    }

    /** Destroyed before its surface came, the activity has no loop thread to stop. */
    @Test
    public void destroysBeforeAnySurface() {
        // setup runs the activity through resume without any surfaceCreated call, and destroy must
        // still complete.
        assertTrue(Robolectric.buildActivity(SDKMIDlet.class).setup().destroy().get().isDestroyed());
    }
}
