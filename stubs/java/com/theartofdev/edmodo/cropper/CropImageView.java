// Stand-in for com.theartofdev.edmodo.cropper.CropImageView of Android-Image-Cropper 2.8 (not served here):
// only the members this app calls. Shows the image fitted to the view with a square crop window that the
// user drags to move and drags by its lower right corner to resize.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class CropImageView extends FrameLayout {

    private Bitmap bitmap;
    /** Crop window in image pixels. */
    private final RectF cropWindow = new RectF();
    private final Matrix imageToView = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY;
    private boolean resizing;

    public CropImageView(Context context) {
        this(context, null);
    }

    /**
     * The attributes only reach FrameLayout, so the library's own ones, such as crop shape,
     * guidelines and aspect ratio, are not read here.
     */
    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        shadePaint.setColor(0x99000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4);
        borderPaint.setColor(Color.WHITE);
    }

    /** Shows the image; the crop window starts as the centred square of 80% of the shorter side. */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            // The window is always a square here, while the library's window is free-form unless a
            // fixed aspect ratio is set.
            float side = Math.min(bitmap.getWidth(), bitmap.getHeight()) * 0.8f;
            float left = (bitmap.getWidth() - side) / 2f;
            float top = (bitmap.getHeight() - side) / 2f;
            cropWindow.set(left, top, left + side, top + side);
        }
        invalidate();
    }

    /** The crop window in image pixels. */
    public Rect getCropRect() {
        if (bitmap == null) {
            return null;
        }
        Rect rect = new Rect();
        cropWindow.round(rect);
        rect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return rect;
    }

    /** The part of the image inside the crop window, or null without an image. */
    public Bitmap getCroppedImage() {
        Rect rect = getCropRect();
        if (rect == null || rect.isEmpty()) {
            return null;
        }
        // Cuts straight from the shown bitmap with no rotation or flip, which the library applies
        // to its cropped image.
        return Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    }

    private void updateMatrix() {
        imageToView.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0) {
            return;
        }
        updateMatrix();
        canvas.drawBitmap(bitmap, imageToView, bitmapPaint);
        RectF window = new RectF();
        imageToView.mapRect(window, cropWindow);
        Path shade = new Path();
        shade.setFillType(Path.FillType.EVEN_ODD);
        shade.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        shade.addRect(window, Path.Direction.CW);
        canvas.drawPath(shade, shadePaint);
        canvas.drawRect(window, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        updateMatrix();
        Matrix viewToImage = new Matrix();
        imageToView.invert(viewToImage);
        float[] point = {event.getX(), event.getY()};
        viewToImage.mapPoints(point);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float corner = cropWindow.width() * 0.2f;
                // Only the lower right corner resizes here, within 20% of the window width in
                // image pixels, while the library lets every edge and corner be dragged.
                resizing = Math.abs(point[0] - cropWindow.right) < corner && Math.abs(point[1] - cropWindow.bottom) < corner;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = point[0] - lastX;
                float dy = point[1] - lastY;
                if (resizing) {
                    float side = Math.max(32, cropWindow.width() + Math.max(dx, dy));
                    side = Math.min(side, Math.min(bitmap.getWidth() - cropWindow.left, bitmap.getHeight() - cropWindow.top));
                    cropWindow.right = cropWindow.left + side;
                    cropWindow.bottom = cropWindow.top + side;
                } else {
                    dx = Math.max(-cropWindow.left, Math.min(dx, bitmap.getWidth() - cropWindow.right));
                    dy = Math.max(-cropWindow.top, Math.min(dy, bitmap.getHeight() - cropWindow.bottom));
                    cropWindow.offset(dx, dy);
                }
                invalidate();
                break;
        }
        lastX = point[0];
        lastY = point[1];
        return true;
    }
}
