/*
 * Static helpers work from a passed Activity or Context, while an instance wraps one Activity for
 * the dialog and link actions, which chain into each other. The rating prompt opens the enjoy
 * dialog, whose answers lead to the store page or to the feedback dialog and email. Every outside
 * launch goes through tryStart, so a missing handler leads to a fallback (the browser page) and
 * finally to a short toast instead of a crash. Counters and flags live in PreferenceStore under
 * fixed keys and are read back with casts, so each key must always be written with the same type.
 */
package app.stickers;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdSize;
import com.misaza.wemoji.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers shared by the screens: flags and counters (kept in PreferenceStore), storage
 * permission checks, bitmap scaling, the adaptive banner size, and the rating / feedback / Instagram
 * actions used by Home and Settings.
 */
public class AppUtils {

    /** Every this many created stickers the rating prompt is offered, until the user answered it. */
    private static final int RATING_PROMPT_EVERY = 3;
    /**
     * Key of the running count of created stickers; the count keeps growing even after the prompt
     * has been answered.
     */
    private static final String RATING_PROMPT_COUNT = "RATING_PROMPT_COUNT";
    /**
     * Flag that stops maybeShowRatingPrompt from showing the dialog again.
     */
    private static final String RATING_PROMPT_ANSWERED = "RATING_PROMPT_ANSWERED";

    /**
     * The activity the instance dialogs are built on and that starts every intent.
     */
    private final Activity activity;

    public AppUtils(Activity activity) {
        this.activity = activity;
    }

    public static void saveFlag(Context context, String key, boolean value) {
        PreferenceStore.putPref(context, key, value);
    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        // The stored value must be a Boolean; the cast fails on a key that was written with
        // another type.
        return (Boolean) PreferenceStore.getPref(context, key, defaultValue);
    }

    /**
     * Reading the user's images needs READ_EXTERNAL_STORAGE up to Android 12L (SDK 32) and, up to
     * Android 9 (SDK 28), WRITE_EXTERNAL_STORAGE as well. Returns true when those are granted or not
     * needed; otherwise requests the missing ones with requestCode and returns false.
     */
    public static boolean checkStoragePermission(Activity activity, int requestCode) {
        List<String> needed = new ArrayList<>();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            needed.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // On SDK 33 and later neither branch adds anything, so requestMissing gets an empty list
        // and returns true without asking.
        return requestMissing(activity, needed, requestCode);
    }

    /** Writing to shared storage needs WRITE_EXTERNAL_STORAGE only up to Android 9 (SDK 28). */
    public static boolean checkWriteStoragePermission(Activity activity, int requestCode) {
        List<String> needed = new ArrayList<>();
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            needed.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return requestMissing(activity, needed, requestCode);
    }

    /**
     * Only the permissions not yet granted are asked for. The answer arrives later in the
     * activity's onRequestPermissionsResult under requestCode, so false means "wait for that
     * callback", not "denied".
     */
    private static boolean requestMissing(Activity activity, List<String> permissions, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    /**
     * Counts a created sticker; on every RATING_PROMPT_EVERY-th one, while the user has not answered
     * the prompt yet, shows the "enjoying the app?" dialog. Returns true when the dialog is shown.
     */
    public static boolean maybeShowRatingPrompt(Activity activity) {
        // The count is stored before the answered check, so it grows on every call. With
        // RATING_PROMPT_EVERY at 3, the dialog comes at counts 3, 6, 9 and so on, until a yes or
        // no is given.
        int count = (Integer) PreferenceStore.getPref(activity, RATING_PROMPT_COUNT, 0) + 1;
        PreferenceStore.putPref(activity, RATING_PROMPT_COUNT, count);
        if (getBooleanPref(activity, RATING_PROMPT_ANSWERED, false) || count % RATING_PROMPT_EVERY != 0) {
            return false;
        }
        // A throwaway instance is enough because the dialog needs only the activity.
        new AppUtils(activity).showEnjoyDialog();
        return true;
    }

    /** Tells the user where the pack shows up in WhatsApp. */
    public static void showAddToWhatsappTutorial(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.add_to_whatsapp_tutorial_title)
                .setMessage(R.string.add_to_whatsapp_tutorial_message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /** Anchored adaptive banner as wide as the screen. */
    public static AdSize getAdaptiveBannerSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Converts the screen width to dp, the unit the ad size takes: for example, 1080 px at
        // density 2.625 gives 411 after truncation.
        int adWidth = (int) (metrics.widthPixels / metrics.density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    public static String getCurrentTimeSeconds() {
        // Returns whole seconds since the epoch as a decimal string; the milliseconds are cut off,
        // so two calls within the same second give the same text.
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still supplies the window token that
        // hideSoftInputFromWindow needs.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns a new bitmap (never the source, so callers may recycle it) scaled so that its longer
     * side is maxSide, keeping the aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap source, int maxSide) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Both sides use the same factor, so images smaller than maxSide are enlarged too:
        // 1000x500 with maxSide 512 gives scale 0.512 and a 512x256 result.
        float scale = (float) maxSide / Math.max(width, height);
        // The floor of 1 keeps a very thin image valid: 1000x1 scaled to 100 would round its
        // height to 0, which createBitmap rejects.
        int newWidth = Math.max(1, Math.round(width * scale));
        int newHeight = Math.max(1, Math.round(height * scale));
        Bitmap scaled = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        // Drawing into a fresh ARGB_8888 bitmap with a filtering paint gives a smoothed copy that
        // keeps transparency.
        new Canvas(scaled).drawBitmap(source, null, new Rect(0, 0, newWidth, newHeight),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        return scaled;
    }

    public static void incrementAnimatedStickerCount(Context context) {
        incrementCount(context, "SP_SUCCESS_CREATE_ANIMATED_STICKER");
    }

    public static void incrementAnimatedStickerLimitCount(Context context) {
        incrementCount(context, "SP_SUCCESS_CREATE_ANIMATED_STICKER_MORE_THAN_LIMIT");
    }

    private static void incrementCount(Context context, String key) {
        // Reads, adds one and writes back; the key must hold an Integer, and an absent key counts
        // as 0.
        PreferenceStore.putPref(context, key, (Integer) PreferenceStore.getPref(context, key, 0) + 1);
    }

    /** "Enjoying the app?": yes leads to the store page, no to the feedback dialog. */
    public void showEnjoyDialog() {
        // Only the yes and no buttons set RATING_PROMPT_ANSWERED. The neutral "later" button has
        // no action, so maybeShowRatingPrompt offers the dialog again at the next multiple.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.enjoy_dialog_title)
                .setMessage(R.string.enjoy_dialog_message)
                .setPositiveButton(R.string.enjoy_dialog_yes, (dialog, which) -> {
                    // Either answer records the flag first, so the periodic prompt stops even if
                    // the next step opens nothing.
                    saveFlag(activity, RATING_PROMPT_ANSWERED, true);
                    openStorePage();
                })
                .setNegativeButton(R.string.enjoy_dialog_no, (dialog, which) -> {
                    saveFlag(activity, RATING_PROMPT_ANSWERED, true);
                    showFeedbackDialog();
                })
                .setNeutralButton(R.string.enjoy_dialog_later, null)
                .show();
    }

    public void openInstagram() {
        Uri uri = Uri.parse(activity.getString(R.string.instagram_url));
        // setPackage limits the view intent to that one app; when it is not installed, the start
        // fails and the same link opens in a browser instead.
        Intent appIntent = new Intent(Intent.ACTION_VIEW, uri).setPackage("com.instagram.android");
        if (!tryStart(appIntent)) {
            openInBrowser(uri);
        }
    }

    public void showFeedbackDialog() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.feedback_dialog_title)
                .setMessage(R.string.feedback_dialog_message)
                .setPositiveButton(R.string.send_email, (dialog, which) -> sendFeedbackEmail())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void sendFeedbackEmail() {
        // A mailto: URI with ACTION_SENDTO keeps the choice to email apps; the address and subject
        // come from string resources.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.feedback_email)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_email_subject));
        // If no app can take the chooser, a toast is shown instead of a crash.
        if (!tryStart(Intent.createChooser(emailIntent, activity.getString(R.string.send_email)))) {
            Toast.makeText(activity, R.string.no_app_to_open, Toast.LENGTH_SHORT).show();
        }
    }

    private void openStorePage() {
        String packageName = activity.getPackageName();
        // The market: scheme opens a store app. Without one, the web page for the same package is
        // tried, and if that also fails, openInBrowser shows the toast.
        if (!tryStart(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))) {
            openInBrowser(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
    }

    private void openInBrowser(Uri uri) {
        if (!tryStart(new Intent(Intent.ACTION_VIEW, uri))) {
            Toast.makeText(activity, R.string.no_app_to_open, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turns ActivityNotFoundException ("no activity can handle this") into false so each caller
     * can choose a fallback; other exceptions still propagate.
     */
    private boolean tryStart(Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }
}
