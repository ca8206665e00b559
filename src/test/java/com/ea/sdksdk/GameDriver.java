package com.ea.sdksdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import sim.AppEngine;

/**
 * Runs the game as the frame loop does (queued input, tick, paint), one 40 ms frame at a time on
 * the test's thread. A new driver is a fresh start of the app; the record store stays.
 */
public final class GameDriver {

    public final SDKMIDlet midlet;
    public final SDKCanvas canvas;
    private final Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
    private long now;

    public GameDriver() {
        set(AppEngine.class, null, "instance", null);
        Play.registerSounds();
        midlet = Robolectric.buildActivity(SDKMIDlet.class).setup().get();
        canvas = midlet.canvas;
        midlet.initCanvas();
        now = System.currentTimeMillis();
    }

    public AppEngine engine() {
        return AppEngine.getInstance();
    }

    public void frames(final int count) {
        for (int i = 0; i < count; i++) {
            canvas.dispatchPendingKeys();
            canvas.listener.tick(now += 40);
            canvas.drawFrame(new Canvas(screen));
            ShadowLooper.idleMainLooper();
            // A scene's loader thread takes its steps in real time, between frames.
            try {
                Thread.sleep(4);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs frames until the scene reports the state (a field of the scene's own), for 60 s at most. */
    public void until(final String field, final int value) {
        final long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !Integer.valueOf(value).equals(state(field))) {
            frames(1);
        }
    }

    /** A field of the current scene, null before the first scene starts. */
    public Object state(final String field) {
        return engine().getScene() == null ? null : get(engine().getScene(), field);
    }

    public void tap(final int x, final int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        frames(2);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(10);
    }

    public void key(final int code) {
        canvas.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frames(2);
        canvas.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(10);
    }

    private void touch(final int action, final int x, final int y) {
        final long t = SystemClock.uptimeMillis();
        canvas.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    public int pixel(final int x, final int y) {
        return screen.getPixel(x, y);
    }

    /** Reads a field of the object, or of its classes above. */
    public static Object get(final Object o, final String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    static void set(final Class<?> c, final Object o, final String name, final Object value) {
        try {
            final Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
