/*
 * Builds one 4x5 ColorMatrix from four slider values by chaining a matrix for each non-neutral
 * value, then wraps it as a ColorFilter. When all four values are neutral, the result is the
 * identity.
 */
package app.stickers;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Colour filters for the editor's filter sliders. Every value is 0 when neutral; brightness,
 * contrast and saturation run from -100 to 100, hue from -180 to 180 degrees.
 */
public class ColorFilters {

    // Luminance weights used for the hue rotation (the grey axis stays put).
    private static final float LUM_R = 0.213f;
    private static final float LUM_G = 0.715f;
    private static final float LUM_B = 0.072f;

    public static ColorFilter createFilter(int brightness, int contrast, int saturation, int hue) {
        // postConcat applies each added step after the earlier ones, so hue acts first, then
        // saturation, contrast and brightness; changing this order changes the result.
        ColorMatrix matrix = new ColorMatrix();

        // hue: rotate the colours around the grey axis
        if (hue != 0) {
            double radians = Math.toRadians(hue);
            float cos = (float) Math.cos(radians);
            float sin = (float) Math.sin(radians);
            // Each of the three colour rows sums to 1 for any angle, so a grey pixel (r = g = b)
            // stays the same grey; at 0 degrees the matrix is the identity.
            matrix.postConcat(new ColorMatrix(new float[] {
                    LUM_R + cos * (1 - LUM_R) + sin * (-LUM_R), LUM_G + cos * (-LUM_G) + sin * (-LUM_G), LUM_B + cos * (-LUM_B) + sin * (1 - LUM_B), 0, 0,
                    LUM_R + cos * (-LUM_R) + sin * (0.143f), LUM_G + cos * (1 - LUM_G) + sin * (0.140f), LUM_B + cos * (-LUM_B) + sin * (-0.283f), 0, 0,
                    LUM_R + cos * (-LUM_R) + sin * (-(1 - LUM_R)), LUM_G + cos * (-LUM_G) + sin * (LUM_G), LUM_B + cos * (1 - LUM_B) + sin * (LUM_B), 0, 0,
                    0, 0, 0, 1, 0}));
        }

        // saturation: 0 turns grey, 2 doubles the colour
        if (saturation != 0) {
            ColorMatrix saturationMatrix = new ColorMatrix();
            // Maps the slider to a factor: -100 gives 0, 0 gives 1 and 100 gives 2.
            saturationMatrix.setSaturation(1f + saturation / 100f);
            matrix.postConcat(saturationMatrix);
        }

        // contrast: scale the channels around mid grey (128)
        if (contrast != 0) {
            float scale = 1f + contrast / 100f;
            // The offset keeps 128 fixed. With contrast 50, scale 1.5 and offset -64 send 128 to
            // 128 and 200 to 236; contrast -100 flattens every channel to 128.
            float offset = 128f * (1f - scale);
            matrix.postConcat(new ColorMatrix(new float[] {
                    scale, 0, 0, 0, offset,
                    0, scale, 0, 0, offset,
                    0, 0, scale, 0, offset,
                    0, 0, 0, 1, 0}));
        }

        // brightness: shift every channel, 100 adds the full 255
        if (brightness != 0) {
            // The fifth column is in 0..255 channel units, so -100 subtracts 255; the filter
            // clamps results to 0..255.
            float offset = brightness * 2.55f;
            matrix.postConcat(new ColorMatrix(new float[] {
                    1, 0, 0, 0, offset,
                    0, 1, 0, 0, offset,
                    0, 0, 1, 0, offset,
                    0, 0, 0, 1, 0}));
        }

        return new ColorMatrixColorFilter(matrix);
    }
}
