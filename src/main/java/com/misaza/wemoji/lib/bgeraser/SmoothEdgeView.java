package com.misaza.wemoji.lib.bgeraser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Shows the source image with the blurred mask erased out of it, cropped to the mask's content
 * bounds and fitted inside a 20px margin of the view.
 */
public class SmoothEdgeView extends View {

    private Paint imagePaint;
    private Paint erasePaint;
    private Matrix imageMatrix;
    private Bitmap sourceBitmap;
    private Bitmap maskBitmap;

    private Canvas compositeCanvas;
    private Bitmap compositeBitmap;
    private Paint outputPaint;
    private Matrix maskTransform;


    private int edgeBlurRadius;

    private int cropLeft;
    private int cropTop;
    private int cropRight;
    private int cropBottom;

    public SmoothEdgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    // Applies the mask to the image and redraws the cropped result.
    private void compose() {
        // Clear the composite, so an earlier composition's alpha does not add up.
        compositeBitmap.eraseColor(Color.TRANSPARENT);
        // Draw the src/image in composite canvas.
        compositeCanvas.drawBitmap(sourceBitmap, imageMatrix, imagePaint);
        // "Erase" (DST_OUT) the destination (image) where the source (mask) is defined.
        compositeCanvas.drawBitmap(maskBitmap, imageMatrix, erasePaint);

        // Clear output bitmap.
        resultBitmap.eraseColor(Color.TRANSPARENT);
        // Draw composite bitmap onto output bitmap with correct transformation.
        resultCanvas.drawBitmap(compositeBitmap, maskTransform, imagePaint);
    }

    public Bitmap resultBitmap;
    private Canvas resultCanvas;
    private Matrix resultMatrix;

    /**
     * Rebuilds both matrices from the crop bounds, blur radius and view size, then recomposes. It
     * reads the bitmaps and matrices created in setImageAndMaskBitmap.
     */
    private void updateLayout() {
        // Nothing to lay out until setImageAndMaskBitmap has run.
        if (sourceBitmap == null) return;
        // Calculate the edge padding.
        float edgePadding = 2f;
        // If the crop lies closer to an image edge than the blur radius, the padding grows from 2
        // to twice the radius. For example, a radius of 6 gives a padding of 12.
        if (cropLeft < edgeBlurRadius
                || cropTop < edgeBlurRadius
                || sourceBitmap.getWidth() - cropRight < edgeBlurRadius
                || sourceBitmap.getHeight() - cropBottom < edgeBlurRadius) {
            edgePadding = 2f * edgeBlurRadius;
        }

        Log.d("SMOOTH_EDGE_VIEW", "padding radius:"+edgePadding);

        // The crop is grown by the blur radius on every side so the softened mask border stays
        // inside the mapped area.
        RectF maskRect = new RectF(cropLeft - edgeBlurRadius,
                cropTop - edgeBlurRadius,
                cropRight + edgeBlurRadius,
                cropBottom + edgeBlurRadius);

        // Define destination in full composite bitmap.
        RectF compositeDest = new RectF(0f - edgePadding, 0f - edgePadding, resultBitmap.getWidth() + edgePadding, resultBitmap.getHeight() + edgePadding);

        // Prepare matrix to map the cropped area of the composite bitmap onto the result bitmap.
        maskTransform.setRectToRect(maskRect, compositeDest, Matrix.ScaleToFit.CENTER);

        // Prepare output matrix.
        RectF resultDst = new RectF(0f, 0f, resultBitmap.getWidth(), resultBitmap.getHeight());
        // This leaves 20px on each side of the view, and CENTER keeps the result's aspect ratio.
        RectF viewSize = new RectF(20f, 20f, getWidth()-20, getHeight()-20);
        resultMatrix.setRectToRect(resultDst, viewSize, Matrix.ScaleToFit.CENTER);

        // Re-compose images.
        compose();
    }

    private void initPaints(){
        imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        imageMatrix = new Matrix();

        setLayerType(LAYER_TYPE_HARDWARE, null);
    }

    public void setImageAndMaskBitmap(Bitmap bitmap, Bitmap mask){
        Log.d("SMOOTH_EDGE_VIEW", "setImageAndMaskBitmap start");
        sourceBitmap = bitmap;
        // Only the alpha channel of the mask is kept, so the mask's transparency alone decides
        // what DST_OUT erases.
        maskBitmap = mask.extractAlpha();

        PixelBounds contentBounds = BitmapUtils.findContentBounds(maskBitmap);
        Log.d("SMOOTH_EDGE_VIEW", "setImageAndMaskBitmap final point"+contentBounds.toString());

        cropLeft = contentBounds.getLeft();
        cropRight = contentBounds.getRight();
        cropTop = contentBounds.getTop();
        cropBottom = contentBounds.getBottom();

        // Prepare composite bitmap: contains original bitmap with mask applied.
        compositeBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        compositeCanvas = new Canvas(compositeBitmap);

        // Prepare output bitmap and its canvas.
        outputPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskTransform = new Matrix();

        // The result is sized to the content bounds, so it is right-left wide and bottom-top high.
        resultBitmap = Bitmap.createBitmap(contentBounds.getWidth(), contentBounds.getHeight(), bitmap.getConfig());
        resultCanvas = new Canvas(resultBitmap);
        resultMatrix = new Matrix();

        // The layout is built and composed before invalidate so that onDraw finds a filled result
        // bitmap.
        updateLayout();
        invalidate();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw output bitmap, once there is one.
        if (resultBitmap != null) {
            canvas.drawBitmap(resultBitmap, resultMatrix, outputPaint);
        }


    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.d("SMOOTH_EDGE_VIEW", "onSizeChanged");

        // Refits the result to the new view size.
        updateLayout();
        invalidate();
    }

    public void setEdgeBlurRadius(int blurRadius){
        // One is added so that an input of 0 still gives a blur radius of 1. The same value also
        // drives the padding in updateLayout.
        edgeBlurRadius = blurRadius+1;
        erasePaint.setMaskFilter(new BlurMaskFilter(edgeBlurRadius, BlurMaskFilter.Blur.NORMAL));

        updateLayout();
        invalidate();
    }
}
