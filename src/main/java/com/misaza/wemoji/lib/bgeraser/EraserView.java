/*
 * Shows a bitmap that can be panned and zoomed, and lets the user erase its background with finger
 * strokes, with a native flood fill, or with repair strokes that restore erased areas. Touch
 * events are routed by mode: in ZOOM they drag or pinch the matrix, and in the drawing modes they
 * build a stroke Path or a flood-filled bitmap that is committed as an undo item when the finger
 * lifts. The mask bitmap is rebuilt from the undo stack after each commit, undo or redo, and
 * onDraw composites it over the image with DST_OUT, so opaque mask pixels cut the image away.
 * Touches are ignored until an image is set, and a second finger switches to ZOOM until all
 * fingers lift. Saving runs in an AsyncTask that writes a PNG and reports back through
 * EventListener.
 */
package com.misaza.wemoji.lib.bgeraser;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.misaza.wemoji.R;
import com.misaza.wemoji.customview.CrashReporter;

import app.stickers.StickerHelper;
import app.stickers.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;

public class EraserView extends View {
    /**
     * A second finger that arrives more than this many milliseconds after the first finger went
     * down keeps the stroke drawn so far; a quicker second finger discards it.
     */
    public static int longPressMillis = 300;

    /**
     * Passed to the native floodFill as its threshold and changed through setMagicThreshold.
     */
    private int magicThreshold = 10;

    /**
     * Cursor positions in image pixel coordinates. prevX and prevY hold the previous move so that
     * onTouchMove can smooth the stroke with quadratic curves.
     */
    private float prevX, prevY, curX, curY;
    /**
     * Image-space y of the finger itself, while curY sits cursorOffset screen pixels above it.
     */
    private float touchY;

    private float viewWidth, viewHeight;
    /**
     * Copies of the matrix translation and x-scale, refreshed by updateScale and used by onDraw
     * and by every screen-to-image conversion.
     */
    private float offsetX, offsetY, scale;
    /**
     * Set by fitImage. clampMatrix raises the scale to minScale when a pinch leaves it lower.
     */
    private float minScale, maxScale;
    /**
     * Negative image width and height, which give clampMatrix its left and top pan limits.
     */
    private float minX, minY;

    /**
     * Mode to restore when the last finger lifts after a second finger forced ZOOM.
     */
    private EraserMode pendingMode;
    public EraserMode mode = EraserMode.ZOOM;
    public GestureMode gesture = GestureMode.DRAG;
    private Context context;

    public Bitmap image;
    /**
     * Accumulates the flood fills of the current magic-erase touch and is replaced with a fresh
     * bitmap on each commit.
     */
    private Bitmap magicBitmap;
    /**
     * Scratch bitmap that is cleared and refilled by the native floodFill on every move.
     */
    private Bitmap floodBitmap;
    /**
     * Image-sized mask whose opaque pixels are cut out of the image when it is drawn with
     * maskPaint.
     */
    public Bitmap maskBitmap;

    private Canvas magicCanvas;
    private Canvas maskCanvas;

    private Paint bitmapPaint;
    private Paint magicPaint;
    private Paint cursorPaint;
    private Paint cursorFillPaint;
    private Paint outerCursorPaint;
    private Paint maskPaint;
    private Paint strokePaint;
    private Path strokePath;

    /**
     * matrix is the live view transform and savedMatrix is its copy at gesture start, so drag and
     * pinch deltas are applied to a fixed base instead of adding up per event.
     */
    private Matrix matrix;
    /**
     * Stays the identity in this class, so the image and mask are drawn at their own pixel
     * coordinates under the canvas transform set in onDraw.
     */
    private Matrix imageMatrix;
    private Matrix savedMatrix;

    private long touchDownTime;
    private boolean modeChanged = false;
    float[] matrixValues = new float[9];

    /**
     * Items are appended at the tail, undo and redo take from the tail, and redrawMask replays
     * from head to tail, oldest first.
     */
    private final Deque<DrawItem> undoStack = new ArrayDeque<>();
    private final Deque<DrawItem> redoStack = new ArrayDeque<>();
    private EventListener listener;
    private TouchTracker touchTracker = new TouchTracker();

    /**
     * Screen pixels by which the cursor is drawn above the finger, so the finger does not hide the
     * area being erased.
     */
    private float cursorOffset = 300;

    public float manualRadius = 40;
    public float magicRadius = 40;

    static {
        // Loads the native library that provides floodFill.
        System.loadLibrary("native-lib");
    }

    public EraserView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        initPaints();
    }

    /**
     * Adding to the redo stack also rebuilds the mask. Undo has already removed the item from the
     * undo stack, so the rebuilt mask no longer shows it.
     */
    private void pushRedo(DrawItem item) {
        redoStack.add(item);
        redrawMask();
    }

    private void updateCursor(float x, float y) {
        // Inverts the view transform as (x - offsetX) / scale. With scale 2, offsetX 100 and x
        // 300, newX is 100 image pixels.
        float newX = x * (1f / scale) - offsetX / scale;
        float newY = y * (1f / scale) - offsetY / scale;

        prevX = curX;
        prevY = curY;
        curX = newX;
        // Shifts the cursor up by cursorOffset screen pixels, converted to image units: 300 / 2 =
        // 150 image pixels at scale 2.
        curY = newY - cursorOffset * (1f / scale);
        touchY = newY;
    }

    private void updateStrokeWidth() {
        // Matches the stroke width to the diameter of the cursor circle. Radius 40 at scale 2
        // gives 40 * 1.6 * 2 / 2 = 64 image pixels, which is twice cursorRadiusPx(0) of 32.
        strokePaint.setStrokeWidth(getActiveCursorRadius() * 1.6f * 2 * (1f / scale));
    }

    private void initPaints() {
        matrix = new Matrix();
        savedMatrix = new Matrix();

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imageMatrix = new Matrix();

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_OUT removes destination pixels wherever the mask is opaque, which is how erased
        // areas vanish from the image.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        magicPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        magicPaint.setDither(true);
        magicPaint.setColor(Color.GREEN);
        magicPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setColor(getResources().getColor(R.color.colorEraserCursor));
        cursorPaint.setStrokeWidth(3);

        outerCursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerCursorPaint.setStyle(Paint.Style.STROKE);
        outerCursorPaint.setColor(getResources().getColor(R.color.colorEraserOuterCursor));
        outerCursorPaint.setStrokeWidth(3);

        strokePath = new Path();
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.GREEN);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);

        cursorFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorFillPaint.setColor(getResources().getColor(R.color.colorEraserCursor));

        // A hardware layer gives the view its own buffer, so the DST_OUT mask is composited within
        // this view's drawing.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    private void pushUndo(DrawItem item) {
        undoStack.add(item);
        redrawMask();
    }

    /**
     * Must follow every change to matrix, since onDraw and updateCursor read only these cached
     * fields.
     */
    private float updateScale() {
        matrix.getValues(matrixValues);
        offsetX = matrixValues[Matrix.MTRANS_X];
        offsetY = matrixValues[Matrix.MTRANS_Y];
        scale = matrixValues[Matrix.MSCALE_X];

        // Dividing by scale keeps the cursor outlines 3 screen pixels wide at any zoom.
        cursorPaint.setStrokeWidth((1f / scale) * 3);
        outerCursorPaint.setStrokeWidth((1f / scale) * 3);

        return scale;
    }

    private void drawOverlay(Canvas canvas) {
        // ZOOM draws no cursor.
        switch (mode) {
            case MAGIC_ERASE:
                drawMagicCursor(canvas);
                break;
            case MANUAL_ERASE:
            case REPAIR:
                drawManualCursor(canvas);
                break;
        }
    }

    private void drawImage(Canvas canvas) {
        if (image == null) return;

        canvas.drawBitmap(image, imageMatrix, bitmapPaint);
    }

    /**
     * The cursor circles are sized in image units divided by scale, so they keep a constant size
     * on screen. The magic cursor adds a filled centre dot.
     */
    private void drawMagicCursor(Canvas canvas) {
        canvas.drawCircle(curX, curY, cursorRadiusPx(0), cursorPaint);
        canvas.drawCircle(curX, curY, cursorRadiusPx(3), outerCursorPaint);
        canvas.drawCircle(curX, curY, scaledPx(0), cursorFillPaint);

        // When the cursor is shifted away from the finger, a small marker is also drawn at the
        // finger's own position (curX, touchY).
        if (cursorOffset > 1) {
            canvas.drawCircle(curX, touchY, scaledPx(0), cursorFillPaint);
            canvas.drawCircle(curX, touchY, scaledPx(3), outerCursorPaint);
        }
    }

    private void drawManualCursor(Canvas canvas) {
        canvas.drawCircle(curX, curY, cursorRadiusPx(0), cursorPaint);
        canvas.drawCircle(curX, curY, cursorRadiusPx(-3), outerCursorPaint);

        if (cursorOffset > 1) {
            canvas.drawCircle(curX, touchY, scaledPx(0), cursorFillPaint);
            canvas.drawCircle(curX, touchY, scaledPx(3), outerCursorPaint);
        }
    }

    /**
     * The in-progress stroke or magic bitmap is painted into the mask on every frame so that it
     * shows live. redrawMask clears these live marks on commit, undo, redo or discard and keeps
     * only committed items.
     */
    private void drawMask(Canvas canvas) {
        if (maskCanvas == null) return;

        switch (mode) {
            case MANUAL_ERASE:
            case REPAIR:
                maskCanvas.drawPath(strokePath, strokePaint);
                break;
            case MAGIC_ERASE:
                maskCanvas.drawBitmap(magicBitmap, imageMatrix, magicPaint);
        }

        // Drawn after the image in the same transformed canvas, so the mask lines up with the
        // image pixel for pixel.
        canvas.drawBitmap(maskBitmap, imageMatrix, maskPaint);
    }

    /**
     * True when either axis differs from the cursor by at least 4, so small jitters add no curve
     * segment.
     */
    private boolean isMoved(MotionEvent event) {
        boolean moveX = Math.abs(event.getX() - curX) >= 4;
        boolean moveY = Math.abs(event.getY() - curY) >= 4;

        return moveX || moveY;
    }

    /**
     * Runs when the last finger lifts in ZOOM. The first block only raises a too-small scale to
     * minScale, and the second block limits translation so that part of the image stays within the
     * view.
     */
    private void clampMatrix() {
        matrix.getValues(matrixValues);
        boolean changed = false;

        if (minScale > 0 && maxScale > 0) {
            if (matrixValues[Matrix.MSCALE_X] < minScale) {
                changed = true;
                matrixValues[Matrix.MSCALE_X] = minScale;
                matrixValues[Matrix.MSCALE_Y] = minScale;
                matrixValues[Matrix.MTRANS_X] -= matrixValues[Matrix.MTRANS_X] * minScale;
                matrixValues[Matrix.MTRANS_Y] -= matrixValues[Matrix.MTRANS_Y] * minScale;
            }

            if (changed) {
                matrix.setValues(matrixValues);
                updateScale();
                updateStrokeWidth();
                changed = false;
            }
        }

        matrix.getValues(matrixValues);

        if (image != null) {
            // Keep at least 100px of the image on screen after panning

            float tx = (minX * matrixValues[Matrix.MSCALE_X]) + 100;
            float ty = (minY * matrixValues[Matrix.MSCALE_Y]) + 100;

            // With image width 1000 and scale 0.5, tx is -1000 * 0.5 + 100 = -400. The right edge
            // of the 500-pixel-wide image therefore stays at least 100 pixels from the view's left
            // side.
            if (matrixValues[Matrix.MTRANS_X] < tx) {
                matrixValues[Matrix.MTRANS_X] = tx;
                changed = true;
            }
            if (matrixValues[Matrix.MTRANS_Y] < ty) {
                matrixValues[Matrix.MTRANS_Y] = ty;
                changed = true;
            }

            // These upper bounds keep the image's top-left corner at least 100 pixels inside the
            // right and bottom edges.
            float bx = viewWidth - 100;
            float by = viewHeight - 100;

            if (matrixValues[Matrix.MTRANS_X] > bx) {
                matrixValues[Matrix.MTRANS_X] = bx;
                changed = true;
            }
            if (matrixValues[Matrix.MTRANS_Y] > by) {
                matrixValues[Matrix.MTRANS_Y] = by;
                changed = true;
            }

            if (changed) {
                matrix.setValues(matrixValues);
                updateScale();
            }
        }
    }

    /**
     * Saves the matrix so that a drag or pinch starts from it. In the erase modes, it starts the
     * stroke path at the image-space cursor.
     */
    private void onTouchDown(MotionEvent event) {
        touchDownTime = SystemClock.uptimeMillis();
        updateCursor(event.getX(), event.getY());
        savedMatrix.set(matrix);

        switch (mode) {
            case ZOOM:
                // Drag deltas are measured from this screen point.
                touchTracker.startPoint.set(event.getX(), event.getY());
                break;
            case MANUAL_ERASE:
            case REPAIR:
                strokePath.moveTo(curX, curY);
                break;
            case MAGIC_ERASE:
                break;
        }
    }

    private void onTouchMove(MotionEvent event) {
        switch (mode) {
            case ZOOM:
                switch (gesture) {
                    case DRAG:
                        // Restores the base matrix and translates it by the total finger movement
                        // since touch down, using only pointer 0.
                        matrix.set(savedMatrix);
                        float tx = event.getX(0) - touchTracker.startPoint.x;
                        float ty = event.getY(0) - touchTracker.startPoint.y;
                        matrix.postTranslate(tx, ty);

                        updateScale();
                        break;
                    case PINCH:
                        float newDist = touchTracker.spacing(event);

                        // Ignores a spacing of 10 pixels or less, which includes the 0 that
                        // spacing returns when a second pointer is missing.
                        if (newDist > 10f) {
                            matrix.set(savedMatrix);
                            // The zoom is the ratio of the current finger spacing to the initial
                            // one: 150 / 100 gives 1.5, applied around the previous midpoint.
                            float scaleFactor = (newDist / touchTracker.startSpacing);
                            matrix.postScale(scaleFactor, scaleFactor, touchTracker.midPoint.x, touchTracker.midPoint.y);
                            // The midpoint is refreshed after scaling, and the translation then
                            // follows its drift from the pinch's starting midpoint, so the image
                            // moves with both fingers.
                            touchTracker.midpoint(touchTracker.midPoint, event);
                            float dx = touchTracker.midPoint.x - touchTracker.startPoint.x;
                            float dy = touchTracker.midPoint.y - touchTracker.startPoint.y;
                            matrix.postTranslate(dx, dy);

                            updateScale();
                            updateStrokeWidth();
                        }
                        break;
                }
                break;
            case MANUAL_ERASE:
            case REPAIR:
                updateCursor(event.getX(), event.getY());
                if (isMoved(event)) {
                    // Curves through the previous point to the midpoint of the previous and
                    // current points, giving a smooth path without a corner at each sample.
                    strokePath.quadTo(prevX, prevY, (curX + prevX) / 2, (curY + prevY) / 2);
                }
                break;
            case MAGIC_ERASE:
                updateCursor(event.getX(), event.getY());

                if (image == null) return;

                // Cursor coordinates are image pixels, so they are checked against the mask, which
                // has the image's size.
                int x = (int) curX;
                int y = (int) curY;

                if (x >= 0 && y >= 0 && x < maskBitmap.getWidth() && y < maskBitmap.getHeight()) {
                    floodBitmap.eraseColor(Color.TRANSPARENT);
                    // The native fill writes green into the cleared floodBitmap, starting at the
                    // cursor pixel and given the threshold and the cursor radius in image pixels.
                    // The result is layered into magicBitmap, so the fills of one touch
                    // accumulate.
                    floodFill(image, floodBitmap, x, y, Color.GREEN, magicThreshold, (int) cursorRadiusPx(0));
                    magicCanvas.drawBitmap(floodBitmap, 0, 0, bitmapPaint);
                }
                break;
        }
    }

    /**
     * Handles a second finger. The drag start point is reset to the newest pointer and, when the
     * fingers are far enough apart, to their midpoint for the pinch.
     */
    private void onPointerDown(MotionEvent event) {
        touchTracker.startPoint.set(event.getX(event.getPointerCount() - 1), event.getY(event.getPointerCount() - 1));
        touchTracker.startSpacing = touchTracker.spacing(event);
        if (touchTracker.startSpacing > 10f) {
            savedMatrix.set(matrix);
            touchTracker.midpoint(touchTracker.midPoint, event);
            touchTracker.startPoint.set(touchTracker.midPoint.x, touchTracker.midPoint.y);

            if (mode == EraserMode.ZOOM) {
                gesture = GestureMode.PINCH;
            } else {
                // Any drawing mode is suspended: the mode is remembered, and onTouchUp restores it
                // after the last finger lifts.
                modeChanged = true;
                pendingMode = mode;

                // A first finger held past longPressMillis keeps its stroke as an undo item. A
                // quicker second finger is taken as the start of a pinch, and the partial stroke
                // is dropped.
                if (SystemClock.uptimeMillis() - touchDownTime > longPressMillis) {
                    switch (mode) {
                        case MANUAL_ERASE:
                            commitManual();
                            break;
                        case MAGIC_ERASE:
                            commitMagic();
                            break;
                        case REPAIR:
                            commitRepair();
                            break;
                    }
                } else {
                    switch (mode) {
                        case MAGIC_ERASE:
                            magicBitmap.eraseColor(Color.TRANSPARENT);
                            break;
                        case MANUAL_ERASE:
                        case REPAIR:
                            strokePath = new Path();
                            break;
                    }

                    // Needed because onDraw has already painted the partial stroke into the mask;
                    // rebuilding from the undo stack removes it.
                    redrawMask();
                }

                // Passing hideCursor as false leaves the current paints, such as the repair
                // colours, unchanged.
                setMode(EraserMode.ZOOM, false); // Zoom while the second finger is down
                gesture = GestureMode.PINCH;
            }
        }
    }

    /**
     * Called both when the last finger lifts and when another pointer lifts. In the drawing modes,
     * any lift commits the stroke.
     */
    private void onTouchUp(MotionEvent event) {
        updateCursor(event.getX(), event.getY());

        switch (mode) {
            case ZOOM:
                if (event.getPointerCount() == 1) { // last pointer lifted
                    if (modeChanged) {
                        // Restores the suspended drawing mode with an empty path, so the next
                        // stroke does not join points from before the pinch.
                        setMode(pendingMode, false);
                        modeChanged = false;
                        strokePath = new Path();
                    }

                    clampMatrix();
                } else if (event.getPointerCount() == 2) {
                    // During ACTION_POINTER_UP the count still includes the lifting pointer, so a
                    // count of 2 means one finger remains.
                    savedMatrix.set(matrix);
                    // Continue dragging with the pointer that stays down
                    int pi = event.getActionIndex() == 0 ? 1 : 0;
                    touchTracker.startPoint.set(event.getX(pi), event.getY(pi));
                    gesture = GestureMode.DRAG;
                }
                break;
            case MAGIC_ERASE:
                commitMagic();
                break;
            case MANUAL_ERASE:
                commitManual();
                break;
            case REPAIR:
                commitRepair();
                break;
        }
    }

    /**
     * Hands the current magicBitmap to a new undo item and allocates a fresh one, so later fills
     * do not change the committed item. Needs a non-null image.
     */
    private void commitMagic() {
        pushUndo(new DrawItem(magicBitmap, magicPaint));

        magicBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        magicCanvas = new Canvas(magicBitmap);

        // A new commit ends the redo history, and the listener is told the redo count is 0.
        if (!redoStack.isEmpty()) {
            DrawItem.recycleAll(redoStack);
        }
        if (listener != null) listener.onStackChanged(undoStack.size(), 0);
    }

    /**
     * Ends the path at the lift point and stores it with the current paint. A new path is then
     * started so the committed item is not extended.
     */
    private void commitManual() {
        strokePath.lineTo(curX, curY);
        pushUndo(new DrawItem(strokePath, strokePaint));

        strokePath = new Path();
        resetStrokePaint();
        if (!redoStack.isEmpty()) {
            DrawItem.recycleAll(redoStack);
        }

        if (listener != null) listener.onStackChanged(undoStack.size(), 0);
    }

    /**
     * Same steps as commitManual. In REPAIR, the paint stored with the item carries the DST_OUT
     * mode that setMode set, so the stroke clears mask pixels.
     */
    private void commitRepair() {
        strokePath.lineTo(curX, curY);
        pushUndo(new DrawItem(strokePath, strokePaint));

        strokePath = new Path();
        resetStrokePaint();
        if (!redoStack.isEmpty()) {
            DrawItem.recycleAll(redoStack);
        }

        if (listener != null) listener.onStackChanged(undoStack.size(), 0);
    }

    /**
     * Replaces strokePaint with a copy, so later width or xfermode changes go to a new object
     * rather than to the one just given to the DrawItem.
     */
    private void resetStrokePaint() {
        strokePaint = new Paint(strokePaint);
    }

    /**
     * Checks isRecycled and nulls each field, so a repeated call does not recycle a bitmap twice.
     */
    private void releaseBitmaps() {
        if (maskBitmap != null) {
            if (!maskBitmap.isRecycled()) maskBitmap.recycle();
            maskBitmap = null;
        }

        if (magicBitmap != null) {
            if (!magicBitmap.isRecycled()) magicBitmap.recycle();
            magicBitmap = null;
        }

        if (floodBitmap != null) {
            if (!floodBitmap.isRecycled()) floodBitmap.recycle();
            floodBitmap = null;
        }

        DrawItem.recycleAll(undoStack);
        DrawItem.recycleAll(redoStack);
    }

    /**
     * Clears the mask and replays every committed item, oldest first. Needs setImageBitmap to have
     * created maskBitmap and maskCanvas.
     */
    private void redrawMask() {
        maskBitmap.eraseColor(Color.TRANSPARENT);

        for (DrawItem d : undoStack) {
            d.draw(maskCanvas);
        }
    }

    /**
     * Runs the save in the background. The listener gets onSaveStart before it and onSaved after
     * it.
     */
    public void saveImage(Bitmap image) {
        new SaveImageTask(this).execute(image);
    }

    /**
     * Does nothing when the mode is unchanged, so the listener hears only real changes. Switching
     * to ZOOM with hideCursor false keeps the current paints, and every other switch resets them
     * to the erase or repair look.
     */
    public void setMode(EraserMode mode, boolean hideCursor) {
        if (this.mode == mode) return;
        this.mode = mode;

        switch (mode) {
            case MAGIC_ERASE:
            case MANUAL_ERASE:
            case ZOOM:
                if (!hideCursor && mode == EraserMode.ZOOM) break;

                // Erase look: strokes add opaque green to the mask, and the mask cuts the image at
                // full strength.
                cursorPaint.setColor(getResources().getColor(R.color.colorEraserCursor));
                cursorFillPaint.setColor(getResources().getColor(R.color.colorEraserCursor));
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                maskPaint.setAlpha(255);
                updateStrokeWidth();
                break;
            case REPAIR:
                cursorPaint.setColor(getResources().getColor(R.color.colorEraserRepairCursor));
                cursorFillPaint.setColor(getResources().getColor(R.color.colorEraserRepairCursor));
                // Repair look: strokes clear mask pixels, and the mask is drawn over the image
                // with SCREEN at alpha 130 instead of cutting it.
                strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
                maskPaint.setAlpha(130);
                updateStrokeWidth();
                break;
        }

        if (listener != null) listener.onModeChanged(mode);
        invalidate();
    }

    /**
     * Moves the newest item to the redo stack, and pushRedo rebuilds the mask without it.
     */
    public void undo() {
        if (undoStack.isEmpty()) return;

        DrawItem item = undoStack.pollLast();
        pushRedo(item);

        invalidate();

        if (listener != null) listener.onStackChanged(undoStack.size(), redoStack.size());
    }

    /**
     * Fits the whole image, centred, inside the view with a 60-pixel margin, then derives the zoom
     * and pan limits from that fit.
     */
    public void fitImage() {
        if (image == null) return;

        RectF src = new RectF(0, 0, image.getWidth(), image.getHeight());
        RectF dst = new RectF(60, 60, getWidth() - 60, getHeight() - 60);

        // Example: a 1000x2000 image in a 1080x1920 view maps into 960x1800, so the scale is
        // min(0.96, 0.9) = 0.9.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        float s = updateScale();

        // With scale 0.9, minScale is about 0.47 and maxScale is 3.6.
        minScale = s / 1.9f;
        maxScale = s * 4;
        minX = -image.getWidth();
        minY = -image.getHeight();

        // Saved for the right and bottom pan limits in clampMatrix.
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    public int getActiveCursorRadius() {
        // Truncates to int, so a radius of 40.7 counts as 40.
        return (int) (mode == EraserMode.MAGIC_ERASE ? magicRadius : manualRadius);
    }

    public float cursorRadiusPx(float radiusOffset) {
        // Cursor radius in image units. A radius of 40 at scale 2 gives (40 + 0) * 1.6 / 2 = 32
        // image pixels, which is 64 screen pixels; the offset widens or narrows the outer ring.
        return (getActiveCursorRadius() + radiusOffset) * 1.6f * (1f / scale);
    }

    public float scaledPx(float px) {
        // Converts a screen size to image units after adding 10, so scaledPx(0) is a 10-pixel dot
        // on screen at any zoom.
        return (px + 10) * (1f / scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Translates, then scales, so drawing in image pixel coordinates lands where matrix places
        // it. The cursor is drawn last, so the mask never covers it.
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);

        drawImage(canvas);
        drawMask(canvas);
        drawOverlay(canvas);

        canvas.restore();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The bitmaps and the undo and redo items are released with the screen, after its last
        // draw or touch.
        releaseBitmaps();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Passes a point cursorOffset below the view's position plus half its size. updateCursor
        // shifts the cursor back up by that amount, and fitImage then fits the image to the new
        // size.
        updateCursor(getX() + w / 2f, getY() + h / 2f + cursorOffset);
        fitImage();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without an image leaves the gesture unconsumed.
        if (image == null) return false;

        // Masking strips the pointer index, so multi-touch actions match their constants.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onPointerDown(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onTouchUp(event);
                break;
            case MotionEvent.ACTION_UP:
                onTouchUp(event);
                break;
        }

        invalidate();
        return true;
    }

    /**
     * Keeps the cursor where it is and moves the finger marker to offset screen pixels below it.
     */
    public void setCursorOffset(float offset) {
        this.cursorOffset = offset;

        touchY = curY + offset * (1f / scale);
        invalidate();
    }

    /**
     * Sets the radius of the active tool only. In ZOOM nothing changes except a redraw.
     */
    public void setCursorRadius(float radius) {
        switch (mode) {
            case MANUAL_ERASE:
            case REPAIR:
                manualRadius = radius;
                updateStrokeWidth();
                break;
            case MAGIC_ERASE:
                magicRadius = radius;
                updateStrokeWidth();
                break;
        }

        invalidate();
    }

    /**
     * Allocates mask, magic and flood bitmaps of the image's size. All must share that size
     * because floodFill and drawMask use the same pixel coordinates.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.image = bitmap;

        maskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        maskCanvas = new Canvas(maskBitmap);

        magicBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        magicCanvas = new Canvas(magicBitmap);
        floodBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

        fitImage();
        invalidate();
    }

    public void setMagicThreshold(int magicThreshold) {
        this.magicThreshold = magicThreshold;
    }

    public void setOnEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void redo() {
        if (redoStack.isEmpty()) return;

        DrawItem item = redoStack.pollLast();
        pushUndo(item);

        invalidate();

        if (listener != null) listener.onStackChanged(undoStack.size(), redoStack.size());
    }

    /**
     * Implemented in native-lib.
     */
    private native void floodFill(Bitmap source, Bitmap out, int x, int y, int color, int threshold, int radius);

    enum EraserMode {
        MAGIC_ERASE,
        MANUAL_ERASE,
        REPAIR,
        ZOOM,
    }

    enum GestureMode {
        DRAG,
        PINCH,
    }

    /**
     * Per-gesture touch state in screen coordinates.
     */
    private static class TouchTracker {
        private PointF startPoint = new PointF();
        private PointF midPoint = new PointF();
        private float startSpacing = 1f;

        private float offsetX = 0f;
        private float offsetY = 0f;

        private float[] savedValues = null;

        /**
         * Averages pointers 0 and 1, writes the result into the given point and returns it.
         */
        private PointF midpoint(PointF mid, MotionEvent event) {
            float x = event.getX(0) + event.getX(1);
            float y = event.getY(0) + event.getY(1);

            mid.set(x / 2, y / 2);
            return mid;
        }

        /**
         * Distance between pointers 0 and 1. Returns 0 if the event has no second pointer, which
         * callers filter out with their 10-pixel check.
         */
        private float spacing(MotionEvent event) {
            try {
                float x = event.getX(0) - event.getX(1);
                float y = event.getY(0) - event.getY(1);
                return (float) Math.sqrt(x * x + y * y);
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Holds the view through a WeakReference, so the running task does not keep it alive.
     */
    private static class SaveImageTask extends AsyncTask<Bitmap, Void, File> {
        private WeakReference<EraserView> viewRef;
        private ProgressDialog progressDialog;

        SaveImageTask(EraserView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        protected File doInBackground(Bitmap... bitmap) {
            // The file name joins the photo_cut_name string, a yyyyMMddHHmmss timestamp and .png,
            // inside the cut directory, which is created if missing.
            Context context = viewRef.get().context;
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());
            String dirPath = StickerHelper.getCutDirectoryPath(context);

            File dir = new File(dirPath);
            if (!dir.exists()) dir.mkdirs();

            File outFile = new File(dirPath, context.getString(R.string.photo_cut_name) + timeStamp + ".png");

            try {
                OutputStream out = new FileOutputStream(outFile);
                // The bitmap is scaled with AppUtils.scaleBitmap before encoding. For PNG the
                // quality value 50 has no effect, as the format is lossless.
                Bitmap scaledBitmap = AppUtils.scaleBitmap(bitmap[0], 482);

                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
                out.flush();
                out.close();

                // On failure null is returned and passed to onSaved. The view's own bitmaps stay
                // until it leaves its window, since the UI thread still draws them.
                scaledBitmap.recycle();
                return outFile;
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.logException("failed while saving erased background photo", e);
                return null;
            }
        }

        /**
         * Runs on the UI thread. Closes the dialog opened in onPreExecute and passes the file, or
         * null on failure, to the listener.
         */
        @Override
        protected void onPostExecute(File file) {
            super.onPostExecute(file);

            progressDialog.dismiss();

            if (viewRef.get().listener != null) viewRef.get().listener.onSaved(file);
        }

        /**
         * Runs on the UI thread before the background work. The user cannot dismiss the dialog.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (viewRef.get().listener != null) viewRef.get().listener.onSaveStart();

            progressDialog = new ProgressDialog(viewRef.get().context, R.style.ProgressBar);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(viewRef.get().context.getString(R.string.progress_saving_image));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * onStackChanged gets the undo and redo sizes after every commit, undo and redo.
     */
    public interface EventListener {
        void onSaveStart();

        void onModeChanged(EraserMode mode);

        void onStackChanged(int undoStackCount, int redoStackCount);

        void onSaved(File file);
    }
}
