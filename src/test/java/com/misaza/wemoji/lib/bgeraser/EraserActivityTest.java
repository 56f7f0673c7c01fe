/*
 * Robolectric tests for the background eraser. setUp writes a 200 x 200 PNG that is red below x =
 * 120 and blue from there on, opens EraserActivity on its file URI, waits for EraserView to load
 * it, and records the loaded size and the cursor radius at offset 0. The tests drive the screen
 * with UiWait touches and clicks. They read maskBitmap, where full alpha means erased, and then
 * the PNG that Save returns. Three smaller tests cover SmoothEdgeView without an image,
 * BitmapUtils.toBitmap on a shape drawable, and the eraser keeping its height across modes.
 */
package com.misaza.wemoji.lib.bgeraser;

import static com.misaza.wemoji.UiWait.touch;
import static com.misaza.wemoji.UiWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import com.misaza.wemoji.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** Background eraser: magic erase on a red | blue image, undo / redo, and Done -> smooth edge -> Save. */
@RunWith(RobolectricTestRunner.class)
public class EraserActivityTest {
    private static final int RED = Color.RED, BLUE = Color.BLUE;
    private EraserActivity activity;
    private EraserView eraser;
    /**
     * Size of the image as EraserView holds it; all points below are taken as fractions of it
     * rather than of 200.
     */
    private int w, h;
    /**
     * Cursor radius at offset 0, in the same pixel units as maskBitmap, since erased() is checked
     * at cx ± radius.
     */
    private float radius;

    @Before
    public void setUp() throws Exception {
        // 200 x 200: red left of x = 120, blue from there on.
        Bitmap src = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        src.eraseColor(RED);
        // Blue starts at x = 120, which is 0.6 of the width, so 0.6 * w + 2 is the first blue
        // column tested inside the cursor.
        for (int y = 0; y < 200; y++) for (int x = 120; x < 200; x++) src.setPixel(x, y, BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "two-colours.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            src.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EraserActivity.class)
                .putExtra("imageURI", Uri.fromFile(file));
        activity = Robolectric.buildActivity(EraserActivity.class, intent).setup().get();
        eraser = activity.findViewById(R.id.eraserView);
        // The image loads asynchronously; waitFor polls until EraserView has it, and the reads
        // after it depend on that.
        waitFor(() -> eraser.image != null);
        w = eraser.image.getWidth();
        h = eraser.image.getHeight();
        radius = eraser.cursorRadiusPx(0);
    }

    /** A user drags the cursor-offset bar to 0, then touches the middle of the picture in magic mode. */
    private void magicTouchAtCentre() {
        // A tap at x = 0 on the offset bar puts it at 0, matching the offset for which setUp read
        // the radius.
        View offset = activity.findViewById(R.id.sbCursorOffset);
        touch(offset, MotionEvent.ACTION_DOWN, 0, offset.getHeight() / 2f);
        touch(offset, MotionEvent.ACTION_UP, 0, offset.getHeight() / 2f);
        // This is the centre of the view, and the asserts take it as the image centre w/2, h/2.
        float cx = eraser.getWidth() / 2f, cy = eraser.getHeight() / 2f;
        // A full down, move, up gesture at one spot, which counts as a single undo step.
        touch(eraser, MotionEvent.ACTION_DOWN, cx, cy);
        touch(eraser, MotionEvent.ACTION_MOVE, cx, cy);
        touch(eraser, MotionEvent.ACTION_UP, cx, cy);
    }

    private boolean erased(float x, float y) {
        // The mask shares the image's coordinates, and full alpha there marks the image pixel as
        // erased.
        return Color.alpha(eraser.maskBitmap.getPixel((int) x, (int) y)) == 255;
    }

    @Test
    public void magicEraseClearsTouchedColourInsideCursor_undoRedo() {
        magicTouchAtCentre();
        float cx = w / 2f, cy = h / 2f;
        // Worked example for w = 200: the radius must lie between 22 and 97. Then cx - radius + 2
        // is red inside the cursor, cx - radius - 2 (at least 1) is red outside it, and 0.6w + 2 =
        // 122 is blue inside it.
        assertTrue("radius " + radius + " of " + w, radius > 0.1f * w + 2 && radius < w / 2f - 3);
        assertTrue(erased(cx, cy));
        assertTrue(erased(cx - radius + 2, cy));           // red inside the cursor
        assertTrue(!erased(cx - radius - 2, cy));          // red outside the cursor stays
        assertTrue(!erased(0.6f * w + 2, cy));             // blue inside the cursor stays
        // The undo label shows the number of undo steps and falls back to the plain Undo text when
        // there are none; redo works the same way.
        assertEquals("1", text(R.id.tvUndo));

        activity.findViewById(R.id.buttonUndo).performClick();
        assertTrue(!erased(cx, cy) && !erased(cx - radius + 2, cy));
        assertEquals(activity.getString(R.string.undo), text(R.id.tvUndo));
        assertEquals("1", text(R.id.tvRedo));

        activity.findViewById(R.id.buttonRedo).performClick();
        assertTrue(erased(cx, cy) && erased(cx - radius + 2, cy));
        assertEquals("1", text(R.id.tvUndo));
        assertEquals(activity.getString(R.string.redo), text(R.id.tvRedo));
    }

    @Test
    public void doneSmoothEdgeSaveReturnsPngWithErasedPixelsTransparent() throws Exception {
        magicTouchAtCentre();
        // Done opens the smooth-edge dialog; its Save ends the activity, and waitFor polls until
        // it is finishing.
        activity.findViewById(R.id.buttonDone).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.buttonSave).performClick();
        waitFor(() -> activity.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The saved file's path comes back in the filePath extra and must end in .png.
        String path = shadowOf(activity).getResultIntent().getStringExtra("filePath");
        assertTrue(path.endsWith(".png"));
        Bitmap saved;
        try (FileInputStream in = new FileInputStream(path)) {
            saved = BitmapFactory.decodeStream(in);
        }
        assertNotNull(saved);
        int sw = saved.getWidth(), sh = saved.getHeight();
        // For sw = 200 the probes are: (100, 100), erased to alpha 0; (170, 100), in the blue; and
        // (16, 16), red, about 118 from the centre, beyond the largest allowed radius of 97.
        // Colours are checked within loose bounds rather than exactly.
        assertEquals(0, Color.alpha(saved.getPixel(sw / 2, sh / 2)));                // the erased red
        int blue = saved.getPixel((int) (sw * 0.85f), sh / 2);
        assertTrue(Color.alpha(blue) == 255 && Color.blue(blue) > 200 && Color.red(blue) < 50);
        int red = saved.getPixel((int) (sw * 0.08f), (int) (sh * 0.08f));             // red outside the cursor
        assertTrue(Color.alpha(red) == 255 && Color.red(red) > 200 && Color.blue(red) < 50);

        // the screen is still up while it closes: it draws and takes a touch
        eraser.draw(new Canvas(Bitmap.createBitmap(eraser.getWidth(), eraser.getHeight(), Bitmap.Config.ARGB_8888)));
        touch(eraser, MotionEvent.ACTION_DOWN, eraser.getWidth() / 2f, eraser.getHeight() / 2f);
    }

    @Test
    public void smoothEdgeViewBeforeItsImageLaysOutDrawsAndTakesARadius() {
        // Built by hand with no image: a blur radius is set before any layout, then the view is
        // laid out and drawn, and the test passes if none of this throws.
        SmoothEdgeView preview = new SmoothEdgeView(activity, null);
        preview.setEdgeBlurRadius(3);
        preview.layout(0, 0, 200, 200);
        preview.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void drawableWithoutABitmapKeepsItsTransparency() {
        // A GradientDrawable has no bitmap of its own. Corner (0, 0) lies outside the 20 x 20 oval
        // and must stay fully transparent, while centre (10, 10) is solid blue.
        GradientDrawable disc = new GradientDrawable();
        disc.setShape(GradientDrawable.OVAL);
        disc.setColor(BLUE);
        disc.setSize(20, 20);
        Bitmap bitmap = BitmapUtils.toBitmap(disc);
        assertEquals(0, Color.alpha(bitmap.getPixel(0, 0)));
        assertEquals(BLUE, bitmap.getPixel(10, 10));
    }

    @Test
    public void eraserViewKeepsItsSizeWhenMagicThresholdRowShowsOrHides() {
        // Magic mode shows a threshold row and manual mode hides it; idle() lets layout run after
        // each switch, and the eraser's height must be the same both times.
        activity.findViewById(R.id.buttonMagicEraser).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        int magicHeight = eraser.getHeight();
        activity.findViewById(R.id.buttonManualEraser).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(magicHeight, eraser.getHeight());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
