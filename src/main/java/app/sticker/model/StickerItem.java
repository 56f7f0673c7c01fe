/*
 * Holds one sticker: text, a still image or an animated image, rendered as a bitmap and placed by
 * a Matrix that maps bitmap pixels to screen coordinates. Geometry getters read the matrix values
 * and map bitmap-space points through the matrix, and containsPoint hit-tests a touch against the
 * mapped corners. Drawing goes through draw for direct rendering, or through drawCropped,
 * drawTransformed and getTransformMatrix, which re-express the matrix relative to another
 * transform given as matrix values. Several results live in per-item scratch objects (mappedPoint,
 * matrixValues, cornerPoints, tempMatrix) that the next call overwrites, so callers must copy what
 * they keep.
 */
package app.sticker.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import app.stickers.ColorFilters;

import java.io.File;
import java.util.ArrayList;

public class StickerItem {

    /**
     * Sticker kind set by the constructor: 0 is text rendered by textRenderer, 1 is a still
     * bitmap, 2 is an animated Movie; color adjustments apply only to 1 and frame playback only to
     * 2.
     */
    public int type;
    public Bitmap bitmap;
    /**
     * Maps bitmap pixels to screen coordinates; every geometry getter and draw call reads it, and
     * recycle sets it to null.
     */
    public Matrix matrix;
    public Paint paint;
    public Movie movie;
    public Canvas canvas;
    /**
     * Uptime in milliseconds when the movie sticker was built; frame times are measured from it.
     */
    private long startTime;
    public File file;
    /**
     * Every constructor points this at the same Matrix object as matrix, so a change to one shows
     * in the other.
     */
    public Matrix savedMatrix;
    public Matrix originalMatrix;
    public TextBitmapRenderer textRenderer;
    /**
     * Shared result object returned by toLocalPoint and the corner and center getters; each call
     * overwrites it.
     */
    private FloatPoint mappedPoint = new FloatPoint();
    /**
     * Scratch array filled by getMatrixValues and handed to callers, so a later call overwrites
     * values a caller still holds.
     */
    private float[] matrixValues = new float[9];
    /**
     * Four edges as start/end pairs: top-left to top-right, top-right to bottom-right,
     * bottom-right to bottom-left, bottom-left to top-left.
     */
    float[] cornerPoints = new float[16];
    float[] pointBuffer = new float[2];
    /**
     * drawCropped, drawTransformed and getTransformMatrix replace this with a new copy of matrix,
     * while getRotationMatrix resets and reuses whatever instance it holds.
     */
    private Matrix tempMatrix = new Matrix();

    /**
     * Color levels kept as floats but passed to the filter as ints; only still bitmaps (type 1)
     * change them.
     */
    private float brightness, contrast, saturation;
    private boolean flipped;

    /**
     * Renders the text at once, so the bitmap size follows the renderer's text and font; the
     * caller's matrix object itself is kept.
     */
    public StickerItem(TextBitmapRenderer textRenderer, Matrix matrix) {
        this.textRenderer = textRenderer;
        this.matrix = matrix;
        this.originalMatrix = new Matrix();
        this.savedMatrix = matrix;
        this.bitmap = textRenderer.renderTextBitmap();
        type = 0;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
    }

    public StickerItem(Bitmap bitmap, Matrix matrix) {
        this.bitmap = bitmap;
        this.matrix = matrix;
        this.originalMatrix = new Matrix();
        this.savedMatrix = matrix;
        this.type = 1;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
    }

    /**
     * The bitmap receives each movie frame through a Canvas built on it, so it must be mutable;
     * the animation clock starts here.
     */
    public StickerItem(Movie movie, Bitmap bitmap, Matrix matrix, File file) {
        this.bitmap = bitmap;
        canvas = new Canvas(bitmap);
        this.movie = movie;
        startTime = SystemClock.uptimeMillis();
        this.file = file;
        this.matrix = matrix;
        this.originalMatrix = new Matrix();
        this.savedMatrix = matrix;
        this.type = 2;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
    }

    /**
     * Duplicates a sticker: bitmap, movie, renderer and file stay shared with the source, while
     * paint and matrix are new copies, and the copy is shifted 30 px right and down in screen
     * space so it does not sit exactly on the source. Recycling either item recycles the shared
     * bitmap for both.
     */
    public StickerItem(StickerItem stickerItem) {
        this.textRenderer = stickerItem.textRenderer;
        this.type = stickerItem.type;
        this.bitmap = stickerItem.bitmap;
        this.paint = new Paint(stickerItem.paint);
        this.movie = stickerItem.movie;
        // The canvas, which draws movie frames into the shared bitmap, is shared as well; still
        // and text bitmaps may be immutable and have none.
        this.canvas = stickerItem.canvas;
        this.startTime = stickerItem.startTime;
        this.file = stickerItem.file;
        this.brightness = stickerItem.brightness;
        this.contrast = stickerItem.contrast;
        this.saturation = stickerItem.saturation;
        this.matrix = new Matrix();
        this.matrix.set(stickerItem.matrix);
        flipped = stickerItem.flipped;
        if (flipped) {
            matrix.postTranslate(30, 30);
        } else {
            matrix.postTranslate(30, 30);
        }
        this.originalMatrix = new Matrix();
        this.savedMatrix = matrix;
    }

    /**
     * Recycles every non-null item, then empties the list.
     */
    public static void recycleAll(ArrayList<StickerItem> stickerItems) {
        for (StickerItem stickerItem : stickerItems) {
            if (stickerItem != null) stickerItem.recycle();
        }
        stickerItems.clear();
    }

    private void applyColorFilter() {
        // Levels are truncated to int first, so 12.9 becomes 12.
        paint.setColorFilter(ColorFilters.createFilter((int) brightness, (int) contrast, (int) saturation, 0));
    }

    //Returns a value proportional to the area of the stickerItem
    private static double quadrilateralMetric(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        // For a rectangle, the product of two adjacent edge lengths is its area: corners (0,0),
        // (100,0), (100,50) give 100 × 50 = 5000.
        double edge01Length = Math.sqrt(Math.pow(Math.abs(y0 - y1), 2) + Math.pow(Math.abs(x0 - x1), 2));
        double edge12Length = Math.sqrt(Math.pow(Math.abs(y1 - y2), 2) + Math.pow(Math.abs(x1 - x2), 2));
        return edge01Length * edge12Length;
    }

    // Heron's formula
    private static double triangleArea(float x1, float y1, float x2, float y2, float x3, float y3) {
        // Side lengths of the triangle; for (0,0), (3,0), (0,4) they are 3, 4 and 5, so s is 6 and
        // the area is sqrt(6·3·2·1) = 6.
        double a = Math.sqrt(Math.pow(Math.abs((y1 - y2)), 2) + Math.pow(Math.abs((x1 - x2)), 2));
        double b = Math.sqrt(Math.pow(Math.abs((y1 - y3)), 2) + Math.pow(Math.abs((x1 - x3)), 2));
        double c = Math.sqrt(Math.pow(Math.abs((y2 - y3)), 2) + Math.pow(Math.abs((x2 - x3)), 2));
        double s = (a + b + c) / 2;
        return Math.sqrt(s * (s - a) * (s - b) * (s - c));
    }

    // The point is inside when the triangles it forms with each edge add up to the sticker's area
    public boolean containsPoint(float x, float y) {
        // Indices 0, 2, 6 and 10 pick the top-left, top-right, bottom-right and bottom-left
        // corners out of the edge list.
        float[] myPoints = getCornerPoints();
        final float x0 = myPoints[0];
        final float y0 = myPoints[1];
        final float x1 = myPoints[2];
        final float y1 = myPoints[3];
        final float x2 = myPoints[6];
        final float y2 = myPoints[7];
        final float x3 = myPoints[10];
        final float y3 = myPoints[11];

        double area1 = triangleArea(x0, y0, x1, y1, x, y);
        double area2 = triangleArea(x1, y1, x2, y2, x, y);
        double area3 = triangleArea(x2, y2, x3, y3, x, y);
        double area4 = triangleArea(x3, y3, x0, y0, x, y);
        double surface = quadrilateralMetric(x0, y0, x1, y1, x2, y2, x3, y3);
        // Allows 5% plus one unit of slack for rounding. For a 100 × 100 sticker at the origin the
        // limit is 10501; the point (150, 50) forms triangles of 2500, 2500, 2500 and 7500,
        // totalling 15000, so it is outside, while any interior point totals 10000.
        double maxSurface = Math.floor(surface * 1.05f) + 1;

        return Math.floor(area1 + area2 + area3 + area4) <= maxSurface;
    }

    public FloatPoint getBottomLeft() {
        return toLocalPoint(getTranslateX(), getBottom());
    }

    public FloatPoint getTopLeft() {
        return toLocalPoint(getTranslateX(), getTranslateY());
    }

    public FloatPoint getBottomCenter() {
        if (flipped) {
            return toLocalPoint(getCenterX(), getBottom());
        } else {
            return toLocalPoint(getCenterX(), getBottom());
        }
    }

    /**
     * After flip the x scale is negative, so translate-x lies on the visual right edge; picking it
     * when flipped keeps the anchor at the visual bottom-right in both states.
     */
    public FloatPoint getBottomAnchor() {
        if (flipped) {
            return toLocalPoint(getTranslateX(), getBottom());
        } else {
            return toLocalPoint(getRight(), getBottom());
        }
    }

    public FloatPoint getCenter() {
        return toLocalPoint(getCenterX(), getCenterY());
    }

    /**
     * Copies the shared mappedPoint into a new PointF, so the result survives later getter calls.
     */
    public PointF getCenterPoint() {
        PointF pointF = new PointF();
        FloatPoint pt = getCenter();
        pointF.set(pt.x, pt.y);
        return pointF;
    }

    /**
     * Same flip rule as getBottomAnchor, at half height.
     */
    public FloatPoint getRightCenter() {
        if (flipped) {
            return toLocalPoint(getTranslateX(), getCenterY());
        } else {
            return toLocalPoint(getRight(), getCenterY());
        }
    }

    public float getBottom() {
        return getMatrixValues(matrix)[Matrix.MTRANS_Y] + getDisplayHeight();
    }

    public boolean isAnimated() {
        return type == 2;
    }

    public float getRight() {
        return getMatrixValues(matrix)[Matrix.MTRANS_X] + getDisplayWidth();
    }

    public float getCenterX() {
        return getMatrixValues(matrix)[Matrix.MTRANS_X] + getDisplayWidth() / 2f;
    }

    public float getCenterY() {
        return getMatrixValues(matrix)[Matrix.MTRANS_Y] + getDisplayHeight() / 2f;
    }

    /**
     * Reads only MSCALE_Y, so under rotation it differs from getScaledHeight; a 90° turn makes it
     * 0.
     */
    public float getDisplayHeight() {
        return bitmap.getHeight() * getMatrixValues(matrix)[Matrix.MSCALE_Y];
    }


    public float getDisplayWidth() {
        return bitmap.getWidth() * getMatrixValues(matrix)[Matrix.MSCALE_X];
    }

    public float getTranslateX() {
        return getMatrixValues(matrix)[Matrix.MTRANS_X];
    }

    public float getTranslateY() {
        return getMatrixValues(matrix)[Matrix.MTRANS_Y];
    }

    /**
     * True only when both rotation-independent sizes are under 160 px; a 200 × 100 sticker is not
     * small.
     */
    public boolean isSmall() {
        return getScaledWidth() < 160 && getScaledHeight() < 160;
    }

    /**
     * Undoes translation and scale to get a bitmap-space coordinate, then maps it through the full
     * matrix so rotation applies. For an unrotated matrix the result equals the input; passing
     * getRight() gives a local x equal to the bitmap width, the right bitmap edge wherever
     * rotation puts it.
     */
    public FloatPoint toLocalPoint(float x, float y) {
        float mappedX = (x - getMatrixValues(matrix)[Matrix.MTRANS_X]) / getMatrixValues(matrix)[Matrix.MSCALE_X];
        float mappedY = (y - getMatrixValues(matrix)[Matrix.MTRANS_Y]) / getMatrixValues(matrix)[Matrix.MSCALE_Y];

        pointBuffer[0] = mappedX;
        pointBuffer[1] = mappedY;

        matrix.mapPoints(pointBuffer);

        mappedPoint.x = pointBuffer[0];
        mappedPoint.y = pointBuffer[1];

        return mappedPoint;
    }

    /**
     * Fills and returns the shared matrixValues array, whichever matrix is passed.
     */
    public float[] getMatrixValues(Matrix m) {
        m.getValues(matrixValues);
        return matrixValues;
    }

    /**
     * Does nothing when already recycled; afterwards bitmap and matrix are null, so the item must
     * not be drawn or measured again.
     */
    public void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
            matrix = null;
            originalMatrix = null;
            savedMatrix = null;
        }
    }

    /**
     * Re-renders the bitmap from the new renderer; the matrix is untouched, so position and scale
     * stay while the pixel size may change.
     */
    public void setTextRenderer(TextBitmapRenderer textRenderer) {
        this.textRenderer = textRenderer;
        bitmap = textRenderer.renderTextBitmap();
    }

    public void setBrightness(float brightness) {
        // Ignored for text and movie stickers; the filter is rebuilt from all three stored levels.
        if (this.type != 1) return;
        this.brightness = brightness;
        applyColorFilter();
    }

    public void setContrast(float contrast) {
        if (this.type != 1) return;
        this.contrast = contrast;
        applyColorFilter();
    }

    public void setSaturation(float saturation) {
        if (this.type != 1) return;
        this.saturation = saturation;
        applyColorFilter();
    }

    private void drawMovieFrame(Canvas canvas) {
        if (this.movie != null) {
            long now = android.os.SystemClock.uptimeMillis();
            // Elapsed time wraps at the duration so the animation loops: 2500 ms into a 1000 ms
            // movie plays frame time 500. A zero duration (a single frame) always plays time 0,
            // since the modulo would divide by zero.
            int relTime = movie.duration() == 0 ? 0 : (int) ((now - startTime) % movie.duration());
            movie.setTime(relTime);
            // Clears the frame bitmap to transparent first, since the movie draws over whatever
            // the previous frame left.
            this.canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            movie.draw(this.canvas, 0, 0);
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    /**
     * Movie stickers render the current frame into their bitmap before drawing; a type 2 item with
     * no movie draws nothing.
     */
    public void draw(Canvas canvas) {
        if (type == 2) {
            drawMovieFrame(canvas);
        } else {
            canvas.drawBitmap(bitmap, matrix, paint);
        }
    }

    public void drawCropped(Canvas canvas, float[] values) {
        // Re-expresses the sticker in the space described by values: translation is removed, then
        // both axes are divided by the MSCALE_X factor. With a values translation of (100, 50) and
        // scale 2, a sticker at (300, 250) lands at (100, 100).
        tempMatrix = new Matrix(matrix);

        //translate
        tempMatrix.postTranslate(-values[Matrix.MTRANS_X], -values[Matrix.MTRANS_Y]);
        //scale
        tempMatrix.postScale(1 / values[Matrix.MSCALE_X], 1 / values[Matrix.MSCALE_X]);

        canvas.drawBitmap(bitmap, tempMatrix, paint);
    }

    public void drawTransformed(Canvas canvas, float[] values, Matrix transformMatrix) {
        tempMatrix = new Matrix(matrix);

        //translate
        tempMatrix.postTranslate(-values[Matrix.MTRANS_X], -values[Matrix.MTRANS_Y]);
        //scale
        tempMatrix.postScale(1 / values[Matrix.MSCALE_X], 1 / values[Matrix.MSCALE_X]);

        // Applied last, so transformMatrix acts in the rescaled space produced by the steps above.
        tempMatrix.postConcat(transformMatrix);

        canvas.drawBitmap(bitmap, tempMatrix, paint);
    }

    public void flip() {
        flipped = !flipped;
        // Mirrors about the bitmap's own center in bitmap coordinates, so the sticker flips in
        // place instead of jumping across its left edge.
        matrix.preScale(-1, 1, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    public Matrix getTransformMatrix(float[] values, Matrix transformMatrix) {
        tempMatrix = new Matrix(matrix);

        //translate
        tempMatrix.postTranslate(-values[Matrix.MTRANS_X], -values[Matrix.MTRANS_Y]);
        //scale
        tempMatrix.postScale(1 / values[Matrix.MSCALE_X], 1 / values[Matrix.MSCALE_X]);

        tempMatrix.postConcat(transformMatrix);

        // The returned instance stays in tempMatrix; a later getRotationMatrix call resets and
        // rewrites it, so copy it to keep it.
        return tempMatrix;
    }

    /**
     * Centers the drawable on the bottom anchor, rotated by angle degrees about its own center.
     * For a 40 × 40 drawable and anchor (300, 400), it rotates about (20, 20) and then moves by
     * (280, 380).
     */
    public Matrix getRotationMatrix(Drawable drawable, float angle) {
        tempMatrix.reset();
        tempMatrix.postRotate(angle, drawable.getIntrinsicWidth() / 2, drawable.getIntrinsicHeight() / 2);
        FloatPoint pt = getBottomAnchor();
        tempMatrix.postTranslate(pt.x - (drawable.getIntrinsicWidth() / 2),
                pt.y - (drawable.getIntrinsicHeight() / 2));
        return tempMatrix;
    }

    public float getScaledHeight() {
        float[] values = getMatrixValues(matrix);
        // Length of the matrix's y column, which stays the true scale under rotation: scale 2
        // turned 90° gives MSCALE_Y 0 and MSKEW_X -2, so sqrt(0 + 4) = 2.
        float scaleY = (float) Math.sqrt(values[Matrix.MSCALE_Y] * values[Matrix.MSCALE_Y] + values[Matrix.MSKEW_X] * values[Matrix.MSKEW_X]);
        return bitmap.getHeight() * scaleY;
    }

    public float getScaledWidth() {
        float[] values = getMatrixValues(matrix);
        // Same measure for the x column, from MSCALE_X and MSKEW_Y.
        float scaleX = (float) Math.sqrt(values[Matrix.MSCALE_X] * values[Matrix.MSCALE_X] + values[Matrix.MSKEW_Y] * values[Matrix.MSKEW_Y]);
        return bitmap.getWidth() * scaleX;
    }

    public float[] getCornerPoints() {
        // Each corner getter returns the shared mappedPoint, so x and y come from separate calls
        // that recompute the same point.
        cornerPoints[0] = getTopLeft().x;
        cornerPoints[1] = getTopLeft().y;
        cornerPoints[2] = getTopRight().x;
        cornerPoints[3] = getTopRight().y;

        cornerPoints[4] = getTopRight().x;
        cornerPoints[5] = getTopRight().y;
        cornerPoints[6] = getBottomRight().x;
        cornerPoints[7] = getBottomRight().y;

        cornerPoints[8] = getBottomRight().x;
        cornerPoints[9] = getBottomRight().y;
        cornerPoints[10] = getBottomLeft().x;
        cornerPoints[11] = getBottomLeft().y;

        cornerPoints[12] = getBottomLeft().x;
        cornerPoints[13] = getBottomLeft().y;
        cornerPoints[14] = getTopLeft().x;
        cornerPoints[15] = getTopLeft().y;

        return cornerPoints;
    }

    public FloatPoint getBottomRight() {
        return toLocalPoint(getRight(), getBottom());
    }

    public FloatPoint getTopRight() {
        return toLocalPoint(getRight(), getTranslateY());
    }

    public float getBrightness() {
        return brightness;
    }

    public float getContrast() {
        return contrast;
    }

    public float getSaturation() {
        return saturation;
    }
}
