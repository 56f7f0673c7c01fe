/*
 * Shows a picture scaled to fit the view and lets the user trace a closed outline over it with a
 * finger, with a circular magnifier showing the area under the finger, then previews and saves the
 * traced region. In mode 0, touches are mapped back through touchMatrix into path coordinates and
 * stored in the static points list. A snapshot goes onto pointHistory at each recorded
 * finger-down, so undo can restore it. In mode 1, drags and pinches change imageMatrix for the
 * picture and touchMatrix for the path together. onSizeChanged must run before any drawing or
 * touching, because its first call runs initCutTools, which builds the paints, lists, matrices and
 * magnifier data that the other methods use. Closing the loop, or calling finishCut, asks for
 * confirmation and then opens a preview dialog, and SaveCutTask writes the masked result as a PNG
 * and hands the file to CutFaceActivity.
 */
package com.misaza.wemoji.customview;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.misaza.wemoji.R;
import com.misaza.wemoji.activity.CutFaceActivity;

import app.shared.core.model.PathPoint;
import app.stickers.AppUtils;
import app.stickers.StickerHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Registers itself as its own touch listener in initCutTools, so onTouch receives events only
 * after the first size change with a non-null bitmap.
 */
public class FaceCutView extends View implements View.OnTouchListener {

    /**
     * Working copy of the input, replaced in initCutTools by a version fitted to the view; onDraw
     * draws it, and the magnifier source is built from it.
     */
    private Bitmap scaledBitmap;
    /**
     * The bitmap exactly as passed in, unscaled; showSaveDialog gives it to the preview.
     */
    private Bitmap originalBitmap;

    /**
     * Set in onSizeChanged; used to size the magnifier bitmap, to place the magnifier and to size
     * the save dialog window.
     */
    public int viewWidth;
    public int viewHeight;

    /**
     * Size of scaledBitmap after fitting; the mode-0 hit test multiplies it by the current image
     * scale.
     */
    public int bitmapWidth;
    public int bitmapHeight;

    /**
     * Dashed stroke used to draw the traced path over the picture.
     */
    private Paint mPaint;

    public Uri imageUri;
    /**
     * Assigned in initCutTools; refreshSettings and SaveCutTask read it, so both depend on that
     * method having run.
     */
    private SharedPreferences preferences;

    /**
     * Set in showSaveDialog to the smaller of the width and height ratios of scaledBitmap to
     * originalBitmap.
     */
    public static float previewScale;

    private int dotColor;

    /**
     * One sixth of the larger view side, set in onSizeChanged.
     */
    private int magnifierRadius;
    /**
     * Holds the path redrawn at bitmap scale for the magnifier overlay; it is recreated on size
     * change, resetCut, undo, and when magnifierDirty is set.
     */
    private Bitmap magnifierBitmap;
    private Canvas magnifierCanvas;

    /**
     * Centre of the magnifier circle, placed in the top-left or bottom-left corner by onTouch.
     */
    private float magnifierX = 0f;
    private float magnifierY = 0f;

    /**
     * fitScale is written by scaleBitmapToFit; offsetX, offsetY and zoomScale are written by
     * onSizeChanged. All of them are static, so instances share them.
     */
    public static float fitScale;
    public static float offsetX;
    public static float offsetY;
    public static float zoomScale;
    /**
     * Size of the bitmap before the last scaleBitmapToFit call.
     */
    public static int sourceWidth;
    public static int sourceHeight;

    /**
     * Traced path in path coordinates, meaning view coordinates before any pan or zoom. It is
     * static so that getPathPositionInt can read it.
     */
    public static List<PathPoint> points;
    /**
     * Last point created by addMappedPoint.
     */
    PathPoint mappedPoint;

    /**
     * Width of the black border added around the magnifier source bitmap.
     */
    private float magnifierPadding;

    /**
     * magnifierBitmapMatrix places the path overlay inside the magnifier; magnifierShaderMatrix
     * places the image.
     */
    private Matrix magnifierBitmapMatrix;
    private Matrix magnifierShaderMatrix;
    /**
     * Shader over the padded copy of scaledBitmap; magnifierPathPaint starts with it, but onDraw
     * swaps in a shader over magnifierBitmap.
     */
    private BitmapShader mShader;
    private Paint magnifierImagePaint;
    private Paint magnifierPathPaint;

    /**
     * Dashed paint for the path drawn inside the magnifier bitmap.
     */
    private Paint mBorderPaint;

    /**
     * False from finishCut until undo, resetCut or the dialog's "No". While it is false, touches
     * add no points and the magnifier is not drawn.
     */
    private boolean cutEnabled = true;
    /**
     * Stack of earlier copies of points. A copy is pushed on each recorded finger-down and in
     * finishCut, and undo pops the top one.
     */
    public static List<List<PathPoint>> pointHistory;
    /**
     * Set by the advanced-edit button, which showSaveDialog hides.
     */
    private boolean openAdvancedEdit = false;

    /**
     * First touch of the path in raw view coordinates, not mapped like the entries of points;
     * isClosingLoop compares later raw touches against it.
     */
    private PathPoint pathStartPoint = null;
    private boolean hasPathStart = false;
    /**
     * True while a finger is down or moving on the picture in mode 0; onDraw shows the magnifier
     * only then.
     */
    private boolean touchDrawing = false;

    /**
     * Ensures initCutTools runs only on the first size change; without it the bitmap would be
     * fitted again and the path lists replaced.
     */
    private boolean initialized = false;

    // last point of the drawn path
    PathPoint lastPathPoint = null;

    // touch point shown in the magnifying glass
    PathPoint magnifyPoint = null;

    // initial feather level of the preview
    private int featherLevel = 10;
    /**
     * 0 traces the path, 1 pans and zooms; onTouch handles each mode in its own block.
     */
    public int mode = 0;

    /**
     * 0 means no gesture, 1 a one-finger drag, and 2 a pinch of more than 10 px spacing.
     */
    private int touchMode = 0;

    /**
     * baseMatrix draws scaledBitmap, and pointMatrix transforms the path; onTouch copies them from
     * imageMatrix and touchMatrix after each mode-1 event.
     */
    private Matrix baseMatrix;
    private Matrix magnifierScaleMatrix;
    private Matrix pointMatrix;

    /**
     * imageMatrix starts equal to baseMatrix, which holds the fit scale plus the centring offset,
     * while touchMatrix starts as identity. Both then receive the same post-scales and
     * post-translates.
     */
    private Matrix imageMatrix = new Matrix();
    /**
     * State at the start of a gesture. Each move restarts from these and applies the total change,
     * so changes do not pile up between events.
     */
    private Matrix savedImageMatrix = new Matrix();
    private Matrix touchMatrix = new Matrix();
    private Matrix savedTouchMatrix = new Matrix();

    /**
     * Anchor of a drag, or the starting midpoint of a pinch.
     */
    private PointF startTouch = new PointF();
    private PointF midPoint = new PointF();

    // Distance and angle at the start of a two-finger gesture
    private float startSpacing = 1f;
    private float startAngle = 0f;
    private float rotationAngle = 0f;
    /**
     * matrixValues holds the entries of touchMatrix and imageMatrixValues those of imageMatrix.
     * They are refreshed after each mode-1 event and read by addMappedPoint, the hit test and
     * onDraw.
     */
    private float[] matrixValues = new float[9];
    private float[] imageMatrixValues = new float[9];

    /**
     * Pointer positions when the second finger lands, stored in the order x0, x1, y0, y1; it is
     * cleared on lift.
     */
    private float[] touchCoords = null;
    /**
     * Uptime of the last recorded finger-down. A second finger within doubleTapTimeout (1000 ms)
     * of it switches the view to pan and zoom.
     */
    private long touchDownTime = 0;
    /**
     * Set when a quick second finger switches to mode 1; cleared by a lift event with one pointer.
     */
    private boolean twoFingerZoom;
    private int doubleTapTimeout = 1000;

    /**
     * Created anew by each showSaveDialog call; SaveCutTask saves its maskedBitmap.
     */
    MaskedImageView facePreview;
    private boolean showGlass;
    /**
     * Parsed from a string preference with default "50" and passed as the quality argument to
     * compress; a non-numeric value makes parseInt throw.
     */
    private int imageQuality;

    Context context;


    /**
     * Keeps the uri and bitmap and leaves all sizing to onSizeChanged. The context must be an
     * Activity, since errors cast it in order to finish it.
     */
    public FaceCutView(Context context, Bitmap bitmap, Uri imageUri) {
        super(context);
        this.context = context;
        setFocusable(true);
        setFocusableInTouchMode(true);

        //set image uri
        this.imageUri = imageUri;

        // originalBitmap keeps the caller's bitmap for the preview, while scaledBitmap becomes a
        // mutable working copy. If the copy runs out of memory, scaledBitmap stays null and
        // onSizeChanged returns early.
        try {
            //copy the bitmap
            scaledBitmap = bitmap.copy(bitmap.getConfig(), true);
            originalBitmap = bitmap;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            CrashReporter.logException("error on first load image", e);
            Toast.makeText(context, context.getString(R.string.error_load_image), Toast.LENGTH_SHORT).show();
            ((Activity) context).finish();
        }

        mode = 0;
    }

    /**
     * Inverts touchMatrix using only its scale and translate entries, which is enough because
     * gestures only post-scale and post-translate it. For example, with scale 2 and translate 100,
     * a touch at x 300 maps to (300 - 100) / 2 = 100. A zero scale adds nothing. It refreshes
     * matrixValues as a side effect.
     */
    private void addMappedPoint(List<PathPoint> targetList, PathPoint touchPoint) {
        touchMatrix.getValues(matrixValues);
        if (matrixValues[Matrix.MSCALE_X] == 0 || matrixValues[Matrix.MSCALE_Y] == 0) {
            return;
        }
        // Map the touch point back through the touch matrix
        mappedPoint = new PathPoint();
        mappedPoint.x = (touchPoint.x - matrixValues[Matrix.MTRANS_X]) / matrixValues[Matrix.MSCALE_X];
        mappedPoint.y = (touchPoint.y - matrixValues[Matrix.MTRANS_Y]) / matrixValues[Matrix.MSCALE_Y];
        targetList.add(mappedPoint);
    }

    /**
     * New list holding the same PathPoint objects, so later adds or clears on points leave the
     * snapshot unchanged.
     */
    private List<PathPoint> copyPoints(List<PathPoint> source) {
        List<PathPoint> newList = new ArrayList<>(source.size());
        for (PathPoint p : source) {
            newList.add(p);
        }
        return newList;
    }

    /**
     * True when the first point lies strictly inside a box 15 px either side of the given point,
     * truncated to int, and the static points list holds at least ten entries. For example, for
     * (100, 200) the box runs from 85 to 115 and from 185 to 215 exclusive, so a start at (110,
     * 190) counts.
     */
    private boolean isClosingLoop(PathPoint firstPoint, PathPoint point) {
        float closeDistance = 15; // loop closing distance threshold

        int y_min = (int) (point.y - closeDistance);
        int y_max = (int) (point.y + closeDistance);

        int x_min = (int) (point.x - closeDistance);
        int x_max = (int) (point.x + closeDistance);

        if ((x_min < firstPoint.x) && (firstPoint.x < x_max) && (y_min < firstPoint.y) && (firstPoint.y < y_max)) {
            return points.size() >= 10;
        }

        return false;
    }

    /**
     * Bounding box of points in path coordinates, returned as {minX, minY, maxX, maxY, width,
     * height}, each value rounded. For example, points (10, 20) and (50, 80) give {10, 20, 50, 80,
     * 40, 60}. points must already have been created by initCutTools.
     */
    public static int[] getPathPositionInt() {
        float minX = Float.MAX_VALUE;
        float maxX = Float.MIN_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = Float.MIN_VALUE;

        for (int i = 0; i < points.size(); i++) {
            PathPoint pathPoint = points.get(i);
            if (pathPoint.x > maxX) {
                maxX = pathPoint.x;
            }
            if (pathPoint.x < minX) {
                minX = pathPoint.x;
            }
            if (pathPoint.y > maxY) {
                maxY = pathPoint.y;
            }
            if (pathPoint.y < minY) {
                minY = pathPoint.y;
            }
        }
        // Width and height come from the float difference before rounding, so they can differ by
        // one from maxX - minX computed on the rounded values.
        float width = maxX - minX;
        float height = maxY - minY;
        return new int[]{Math.round(minX), Math.round(minY), Math.round(maxX), Math.round(maxY), Math.round(width), Math.round(height)};
    }

    /**
     * Overwrites the static sourceWidth, sourceHeight and fitScale on every call. fitScale is the
     * smaller of toWidth/width and toHeight/height, applied to both axes. A 1000x500 bitmap with
     * toWidth 800 and toHeight 600 gives 0.8 and an 800x400 result.
     */
    public static Bitmap scaleBitmapToFit(Bitmap bm, int toWidth, int toHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        sourceWidth = width;
        sourceHeight = height;

        float scaleWidth = ((float) toWidth) / width;
        float scaleHeight = ((float) toHeight) / height;

        Matrix matrix = new Matrix();
        // resize the bit map
        if (scaleWidth < scaleHeight) {
            fitScale = scaleWidth;

        } else {
            fitScale = scaleHeight;

        }
        matrix.postScale(fitScale, fitScale);
        // recreate the new Bitmap
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    /**
     * Runs once, from the first onSizeChanged. The order matters: preferences are loaded first,
     * then the bitmap is fitted to the view, and the magnifier source is built from the fitted
     * bitmap.
     */
    private void initCutTools(int parentWidth, int parentHeight) {

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        imageQuality = Integer.parseInt(preferences.getString("image_quality", "50"));
        showGlass = preferences.getBoolean("show_glass_cut", true);

        // After this, the bitmap already fits the view, so the zoomScale that onSizeChanged
        // computes next comes out at or near 1.
        scaledBitmap = scaleBitmapToFit(scaledBitmap, parentWidth, parentHeight);
        initialized = true;
        dotColor = preferences.getInt("color_cut_dot", Color.WHITE);

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.STROKE);
        // The dash pattern is 10 px drawn and 20 px skipped.
        mPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));

        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(8.0f);
        mPaint.setColor(dotColor);

        setOnTouchListener(this);
        points = new ArrayList<>();
        pointHistory = new ArrayList<>();
        magnifierShaderMatrix = new Matrix();
        magnifierBitmapMatrix = new Matrix();

        magnifierPadding = 1f;

        Bitmap tempMagnifyingBitmap = null;
        try {
            // The magnifier source is scaledBitmap plus a 1 px border on each side. If it cannot
            // be created, the error is logged and the activity is finished.
            tempMagnifyingBitmap = Bitmap.createBitmap(scaledBitmap.getWidth() + Math.round(magnifierPadding * 2), scaledBitmap.getHeight() + Math.round(magnifierPadding * 2), scaledBitmap.getConfig());

        } catch (Exception e) {
            e.printStackTrace();
            CrashReporter.logException("error create tempMagnifyingBitmap", e);
            ((Activity) context).finish();
        }

        Canvas tempMagnifyingCanvas = new Canvas(tempMagnifyingBitmap);
        Paint tempPaint = new Paint();

        Matrix tempMatrix = new Matrix();
        tempMatrix.postTranslate(magnifierPadding, magnifierPadding);
        // Filling with black first gives the padding a black colour, and the CLAMP mode then
        // extends that edge colour past the image inside the magnifier.
        tempMagnifyingCanvas.drawColor(Color.BLACK);
        tempMagnifyingCanvas.drawBitmap(scaledBitmap, tempMatrix, tempPaint);

        mShader = new BitmapShader(tempMagnifyingBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        magnifierImagePaint = new Paint();
        magnifierImagePaint.setShader(mShader);
        magnifierPathPaint = new Paint();
        magnifierPathPaint.setShader(mShader);
        mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.STROKE);

        mBorderPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));

        mBorderPaint.setStrokeJoin(Paint.Join.ROUND);
        mBorderPaint.setStrokeCap(Paint.Cap.ROUND);
        mBorderPaint.setAntiAlias(true);
        mBorderPaint.setStrokeWidth(8.0f);
        mBorderPaint.setColor(dotColor);

        // These matrices must exist before onSizeChanged continues, because it resets and fills
        // baseMatrix right after this call.
        baseMatrix = new Matrix();
        magnifierScaleMatrix = new Matrix();
        pointMatrix = new Matrix();

        hasPathStart = false;

    }

    /**
     * Midpoint of the first two pointers; the caller must ensure at least two pointers are down.
     */
    private void computeMidpoint(PointF point, MotionEvent event) {
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    /**
     * Frees the magnifier bitmap, which is not drawn while cutEnabled is false, and then builds a
     * full-view dialog. The dialog has a feathered preview of the cut, a SeekBar for the feather
     * level, and buttons to cancel or save.
     */
    private void showSaveDialog() {
        magnifierBitmap.recycle();

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.requestWindowFeature(Window.FEATURE_PROGRESS);
        dialog.setContentView(R.layout.dialog_final_cut);
        dialog.setCancelable(true);

        // For example, 800x400 fitted from 1000x500 gives min(0.8, 0.8) = 0.8.
        previewScale = Math.min(((float) scaledBitmap.getWidth()) / originalBitmap.getWidth(), ((float) scaledBitmap.getHeight()) / originalBitmap.getHeight());
        LinearLayout layoutPreview = dialog.findViewById(R.id.containerFacePreview);
        facePreview = new MaskedImageView(context, originalBitmap, featherLevel);
        layoutPreview.addView(facePreview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        SeekBar sbFeatherLevel = dialog.findViewById(R.id.sbFeatherLevel);
        sbFeatherLevel.setProgress(featherLevel);

        // The new blur radius is applied only when a drag ends on a value different from the one
        // it started at, so the preview is recomputed at most once per drag.
        sbFeatherLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                this.progress = seekBar.getProgress();
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                if (seekBar.getProgress() != this.progress) {
                    facePreview.setBlurRadius(seekBar.getProgress());
                }
            }
        });

        Button cancelButton = dialog.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        Button saveButton = dialog.findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                // An empty parameter array is passed because doInBackground reads the preview
                // directly.
                new SaveCutTask().execute(new Bitmap[][]{});
            }
        });

        Button advanceEditButton = dialog.findViewById(R.id.buttonAdvanceEdit);
        advanceEditButton.setVisibility(View.GONE);
        advanceEditButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
                openAdvancedEdit = true;
            }
        });

        dialog.show();
        // The window size is set after show so that the dialog fills the same area as this view.
        dialog.getWindow().setLayout(viewWidth, viewHeight);
    }

    /**
     * Angle in degrees of the vector from pointer 1 to pointer 0, between -180 and 180. For
     * example, pointer 0 at (10, 0) and pointer 1 at (0, 0) give 0.
     */
    private float angleBetween(MotionEvent event) {
        double delta_x = event.getX(0) - event.getX(1);
        double delta_y = event.getY(0) - event.getY(1);
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

    /**
     * Shown after finishCut has disabled cutting. Dismissing it with back runs neither branch, so
     * cutEnabled stays false until undo or resetCut.
     */
    private void showConfirmDialog() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // "No" resumes drawing on the same path; the positive button opens the save dialog.
                    case DialogInterface.BUTTON_NEGATIVE:
                        cutEnabled = true;
                        dialog.cancel();
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        dialog.dismiss();
                        showSaveDialog();
                        return;
                    default:
                }
            }
        };

        new AlertDialog.Builder(context).setMessage(getResources().getString(R.string.confirm_cut_image))
                .setPositiveButton(getResources().getString(R.string.dialog_crop), listener).setNegativeButton(getResources().getString(R.string.dialog_no), listener)
                .show().setCancelable(true);
    }

    /**
     * Straight-line distance between the first two pointers. For example, offsets of 3 and 4 give
     * 5.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((x * x) + (y * y));
    }

    /**
     * The snapshot is pushed before the first point is appended to close the loop, so one undo
     * removes the closing point and re-enables drawing. With no points, it asks the activity to
     * show its warning instead.
     */
    public void finishCut() {
        if (points != null && points.size() > 0) {
            cutEnabled = false;
            pointHistory.add(copyPoints(points));
            points.add(points.get(0));
            invalidate();
            showConfirmDialog();
        } else {
           ((CutFaceActivity)context).showDrawCropWarning();
        }
    }

    /**
     * Does nothing before initCutTools has created the paints; after that, preferences is set as
     * well. It rereads the dot colour and the magnifier switch.
     */
    public void refreshSettings() {
        if (mPaint != null && mBorderPaint != null) {
            dotColor = preferences.getInt("color_cut_dot", Color.WHITE);
            mPaint.setColor(dotColor);
            mBorderPaint.setColor(dotColor);
            showGlass = preferences.getBoolean("show_glass_cut", true);
            invalidate();
        }
    }

    /**
     * Needs onSizeChanged to have run, since it sizes the new magnifier bitmap from viewWidth,
     * viewHeight and zoomScale. A fresh bitmap drops the strokes accumulated for the old path.
     */
    public void resetCut() {
        points.clear();
        mPaint.setColor(dotColor);
        mPaint.setStyle(Paint.Style.STROKE);
        magnifierBitmap = Bitmap.createBitmap(Math.round(viewWidth / zoomScale), Math.round(viewHeight / zoomScale), Bitmap.Config.ARGB_8888);
        magnifierCanvas = new Canvas(magnifierBitmap);

        pathStartPoint = null;
        hasPathStart = false;

        lastPathPoint = null;
        magnifyPoint = null;

        cutEnabled = true;
        pointHistory = new ArrayList<>();

        invalidate();
    }

    /**
     * Draws the fitted picture, the dashed path through pointMatrix, and, while drawing in mode 0,
     * a magnifier made of the image shader plus a path overlay.
     */
    public void onDraw(Canvas canvas) {
        if (scaledBitmap != null && baseMatrix != null) {
            canvas.drawBitmap(scaledBitmap, baseMatrix, null);
            Path path = new Path();

            boolean first = true;
            // Walks the even indices. Index 0 starts the path, each later even index is a control
            // point for a quad ending at the next odd index, and a final even point with no
            // partner is joined by a straight line. For five points, that gives p0 move, a quad
            // through p2 to p3, and a line to p4.
            for (int i = 0; i < points.size(); i += 2) {
                PathPoint point = points.get(i);
                if (first) {
                    first = false;
                    path.moveTo(point.x, point.y);

                } else if (i < points.size() - 1) {
                    PathPoint next = points.get(i + 1);
                    path.quadTo(point.x, point.y, next.x, next.y);

                } else {
                    lastPathPoint = points.get(i);
                    path.lineTo(point.x, point.y);
                }
            }
            // Maps path coordinates to the current view using the pan and zoom in pointMatrix.
            path.transform(pointMatrix);

            canvas.drawPath(path, mPaint);

            if (touchDrawing && mode == 0 && showGlass && cutEnabled) {
                magnifierScaleMatrix.reset();
                // Shrinks the view-space path by 1/zoomScale so that it lands inside the magnifier
                // bitmap, which is the view size divided by zoomScale.
                magnifierScaleMatrix.postScale(1f / zoomScale, 1f / zoomScale);

                path.transform(magnifierScaleMatrix);
                // When the flag is set, the bitmap is rebuilt with padding. Otherwise the path is
                // drawn over what is already there, so strokes build up until resetCut, undo or a
                // size change replaces the bitmap.
                if (magnifierDirty) {
                    if (!magnifierBitmap.isRecycled()) {
                        magnifierBitmap.recycle();
                    }

                    try {
                        magnifierBitmap = Bitmap.createBitmap(Math.round(viewWidth / zoomScale) + Math.round(magnifierPadding * 2), Math.round(viewHeight / zoomScale) + Math.round(magnifierPadding * 2), Bitmap.Config.ARGB_8888);

                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        CrashReporter.logException("error redrawing magnifying glass", e);
                        Toast.makeText(context, R.string.error_while_drawing, Toast.LENGTH_SHORT).show();
                        ((Activity) context).finish();
                    }

                    magnifierCanvas = new Canvas(magnifierBitmap);
                    magnifierDirty = false;
                }

                magnifierCanvas.drawPath(path, mBorderPaint);

                BitmapShader bitmapShader = new BitmapShader(magnifierBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                magnifierPathPaint.setShader(bitmapShader);

                magnifierShaderMatrix.reset();
                // Shifts the image so that the touched view point lands on the magnifier centre.
                // For example, a centre at (150, 150) and a touch at (400, 300) give a shift of
                // (-250, -150), with a padding correction scaled by the touchMatrix scale.
                magnifierShaderMatrix.set(imageMatrix);
                magnifierShaderMatrix.postTranslate((magnifierX - magnifyPoint.x) - (matrixValues[Matrix.MSCALE_X] * magnifierPadding), (magnifierY - magnifyPoint.y) - (magnifierPadding * matrixValues[Matrix.MSCALE_Y]));

                magnifierImagePaint.getShader().setLocalMatrix(magnifierShaderMatrix);
                magnifierBitmapMatrix.reset();
                // Scales the path overlay back up by zoomScale and applies the same shift as the
                // image, so that the two line up.
                magnifierBitmapMatrix.postScale(zoomScale, zoomScale);
                magnifierBitmapMatrix.postTranslate(magnifierX - magnifyPoint.x, magnifierY - magnifyPoint.y);

                magnifierPathPaint.getShader().setLocalMatrix(magnifierBitmapMatrix);

                // The image and the overlay are drawn in the same circle, followed by a white ring
                // and a 6 px circle that marks the touch point.
                canvas.drawCircle(magnifierX, magnifierY, magnifierRadius, magnifierImagePaint);
                canvas.drawCircle(magnifierX, magnifierY, magnifierRadius, magnifierPathPaint);

                Paint ringPaint = new Paint();
                ringPaint.setStyle(Paint.Style.STROKE);
                ringPaint.setStrokeWidth(8.0f);
                ringPaint.setColor(Color.WHITE);

                canvas.drawCircle(magnifierX, magnifierY, magnifierRadius, ringPaint);

                Paint centerPaint = new Paint();
                centerPaint.setStyle(Paint.Style.STROKE);
                centerPaint.setColor(Color.WHITE);

                centerPaint.setStrokeWidth(4.0f);
                canvas.drawCircle(magnifierX, magnifierY, 6.0f, centerPaint);
            }
        }
    }

    /**
     * Public switch; when it is true, the next magnifier draw recreates magnifierBitmap with
     * padding and then clears the flag.
     */
    public boolean magnifierDirty;


    /**
     * Returns early if the constructor could not copy the bitmap. Otherwise it computes the fit
     * scale and centring offsets, sizes the magnifier, and resets the image matrix to the fitted
     * position.
     */
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);

        if (scaledBitmap == null) return;

        if (!initialized) {
            initCutTools(width, height);
        }

        bitmapWidth = scaledBitmap.getWidth();
        bitmapHeight = scaledBitmap.getHeight();

        this.viewWidth = width;
        this.viewHeight = height;

        // For example, an 800x400 bitmap in an 800x600 view gives min(1.0, 1.5) = 1, so offsetX is
        // 0 and offsetY is (600 - 400) / 2 = 100.
        float scale_x = ((float) (width)) / bitmapWidth;
        float scale_y = ((float) (height)) / bitmapHeight;

        if (scale_x < scale_y) {
            zoomScale = scale_x;
        } else {
            zoomScale = scale_y;
        }

        // Both axes are centred; the one the bitmap fills gets 0.
        offsetY = (height - (zoomScale * scaledBitmap.getHeight())) / 2f;
        offsetX = (width - (zoomScale * scaledBitmap.getWidth())) / 2f;

        // For example, a 1080x1920 view gives a radius of 320.
        if (width > height) {
            magnifierRadius = width / 6;
        } else {
            magnifierRadius = height / 6;
        }

        magnifierBitmap = Bitmap.createBitmap(Math.round(width / zoomScale), Math.round(height / zoomScale), Bitmap.Config.ARGB_8888);
        magnifierCanvas = new Canvas(magnifierBitmap);

        // Resets the picture to the fitted position; touchMatrix is not reset here.
        baseMatrix.reset();
        baseMatrix.postScale(zoomScale, zoomScale);
        baseMatrix.postTranslate(offsetX, offsetY);

        imageMatrix.set(baseMatrix);
        imageMatrix.getValues(imageMatrixValues);
        this.touchMatrix.getValues(matrixValues);
    }


    /**
     * Always consumes the event and redraws. Coordinates are truncated to int before use.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        PathPoint touchPoint = new PathPoint();
        touchPoint.x = (int) event.getX();
        touchPoint.y = (int) event.getY();

        if (mode == 0) {
            // Hit test against the picture's current bounds, taken from imageMatrixValues; touches
            // outside it stop the magnifier and add nothing.
            if (touchPoint.x > imageMatrixValues[Matrix.MTRANS_X]
                    && touchPoint.x < imageMatrixValues[Matrix.MTRANS_X] + (bitmapWidth * imageMatrixValues[Matrix.MSCALE_X])
                    && touchPoint.y > imageMatrixValues[Matrix.MTRANS_Y]
                    && touchPoint.y < imageMatrixValues[Matrix.MTRANS_Y] + (bitmapHeight * imageMatrixValues[Matrix.MSCALE_Y])) {

                // Touches in the lower half of the fitted picture put the magnifier top-left, and
                // other touches put it bottom-left, with a margin of one tenth of the radius. For
                // example, a radius of 320 gives a centre x of 352. The test uses the unzoomed
                // fit, not the current zoom.
                if (touchPoint.y > (offsetY + (bitmapHeight * zoomScale / 2))) {
                    magnifierX = magnifierRadius + (magnifierRadius / 10);

                    magnifierY = magnifierRadius + (magnifierRadius / 10);

                } else {
                    magnifierX = magnifierRadius + (magnifierRadius / 10);

                    magnifierY = (viewHeight - magnifierRadius) - (magnifierRadius / 10);

                }
                magnifyPoint = touchPoint;

                if (cutEnabled) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // One snapshot per finger-down, so one undo removes a whole stroke.
                        pointHistory.add(copyPoints(points));
                        touchDownTime = SystemClock.uptimeMillis();
                    }

                    // pathStartPoint is the first point of the whole path, since it is set only
                    // while hasPathStart is false. Once ten points exist, later touches within 15
                    // px of that start are not recorded.
                    if (hasPathStart) {
                        if (!isClosingLoop(pathStartPoint, touchPoint)) {
                            addMappedPoint(points, touchPoint);
                        }
                    } else {
                        addMappedPoint(points, touchPoint);
                    }

                    if (!hasPathStart) {
                        pathStartPoint = touchPoint;
                        hasPathStart = true;
                    }
                }

                // getAction is compared unmasked here, so pointer-down and pointer-up events match
                // none of these branches.
                if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getAction() == MotionEvent.ACTION_MOVE)) {
                    touchDrawing = true;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    lastPathPoint = touchPoint;
                    if (cutEnabled) {
                        // Lifting the finger near the start after more than 12 points closes the
                        // path automatically.
                        if (points.size() > 12 && isClosingLoop(pathStartPoint, lastPathPoint)) {
                            finishCut();
                        }
                    }
                    touchDrawing = false;
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    touchDrawing = false;
                }
                // A second finger within 1000 ms of the last recorded finger-down asks the
                // activity to switch to mode 1. If cutting is enabled, undo pops the snapshot
                // pushed at that finger-down, which drops the stroke the first finger began.
                if (event.getPointerCount() == 2 && SystemClock.uptimeMillis() - touchDownTime < doubleTapTimeout) {
                    ((CutFaceActivity) context).setMode(1);
                    if (cutEnabled) {
                        undo();
                    }
                    touchDrawing = false;
                    twoFingerZoom = true;
                }
            } else {
                touchDrawing = false;
            }
        }

        if (mode == 1) {
            int action = event.getAction();

            // The action is masked so that pointer-down and pointer-up events are told apart from
            // the primary ones.
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    savedImageMatrix.set(imageMatrix);
                    savedTouchMatrix.set(touchMatrix);
                    startTouch.set(event.getX(), event.getY());
                    touchMode = 1;
                    touchCoords = null;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // The last pointer becomes the anchor. Fingers more than 10 px apart start a
                    // pinch anchored at their midpoint; closer fingers leave touchMode unchanged.
                    startTouch.set(event.getX(event.getPointerCount() - 1), event.getY(event.getPointerCount() - 1));
                    startSpacing = spacing(event);
                    if (startSpacing > 10f) {
                        savedImageMatrix.set(imageMatrix);
                        savedTouchMatrix.set(touchMatrix);
                        computeMidpoint(midPoint, event);
                        startTouch.set(midPoint.x, midPoint.y);
                        touchMode = 2;
                    }
                    touchCoords = new float[4];
                    touchCoords[0] = event.getX(0);
                    touchCoords[1] = event.getX(1);
                    touchCoords[2] = event.getY(0);
                    touchCoords[3] = event.getY(1);
                    startAngle = angleBetween(event);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                    // getPointerCount still includes the finger that is lifting. When two were
                    // down, the remaining finger becomes the new drag anchor; for example, if
                    // index 0 lifts, pos is 1.
                    if (twoFingerZoom && event.getPointerCount() == 1) {
                        twoFingerZoom = false;
                    }
                    if (event.getPointerCount() == 2) {
                        savedImageMatrix.set(imageMatrix);
                        savedTouchMatrix.set(touchMatrix);
                        int pos = event.getActionIndex() == 0 ? 1 : 0;
                        startTouch.set(event.getX(pos), event.getY(pos));
                        touchMode = 1;
                        touchCoords = null;
                    } else {
                        touchMode = 0;
                        touchCoords = null;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The drag applies the total offset since the gesture started to the saved
                    // matrices.
                    if (touchMode == 1) {
                        imageMatrix.set(savedImageMatrix);
                        touchMatrix.set(savedTouchMatrix);

                        float translationX = event.getX() - startTouch.x;
                        float translationY = event.getY() - startTouch.y;
                        imageMatrix.postTranslate(translationX, translationY);
                        touchMatrix.postTranslate(translationX, translationY);
                    } else if (touchMode == 2) {
                        float spacing = spacing(event);
                        if (spacing > 10f) {
                            imageMatrix.set(savedImageMatrix);
                            touchMatrix.set(savedTouchMatrix);

                            // For example, a start spacing of 200 and a current spacing of 300
                            // scale by 1.5 about the first midpoint, and the image is then moved
                            // by how far the midpoint has travelled.
                            float scale = spacing / startSpacing;
                            imageMatrix.postScale(scale, scale, this.midPoint.x, this.midPoint.y);
                            touchMatrix.postScale(scale, scale, this.midPoint.x, this.midPoint.y);

                            computeMidpoint(midPoint, event);
                            imageMatrix.postTranslate(midPoint.x - startTouch.x, midPoint.y - startTouch.y);
                            touchMatrix.postTranslate(midPoint.x - startTouch.x, midPoint.y - startTouch.y);

                            this.imageMatrix.getValues(imageMatrixValues);
                            touchMatrix.getValues(matrixValues);

                            // Keeps the touchMatrix scale between 0.5 and 25 relative to the
                            // initial fit. imageMatrix is held at zoomScale times the same limit,
                            // because it started at zoomScale. For example, reaching 0.4 posts
                            // 1.25 to return to 0.5.
                            if (matrixValues[Matrix.MSCALE_X] <= 0.5f) {
                                imageMatrix.postScale(
                                        (zoomScale * 0.5f) / imageMatrixValues[Matrix.MSCALE_X],
                                        (zoomScale * 0.5f) / imageMatrixValues[Matrix.MSCALE_Y],
                                        midPoint.x, midPoint.y);

                                touchMatrix.postScale(
                                        0.5f / matrixValues[Matrix.MSCALE_X],
                                        0.5f / matrixValues[Matrix.MSCALE_Y],
                                        midPoint.x, midPoint.y);
                            } else if (matrixValues[Matrix.MSCALE_X] >= 25f) {
                                imageMatrix.postScale(
                                        (zoomScale * 25f) / imageMatrixValues[Matrix.MSCALE_X],
                                        (zoomScale * 25f) / imageMatrixValues[Matrix.MSCALE_Y],
                                        midPoint.x, midPoint.y);

                                touchMatrix.postScale(
                                        25f / matrixValues[Matrix.MSCALE_X],
                                        25f / matrixValues[Matrix.MSCALE_Y],
                                        midPoint.x, midPoint.y);
                            }
                        }
                        if (touchCoords != null) {
                            event.getPointerCount();
                        }
                    }
                    break;
            }
            // Perform the transformation
            baseMatrix.set(imageMatrix);
            pointMatrix.set(touchMatrix);
            imageMatrix.getValues(imageMatrixValues);
            touchMatrix.getValues(matrixValues);
        }
        invalidate();

        return true;
    }

    /**
     * Restores the last snapshot and re-enables cutting. It also recreates the magnifier bitmap,
     * because that bitmap has collected strokes from the undone path.
     */
    public void undo() {
        if (pointHistory != null && pointHistory.size() > 0) {
            cutEnabled = true;
            points = copyPoints(pointHistory.get(pointHistory.size() - 1));
            pointHistory.remove(pointHistory.size() - 1);
            // With an empty path, the next touch becomes the new start point for loop closing.
            if (points.isEmpty()) {
                pathStartPoint = null;
                hasPathStart = false;
            }
            magnifierBitmap = Bitmap.createBitmap(Math.round(viewWidth / zoomScale), Math.round(viewHeight / zoomScale), Bitmap.Config.ARGB_8888);
            magnifierCanvas = new Canvas(magnifierBitmap);

            invalidate();
        }
    }


    /**
     * onPreExecute shows a progress dialog and reads the gallery preference. doInBackground writes
     * the masked preview as a PNG. onPostExecute hands the file to CutFaceActivity, or finishes
     * the activity if saving failed.
     */
    private class SaveCutTask extends AsyncTask<Bitmap[], Void, File> {

        ProgressDialog progressDialog;
        Uri savedUri;
        boolean saved = false;

        boolean showInGallery = false;

        Bitmap resultBitmap = null;

        protected File doInBackground(Bitmap[]... params) {
            // A timestamp to the second makes each saved file name distinct.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(new Date());

            String outDirectory = StickerHelper.getCutDirectoryPath(context);


            File dir = new File(outDirectory);
            if (!dir.exists()) {
                dir.mkdirs();
            }


            // Without gallery display, a .nomedia file keeps the folder out of media scans.
            if (!showInGallery) {
                File noMediaFile = new File(outDirectory, ".nomedia");
                try {
                    noMediaFile.createNewFile();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            File outFile = new File(outDirectory, context.getString(R.string.photo_cut_name) + timeStamp + ".png");
            savedUri = Uri.parse(outFile.toString());

            FileOutputStream fos;

            try {
                fos = new FileOutputStream(outFile);

                // The preview's masked bitmap is scaled with AppUtils.scaleBitmap before it is
                // compressed.
                resultBitmap = AppUtils.scaleBitmap(facePreview.maskedBitmap, 482);
                resultBitmap.compress(Bitmap.CompressFormat.PNG, imageQuality, fos);

                fos.flush();
                fos.close();

                // Reached only if the write completed without an exception; a failure leaves saved
                // false.
                saved = true;
            } catch (Exception e) {
                e.printStackTrace();
                CrashReporter.logException("failed while saving cutted face", e);
            }

            // Asks the media scanner to index the new file so that it appears in the gallery.
            if (showInGallery) {
                try {
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    intent.setData(Uri.fromFile(outFile));

                    context.sendBroadcast(intent);

                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The file is returned even on failure, so onPostExecute decides by the saved flag.
            return outFile;
        }

        protected void onPostExecute(File result) {
            progressDialog.dismiss();

            if (saved) {
                ((CutFaceActivity) context).finishWithFile(Activity.RESULT_OK, result);
            } else {
                ((CutFaceActivity) context).finish();
            }
        }

        /**
         * Runs on the UI thread before doInBackground, which is why showInGallery is read here.
         */
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(context, R.style.ProgressBar);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(context.getString(R.string.progress_saving_image));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            showInGallery = preferences.getBoolean("show_cut_face_on_gallery", false);
        }
    }
}
