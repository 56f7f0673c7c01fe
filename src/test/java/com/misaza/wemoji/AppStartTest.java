/*
 * Starts the launcher activity and then the home activity through Robolectric's activity
 * controllers, then renders the home window into a PNG. SplashScreenActivity must finish at once
 * without starting anything, so MainActivity is built separately and made visible. Its three
 * buttons and the settings label are then checked. UiWait.screenshot draws it at 480x800, which
 * matches the mdpi 480dp x 800dp qualifier.
 */
package com.misaza.wemoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.misaza.wemoji.activity.MainActivity;
import com.misaza.wemoji.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as Android does it: the launcher activity first, then the home screen behind the splash's
 * package check. Also the README's start command: it saves a screenshot of the home screen (system property
 * "screenshot", default target/screenshots/home.png).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** The screen is the size that UiWait.screenshot draws, so the picture shows the layout the app made. */
    @Test
    @Config(qualifiers = "w480dp-h800dp-mdpi")
    public void launcherClosesUnderThisPackageThenHomeShowsItsThreeButtons() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        // No next activity is started, so the splash only closes itself and the test has to build
        // MainActivity on its own.
        assertNull(shadowOf(splash).getNextStartedActivity());

        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        for (int id : new int[]{R.id.imageButtonCreateSticker, R.id.imageButtonMyStickers, R.id.imageButtonSettings}) {
            assertEquals(View.VISIBLE, home.findViewById(id).getVisibility());
            // isShown also needs every ancestor to be visible, so it catches a button hidden by
            // its container, which getVisibility alone would miss.
            assertTrue(home.findViewById(id).isShown());
        }
        // the settings circle has its word under it, as the other two buttons have
        ViewGroup settings = (ViewGroup) home.findViewById(R.id.imageButtonSettings).getParent();
        // The label is taken as child 1 of the button's parent, so this depends on the TextView
        // being the second child of that group.
        assertEquals(home.getString(R.string.settings), ((TextView) settings.getChildAt(1)).getText().toString());

        Bitmap shot = UiWait.screenshot(home);
        File out = new File(System.getProperty("screenshot", "target/screenshots/home.png"));
        // getAbsoluteFile comes first so that a bare relative name such as home.png still has a
        // parent directory to create. mkdirs does nothing when the directory exists.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // The quality value is ignored for PNG, which is lossless.
            shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
