/*
 * Gives a surface's size and Graphics, and lets its surface be replaced.
 */
package com.ea.sdksdk;

public interface Drawable {
    Graphics getGraphics();
    void setSurface(Object o);
    int getWidth();
    int getHeight();
}
