package com.ea.sdksdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start: runs the game as a device would, from a script of taps, drags, keys, waits and
 * screenshots. Run it with
 * {@code mvn -q test -Dtest=Play -Dplay.script=FILE} (or {@code -Dplay.lines="tap 160 240;wait 500;shot menu"}).
 * Screenshots and a log go to target/play/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-port-mdpi")
public class Play {

    private final File out = new File("target/play");
    private final Bitmap screen = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
    private final ReentrantLock frame = new ReentrantLock();
    private SDKMIDlet midlet;
    private PrintWriter log;
    private volatile int frames;

    @Test
    public void play() throws Exception {
        out.mkdirs();
        log = new PrintWriter(new FileOutputStream(new File(out, "log.txt")), true);
        ShadowLog.stream = new PrintStream(new FileOutputStream(new File(out, "android.log")), true);
        registerSounds();
        midlet = Robolectric.buildActivity(SDKMIDlet.class).setup().get();
        midlet.canvas.holder = new BitmapHolder();
        midlet.surfaceCreated(midlet.canvas.holder);
        watchGame();
        log.println("surface view " + midlet.canvas.getWidth() + "x" + midlet.canvas.getHeight());
        final List<String> lines = script();
        int loop = -1;
        int tries = 0;
        for (int pc = 0; pc < lines.size(); pc++) {
            String line = lines.get(pc).trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            log.println(System.currentTimeMillis() + " " + line);
            final String[] w = line.split("\\s+");
            switch (w[0]) {
                case "until":
                    // until STATE N ... end: the lines between run again (at most N times) until
                    // the house is in STATE, as a player gives an order again that a chat broke off.
                    loop = pc;
                    tries = 1;
                    break;
                case "end":
                    final Object state = house() == null ? null : Game.get(house(), "state");
                    final String[] u = lines.get(loop).trim().split("\\s+");
                    log.println("  state " + state + " after try " + tries);
                    if (!u[1].equals(String.valueOf(state)) && tries++ < Integer.parseInt(u[2])) {
                        pc = loop;
                    }
                    break;
                case "tap":
                    tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    break;
                case "drag":
                    drag(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
                    break;
                case "key":
                    press(KeyEvent.keyCodeFromString("KEYCODE_" + w[1]));
                    break;
                case "ok":
                    // Answers what is up (a message box or scene with OK, a notice with its close key, a dream offer with "Later",
                    // or leaves the offer up with "ok keep"), as a player would before going on; one popup may follow another.
                    for (int i = 0; i < 4 && house() != null; i++) {
                        final int now = (Integer) Game.get(house(), "state");
                        final boolean offer = now == 14;
                        log.println("  state " + now + " messageOpen " + Game.get(house(), "messageOpen")
                            + (offer ? " dream " + Game.get(Game.get(house(), "world"), "activeDream") : ""));
                        if (offer && w.length > 1 || !offer && !(Boolean) Game.get(house(), "messageOpen") && now != 3 && now != 15 && now != 19) {
                            break;
                        }
                        if (now == 15) {
                            press(KeyEvent.KEYCODE_DPAD_CENTER);
                        } else {
                            tap(offer || now == 19 ? 272 : 48, 462);
                        }
                        idle(450);
                    }
                    break;
                case "tapobj":
                    // Taps the middle of the touch box of an object of the type where it is drawn: one
                    // on screen (tapobj TYPE), or the Nth (tapobj TYPE N, from the end when N < 0).
                    final List<int[]> at = new ArrayList<>();
                    for (sim.HouseObject o : house().getObjects()) {
                        if (o.getType() == Integer.parseInt(w[1])) {
                            final Object box = Game.get(o, "hitBox");
                            at.add(new int[] {(Integer) Game.get(box, "x") + o.getTerrain().getCenterX() + (Integer) Game.get(box, "width") / 2 + 5,
                                (Integer) Game.get(box, "y") + o.getTerrain().getCenterY() + (Integer) Game.get(box, "height") / 2 + 5, o.getDirection()});
                        }
                    }
                    int n = w.length > 2 ? (Integer.parseInt(w[2]) + at.size()) % at.size() : -1;
                    for (int i = at.size() - 1; n < 0 && i >= 0; i--) {
                        n = at.get(i)[0] >= 0 && at.get(i)[0] < 320 && at.get(i)[1] >= 0 && at.get(i)[1] < 440 ? i : -1;
                    }
                    final int[] p = at.get(Math.max(n, 0));
                    log.println("  at " + p[0] + " " + p[1] + " facing " + p[2] + " of " + at.stream().map(Arrays::toString).toList());
                    tap(p[0], p[1]);
                    break;
                case "pick":
                    pick(Integer.parseInt(w[1]));
                    break;
                case "seed":
                    // seed N: the game's random numbers follow seed N from here, so a run meets the same offers again.
                    Game.dice(new Random(Long.parseLong(w[1])));
                    break;
                case "wait":
                    idle(Long.parseLong(w[1]));
                    break;
                case "shot":
                    shot(w[1]);
                    break;
                default:
                    log.println("unknown command: " + line);
            }
        }
        SDKMIDlet.running = false;
        idle(200);
        log.close();
    }

    private static sim.GameScreen house() {
        final Object scene = sim.AppEngine.getInstance().getScene();
        return scene instanceof sim.GameScreen ? (sim.GameScreen) scene : null;
    }

    /**
     * Moves the open list's selection with the arrow keys to the row of text id, then selects it,
     * as a player does who reads the rows (a list of the house's: overlay, object menu, pick list).
     */
    private void pick(final int id) throws Exception {
        final sim.GameScreen h = house();
        final String[][] lists = {{"hasOverlay", "pauseMenu"}, {"hitListOpen", "hitList"},
            {"objectMenuOpen", "objectMenu"}, {"actionsMenuOpen", "actionsMenu"}};
        short[] rows = null;
        for (String[] l : lists) {
            rows = rows == null && h != null && (Boolean) Game.get(h, l[0]) ? (short[]) Game.get(h, l[1]) : rows;
        }
        int at = -1;
        for (int i = 0; rows != null && i < rows[0]; i++) {
            at = rows[5 + i] == id ? i : at;
        }
        log.println("  rows " + (rows == null ? "none" : Arrays.toString(Arrays.copyOfRange(rows, 5, 5 + rows[0]))));
        for (int i = 0; at >= 0 && rows[2] != at && i < 3 * rows[0]; i++) {
            final int was = rows[2];
            press(rows[2] < at ? KeyEvent.KEYCODE_DPAD_DOWN : KeyEvent.KEYCODE_DPAD_UP);
            for (int t = 0; t < 20 && rows[2] == was; t++) {
                idle(50);
            }
        }
        log.println("  row " + (rows == null ? -1 : rows[2]) + " of " + at);
        if (at >= 0) {
            press(KeyEvent.KEYCODE_DPAD_CENTER);
        }
    }

    private void press(final int code) throws InterruptedException {
        midlet.canvas.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle(100);
        midlet.canvas.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
        idle(150);
    }

    /** Puts a proxy before the game's listener that logs what the game throws; the loop swallows it. */
    private void watchGame() throws InterruptedException {
        while (midlet.canvas.listener == null) {
            Thread.sleep(5);
        }
        final CanvasListener game = midlet.canvas.listener;
        midlet.canvas.listener = (CanvasListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CanvasListener.class}, (proxy, method, args) -> {
                    frames += method.getName().equals("paint") ? 1 : 0;
                    try {
                        return method.invoke(game, args);
                    } catch (InvocationTargetException e) {
                        final StringBuilder trace = new StringBuilder(method.getName() + " threw " + e.getCause());
                        for (StackTraceElement at : Arrays.copyOf(e.getCause().getStackTrace(), 5)) {
                            trace.append("\n    at ").append(at);
                        }
                        log.println(trace);
                        throw e.getCause();
                    }
                });
    }

    private List<String> script() throws Exception {
        final List<String> lines = new ArrayList<>();
        final String file = System.getProperty("play.script");
        if (file != null) {
            lines.addAll(Files.readAllLines(new File(file).toPath()));
        }
        final String inline = System.getProperty("play.lines");
        if (inline != null) {
            lines.addAll(List.of(inline.split(";")));
        }
        if (lines.isEmpty()) {
            lines.addAll(List.of("wait 3000", "shot start"));
        }
        return lines;
    }

    /** MediaPlayer.create gets a player of half a second for every raw sound. */
    static void registerSounds() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    private void tap(final int x, final int y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        idle(100);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(150);
    }

    private void touch(final int action, final int x, final int y) {
        final long now = SystemClock.uptimeMillis();
        midlet.canvas.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private void drag(final int x1, final int y1, final int x2, final int y2) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        idle(80);
        for (int i = 1; i <= 8; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 8, y1 + (y2 - y1) * i / 8);
            idle(60);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
        idle(150);
    }

    /** Lets the game loop run for ms milliseconds while the main looper handles its messages. */
    private void idle(final long ms) throws InterruptedException {
        final long end = System.currentTimeMillis() + ms;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        if (midlet.isFinishing()) {
            log.println("the activity finished");
        }
    }

    private void shot(final String name) throws Exception {
        frame.lock();
        try (FileOutputStream f = new FileOutputStream(new File(out, name + ".png"))) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, f);
        } finally {
            frame.unlock();
        }
        log.println("saved " + name + ".png after " + frames + " frames");
    }

    /** The device's surface: the game loop draws each frame into the screen bitmap. */
    private final class BitmapHolder implements SurfaceHolder {
        @Override
        public Canvas lockCanvas() {
            frame.lock();
            return new Canvas(screen);
        }

        @Override
        public void unlockCanvasAndPost(final Canvas c) {
            frame.unlock();
        }

        @Override
        public Canvas lockCanvas(final Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void addCallback(final Callback callback) { }

        @Override
        public void removeCallback(final Callback callback) { }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(final int type) { }

        @Override
        public void setFixedSize(final int width, final int height) { }

        @Override
        public void setSizeFromLayout() { }

        @Override
        public void setFormat(final int format) { }

        @Override
        public void setKeepScreenOn(final boolean screenOn) { }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, 320, 480);
        }

        @Override
        public Surface getSurface() {
            return null;
        }
    }
}
