/*
 * Runs the home screen: a settings button, a bottom sheet that offers normal and animated sticker
 * creation, and a my-stickers button. Each creation or list action sits behind a storage
 * permission check whose request code (1, 9 or 2) onRequestPermissionsResult replays after a
 * grant. While the MOVE_CUTOBJECT_DIR_ANDROID_Q flag is unset, runWithLoading first runs
 * LoadingTask to move cut objects into the app directory. Until finishLoading opens the chosen
 * target, both buttons stay disabled and isLoading makes onClick drop taps. Creator results under
 * request code 8 carry a pack name and identifier that feed the add-pack flow with the preloaded
 * interstitial. Back opens an exit dialog whose native ad is reloaded each time the dialog is
 * cancelled.
 */
package com.misaza.wemoji.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.misaza.wemoji.R;
import com.misaza.wemoji.customview.CrashReporter;
import com.misaza.wemoji.walib.AppConfig;
import com.theartofdev.edmodo.cropper.CropImage;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.getkeepsafe.taptargetview.TapTargetView;

import app.permission.PermissionCheck;
import app.core.common.stickers.AdLoader;
import app.stickers.AppUtils;
import app.stickers.StickerHelper;

import java.lang.ref.WeakReference;

public class MainActivity extends AddStickerPackActivity implements View.OnClickListener {

    private ImageButton settingsButton;
    private ImageButton createStickerButton;
    private ImageButton myStickersButton;
    private ProgressBar createStickerProgress;
    private ProgressBar myStickersProgress;
    private View logoView;
    private View createStickerLayout;
    private View myStickersLayout;
    /**
     * Latest loaded interstitial or null; handed to startWhatsAppAddPack when a created pack has
     * not been added yet.
     */
    private InterstitialAd interstitialAd;
    private Dialog exitDialog;
    /**
     * Set in LoadingTask.onPreExecute and cleared in finishLoading; while true, onClick ignores
     * every button.
     */
    private boolean isLoading;
    /**
     * At most one move task runs, because runWithLoading cancels the previous one before starting
     * another and onDestroy cancels it too.
     */
    private LoadingTask loadingTask;
    boolean tutorialShown = false;
    /**
     * Native ad currently shown in the exit dialog; destroyed when a newer one replaces it and in
     * onDestroy.
     */
    private NativeAd exitNativeAd;

    /**
     * Persisted under MAIN_TUTORIAL, which isTutorialShown reads back with a default of false.
     */
    private void setTutorialShown(boolean isShown) {
        AppUtils.saveFlag(this, "MAIN_TUTORIAL", isShown);
    }

    private void showCreateStickerSheet() {

        View view = getLayoutInflater().inflate(R.layout.layout_bottomsheet_create_sticker_option, null);
        ImageButton stickerNormalIcon = view.findViewById(R.id.imageButtonCreateNormalSticker);
        ImageButton stickerAnimatedIcon = view.findViewById(R.id.imageButtonCreateAnimatedSticker);
        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(view);
        stickerNormalIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request codes 1 here and 9 below are the codes onRequestPermissionsResult uses
                // to reopen the matching creator after a grant; the sheet is dismissed whether or
                // not the check passed.
                if (AppUtils.checkStoragePermission(MainActivity.this, 1)) {
                    openStickerCreator();
                }
                dialog.dismiss();
            }

        });
        stickerAnimatedIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (AppUtils.checkStoragePermission(MainActivity.this, 9)) {
                    openAnimatedStickerCreator();
                }
                dialog.dismiss();
            }
        });

        // Expands the sheet fully as soon as it is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = d.findViewById(R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        dialog.show();

        Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_sticker_icon_anim);

        // Restart the animation each time it ends so the icon keeps animating
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) { stickerAnimatedIcon.startAnimation(anim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        stickerAnimatedIcon.startAnimation(anim);
    }

    @Override
    public void onClick(View view) {

        // Dropping taps while the move task runs keeps a second target from starting mid-move.
        if (isLoading) return;

        switch (view.getId()) {
            case R.id.imageButtonSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.imageButtonCreateSticker:
                showCreateStickerSheet();
                break;
            case R.id.imageButtonMyStickers:
                // Request code 2 lets onRequestPermissionsResult call openMyStickers again after a
                // grant.
                if (AppUtils.checkStoragePermission(this, 2)) {
                    openMyStickers();
                }
                break;
        }
    }

    private void openStickerCreator() {

        // When the move task starts, finishLoading opens PasteFaceNewActivity itself on
        // completion, so returning here keeps it from opening twice.
        if (runWithLoading(createStickerProgress, 1)) {
            return;
        }

        startActivityForResult(new Intent(this, PasteFaceNewActivity.class), 8);
    }

    private void openAnimatedStickerCreator() {

        if (runWithLoading(createStickerProgress, 3)) {
            return;
        }

        // Same request code 8 as the normal creator; the only difference is the
        // is_create_animated_sticker extra.
        startActivityForResult(new Intent(this, PasteFaceNewActivity.class).putExtra("is_create_animated_sticker", true),
                8);
    }

    /**
     * Built once in onCreate; because the dialog is cancelable, back, an outside touch or the
     * Cancel button cancel it, and each cancel requests a fresh native ad.
     */
    private void setupExitDialog() {
        exitDialog = new Dialog(this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.dialog_exit_app);
        exitDialog.setCancelable(true);

        AdLoader adLoader = new AdLoader();

        Button buttonExit = exitDialog.findViewById(R.id.buttonExit);
        Button buttonCancel = exitDialog.findViewById(R.id.buttonCancel);

        buttonExit.setOnClickListener(this::onExitClicked);

        buttonCancel.setOnClickListener(this::onExitCancelClicked);

        // Picks one of two ad unit id resources by PermissionCheck.isGranted(); every later reload
        // reuses this id.
        String adUnitId = getString(PermissionCheck.isGranted() ? R.string.native_advanced_exit_popup : R.string.tester_native_advanced_unit_id);

        AdLoader.NativeAdCallback adCallback = ad -> showExitAd(adLoader, ad);

        // Reload the native ad whenever the dialog is cancelled
        exitDialog.setOnCancelListener(dialogInterface -> onExitDialogCancel(adLoader, adUnitId, adCallback, dialogInterface));

        // The first native ad is requested during setup, before the dialog is ever shown, and
        // arrives through showExitAd.
        adLoader.loadNativeAd(this, adUnitId, adCallback);
    }

    private boolean isTutorialShown() {
        return AppUtils.getBooleanPref(this, "MAIN_TUTORIAL", false);
    }

    /**
     * Static and holding the activity through a WeakReference, so the task itself does not keep
     * the activity alive; target 1, 3 and 2 mean normal creator, animated creator and my stickers,
     * as passed by runWithLoading.
     */
    private static final class LoadingTask extends AsyncTask<Void, Void, Void> {

        private WeakReference<MainActivity> activityRef;
        private int target;

        LoadingTask(MainActivity activity, int target) {
            activityRef = new WeakReference<>(activity);
            this.target = target;
        }

        private void finishLoading(MainActivity activity, boolean isCancelled) {

            activityRef.get().isLoading = false;

            // Each target hides its own progress bar and opens its follow-up activity only if the
            // task was not cancelled; an unmatched target only re-enables the buttons.
            switch (target) {
                case 1:
                    activity.createStickerProgress.setVisibility(View.GONE);
                    if (!isCancelled) {
                        activity.startActivityForResult(new Intent(activity, PasteFaceNewActivity.class), 8);
                    }
                    break;
                case 3:
                    activity.createStickerProgress.setVisibility(View.GONE);
                    if (!isCancelled) {
                        activity.startActivityForResult(new Intent(activity, PasteFaceNewActivity.class).putExtra("is_create_animated_sticker", true),
                                8);
                    }
                    break;
                case 2:
                    activity.myStickersProgress.setVisibility(View.GONE);
                    if (!isCancelled) {
                        activity.startActivity(new Intent(activity, EntryActivity.class));
                    }
                    break;
            }

            // Buttons disabled in runWithLoading come back on both completion and cancellation.
            activity.createStickerButton.setEnabled(true);
            activity.myStickersButton.setEnabled(true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The move runs on the background thread, away from the main thread.
            StickerHelper.moveCutObjectsToAppDir(activityRef.get());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            finishLoading(activityRef.get(), false);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Runs instead of onPostExecute after cancel(true) from runWithLoading or onDestroy,
            // so progress is hidden but nothing is opened.
            finishLoading(activityRef.get(), true);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activityRef.get().isLoading = true;
        }
    }

    private void onExitClicked(View view) {
        exitDialog.dismiss();
        finish();
    }

    private void onExitCancelClicked(View view) {
        exitDialog.cancel();
    }

    /**
     * Destroys the previous native ad before storing the new one, so at most one is held, then
     * shows a freshly inflated and populated view in the placeholder.
     */
    private void showExitAd(AdLoader adLoader, NativeAd nativeAd) {
        if (exitNativeAd != null) {
            exitNativeAd.destroy();
        }

        exitNativeAd = nativeAd;

        FrameLayout frameLayout = exitDialog.findViewById(R.id.fl_adplaceholder);
        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_native_exit_popup, null);

        adLoader.populateNativeAd(nativeAd, adView);

        // Clearing first means each reload replaces the ad view rather than stacking another.
        frameLayout.removeAllViews();
        frameLayout.addView(adView);
    }

    private void onExitDialogCancel(AdLoader adLoader, String adUnitId, AdLoader.NativeAdCallback adCallback, DialogInterface dialogInterface) {
        // Reuses the same unit id and callback, so the new ad also ends up in showExitAd.
        adLoader.loadNativeAd(this, adUnitId, adCallback);
    }

    /**
     * interstitialAd holds at most one ready ad; it is cleared on load or show failure, and after
     * dismissal a new one is requested for the next use.
     */
    private void loadInterstitialAd(String adUnitId) {
        AdLoader.InterstitialCallback adCallback = new AdLoader.InterstitialCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAd = null;
            }

            @Override
            public void onAdFailedToShow(AdError adErr) {
                interstitialAd = null;
            }

            @Override
            public void onAdDismissed() {
                interstitialAd = null;
                loadInterstitialAd(adUnitId);
            }

            @Override
            public void onAdShown() {

            }
        };

        AdLoader adLoader = new AdLoader();
        adLoader.loadInterstitial(this, adUnitId, adCallback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed first in onCreate, before the layout, ads and tutorial are set up.
        CrashReporter.install();
        setContentView(R.layout.activity_main);
        // The completion listener is empty, and the interstitial request below does not wait for
        // it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Same selection rule as the exit dialog's native ad, with interstitial unit ids instead.
        String adUnitId = getString(PermissionCheck.isGranted() ? R.string.interstitial_add_stickerpacks_to_wa_unit_id : R.string.tester_interstitial_unit_id);

        loadInterstitialAd(adUnitId);
        logoView = findViewById(R.id.ivMainLogo);
        createStickerLayout = findViewById(R.id.layoutCreateStickerButton);
        myStickersLayout = findViewById(R.id.layoutMyStickersButton);

        settingsButton = findViewById(R.id.imageButtonSettings);
        settingsButton.setOnClickListener(this);

        createStickerButton = findViewById(R.id.imageButtonCreateSticker);
        createStickerButton.setOnClickListener(this);

        myStickersButton = findViewById(R.id.imageButtonMyStickers);
        myStickersButton.setOnClickListener(this);

        createStickerProgress = findViewById(R.id.pbButtonCreateSticker);
        myStickersProgress = findViewById(R.id.pbButtonMyStickers);

        // Runs before any result can reach onActivityResult, where AppConfig.isStickerPackAdded is
        // consulted.
        AppConfig.initialize(this);

        // The flag is saved only when showCreateTutorial's sequence finishes, so an unfinished
        // tutorial appears again on the next onCreate.
        if (!isTutorialShown()) {
            showMainTutorial();
        }

        setupExitDialog();
    }


    private void openMyStickers() {
        // Request code 2 matches the one used in onClick, so a replayed call after a grant takes
        // the same path.
        if (runWithLoading(myStickersProgress, 2)) {
            return;
        }

        startActivity(new Intent(this, EntryActivity.class));
    }

    // Runs the cut-object move in the background first if it has not been done yet; returns true if it was started
    private boolean runWithLoading(View progressView, int target) {

        // With the flag true, the caller opens its target directly and no progress is shown.
        if (AppUtils.getBooleanPref(this, "MOVE_CUTOBJECT_DIR_ANDROID_Q", false)) {
            return false;
        }

        progressView.setVisibility(View.VISIBLE);

        createStickerButton.setEnabled(false);
        myStickersButton.setEnabled(false);

        // A pending task is cancelled, so its onCancelled hides its progress bar without opening
        // its target.
        if (loadingTask != null) {
            loadingTask.cancel(true);
        }

        loadingTask = new LoadingTask(this, target);
        loadingTask.execute();

        return true;
    }

    private void showMainTutorial() {
        TapTargetView.showFor(
                this,
                TapTarget.forView(logoView, getString(R.string.welcome_to_wemoji))
                        .cancelable(false)
                        .drawShadow(true)
                        .outerCircleAlpha(0.6f)
                        .dimColor(android.R.color.transparent)
                        .titleTextDimen(R.dimen.tap_view_title_text_size_main)
                        .targetRadius(90),
                new TapTargetView.Listener() {
                    @Override
                    public void onOuterCircleClick(TapTargetView tapTargetView) {
                        super.onOuterCircleClick(tapTargetView);
                    }

                    @Override
                    public void onTargetDismissed(TapTargetView tapTargetView, boolean outerCancelled) {}

                    @Override
                    public void onTargetClick(TapTargetView tapTargetView) {
                        super.onTargetClick(tapTargetView);
                        // Only a tap on the logo target moves on to the two-step tutorial.
                        showCreateTutorial();
                    }
                }
        );
    }

    private void showCreateTutorial() {
        // Highlights the create-sticker layout, then the my-stickers layout; finishing the
        // sequence persists the flag.
        new TapTargetSequence(this)
                .targets(
                        TapTarget.forView(createStickerLayout, getString(R.string.tut_main1_use_this_to_create))
                                .cancelable(false)
                                .outerCircleAlpha(0.9f)
                                .transparentTarget(true)
                                .outerCircleColor(R.color.colorAccent)
                                .titleTextDimen(R.dimen.tap_view_title_text_size_main)
                                .tintTarget(true)
                                .targetRadius(90)
                                .id(0),

                        TapTarget.forView(myStickersLayout, getString(R.string.tut_main2_see_my_sticker))
                                .cancelable(false)
                                .outerCircleAlpha(0.9f)
                                .outerCircleColor(R.color.colorAccent)
                                .transparentTarget(true)
                                .titleTextDimen(R.dimen.tap_view_title_text_size_main)
                                .tintTarget(true)
                                .targetRadius(90)
                                .id(1)
                )
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget tapTarget) {

                    }

                    @Override
                    public void onSequenceFinish() {
                        setTutorialShown(true);
                    }

                    @Override
                    public void onSequenceStep(TapTarget tapTarget, boolean fromUser) {

                    }
                })
                .start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results and results without data are ignored for both request codes.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        // The cropped image goes to CutFaceActivity with request code 8, so its result returns
        // through the branch below.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            Uri resultUri = CropImage.getActivityResult(data).getUri();

            Intent intent = new Intent(this, CutFaceActivity.class);
            intent.putExtra("imageURI", resultUri);

            startActivityForResult(intent, 8);
        }
        else if (requestCode == 8) {
            // Runs for every OK result with code 8, even when the pack extras turn out to be
            // missing; its return value later decides whether the add tutorial is shown.
            boolean showingRatingPrompt = AppUtils.maybeShowRatingPrompt(this);

            String packName = data.getStringExtra("sticker_pack_name");
            String packId = data.getStringExtra("sticker_pack_identifier");

            if (packName == null || packId == null || packName.isEmpty() || packId.isEmpty()) {
                return;
            }

            // A pack not yet added starts the add flow with the current interstitial, which may be
            // null, and skips the tutorial; an added pack shows the tutorial unless the rating
            // prompt is up.
            if (!AppConfig.isStickerPackAdded(this, packId)) {
                startWhatsAppAddPack(packId, packName, interstitialAd);
                return;
            }

            if (!showingRatingPrompt) {
                AppUtils.showAddToWhatsappTutorial(this);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling sends the task through onCancelled, so no target activity is opened
        // afterwards.
        if (loadingTask != null) {
            loadingTask.cancel(true);
        }
        // The exit dialog and the native ad it holds go with the activity.
        if (exitNativeAd != null) {
            exitNativeAd.destroy();
        }
        if (exitDialog != null) {
            exitDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 7 is not handled here.
        if (requestCode == 7) {
            return;
        }

        if (grantResults.length == 0) {
            return;
        }

        boolean granted = true;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                granted = false;
                break;
            }
        }

        if (granted) {
            Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();

            // Replays the action whose permission check failed: 1 opens the creator, 9 the
            // animated creator, 2 my stickers.
            if (requestCode == 1) {
                openStickerCreator();
            } else if (requestCode == 9) {
                openAnimatedStickerCreator();
            } else if (requestCode == 2) {
                openMyStickers();
            }
        } else {
            // A denial only shows a toast; the activity stays open.
            Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // super is never called, so the activity closes only through the exit dialog's Exit
        // button, which finishes it.
        showExitDialog();
    }

    public void showExitDialog() {
        // The null check covers calls before onCreate has built the dialog; the showing check
        // keeps it from being shown twice.
        if(exitDialog != null && !exitDialog.isShowing()) {
            exitDialog.show();
            // The window is sized to wrap its content after show.
            exitDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
