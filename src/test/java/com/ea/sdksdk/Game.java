package com.ea.sdksdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import sim.AppEngine;
import sim.GameScreen;
import sim.SimAgent;

/**
 * Test plumbing: launches SDKMIDlet and runs its game loop's steps in the test thread, one 50 ms
 * frame at a time on a made-up clock, with input through SDKCanvas's own handlers as on a device.
 */
public final class Game {

    public final SDKMIDlet midlet;
    public final AppEngine engine;
    private final Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
    private long now = System.currentTimeMillis();

    public Game() throws Exception {
        final Field single = AppEngine.class.getDeclaredField("instance");
        single.setAccessible(true);
        single.set(null, null);
        Play.registerSounds();
        midlet = Robolectric.buildActivity(SDKMIDlet.class).setup().get();
        midlet.initCanvas();
        engine = AppEngine.getInstance();
    }

    /** Runs the loop for ms of game time (the loader thread gets real time to follow). */
    public Game run(final int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 50) {
            midlet.canvas.dispatchPendingKeys();
            midlet.canvas.listener.tick(now += 50);
            midlet.canvas.drawFrame(new Canvas(screen));
            ShadowLooper.idleMainLooper();
            if (state() == 1) {
                Thread.sleep(20);
            }
        }
        return this;
    }

    public Game tap(final int x, final int y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(100);
        touch(MotionEvent.ACTION_UP, x, y);
        return run(150);
    }

    /** A key pressed and released through the canvas's key handlers (an Android key code). */
    public Game key(final int code) throws InterruptedException {
        midlet.canvas.onKeyDown(code, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
        run(100);
        midlet.canvas.onKeyUp(code, new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
        return run(150);
    }

    private void touch(final int action, final int x, final int y) {
        final long t = SystemClock.uptimeMillis();
        midlet.canvas.onTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** A new game as the menu's last confirm starts it, then the house loaded. */
    public Game newGame() throws InterruptedException {
        run(500);
        engine.resetGameData();
        world().setPersonaIdx(0);
        engine.startNewGame();
        engine.beginGame();
        engine.requestScene(2, -1);
        return run(1000).untilLive();
    }

    /** Continue: the menu loads the slot's records, then the house. */
    public Game continueGame() throws InterruptedException {
        engine.beginGame();
        engine.requestScene(2, -1);
        return run(1000).untilLive();
    }

    private Game untilLive() throws InterruptedException {
        for (int i = 0; i < 600 && state() != 5; i++) {
            run(50);
        }
        return run(2000);
    }

    public GameScreen house() {
        return engine.getDialog();
    }

    /** The game screen's state (1 loading, 5 the live house), -1 without one. */
    public int state() {
        return house() == null ? -1 : (Integer) get(house(), "state");
    }

    /** Reads a field the code keeps to itself. */
    public static Object get(final Object o, final String name) {
        try {
            final Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public SimAgent world() {
        return engine.getSaveManager();
    }

    public void shot(final String name) throws java.io.IOException {
        new java.io.File("target/play").mkdirs();
        try (java.io.FileOutputStream f = new java.io.FileOutputStream("target/play/" + name + ".png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, f);
        }
    }

    public int pixel(final int x, final int y) {
        return screen.getPixel(x, y);
    }
}
