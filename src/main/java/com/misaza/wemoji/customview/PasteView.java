/*
 * Lets the user stack picture, text, emoji and GIF layers over a base image, arrange them with
 * touch gestures, and render the result into a sticker file for a sticker pack. Layers sit in an
 * ordered list that is painted first to last, so the last entry is the topmost. selectedLayer is
 * the layer whose outline, handles and option buttons show while no finger is down, and
 * activeLayer is the one under the current gesture. onTouch rebuilds each active layer's
 * savedMatrix from its originalMatrix plus the gesture delta and copies it into matrix, which
 * onDraw paints. Layer placement reads matrixValues and imageBounds, which onDraw fills from the
 * image matrix on its first pass. Saving goes through confirmation dialogs into one of two
 * background tasks: one composes a 512x512 WEBP, the other feeds per-layer inputs to an FFmpeg
 * command with size-driven retries.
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
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.misaza.wemoji.R;
import com.misaza.wemoji.activity.AddTextActivity;
import com.misaza.wemoji.activity.PasteFaceNewActivity;
import com.misaza.wemoji.walib.StickerPack;
import com.misaza.wemoji.walib.StickerPackStore;

import app.sticker.model.CropBounds;
import app.sticker.model.FloatPoint;
import app.sticker.model.StickerItem;
import app.sticker.model.TextBitmapRenderer;
import app.stickers.AppUtils;
import app.stickers.BitmapTrimmer;
import app.stickers.FFmpegCommandBuilder;
import app.stickers.PreferenceStore;
import app.stickers.StickerHelper;
import app.stickers.StickerPackDialogs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * The touch listener is the view itself, registered in init, so gestures reach onTouch.
 */
public class PasteView extends AppCompatImageView implements View.OnTouchListener {

    private Context context;
    /**
     * True when the editor builds an animated sticker. It selects a software layer, keeps onDraw
     * invalidating itself, and turns on the GIF layer counts and limits.
     */
    private boolean isAnimated;
    /**
     * Shared by both save tasks: each onPreExecute dismisses a dialog that is still showing before
     * replacing it, and each onPostExecute dismisses it.
     */
    public ProgressDialog progressDialog;

    /**
     * Z-ordered stack. Index 0 is drawn first, at the bottom, and the last index is drawn on top
     * and is the first one findLayerAt tests.
     */
    private ArrayList<StickerItem> layers;
    /**
     * Recoloured inside onDraw: green for the layer being touched, light grey for the selected
     * layer.
     */
    private Paint outlinePaint;
    private Paint eraserPaint;
    /**
     * Used only by createTextBitmap, which sets the text size to 150 before measuring.
     */
    private Paint textPaint;
    private Paint bitmapPaint;
    private Paint guidePaint;
    private Paint centerPaint;
    private Paint handlePaint;

    /**
     * Set on every touch release to whatever activeLayer was, so a tap that misses every layer
     * clears the selection.
     */
    private StickerItem selectedLayer;
    /**
     * Non-null only from an ACTION_DOWN on a layer or handle until the last finger lifts.
     */
    private StickerItem activeLayer;
    /**
     * True while a small layer is being dragged in its lifted position. It makes onDraw draw the
     * centre-to-finger guide and hide the handles of the active layer.
     */
    private boolean touchLifted;
    /**
     * Finger position: the start point for handle gestures, and the end of the guide line while a
     * small layer is lifted.
     */
    private float touchX;
    private float touchY;

    private Drawable scaleIcon;
    /**
     * Intrinsic size of the scale icon; it is drawn at the origin of the rotation matrix the layer
     * supplies.
     */
    private Rect scaleIconBounds;

    private SharedPreferences preferences;
    /**
     * Compression quality for both save tasks, read from preferences in init.
     */
    private int imageQuality;

    /**
     * Background image. Its size times the display scale in matrixValues gives the on-screen image
     * size, which is used to centre new layers and to size the static sticker canvas.
     */
    private Bitmap baseBitmap;
    /**
     * Offscreen copy of the lower layers, created at view size by ensureCacheCanvas only after the
     * view has been laid out.
     */
    private Bitmap cacheBitmap;
    private Canvas cacheCanvas;

    /**
     * Longest gap, in milliseconds, between two single-finger releases that isDoubleTap still
     * counts as one double tap.
     */
    private final long doubleTapTimeout = 220;

    /**
     * Time of the first release and whether a second one is awaited; both are managed only by
     * isDoubleTap.
     */
    long lastTapTime;
    boolean awaitingDoubleTap;

    /**
     * Captured on the first onDraw. Being non-null is what stops imageBounds and clipBounds from
     * being computed again.
     */
    public Matrix imageMatrix;
    /**
     * The 9 values of imageMatrix. MTRANS_X and MTRANS_Y give the image's top-left offset in the
     * view, and MSCALE_X and MSCALE_Y give its display scale; layers receive them when a sticker
     * is saved.
     */
    private float[] matrixValues;
    private float[] matrixValuesBuffer;
    /**
     * On-screen rectangle of the displayed base image; addGifLayer fits new GIFs into it.
     */
    private RectF imageBounds;
    /**
     * Inner rectangle of the view that keeps the same margin on every side as the image's top-left
     * offset; onDraw blacks out everything outside it.
     */
    private RectF clipBounds;

    /**
     * Field initialisers run after super(context), so getContext() is already set when these
     * strings are resolved.
     */
    private final String outOfMemoryMessage = getContext().getString(R.string.notice_out_off_memory_message_add);
    private final String failedMessage = getContext().getString(R.string.failed_add_bitmap_message);

    /**
     * Drawn radius of the corner handle. All three hit tests accept touches up to twice this, 46
     * px, from a handle centre.
     */
    private final long handleRadius = 23;
    /**
     * Drawn radius of the bottom and side handles. Their hit tests still use handleRadius.
     */
    private final long smallHandleRadius = 18;

    /**
     * When two fingers are 10 px apart or less, a pinch does not start or update its scale. This
     * keeps the ratio from growing huge when the starting distance is tiny.
     */
    private final float pinchThreshold = 10f;

    /**
     * Added to the handle hit points of small layers on one or both axes.
     */
    private float liftOffset = 25;
    private long lastLiftTime = 0;
    /**
     * If the finger lifts within 440 ms of a lifted drag starting, the drawn matrix is moved back
     * down 160 px on release.
     */
    private int liftTimeout = 440;

    private int pendingMode = 0;

    private final float[] touchPoints;
    private final float[] tempPoints;

    private PasteFaceNewActivity activity;
    /**
     * The layer whose handles drawLayerControls painted last; activeLayer takes priority over
     * selectedLayer.
     */
    private StickerItem focusLayer;
    private FloatPoint drawPoint;
    float[] matrixBuffer = new float[16];

    private FloatPoint scratchPoint;
    private PointF layerCenter;

    /**
     * Distance and angle from the layer centre to the finger at handle touch-down. ACTION_MOVE
     * scales by the ratio of the new distance to this one and rotates by the difference in angle.
     */
    private float initialScaleDistance;
    private float initialRotation;
    /**
     * 0 when idle, DRAG or PINCH, or 3, 4 and 5 for the corner, bottom and side handles.
     */
    private int gestureMode;
    /**
     * Reference point of the current drag or pinch: the touch-down point, 160 px lower for lifted
     * layers, or the pinch midpoint.
     */
    private PointF dragPoint;
    private PointF pinchMidpoint;
    /**
     * Starts at 1, not 0, so newPinchDistance / pinchStartDistance stays finite even before a
     * pinch has set it.
     */
    private float pinchStartDistance = 1f;
    /**
     * Angle between the two fingers when the second one landed; pinch rotation applies the change
     * from it.
     */
    private float pinchStartRotation;
    private float currentRotation;
    /**
     * Non-null only after a second finger went down. The PINCH branch rotates only when it is set
     * and exactly two pointers are down.
     */
    private float[] pointerCoords;

    private static final int DRAG = 1;
    private static final int PINCH = 2;

    /**
     * Glide callback for loadImageFromUri and loadFileLayer. Returning false in both branches lets
     * Glide go on with its normal handling of the result or failure.
     */
    RequestListener layerLoadListener = new RequestListener<Bitmap>()
    {
        @Override
        public boolean onResourceReady(Bitmap bitmap, Object o, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
        {
            try
            {
                // Adds a mutable copy of the decoded bitmap as a layer; if the copy runs out of
                // memory, only a toast is shown and no layer is added.
                addBitmapLayer(bitmap.copy(bitmap.getConfig(),true));
            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                Toast.makeText(context, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean b)
        {
            e.printStackTrace();
            CrashReporter.logException("failed load face layer using glide", e);
            Toast.makeText(context, failedMessage, Toast.LENGTH_SHORT).show();
            return false;
        }
    };

    /**
     * Same flow as layerLoadListener, but the bitmap is turned into an oval cut-out before it
     * becomes a layer; used by loadCroppedUri.
     */
    RequestListener cropLoadListener = new RequestListener<Bitmap>()
    {
        @Override
        public boolean onResourceReady(Bitmap bitmap, Object o, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource)
        {
            try
            {
                Bitmap copiedBitmap = bitmap.copy(bitmap.getConfig(),true);
                // The cropper library's toOvalBitmap masks the mutable copy to an oval.
                Bitmap convertedBitmap = com.theartofdev.edmodo.cropper.CropImage.toOvalBitmap(copiedBitmap);
                addBitmapLayer(convertedBitmap);
            }
            catch (OutOfMemoryError e)
            {
                e.printStackTrace();
                Toast.makeText(context, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
            }
            return false;
        }

        @Override
        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean b)
        {
            e.printStackTrace();
            CrashReporter.logException("failed load face layer using glide", e);
            Toast.makeText(context, failedMessage, Toast.LENGTH_SHORT).show();
            return false;
        }
    };

    /**
     * The context must be a PasteFaceNewActivity, because init casts it. isAnimated is set before
     * init runs, so the software layer choice sees it.
     */
    public PasteView(Context context, boolean isAnimated)
    {
        super(context);
        this.context = context;
        this.isAnimated = isAnimated;

        touchPoints = new float[] {
                0, 0
        };
        tempPoints = new float[] {
                0, 0
        };

        drawPoint = new FloatPoint();
        scratchPoint = new FloatPoint();
        layerCenter = new PointF();
        dragPoint = new PointF();
        pinchMidpoint = new PointF();

        init();
    }

    /**
     * Only for lifted small layers: draws a dot at the active layer's centre and a line from it to
     * the finger. Callers call it only while activeLayer is non-null.
     */
    private void drawMoveGuide(Canvas canvas) {
        if (!touchLifted) {
            return;
        }
        drawPoint = activeLayer.getCenter();
        canvas.drawCircle(drawPoint.x, drawPoint.y, 3, centerPaint);
        canvas.drawLine(drawPoint.x, drawPoint.y, touchX, touchY, guidePaint);
    }

    /**
     * After a layer is appended, paints the layer just below it (index size - 2) into the cache.
     * With one layer the index is -1 and nothing is drawn.
     */
    private void drawPreviousLayer() {
        if (!ensureCacheCanvas()) {
            return;
        }
        int lowerIndex = layers.size() - 2;
        if (lowerIndex < 0) {
            return;
        }
        if (layers.get(lowerIndex) == null) {
            return;
        }
        layers.get(lowerIndex).draw(cacheCanvas);
    }

    /**
     * Flattens a layer into the cache; a null layer or a cache that does not exist yet is skipped.
     */
    private void drawLayerToCache(StickerItem layer) {
        if (!ensureCacheCanvas()) {
            return;
        }
        if (layer == null) {
            return;
        }
        layer.draw(cacheCanvas);
    }

    /**
     * Paints the corner handle at the bottom anchor and the smaller bottom and side handles, then
     * draws the scale icon turned with the layer. The active layer wins over the selection.
     */
    private void drawLayerControls(Canvas canvas) {
        if (selectedLayer == null && activeLayer == null) {
            return;
        }
        if (activeLayer != null) {
            focusLayer = activeLayer;
        } else {
            focusLayer = selectedLayer;
        }
        drawPoint = focusLayer.getBottomAnchor();
        canvas.drawCircle(drawPoint.x, drawPoint.y, handleRadius, handlePaint);
        drawPoint = focusLayer.getBottomCenter();
        canvas.drawCircle(drawPoint.x, drawPoint.y, smallHandleRadius, handlePaint);
        drawPoint = focusLayer.getRightCenter();
        canvas.drawCircle(drawPoint.x, drawPoint.y, smallHandleRadius, handlePaint);
        // The angle from the top-right to the bottom-right corner follows the layer's rotation, so
        // the icon turns with it.
        float rotation = angle(focusLayer.getTopRight().x, focusLayer.getTopRight().y, focusLayer.getBottomRight().x, focusLayer.getBottomRight().y);
        canvas.save();
        canvas.concat(focusLayer.getRotationMatrix(scaleIcon, rotation));
        scaleIcon.setBounds(scaleIconBounds);
        scaleIcon.draw(canvas);
        canvas.restore();
    }

    /**
     * Hit-tests from the top of the stack down, so the visually topmost layer wins where layers
     * overlap, and then moves the hit layer to the end of the list. Example: with [A,B,C] and a
     * touch on A only, z reaches 0 and the list becomes [B,C,A].
     */
    private StickerItem findLayerAt(float touchX, float touchY) {
        for (int z = layers.size() - 1; z >= 0; --z) {
            if (layers.get(z).containsPoint(touchX, touchY)) {
                StickerItem layer = layers.get(z);
                moveLayerToTop(layers, z);
                return layer;
            }
        }
        return null;
    }

    /**
     * Before layout the width or height is 0, so no cache is created and every caller skips its
     * drawing.
     */
    private boolean ensureCacheCanvas() {
        if (cacheBitmap == null && getWidth() > 0 && getHeight() > 0) {
            cacheBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            cacheCanvas = new Canvas(cacheBitmap);
        }
        return cacheBitmap != null;
    }

    /**
     * True only in animated mode with at least two GIF layers.
     */
    private boolean hasMultipleAnimatedLayers() {
        if (!isAnimated) {
            return false;
        }
        return countAnimatedLayers() > 1;
    }

    private void onClearAllClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            clearAllLayers();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel();
        }
    }

    private void onRemoveLayerClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            removeSelectedLayer();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel();
        }
    }

    /**
     * Reached only when shouldShowAnimLimit held; it closes the dialog and hands over to the
     * activity's GIF limit popup without starting a save.
     */
    private void onSaveConfirm(Dialog dialog, StickerPack stickerPack, View view) {
        dialog.dismiss();
        activity.showGifLimitPopup(stickerPack);
    }

    private void onStickerSelected(StickerPack stickerPack) {
        saveSticker(stickerPack);
    }

    /**
     * If the activity was opened for a known pack, saves straight into that pack, or shows a toast
     * when the pack is gone. Otherwise the user picks a pack, and the chooser calls back
     * onStickerSelected.
     */
    private void onSaveDialogClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            dialog.dismiss();
            String packId = activity.stickerPackIdentifier;
            if (packId != null && !packId.isEmpty()) {
                ArrayList<StickerPack> stickerPacks = StickerPackStore.getAllStickerPacks(context);
                StickerPack stickerPack = StickerHelper.findStickerPackById(stickerPacks, activity.stickerPackIdentifier);
                if (stickerPack == null) {
                    Toast.makeText(context, R.string.error_sticker_pack_not_found, Toast.LENGTH_SHORT).show();
                    return;
                }
                saveSticker(stickerPack);
                return;
            }
            StickerPackDialogs.showStickerPackChooser(context, isAnimated, this::onStickerSelected);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            dialog.cancel();
        }
    }

    /**
     * Writes the average of pointers 0 and 1 into the given point and returns it, so one PointF is
     * reused. Example: (100,200) and (300,400) give (200,300).
     */
    private PointF midpoint(PointF point, MotionEvent event){
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
        return point;
    }

    /**
     * An animated sticker needs at least one GIF layer. Without one, this warns and starts the
     * add-GIF flow by clicking that button. Static mode always passes.
     */
    private boolean checkAnimatedSticker() {
        if (!isAnimated) {
            return true;
        }
        if (countAnimatedLayers() < 1) {
            Toast.makeText(context, R.string.alert_no_gif_when_save_anim_sticker, Toast.LENGTH_SHORT).show();
            activity.addGifButton.performClick();
            return false;
        }
        return true;
    }

    /**
     * Clears the cache and repaints the layers from index 0 up to size - 2; the loop stops before
     * the last, topmost layer.
     */
    private void redrawLayers() {
        if (!ensureCacheCanvas()) {
            return;
        }
        cacheCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (int z = 0; z < layers.size() - 1; z++) {
            layers.get(z).draw(cacheCanvas);
        }
    }

    /**
     * Moves the entry at start to the end of the list by adjacent swaps; the other entries keep
     * their order. Example: [A,B,C,D] with start 1 becomes [A,C,D,B].
     */
    private void moveLayerToTop(List<StickerItem> list, int start)
    {
        for (int i = start; i < list.size() - 1; i++)
        {
            StickerItem temp = list.get(i);
            list.set(i, list.get(i + 1));
            list.set(i + 1, temp);
        }
    }

    /**
     * Angle in degrees, from -180 to 180, of the vector from pointer 1 to pointer 0. The PINCH
     * move branch rotates by how much this angle has changed.
     */
    private float rotationAngle(MotionEvent event) {
        double deltaX = (event.getX(0) - event.getX(1));
        double deltaY = (event.getY(0) - event.getY(1));
        double radians = Math.atan2(deltaY, deltaX);
        return (float)Math.toDegrees(radians);
    }

    private void init()
    {
        setFocusable(true);
        setFocusableInTouchMode(true);
        this.setOnTouchListener(this);

        if (isAnimated)
            useSoftwareLayer();

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The preference is stored as a string with a default of "90"; a value that is not an
        // integer would throw NumberFormatException here.
        imageQuality = Integer.parseInt(preferences.getString("image_quality","90"));

        // Starts empty; every add method appends to the end, which makes the new layer topmost.
        this.layers = new ArrayList<StickerItem>();

        // selection outline
        outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setAntiAlias(true);
        outlinePaint.setStrokeWidth(2.6f);
        outlinePaint.setColor(Color.WHITE);

        eraserPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint.setFilterBitmap(true);

        guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(2);
        guidePaint.setColor(Color.argb(0xff,10,220,10));

        centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerPaint.setAntiAlias(true);
        centerPaint.setColor(Color.argb(0xff,10,220,10));

        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setAntiAlias(true);
        handlePaint.setColor(getResources().getColor(R.color.color_paste_icon_button));

        // resize icon
        scaleIcon = ContextCompat.getDrawable(getContext(), R.drawable.sticker_ic_scale_white_18dp);
        // Bounds at the icon's intrinsic size, anchored at the origin; the canvas transform in
        // drawLayerControls positions it.
        scaleIconBounds = new Rect(0, 0, scaleIcon.getIntrinsicWidth(), scaleIcon.getIntrinsicHeight());

        matrixValues = new float[9];
        matrixValuesBuffer = new float[9];

        // Any other context type throws ClassCastException. Much of the class reads and drives
        // fields on this activity.
        activity = (PasteFaceNewActivity) context;

    }

    /**
     * The pre-save limit dialog is due only when the GIF limit is still locked, at least two GIF
     * layers are present, and the stored count of such saves is above 3.
     */
    private boolean shouldShowAnimLimit() {
        if (activity.gifLimitUnlocked) {
            return false;
        }
        if (!hasMultipleAnimatedLayers()) {
            return false;
        }
        int saveAndSharingCount = (Integer) PreferenceStore.getPref(context, "SP_SUCCESS_CREATE_ANIMATED_STICKER_MORE_THAN_LIMIT", 0);
        return saveAndSharingCount > 3;
    }

    /**
     * Shows an ad only if the activity holds a loaded interstitial, and bumps the activity's
     * counter first.
     */
    private void showInterstitialAd() {
        if (activity.interstitialAd != null) {
            activity.incrementInterstitialCount();
            activity.interstitialAd.show(activity);
        }
    }

    /**
     * Euclidean distance between pointers 0 and 1. Example: (0,0) and (30,40) give 50.
     */
    private float pinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((x * x) + (y * y));
    }

    /**
     * Flattens the selected layer into the cache and clears the selection so the outline and
     * handles are not drawn, resets the activity panels, and then chooses the task from the pack's
     * own animated flag. When the limit dialog is shown instead, it returns before invalidate.
     */
    private void saveSticker(StickerPack stickerPack) {
        drawLayerToCache(selectedLayer);
        selectedLayer = null;

        activity.resetOptionPanels();

        if (stickerPack.animated){
            if (shouldShowAnimLimit()) {
                showPresaveDialog(stickerPack);
                return;
            }
            else
                saveAnimatedSticker(stickerPack);
        } else {
            saveStaticSticker(stickerPack);
        }
        invalidate();
    }

    /**
     * The first release arms the detector and stores its time. A second release within 220 ms
     * disarms it and reports a double tap only when the finger is on the layer that is already
     * selected. A slower second release arms it again with a new timestamp.
     */
    private boolean isDoubleTap() {
        if (awaitingDoubleTap && System.currentTimeMillis() - lastTapTime <= doubleTapTimeout) {
            awaitingDoubleTap = false;
            return (activeLayer != null) && (selectedLayer == activeLayer);
        }
        awaitingDoubleTap = true;
        lastTapTime = System.currentTimeMillis();
        return false;
    }

    private void useSoftwareLayer()
    {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * After removal the topmost remaining layer is selected, or none. The option buttons are
     * hidden until the next onDraw shows them again for the new selection.
     */
    public void removeSelectedLayer() {
        layers.remove(selectedLayer);
        activity.setOptionVisibility("all", false);
        if (layers.size() > 0)
            selectedLayer = layers.get(layers.size()-1);
        else
            selectedLayer = null;
        redrawLayers();
        invalidate();
    }

    /**
     * Renders the text at 150 px into a bitmap just large enough for it: the width is the measured
     * advance plus 1, truncated, and the height runs from ascent to descent. ARGB_4444 uses half
     * the memory of ARGB_8888, at lower colour depth.
     */
    public Bitmap createTextBitmap(String text){

        textPaint.setTextSize(150);

        float baseline = -textPaint.ascent(); // ascent() is negative
        int width = (int) (textPaint.measureText(text) + 1.0f); // round
        int height = (int) (baseline + textPaint.descent() + 1.0f);
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(image);
        canvas.drawText(text, 0, baseline, textPaint);
        return image;
    }

    public void copySelectedLayer() {
        // Needs a selection; it copies whatever layer is selected.
        pasteLayerCopy(selectedLayer);
    }

    /**
     * With a selection, the renderer replaces the selected layer's text in place. Otherwise a new
     * text layer is placed at the image's top-left offset and selected.
     */
    public void addTextLayer(TextBitmapRenderer textRenderer){
        if (selectedLayer != null){
            selectedLayer.setTextRenderer(textRenderer);
        }
        else {
            // add text as layer
            Matrix matrix = new Matrix();
            matrix.setTranslate(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);
            StickerItem layer = new StickerItem(textRenderer, matrix);

            layers.add(layer);
            selectedLayer = layers.get(layers.size() - 1);
        }
        redrawLayers();
        invalidate();
    }

    /**
     * Opens the text editor pre-filled from the selected layer's renderer, so a selection with a
     * text renderer is required. The result returns to the activity under ADD_TEXT.
     */
    public void editSelectedText(){
        Intent addTextIntent = new Intent(context, AddTextActivity.class);
        TextBitmapRenderer textRenderer = selectedLayer.textRenderer;

        addTextIntent.putExtra("imageURI",activity.imageUri);
        addTextIntent.putExtra("type", 1);
        addTextIntent.putExtra("text", textRenderer.text);
        addTextIntent.putExtra("textAlign", textRenderer.alignment);
        addTextIntent.putExtra("textFont", textRenderer.fontPath);
        addTextIntent.putExtra("textColor", textRenderer.textColor);
        addTextIntent.putExtra("borderColor", textRenderer.strokeColor);
        addTextIntent.putExtra("strokeWidth", textRenderer.strokeWidth);
        activity.startActivityForResult(addTextIntent, PasteFaceNewActivity.ADD_TEXT);
    }

    /**
     * Runs the animated export on an AsyncTask, capturing the target pack.
     */
    public void saveAnimatedSticker(StickerPack stickerPack) {
        new SaveAnimatedStickerTask(stickerPack).execute();
    }

    /**
     * Runs the static export, passing the pack as the task's parameter.
     */
    public void saveStaticSticker(StickerPack stickerPack) {
        new SaveStickerTask().execute(stickerPack);
    }

    /**
     * Requires a selection.
     */
    public void flipSelectedLayer() {
        selectedLayer.flip();
        invalidate();
    }

    /**
     * In animated mode the limit is 6 GIF layers; static mode never reports a limit.
     */
    public boolean isAnimatedLayerLimitReached() {
        if (!isAnimated) {
            return false;
        }
        return countAnimatedLayers() >= 6;
    }

    /**
     * True when the touch is within 46 px of the bottom anchor. Squared distances are compared, so
     * no square root is taken. Example: a touch 30 px right and 30 px down gives 1800, which is at
     * most 46² = 2116, so it hits.
     */
    protected boolean isTouchingCornerHandle(MotionEvent event) {
        if (selectedLayer == null) {
            return false;
        }
        FloatPoint anchor = selectedLayer.getBottomAnchor();
        if (selectedLayer.isSmall()) {
            // For small layers the hit point is shifted by liftOffset (25 px). The same shift is
            // applied on one or both axes in the bottom and side checks.
            anchor.x = anchor.x + liftOffset;
            anchor.y = anchor.y + liftOffset;
        }
        float dx = anchor.x - event.getX();
        float dy = anchor.y - event.getY();
        float distance = (dx * dx) + (dy * dy);
        return distance <= Math.pow((handleRadius) * 2, 2);
    }

    /**
     * Same 46 px test around the bottom-centre handle; for small layers the hit point moves on x
     * only.
     */
    protected boolean isTouchingBottomHandle(MotionEvent motionEvent) {
        if (selectedLayer == null) {
            return false;
        }
        FloatPoint anchor = selectedLayer.getBottomCenter();
        if (selectedLayer.isSmall()) {
            anchor.x = anchor.x + liftOffset;
        }
        float dx = anchor.x - motionEvent.getX();
        float dy = anchor.y - motionEvent.getY();
        return (dx * dx) + (dy * dy) <= Math.pow((handleRadius) * 2, 2);
    }

    /**
     * Same 46 px test around the right-centre handle; for small layers the hit point moves on y
     * only.
     */
    protected boolean isTouchingSideHandle(MotionEvent motionEvent) {
        if (selectedLayer == null) {
            return false;
        }
        FloatPoint anchor = selectedLayer.getRightCenter();
        if (selectedLayer.isSmall()) {
            anchor.y = anchor.y + liftOffset;
        }
        float dx = anchor.x - motionEvent.getX();
        float dy = anchor.y - motionEvent.getY();
        return (dx * dx) + (dy * dy) <= Math.pow((handleRadius) * 2, 2);
    }

    /**
     * Deletes the temp files and passes the list to StickerItem.recycleAll. It then calls recycle
     * on the active, selected and focus references and drops them, so the view holds no layer
     * state afterwards.
     */
    public void releaseLayers()
    {
        StickerHelper.clearTempFiles(context);

        StickerItem.recycleAll(layers);

        if (activeLayer != null)
        {
            activeLayer.recycle();
            activeLayer = null;
        }

        if (selectedLayer != null)
        {
            selectedLayer.recycle();
            selectedLayer = null;
        }

        if (focusLayer != null)
        {
            focusLayer.recycle();
            focusLayer = null;
        }
    }
    /**
     * Moves the selected layer down to index 0 by adjacent swaps, so it is drawn first, and then
     * selects whatever layer is now last. Example: [A,B,C] with C selected becomes [C,A,B], and B
     * is selected. Without a selection, indexOf gives -1 and nothing moves.
     */
    public void sendToBack() {
        int start;
        if (layers.size() <= 1) {
            return;
        }
        start = layers.indexOf(selectedLayer);
        while (start > 0){
            StickerItem temp = layers.get(start);
            layers.set(start, layers.get(start - 1));
            layers.set(start - 1, temp);
            start--;
        }
        selectedLayer = layers.get(layers.size() - 1);
        invalidate();
    }

    /**
     * Copies the selected layer's filter values into the activity's three seek bars and hides the
     * filter toast.
     */
    public void syncControlsToLayer() {
        if (selectedLayer == null) {
            return;
        }
        activity.brightnessSeekBar.setProgress(selectedLayer.getBrightness());
        activity.contrastSeekBar.setProgress(selectedLayer.getContrast());
        activity.saturationSeekBar.setProgress(selectedLayer.getSaturation());
        activity.hideFilterToast();
    }

    /**
     * Centres the bitmap on the displayed base image: it moves to the image's top-left offset,
     * then by half the scaled image size minus half the bitmap size.
     */
    public void addBitmapLayer(Bitmap bitmap)
    {
        try {
            // add bitmap as layer
            Matrix matrix = new Matrix();
            matrix.setTranslate(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);
            // Example: offset (0,100), base 1000x800 at scale 0.5 and a 200x200 bitmap give (0 +
            // 250 - 100, 100 + 200 - 100) = (150, 200).
            matrix.postTranslate((baseBitmap.getWidth() * matrixValues[Matrix.MSCALE_X]) / 2 - (bitmap.getWidth() / 2), (baseBitmap.getHeight() * matrixValues[Matrix.MSCALE_Y]) / 2 - (bitmap.getHeight() / 2));
            StickerItem layer = new StickerItem(bitmap, matrix);

            layers.add(layer);
            // set last layer added
            selectedLayer = layers.get(layers.size() - 1);
            // draw to layer
            drawPreviousLayer();
            // show layer
            invalidate();
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
            CrashReporter.logException("error adding bitmap layer on paste menu", e);
        }
    }

    /**
     * Fits the GIF frame into imageBounds with ScaleToFit.CENTER, so it keeps its aspect ratio and
     * sits centred on the image. The blank movie-sized bitmap goes to the layer with the movie and
     * its source file. imageBounds comes from the first onDraw.
     */
    public void addGifLayer(Movie movie, File file){

        try {
            Matrix matrix = new Matrix();
            Bitmap bitmap = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);

            RectF startRect = new RectF(0, 0, movie.width(), movie.height());
            matrix.setRectToRect(startRect, imageBounds, Matrix.ScaleToFit.CENTER);

            StickerItem layer = new StickerItem(movie, bitmap, matrix, file);

            layers.add(layer);
            selectedLayer = layers.get(layers.size() - 1);

            // draw to layer
            drawPreviousLayer();
            // There is no invalidate here; in animated mode onDraw already schedules a redraw
            // every frame.
            Log.d("PASTE_VIEW", "GIF duration:" + movie.duration());
        }
        catch (OutOfMemoryError e)
        {
            Toast.makeText(context, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
            CrashReporter.logException("error adding bitmap layer on paste menu", e);
        }

    }

    /**
     * Decodes asynchronously without disk or memory caching, so every load decodes afresh. The
     * bitmap arrives in layerLoadListener, which adds the layer.
     */
    public void loadImageFromUri(Uri uri)
    {
        Glide.with(context.getApplicationContext())
                .asBitmap()
                .load(uri)
                .apply(
                        new RequestOptions()
                                .format(DecodeFormat.PREFER_ARGB_8888)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                )
                .listener(layerLoadListener)
                .submit();
    }

    /**
     * Yes empties the whole stack; No cancels the dialog.
     */
    public void showClearAllDialog() {
        final DialogInterface.OnClickListener clearAllListener = (dialog, which) -> onClearAllClick(dialog, which);

        AlertDialog clearAllDialog = new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.confirm_remove_all_image_layer_paste))
                .setPositiveButton(context.getString(R.string.dialog_yes), clearAllListener)
                .setNegativeButton(context.getString(R.string.dialog_no), clearAllListener)
                .show();

        clearAllDialog.setCancelable(true);
    }

    /**
     * The first pass captures the image matrix and derives imageBounds and clipBounds, so
     * baseBitmap must be set by then. Each pass draws every layer, the outline and handles,
     * updates the activity's option buttons for the selected layer's kind, and blacks out the area
     * outside clipBounds. The active or selected outline is then drawn again on top, so it stays
     * visible in that margin.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // get matrix of image
        if (imageMatrix == null)
        {
            imageMatrix = getImageMatrix();
            // get image bounds
            imageMatrix.getValues(matrixValues);
            imageBounds = new RectF(matrixValues[Matrix.MTRANS_X],
                    matrixValues[Matrix.MTRANS_Y],
                    (baseBitmap.getWidth() * matrixValues[Matrix.MSCALE_X]) + matrixValues[Matrix.MTRANS_X],
                    (baseBitmap.getHeight() * matrixValues[Matrix.MSCALE_Y]) + matrixValues[Matrix.MTRANS_Y]);
            // Example: a 1080x1200 view with offset (0,150) gives clipBounds (0,150,1080,1050).
            clipBounds = new RectF(matrixValues[Matrix.MTRANS_X],
                    matrixValues[Matrix.MTRANS_Y],
                    this.getWidth() - matrixValues[Matrix.MTRANS_X],
                    this.getHeight() - matrixValues[Matrix.MTRANS_Y]);
        }

        // draw layers
        if (layers != null && layers.size() > 0)
        {
            // Set to false when no layer is active or selected, so the margin pass below draws no
            // grey outline.
            boolean showSelectionOnOuterCanvas = true;
            try
            {
                for (StickerItem layer : layers) {
                    layer.draw(canvas);
                }
            }
            catch (ConcurrentModificationException e ){
                Log.w("PASTE_VIEW", "error ConcurrentModificationException ondraw");
            }

            // draw selection box of the layer being touched
            outlinePaint.setColor(Color.argb(0xff,10,220,10));
            // The touched layer is outlined in green; its handles are drawn only when it is not
            // lifted.
            if (activeLayer != null) {
                canvas.drawLines(activeLayer.getCornerPoints(), outlinePaint);
                if (!touchLifted) {
                    drawLayerControls(canvas);
                }
                drawMoveGuide(canvas);
            } else {
                activity.setOptionVisibility("all", false);
            }

            // draw selection box
            outlinePaint.setColor(Color.argb(0xff, 200,200,200));
            // The grey outline and option buttons appear only when no finger is on a layer.
            if (activeLayer == null && selectedLayer != null) {
                canvas.drawLines(selectedLayer.getCornerPoints(), outlinePaint);

                // text layer
                if (selectedLayer.type == 0)
                {
                    activity.setOptionVisibility("delete", true);
                    activity.setOptionVisibility("copy", true);
                    activity.setOptionVisibility("edit", true);
                }
                else if (selectedLayer.isAnimated())
                {
                    activity.setOptionVisibility("delete", true);
                    activity.setOptionVisibility("copy", true);
                }
                else
                {
                    activity.setOptionVisibility("delete", true);
                    activity.setOptionVisibility("copy", true);
                    activity.setOptionVisibility("flip", true);
                    activity.setOptionVisibility("filter", true);
                }

                // Send backward is hidden when there is nothing to send behind.
                if (layers.size() <= 1)
                {
                    activity.setOptionVisibility("sendBackward", false);
                }
                else
                {
                    activity.setOptionVisibility("sendBackward", true);
                }

                drawLayerControls(canvas);
            }
            else {
                activity.setOptionVisibility("all", false);
                showSelectionOnOuterCanvas = false;
            }

            // clip canvas not to be displayed outside image bounds
            canvas.clipRect(clipBounds, Region.Op.DIFFERENCE);

            // On API 18 and below transparent is drawn with the default mode, which leaves the
            // margin as it is.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2)
                canvas.drawColor(Color.TRANSPARENT);
            else
                canvas.drawColor(Color.BLACK);

            // The outline and handles are drawn again so that the parts of them lying in the
            // margin stay visible over the fill.
            if (activeLayer != null)
            {
                outlinePaint.setColor(Color.argb(0xff,10,220,10));
                canvas.drawLines(activeLayer.getCornerPoints(), outlinePaint);
                if (!touchLifted) {
                    drawLayerControls(canvas);
                }
                drawMoveGuide(canvas);
            }
            else if (showSelectionOnOuterCanvas)
            {
                canvas.drawLines(selectedLayer.getCornerPoints(), outlinePaint);
                drawLayerControls(canvas);
            }
        }

        // Animated mode schedules another frame on every draw, so GIF layers keep playing.
        if (isAnimated)
            invalidate();
    }

    /**
     * Every path returns false, so the view's own onTouchEvent also receives each event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        int maskedAction = event.getAction() & MotionEvent.ACTION_MASK;

        switch(maskedAction)
        {
            case MotionEvent.ACTION_DOWN:
                // resize, rotate
                if (selectedLayer != null && (isTouchingCornerHandle(event) || isTouchingBottomHandle(event) || isTouchingSideHandle(event))) {
                    touchX = event.getX();
                    touchY = event.getY();
                    dragPoint.set(event.getX(), event.getY());
                    pointerCoords = null;
                    // Where handles overlap, the corner handle wins, then the bottom one, then the
                    // side one.
                    if (isTouchingCornerHandle(event)) {
                        gestureMode = 3;
                    } else if (isTouchingBottomHandle(event)) {
                        gestureMode = 4;
                    } else if (isTouchingSideHandle(event)) {
                        gestureMode = 5;
                    }
                    activeLayer = selectedLayer;
                    // The layer centre, and the distance and angle from it to the finger, are
                    // fixed here; each move scales and rotates around this centre.
                    layerCenter = activeLayer.getCenterPoint();
                    initialScaleDistance = distance(layerCenter.x, layerCenter.y, touchX, touchY);
                    initialRotation = angle(layerCenter.x, layerCenter.y, touchX, touchY);
                    // Snapshots the current transform. Every move rebuilds savedMatrix from this
                    // snapshot, so the deltas do not pile up.
                    activeLayer.originalMatrix.set(activeLayer.savedMatrix);
                    // Returning here skips the matrix copy and invalidate at the end; the first
                    // ACTION_MOVE performs them.
                    return false;
                }
                /*translate*/
                activeLayer = findLayerAt(event.getX(), event.getY());
                if (activeLayer == null) {
                    return false;
                }
                // Touching a layer other than the selected one rebuilds the cache from the new
                // order.
                if (selectedLayer != activeLayer) {
                    redrawLayers();
                }
                activeLayer.originalMatrix.set(activeLayer.savedMatrix);
                // For small layers, dragPoint sits 160 px below the finger. The first DRAG move
                // then gives offsetY = -160 and raises the layer by that much while the finger
                // stays on screen.
                touchLifted = activeLayer.isSmall();
                if (touchLifted) {
                    lastLiftTime = SystemClock.uptimeMillis();
                    activeLayer.matrix.postTranslate(0, -160);
                    dragPoint.set(event.getX(), event.getY() + 160);
                    touchX = event.getX();
                    touchY = event.getY();
                } else {
                    dragPoint.set(event.getX(), event.getY());
                }
                gestureMode = DRAG;
                pointerCoords = null;
                break;

            // A second finger switches the gesture to PINCH only when the fingers are more than 10
            // px apart. The transform is snapshotted again, so the pinch builds on the drag so
            // far.
            case MotionEvent.ACTION_POINTER_DOWN:
                if (activeLayer == null) {
                    break;
                }
                dragPoint.set(event.getX(event.getPointerCount()-1),event.getY(event.getPointerCount()-1));
                pinchStartDistance = pinchDistance(event);
                // scale only when the fingers are not too close
                if (pinchStartDistance > pinchThreshold) {
                    activeLayer.originalMatrix.set(activeLayer.savedMatrix);
                    pinchMidpoint = midpoint(pinchMidpoint, event);
                    dragPoint.set(pinchMidpoint.x,pinchMidpoint.y);
                    gestureMode = PINCH;
                }
                // Marks that two fingers are down; the PINCH move branch rotates only when this is
                // set.
                pointerCoords = new float[]{
                        event.getX(0),
                        event.getX(1),
                        event.getY(0),
                        event.getY(1)
                };
                pinchStartRotation = rotationAngle(event);
                break;

            case MotionEvent.ACTION_MOVE:
                if (activeLayer != null) {
                    if (touchLifted) {
                        touchX = event.getX();
                        touchY = event.getY();
                    }
                    // Corner handle: uniform scale about the centre plus rotation. Example: a
                    // finger moving from 100 px to 150 px away scales by 1.5, and one moving from
                    // 0° to 30° rotates by 30°.
                    if (gestureMode == 3) {
                        float newDistance = distance(layerCenter.x, layerCenter.y, event.getX(), event.getY());
                        float newAngle = angle(layerCenter.x, layerCenter.y, event.getX(), event.getY());
                        activeLayer.savedMatrix.set(activeLayer.originalMatrix);
                        activeLayer.savedMatrix.postScale(newDistance / initialScaleDistance, newDistance / initialScaleDistance, layerCenter.x, layerCenter.y);
                        // Animated layers are never rotated, by any handle or by a pinch.
                        if (!activeLayer.isAnimated()) {
                            activeLayer.savedMatrix.postRotate(newAngle - initialRotation, layerCenter.x, layerCenter.y);
                        }
                    } else if (gestureMode == 4) { /*width*/
                        float newDistance = distance(layerCenter.x, layerCenter.y, event.getX(), event.getY());
                        float newAngle = angle(layerCenter.x, layerCenter.y, event.getX(), event.getY());
                        activeLayer.savedMatrix.set(activeLayer.originalMatrix);
                        activeLayer.savedMatrix.preScale(newDistance / initialScaleDistance, 1, activeLayer.bitmap.getWidth() / 2, activeLayer.bitmap.getHeight() / 2);
                        if (!activeLayer.isAnimated()) {
                            activeLayer.savedMatrix.postRotate(newAngle - initialRotation, layerCenter.x, layerCenter.y);
                        }
                    } else if (gestureMode == 5) { /*height*/
                        float newDistance = distance(layerCenter.x, layerCenter.y, event.getX(), event.getY());
                        float newAngle = angle(layerCenter.x, layerCenter.y, event.getX(), event.getY());
                        activeLayer.savedMatrix.set(activeLayer.originalMatrix);
                        activeLayer.savedMatrix.preScale(1, newDistance / initialScaleDistance, activeLayer.bitmap.getWidth() / 2, activeLayer.bitmap.getHeight() / 2);
                        if (!activeLayer.isAnimated()) {
                            activeLayer.savedMatrix.postRotate(newAngle - initialRotation, layerCenter.x, layerCenter.y);
                        }
                    } else if (gestureMode == DRAG) {
                        activeLayer.savedMatrix.set(activeLayer.originalMatrix);
                        float offsetX = event.getX(0) - dragPoint.x;
                        float offsetY = event.getY(0) - dragPoint.y;
                        activeLayer.savedMatrix.postTranslate(offsetX, offsetY);
                    }
                    else if (gestureMode == PINCH) {
                        float newPinchDistance = pinchDistance(event);
                        if (newPinchDistance > pinchThreshold) {
                            activeLayer.savedMatrix.set(activeLayer.originalMatrix);
                            float scale = newPinchDistance / pinchStartDistance;
                            activeLayer.savedMatrix.postScale(scale,scale,pinchMidpoint.x,pinchMidpoint.y);
                            // Overwrites pinchMidpoint with the current midpoint, which the next
                            // move also uses as its scale pivot.
                            midpoint(pinchMidpoint, event);
                            activeLayer.savedMatrix.postTranslate(pinchMidpoint.x - dragPoint.x,pinchMidpoint.y - dragPoint.y);
                        }
                        // Rotates by the angle change since the second finger landed. The pivot is
                        // the matrix translation plus half the bitmap size scaled by MSCALE_X,
                        // which is the layer centre for an unrotated layer with equal x and y
                        // scale.
                        if (pointerCoords != null && event.getPointerCount() == 2) {
                            currentRotation = rotationAngle(event);
                            float deltaRotation = currentRotation - pinchStartRotation;
                            float[] values = new float[9];
                            activeLayer.savedMatrix.getValues(values);
                            float centerX = values[Matrix.MTRANS_X];
                            float centerY = values[Matrix.MTRANS_Y];
                            float scaleX = values[Matrix.MSCALE_X];
                            float width = scaleX * (activeLayer.bitmap.getWidth() / 2);
                            float height = scaleX * (activeLayer.bitmap.getHeight() / 2);
                            // rotate the layer when not anim sticker
                            if (!activeLayer.isAnimated()) {
                                activeLayer.savedMatrix.postRotate(deltaRotation, width + centerX, height + centerY);
                            }
                        }
                    }
                }
                break;

            // Runs both when the last finger lifts and when one extra finger leaves.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Only releases with a single pointer count towards double taps; a confirmed
                // double tap asks whether to remove the layer.
                if (event.getPointerCount() == 1 && isDoubleTap()) {
                    showRemoveLayerDialog();
                }

                // The layer under the gesture becomes the selection, or none if the touch missed
                // every layer.
                selectedLayer = activeLayer;

                if (activeLayer != null) {
                    if (event.getPointerCount() == 1) {
                        // After a quick release from a lifted drag, the drawn matrix is moved back
                        // down 160 px.
                        if (touchLifted && (SystemClock.uptimeMillis() - lastLiftTime) < liftTimeout) {
                            activeLayer.matrix.postTranslate(0, 160);
                        }
                        activeLayer = null;
                        gestureMode = 0;
                        pointerCoords = null;
                        touchLifted = false;
                    } else if (event.getPointerCount() == 2) {
                        activeLayer.originalMatrix.set(activeLayer.savedMatrix);
                        int index = 0;
                        if (event.getActionIndex() == 0) {
                            index = 1;
                        }
                        dragPoint.set(event.getX(index), event.getY(index));
                        gestureMode = DRAG;
                        pointerCoords = null;
                    }
                }

                break;
        }

        // Passes the gesture's transform to the matrix the layer is drawn with.
        if (activeLayer != null) {
            activeLayer.matrix.set(activeLayer.savedMatrix);
        }

        invalidate();
        return false;
    }


    /**
     * Adds a copy built by StickerItem's copy constructor on top of the stack, selects it, and
     * sets the filter sliders to its values.
     */
    public void pasteLayerCopy(StickerItem layer)
    {
        try {
            StickerItem newLayer = new StickerItem(layer);
            layers.add(newLayer);
            selectedLayer = layers.get(layers.size() - 1);

            syncControlsToLayer();
            // draw to layer
            drawPreviousLayer();
            // show layer
            invalidate();
        } catch (OutOfMemoryError e) {
            Toast.makeText(context, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
            CrashReporter.logException("error adding bitmap layer on paste menu", e);
        }
    }

    /**
     * Yes removes the selected layer; No cancels the dialog.
     */
    public void showRemoveLayerDialog() {
        final DialogInterface.OnClickListener removeLayerListener = (dialog, which) -> onRemoveLayerClick(dialog, which);

        AlertDialog removeDialog = new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.confirm_remove_image_layer_paste))
                .setPositiveButton(context.getString(R.string.dialog_yes), removeLayerListener)
                .setNegativeButton(context.getString(R.string.dialog_no), removeLayerListener)
                .show();

        removeDialog.setCancelable(true);
    }

    /**
     * Places a new text layer centred horizontally at three quarters of the displayed image
     * height, and selects it.
     */
    public void addLayerLowerThird(TextBitmapRenderer textRenderer){
        try{
            // add text as layer
            Matrix matrix = new Matrix();
            matrix.setTranslate(matrixValues[Matrix.MTRANS_X], matrixValues[Matrix.MTRANS_Y]);

            StickerItem layer = new StickerItem(textRenderer, matrix);
            // set matrix after textRenderer has been drawn successfully
            matrix.postTranslate(((baseBitmap.getWidth() * matrixValues[Matrix.MSCALE_X]) / 2) - (layer.bitmap.getWidth() / 2), ((baseBitmap.getHeight() * matrixValues[Matrix.MSCALE_Y]) / 4 * 3) - (layer.bitmap.getHeight() / 2));

            layers.add(layer);
            // set last layer added
            selectedLayer = layers.get(layers.size() - 1);
            // draw to layer
            drawPreviousLayer();
            // show layer
            invalidate();
        }
        catch (OutOfMemoryError e)
        {
            Toast.makeText(context, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Renders the emoji text through createTextBitmap, then centres it on the image the same way
     * addBitmapLayer does.
     */
    public void addEmojiLayer(emojicon.emoji.Emoji emoji){
        try
        {
            Matrix matrix = new Matrix();
            Bitmap bitmap = createTextBitmap(emoji.getEmoji());
            matrix.setTranslate(matrixValues[Matrix.MTRANS_X],matrixValues[Matrix.MTRANS_Y]);
            matrix.postTranslate((baseBitmap.getWidth() * matrixValues[Matrix.MSCALE_X]) / 2 - (bitmap.getWidth() / 2),(baseBitmap.getHeight() * matrixValues[Matrix.MSCALE_Y]) / 2 - (bitmap.getHeight() / 2));

            StickerItem layer = new StickerItem(bitmap, matrix);

            layers.add(layer);
            // set last layer added
            selectedLayer = layers.get(layers.size() - 1);
            // draw to layer
            drawPreviousLayer();
            // show layer
            invalidate();
        }
        catch (OutOfMemoryError e) {
            Toast.makeText(context, outOfMemoryMessage, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * setCancelable(false) keeps back presses and outside taps from closing it, so it closes only
     * through Save, which opens the activity's GIF limit popup, or Cancel.
     */
    public void showPresaveDialog(StickerPack stickerPack)
    {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_presave_max_gif);

        dialog.setCancelable(false);

        Button buttonSave = dialog.findViewById(R.id.buttonSave);
        Button buttonCancel = dialog.findViewById(R.id.buttonCancel);

        buttonSave.setOnClickListener(view -> onSaveConfirm(dialog, stickerPack, view));

        buttonCancel.setOnClickListener(view -> dialog.cancel());

        dialog.show();
    }

    /**
     * Same uncached Glide load as loadImageFromUri, but from a file path.
     */
    public void loadFileLayer(String path)
    {
        File layerFile = new File(path);

        Glide.with(context.getApplicationContext())
                .asBitmap()
                .load(layerFile)
                .apply(
                        new RequestOptions()
                                .format(DecodeFormat.PREFER_ARGB_8888)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                )
                .listener(layerLoadListener)
                .submit();
    }

    /**
     * Entry point for saving. Animated mode first needs a GIF layer; Yes leads into
     * onSaveDialogClick and Keep editing cancels.
     */
    public void showSaveDialog() {
        if (!checkAnimatedSticker()) {
            return;
        }

        final DialogInterface.OnClickListener saveDialogListener = (dialog, which) -> onSaveDialogClick(dialog, which);

        AlertDialog saveDialog = new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.confirm_save_image))
                .setPositiveButton(context.getString(R.string.dialog_yes), saveDialogListener)
                .setNegativeButton(context.getString(R.string.dialog_keep_editing), saveDialogListener)
                .show();

        saveDialog.setCancelable(true);
    }

    /**
     * Keeps the base bitmap, so later layer centring and static saving can read its size.
     */
    @Override
    public void setImageBitmap(Bitmap bm)
    {
        super.setImageBitmap(bm);
        this.baseBitmap = bm;
    }

    /**
     * The three filter setters act on the selected layer and do nothing when there is none.
     */
    public void setLastTouchedBitmapBrightness(float level){
        if (selectedLayer == null) {
            return;
        }
        selectedLayer.setBrightness(level);
        invalidate();
    }

    public void setLastTouchedBitmapContrast(float level){
        if (selectedLayer == null) {
            return;
        }
        selectedLayer.setContrast(level);
        invalidate();
    }

    public void setLastTouchedBitmapSaturation(float level){
        if (selectedLayer == null) {
            return;
        }
        selectedLayer.setSaturation(level);
        invalidate();
    }

    /**
     * Like loadImageFromUri, but the result goes to cropLoadListener, which adds it as an oval
     * cut-out.
     */
    public void loadCroppedUri(Uri uri)
    {
        Glide.with(context.getApplicationContext())
                .asBitmap()
                .load(uri)
                .apply(
                        new RequestOptions()
                                .format(DecodeFormat.PREFER_ARGB_8888)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                )
                .listener(cropLoadListener)
                .submit();
    }

    /**
     * Euclidean distance between two points. Example: (0,0) and (6,8) give 10.
     */
    protected float distance(float x1, float y1, float x2, float y2)
    {
        double deltaX = x1 - x2;
        double deltaY = y1 - y2;
        return (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    /**
     * Angle in degrees of the vector from point 2 to point 1, in the range -180 to 180. Example:
     * centre (0,0) and finger (10,0) give atan2(0, -10) = 180°. Only the change in this angle is
     * used for rotation.
     */
    protected float angle(float x1, float y1, float x2, float y2)
    {
        float deltaX = x1 - x2;
        float deltaY = y1 - y2;
        double radians = Math.atan2(deltaY, deltaX);
        return (float)Math.toDegrees(radians);
    }

    /**
     * Counts the layers that report isAnimated, across the whole stack.
     */
    public int countAnimatedLayers()
    {
        int result = 0;
        for (int c = 0; c < layers.size(); c++)
        {
            if (layers.get(c).isAnimated())
                result++;
        }
        return result;
    }

    /**
     * The list is empty after clear, so the size check always leads to a null selection before the
     * cache is wiped.
     */
    public void clearAllLayers() {
        layers.clear();
        activity.setOptionVisibility("all", false);
        if (layers.size() > 0) {
            selectedLayer = layers.get(layers.size() - 1);
        } else {
            selectedLayer = null;
        }
        redrawLayers();
        invalidate();
    }

    /**
     * Builds an animated WEBP with FFmpeg. A transparent 512x512 frame is the first input, each
     * GIF layer is added as its own input with its transform, and each static layer is flattened
     * into its own 512x512 PNG input. The output is encoded with up to three settings until it is
     * below 500 KiB; after that the pack is updated and the tray icon is saved.
     */
    private class SaveAnimatedStickerTask extends AsyncTask<Void, Void, Boolean>{
        private String stickerName;
        private String errorMessage;
        private final StickerPack stickerPack;

        public SaveAnimatedStickerTask(StickerPack stickerPack){
            this.stickerPack = stickerPack;
        }

        /**
         * Returns false on any exception, and doInBackground then aborts the task.
         */
        private boolean saveBitmapToFile(Bitmap bm, File saveTo)
        {
            try
            {
                FileOutputStream fos = new FileOutputStream(saveTo);
                // PNG is lossless, so the quality argument does not change the output here.
                bm.compress(Bitmap.CompressFormat.PNG,imageQuality,fos);
                fos.flush();
                fos.close();
                return true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return false;
            }
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // One 512x512 buffer serves the base frame, every static layer and the tray icon, and
            // it is erased between uses.
            Bitmap frameBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
            Matrix mtx = new Matrix();

            if (layers.size() > 0) {
                FFmpegCommandBuilder ffmpegBuilder;

                File baseFrameFile = StickerHelper.getTempFile(context, "base",
                        context.getString(R.string.temp_animatedsticker_layer_extension));
                String storeDir;

                // The buffer is still blank at this point, so the first FFmpeg input is a fully
                // transparent frame.
                if (!saveBitmapToFile(frameBitmap, baseFrameFile))
                    return false;

                ffmpegBuilder = new FFmpegCommandBuilder();
                ffmpegBuilder.addInput(new FFmpegCommandBuilder.Input(baseFrameFile.toString()));

                Canvas cv = new Canvas(frameBitmap);

                // Stickers go into a folder named after the pack's identifier under the paste
                // directory.
                storeDir = StickerHelper.getBaseStickerDir(context) +
                        context.getString(R.string.paste_directory) + "/" + stickerPack.identifier;

                stickerName = StickerHelper.generatePhotoName(context);

                // In tray-icon-only mode no sticker is encoded; only the tray icon below is
                // written.
                if (!activity.onlyGenerateTrayIcon) {
                    // Finds the GIF with the longest duration and its index; on a tie the first
                    // one wins.
                    int maxDuration = 0, gifLayerCount = 0, gifLayerIndex = 0;
                    for (int c = 0; c < layers.size(); c++)
                    {
                        if (layers.get(c).isAnimated()) {
                            gifLayerCount++;
                            if (maxDuration < layers.get(c).movie.duration()) {
                                maxDuration = layers.get(c).movie.duration();
                                gifLayerIndex = c;
                            }
                        }
                    }

                    int idx = -1;
                    for (StickerItem layer : layers) {
                        idx++;
                        String options = "";
                        if (layer.isAnimated()) {
                            // GIFs lasting 10 s or more are cut to 9.5 s.
                            if (layer.movie != null && layer.movie.duration() >= 10000)
                                options += "-t 9.5 ";

                            // only the longest gif keeps its own loop when several are combined
                            if (gifLayerCount > 1 && idx != gifLayerIndex)
                                options += "-ignore_loop 0 ";

                            // The GIF file is passed with the transform the layer builds from
                            // matrixValues and mtx, plus the options collected above.
                            ffmpegBuilder.addInput(new FFmpegCommandBuilder.Input(layer.file.toString(), layer.getTransformMatrix(matrixValues, mtx), options));
                        } else {
                            // The buffer is erased first so no earlier layer shows through. Each
                            // static layer is written to its own temp file named by its index,
                            // which replaces layer.file.
                            frameBitmap.eraseColor(Color.TRANSPARENT);
                            layer.drawTransformed(cv, matrixValues, mtx);
                            layer.file = StickerHelper.getTempFile(context, String.valueOf(idx),
                                    context.getString(R.string.temp_animatedsticker_layer_extension));

                            if (!saveBitmapToFile(frameBitmap, layer.file))
                                return false;

                            ffmpegBuilder.addInput(new FFmpegCommandBuilder.Input(layer.file.toString()));
                        }
                    }
                    File dir = new File(storeDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File file = new File(storeDir, stickerName);
                    ffmpegBuilder.setOutputPath(file.toString());

                    // Retry steps: attempt 0 uses q 30 at 15 fps, attempt 1 uses q 29 at 12 fps,
                    // and attempt 2 uses q 25 at 8 fps.
                    int[] qualityLevels = {30, 29, 25};
                    int[] frameRateLevels = {15, 12, 8};
                    String error = null;

                    boolean success = false;
                    List<Integer> retrySizes = new ArrayList<>();
                    for (int retryCount = 0; retryCount < 3; retryCount++)
                    {
                        ffmpegBuilder.setExtraOptions("-vcodec libwebp_anim -loop 0 -q:v " + qualityLevels[retryCount]);
                        ffmpegBuilder.setPostFilter("fps=" + frameRateLevels[retryCount]);
                        try {
                            // The returned value divided by 1024 is treated as the file size in
                            // KiB. Example: 600000 gives 585, which is over the limit, so the file
                            // is deleted and the next setting is tried.
                            long fileSize = ffmpegBuilder.execute() / 1024;

                            Log.d("PASTE_VIEW", "save anim sticker. File size:"+fileSize+". Retry:"+retryCount);

                            // After the third oversized result, a size-limit message is kept for
                            // onPostExecute to show.
                            if (fileSize >= 500)
                            {
                                Log.d("PASTE_VIEW", "anim sticker size is more than size limit");
                                retrySizes.add((int)fileSize);
                                error = "failed to save anim sticker, the size is more than limit. Retries size:"+retrySizes.toString();

                                file.delete();

                                if (retryCount == 2)
                                    errorMessage = activity.getString
                                            (R.string.failed_save_size_more_than_anim_sticker_size_limit);
                            }
                            else
                            {
                                Log.d("PASTE_VIEW","success save anim sticker");
                                success = true;
                                break;
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("PASTE_VIEW", "failed to build ffmpeg command. err: " + e.getMessage());
                            error = "failed to build ffmpeg command. err: " + e.getMessage();
                            break;
                        }
                    }

                    // A failure returns before the temp files are cleared and the pack is updated.
                    if (!success)
                    {
                        Log.d("PASTE_VIEW","failed save anim sticker. error : "+error);
                        CrashReporter.logException(error, null);
                        return false;
                    }

                    StickerHelper.clearTempFiles(context);

                    // These StickerHelper calls update the pack's sticker count and metadata for
                    // the new sticker and announce the change.
                    StickerHelper.adjustEmptyStickers(context, stickerPack, 1);

                    StickerHelper.resetStickerPackMetadata(context, stickerPack.identifier);

                    StickerHelper.notifyStickerPacksChanged(context);
                }

                // save packs tray icon
                frameBitmap.eraseColor(Color.TRANSPARENT);
                for (StickerItem layer : layers) {
                    layer.drawTransformed(cv, matrixValues, mtx);
                }
                StickerHelper.saveTrayIconPng(context, storeDir, frameBitmap,
                        context.getString(R.string.tray_icon_name), true, activity.onlyGenerateTrayIcon);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // If the activity was destroyed during the save, no UI work is done.
            if (activity.isDestroyed()) return;

            progressDialog.dismiss();
            // Tray-only mode reports success and closes the activity whatever doInBackground
            // returned.
            if (activity.onlyGenerateTrayIcon) {
                Toast.makeText(context, getResources().getString(R.string.notice_success_save_sticker_tray), Toast.LENGTH_LONG).show();
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("only_generate_tray_icon", true));
                activity.finish();
            } else {
                if (isSuccess) {
                    Toast.makeText(context, getResources().getString(R.string.notice_success_save_sticker), Toast.LENGTH_LONG).show();

                    if (isAnimated) {
                        AppUtils.incrementAnimatedStickerCount(context);
                        // Saves with at least two GIF layers are counted separately from the total
                        // of animated saves.
                        if (hasMultipleAnimatedLayers()) {
                            AppUtils.incrementAnimatedStickerLimitCount(context);
                        }
                    }

                    // Returns the new sticker's name and its pack's identifier and name to the
                    // caller before closing.
                    Intent result = new Intent()
                            .putExtra("new_sticker_name", stickerName)
                            .putExtra("sticker_pack_identifier", stickerPack.identifier)
                            .putExtra("sticker_pack_name", stickerPack.name);
                    activity.setResult(Activity.RESULT_OK, result);
                    activity.finish();
                    // Checked after the counters have grown; no interstitial is shown when the
                    // limit dialog is now due.
                    if (!shouldShowAnimLimit()) {
                        showInterstitialAd();
                    }
                }
                else {
                    // The size-limit message wins over the generic failure text.
                    if (errorMessage != null && !errorMessage.isEmpty()) {
                        Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.notice_failed_save_paste_photo), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Replaces any progress dialog that is still showing, so only one stays on screen.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(context, R.style.ProgressBar);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getResources().getString(R.string.progress_saving_paste_image));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

    /**
     * Save sticker
     */
    private class SaveStickerTask extends AsyncTask<StickerPack, Void, String> {
        /**
         * Set only after the sticker file has been written and the pack updated. onPostExecute
         * reads this flag, because the returned name is set even when the save failed.
         */
        Boolean saveSucceeded;
        private Paint copyPaint;
        private StickerPack stickerPack;
        @Override
        protected void onPreExecute() {
            saveSucceeded = false;

            copyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            copyPaint.setFilterBitmap(true);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(context, R.style.ProgressBar);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getResources().getString(R.string.progress_saving_paste_image));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(StickerPack... params) {
            // Without a pack the task returns a null name, and saveSucceeded stays false.
            if (params[0] == null) {
                return null;
            }

            // Transparent canvas the size of the base image. The layers are first drawn in image
            // coordinates, so the visible content can be measured.
            Bitmap stickerBitmap = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
            stickerBitmap.eraseColor(Color.TRANSPARENT);
            if (layers.size() > 0) {
                Canvas canvas = new Canvas(stickerBitmap);
                for (StickerItem layer : layers) {
                    layer.drawCropped(canvas, matrixValues);
                }

                // Bounding box of the pixels the composed layers made non-transparent.
                CropBounds contentBounds = BitmapTrimmer.findContentBounds(stickerBitmap);

                // The sticker itself is 512x512, whatever the base image's size.
                stickerBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
                canvas = new Canvas(stickerBitmap);
                // Example: content of 200x100 scales by 2.4 to 480x240 and is centred, landing at
                // (16,136)-(496,376).
                Matrix fitMatrix = new Matrix();
                // fit the content into the 512px sticker with a 16px padding
                fitMatrix.setRectToRect(contentBounds.getRect(),
                        new RectF(16, 16, 496, 496),
                        Matrix.ScaleToFit.CENTER);
                // The layers are drawn again through fitMatrix, rather than copying pixels from
                // the measuring bitmap.
                for (StickerItem layer : layers) {
                    layer.drawTransformed(canvas, matrixValues,
                            fitMatrix);
                }
                Log.d("FINAL STICKER SIZE", "WIDTH: " + stickerBitmap.getWidth() + ", HEIGHT: " + stickerBitmap.getHeight() + String.format(", POINTS: left:%d | top:%d | right:%d | bottom:%d", contentBounds.getLeft(), contentBounds.getTop(), contentBounds.getRight(), contentBounds.getBottom()));
            }

            // save the sticker as webp
            String storeDir;
            String stickerName;
            storeDir = StickerHelper.getBaseStickerDir(context) +
                    context.getString(R.string.paste_directory) + "/" + params[0].identifier;
            stickerName = StickerHelper.generatePhotoName(context);

            // Kept on the task so onPostExecute can name the pack in its result.
            stickerPack = params[0];
            if (!activity.onlyGenerateTrayIcon) {
                File dir = new File(storeDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File file = new File(storeDir, stickerName);

                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    // WEBP at the quality from preferences; the file name comes from
                    // generatePhotoName.
                    stickerBitmap.compress(Bitmap.CompressFormat.WEBP, imageQuality, fos);
                    fos.flush();
                    fos.close();

                    StickerHelper.adjustEmptyStickers(context, params[0], 1);

                    StickerHelper.resetStickerPackMetadata(context, params[0].identifier);

                    StickerHelper.notifyStickerPacksChanged(context);
                    saveSucceeded = true;
                } catch (NullPointerException exc) {
                    exc.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The tray icon is written in both modes, from the final 512x512 bitmap, or from the
            // transparent base-sized copy when there are no layers.
            StickerHelper.saveTrayIconPng(context, storeDir, stickerBitmap,
                    context.getString(R.string.tray_icon_name), true, activity.onlyGenerateTrayIcon);

            return stickerName;
        }

        @Override
        protected void onPostExecute(String stickerName) {
            // If the activity was destroyed during the save, no UI work is done.
            if (activity.isDestroyed()) return;

            progressDialog.dismiss();

            if (activity.onlyGenerateTrayIcon) {
                Toast.makeText(context, getResources().getString(R.string.notice_success_save_sticker_tray), Toast.LENGTH_LONG).show();
                activity.setResult(Activity.RESULT_OK, new Intent().putExtra("only_generate_tray_icon", true));
                activity.finish();
            } else {
                if (saveSucceeded) {
                    Toast.makeText(context, getResources().getString(R.string.notice_success_save_sticker), Toast.LENGTH_LONG).show();
                    Intent result = new Intent()
                            .putExtra("new_sticker_name", stickerName)
                            .putExtra("sticker_pack_identifier", stickerPack.identifier)
                            .putExtra("sticker_pack_name", stickerPack.name);
                    activity.setResult(Activity.RESULT_OK, result);
                    activity.finish();
                    // Unlike the animated task, the static task shows the interstitial after every
                    // successful save, with no limit check.
                    showInterstitialAd();
                } else {
                    Toast.makeText(context, getResources().getString(R.string.notice_failed_save_paste_photo), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
