/*
 * Runs the editor activity under Robolectric and drives the sticker panel through its views.
 * openPack clicks the sticker button, picks a tab by its text and waits for the first grid cell.
 * Each test then clicks cells or the unlock button, moves the main looper's clock with idle, and
 * checks the editor's layers, the lock overlay, the countdown and the stored unlocks. resetAds
 * turns ad fill off after each test so that one test's setting does not reach the next.
 */
package app.sticker.ui;

import static com.misaza.wemoji.UiWait.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.MobileAds;
import com.google.android.material.tabs.TabLayout;
import com.misaza.wemoji.R;
import com.misaza.wemoji.activity.PasteFaceNewActivity;
import com.misaza.wemoji.customview.PasteView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import app.sticker.model.StickerItem;
import app.sticker.model.UnlockedEmojiPack;
import app.sticker.model.UnlockedEmojiStore;
import app.stickers.PreferenceStore;

/** The editor's built-in sticker packs panel: assets packs, the locked pack and its timed rewarded unlock. */
@RunWith(RobolectricTestRunner.class)
public class StickerPackFragmentTest {
    /**
     * The preference key that store reads and that the expired-unlock test writes under. It has to
     * be the key the panel itself uses.
     */
    private static final String KEY = "unlockedEmojiStickerPacks";
    private PasteFaceNewActivity activity;

    @After
    public void resetAds() {
        // testAdsFill is static, so it is reset here before the next test.
        MobileAds.testAdsFill = false;
    }

    private static void idle(long millis) {
        // Runs the main-looper tasks that fall due within the given time, moving the paused clock
        // forward. Timers such as the countdown fire only this way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }


    /** Starts the editor, opens the sticker panel as a user would and selects the named pack's tab. */
    private StickerPackFragment openPack(String pack) throws Exception {
        activity = Robolectric.buildActivity(PasteFaceNewActivity.class).setup().get();
        View stickerButton = activity.findViewById(R.id.optionAddStickerButton);
        // Waits until the button is enabled, since only then could a user click it.
        waitFor(stickerButton::isEnabled);
        stickerButton.performClick();
        idle(100);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals compares against the tab's CharSequence text. Every matching tab is
            // selected, so the last match wins.
            if (pack.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        idle(100);
        StickerPackFragment fragment = activity.currentStickerPackFragment;
        // Checks through its stickerPackName argument that the fragment shown is for the requested
        // pack.
        assertEquals(pack, fragment.getArguments().getString("stickerPackName"));
        RecyclerView grid = fragment.getView().findViewById(R.id.rvStickerPack);
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        return fragment;
    }

    private List<StickerItem> layers() {
        // Reads the private pasteView and its layers list by reflection. Each sticker added to the
        // editor is one entry.
        PasteView pasteView = ReflectionHelpers.getField(activity, "pasteView");
        return ReflectionHelpers.getField(pasteView, "layers");
    }

    private static View view(StickerPackFragment fragment, int id) {
        return fragment.getView().findViewById(id);
    }

    private static void clickSticker(StickerPackFragment fragment, int position) {
        RecyclerView grid = (RecyclerView) view(fragment, R.id.rvStickerPack);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    private static UnlockedEmojiStore store() {
        // Null when nothing has been saved under KEY, which is why the locked-pack test accepts
        // null.
        return (UnlockedEmojiStore) PreferenceStore.getObject(RuntimeEnvironment.getApplication(), KEY, UnlockedEmojiStore.class);
    }

    @Test
    public void builtInStickerClickedBecomesALayerWithItsPixels() throws Exception {
        StickerPackFragment circles = openPack("Circles");
        assertEquals(View.GONE, view(circles, R.id.layoutLockStickerPack).getVisibility());
        // The layer count before the click, so the new layer is the one at index before.
        int before = layers().size();

        clickSticker(circles, 0); // Circles/blue.png, the first asset in the listing
        waitFor(() -> layers().size() == before + 1);

        Bitmap layer = layers().get(before).bitmap;
        // OR-ing with 0xFF000000 forces full alpha, so only the RGB of the centre pixel is
        // compared.
        assertEquals(Color.rgb(30, 136, 229), layer.getPixel(layer.getWidth() / 2, layer.getHeight() / 2) | 0xFF000000);
    }

    @Test
    public void lockedPackStaysLockedWhenNoRewardedAdComes() throws Exception {
        StickerPackFragment triangles = openPack("Triangles");
        assertEquals(View.VISIBLE, view(triangles, R.id.layoutLockStickerPack).getVisibility());
        // The description must contain the unlock hours as a number. For example, it must contain
        // "2" when unlockDuration is 2.
        int hours = (int) activity.unlockDuration;
        String description = ((TextView) view(triangles, R.id.tvDescriptionForUnlockStickerPack)).getText().toString();
        assertTrue(description, description.contains(String.valueOf(hours)));

        int before = layers().size();
        // A click on a sticker of a locked pack must add no layer, as checked below.
        clickSticker(triangles, 0);
        view(triangles, R.id.buttonUnlockStickerPack).performClick();
        // Moves the clock 6 seconds so that timed main-thread steps run. It then pauses in real
        // time for anything running off the main thread, and idles again so whatever was posted
        // meanwhile also runs.
        idle(6000);
        Thread.sleep(300);
        idle(100);

        assertEquals(before, layers().size());
        assertEquals(View.VISIBLE, view(triangles, R.id.layoutLockStickerPack).getVisibility());
        assertEquals(activity.getString(R.string.failed_load_rewarded_ad), ShadowToast.getTextOfLatestToast());
        // No unlock was saved: either the store was never written or it holds no packs.
        assertTrue(store() == null || store().getPacks().isEmpty());
    }

    @Test
    public void rewardOpensLockedPackForRemoteConfigHoursThenItLocksAgain() throws Exception {
        MobileAds.testAdsFill = true; // the ads stand-in fills the rewarded ad the editor loads
        StickerPackFragment triangles = openPack("Triangles");
        long hours = activity.unlockDuration;
        assertTrue(hours > 0);

        view(triangles, R.id.buttonUnlockStickerPack).performClick();
        // After the click and one short idle, the pack must already be open, as the checks below
        // require.
        idle(100);

        assertEquals(View.GONE, view(triangles, R.id.layoutLockStickerPack).getVisibility());
        TextView countDown = (TextView) view(triangles, R.id.tvCountDownStickerPackExpired);
        assertEquals(View.VISIBLE, countDown.getVisibility());
        String format = activity.getString(R.string.expired_count_down_text); // first tick: full time left
        String shown = countDown.getText().toString();
        // Either text is accepted because the first tick may show just under or exactly the full
        // time. For 2 hours, that is the format filled with 1, 59, 59 or with 2, 0, 0.
        assertTrue(shown, shown.equals(String.format(format, hours - 1, 59L, 59L)) || shown.equals(String.format(format, hours, 0L, 0L)));
        UnlockedEmojiPack stored = store().getPacks().get(0);
        assertEquals("Triangles", stored.getName());
        // The duration is stored in milliseconds: hours × 3,600,000, which is 7,200,000 for 2
        // hours.
        assertEquals(hours * 3600000, stored.getUnlockedDuration());

        int before = layers().size();
        clickSticker(triangles, 0);
        waitFor(() -> layers().size() == before + 1);

        // Moving the clock by the whole unlock length lets the countdown run out and the pack lock
        // again.
        idle(hours * 3600000);
        assertEquals(View.VISIBLE, view(triangles, R.id.layoutLockStickerPack).getVisibility());
        assertEquals(View.GONE, countDown.getVisibility());
    }

    @Test
    public void expiredStoredUnlockIsDroppedAndPackIsLocked() throws Exception {
        UnlockedEmojiStore old = new UnlockedEmojiStore();
        // This unlock started 7,200,000 ms (two hours) ago and lasted 3,600,000 ms (one hour), so
        // it ended an hour before the panel opens.
        old.addPack(new UnlockedEmojiPack("Triangles", System.currentTimeMillis() - 7200000, 3600000));
        PreferenceStore.putObject(RuntimeEnvironment.getApplication(), KEY, old);

        StickerPackFragment triangles = openPack("Triangles");

        assertEquals(View.VISIBLE, view(triangles, R.id.layoutLockStickerPack).getVisibility());
        // Opening the panel removes the expired entry from the stored list.
        assertTrue(store().getPacks().isEmpty());
    }
}
