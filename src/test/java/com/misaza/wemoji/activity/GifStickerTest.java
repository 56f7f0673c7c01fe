/*
 * Tests the animated-sticker path of PasteFaceNewActivity against a local GIF server that
 * TenorStandInServer starts once over stubs/tenor/gifs; its base URL goes into the tenor.base.url
 * system property. Each test builds the editor in animated mode, where the GIF picker opens by
 * itself. It then either searches in that picker or dismisses it and adds layers straight from
 * decoded files. Other tests call AlneMexHelper and FFmpegCommandBuilder directly, check the layer
 * limit, and walk the save flow through the pack chooser and the rewarded-ad dialog, with
 * MobileAds.testAdsFill deciding whether an ad loads.
 */
package com.misaza.wemoji.activity;

import static com.misaza.wemoji.UiWait.screenshot;
import static com.misaza.wemoji.UiWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MobileAds;
import com.misaza.host.TenorStandInServer;
import com.misaza.wemoji.R;
import com.misaza.wemoji.customview.PasteView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import app.stickers.AlneMexHelper;
import app.stickers.FFmpegCommandBuilder;
import app.stickers.PreferenceStore;
import app.stickers.StickerHelper;

/** The GIF job: picker (against the Tenor stand-in), animated layers, animated WEBP save, GIF limits. */
@RunWith(RobolectricTestRunner.class)
public class GifStickerTest {
    private static final File GIFS = new File("stubs/tenor/gifs");

    @BeforeClass
    public static void startTenor() throws Exception {
        // The property is set once for the whole class, before any activity is built, so every
        // picker query in these tests goes to this server.
        System.setProperty("tenor.base.url", TenorStandInServer.start(0, GIFS).baseUrl());
    }


    /** The editor in animated mode, drawn once (a GIF layer is fitted into the bounds the first draw sets). */
    private static PasteFaceNewActivity editor(String packId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasteFaceNewActivity.class)
                .putExtra("is_create_animated_sticker", true).putExtra("sticker_pack_identifier", packId);
        PasteFaceNewActivity activity = Robolectric.buildActivity(PasteFaceNewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The screenshot is taken only for its first full layout and draw; the bitmap is thrown
        // away.
        screenshot(activity);
        return activity;
    }

    private static PasteView pasteView(PasteFaceNewActivity activity) {
        // pasteView is a private field of the activity, read by reflection.
        return ReflectionHelpers.getField(activity, "pasteView");
    }

    private static RecyclerView search(DialogFragment picker, String query, int expected) throws Exception {
        RecyclerView grid = picker.requireView().findViewById(R.id.gif_list);
        View message = picker.requireView().findViewById(R.id.gif_message);
        typeQuery(picker, query);
        // Waits for the exact count and for the UI to have caught up: the empty message when zero
        // results are expected, otherwise at least one laid-out grid row.
        waitFor(() -> grid.getAdapter().getItemCount() == expected
                && (expected == 0 ? message.getVisibility() == View.VISIBLE : grid.getChildCount() > 0));
        return grid;
    }

    private static DialogFragment picker(PasteFaceNewActivity activity) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alnemex_gif_picker");
    }

    private static void typeQuery(DialogFragment picker, String query) {
        EditText field = picker.requireView().findViewById(R.id.gif_search);
        field.setText(query);
        // The query is submitted through the keyboard's search action after the text is set, as a
        // user would submit it.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private static void addGifLayers(PasteFaceNewActivity activity, String... names) {
        for (String name : names) {
            File file = new File(GIFS, name + ".gif");
            // Bypasses the picker: the file is decoded directly and handed to the view together
            // with the file it came from.
            pasteView(activity).addGifLayer(AlneMexHelper.decodeMovie(file), file);
        }
    }

    @Test
    public void searchGivesGifsAndTheNextPageAppends() throws Exception {
        PasteFaceNewActivity activity = editor(null);
        DialogFragment picker = picker(activity); // animated mode opens the picker at start, on trending
        RecyclerView grid = picker.requireView().findViewById(R.id.gif_list);
        // Trending fills the first page with 20 GIFs.
        waitFor(() -> grid.getAdapter().getItemCount() == 20);

        search(picker, "circle", 8);
        search(picker, "shape", 20);
        // Scrolling far past the end asks for the next page, which adds 4 to the 20 already shown,
        // 24 in all.
        grid.scrollBy(0, 10000);
        waitFor(() -> grid.getAdapter().getItemCount() == 24);
        search(picker, "zebra", 0);
        TextView message = picker.requireView().findViewById(R.id.gif_message);
        assertEquals(activity.getString(R.string.gif_picker_empty), message.getText().toString());
    }

    @Test
    public void aQueryTypedWhileTheLastOneLoadsShowsOnlyItsOwnResults() throws Exception {
        PasteFaceNewActivity activity = editor(null);
        DialogFragment picker = picker(activity);
        search(picker, "circle", 8);

        typeQuery(picker, "shape"); // still loading (its answer waits for the main thread) when
        typeQuery(picker, "square"); // the user changes the query
        // search types square once more, so the wait is for that query's 8 results.
        RecyclerView grid = search(picker, "square", 8);
        // The real sleep and the idle give the stale shape reply time to arrive and run. The grid
        // must still hold square's 8 results, not shape's 20 or a mix.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8, grid.getAdapter().getItemCount());
    }

    @Test
    public void decodingAGifLeavesNoFileOpen() throws Exception {
        File gif = new File(GIFS, "shape-red-square.gif");
        assertNotNull(AlneMexHelper.decodeMovie(gif));
        String target = gif.getCanonicalPath();
        // /proc/self/fd lists this process's open descriptors as symbolic links to their files, so
        // this check only works on Linux.
        try (Stream<Path> descriptors = Files.list(Paths.get("/proc/self/fd"))) {
            assertEquals(0, descriptors.filter(fd -> target.equals(link(fd))).count());
        }
    }

    private static String link(Path descriptor) {
        try {
            return Files.readSymbolicLink(descriptor).toString();
        } catch (IOException gone) {
            // A descriptor can close between the listing and the link read; null then simply fails
            // the equals test.
            return null;
        }
    }

    @Test
    public void ffmpegCommandsWithoutAPostFilterOrWithoutAnOverlayRun() throws Exception {
        File out = new File(RuntimeEnvironment.getApplication().getCacheDir(), "out.webp");
        FFmpegCommandBuilder twoInputs = new FFmpegCommandBuilder();
        twoInputs.addInput(new FFmpegCommandBuilder.Input(new File(GIFS, "shape-red-square.gif").getPath()));
        twoInputs.addInput(new FFmpegCommandBuilder.Input(new File(GIFS, "shape-green-diamond.gif").getPath()));
        twoInputs.setOutputPath(out.getPath());
        twoInputs.setExtraOptions("-vcodec libwebp_anim");
        // An empty post filter is one case this test covers. The second command, with a single
        // input and so nothing to overlay, is the other.
        twoInputs.setPostFilter("");
        assertTrue(twoInputs.execute() > 0);

        FFmpegCommandBuilder oneInput = new FFmpegCommandBuilder();
        oneInput.addInput(new FFmpegCommandBuilder.Input(new File(GIFS, "shape-red-square.gif").getPath()));
        oneInput.setOutputPath(out.getPath());
        oneInput.setExtraOptions("-vcodec libwebp_anim");
        oneInput.setPostFilter("fps=8");
        assertTrue(oneInput.execute() > 0);
    }

    @Test
    public void aSingleFrameGifLayerShows() throws Exception {
        BufferedImage square = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        // 0x0000FF in an RGB image is opaque pure blue, equal to Color.BLUE once drawn, which the
        // exact pixel match below needs.
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) square.setRGB(x, y, 0x0000FF);
        File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "one-frame.gif");
        assertTrue(ImageIO.write(square, "gif", gif));
        PasteFaceNewActivity activity = editor(null);
        picker(activity).dismiss();
        pasteView(activity).addGifLayer(AlneMexHelper.decodeMovie(gif), gif);

        Bitmap shot = screenshot(activity);
        int blue = 0;
        // Sampling every second pixel both ways covers a quarter of the 480x800 shot, so more than
        // 100 blue samples means roughly 400 blue pixels or more.
        for (int y = 0; y < 800; y += 2) {
            for (int x = 0; x < 480; x += 2) {
                if (shot.getPixel(x, y) == Color.BLUE) blue++;
            }
        }
        assertTrue("blue pixels: " + blue, blue > 100);
    }

    @Test
    public void pickingAGifAddsAnAnimatedLayer() throws Exception {
        PasteFaceNewActivity activity = editor(null);
        RecyclerView grid = search(picker(activity), "blue circle", 1);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The layer is added after asynchronous work, so waitFor polls for it.
        waitFor(() -> pasteView(activity).countAnimatedLayers() == 1);

        // Picking a GIF also closes the picker.
        assertNull(picker(activity));
        // the layer shows the GIF's own pixels (blue circle on a transparent ground), frame by frame
        Bitmap shot = screenshot(activity);
        int blue = 0;
        for (int y = 0; y < 800; y += 2) {
            for (int x = 0; x < 480; x += 2) {
                int c = shot.getPixel(x, y);
                // Loose channel bounds rather than an exact match, because this picture is not one
                // solid opaque colour as in the single-frame test.
                if (Color.blue(c) > 200 && Color.red(c) < 90 && Color.green(c) < 130) blue++;
            }
        }
        assertTrue("blue pixels: " + blue, blue > 100);
    }

    @Test
    public void savingTwoGifLayersWritesAnAnimatedWebpIntoTheAnimatedPack() throws Exception {
        StringBuilder packId = new StringBuilder();
        // The test expects null back and reads the new pack's id from the StringBuilder the call
        // filled.
        assertNull(StickerHelper.createStickerPackWithId(RuntimeEnvironment.getApplication(), "Moving", "me", true, packId));
        PasteFaceNewActivity activity = editor(packId.toString());
        addGifLayers(activity, "shape-red-square", "shape-green-diamond");

        activity.findViewById(R.id.buttonPasteSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(activity::isFinishing);

        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(packId.toString(), result.getStringExtra("sticker_pack_identifier"));
        // The sticker sits under the base sticker directory, then the paste directory string, then
        // the pack id, with the name given in new_sticker_name.
        File sticker = new File(StickerHelper.getBaseStickerDir(activity) + activity.getString(R.string.paste_directory)
                + "/" + packId, result.getStringExtra("new_sticker_name"));
        byte[] webp = Files.readAllBytes(sticker.toPath());
        // ISO-8859-1 maps each byte to one char, so chunk tags can be found at their byte offsets
        // as string positions.
        String riff = new String(webp, StandardCharsets.ISO_8859_1);
        // WebP's RIFF layout puts RIFF at 0 and WEBP at 8, after the 4-byte size, and an animated
        // file has an ANIM chunk.
        assertTrue(riff.startsWith("RIFF") && riff.startsWith("WEBP", 8) && riff.contains("ANIM"));
        // Splitting on ANMF gives one more piece than there are frame chunks, so more than 3
        // pieces means at least 3 frames; limit -1 keeps a trailing empty piece.
        assertTrue("frames: " + riff.split("ANMF", -1).length, riff.split("ANMF", -1).length > 3);
        assertTrue(webp.length < 500 * 1024);
    }

    @Test
    public void aSeventhGifIsRefused() throws Exception {
        PasteFaceNewActivity activity = editor(null);
        picker(activity).dismiss();
        addGifLayers(activity, "shape-red-circle", "shape-blue-circle", "shape-cyan-circle",
                "shape-pink-circle", "shape-green-circle", "shape-orange-circle");

        // Six GIF layers are already there, so asking for another must not open the picker.
        activity.findViewById(R.id.optionAddGifButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(picker(activity));
        assertEquals(activity.getString(R.string.alert_maximum_gif_limit, 6), ShadowToast.getTextOfLatestToast());
        assertEquals(6, pasteView(activity).countAnimatedLayers());
    }

    @Test
    public void aFourthMultiGifSaveWaitsForTheRewardedAd() throws Exception {
        StringBuilder packId = new StringBuilder();
        StickerHelper.createStickerPackWithId(RuntimeEnvironment.getApplication(), "Moving", "me", true, packId);
        // A stored count of 4 is what sends this save to the rewarded-ad dialog instead of saving
        // at once.
        PreferenceStore.putPref(RuntimeEnvironment.getApplication(), "SP_SUCCESS_CREATE_ANIMATED_STICKER_MORE_THAN_LIMIT", 4);
        PasteFaceNewActivity activity = editor(packId.toString());
        addGifLayers(activity, "shape-red-square", "shape-green-diamond");

        activity.findViewById(R.id.buttonPasteSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the pre-save (rewarded ad) dialog, not the save's progress dialog
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buttonSave));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aRewardWaitedForOnASecondPackSavesIntoThatPack() throws Exception {
        StringBuilder first = new StringBuilder(), second = new StringBuilder();
        StickerHelper.createStickerPackWithId(RuntimeEnvironment.getApplication(), "First", "me", true, first);
        StickerHelper.createStickerPackWithId(RuntimeEnvironment.getApplication(), "Second", "me", true, second);
        PreferenceStore.putPref(RuntimeEnvironment.getApplication(), "SP_SUCCESS_CREATE_ANIMATED_STICKER_MORE_THAN_LIMIT", 4);
        PasteFaceNewActivity activity = editor(null);
        picker(activity).dismiss();
        addGifLayers(activity, "shape-red-square", "shape-green-diamond");
        try {
            saveWaitingForTheAd(activity, "First"); // no ad comes: the wait runs out
            MobileAds.testAdsFill = true; // the ad asked for when it runs out loads
            // Six seconds of looper time pass with ads now filling, yet nothing is saved into
            // First, so the activity is still open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            assertFalse(activity.isFinishing());

            saveWaitingForTheAd(activity, "Second");
            waitFor(activity::isFinishing);
        } finally {
            MobileAds.testAdsFill = false;
        }
        // The save that did happen went into Second, the pack chosen last, not First from the
        // timed-out wait.
        assertEquals(second.toString(), shadowOf(activity).getResultIntent().getStringExtra("sticker_pack_identifier"));
    }

    /** Save, yes, the named pack in the chooser, then Save in the pre-save (rewarded ad) dialog. */
    private static void saveWaitingForTheAd(PasteFaceNewActivity activity, String packName) {
        activity.findViewById(R.id.buttonPasteSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View chooser = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The chooser's window is measured and laid out by hand, because its RecyclerView creates
        // no item views until it has been laid out.
        chooser.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        chooser.layout(0, 0, 480, 800);
        RecyclerView packs = chooser.findViewById(R.id.rvStickerPacksForChoose);
        ArrayList<View> named = new ArrayList<>();
        packs.findViewsWithText(named, packName, View.FIND_VIEWS_WITH_TEXT);
        // The first view showing the pack name is taken, then findContainingItemView climbs to its
        // row, so the click reaches the row's handler.
        packs.findContainingItemView(named.get(0)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The pre-save dialog's Save button is what starts the wait for the rewarded ad.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonSave).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
