package com.ea.sdksdk;

/**
 * The game side of SDKCanvas: it gets the frame ticks, the paint calls and the queued input
 * that SDKCanvas.dispatchPendingKeys() replays. Times are milliseconds.
 */
public interface CanvasListener {

    void init();

    void tick(long currentFrameMS);

    void paint(Graphics g);

    void pause();

    void resume();

    void destroy();

    void keyPressed(int key, long t);

    void keyReleased(int key, long t);

    void pointerPressed(int x, int y, long t);

    void pointerReleased(int x, int y, long t);

    void pointerDragged(int x, int y, long t);

    void trackballPressed(int x, int y, long t);

    void trackballReleased(int x, int y, long t);

    void trackballLeft(int x, int y, long t);

    void trackballRight(int x, int y, long t);

    void trackballUp(int x, int y, long t);

    void trackballDown(int x, int y, long t);
}
