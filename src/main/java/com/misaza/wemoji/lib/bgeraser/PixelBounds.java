package com.misaza.wemoji.lib.bgeraser;

import java.util.Locale;

/**
 * An integer box stored from its corner coordinates as given. Width and height are plain
 * differences with no +1, so a box from x 3 to 7 is 4 wide.
 */
public class PixelBounds {
    /**
     * Lowest x coordinate (x1).
     */
    private int left;

    /**
     * Lowest y coordinate (y1).
     */
    private int top;

    /**
     * Highest x coordinate (x2).
     */
    private int right;

    /**
     * Highest y coordinate (y2).
     */
    private int bottom;

    /**
     * Creates new pixel bounds from the given corner coordinates.
     *
     * @param left   the left of the bounding box.
     * @param top the top of the bounding box.
     * @param right  the right of this bounding box.
     * @param bottom the bottom of this bounding box.
     */
    public PixelBounds(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    /**
     * Points to the (x) coordinate of the top-left corner.
     *
     * @return the lowest x coordinate (left).
     */
    public int getLeft() {
        return left;
    }

    /**
     * Points to the (y) coordinate of the top-left corner.
     *
     * @return the lowest y coordinate (top).
     */
    public int getTop() {
        return top;
    }

    /**
     * Points to the height of this pixel bounding box.
     *
     * @return the height in pixels.
     */
    public int getHeight() {
        // For example, top 2 and bottom 10 give a height of 8. The result is negative if bottom is
        // below top.
        return bottom-top;
    }

    /**
     * Points to the (x) coordinate of the lower-right corner.
     *
     * @return the highest x coordinate (right).
     */
    public int getRight() {
        return right;
    }

    /**
     * Points to the (y) coordinate of the lower-right corner.
     *
     * @return the highest y coordinate (bottom).
     */
    public int getBottom() {
        return bottom;
    }

    /**
     * Points to the width of this pixel bounding box.
     *
     * @return the width in pixels.
     */
    public int getWidth() {
        return right-left;
    }

    @Override
    public String toString() {
        // Locale.US keeps the digits ASCII on every device. The order printed is x1, x2, y1, y2,
        // not the constructor's order.
        return String.format(Locale.US, "x1: %d | x2: %d | y1: %d | y2: %d | w: %d | h: %d", left, right, top, bottom, getWidth(),getHeight());
    }

}
