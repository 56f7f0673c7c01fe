/*
 * Static helpers for the UI tests, all working with Robolectric's paused main looper. waitFor
 * alternates idling that looper with real sleeps, so work posted from other threads can arrive and
 * then run. touch sends one synthetic event. screenshot forces a fixed-size measure, layout and
 * draw of the whole window.
 */
package com.misaza.wemoji;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the UI tests share: waiting for the app's background work, a finger on a view, the screen as a picture. */
public final class UiWait {
    private UiWait() {
    }

    /** Lets the main looper and the app's worker threads run until the condition holds (about 15 s at most). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms looper time plus a 10 ms real sleep. The sleep gives worker
        // threads wall-clock time, and the idle runs what they posted back.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        // The condition is checked once more after the loop, so one that turns true in the last
        // round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state 0 means no modifier keys.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // Dispatch has finished with the event, so it goes back to the pool.
        event.recycle();
    }

    /** The activity's whole window drawn at 480x800, as a user sees it. */
    public static Bitmap screenshot(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Measure and layout are forced here so the drawing does not depend on the window size the
        // test environment gives.
        decor.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        return shot;
    }
}
