/*
 * Carries out J2ME-style drawing calls on an Android Canvas, which setTarget must supply before
 * any other call. One Paint serves colour fills and strokes, a second Paint carries the gradient
 * shaders, and one Matrix is set afresh for each sprite. The clip is kept with Canvas save levels,
 * so each setClip replaces the previous clip instead of narrowing it. drawImage and drawRegion
 * turn an anchor and a transform index into a matrix, then draw the bitmap clipped to its
 * destination box.
 */
package com.ea.sdksdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Graphics on an android.graphics.Canvas, with J2ME's meanings: anchors, transforms, a clip that
 * replaces the previous one. Sprites are drawn without the current colour's alpha.
 */
public class PaintGraphics implements Graphics {

    /**
     * These anchor bits move the destination point, and any other bits leave it in place. When a
     * centre bit and RIGHT or BOTTOM are both set, the centre bit wins.
     */
    private static final int HCENTER = 1, VCENTER = 2, RIGHT = 8, BOTTOM = 32;
    /** Rotation in degrees and mirroring for J2ME's transforms 0..7. */
    private static final int[] ROTATION = {0, 180, 0, 180, 270, 90, 270, 90};
    /**
     * Transform t is drawn as a horizontal mirror when MIRROR[t] is set, then a turn of
     * ROTATION[t] degrees, which is clockwise on Android's y-down canvas.
     */
    private static final boolean[] MIRROR = {false, true, true, false, true, false, false, true};

    public Paint paint = new Paint();
    public Canvas canvas;
    /**
     * Only fillShaded uses this Paint, so the shaders set there never reach the colour fills and
     * strokes.
     */
    private final Paint gradient = new Paint();
    private final Matrix matrix = new Matrix();
    private int saveCount;
    private int clipX, clipY, clipWidth, clipHeight;

    public PaintGraphics() {
        paint.setStrokeWidth(1);
    }

    @Override
    public void setTarget(final Object target) {
        canvas = (Canvas)target;
        // Saving here gives the first setClip a level to restore to, and the starting clip is the
        // whole canvas.
        saveCount = canvas.save();
        setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    @Override
    public int getColor() {
        return paint.getColor();
    }

    @Override
    public void setColor(final int color) {
        paint.setColor(color);
    }

    @Override
    public void setArgb(final int a, final int r, final int g, final int b) {
        paint.setARGB(a, r, g, b);
    }

    @Override
    public void setClip(final int x, final int y, final int width, final int height) {
        // Canvas.clipRect only narrows the current clip, so the previous clip is undone first.
        // After setClip(0,0,5,5) and then setClip(10,10,5,5), the clip is the second box, not the
        // empty overlap of the two.
        canvas.restoreToCount(saveCount);
        saveCount = canvas.save();
        canvas.clipRect(x, y, x + width, y + height);
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    @Override
    public int getClipX() {
        return clipX;
    }

    @Override
    public int getClipY() {
        return clipY;
    }

    @Override
    public int getClipWidth() {
        return clipWidth;
    }

    @Override
    public int getClipHeight() {
        return clipHeight;
    }

    @Override
    public void fillRect(final int x, final int y, final int width, final int height) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    @Override
    public void drawRect(final int x, final int y, final int width, final int height) {
        paint.setStyle(Paint.Style.STROKE);
        // Half-pixel offsets put the one-pixel stroke on pixel centres, so the outline covers
        // width + 1 by height + 1 pixels. For example, drawRect(0,0,2,2) strokes from 0.5 to 2.5
        // and covers columns 0 to 2.
        canvas.drawRect(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f, paint);
    }

    @Override
    public void drawLine(final int x1, final int y1, final int x2, final int y2) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, paint);
        // Under Paint's default butt cap the segment ends at the centre of the last pixel, so the
        // point also fills that pixel and both ends are drawn.
        canvas.drawPoint(x2 + 0.5f, y2 + 0.5f, paint);
    }

    @Override
    public void fillRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        paint.setStyle(Paint.Style.FILL);
        // Android takes corner radii while the arc sizes give full corner widths, hence the
        // halving.
        canvas.drawRoundRect(new RectF(x, y, x + width, y + height), arcWidth / 2f, arcHeight / 2f, paint);
    }

    @Override
    public void drawArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
        paint.setStyle(Paint.Style.STROKE);
        // J2ME angles run counter-clockwise from three o'clock and Android angles run clockwise,
        // so both are negated. A start of 0 with an arc of 90 sweeps the upper right quarter.
        canvas.drawArc(new RectF(x + 0.5f, y + 0.5f, x + width + 0.5f, y + height + 0.5f), -startAngle, -arcAngle, false, paint);
    }

    @Override
    public void fillArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, true, paint);
    }

    @Override
    public void fillTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        final Path path = new Path();
        path.moveTo(x1, y1);
        path.lineTo(x2, y2);
        path.lineTo(x3, y3);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    @Override
    public void fillGradient(final int x, final int y, final int width, final int height, final int radius, final int[] colors) {
        fillShaded(x, y, width, height, radius, new LinearGradient(x, y, x, y + height, colors, null, Shader.TileMode.CLAMP));
    }

    @Override
    public void fillHorizontalGradient(final int x, final int y, final int width, final int height, final int radius, final int[] colors) {
        fillShaded(x, y, width, height, radius, new LinearGradient(x, y, x + width, y, colors, null, Shader.TileMode.CLAMP));
    }

    /**
     * The colours run from the middle of the box out to its edge; a list of three or more is
     * read as edge, ..., middle, ..., edge, so its second half is used.
     */
    @Override
    public void fillRoundGradient(final int x, final int y, final int halfWidth, final int halfHeight, final int radius, final int[] colors) {
        int[] outward = colors;
        if (colors.length > 2) {
            // Five colours give three entries copied from index 2, running middle to edge. Four
            // colours give two entries from index 2, and two or fewer colours are used as given.
            outward = new int[colors.length - colors.length / 2];
            System.arraycopy(colors, colors.length / 2, outward, 0, outward.length);
        }
        // The radius is the larger half-size, raised to at least 1 so that a box of zero size
        // still yields a positive radius.
        fillShaded(x, y, 2 * halfWidth, 2 * halfHeight, radius, new RadialGradient(x + halfWidth, y + halfHeight,
                Math.max(1, Math.max(halfWidth, halfHeight)), outward, null, Shader.TileMode.CLAMP));
    }

    private void fillShaded(final int x, final int y, final int width, final int height, final int radius, final Shader shader) {
        gradient.setShader(shader);
        canvas.drawRoundRect(new RectF(x, y, x + width, y + height), radius, radius, gradient);
    }

    @Override
    public void drawImage(final Drawable sprite, final int x, final int y, final int anchor) {
        drawRegion(sprite, 0, 0, sprite.getWidth(), sprite.getHeight(), 0, x, y, anchor);
    }

    @Override
    public void drawRegion(final Drawable sprite, final int srcX, final int srcY, final int srcWidth, final int srcHeight, final int transform, int xDest, int yDest, final int anchor) {
        final Bitmap bitmap = ((BitmapImage)sprite).bitmap;
        // A turn of 90 or 270 degrees swaps the box's sides, so a 4 by 1 region under transform 5
        // takes a 1 by 4 box.
        final boolean turned = ROTATION[transform] % 180 != 0;
        final int width = turned ? srcHeight : srcWidth;
        final int height = turned ? srcWidth : srcHeight;
        if ((anchor & HCENTER) != 0) {
            xDest -= width / 2;
        } else if ((anchor & RIGHT) != 0) {
            xDest -= width;
        }
        if ((anchor & VCENTER) != 0) {
            yDest -= height / 2;
        } else if ((anchor & BOTTOM) != 0) {
            yDest -= height;
        }
        // The region is moved to the origin, turned about its centre, then placed.
        matrix.setTranslate(-srcX - srcWidth / 2f, -srcY - srcHeight / 2f);
        // The scale and rotation are applied after the translate, so the region is mirrored and
        // turned about its own centre.
        if (MIRROR[transform]) {
            matrix.postScale(-1, 1);
        }
        matrix.postRotate(ROTATION[transform]);
        matrix.postTranslate(xDest + width / 2f, yDest + height / 2f);
        canvas.save();
        // The matrix places the whole bitmap, so this clip inside the current one keeps only the
        // region's box, and restore returns to the clip setClip made. A null Paint draws the
        // pixels as they are, without the current colour or its alpha.
        canvas.clipRect(xDest, yDest, xDest + width, yDest + height);
        canvas.drawBitmap(bitmap, matrix, null);
        canvas.restore();
    }
}
