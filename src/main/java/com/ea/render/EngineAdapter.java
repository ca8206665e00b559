/*
 * Relays canvas callbacks to the AppEngine singleton. init fetches the engine, starts it and
 * stamps the wall clock, and tick turns absolute frame times into milliseconds since the previous
 * tick. Pointer, key, pause and resume calls pass straight through with their timestamps dropped.
 * Trackball press and release go to setLastPointer and setLastKey, and trackball directions go to
 * the tap methods; paint clears the canvas before the engine draws.
 */
package com.ea.render;

import sim.AppEngine;

import com.ea.sdksdk.CanvasListener;
import com.ea.sdksdk.Graphics;
import com.ea.sdksdk.SDKCanvas;

/**
 * This class forwards each canvas callback to the AppEngine singleton.
 */
public class EngineAdapter implements CanvasListener {

    /**
     * Assigned only in init, so init must run before any other callback, or that callback
     * dereferences null.
     */
    private AppEngine engine;
    /**
     * Time of the last tick, seeded from the wall clock in init.
     */
    private long startMillis;
    /**
     * Supplies the width and height that paint fills.
     */
    SDKCanvas canvas;
	
    public EngineAdapter(SDKCanvas sdkCanvas) {
       canvas = sdkCanvas;
    }

    @Override
    public void init() {
        engine = AppEngine.getInstance();
        engine.start();
        startMillis = System.currentTimeMillis();
    }

    @Override
    public void pointerPressed(final int x, final int y, final long t) {
        engine.pointerPressed(x, y);
    }

    @Override
    public void keyPressed(final int key, final long t) {
        engine.pushKeyPress(key);
    }

    @Override
    public void tick(final long currentFrameMS) {
        // Example: startMillis 1000 and a tick at 1033 pass 33 to the engine, and 1033 becomes the
        // base for the next delta. The first delta is measured from the reading taken in init, so
        // frame times must use that same clock.
        engine.updateFrame((int)(currentFrameMS - startMillis));
        startMillis = currentFrameMS;
    }

    @Override
    public void paint(final Graphics g) {
        // The full-canvas fill runs before the engine draws, so any area the engine leaves
        // untouched shows this fill.
        g.setArgb(255, 0 ,0, 0);
        g.fillRect(0,0, canvas.getWidth(), canvas.getHeight());
        engine.drawGameScreen(g);
    }

    @Override
    public void resume() {
        engine.resumeGame();
    }

    @Override
    public void pointerReleased(final int x, final int y, final long t) {
        engine.pointerReleased(x, y);
    }

    @Override
    public void keyReleased(final int key, final long t) {
        engine.pushKeyRelease(key);
    }

    @Override
    public void pause() {
        engine.suspendGame();
    }

    @Override
    public void pointerDragged(final int x, final int y, final long t) {
        engine.pointerDragged(x, y);
    }

    @Override
    public void destroy() {
    }

    @Override
    public void trackballPressed(final int x, final int y, final long t) {
        engine.setLastPointer(x, y);
    }

    @Override
    public void trackballReleased(final int x, final int y, final long t) {
        engine.setLastKey(x, y);
    }

    @Override
    public void trackballLeft(final int x, final int y, final long t) {
        engine.tapLeft(x, y);
    }

    @Override
    public void trackballRight(final int x, final int y, final long t) {
        engine.tapRight(x, y);
    }

    @Override
    public void trackballUp(final int x, final int y, final long t) {
        engine.tapUp(x, y);
    }

    @Override
    public void trackballDown(final int x, final int y, final long t) {
        engine.tapDown(x, y);
    }
}
