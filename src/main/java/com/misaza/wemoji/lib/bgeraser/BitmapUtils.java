/*
 * Provides two bitmap helpers: turning any drawable into a bitmap, and scanning a bitmap's pixels
 * for the box around pixels whose value is exactly zero. The scan works on one ARGB array copied
 * from the bitmap, and each of its four passes narrows the next.
 */
package com.misaza.wemoji.lib.bgeraser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapUtils {
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // Returns the bitmap the drawable already holds, with no drawing.
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // Render the drawable into a new bitmap of its intrinsic size, keeping its transparency.
        Bitmap canvasBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(canvasBitmap);
        // The bounds make the drawable fill the whole new bitmap rather than drawing at whatever
        // bounds it had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return canvasBitmap;
    }

    // Finds the bounding box of the fully transparent (zero) pixels.
    public static PixelBounds findContentBounds(Bitmap bitmap) {
        int imgHeight = bitmap.getHeight();
        int imgWidth  = bitmap.getWidth();

        // These defaults are kept for any edge where no zero pixel is found, e.g. (0, 0, width,
        // height).
        int smallX=0, largeX=imgWidth, smallY=0, largeY=imgHeight;
        // The pixels are row-major, so pixel (x, y) is at index y * width + x.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        //left bound
        ml:for(int x = 0; x< bitmap.getWidth(); x++){
            // Columns are scanned left to right, so the first zero found gives the smallest x.
            for(int y = 0; y< bitmap.getHeight(); y++)
                if(pixels[y*bitmap.getWidth()+x] == 0) {
                    smallX = x;
                    break ml;
                }
        }

        //top bound
        mt:for(int y = 0; y< bitmap.getHeight(); y++){
            // Columns left of smallX hold no zero pixels, so they are skipped.
            for(int x = smallX; x< bitmap.getWidth(); x++)
                if(pixels[y*bitmap.getWidth()+x] == 0) {
                    smallY = y;
                    break mt;
                }
        }

        //right bound
        mr:for(int x = imgWidth-1; x>=smallX; x--){
            // The scan stops at smallX and smallY, since no zero pixel lies before them; e.g.
            // zeros only at (1,1) and (2,1) give bounds (1, 1, 2, 1).
            for(int y = imgHeight-1; y>=smallY; y--)
                if(pixels[y*bitmap.getWidth()+x] == 0) {
                    largeX = x;
                    break mr;
                }
        }

        //bottom bound
        mb:for(int y = imgHeight-1; y>=smallY; y--){
            for(int x = imgWidth-1; x>= smallX; x--)
                if(pixels[y*bitmap.getWidth()+x] == 0) {
                    largeY = y;
                    break mb;
                }
        }
        return new PixelBounds(smallX, smallY, largeX, largeY);
    }
}
