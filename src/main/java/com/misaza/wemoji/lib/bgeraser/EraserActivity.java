/*
 * Hosts the background-eraser screen, wiring toolbar buttons, three seek bars and an EraserView
 * that does the drawing, and reacting to its mode, undo/redo-stack and save events. onCreate
 * builds the UI and sets the starting slider values, then loads the image passed in the "imageURI"
 * extra through Glide. When Done is pressed, a smooth-edge dialog previews the image and mask; its
 * Save button hands the softened bitmap to the eraser view. The saved file path is returned to the
 * caller in the "filePath" extra. Banner and interstitial ads load alongside, with the unit ids
 * picked by PermissionCheck.
 */
package com.misaza.wemoji.lib.bgeraser;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.misaza.wemoji.R;
import com.misaza.wemoji.activity.BaseActivity;
import com.misaza.wemoji.customview.CrashReporter;

import app.permission.PermissionCheck;
import app.stickers.AppUtils;
import app.core.common.stickers.AdLoader;

import java.io.File;

public class EraserActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, EraserView.EventListener {

    /**
     * Tool selected at start; onCreate passes it to setMode after every view it needs is bound.
     */
    private static final EraserView.EraserMode defaultTool = EraserView.EraserMode.MAGIC_ERASE;

    private EraserView eraserView;
    private SeekBar seekBarCursorOffset, seekBarCursorSize, seekBarMagicThreshold;
    private TextView tvCursorSizeLabel, tvCursorSizeValue, tvMagicThresholdValue, tvSeekBarPreviewValue;
    private ImageView ivUndo, ivRedo, ivBgColor;
    private TextView tvUndo, tvRedo;
    /**
     * Last counts drawn on the undo and redo buttons, kept so updateUndoButton and
     * updateRedoButton can skip work when the count is unchanged.
     */
    private int undoCount, redoCount;
    private View magicEraserButton, manualEraserButton, repairButton, zoomButton, doneButton, changeBgColorButton, backButton, undoButton, redoButton;
    private View[] toolButtons;
    private View eraserViewContainer;
    private View magicThresholdContainer;
    /**
     * Which checkered backdrop sits behind the eraser view; toggleBackground flips it and
     * updateBackground applies it.
     */
    private BackgroundTheme backgroundTheme = BackgroundTheme.LIGHT;
    private BitmapDrawable darkDrawable, lightDrawable;
    /**
     * Holds the theme's selectableItemBackground resource id, used to restore the normal look of
     * tool buttons that are not selected.
     */
    private TypedValue selectableItemValue;
    private Bitmap lightBitmap, darkBitmap;
    /**
     * A tiling drawable for the smooth-edge dialog, separate from lightDrawable but built from the
     * same light bitmap.
     */
    private BitmapDrawable dialogBackgroundDrawable;
    /**
     * Null until an interstitial has loaded, and reset to null after it is dismissed or fails;
     * showInterstitial checks this before showing.
     */
    private InterstitialAd interstitialAd;
    /**
     * cursorBaseRadius is added to the cursor-size bar progress to get the radius, and
     * maxCursorSize is that bar's max; both are set per tool in updateToolUi.
     */
    private int cursorBaseRadius, maxCursorSize;

    /**
     * Yes closes the activity without setting a result, so the caller gets the default cancelled
     * result; Cancel only closes the dialog.
     */
    private void onExitDialogClick(DialogInterface dialog, int which) {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                finish();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dialog.cancel();
                break;
        }
    }

    /**
     * The dialog is dismissed before saving; onSaved later handles either the saved file or a null
     * failure.
     */
    private void onSmoothEdgeSave(Dialog dialog, SmoothEdgeView sev, View view) {
        dialog.dismiss();
        eraserView.saveImage(sev.resultBitmap);
    }

    /**
     * The banner is added to the layout before its size is set and the request is sent; the same
     * PermissionCheck test picks the interstitial unit id.
     */
    private void loadAds() {
        RelativeLayout adContent = findViewById(R.id.relativeLayoutAdContent);
        AdView adView = new AdView(this);
        if (PermissionCheck.isGranted()) {
            adView.setAdUnitId(getString(R.string.banner_bg_eraser_unit_id));
        } else adView.setAdUnitId(getString(R.string.tester_banner_unit_id));
        adContent.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdSize(AppUtils.getAdaptiveBannerSize(this));
        adView.loadAd(adRequest);
        if (PermissionCheck.isGranted())
            loadInterstitial(getString(R.string.interstitial_bg_eraser_unit_id));
        else
            loadInterstitial(getString(R.string.tester_interstitial_unit_id));
    }

    /**
     * A null URI ends the activity at once with a toast, since there is nothing to edit.
     */
    private void loadImage(Uri imageUri) {
        if (imageUri == null) {
            Toast.makeText(this, getString(R.string.failed_load_implicit_image), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Glide decodes to ARGB_8888 with both caches skipped and hardware bitmaps disallowed, so
        // the eraser gets a software bitmap whose pixels can be read; override caps the decoded
        // size at 1000 by 1000.
        Glide.with(this.getApplicationContext())
                .asBitmap()
                .load(imageUri)
                .apply(new RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .disallowHardwareConfig()
                        .override(1000, 1000))
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        // On decode failure the error is logged and the activity closes, so the
                        // user never sees an empty editor.
                        CrashReporter.logException("failed load cut eraserbg image using glide", null);
                        Toast.makeText(EraserActivity.this, getResources().getString(R.string.error_loading_image), Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        eraserView.setImageBitmap(resource);
                    }
                });
    }

    /**
     * Each callback keeps interstitialAd matching the loader's state; once an ad is dismissed, a
     * new one is requested with the same unit id so another is ready for later.
     */
    private void loadInterstitial(final String adUnitId) {
        AdLoader.InterstitialCallback adListener = new AdLoader.InterstitialCallback() {
            @Override
            public void onAdDismissed() {
                interstitialAd = null;
                loadInterstitial(adUnitId);
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                interstitialAd = null;
            }

            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                EraserActivity.this.interstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToShow(AdError adError) {
                interstitialAd = null;
            }

            @Override
            public void onAdShown() {
            }
        };
        new AdLoader().loadInterstitial(this, adUnitId, adListener);
    }

    private void updateBackground() {
        eraserViewContainer.setBackground(backgroundTheme == BackgroundTheme.DARK ? darkDrawable : lightDrawable);
    }

    /**
     * Resets the threshold panel to hidden, then shows it only for the magic tool and sets that
     * tool's radius range. Magic uses base 30 and bar max 50, giving radii 30 to 80; manual and
     * repair use base 1 and max 49, giving radii 1 to 50. Zoom leaves the base and max from the
     * previous tool.
     */
    private void updateToolUi(EraserView.EraserMode newMode) {
        magicThresholdContainer.setVisibility(View.GONE);
        View selectedButton = null;
        switch (newMode) {
            case MAGIC_ERASE: {
                magicThresholdContainer.setVisibility(View.VISIBLE);
                selectedButton = findViewById(R.id.buttonMagicEraser);
                cursorBaseRadius = 30;
                maxCursorSize = 20 + cursorBaseRadius;
                tvCursorSizeLabel.setText(R.string.cursor_magic_size);
                break;
            }

            case MANUAL_ERASE: {
                selectedButton = findViewById(R.id.buttonManualEraser);
                cursorBaseRadius = 1;
                maxCursorSize = 48 + cursorBaseRadius;
                tvCursorSizeLabel.setText(R.string.cursor_manual_size);
                break;
            }

            case REPAIR: {
                selectedButton = findViewById(R.id.buttonRepair);
                cursorBaseRadius = 1;
                maxCursorSize = 48 + cursorBaseRadius;
                tvCursorSizeLabel.setText(R.string.cursor_repair_size);
                break;
            }

            case ZOOM:
                selectedButton = findViewById(R.id.buttonZoom);
                break;
        }

        seekBarCursorSize.setMax(maxCursorSize);
        // The bar shows the offset from the base, not the radius itself: a magic radius of 45 puts
        // the bar at 45 − 30 = 15.
        seekBarCursorSize.setProgress(eraserView.getActiveCursorRadius() - cursorBaseRadius);
        tvCursorSizeValue.setText(String.valueOf(eraserView.getActiveCursorRadius()));

        // Every tool button is first reset to the ripple background and normal colours; the
        // selected one is then recoloured. Each button must be a ViewGroup with an ImageView at
        // child 0 and a TextView at child 1, or the casts fail.
        for (View button : toolButtons) {
            button.setBackground(ContextCompat.getDrawable(this, selectableItemValue.resourceId));
            ((ImageView) ((ViewGroup) button).getChildAt(0)).setColorFilter(ContextCompat.getColor(this, R.color.colorEraserEditorTextButton));
            ((TextView) ((ViewGroup) button).getChildAt(1)).setTextColor(ContextCompat.getColor(this, R.color.colorEraserEditorTextButton));
        }

        if (selectedButton != null) {
            selectedButton.setBackgroundColor(ContextCompat.getColor(this, R.color.colorEraserBackgroundButtonEnabled));
            ((ImageView) ((ViewGroup) selectedButton).getChildAt(0)).setColorFilter(ContextCompat.getColor(this, R.color.colorEraserIconButtonEnabled));
            ((TextView) ((ViewGroup) selectedButton).getChildAt(1)).setTextColor(ContextCompat.getColor(this, R.color.colorEraserIconButtonEnabled));
        }
    }

    private void showExitConfirm() {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> onExitDialogClick(dialog, which);
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(getString(R.string.confrim_back_main_menu))
                .setPositiveButton(getString(R.string.dialog_yes), dialogClickListener)
                .setNegativeButton(getString(R.string.dialog_cancel), dialogClickListener).show();
        alertDialog.setCancelable(true);
    }

    /**
     * Does nothing if no ad has loaded yet; the count is raised only when an ad is actually shown.
     */
    private void showInterstitial() {
        if (interstitialAd != null) {
            incrementInterstitialCount();
            interstitialAd.show(this);
        }
    }

    /**
     * Builds a dialog without a title bar that previews the current image and mask in a
     * SmoothEdgeView, with a seek bar driving the edge blur radius.
     */
    private void showSmoothEdgeDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_eraser_smooth_edge);

        SmoothEdgeView sev = dialog.findViewById(R.id.smoothEdgeView);
        SeekBar sb = dialog.findViewById(R.id.sbSmoothEdge);
        Button buttonSave = dialog.findViewById(R.id.buttonSave);
        Button buttonCancel = dialog.findViewById(R.id.buttonCancel);
        View smoothEdgeViewContainer = dialog.findViewById(R.id.smoothEdgeViewContainer);

        sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                sev.setEdgeBlurRadius(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        buttonCancel.setOnClickListener(view -> dialog.dismiss());
        buttonSave.setOnClickListener(view -> onSmoothEdgeSave(dialog, sev, view));
        smoothEdgeViewContainer.setBackground(dialogBackgroundDrawable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            smoothEdgeViewContainer.setClipToOutline(true);
        // The view reads eraserView's public image and mask bitmaps directly, so the preview
        // reflects the latest edits.
        sev.setImageAndMaskBitmap(eraserView.image, eraserView.maskBitmap);

        // The starting blur of 3 lies within the max of 20 that follows; programmatic progress
        // changes also reach the listener, which passes them to setEdgeBlurRadius.
        sb.setProgress(3);
        sb.setMax(20);

        dialog.show();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Sizing is applied after show() so it overrides the window's default size: full screen
        // width and 70% of the height, e.g. 2000 px tall gives 1400.
        if (dialog.getWindow() != null)
            dialog.getWindow().setLayout(metrics.widthPixels, (int) (metrics.heightPixels * 0.7f));
    }

    /**
     * Returns the bitmap of the other theme, which the toggle button shows as a preview of the
     * next backdrop: after switching to dark it returns the light bitmap.
     */
    private Bitmap toggleBackground() {
        backgroundTheme = backgroundTheme == BackgroundTheme.DARK ? BackgroundTheme.LIGHT : BackgroundTheme.DARK;
        updateBackground();
        return backgroundTheme != BackgroundTheme.DARK ? darkBitmap : lightBitmap;
    }

    /**
     * A count of zero or less disables the button and shows the plain label; a positive count
     * shows the number instead. Repeated calls with the same count return at once.
     */
    private void updateRedoButton(final int count) {
        if (redoCount == count) return;
        redoCount = count;
        if (count <= 0) {
            redoButton.setEnabled(false);
            ivRedo.setColorFilter(ContextCompat.getColor(this, R.color.colorEraserEditorButtonDisabled));
            tvRedo.setTextColor(ContextCompat.getColor(this, R.color.colorEraserEditorButtonDisabled));
            tvRedo.setText(R.string.redo);
        } else {
            redoButton.setEnabled(true);
            ivRedo.setColorFilter(ContextCompat.getColor(this, R.color.colorEraserEditorTextButton));
            tvRedo.setTextColor(ContextCompat.getColor(this, R.color.colorEraserEditorTextButton));
            tvRedo.setText(String.valueOf(count));
        }
    }

    private void updateUndoButton(final int count) {
        if (undoCount == count) return;
        undoCount = count;
        if (count <= 0) {
            undoButton.setEnabled(false);
            ivUndo.setColorFilter(ContextCompat.getColor(this, R.color.colorEraserEditorButtonDisabled));
            tvUndo.setTextColor(ContextCompat.getColor(this, R.color.colorEraserEditorButtonDisabled));
            tvUndo.setText(R.string.undo);
        } else {
            undoButton.setEnabled(true);
            ivUndo.setColorFilter(ContextCompat.getColor(this, R.color.colorEraserEditorTextButton));
            tvUndo.setTextColor(ContextCompat.getColor(this, R.color.colorEraserEditorTextButton));
            tvUndo.setText(String.valueOf(count));
        }
    }

    /**
     * savedFile must not be null here, since toString is called on it; onSaved checks this before
     * calling.
     */
    public void finishWithResult(int result, File savedFile) {
        Intent data = new Intent();
        data.putExtra("filePath", savedFile.toString());
        setResult(result, data);
        finish();
    }

    /**
     * Called by EraserView through the event listener; the toolbar and cursor-size bar follow
     * whichever mode the view reports.
     */
    @Override
    public void onModeChanged(EraserView.EraserMode mode) {
        updateToolUi(mode);
    }

    /**
     * Back, from either the system or the on-screen button, always asks for confirmation instead
     * of leaving straight away.
     */
    @Override
    public void onBackPressed() {
        showExitConfirm();
    }

    @Override
    public void onClick(final View view) {
        int id = view.getId();
        if (id == R.id.buttonMagicEraser) {
            eraserView.setMode(EraserView.EraserMode.MAGIC_ERASE, true);
        } else if (id == R.id.buttonManualEraser) {
            eraserView.setMode(EraserView.EraserMode.MANUAL_ERASE, true);
        } else if (id == R.id.buttonRepair) {
            eraserView.setMode(EraserView.EraserMode.REPAIR, true);
        } else if (id == R.id.buttonZoom) {
            eraserView.setMode(EraserView.EraserMode.ZOOM, true);
        } else if (id == R.id.buttonDone) {
            showSmoothEdgeDialog();
        } else if (id == R.id.buttonChangeBgColor) {
            // The toggle button's icon is replaced by the bitmap that toggleBackground returns.
            ivBgColor.setImageBitmap(toggleBackground());
        } else if (id == R.id.buttonUndo) {
            eraserView.undo();
        } else if (id == R.id.buttonRedo) {
            eraserView.redo();
        } else if (id == R.id.buttonBack) {
            onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eraser);
        // Ads start loading before the editor views are bound; they do not depend on them.
        loadAds();

        eraserView = findViewById(R.id.eraserView);
        eraserView.setOnEventListener(this);
        eraserViewContainer = findViewById(R.id.eraserViewContainer);

        seekBarCursorOffset = findViewById(R.id.sbCursorOffset);
        seekBarCursorSize = findViewById(R.id.sbCursorSize);
        seekBarMagicThreshold = findViewById(R.id.sbMagicThreshold);

        // Offset is 0 to 300 and starts at the maximum. The cursor-size max of 49 is replaced by
        // updateToolUi once a tool is set.
        seekBarCursorOffset.setMax(300);
        seekBarCursorSize.setMax(49);
        seekBarMagicThreshold.setMax(45);
        seekBarCursorOffset.setProgress(300);
        seekBarCursorSize.setProgress(30);
        // The threshold bar starts at 5, so progress 25 is the threshold 30 set below.
        seekBarMagicThreshold.setProgress(25);
        tvSeekBarPreviewValue = findViewById(R.id.tvSeekBarPreviewValue);
        magicThresholdContainer = findViewById(R.id.containerMagicThresholdSeekBar);

        // The view gets the same starting values as the bars: offset 300, radius 30, threshold 30.
        eraserView.setCursorOffset(300f);
        eraserView.setCursorRadius(30f);
        eraserView.setMagicThreshold(30);

        seekBarCursorOffset.setOnSeekBarChangeListener(this);
        seekBarCursorSize.setOnSeekBarChangeListener(this);
        seekBarMagicThreshold.setOnSeekBarChangeListener(this);

        tvCursorSizeLabel = findViewById(R.id.tvCursorSizeLabel);
        tvCursorSizeValue = findViewById(R.id.tvCursorSizeValue);
        tvCursorSizeValue.setText(String.valueOf(30));

        tvMagicThresholdValue = findViewById(R.id.tvMagicThresholdValue);
        tvMagicThresholdValue.setText(String.valueOf(30));
        tvUndo = findViewById(R.id.tvUndo);
        tvRedo = findViewById(R.id.tvRedo);
        ivUndo = findViewById(R.id.ivUndo);
        ivRedo = findViewById(R.id.ivRedo);

        // Both checkered drawables are turned into bitmaps once and wrapped in repeating
        // BitmapDrawables, so they tile across the container rather than stretch.
        lightBitmap = BitmapUtils.toBitmap(ContextCompat.getDrawable(this, R.drawable.bg_eraser_light));
        darkBitmap = BitmapUtils.toBitmap(ContextCompat.getDrawable(this, R.drawable.bg_eraser_dark));
        lightDrawable = new BitmapDrawable(getResources(), lightBitmap);
        lightDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        darkDrawable = new BitmapDrawable(getResources(), darkBitmap);
        darkDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        dialogBackgroundDrawable = new BitmapDrawable(getResources(), lightBitmap);
        dialogBackgroundDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // Applies the starting light theme; the toggle icon shows the dark bitmap as the next
        // choice.
        updateBackground();
        ivBgColor = findViewById(R.id.ivBgColor);
        ivBgColor.setImageBitmap(backgroundTheme == BackgroundTheme.DARK ? lightBitmap : darkBitmap);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            ivBgColor.setClipToOutline(true);

        selectableItemValue = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, selectableItemValue, true);

        magicEraserButton = findViewById(R.id.buttonMagicEraser);
        manualEraserButton = findViewById(R.id.buttonManualEraser);
        repairButton = findViewById(R.id.buttonRepair);
        zoomButton = findViewById(R.id.buttonZoom);
        changeBgColorButton = findViewById(R.id.buttonChangeBgColor);
        doneButton = findViewById(R.id.buttonDone);
        backButton = findViewById(R.id.buttonBack);
        undoButton = findViewById(R.id.buttonUndo);
        redoButton = findViewById(R.id.buttonRedo);

        magicEraserButton.setOnClickListener(this);
        manualEraserButton.setOnClickListener(this);
        repairButton.setOnClickListener(this);
        zoomButton.setOnClickListener(this);
        changeBgColorButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        undoButton.setOnClickListener(this);
        redoButton.setOnClickListener(this);

        // Only the four tools that select a mode are here; updateToolUi walks this array to reset
        // their look.
        toolButtons = new View[]{
                magicEraserButton,
                manualEraserButton,
                repairButton,
                zoomButton,
        };

        // If setMode reports back through onModeChanged, updateToolUi needs the labels, bars,
        // toolButtons and selectableItemValue bound above, so this call comes after all of them.
        eraserView.setMode(defaultTool, true);
        // undoCount and redoCount start at 0, so calling with 0 would return early; −1 differs and
        // forces the disabled look.
        updateUndoButton(-1);
        updateRedoButton(-1);
        final Intent intent = getIntent();
        // The image comes in the "imageURI" extra; if it is missing, loadImage gets null and
        // closes the activity.
        Uri imageUri = intent.getParcelableExtra("imageURI");
        loadImage(imageUri);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags are handled; values set in code, like the starting progress in onCreate,
        // are skipped here because they are already sent to the view directly.
        if (!fromUser) return;

        int id = seekBar.getId();
        if (id == R.id.sbCursorOffset) {
            eraserView.setCursorOffset(progress);
        } else if (id == R.id.sbCursorSize) {
            // The radius is the tool's base plus the bar progress: with the magic tool, progress
            // 20 gives 30 + 20 = 50.
            eraserView.setCursorRadius(cursorBaseRadius + progress);
            tvCursorSizeValue.setText(String.valueOf(cursorBaseRadius + progress));
        } else if (id == R.id.sbMagicThreshold) {
            // the threshold seek bar starts at 5
            final int threshold = progress + 5;
            eraserView.setMagicThreshold(threshold);
            tvMagicThresholdValue.setText(String.valueOf(threshold));
            // The preview text is filled from a format string with the new threshold; it is only
            // visible while the threshold bar is being dragged.
            tvSeekBarPreviewValue.setText(String.format(getString(R.string.magic_threshold_description), threshold));
        }
    }

    /**
     * Shows the threshold preview only while the threshold bar is being dragged;
     * onStopTrackingTouch hides it again.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.sbMagicThreshold) {
            tvSeekBarPreviewValue.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getId() == R.id.sbMagicThreshold) {
            tvSeekBarPreviewValue.setVisibility(View.GONE);
        }
    }

    /**
     * EraserView reports both stack sizes at once, and each button redraws only if its count
     * changed.
     */
    @Override
    public void onStackChanged(final int undoSize, final int redoSize) {
        updateUndoButton(undoSize);
        updateRedoButton(redoSize);
    }

    @Override
    public void onSaveStart() {
    }

    /**
     * On success the file path goes back to the caller and the activity finishes before an
     * interstitial, if loaded, is shown. A null file means saving failed, so a toast appears and
     * the activity closes without a result.
     */
    @Override
    public void onSaved(final File saved) {
        if (saved != null) {
            finishWithResult(Activity.RESULT_OK, saved);
            showInterstitial();
        } else {
            Toast.makeText(this, getString(R.string.notice_failed_save_paste_photo), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * The two backdrops behind the eraser view; LIGHT is the starting value.
     */
    enum BackgroundTheme {
        LIGHT,
        DARK,
    }
}
