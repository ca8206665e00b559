package com.ea.sdksdk;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Runs the frame loop: each frame updates the game, paints to the surface holder, then sleeps out
 * the rest of FRAME_PERIOD_MS. The inFrame field is true only while a frame is in progress
 * or the pause is being checked.
 */
class GameLoopThread extends Thread {
    volatile boolean inFrame = false;
    final SDKMIDlet midlet;

    GameLoopThread(SDKMIDlet midlet) {
        this.midlet = midlet;
    }

    /**
    * Pauses the game and waits until the frame in progress has finished.
    */
    public void awaitIdle() {
        // The game is paused first, so the loop starts no new frame and the wait below covers
        // only a frame that is already running. A loop thread that died in a frame ends the wait.
        midlet.pauseGame();
        while(inFrame && isAlive()) {
            Thread.yield();
        }
    }

    public void stopLoop() {
        // Clearing the shared SDKMIDlet.running flag ends the loop after the current frame. The
        // join is retried so an interrupt cannot make stopLoop return before the thread has
        // exited.
        SDKMIDlet.running = false;
        boolean retry = true;
        while(retry) {
            try {
                this.join();
                retry = false;
            } catch(InterruptedException ex) {
            }
        }
    }

    @Override
    public void run() {
        SurfaceHolder h;

        // initCanvas must run before canvas.holder is read below.
        midlet.initCanvas();

        h = midlet.canvas.holder;
        while(SDKMIDlet.running) {
            // inFrame is set before paused is read, so awaitIdle either sees this frame or the
            // frame sees the pause.
            inFrame = true;
            if(midlet.paused) {
                inFrame = false;
                try {
                    Thread.sleep(500);
                } catch(Exception ex) {
                }
            } else {
                long startTime;
                long endTime;
                int updatePercent;
                int statsMillis;
                Canvas c;
                long remainingTime;

                startTime = System.currentTimeMillis();
                endTime = startTime + SDKMIDlet.FRAME_PERIOD_MS;
                midlet.canvas.dispatchPendingKeys();
                try {
                    // The game gets the milliseconds since midlet.baseTime as an int. Exceptions
                    // from game code are swallowed so one failing update does not end the loop.
                    midlet.canvas.listener.tick((int) (startTime - midlet.baseTime));
                } catch(Exception ex) {
                    if(DebugFlags.isDebug()) {
                        TextManager.logMessage(SDKMIDlet.logPrefix + "run::Application code threw: " + ex.getMessage(), 4);
                    }
                }
                if(DebugFlags.isDebug()) {
                    midlet.updateTime += System.currentTimeMillis() - startTime;
                }
                midlet.canvas.painted = false;
                c = h.lockCanvas();
                // A gone surface gives no canvas, and the canvas is unlocked even if drawing throws.
                if(c != null) {
                    try {
                        midlet.canvas.drawFrame(c);
                    } finally {
                        h.unlockCanvasAndPost(c);
                    }
                }
                // This is the time left in the frame. An overlong frame gives a negative value,
                // which is clamped to 1 ms so the thread still sleeps briefly.
                remainingTime = endTime - System.currentTimeMillis();
                if(remainingTime < 1) {
                    remainingTime = 1;
                }
                try {
                    Thread.sleep(remainingTime);
                } catch(InterruptedException ex) {

                }
                if(DebugFlags.isDebug()) {
                    // frame statistics are logged every 255 frames
                    midlet.frameCount++;
                    if(midlet.frameCount == 255) {
                        statsMillis = (int) (System.currentTimeMillis() - midlet.startTime);
                        if(statsMillis > 0) {
                            // Whole and hundredth percentages, e.g. 123 ms of 1000 ms gives 12 and
                            // 1230 % 100 = 30, printed as 12.30%. A fraction of 3 is padded to 03.
                            updatePercent = (int) (100L * midlet.updateTime / statsMillis);
                            int paintPercent = (int) (100L * midlet.paintTime / statsMillis);
                            int updateFraction = (int) (10000L * midlet.updateTime / statsMillis % 100L);
                            int paintFraction = (int) (10000L * midlet.paintTime / statsMillis % 100L);

                            String updateFractionText, paintFractionText;

                            if(updateFraction < 10) {
                                updateFractionText = "0" + updateFraction;
                            } else {
                                updateFractionText = updateFraction + "";
                            }
                            if(paintFraction < 10) {
                                paintFractionText = "0" + paintFraction;
                            } else {
                                paintFractionText = paintFraction + "";
                            }
                            // Frames times 1000 over elapsed ms; 255 frames in 8500 ms gives
                            // fps=30.
                            TextManager.logMessage(SDKMIDlet.logPrefix + "fps=" + (midlet.frameCount * 1000 / statsMillis) + " updateTime=" + midlet.updateTime + "ms (" + updatePercent + "." + updateFractionText + "%)"
                                    + " paintTime=" + midlet.paintTime + "ms (" + paintPercent + "." + paintFractionText + "%)", 2);
                        }
                        midlet.startTime = System.currentTimeMillis();
                        midlet.updateTime = 0;
                        midlet.paintTime = 0;
                        midlet.frameCount = 0;
                    }
                }
                inFrame = false;
            }
        }
        // Shutdown runs only after the loop exits, and loopEnded is set once shutdown has
        // returned.
        midlet.canvas.listener.destroy();
        midlet.loopEnded = true;
    }

}
