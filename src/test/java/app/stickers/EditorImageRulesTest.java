/*
 * Checks two image rules on Robolectric bitmaps. BitmapTrimmer.findContentBounds must return the
 * smallest box around every pixel whose alpha is above zero, and an empty box when there is none.
 * ColorFilters.createFilter must give the identity colour matrix when all four sliders are zero,
 * and move a colour the expected way for each slider. The filter checks go through filtered, so
 * they test what a canvas actually draws rather than the matrix entries.
 */
package app.stickers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.sticker.model.CropBounds;

/** The editor's image rules: content bounds for fitting a sticker, and the filter colour matrix. */
@RunWith(RobolectricTestRunner.class)
public class EditorImageRulesTest {

    @Test
    public void contentBoundsHoldEveryVisiblePixelAndNothingMore() {
        Bitmap bitmap = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(10, 20, Color.RED);
        bitmap.setPixel(59, 69, Color.argb(1, 0, 0, 0)); // barely visible still counts
        CropBounds bounds = BitmapTrimmer.findContentBounds(bitmap);
        assertEquals(10, bounds.getLeft());
        assertEquals(20, bounds.getTop());
        // Right and bottom are exclusive. The last visible pixel at x 59, y 69 gives 60 and 70, so
        // the width below is 60 - 10 = 50.
        assertEquals(60, bounds.getRight());
        assertEquals(70, bounds.getBottom());
        assertEquals(50f, bounds.getRect().width(), 0f);

        // nothing visible: an empty box
        bitmap.eraseColor(Color.TRANSPARENT);
        assertTrue(BitmapTrimmer.findContentBounds(bitmap).getRect().isEmpty());
    }

    @Test
    public void neutralFilterKeepsColoursAndSlidersChangeThem() {
        ColorMatrix neutral = new ColorMatrix();
        ((ColorMatrixColorFilter) ColorFilters.createFilter(0, 0, 0, 0)).getColorMatrix(neutral);
        // All sliders at zero must give exactly the identity matrix, within 1e-6 per entry.
        assertArrayEquals(new ColorMatrix().getArray(), neutral.getArray(), 1e-6f);

        int grey = Color.rgb(100, 120, 140);
        assertTrue(Color.red(filtered(ColorFilters.createFilter(50, 0, 0, 0), grey)) > 100);      // brighter
        int lowContrast = filtered(ColorFilters.createFilter(0, -100, 0, 0), grey);               // all mid grey
        // Contrast at -100 flattens every channel to about 128. Grey (100, 120, 140) lands on 128
        // in red and blue alike, with a tolerance of 1 for rounding.
        assertEquals(128, Color.red(lowContrast), 1);
        assertEquals(128, Color.blue(lowContrast), 1);
        int noColour = filtered(ColorFilters.createFilter(0, 0, -100, 0), Color.RED);             // grey
        assertEquals(Color.red(noColour), Color.green(noColour), 1);
        int rotated = filtered(ColorFilters.createFilter(0, 0, 0, 120), Color.RED);               // red turns green
        assertTrue(Color.green(rotated) > Color.red(rotated));
    }

    /**
     * Draws a one-pixel bitmap filled with the colour onto a fresh transparent one-pixel bitmap
     * through the filter. The pixel read back shows only what the filter did to that colour.
     */
    private static int filtered(ColorFilter filter, int colour) {
        Bitmap source = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        source.eraseColor(colour);
        Bitmap out = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(filter);
        new Canvas(out).drawBitmap(source, 0, 0, paint);
        return out.getPixel(0, 0);
    }
}
