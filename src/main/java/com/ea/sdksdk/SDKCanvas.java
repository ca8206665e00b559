/*
 * Collects Android key, touch and trackball input on a SurfaceView into a fixed ring buffer of
 * type, code and time entries. dispatchPendingKeys drains that buffer into the CanvasListener that
 * initialize creates, translating key codes into bit masks along the way. Alongside the queue,
 * static masks track held keys: the key fire methods feed pending masks, and each dispatch folds
 * them into keyState. drawFrame passes an Android Canvas to the listener's paint through the
 * shared Graphics. Event times are measured against the activity's baseTime, and the activity
 * calls resetInput on resume.
 */
package com.ea.sdksdk;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ea.render.EngineAdapter;

public class SDKCanvas extends SurfaceView {

    /**
     * The arrays are allocated with 512 slots and advanceQueue wraps at a literal 512, so both
     * must stay equal to this value. One slot always stays free because head == tail means empty,
     * so at most 511 events can wait.
     */
    private static final int BUFFER_CAPACITY = 0x200;

    /**
     * Type codes stored in keyTypes and matched in dispatchPendingKeys; the alphanumeric pair
     * carries a raw letter instead of an Android key code.
     */
    public static final int EVENT_KEY_ALPHANUMERIC = 0x3;
    public static final int EVENT_KEY_ALPHANUMERIC_RELEASED = 0x4;
    public static final int EVENT_KEY_PRESSED = 0x1;
    public static final int EVENT_KEY_RELEASED = 0x2;
    public static final int EVENT_POINTER_DRAGGED = 0x7;
    public static final int EVENT_POINTER_PRESSED = 0x5;
    public static final int EVENT_POINTER_RELEASED = 0x6;
    public static final int EVENT_TRACKBALL_PRESSED = 0x8;
    public static final int EVENT_TRACKBALL_RELEASED = 0x9;
    public static final int EVENT_TRACKBALL_LEFT = 0xa;
    public static final int EVENT_TRACKBALL_RIGHT = 0xb;
    public static final int EVENT_TRACKBALL_UP = 0xc;
    public static final int EVENT_TRACKBALL_DOWN = 0xd;

    /**
     * Translated keys held as of the last dispatch. All input masks are static, so they are shared
     * by every instance.
     */
    private static int keyState;
    /**
     * Bits that became set in the last dispatch after being clear before it.
     */
    private static int keysPressedNow;
    /**
     * keysPressedNow combined with the held bits that also appear in pendingReleased.
     */
    private static int keyEvents;

    /**
     * pendingHeld as it stood at the last dispatch, meaning keys released since the dispatch
     * before it.
     */
    private static int lastKeyReleased;
    /**
     * Translated bits OR-ed in by fireKeyPressed between dispatches.
     */
    private static int pendingPressed;
    private static int pendingReleased;
    /**
     * Translated bits OR-ed in by fireKeyReleased. A dispatch clears these from keyState and keeps
     * only those also pressed in the same period, which then clear on the next dispatch.
     */
    private static int pendingHeld;
    /**
     * While this is positive the fire methods drop input; each dispatch lowers it by one.
     */
    private static int pauseCount;
    /**
     * Set by the constructor and null until a canvas exists.
     */
    private static SDKCanvas instance = null;
    /**
     * Non-null only in debug builds, and read only inside debug checks.
     */
    private static String logPrefix;

    static {
        logPrefix = null;
        if (DebugFlags.isDebug()) {
            logPrefix = "SDKCanvas::";
        }
    }

    Graphics graphics;
    CanvasListener listener;
    /**
     * Set after each drawFrame that reached paint, even when paint threw.
     */
    boolean painted;
    /**
     * Parallel ring-buffer arrays holding the type, code and time of each slot. For pointer and
     * trackball events the code packs x into the high 16 bits and y into the low 16 bits.
     */
    int keyTypes[];
    int keyCodes[];
    long keyTimes[];
    /**
     * Next slot to write; queueHead is the next slot to read.
     */
    int queueTail;
    int queueHead;
    private long paintStart;
    private boolean initialized;
    /**
     * When 0, every key goes through fireKeyPressed and fireKeyReleased; any other value queues
     * letters a to z as raw alphanumeric events instead.
     */
    private byte keyMode;
    /**
     * Trackball motion not yet turned into direction events, carried over between calls as a
     * fraction.
     */
    private float trackX;
    private float trackY;
    /**
     * Factor applied to trackball coordinates; setZoom keeps it equal to zoom.
     */
    private float trackScale;
    private float zoom;
    private Object lock;
    private int pixelScale;
    /**
     * Computed as 4 / pixelScale with integer division: 4, 2, 1 and 1 for scales 1 to 4.
     */
    private int trackThreshold;
    SurfaceHolder holder;

    /**
     * context must be the SDKMIDlet, because it is cast to register as the surface callback.
     * setZoom(1) gives trackScale 1.0 and setPixelScale(2) gives trackThreshold 2; instance is
     * assigned last.
     */
    SDKCanvas(final Context context) {
        super(context);
        painted = false;
        keyTypes = 
            new int[512];
        keyCodes = 
            new int[512];
        keyTimes = 
            new long[512];
        queueTail = 0;
        queueHead = 0;
        paintStart = 0L;
        initialized = false;
        keyMode = 0;
        trackX = 0.0F;
        trackY = 0.0F;
        trackScale = 1.0F;
        zoom = 1.0F;
        lock = new Object();
        pixelScale = 1;
        trackThreshold = 1;
        setFocusable(true);
        setFocusableInTouchMode(true);
        holder = getHolder();
        holder.addCallback((SDKMIDlet)context);
        setZoom(1);
        setPixelScale(2);
        instance = this;
    }

    public static SDKCanvas getInstance() {
        return instance;
    }

    /**
     * instance must already exist. The next ignoredCalls calls of dispatchPendingKeys() run with
     * input ignored.
     */
    public static void resetInput(final int ignoredCalls) {
        pauseCount = ignoredCalls;
        keyState = 0;
        keysPressedNow = 0;
        keyEvents = 0;
        lastKeyReleased = 0;
        pendingPressed = 0;
        pendingReleased = 0;
        pendingHeld = 0;
        // Moving the tail onto the head discards every queued event, and clearing the masks
        // forgets held keys, so nothing from before the reset reaches the listener.
        instance.queueTail = instance.queueHead;
    }

    // Ring buffer of input events; the oldest event is dropped when full.
    private void pushKey(final int type, final int key, final long time) {
        if (DebugFlags.isDebug()) {
            TextManager.logMessage(logPrefix + "updateKeys::push(event=" + type + ", nativeCode=" + key + " (translatedCode=" + translateKeyCode(key) + "), time=" + time + ")", 1);
        }
        // The slot is written before the tail advances. Example of a full buffer: with head 0 and
        // tail 511, the write fills slot 511, the tail wraps to 0, and the head moves to 1, losing
        // the event in slot 0.
        keyTypes[queueTail] = type;
        keyCodes[queueTail] = key;
        keyTimes[queueTail] = time;
        ++queueTail;
        if (queueTail == BUFFER_CAPACITY) {
            queueTail = 0;
        }
        if (queueTail == queueHead) {
            if (DebugFlags.isDebug()) {
                TextManager.logMessage(logPrefix + "key buffer is dropping one key", 1);
            }
            ++queueHead;
            if (queueHead == BUFFER_CAPACITY) {
                queueHead = 0;
            }
        }
    }

    private void dispatchTouch(final MotionEvent ev) {
        // Actions 0, 1 and 2 are Android's down, up and move; every other action, such as cancel,
        // is ignored. Coordinates are truncated to int.
        switch (ev.getAction()) {
            case 2: {
                firePointerDragged((int)ev.getX(), (int)ev.getY());
                break;
            }
            case 0: {
                firePointerPressed((int)ev.getX(), (int)ev.getY());
                break;
            }
            case 1: {
                firePointerReleased((int)ev.getX(), (int)ev.getY());
                break;
            }
            default: {
                break;
            }
        }
    }

    // Maps an Android key code to the game's key bit mask.
    private int translateKeyCode(final int code) {
        // Starts at 128, which KEYCODE_0 and KEYCODE_AT keep by breaking early; unlisted codes
        // give 0 and add no bit. Letters reuse digit bits: for example, KEYCODE_S and KEYCODE_4
        // both give 2048.
        int translated = 128;
        switch (code) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DEL: {
                translated = 524288;
                break;
            }
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_AT: {
                break;
            }
            case KeyEvent.KEYCODE_1: {
                translated = 256;
                break;
            }
            case KeyEvent.KEYCODE_2: {
                translated = 512;
                break;
            }
            case KeyEvent.KEYCODE_3: {
                translated = 1024;
                break;
            }
            case KeyEvent.KEYCODE_4: {
                translated = 2048;
                break;
            }
            case KeyEvent.KEYCODE_5: {
                translated = 4096;
                break;
            }
            case KeyEvent.KEYCODE_6: {
                translated = 8192;
                break;
            }
            case KeyEvent.KEYCODE_7: {
                translated = 16384;
                break;
            }
            case KeyEvent.KEYCODE_8: {
                translated = 32768;
                break;
            }
            case KeyEvent.KEYCODE_9: {
                translated = 65536;
                break;
            }
            case KeyEvent.KEYCODE_STAR: {
                translated = 131072;
                break;
            }
            case KeyEvent.KEYCODE_POUND: {
                translated = 262144;
                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP: {
                translated = 1;
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                translated = 2;
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT: {
                translated = 4;
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                translated = 8;
                break;
            }
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: {
                translated = 16;
                break;
            }
            case KeyEvent.KEYCODE_A: {
                translated = 262144;
                break;
            }
            case KeyEvent.KEYCODE_C: {
                translated = 65536;
                break;
            }
            case KeyEvent.KEYCODE_D: {
                translated = 4096;
                break;
            }
            case KeyEvent.KEYCODE_E: {
                translated = 512;
                break;
            }
            case KeyEvent.KEYCODE_F: {
                translated = 8192;
                break;
            }
            case KeyEvent.KEYCODE_P: {
                translated = 64;
                break;
            }
            case KeyEvent.KEYCODE_Q: {
                translated = 32;
                break;
            }
            case KeyEvent.KEYCODE_R: {
                translated = 1024;
                break;
            }
            case KeyEvent.KEYCODE_S: {
                translated = 2048;
                break;
            }
            case KeyEvent.KEYCODE_W: {
                translated = 256;
                break;
            }
            case KeyEvent.KEYCODE_X: {
                translated = 32768;
                break;
            }
            case KeyEvent.KEYCODE_Z: {
                translated = 16384;
                break;
            }
            case KeyEvent.KEYCODE_MENU: {
                translated = 1048576;
                break;
            }
            default: {
                translated = 0;
                break;
            }
        }
        return translated;
    }

    protected void firePointerReleased(final int x, final int y) {
        if (pauseCount <= 0) {
            // On decode, key >> 16 keeps x signed but the mask reads y back unsigned, so y = -1 is
            // stored as 0xFFFF and arrives as 65535.
            pushKey(EVENT_POINTER_RELEASED, x << 16 | (0xFFFF & y), System.currentTimeMillis() - SDKMIDlet.instance.baseTime);
        }
    }

    /**
     * Timestamps are relative to baseTime, which resumeGame() advances by the paused span.
     */
    protected void postEvent(final int type, final int x, final int y) {
        // onTrackballEvent uses this to post its direction steps.
        if (pauseCount <= 0) {
            pushKey(type, x << 16 | (0xFFFF & y), System.currentTimeMillis() - SDKMIDlet.instance.baseTime);
        }
    }

    protected void drawFrame(final Canvas canvas) {
        // Nothing is drawn before initialize sets the listener, or while the activity is paused.
        if (listener == null) {
            return;
        }
        if (SDKMIDlet.instance.paused) {
            return;
        }
        if (DebugFlags.isDebug()) {
            paintStart = System.currentTimeMillis();
        }
        graphics.setTarget(canvas);
        TextManager.setGraphics(graphics);
        // Exceptions from paint are caught and logged only in debug builds, so one failed frame
        // does not stop the caller.
        try {
            listener.paint(graphics);
        } catch (Exception e) {
            if (DebugFlags.isDebug()) {
                TextManager.logMessage(logPrefix + "paint/myPaint::Exception thrown by client app while drawing: " + e.getMessage(), 4);
            }
        }
        painted = true;
        if (DebugFlags.isDebug()) {
            SDKMIDlet.instance.paintTime += System.currentTimeMillis() - paintStart;
        }
    }

    void dispatchPendingKeys() {
        // Each call uses up one count of the input mute set by resetInput.
        if (pauseCount > 0) {
            --pauseCount;
        }
        final int pre = keyState;
        // Released bits are cleared before pressed bits are set, so a key pressed and released
        // within one period still reads as held for this dispatch. Example: bit 256 in both masks
        // stays set now, remains in pendingHeld, and is cleared on the next dispatch, which
        // reports it in lastKeyReleased.
        keyState &= ~pendingHeld;
        keyState |= pendingPressed;
        keysPressedNow = ~pre & keyState;
        keyEvents = (keysPressedNow | (keyState & pendingReleased));
        lastKeyReleased = pendingHeld;
        pendingHeld &= pendingPressed;
        pendingPressed = 0;
        pendingReleased = 0;
        // Drains the queue in order. The head's fields, including the translated code, are read
        // before advanceQueue moves past them. listener must already be set by initialize.
        while (hasPendingKeys()) {
            final int type = keyTypes[queueHead];
            final int code = currentKeyCode();
            final int key = keyCodes[queueHead];
            final long currentKeyTime = keyTimes[queueHead];
            if (DebugFlags.isDebug()) {
                TextManager.logMessage(logPrefix + "updateKeys::processing key event type: " + type, 1);
            }
            advanceQueue();
            if (type == EVENT_KEY_PRESSED) {
                listener.keyPressed(code, currentKeyTime);
            }
            if (type == EVENT_KEY_RELEASED) {
                listener.keyReleased(code, currentKeyTime);
            }
            if (type == EVENT_POINTER_PRESSED) {
                // The arithmetic shift restores a signed x, and the mask yields an unsigned y.
                listener.pointerPressed(key >> 16, key & 0xFFFF, currentKeyTime);
            }
            if (type == EVENT_POINTER_RELEASED) {
                listener.pointerReleased(key >> 16, key & 0xFFFF, currentKeyTime);
            }
            if (type == EVENT_POINTER_DRAGGED) {
                listener.pointerDragged(key >> 16, key & 0xFFFF, currentKeyTime);
            }
            if (type == EVENT_TRACKBALL_PRESSED) {
                listener.trackballPressed(key >> 16, key & 0xFFFF, currentKeyTime);
            }
            if (type == EVENT_TRACKBALL_RELEASED) {
                listener.trackballReleased(key >> 16, key & 0xFFFF, currentKeyTime);
            }
            if (type == EVENT_TRACKBALL_LEFT) {
                listener.trackballLeft(key >> 16, key & 0xFFFF, currentKeyTime);
            }
            if (type == EVENT_TRACKBALL_RIGHT) {
                listener.trackballRight(key >> 16, key & 0xFFFF, currentKeyTime);
            }
            if (type == EVENT_TRACKBALL_DOWN) {
                listener.trackballDown(key >> 16, key & 0xFFFF, currentKeyTime);
            }
            if (type != EVENT_TRACKBALL_UP) {
                continue;
            }
            listener.trackballUp(key >> 16, key & 0xFFFF, currentKeyTime);
        }
    }

    protected void firePointerPressed(final int x, final int y) {
        if (pauseCount <= 0) {
            pushKey(EVENT_POINTER_PRESSED, x << 16 | (0xFFFF & y), System.currentTimeMillis() - SDKMIDlet.instance.baseTime);
        }
    }

    /**
     * Home, call, end call, volume and power count as system keys, so onKeyDown and onKeyUp return
     * false and Android handles them.
     */
    boolean isSystemKey(final int key) {
        boolean result = false;
        switch(key) {
            case KeyEvent.KEYCODE_HOME:
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENDCALL:
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_POWER: {
                result = true;
            }
        }
        return result;
    }

    public final float getZoom() {
        return zoom;
    }

    /**
     * trackScale follows zoom, so a zoom of 2 doubles every trackball coordinate and every motion
     * step.
     */
    public final void setZoom(final int zoom) {
        this.zoom = (float)zoom;
        this.trackScale = 1.0f * this.zoom;
    }

    protected void firePointerDragged(final int x, final int y) {
        if (pauseCount <= 0) {
            pushKey(EVENT_POINTER_DRAGGED, x << 16 | (0xFFFF & y), System.currentTimeMillis() - SDKMIDlet.instance.baseTime);
        }
    }

    public final int getPixelScale() {
        return pixelScale;
    }

    public final void setPixelScale(final int pixelScale) {
        // Values outside 1 to 4 are ignored and the previous scale stays.
        if (pixelScale >= 1 && pixelScale <= 4) {
            this.pixelScale = pixelScale;
            this.trackThreshold = 4 / this.pixelScale;
        }
    }

    protected void fireTrackballReleased(final int x, final int y) {
        if (pauseCount <= 0) {
            pushKey(EVENT_TRACKBALL_RELEASED, x << 16 | (0xFFFF & y), System.currentTimeMillis() - SDKMIDlet.instance.baseTime);
        }
    }

    int currentKeyCode() {
        // Alphanumeric events keep the raw letter, such as 113 for 'q'; other types are translated
        // at read time, so KEYCODE_Q becomes 32.
        if (keyTypes[queueHead] == EVENT_KEY_ALPHANUMERIC || keyTypes[queueHead] == EVENT_KEY_ALPHANUMERIC_RELEASED) {
            return keyCodes[queueHead];
        }
        return translateKeyCode(keyCodes[queueHead]);
    }

    protected void fireKeyPressed(final int key) {
        if (pauseCount <= 0) {
            // The raw Android code is queued and translated again on dispatch, while its bit joins
            // pendingPressed for the next mask update.
            pushKey(EVENT_KEY_PRESSED, key, System.currentTimeMillis() - SDKMIDlet.instance.baseTime);
            pendingPressed |= this.translateKeyCode(key);
        }
    }

    protected void fireTrackballPressed(final int x, final int y) {
        if (pauseCount <= 0) {
            pushKey(EVENT_TRACKBALL_PRESSED, x << 16 | (0xFFFF & y), System.currentTimeMillis() - SDKMIDlet.instance.baseTime);
        }
    }

    void advanceQueue() {
        ++queueHead;
        if (queueHead == 512) {
            queueHead = 0;
        }
    }

    protected void fireKeyReleased(final int key) {
        if (pauseCount <= 0) {
            pendingHeld |= this.translateKeyCode(key);
            pushKey(EVENT_KEY_RELEASED, key, System.currentTimeMillis() - SDKMIDlet.instance.baseTime);
        }
    }

    boolean hasPendingKeys() {
        return queueTail != queueHead;
    }

    void initialize() {
        // Runs once; later calls do nothing. The adapter's init starts the engine before the
        // shared Graphics is created.
        if (!initialized) {
            listener = new EngineAdapter(this);
            listener.init();
            graphics = TextManager.createGraphics();
            initialized = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        if (!isSystemKey(keyCode)) {
            // Returning true for every non-system key consumes the event, so it is not passed on.
            if (keyMode == 0) {
                fireKeyPressed(keyCode);
            } else {
                final int alphanum = event.getUnicodeChar();
                // Only unicode 97 to 122 (a to z) takes the raw path, which skips pendingPressed
                // and checks pauseCount == 0; other keys in this mode fall back to fireKeyPressed.
                if (alphanum >= 97 && alphanum <= 122) {
                    if (pauseCount == 0) {
                        pushKey(EVENT_KEY_ALPHANUMERIC, alphanum, System.currentTimeMillis() - SDKMIDlet.instance.baseTime);
                    }
                } else {
                    fireKeyPressed(keyCode);
                }
            }
            isHandled = true;
        }
        return isHandled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        if (!isSystemKey(keyCode)) {
            if (keyMode == 0) {
                fireKeyReleased(keyCode);
            } else {
                final int alphanum = event.getUnicodeChar();
                // Mirrors onKeyDown, queueing the alphanumeric release type for letters.
                if (alphanum >= 97 && alphanum <= 122) {
                    if (pauseCount == 0) {
                        pushKey(EVENT_KEY_ALPHANUMERIC_RELEASED, alphanum, System.currentTimeMillis() - SDKMIDlet.instance.baseTime);
                    }
                } else {
                    fireKeyReleased(keyCode);
                }
            }
            isHandled = true;
        }
        return isHandled;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        dispatchTouch(event);
        // Returning true keeps Android delivering the rest of the gesture's move and up events.
        return true;
    }

    @Override
    public boolean onTrackballEvent(final MotionEvent event) {
        // The lock is held across the whole update, so two events never change the accumulators at
        // once.
        synchronized (lock) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP: {
                    fireTrackballReleased((int)(trackScale * event.getX()), (int)(trackScale * event.getY()));
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    fireTrackballPressed((int)(trackScale * event.getX()), (int)(trackScale * event.getY()));
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    // accumulate movement and emit one event per whole unit travelled
                    trackX += trackScale * event.getX();
                    trackY += trackScale * event.getY();
                    float pX = trackX;
                    float pY = trackY;
                    // Each loop removes one whole unit per event and keeps the fraction. Example:
                    // from 0, a scaled move of 2.3 posts two RIGHT events and leaves about 0.3.
                    // All horizontal steps post before vertical ones, and negative Y means UP. The
                    // posted coordinates are the remaining accumulators, truncated.
                    while (trackX <= -1.0f) {
                        trackX += 1.0f;
                        if (Math.abs(pX - trackX) <= trackThreshold) {
                            postEvent(EVENT_TRACKBALL_LEFT, (int)trackX, (int)trackY);
                            pX = trackX;
                        }
                    }
                    while (trackX >= 1.0f) {
                        trackX -= 1.0f;
                        if (Math.abs(pX - trackX) <= trackThreshold) {
                            postEvent(EVENT_TRACKBALL_RIGHT, (int)trackX, (int)trackY);
                            pX = trackX;
                        }
                    }
                    while (trackY <= -1.0f) {
                        trackY += 1.0f;
                        if (Math.abs(pY - trackY) <= trackThreshold) {
                            postEvent(EVENT_TRACKBALL_UP, (int)trackX, (int)trackY);
                            pY = trackY;
                        }
                    }
                    while (trackY >= 1.0f) {
                        trackY -= 1.0f;
                        if (Math.abs(pY - trackY) <= trackThreshold) {
                            postEvent(EVENT_TRACKBALL_DOWN, (int)trackX, (int)trackY);
                            pY = trackY;
                        }
                    }
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing focus does nothing here; pausing comes from the activity's onPause.
        super.onWindowFocusChanged(hasWindowFocus);
        // Gaining focus calls resumeGame(), which leaves the paused state and does nothing unless
        // already paused.
        if (hasWindowFocus) {
            SDKMIDlet.instance.resumeGame();
        }
    }
}
