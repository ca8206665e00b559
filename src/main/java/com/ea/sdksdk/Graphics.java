package com.ea.sdksdk;

/**
 * Drawing operations on a target surface.
 * Names and meanings follow J2ME's Graphics: colours are 0xAARRGGBB, rectangles are (x, y, width, height),
 * anchors and transforms take J2ME's values, a new clip replaces the old one.
 */
public interface Graphics {

    int getColor();

    void setColor(int color);

    void setArgb(int a, int r, int g, int b);

    /** An ellipse outline in the box; angles in degrees counter-clockwise from 3 o'clock. */
    void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);

    /** A round rectangle (corner radius) at (x, y) of twice the half extents, with a gradient through the colours. */
    void fillRoundGradient(int x, int y, int halfWidth, int halfHeight, int radius, int[] colors);

    void drawImage(Drawable sprite, int x, int y, int anchor);

    /**
     * Unlike drawImage, this takes a source rectangle of the sprite.
     */
    void drawRegion(Drawable sprite, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int xDest, int yDest, int anchor);

    void setTarget(Object target);

    int getClipY();

    void setClip(int x, int y, int width, int height);

    void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight);

    /** A rectangle with corner radius, filled with a vertical gradient through the colours (the first at the top). */
    void fillGradient(int x, int y, int width, int height, int radius, int[] colors);

    int getClipHeight();

    void fillRect(int x, int y, int width, int height);

    void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);

    /** As fillGradient, from left to right. */
    void fillHorizontalGradient(int x, int y, int width, int height, int radius, int[] colors);

    int getClipWidth();

    void drawLine(int x1, int y1, int x2, int y2);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3);

    int getClipX();

    void drawRect(int x, int y, int width, int height);

}
