/*
 * Exercises CutFaceActivity with a generated 200x200 picture written to the cache directory and
 * passed as imageURI. setUp waits until the activity has added its FaceCutView. Every touch is
 * then placed with vx and vy, which turn picture fractions into view coordinates using the view's
 * static offset and zoom. The tests draw outlines, answer the confirm and preview dialogs, and
 * read back the saved PNG, the static point list, or the view's own drawn pixels.
 */
package com.misaza.wemoji.activity;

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
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.misaza.wemoji.R;
import com.misaza.wemoji.customview.FaceCutView;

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

/** Cut face: free-hand outline round part of a red picture with a blue square in the middle. */
@RunWith(RobolectricTestRunner.class)
public class CutFaceActivityTest {
    private CutFaceActivity activity;
    private FaceCutView cutView;

    @Before
    public void setUp() throws Exception {
        Bitmap src = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        // The blue square spans 80 to 119 on both axes, 0.4 to 0.6 of the picture. That is well
        // inside the test circle, whose edge runs from 0.2 to 0.8.
        for (int y = 80; y < 120; y++) for (int x = 80; x < 120; x++) src.setPixel(x, y, Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            src.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CutFaceActivity.class)
                .putExtra("imageURI", Uri.fromFile(file));
        activity = Robolectric.buildActivity(CutFaceActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(R.id.relativeLayoutContent);
        // The cut view is neither present nor laid out right after setup, so the test waits for a
        // first child with a real width.
        waitFor(() -> content.getChildCount() > 0 && content.getChildAt(0).getWidth() > 0);
        cutView = (FaceCutView) content.getChildAt(0);
    }

    /** View x / y of a point given as a fraction of the shown picture. */
    private float vx(float f) {
        // offsetX and zoomScale are static on FaceCutView, while the picture width comes from this
        // instance. For example, with offset 40, width 200 and zoom 2, fraction 0.5 maps to 40 +
        // 0.5 * 200 * 2 = 240.
        return FaceCutView.offsetX + f * cutView.bitmapWidth * FaceCutView.zoomScale;
    }

    private float vy(float f) {
        return FaceCutView.offsetY + f * cutView.bitmapHeight * FaceCutView.zoomScale;
    }

    /** 24 points on a circle of radius 0.3 round the centre; lifting at the start closes it. */
    private void circle() {
        int n = 24;
        for (int i = 0; i <= n; i++) {
            double a = 2 * Math.PI * i / n;
            // i runs up to n inclusive, so the last point, at angle 2π, repeats the first and the
            // finger lifts where the outline began.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            touch(cutView, action, vx(0.5f + 0.3f * (float) Math.cos(a)), vy(0.5f + 0.3f * (float) Math.sin(a)));
        }
    }

    @Test
    public void closedOutlineSavedGivesPngCutOutAndFilePath() throws Exception {
        circle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the confirm button posted, which puts up the preview dialog read next.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog preview = ShadowDialog.getLatestDialog();
        preview.findViewById(R.id.buttonSave).performClick();
        // Finishing comes only after the save's background work, so waitFor has to let that work
        // run.
        waitFor(() -> activity.isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra("filePath");
        assertTrue(path, path.endsWith(".png") && path.contains(activity.getString(R.string.cut_directory)));
        Bitmap saved;
        try (FileInputStream in = new FileInputStream(path)) {
            saved = BitmapFactory.decodeStream(in);
        }
        assertNotNull(saved);
        int w = saved.getWidth(), h = saved.getHeight();
        assertEquals(482, Math.max(w, h));
        // Corner points inset by 2 pixels lie outside the circle whatever the exact size, and must
        // be fully transparent.
        for (int[] p : new int[][]{{2, 2}, {w - 3, 2}, {2, h - 3}, {w - 3, h - 3}}) {
            assertEquals(0, Color.alpha(saved.getPixel(p[0], p[1])));      // outside the outline
        }
        int blue = saved.getPixel(w / 2, h / 2);
        assertTrue(Integer.toHexString(blue), Color.alpha(blue) == 255 && Color.blue(blue) > 200 && Color.red(blue) < 50);
        int red = saved.getPixel((int) (w * 0.3f), h / 2);                  // between the square and the line
        assertTrue(Integer.toHexString(red), Color.alpha(red) == 255 && Color.red(red) > 200 && Color.blue(red) < 50);
    }

    @Test
    public void cutWithoutOutlineShowsWarning() {
        activity.findViewById(R.id.fabCut).performClick();
        // The warning is a custom dialog with its own title and OK views, unlike the AlertDialog
        // raised for a closed outline.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView title = dialog.findViewById(R.id.textViewTitle);
        assertEquals(activity.getString(R.string.warning_draw_crop_area), title.getText().toString());
        dialog.findViewById(R.id.buttonOk).performClick();
        assertTrue(!dialog.isShowing());
        // Dismissing the warning leaves the activity open, so the user can draw and try again.
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void undoRemovesLastStroke_thenANewOutlineClosesAtItsStart() {
        stroke(0.2f, 0.2f, 0.5f, 0.2f, 5);
        // points is static on FaceCutView, so counts build up across strokes: 5 after the first, 9
        // after a second stroke of 4.
        assertEquals(5, FaceCutView.points.size());
        stroke(0.5f, 0.6f, 0.8f, 0.8f, 4);
        assertEquals(9, FaceCutView.points.size());
        activity.findViewById(R.id.optionUndoButton).performClick();
        // Each undo drops a whole stroke, 4 points and then 5, not a single point.
        assertEquals(5, FaceCutView.points.size());
        activity.findViewById(R.id.optionUndoButton).performClick();
        assertEquals(0, FaceCutView.points.size());

        // After two undos the list is empty, so the circle is a fresh outline that closes when the
        // finger lifts at its start and brings up the confirm dialog again.
        circle();
        assertTrue(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void settingsOpenCutPreferencesAndOutlineColourAppliesOnReturnAndAfterRefresh() {
        stroke(0.2f, 0.5f, 0.8f, 0.5f, 6);
        // 3 view pixels right of the stroke's start lands on the drawn line, which is white before
        // any setting is changed.
        assertEquals(Color.WHITE, pixelAt(vx(0.2f) + 3, vy(0.5f)));

        activity.findViewById(R.id.ibSettings).performClick();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(1, settings.getIntExtra("SOURCE_ACTIVITY", 0));
        // The preference is written directly, as if the user had picked green in settings, before
        // the result comes back.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("color_cut_dot", Color.GREEN).commit();
        // Even a cancelled result makes the existing line redraw in green, so the colour is reread
        // on return whatever the result code.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(Color.GREEN, pixelAt(vx(0.2f) + 3, vy(0.5f)));

        // After refresh clears the outline, a new stroke must also be green, so the colour is kept
        // and not only applied to the old points.
        activity.findViewById(R.id.optionRefreshButton).performClick();
        stroke(0.2f, 0.5f, 0.8f, 0.5f, 6);
        assertEquals(Color.GREEN, pixelAt(vx(0.2f) + 3, vy(0.5f)));
    }

    private int pixelAt(float x, float y) {
        // Draws the whole view into an offscreen bitmap, so the check sees what the view draws
        // rather than any stored colour.
        Bitmap b = Bitmap.createBitmap(cutView.getWidth(), cutView.getHeight(), Bitmap.Config.ARGB_8888);
        cutView.draw(new Canvas(b));
        return b.getPixel(Math.round(x), Math.round(y));
    }

    /** One finger from (x0, y0) to (x1, y1) as picture fractions, in `count` touch points. */
    private void stroke(float x0, float y0, float x1, float y1, int count) {
        for (int i = 0; i < count; i++) {
            // f goes from 0 to 1 in count - 1 steps. With count 5 the points sit at 0, 0.25, 0.5,
            // 0.75 and 1 of the way; count must be at least 2, since 1 gives 0 / 0 = NaN.
            float f = i / (float) (count - 1);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == count - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            touch(cutView, action, vx(x0 + f * (x1 - x0)), vy(y0 + f * (y1 - y0)));
        }
    }
}
