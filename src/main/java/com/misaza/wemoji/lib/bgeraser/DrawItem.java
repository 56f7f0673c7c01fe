/*
 * Records one drawing step, either a bitmap or a path, together with the paint it uses. draw picks
 * the canvas call by the type that the constructor fixed, and recycleAll frees every bitmap step
 * in a deque and then empties it.
 */
package com.misaza.wemoji.lib.bgeraser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.Deque;

public class DrawItem {

    enum DrawItemType {
        BITMAP,
        PATH
    }

    /**
     * One matrix is shared by all items, so bitmaps are drawn at the origin without scaling.
     */
    private static final Matrix IDENTITY_MATRIX = new Matrix();

    private final DrawItemType type;
    private final Paint paint;

    private Bitmap bitmap;
    private Path path;

    public DrawItem(Bitmap bitmap, Paint paint) {
        type = DrawItemType.BITMAP;
        this.bitmap = bitmap;
        this.paint = paint;
    }

    public DrawItem(Path path, Paint paint) {
        type = DrawItemType.PATH;
        this.path = path;
        this.paint = paint;
    }

    /**
     * Disposes all bitmaps and clears the list passed in as an argument.
     * @param drawItems to recycle and clear
     */
    public static void recycleAll(final Deque<DrawItem> drawItems) {
        for (DrawItem drawItem : drawItems) {
            // Path items have no bitmap to free; the null check also skips items that an earlier
            // call has already released.
            if (drawItem.type == DrawItemType.BITMAP && drawItem.bitmap != null) {
                if (!drawItem.bitmap.isRecycled()) {
                    drawItem.bitmap.recycle();
                }
                // The field is cleared so the item no longer refers to the freed bitmap.
                drawItem.bitmap = null;
            }
        }
        drawItems.clear();
    }

    public void draw(Canvas canvas) {
        switch (this.type) {
            case BITMAP:
                canvas.drawBitmap(bitmap, IDENTITY_MATRIX, paint);
                break;
            case PATH:
                canvas.drawPath(this.path, this.paint);
                break;
            default:
                break;
        }
    }

}
