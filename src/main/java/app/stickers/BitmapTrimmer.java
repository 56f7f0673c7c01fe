/*
 * Scans every pixel of a bitmap once, in memory, to find the extent of non-transparent content,
 * and wraps it in a CropBounds.
 */
package app.stickers;

import android.graphics.Bitmap;

import app.sticker.model.CropBounds;

/**
 * Finds the part of a bitmap that holds content, so a sticker can be fitted to it.
 */
public class BitmapTrimmer {

    /**
     * Returns the smallest box holding every pixel whose alpha is above 0 (right and bottom
     * exclusive). A fully transparent bitmap gives an empty box at 0, 0.
     */
    public static CropBounds findContentBounds(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Uses one int per pixel, so a 1000x1000 bitmap needs a 4 MB array for the scan.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // The start values lie past the opposite edges, so the first content pixel sets all four;
        // right staying -1 marks that none was found.
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            for (int x = 0; x < width; x++) {
                // Pixels are packed ARGB, so the unsigned shift by 24 leaves only the alpha.
                if ((pixels[row + x] >>> 24) != 0) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    // Rows are scanned top to bottom, so the last row with content is the bottom
                    // without any comparison.
                    bottom = y;
                }
            }
        }
        if (right < 0) {
            return new CropBounds(0, 0, 0, 0);
        }
        // Adding 1 turns the inclusive last column and row into exclusive ends: a single opaque
        // pixel at (2, 1) gives (2, 1, 3, 2).
        return new CropBounds(left, top, right + 1, bottom + 1);
    }
}
