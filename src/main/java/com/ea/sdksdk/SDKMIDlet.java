/*
 * Hosts the game as a full-screen Android activity. onCreate loads optional properties from an
 * asset and creates the SDKCanvas as the content view, which registers this activity as the
 * surface callback; surfaceCreated then starts the GameLoopThread. pauseGame records when a pause
 * starts. resumeGame adds the paused span to baseTime and resets canvas input, so event timestamps
 * skip paused time. The static instance lets the canvas reach paused, baseTime and paintTime.
 */
package com.ea.sdksdk;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.Window;
import android.view.WindowManager;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.PropertyResourceBundle;

import org.dlxs.LaunchHook;

public class SDKMIDlet extends Activity implements SurfaceHolder.Callback { 

    /**
     * Set in the constructor; the canvas reads baseTime and paused through it, and exit uses it to
     * finish the activity.
     */
    public static SDKMIDlet instance;
    /**
     * Filled in onCreate from the config asset.
     */
    private static Properties appProperties;
    /**
     * This uses integer division, so a rate of 30 gives 33 ms rather than 33.3. WATCHDOG_MS below is 50
     * frame periods.
     */
    final static long FRAME_PERIOD_MS = 1000 / DebugFlags.getFrameRate();
    final static long WATCHDOG_MS = Constants.zeroValue() + (50 * FRAME_PERIOD_MS);

    /**
     * key.equals is called first, so a null key throws NullPointerException.
     */
    public static String getProperty(final String key) {
        // appProperties stays null if the config name is empty or loading fails. Any key other
        // than MIDlet-Version then gives null, as a missing key does.
        return key.equals("MIDlet-Version") ?  TextManager.getVersionName() : appProperties == null ? null : appProperties.getProperty(key);
    }

    /**
     * volatile, so a write from one thread is seen by others without locking; initCanvas sets it
     * and exit clears it.
     */
    static volatile boolean running = false;

    static String logPrefix = null;
    static {
        if (DebugFlags.isDebug()) {
            logPrefix = "SDKMIDlet::";
        }
    }

    public static void exit() {
        running = false;
        instance.finish();
    }

    /**
     * Created on surface creation only when none exists; onDestroy stops it and drops the
     * reference.
     */
    private GameLoopThread renderThread;
    boolean loopEnded;
    private boolean wasPaused;

    SDKCanvas canvas = null;
    long startTime = System.currentTimeMillis();
    long updateTime = 0;
    short frameCount = 0;
    long paintTime = 0;
    /**
     * volatile, so drawFrame sees changes made by the lifecycle callbacks.
     */
    volatile boolean paused = false;
    long pauseStart = 0;
    /**
     * Total paused time so far; event times are System.currentTimeMillis() minus this value.
     * Example: after a pause from 1,000,000 to 1,003,000, an event at 1,004,000 is stamped
     * 1,001,000.
     */
    long baseTime = 0;
    private boolean initialized;

    public SDKMIDlet() {
        loopEnded = false;
        wasPaused = false;
        initialized = false;
        instance = this;
    }

    /**
     * Acts only while paused, so a second call does nothing. resetInput(0) mutes no dispatches but
     * drops keys and events from before the pause.
     */
    void resumeGame() {
        if (paused) {
            baseTime += System.currentTimeMillis() - pauseStart;
            SDKCanvas.resetInput(0);
            canvas.listener.resume();
            paused = false;
        }
    }

    /**
     * Runs once per pause. The listener is told only if initialize has already created it, and the
     * current sound is stopped.
     */
    void pauseGame() {
        if (!paused) {
            pauseStart = System.currentTimeMillis();
            if (canvas.listener != null) {
                canvas.listener.pause();
            }
            paused = true;
            BaseSound.getInstance().stopCurrent();
        }
    }

    void initCanvas() {
        // The guard ensures the canvas listener and engine are created only once per activity
        // instance.
        if (!initialized) {
            initialized = true;
            canvas.initialize();
            running = true;
            loopEnded = false;
            wasPaused = false;
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features are requested before setContentView, as Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The hardware volume keys, which the canvas leaves to Android, adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final String configFileName = DebugFlags.getConfigFileName();
        // An empty name skips loading. try-with-resources closes the asset stream, and every
        // bundle key is copied into appProperties.
        if (configFileName.length() > 0) {
            try (final InputStream inputStream = getAssets().open(configFileName)) {
                final PropertyResourceBundle bundle = new PropertyResourceBundle(inputStream);
                final Enumeration<String> keys = bundle.getKeys();
                appProperties = new Properties();
                while (keys.hasMoreElements()) {
                    final String key = keys.nextElement();
                    appProperties.setProperty(key, bundle.getString(key));
                }
            } catch (Exception e) {
                if (DebugFlags.isDebug()) {
                    TextManager.logMessage(logPrefix + "onCreate::Exception loading appProperties: " + e.getMessage(), 4);
                }
            }
        }
        TextManager.releaseDatabase();
        TextManager.setMidlet(this);
        // Constructing the canvas registers this activity on its SurfaceHolder, which leads to
        // surfaceCreated.
        canvas = new SDKCanvas(this);
        setContentView(canvas);
        LaunchHook.attach(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (renderThread != null) {
            renderThread.stopLoop();
            renderThread = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // canvas is null until onCreate creates it, so pausing is skipped before then.
        if (canvas != null) {
            pauseGame();
        }
    }

    @Override
    public void surfaceChanged(final SurfaceHolder surfaceHolder, final int format, final int width, final int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The guard means a recreated surface reuses the existing loop instead of starting a
        // second thread.
        if (renderThread == null) {
            renderThread = new GameLoopThread(this);
            renderThread.start();
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder surfaceHolder) {
        if (renderThread != null) {
            renderThread.awaitIdle();
        }
    }
}
