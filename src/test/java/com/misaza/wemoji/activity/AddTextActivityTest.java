/*
 * Drives the text tool end to end. PasteFaceNewActivity starts AddTextActivity for a result, and
 * the test builds that activity from the captured request intent. It then sets text, font, colour
 * and alignment through the activity's views, presses the add button, and feeds the result back
 * into the editor with receiveResult. The editor's layers are read by reflection, and the drawn
 * layer bitmap is checked by counting pixels near a colour. The last test covers a locked font
 * pack, its rewarded-ad unlock steered by MobileAds.testAdsFill, and the countdown that follows;
 * noAds resets that flag after every test.
 */
package com.misaza.wemoji.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.MobileAds;
import com.misaza.wemoji.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import app.sticker.model.StickerItem;
import app.sticker.ui.FontPackFragment;

@RunWith(RobolectricTestRunner.class)
public class AddTextActivityTest {

    @After
    public void noAds() {
        // testAdsFill is static, so a test that turns it on could otherwise carry ad fills into
        // later tests.
        MobileAds.testAdsFill = false;
    }

    private static void idle(long ms) {
        // Advances the paused main looper by ms of virtual time, running every task that falls
        // due, delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses. The
        // unchecked cast means a wrong T fails where the caller uses the value, not here.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    private static PasteFaceNewActivity startEditor() {
        PasteFaceNewActivity editor = Robolectric.buildActivity(PasteFaceNewActivity.class).setup().get();
        // The 500 ms lets the editor's posted and delayed start-up work run before the test
        // touches its views.
        idle(500);
        return editor;
    }

    private static AddTextActivity startText(Intent intent) {
        AddTextActivity activity = Robolectric.buildActivity(AddTextActivity.class, intent).setup().get();
        idle(500);
        return activity;
    }

    /** The font list of one pack tab, as the user sees it once the page is shown. */
    private static View packView(AddTextActivity activity, String pack) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Tabs are matched by their fontPackName argument, not by position. Only fragments the
            // manager already holds are searched, so the pager must have created that page first,
            // which is why the lock test moves to item 1 and idles.
            if (f instanceof FontPackFragment && pack.equals(f.getArguments().getString("fontPackName"))) {
                return f.getView();
            }
        }
        throw new AssertionError("no tab " + pack);
    }

    private static boolean clickFont(AddTextActivity activity, String pack, String fontPath) {
        ListView list = packView(activity, pack).findViewById(R.id.listViewFont);
        for (int i = 0; i < list.getCount(); i++) {
            if (fontPath.equals(list.getItemAtPosition(i))) {
                // Returns performItemClick's answer, which is true only when an item click
                // listener was called; the locked-pack test relies on this to see a click refused.
                // getChildAt(i) assumes row i is child i, so the font must be among the first
                // laid-out rows.
                return list.performItemClick(list.getChildAt(i), i, i);
            }
        }
        throw new AssertionError("no font " + fontPath);
    }

    private static Intent pressFab(AddTextActivity activity) {
        activity.findViewById(R.id.fabAddText).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertTrue(activity.isFinishing());
        // Fails unless the button both set RESULT_OK and finished the activity. It then hands back
        // the result intent to be checked and passed to the editor.
        return shadow.getResultIntent();
    }

    private static List<StickerItem> layers(PasteFaceNewActivity editor) throws Exception {
        // Two reflective reads: the editor's pasteView, then that view's layers list. The list
        // object itself is returned, so a caller holding it sees later changes.
        return field(field(editor, "pasteView"), "layers");
    }

    private static int countPixels(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int p = bitmap.getPixel(x, y);
                // A pixel counts when it is nearly opaque and each channel is within 39 of the
                // target. For example, (255, 20, 10) counts as red and (200, 0, 0) does not, so
                // edge blending and near colours are left out.
                if (Color.alpha(p) > 200 && Math.abs(Color.red(p) - Color.red(color)) < 40
                        && Math.abs(Color.green(p) - Color.green(color)) < 40
                        && Math.abs(Color.blue(p) - Color.blue(color)) < 40) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void typedTextWithFontColourAndAlignmentBecomesATextLayerInTheEditor() throws Exception {
        PasteFaceNewActivity editor = startEditor();
        int before = layers(editor).size();
        editor.findViewById(R.id.optionAddTextButton).performClick();
        // The same captured intent is used to build the text activity and later passed back as the
        // request in receiveResult.
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(AddTextActivity.class.getName(), request.getComponent().getClassName());
        AddTextActivity text = startText(request);

        ((EditText) text.findViewById(R.id.editTextAddFont)).setText("Hi");
        assertTrue(clickFont(text, "@Pack 1", "@Pack 1/DejaVuSansMono-Oblique.ttf"));

        // Text colour: a touch at the top-right of AmbilWarna's saturation/value square, from
        // white (hue 0), picks full saturation and value, i.e. red.
        text.findViewById(R.id.imageButtonTextColor).performClick();
        idle(100);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // The coordinates lie far beyond the square on both axes, so the touch maps to its
        // top-right corner whatever size the square was laid out at.
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10000f, -100f, 0));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        text.findViewById(R.id.imageButtonAlignRight).performClick();
        assertNotNull(((android.widget.ImageView) text.findViewById(R.id.textPreviewImageView)).getDrawable());

        Intent result = pressFab(text);
        // Type 0 is the adding case; the editing test below gets 1 back for an existing layer.
        assertEquals(0, result.getIntExtra("type", -1));
        assertEquals("Hi", result.getStringExtra("text"));
        assertEquals("@Pack 1/DejaVuSansMono-Oblique.ttf", result.getStringExtra("textFont"));
        assertEquals(Color.RED, result.getIntExtra("textColor", 0));
        // The outline colour was never touched, so black is its starting value, and 4 is the
        // alignment the right-align button produced.
        assertEquals(Color.BLACK, result.getIntExtra("borderColor", 0));
        assertEquals(4, result.getIntExtra("textAlign", 0));

        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, result);
        idle(100);
        List<StickerItem> layers = layers(editor);
        assertEquals(before + 1, layers.size());
        StickerItem layer = layers.get(layers.size() - 1);
        assertEquals("Hi", layer.textRenderer.text);
        assertEquals("@Pack 1/DejaVuSansMono-Oblique.ttf", layer.textRenderer.fontPath);
        // More than 50 red pixels in the layer bitmap show that the chosen colour reached the
        // rendering, not just the result extras.
        assertTrue("red text pixels", countPixels(layer.bitmap, Color.RED) > 50);
    }

    @Test
    public void editingATextLayerOpensWithItsValuesAndReplacesIt() throws Exception {
        PasteFaceNewActivity editor = startEditor();
        editor.findViewById(R.id.optionAddTextButton).performClick();
        Intent add = shadowOf(editor).getNextStartedActivityForResult().intent;
        // The add result is built by hand instead of through AddTextActivity, so the layer starts
        // from known values: align 2, a blue fill, a yellow outline and stroke width 6.
        Intent added = new Intent().putExtra("type", 0).putExtra("text", "Old")
                .putExtra("textAlign", 2).putExtra("textFont", "@Pack 1/Bangers.ttf")
                .putExtra("textColor", Color.BLUE).putExtra("borderColor", Color.YELLOW)
                .putExtra("strokeWidth", 6f);
        shadowOf(editor).receiveResult(add, Activity.RESULT_OK, added);
        idle(100);
        int count = layers(editor).size();
        StickerItem layer = layers(editor).get(count - 1);

        editor.findViewById(R.id.optionEditTopButton).performClick();
        Intent request = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Editing the top layer asks for type 1, and the result must carry it back.
        assertEquals(1, request.getIntExtra("type", -1));
        AddTextActivity text = startText(request);
        EditText edit = text.findViewById(R.id.editTextAddFont);
        assertEquals("Old", edit.getText().toString());
        // Stroke width 6f shows as progress 6 on the border seek bar, so the width passes through
        // unscaled.
        assertEquals(6, ((SeekBar) text.findViewById(R.id.seekBarBorder)).getProgress());

        edit.setText("New");
        Intent result = pressFab(text);
        assertEquals(1, result.getIntExtra("type", -1));
        assertEquals(2, result.getIntExtra("textAlign", 0));
        assertEquals("@Pack 1/Bangers.ttf", result.getStringExtra("textFont"));
        assertEquals(Color.BLUE, result.getIntExtra("textColor", 0));
        assertEquals(Color.YELLOW, result.getIntExtra("borderColor", 0));
        // Every value the user left alone comes back unchanged, so an edit of the text only keeps
        // the rest of the layer.
        assertEquals(6f, result.getFloatExtra("strokeWidth", 0f), 0f);

        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, result);
        idle(100);
        assertEquals(count, layers(editor).size());
        // The very same StickerItem sits at the same index, so it was updated in place rather than
        // removed and added again.
        assertSame(layer, layers(editor).get(count - 1));
        assertEquals("New", layer.textRenderer.text);
        assertTrue("blue fill", countPixels(layer.bitmap, Color.BLUE) > 50);
        assertTrue("yellow outline", countPixels(layer.bitmap, Color.YELLOW) > 50);
    }

    @Test
    public void lockedFontPackTakesNoClicksUntilARewardThenCountsDown() {
        AddTextActivity text = startText(new Intent().putExtra("type", 0));
        ((ViewPager) text.findViewById(R.id.tabViewPager)).setCurrentItem(1);
        idle(500);
        View pack = packView(text, "@Pack 2");
        View lock = pack.findViewById(R.id.layoutLockFontPack);
        TextView countDown = pack.findViewById(R.id.tvCountDownFontPackExpired);
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertTrue(((TextView) pack.findViewById(R.id.tvDescriptionForUnlockFontPack)).getText().toString().contains("24 hours"));
        // While the pack is locked, no item click listener runs, so the click reports false.
        assertFalse(clickFont(text, "@Pack 2", "@Pack 2/DejaVuSerif-Italic.ttf"));

        // No ad: after the 5 s wait the pack stays locked.
        pack.findViewById(R.id.buttonUnlockFontPack).performClick();
        // The first 3 s of the 5 s wait pass with no ad. Only then may ads fill, so the first load
        // has already failed and only a later retry can succeed.
        idle(3000);
        MobileAds.testAdsFill = true; // the retry after the failure may now load an ad
        idle(3000);
        // The failure toast still shows and the lock stays, even though ads now fill.
        assertEquals(text.getString(R.string.failed_load_rewarded_ad), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, lock.getVisibility());

        pack.findViewById(R.id.buttonUnlockFontPack).performClick();
        // By 1.1 s the unlock has gone through. A 24-hour countdown that has run about a second
        // reads 23:59:58 or 23:59:59, hence the prefix check.
        idle(1100);
        assertEquals(View.GONE, lock.getVisibility());
        assertEquals(View.VISIBLE, countDown.getVisibility());
        assertTrue(countDown.getText().toString(), countDown.getText().toString().contains("23:59:5"));
        assertTrue(clickFont(text, "@Pack 2", "@Pack 2/DejaVuSerif-Italic.ttf"));
        ((EditText) text.findViewById(R.id.editTextAddFont)).setText("Yo");
        // Once unlocked, the pack's font reaches the result intent like a free one.
        assertEquals("@Pack 2/DejaVuSerif-Italic.ttf", pressFab(text).getStringExtra("textFont"));
    }
}
