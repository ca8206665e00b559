package com.ea.sdksdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.util.Random;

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
            // A scene's loader thread takes its steps in real time, between frames.
            Thread.sleep(state() == 1 ? 20 : 4);
        }
        return this;
    }

    /** A tap; on the house, a message box that came up unasked is closed with OK first, as a player would. */
    public Game tap(final int x, final int y) throws InterruptedException {
        if (y < 440 && state() == 5 && (Boolean) get(house(), "messageOpen")) {
            tap(48, 462);
        }
        touch(MotionEvent.ACTION_DOWN, x, y);
        run(100);
        touch(MotionEvent.ACTION_UP, x, y);
        return run(150);
    }

    public Game key(final int code) throws InterruptedException {
        midlet.canvas.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        run(100);
        midlet.canvas.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        return run(400);
    }

    /** Runs for ms, closing with OK each message box that comes up on the house. */
    public Game runOk(final int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 250) {
            run(250);
            if (state() == 5 && (Boolean) get(house(), "messageOpen")) {
                tap(48, 462);
            }
        }
        return this;
    }

    /** Runs until a field of the current scene holds the value, for 60 s at most. */
    public Game until(final String field, final int value) throws InterruptedException {
        final long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end && !Integer.valueOf(value).equals(scene(field))) {
            run(50);
        }
        return this;
    }

    /** A field of the current scene, null before the first scene starts. */
    public Object scene(final String field) {
        return engine.getScene() == null ? null : get(engine.getScene(), field);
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

    /**
     * Waits for the first dream offer (5 s into a game), closing messages, and answers it "Later";
     * then for the companion's first chat with the player, whose message is closed with OK, to end.
     */
    public Game dreamLater() throws InterruptedException {
        for (int i = 0; i < 300 && state() != 14; i++) {
            runOk(50);
        }
        tap(272, 462).run(500);
        for (int i = 0; i < 80 && !(Boolean) get(house(), "messageOpen"); i++) {
            run(250);
        }
        runOk(1000);
        for (int i = 0; i < 80 && (Integer) get(house(), "queueCount") != 0; i++) {
            runOk(250);
        }
        // As after the player's last order: the idle sim's own choices (20 s on) start later.
        try {
            final Field idle = GameScreen.class.getDeclaredField("idleTicks");
            idle.setAccessible(true);
            idle.setInt(house(), 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return this;
    }

    private Game untilLive() throws InterruptedException {
        for (int i = 0; i < 600 && state() != 5; i++) {
            run(50);
        }
        // One seed from here on (the loading screen draws at random for as long as loading
        // takes): the sims' choices and the offers come the same way in every run.
        dice(new Random(1));
        return run(2000);
    }

    /** Swaps the engine's random source, so that chance rolls (offers, quests, finds) come as r gives them. */
    public static void dice(final Random r) {
        try {
            final Field random = AppEngine.class.getDeclaredField("random");
            random.setAccessible(true);
            random.set(AppEngine.getInstance(), r);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public GameScreen house() {
        return engine.getGameScreen();
    }

    /** The game screen's state (1 loading, 5 the live house), -1 without one. */
    public int state() {
        return house() == null ? -1 : (Integer) get(house(), "state");
    }

    /** Reads a field the code keeps to itself, declared by the object's class or one above. */
    public static Object get(final Object o, final String name) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                continue;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    public SimAgent world() {
        return engine.getSimAgent();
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
