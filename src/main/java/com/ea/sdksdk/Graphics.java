package com.ea.sdksdk;

/**
 * Drawing operations on a target surface.
 */
public interface Graphics {

    int getTranslation();

    void setColor(int color);

    void translate(int x, int y, int w, int h);

    void clipRect(int origin, int pos, int offset, int region, int cx, int cy);

    void copyRegion(int srcX, int srcY, int width, int height, int xDest, int yDest, int anchor);

    void drawPolyline(int x, int y, int sizeRotScalLine, int sizeRotScal, int count, int[] points);

    void drawSprite(Drawable sprite, int x, int y, int anchor);

    /**
     * Unlike drawSprite, this takes a source rectangle of the sprite.
     */
    void drawSpriteRegion(Drawable sprite, int srcX, int srcY, int srcWidth, int srcHeight, int transform, int xDest, int yDest, int shouldDrawPath);

    void setTarget(Object target);

    int getDepth();

    void clearRect(int x, int y, int width, int height);

    void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle);

    void copyRegionTransformed(int srcX, int srcY, int srcW, int srcH, int dstX, int dstY, int transform);

    void fillPolygon(int x, int y, int sizeRotScalLine, int sizeRotScal, int count, int[] points);

    int getColor();

    void drawLine(int x1, int y1, int x2, int y2);

    void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle);

    void drawPolygon(int x, int y, int sizeRotScalLine, int sizeRotScal, int count, int[] points);

    int getWidth();

    void fillRect(int x_y, int w_h, int x2_y2, int nNumberOfSprites);

    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3);

    int getHeight();

    void drawRect(int x_sprite, int width, int height, int xDir_yDir);

}
