/*
 * Robolectric tests that drive the home activity through its buttons, back key and first-run
 * tutorial, then check the intents it starts, the dialogs it shows, the stored tutorial flag and
 * the uncaught-error handler chain. Every test starts the activity through startHome, which writes
 * the tutorial flag first so the tutorial either runs or stays away. The main looper is paused, so
 * the helpers advance it by fixed spans of virtual time rather than until it is empty.
 * openCreateSheet stops the sheet's self-restarting pulse so that this bounded idling can make
 * progress.
 */
package com.misaza.wemoji.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.getkeepsafe.taptargetview.TapTargetView;
import com.misaza.wemoji.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.stickers.AppUtils;

/** The home screen: create sheet, My stickers, first-run tutorial, exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before each test, so every AsyncTask the activity starts does its background work on
     * the calling thread and is done when the call returns.
     */
    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the one-off cut-object move runs inline
    }

    /**
     * The flag is saved before buildActivity so the activity sees it from its first lifecycle
     * call; visible() attaches the window, which the tap targets and clicks need.
     */
    private MainActivity startHome(boolean tutorialDone) {
        AppUtils.saveFlag(RuntimeEnvironment.getApplication(), "MAIN_TUTORIAL", tutorialDone);
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    @Test
    public void createSheetStartsTheEditorAndTheSavedPackGoesToWhatsApp() {
        MainActivity home = startHome(true);
        ShadowActivity shadow = shadowOf(home);

        Dialog sheet = openCreateSheet(home);
        assertTrue(sheet.isShowing());
        sheet.findViewById(R.id.imageButtonCreateNormalSticker).performClick();
        idle();
        ShadowActivity.IntentForResult normal = shadow.getNextStartedActivityForResult();
        assertEquals(PasteFaceNewActivity.class.getName(), normal.intent.getComponent().getClassName());
        // The test expects request code 8 because receiveResult below hands the editor's answer
        // back under this same request, and that is what routes it to the WhatsApp hand-off.
        assertEquals(8, normal.requestCode);
        assertFalse(normal.intent.getBooleanExtra("is_create_animated_sticker", false));
        // Choosing a sticker kind also dismisses the sheet.
        assertFalse(sheet.isShowing());

        // the editor's saved pack comes back (request 8) and is handed to WhatsApp
        shadow.receiveResult(normal.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("sticker_pack_identifier", "7").putExtra("sticker_pack_name", "Mine"));
        // The next started-for-result intent after the editor's result is the enable-pack request,
        // carrying the id and name taken from the returned extras.
        ShadowActivity.IntentForResult add = shadow.getNextStartedActivityForResult();
        assertEquals("com.whatsapp.intent.action.ENABLE_STICKER_PACK", add.intent.getAction());
        assertEquals("7", add.intent.getStringExtra("sticker_pack_id"));
        assertEquals("Mine", add.intent.getStringExtra("sticker_pack_name"));

        // A new sheet is opened because the first one was dismissed; the animated button differs
        // from the normal one only in the is_create_animated_sticker extra.
        openCreateSheet(home).findViewById(R.id.imageButtonCreateAnimatedSticker).performClick();
        idle();
        ShadowActivity.IntentForResult animated = shadow.getNextStartedActivityForResult();
        assertEquals(PasteFaceNewActivity.class.getName(), animated.intent.getComponent().getClassName());
        assertTrue(animated.intent.getBooleanExtra("is_create_animated_sticker", false));
    }

    @Test
    public void myStickersOpensThePackList() {
        MainActivity home = startHome(true);
        home.findViewById(R.id.imageButtonMyStickers).performClick();
        idle();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(EntryActivity.class.getName(), started.getComponent().getClassName());
        // The progress bar beside My stickers is hidden again once the pack list is launched.
        assertEquals(View.GONE, home.findViewById(R.id.pbButtonMyStickers).getVisibility());
    }

    @Test
    public void settingsButtonOpensSettings() {
        MainActivity home = startHome(true);
        home.findViewById(R.id.imageButtonSettings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void finishedTutorialSequenceIsStored() {
        // With the flag false, the tutorial runs; its three targets must be tapped in this order,
        // and only tapping the last one stores the flag as true.
        MainActivity home = startHome(false);
        tapTarget(home, home.findViewById(R.id.ivMainLogo));
        tapTarget(home, home.findViewById(R.id.layoutCreateStickerButton));
        assertFalse(AppUtils.getBooleanPref(home, "MAIN_TUTORIAL", false));
        tapTarget(home, home.findViewById(R.id.layoutMyStickersButton));
        assertTrue(AppUtils.getBooleanPref(home, "MAIN_TUTORIAL", false));
    }

    @Test
    public void exitDialogExitFinishesAndCancelKeepsHome() {
        MainActivity home = startHome(true);
        // Back shows the exit dialog instead of finishing; Cancel only dismisses it.
        home.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.buttonCancel).performClick();
        assertFalse(exit.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        // The old reference is shown again, so the activity reuses one exit dialog instance across
        // back presses.
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.buttonExit).performClick();
        assertTrue(home.isFinishing());
    }

    @Test
    public void anUncaughtErrorStillReachesTheHandlerThatWasThere() {
        List<Throwable> seen = new ArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // A recording handler is installed before the activity starts, so whatever handler the app
        // sets up afterwards has this one as the handler that was there.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> seen.add(error));
        try {
            startHome(true);
            RuntimeException crash = new RuntimeException("crash");
            // Whatever handler is default after startup is called directly; exactly one delivery
            // of the same error must reach the recording handler.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), seen);
        } finally {
            // The previous handler is restored even when an assertion fails, so the replacement
            // does not leak into other tests.
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    /**
     * Opens the create sheet. Its icon pulse restarts itself from its end listener, which Robolectric's
     * view-animation runner cannot step through (the runners multiply), so the pulse is stopped here.
     */
    private static Dialog openCreateSheet(MainActivity home) {
        home.findViewById(R.id.imageButtonCreateSticker).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        View icon = sheet.findViewById(R.id.imageButtonCreateAnimatedSticker);
        // The listener is dropped before clearAnimation so the end callback that restarts the
        // pulse has nothing left to call.
        icon.getAnimation().setAnimationListener(null);
        icon.clearAnimation();
        return sheet;
    }

    /** Runs what is due for a while; idle() would never end while an animation repeats forever. */
    private static void idle() {
        // Advances 500 ms of virtual time, enough for posted clicks and starts to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** Waits for the showing TapTargetView, then taps the middle of its target as a user would. */
    private static void tapTarget(MainActivity home, View target) {
        // Three seconds of virtual time let the TapTargetView be added and finish its showing
        // animation before its target is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
        TapTargetView tapView = null;
        // The loop keeps the last TapTargetView among the decor's children, so the newest one wins
        // if an old one is still attached.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof TapTargetView) tapView = (TapTargetView) decor.getChildAt(i);
        }
        assertNotNull(tapView);
        int[] at = new int[2];
        int[] origin = new int[2];
        target.getLocationOnScreen(at);
        tapView.getLocationOnScreen(origin);
        // The target's screen position is made relative to the TapTargetView, then its centre is
        // added; for a target at (100, 300), the view at (0, 24) and a 200 by 80 target, x = 100 +
        // 100 = 200 and y = 276 + 40 = 316.
        float x = at[0] - origin[0] + target.getWidth() / 2f;
        float y = at[1] - origin[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        tapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down at the same point, so the view treats the pair
        // as a tap on the target.
        tapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling again lets the dismissal run and the next target, or the stored flag, follow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }
}
