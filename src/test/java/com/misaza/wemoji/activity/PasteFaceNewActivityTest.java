/*
 * Robolectric tests that act on the sticker editor through its buttons, grids, dialogs and
 * activity results, then inspect the PasteView's private layers list by reflection, the layers'
 * matrices and paints, and the files and pack metadata written on save. Before each test the
 * editor's tutorial flag is set, the activity is started and its PasteView is taken from the
 * layout. frame() measures, lays out and draws the screen at 480 by 800, so views that appear once
 * a layer is selected are updated. Picker and cropper answers are fed back with receiveResult, and
 * layers that load asynchronously are awaited with waitFor. cropAndReturn runs a real
 * CropperActivity and relays its result.
 */
package com.misaza.wemoji.activity;

import static com.misaza.wemoji.UiWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import com.misaza.wemoji.R;
import com.misaza.wemoji.customview.PasteView;
import com.misaza.wemoji.lib.bgeraser.EraserActivity;
import com.misaza.wemoji.module.cropper.CropperActivity;
import com.misaza.wemoji.walib.StickerPack;
import com.misaza.wemoji.walib.StickerPackStore;
import com.xw.repo.BubbleSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.sticker.model.StickerItem;
import app.sticker.model.TextBitmapRenderer;
import app.stickers.AppUtils;
import app.stickers.StickerHelper;

/** The sticker editor as a user drives it: layers, tools, the cropper's modes and saving. */
@RunWith(RobolectricTestRunner.class)
public class PasteFaceNewActivityTest {

    /**
     * Started afresh for each test by startEditor.
     */
    private PasteFaceNewActivity activity;
    /**
     * The editor's canvas, whose private layers field the tests read through layers().
     */
    private PasteView pasteView;

    @Before
    public void startEditor() {
        // the first-run tap target is the home screen's business, not these tests'
        AppUtils.saveFlag(RuntimeEnvironment.getApplication(), "PASTE_STICKER_TUTORIAL", true);
        ActivityController<PasteFaceNewActivity> controller = Robolectric.buildActivity(PasteFaceNewActivity.class).setup();
        activity = controller.get();
        // The PasteView is expected as the first child of this container; the cast fails if the
        // layout places something else there.
        pasteView = (PasteView) ((ViewGroup) activity.findViewById(R.id.relativeLayoutPasteFaceView)).getChildAt(0);
        // An initial frame gives the PasteView its size before any layer is added.
        frame();
    }

    @Test
    public void photoLayerSavedIntoNewPackGives512WebpAndResultForHome() throws Exception {
        activity.findViewById(R.id.optionAddPhotoButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // A solid red 200 by 100 PNG in the cache dir is returned as the picked photo.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(redPng(200, 100))));
        // The picked photo is loaded asynchronously, so the test waits until it becomes a layer.
        waitFor(() -> layers().size() == 1);
        frame();

        // Saving asks for confirmation first; idling after the positive button lets the posted
        // work open the create-pack dialog.
        activity.findViewById(R.id.buttonPasteSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // no pack yet: the create-pack dialog comes up
        Dialog create = ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.etStickerPackName)).setText("Red things");
        ((EditText) create.findViewById(R.id.etStickerPackAuthor)).setText("Tester");
        create.findViewById(R.id.buttonSave).performClick();
        // A successful save sets the result and finishes the editor, which is what the wait
        // watches for.
        waitFor(() -> activity.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("Red things", result.getStringExtra("sticker_pack_name"));
        String packId = result.getStringExtra("sticker_pack_identifier");
        // The sticker's path is rebuilt from the pack root, the returned pack id and the returned
        // file name, so these must agree with where the save wrote it.
        File packDir = new File(StickerHelper.getStickerPackRootDir(activity), packId);
        File sticker = new File(packDir, result.getStringExtra("new_sticker_name"));
        assertTrue(sticker.getName().endsWith(".webp"));
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding only the bounds fills outMimeType, proving the file is real WebP and not just
        // named like one; the returned bitmap is null here and ignored.
        options.inJustDecodeBounds = true;
        decode(sticker, options);
        assertEquals("image/webp", options.outMimeType);
        Bitmap saved = decode(sticker, null);
        // The output is 512 by 512 whatever the source size.
        assertEquals(512, saved.getWidth());
        assertEquals(512, saved.getHeight());
        // the photo is fitted to the sticker: red in the middle, transparent above and below it
        int middle = saved.getPixel(256, 256);
        assertTrue(Color.red(middle) > 200 && Color.green(middle) < 60 && Color.alpha(middle) > 200);
        assertEquals(0, Color.alpha(saved.getPixel(256, 4)));
        // the pack's metadata names the first sticker's tray icon, which is written beside it
        StickerPack pack = StickerHelper.findStickerPackById(StickerPackStore.getAllStickerPacks(activity), packId);
        assertEquals(activity.getString(R.string.tray_icon_name), pack.trayImageFile);
        // The tray icon written for the first sticker of a new pack is 96 pixels wide.
        assertEquals(96, decode(new File(packDir, pack.trayImageFile), null).getWidth());
    }

    @Test
    public void emojiBecomesLayer() {
        activity.findViewById(R.id.optionAddEmojiButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.windowAddEmojiView).getVisibility());
        // Position 0 of the emoji grid is clicked, which adds a layer and selects it.
        clickEmoji(0);

        assertEquals(1, layers().size());
        StickerItem layer = layers().get(0);
        // The test expects type 1 for a layer made from an emoji.
        assertEquals(1, layer.type);
        assertTrue(layer.bitmap.getWidth() > 0);
        frame(); // the selected layer shows its buttons
        assertEquals(View.VISIBLE, activity.findViewById(R.id.optionAddFilterTopButton).getVisibility());
    }

    @Test
    public void brightnessSliderSetsColourFilterOfSelectedBitmapLayer() {
        // Any emoji works; position 3 is used and the new layer is selected.
        clickEmoji(3);
        frame();
        StickerItem layer = layers().get(0);
        // A new layer starts with brightness 0.
        assertEquals(0f, layer.getBrightness(), 0f);

        activity.findViewById(R.id.optionAddFilterTopButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.windowAddFilterView).getVisibility());
        frame();
        BubbleSeekBar brightness = activity.findViewById(R.id.sbBrightness);
        // The drag stays at mid-height; it starts at the middle of the bar and moves to its last
        // pixel, which drives the slider to its maximum.
        float y = brightness.getHeight() / 2f;
        brightness.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, brightness.getWidth() / 2f, y));
        brightness.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, brightness.getWidth() - 1, y));
        // The change toast shows while the finger is still down.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toastFilterChange).getVisibility());
        brightness.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, brightness.getWidth() - 1, y));

        // Releasing at the end gives a brightness of 100, within half a unit of rounding.
        assertEquals(100f, layer.getBrightness(), 0.5f);
        ColorMatrix matrix = new ColorMatrix();
        ((ColorMatrixColorFilter) layer.paint.getColorFilter()).getColorMatrix(matrix);
        assertTrue(matrix.getArray()[4] > 200); // red offset of a full brightness
        // The toast is hidden once the finger lifts.
        assertEquals(View.GONE, activity.findViewById(R.id.toastFilterChange).getVisibility());
    }

    @Test
    public void copyFlipSendBackwardAndDeleteChangeTheLayers() {
        clickEmoji(0);
        // The second emoji is added last, so it is the selected layer.
        clickEmoji(1);
        frame();
        StickerItem first = layers().get(0);
        StickerItem second = layers().get(1);

        activity.findViewById(R.id.optionCopyTopButton).performClick();
        assertEquals(3, layers().size());
        StickerItem copy = layers().get(2);
        // Copy acts on the selection, shares its bitmap rather than copying it, shifts it 30
        // pixels right and selects the copy.
        assertSame(second.bitmap, copy.bitmap);
        assertEquals(translateX(second) + 30, translateX(copy), 0.01f);

        activity.findViewById(R.id.optionFlipHorizontalTopButton).performClick();
        // Flip changes only the selected copy's horizontal scale sign and leaves the layer it came
        // from alone.
        assertTrue(scaleX(copy) < 0);
        assertTrue(scaleX(second) > 0);

        activity.findViewById(R.id.optionSendBackwardTopButton).performClick();
        // Send backward moves the selected copy to index 0 while the other two keep their order.
        assertSame(copy, layers().get(0));
        assertSame(first, layers().get(1));
        assertSame(second, layers().get(2));

        // the selection is now the top layer: delete removes just that one
        activity.findViewById(R.id.optionDeleteTopButton).performClick();
        assertEquals(2, layers().size());
        assertFalse(layers().contains(second));
    }

    @Test
    public void copyOfAnImmutableImageLayerAndAnEmptyTextLayerAreAdded() {
        Bitmap decoded = BitmapFactory.decodeResource(activity.getResources(), R.drawable.default_tray_icon);
        // decodeResource gives an immutable bitmap, so copying must not depend on changing the
        // source pixels.
        assertFalse(decoded.isMutable());
        pasteView.addBitmapLayer(decoded);
        frame();
        activity.findViewById(R.id.optionCopyTopButton).performClick();
        assertEquals(2, layers().size());

        pasteView.removeSelectedLayer();
        // Each removal takes the current selection, so two calls remove the copy and then the
        // original, leaving the list empty.
        pasteView.removeSelectedLayer();
        // A text layer with empty text is still added as a layer.
        pasteView.addTextLayer(new TextBitmapRenderer(activity, "", 3, "0", Color.BLACK, Color.WHITE, 0));
        assertEquals(1, layers().size());
        // Drawing a frame with that empty text layer must complete without throwing.
        frame();
    }

    @Test
    public void longPressOnTheAddCellShowsNoDetails() {
        GridView faces = activity.findViewById(R.id.gridView);
        Dialog before = ShadowDialog.getLatestDialog();
        // Position 0 is the add cell; a long press on it must open no details dialog, so the
        // latest dialog stays the same object.
        faces.getOnItemLongClickListener().onItemLongClick(faces, null, 0, 0);
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void cropperModesRouteToTheirScreens() throws Exception {
        // A 300 by 200 photo, reused for every mode, each of which adds its own round trip through
        // the cropper.
        File photo = redPng(300, 200);

        Intent cut = cropAndReturn(photo, R.id.radioModeCutFace);
        // After the cut-face round trip, the editor's next started-for-result intent is the screen
        // that mode leads to, given the cropped file's uri.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CutFaceActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(cropUri(cut), started.getParcelableExtra(PasteFaceNewActivity.IMAGE_URI));
        assertNotEquals(Uri.fromFile(photo), cropUri(cut)); // the cropped part, not the photo
        Bitmap cropped = decode(new File(cropUri(cut).getPath()), null);
        assertEquals(160, cropped.getWidth()); // 80% of the shorter side, square
        assertEquals(160, cropped.getHeight());

        cropAndReturn(photo, R.id.radioModeEraser);
        assertEquals(EraserActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Photo mode returns the picked file itself, and the editor loads it as a layer.
        Intent whole = cropAndReturn(photo, R.id.radioModePhoto);
        assertEquals(Uri.fromFile(photo), cropUri(whole));
        waitFor(() -> layers().size() == 1);

        cropAndReturn(photo, R.id.radioModeOval);
        waitFor(() -> layers().size() == 2);
        Bitmap oval = layers().get(1).bitmap;
        // Oval mode's layer is transparent at its corner and opaque red at its centre.
        assertEquals(0, Color.alpha(oval.getPixel(0, 0)));
        assertEquals(Color.RED, oval.getPixel(oval.getWidth() / 2, oval.getHeight() / 2));
    }

    /** Opens the cropper from the cut objects panel's "+" cell, picks the photo and a mode, returns its result to the editor. */
    private Intent cropAndReturn(File photo, int modeButton) {
        GridView faces = activity.findViewById(R.id.gridView);
        // Clicking position 0, the add cell, starts the cropper for a result.
        faces.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult toCropper = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CropperActivity.class.getName(), toCropper.intent.getComponent().getClassName());

        // The cropper is built from the editor's own intent so it gets the same extras, and it
        // starts its photo picker during setup.
        CropperActivity cropper = Robolectric.buildActivity(CropperActivity.class, toCropper.intent).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(cropper).getNextStartedActivityForResult();
        shadowOf(cropper).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        cropper.findViewById(modeButton).performClick();
        cropper.findViewById(R.id.buttonCropDone).performClick();
        assertTrue(cropper.isFinishing());
        Intent result = shadowOf(cropper).getResultIntent();
        // The cropper's code and intent go back under the editor's original request, as the system
        // would deliver them.
        shadowOf(activity).receiveResult(toCropper.intent, shadowOf(cropper).getResultCode(), result);
        return result;
    }

    private static Uri cropUri(Intent result) {
        // CropImage reads the crop result out of the returned extras.
        return com.theartofdev.edmodo.cropper.CropImage.getActivityResult(result).getUri();
    }

    private void clickEmoji(int position) {
        GridView emojis = activity.findViewById(R.id.emojiGrid);
        // The emoji grid's item id is the same as its position.
        emojis.performItemClick(null, position, position);
    }

    private List<StickerItem> layers() {
        // The field name must match PasteView's private field; the copy keeps later edits from
        // changing a list a test already holds.
        return new ArrayList<>(ReflectionHelpers.<List<StickerItem>>getField(pasteView, "layers"));
    }

    private static float translateX(StickerItem layer) {
        return values(layer)[Matrix.MTRANS_X];
    }

    private static float scaleX(StickerItem layer) {
        return values(layer)[Matrix.MSCALE_X];
    }

    private static float[] values(StickerItem layer) {
        // A Matrix has nine values, indexed by the MSCALE_X, MTRANS_X and other constants.
        float[] values = new float[9];
        layer.matrix.getValues(values);
        return values;
    }

    /** Lays out and draws one frame of the screen, as the device would. */
    private void frame() {
        View decor = activity.getWindow().getDecorView();
        // EXACTLY fixes the screen at 480 by 800 whatever the views ask for.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        // Drawing into a throwaway bitmap runs every view's drawing code, the editor's layers
        // included.
        decor.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
    }


    private static MotionEvent touch(int action, float x, float y) {
        // Down time and event time are the same; the gesture is built one event at a time.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    /** decodeFile is avoided: on Java 17 Robolectric cannot reach FileDescriptor's field when it closes the file. */
    private static Bitmap decode(File file, BitmapFactory.Options options) throws Exception {
        // With inJustDecodeBounds set in the options, decodeStream returns null and only fills the
        // options.
        try (FileInputStream in = new FileInputStream(file)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * The file name carries the size, so photos of different sizes never overwrite each other in
     * the cache dir.
     */
    private File redPng(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(activity.getCacheDir(), "photo_" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Decoding the written file back checks the PNG is readable before a test hands it out.
        assertNotNull(decode(file, null));
        return file;
    }
}
