/*
 * Cuts the region outlined by FaceCutView's shared point list out of a source bitmap and shows it
 * centered on a white background. Points are shifted by FaceCutView's offsets and divided by
 * previewScale times zoomScale to reach source pixels. The path is filled (optionally blurred),
 * the bitmap is drawn through it with SRC_IN, and the result is cropped to the path's padded
 * bounds. The first onSizeChanged with a bitmap runs initialize, which sets ready so onDraw starts
 * drawing; later size changes and setBlurRadius rebuild maskedBitmap.
 */
package com.misaza.wemoji.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import app.sticker.model.FloatPoint;

public class MaskedImageView extends AppCompatImageView {
    private int blurRadius = 5;
    private Bitmap sourceBitmap;
    private Paint bitmapPaint, layerPaint;
    public Bitmap maskedBitmap;
    private Matrix drawMatrix;
    private int viewWidth, viewHeight;

    private boolean ready;
    private int padding = 16;

    private int maxSize = 512;

    public MaskedImageView(Context context, Bitmap sourceBitmap, int blurRadius) {
        super(context);
        this.sourceBitmap = sourceBitmap;
        this.blurRadius = blurRadius;
    }

    /**
     * Returns {left, top, right, bottom, width, height} in source pixels: the points' bounding
     * box, grown by padding on each side and clamped to the bitmap. For example, with offsetX 100
     * and scale 2, a point at x 300 maps to 100, and with padding 21 the left edge becomes 79.
     */
    public static int[] computeCropBounds(float scale, int padding, Bitmap originBitmap) {
        float minX, minY, maxX, maxY;
        minX = Float.MAX_VALUE;
        minY = Float.MAX_VALUE;
        maxX = Float.MIN_VALUE;
        maxY = Float.MIN_VALUE;

        for (int i = 0; i < FaceCutView.points.size(); i++) {
            FloatPoint point = FaceCutView.points.get(i);
            int x = Math.round((point.x - FaceCutView.offsetX) / scale);
            int y = Math.round((point.y - FaceCutView.offsetY) / scale);
            if (x > maxX) maxX = x;
            if (x < minX) minX = x;
            if (y > maxY) maxY = y;
            if (y < minY) minY = y;
        }

        minX = minX - padding;
        minY = minY - padding;
        maxX = maxX + padding;
        maxY = maxY + padding;
        if (minX < 0) {
            minX = 0;
        }
        if (minY < 0) {
            minY = 0;
        }
        if (maxX > originBitmap.getWidth()) {
            maxX = originBitmap.getWidth();
        }
        if (maxY > originBitmap.getHeight()) {
            maxY = originBitmap.getHeight();
        }
        return new int[]{
                Math.round(minX),
                Math.round(minY),
                Math.round(maxX),
                Math.round(maxY),
                Math.round(maxX - minX),
                Math.round(maxY - minY)
        };
    }

    private void initialize() {
        layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        layerPaint.setColor(Color.WHITE);
        setLayerType(View.LAYER_TYPE_HARDWARE, layerPaint);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        maskedBitmap = createMaskedBitmap();

        ready = true;
        invalidate();
    }

    private Bitmap createMaskedBitmap() {
        // A new bitmap
        Bitmap output = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), sourceBitmap.getConfig());
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Path path = new Path();
        for (int i = 0; i < FaceCutView.points.size(); i++) {
            float x = FaceCutView.points.get(i).x - FaceCutView.offsetX;
            float y = FaceCutView.points.get(i).y - FaceCutView.offsetY;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }

        // Points are in preview coordinates, so dividing by previewScale times zoomScale maps them
        // to source pixels. For example, previewScale 0.25 and zoomScale 2 give a scale of 0.5, so
        // a point 50 units from the offset lands on pixel 100.
        Matrix transform = new Matrix();
        float scale = FaceCutView.previewScale * FaceCutView.zoomScale;
        transform.preScale(1 / scale, 1 / scale);
        path.transform(transform);

        // The blur softens the filled shape's edge, so alpha fades out there and the cut-out image
        // gets feathered borders.
        if (blurRadius > 0) {
            BlurMaskFilter filter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
            paint.setMaskFilter(filter);
        }

        // Draw path
        canvas.drawPath(path, paint);

        // Change mode
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Draw image in mode SRC IN
        canvas.drawBitmap(sourceBitmap, new Matrix(), paint);

        // The padding includes blurRadius so the blurred fringe outside the path stays inside the
        // crop.
        int[] cropBounds = computeCropBounds(scale, blurRadius + padding, output);

        // Uses entries 0, 1, 4 and 5: left, top, width and height.
        output=Bitmap.createBitmap(output, cropBounds[0], cropBounds[1], cropBounds[4], cropBounds[5]);

        // Fits the cropped bitmap into the view size recorded in onSizeChanged, scaled uniformly
        // and centered; onDraw draws with this matrix.
        Matrix matrix = getImageMatrix();
        RectF drawableRect = new RectF(0.0f,0.0f,output.getWidth(),output.getHeight());
        RectF viewRect = new RectF(0.0f,0.0f,viewWidth,viewHeight);
        matrix.setRectToRect(drawableRect, viewRect, Matrix.ScaleToFit.CENTER);

        drawMatrix = matrix;
        return output;
    }

    public void setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;

        maskedBitmap = createMaskedBitmap();
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        // Nothing is drawn until initialize has built maskedBitmap and drawMatrix.
        if (sourceBitmap != null && ready) {
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(maskedBitmap,drawMatrix,bitmapPaint);
        }
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sourceBitmap == null) {
            return;
        }
        viewWidth = w;
        viewHeight = h;
        // Setup runs only once, on the first size change with a bitmap; later sizes rebuild the
        // masked bitmap and its draw matrix for the new view size.
        if (!ready) {
            initialize();
        } else {
            maskedBitmap = createMaskedBitmap();
        }
    }
}
