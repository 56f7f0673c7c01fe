/*
 * Tests AppUtils helpers and AdLoader's rewarded flow against a Robolectric AppCompatActivity. It
 * covers bitmap scaling, storage permission requests by SDK level, the rating prompt's
 * every-third-call rule, and the order of callbacks for a rewarded ad. tearDown resets the static
 * ad fill flag so that one test's value does not carry over.
 */
package app.stickers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.core.common.stickers.AdLoader;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    @After
    public void tearDown() {
        MobileAds.testAdsFill = false;
    }

    @Test
    public void scaleBitmapGivesANewBitmapWithTheLongerSideAtMax() {
        Bitmap wide = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        // The longer side, 1000, becomes 482, and the other side scales by the same ratio: 500 ×
        // 482 / 1000 = 241.
        Bitmap scaled = AppUtils.scaleBitmap(wide, 482);
        assertEquals(482, scaled.getWidth());
        assertEquals(241, scaled.getHeight());
        // A solid bitmap keeps its colour after scaling, so any inner pixel checks the content.
        assertEquals(Color.RED, scaled.getPixel(100, 100));

        Bitmap same = Bitmap.createBitmap(482, 100, Bitmap.Config.ARGB_8888);
        // A separate bitmap comes back even when the longer side is already at the maximum.
        Bitmap copy = AppUtils.scaleBitmap(same, 482);
        assertNotSame(same, copy); // callers recycle the result
        copy.recycle();
        // Recycling the result must leave the source bitmap usable.
        assertFalse(same.isRecycled());
    }

    @Test
    public void storagePermissionIsRequestedWithTheCallersCodeOnlyWhereNeeded() {
        // SDK 35: images are read without a storage permission
        assertTrue(AppUtils.checkStoragePermission(activity, 2));
        assertTrue(AppUtils.checkWriteStoragePermission(activity, 7));
        assertNull(shadowOf(activity).getLastRequestedPermission());

        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to Android 9 so that the permission-request path runs. The finally block
        // restores the real value for other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertFalse(AppUtils.checkStoragePermission(activity, 9));
            // The request carries the caller's code, here 9, and asks for both the read and the
            // write permission.
            assertEquals(9, shadowOf(activity).getLastRequestedPermission().requestCode);
            assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);

            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // Once both permissions are granted, both checks return true.
            assertTrue(AppUtils.checkStoragePermission(activity, 1));
            assertTrue(AppUtils.checkWriteStoragePermission(activity, 7));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void ratingPromptComesEveryThirdStickerUntilAnswered() {
        // Calls are counted: the first two return false, and the third shows the dialog and
        // returns true.
        assertFalse(AppUtils.maybeShowRatingPrompt(activity));
        assertFalse(AppUtils.maybeShowRatingPrompt(activity));
        assertTrue(AppUtils.maybeShowRatingPrompt(activity));
        androidx.appcompat.app.AlertDialog prompt = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted, so the store intent gets started.
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent's data must be the store page for this app's package name.
        assertEquals("market://details?id=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // After the user has answered, the next three calls show nothing, including the one that
        // would have been the next third.
        for (int i = 0; i < 3; i++) assertFalse(AppUtils.maybeShowRatingPrompt(activity));
    }

    @Test
    public void rewardedLoaderReportsNoFillAndForwardsAShownAd() {
        List<String> events = new ArrayList<>();
        RewardedAd[] loaded = new RewardedAd[1];
        AdLoader.RewardedCallback callback = new AdLoader.RewardedCallback() {
            public void onAdLoaded(RewardedAd ad) { loaded[0] = ad; events.add("loaded"); }
            // Every callback appends to events, so the final list checks both which callbacks ran
            // and in what order.
            public void onAdFailedToLoad(LoadAdError e) { events.add("failed " + e.getCode()); }
            public void onAdFailedToShow(AdError e) { events.add("show failed"); }
            public void onAdDismissed() { events.add("dismissed"); }
            public void onAdShown() { events.add("shown"); }
        };
        new AdLoader().loadRewarded(activity, "unit", callback);
        shadowOf(Looper.getMainLooper()).idle();
        // Without fill, the load fails with error code 3 and onAdLoaded never runs.
        assertEquals(List.of("failed 3"), events);

        MobileAds.testAdsFill = true;
        new AdLoader().loadRewarded(activity, "unit", callback);
        shadowOf(Looper.getMainLooper()).idle();
        // The first show gives shown, a reward of amount 1 and then dismissed, in that order.
        loaded[0].show(activity, reward -> events.add("reward " + reward.getAmount()));
        // A second show on the same ad fails and grants no reward, so each ad can be shown only
        // once.
        loaded[0].show(activity, reward -> events.add("reward again"));
        assertEquals(List.of("failed 3", "loaded", "shown", "reward 1", "dismissed", "show failed"), events);
    }
}
