/*
 * Wraps an Android Bitmap as a Drawable: setSurface stores it, the size getters read it, and
 * getGraphics draws into it through PaintGraphics.
 */
package com.ea.sdksdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * A Drawable on an android.graphics.Bitmap, which may be null when decoding failed.
 */
class BitmapImage implements Drawable {

    Bitmap bitmap;

    @Override
    public Graphics getGraphics() {
        // Each call builds a new PaintGraphics on a new Canvas, so no clip or colour carries over
        // from an earlier call.
        final Graphics g = new PaintGraphics();
        g.setTarget(new Canvas(bitmap));
        return g;
    }

    @Override
    public void setSurface(final Object o) {
        bitmap = (Bitmap)o;
    }

    @Override
    public int getWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getHeight() {
        return bitmap.getHeight();
    }
}
