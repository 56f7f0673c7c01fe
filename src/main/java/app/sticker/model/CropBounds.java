/*
 * An immutable box, as returned by BitmapTrimmer.findContentBounds, readable as four ints or as a
 * RectF.
 */
package app.sticker.model;

import android.graphics.RectF;

/**
 * Box around a bitmap's content, in pixels; right and bottom are exclusive.
 */
public class CropBounds {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public CropBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Returns a new RectF on every call, so callers may change it. Width is right - left: for
     * example, (2, 1, 3, 2) is 1 by 1, and all zeros means no content.
     */
    public RectF getRect() {
        return new RectF(left, top, right, bottom);
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
