/*
 * Lets the user compose a text sticker over a background image and returns its styling to the
 * caller. onCreate wires the views, reads the mode from the "type" extra (0 starts new text with a
 * placeholder, 1 edits text restored from extras) and loads a rewarded ad. Every change of text,
 * colour, alignment, stroke or font updates the shared textPaint and borderPaint and calls
 * updatePreview, which redraws through createTextBitmap. Font packs come from assets/fonts, one
 * tab per entry, and the fragments unlock packs through showRewardedAd.
 */
package com.misaza.wemoji.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.misaza.wemoji.R;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import app.common.core.adapter.FontPagerAdapter;
import app.sticker.ui.FontPackFragment;
import app.stickers.AppUtils;
import app.core.common.stickers.AdLoader;
import app.permission.PermissionCheck;
import yuku.ambilwarna.AmbilWarnaDialog;

import java.io.IOException;

public class AddTextActivity extends BaseActivity
        implements View.OnClickListener {

    private EditText editText;
    private ImageButton textColorButton;
    private ImageButton borderColorButton;
    private ImageButton alignLeftButton;
    private ImageButton alignCenterButton;
    private ImageButton alignRightButton;
    private SeekBar borderSeekBar;
    private FloatingActionButton addTextButton;
    /**
     * Fill colour of the glyphs; starts white and is set by the colour picker or the "textColor"
     * extra.
     */
    private int textColor;
    private int borderColor;
    /**
     * Alignment code kept for the result intent: 2 left, 3 centre, 4 right; 1 is the starting
     * value and is drawn centred.
     */
    private int textAlign;
    private String textFont;
    private Toolbar toolbar;
    private String text;
    /**
     * Outline width in pixels, taken straight from the seek bar progress; it also pads the bitmap
     * in createTextBitmap.
     */
    private float strokeWidth;
    /**
     * Both paints always get the same typeface, size and alignment; borderPaint draws the stroked
     * outline and textPaint the fill over it.
     */
    private Paint textPaint;
    private Paint borderPaint;
    private ImageView backgroundImageView;
    private ImageView textPreviewImageView;
    /**
     * Current preview image; it is recycled before being replaced or cleared so old bitmaps don't
     * pile up.
     */
    private Bitmap previewBitmap;
    /**
     * The 180 default is overwritten in onCreate with 40dp in pixels; it is both the text size and
     * the per-line step in createTextBitmap.
     */
    private int textBoxSize = 180;
    private int type;
    /**
     * True while the preview shows placeholder text; the add button refuses to finish until the
     * user edits, which clears it.
     */
    private boolean showDefaultText;
    private Uri imageUri;
    private TabLayout fontTabLayout;
    private ViewPager fontViewPager;
    /**
     * Null when no ad is ready; set by the loader callbacks and read by showRewardedAd.
     */
    private RewardedAd rewardedAd;
    /**
     * Read from Remote Config in onCreate under unlock_font_pack_duration; 1 is only the value
     * before that read.
     */
    public long unlockDuration = 1;
    private final String unlockDurationKey = "unlock_font_pack_duration";
    private FirebaseRemoteConfig remoteConfig;

    private void setupFontTabs() {
        // Each entry under assets/fonts becomes one tab and is passed to the pager adapter, so
        // tabs and pages share the same order.
        final AssetManager assetManager = getApplicationContext().getAssets();

        String[] fonts;
        try {
            fonts = assetManager.list("fonts");
        } catch (IOException e) {
            fonts = new String[0];
        }
        // list can return null, so both that and an IOException fall back to no tabs.
        fonts = fonts != null ? fonts : new String[0];

        for (String font : fonts) {
            fontTabLayout.addTab(fontTabLayout.newTab().setText(font));
        }

        FontPagerAdapter adapter = new FontPagerAdapter(getSupportFragmentManager(), new FontPackFragment.FontPackListener() {
            @Override
            public void onAdFailed() {
                // A failed ad in a fragment triggers a fresh load, since showRewardedAd can only
                // work once rewardedAd is set again.
                loadRewardedAd();
            }

            @Override
            public void onFontSelected(String font) {
                AppUtils.hideKeyboard(AddTextActivity.this);

                // The path is "fonts/" plus the selected font, matching the form stored in
                // textFont and read again when type is 1.
                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + font);
                textPaint.setTypeface(typeface);
                borderPaint.setTypeface(typeface);

                textFont = font;
                updatePreview();
            }

            @Override
            public boolean tryShowRewardedAd(FontPackFragment.RewardCallback rewardCallback) {
                return showRewardedAd(rewardCallback);
            }
        }, fonts);

        fontViewPager.setAdapter(adapter);
        // Keeps one page on each side alive so swiping back doesn't rebuild the neighbouring font
        // pack.
        fontViewPager.setOffscreenPageLimit(1);
        fontViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(fontTabLayout));
        fontViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Swiping to another pack hides the keyboard so the preview and font list stay
                // visible.
                AppUtils.hideKeyboard(AddTextActivity.this);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Exactly two tabs are spread across the full width; any other count scrolls, which also
        // covers long lists of packs.
        if (fontTabLayout.getTabCount() == 2) {
            fontTabLayout.setTabMode(TabLayout.MODE_FIXED);
        } else {
            fontTabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        }
    }

    private boolean isTutorialShown() {
        // The flag is set only when the tap-target sequence finishes, so the tutorial keeps
        // appearing until it is completed.
        return AppUtils.getBooleanPref(this, "ADDTEXT_TUTORIAL", false);
    }

    private void setTutorialShown(boolean shown) {
        AppUtils.saveFlag(this, "ADDTEXT_TUTORIAL", shown);
    }

    private void showTutorial() {
        TapTarget textIntro =
                TapTarget.forView(textColorButton, getString(R.string.tut_add_text_change_font_color))
                        .cancelable(false).outerCircleAlpha(0.9f).transparentTarget(true).outerCircleColor(R.color.colorAccent)
                        .titleTextDimen(R.dimen.tap_view_title_text_size_main).tintTarget(true).targetRadius(40)
                        .id(0);
        TapTarget borderIntro =
                TapTarget.forView(borderColorButton, getString(R.string.tut_add_text_change_outline_font_color))
                        .cancelable(false).outerCircleAlpha(0.9f).outerCircleColor(R.color.colorAccent).transparentTarget(true)
                        .titleTextDimen(R.dimen.tap_view_title_text_size_main).tintTarget(true).targetRadius(40)
                        .id(1);

        // Points first at the text colour button and then at the outline colour button; both
        // targets are non-cancelable.
        TapTargetSequence builder = new TapTargetSequence(AddTextActivity.this)
                .targets(textIntro, borderIntro);

        builder.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                // Mark the tutorial as shown once the sequence finishes
                setTutorialShown(true);
            }

            @Override
            public void onSequenceCanceled(TapTarget target) {
            }

            @Override
            public void onSequenceStep(TapTarget target, boolean clicked) {
            }
        });

        // Let's fire that intro
        builder.start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Each colour picker opens on the current colour; OK stores the new one and redraws, while
        // cancel leaves everything as it was.
        if (id == R.id.imageButtonTextColor) {
            AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(this, textColor,
                    new AmbilWarnaDialog.OnAmbilWarnaListener() {
                        @Override
                        public void onOk(AmbilWarnaDialog dialog, int color) {
                            textColor = color;
                            updatePreview();
                        }

                        @Override
                        public void onCancel(AmbilWarnaDialog dialog) {
                        }
                    });
            colorPicker.show();
        } else if (id == R.id.imageButtonBorderTextColor) {
            AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(this, borderColor,
                    new AmbilWarnaDialog.OnAmbilWarnaListener() {
                        @Override
                        public void onOk(AmbilWarnaDialog dialog, int color) {
                            borderColor = color;
                            updatePreview();
                        }

                        @Override
                        public void onCancel(AmbilWarnaDialog dialog) {
                        }
                    });
            colorPicker.show();
        } else if (id == R.id.imageButtonAlignLeft) {
            // Alignment goes on both paints so outline and fill stay on top of each other, and
            // textAlign records the code returned to the caller.
            textPaint.setTextAlign(Paint.Align.LEFT);
            borderPaint.setTextAlign(Paint.Align.LEFT);
            textAlign = 2;
            updatePreview();
        } else if (id == R.id.imageButtonAlignCenter) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            borderPaint.setTextAlign(Paint.Align.CENTER);
            textAlign = 3;
            updatePreview();
        } else if (id == R.id.imageButtonAlignRight) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            borderPaint.setTextAlign(Paint.Align.RIGHT);
            textAlign = 4;
            updatePreview();
        } else if (id == R.id.fabAddText) {
            // Text counts only if the user typed it: the placeholder from type 0 is rejected even
            // though text is non-empty.
            if (!showDefaultText && (text != null) && !text.isEmpty()) {

                Intent returnIntent = new Intent();

                // The extra keys match the ones read back when type is 1, so a returned result can
                // be passed in again to edit the same text.
                returnIntent.putExtra("type", type);
                returnIntent.putExtra("text", text);
                returnIntent.putExtra("textAlign", textAlign);
                returnIntent.putExtra("textFont", textFont);
                returnIntent.putExtra("textColor", textColor);
                returnIntent.putExtra("borderColor", borderColor);
                returnIntent.putExtra("strokeWidth", strokeWidth);

                setResult(RESULT_OK, returnIntent);
                finish();

                Toast.makeText(this, getString(R.string.notice_text_added), Toast.LENGTH_SHORT).show();
            } else {
                // With nothing to add, the keyboard is raised on the input field and a toast asks
                // for text instead of finishing.
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                //noinspection ConstantConditions
                imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

                editText.requestFocus();

                Toast.makeText(this, getString(R.string.notice_add_text_first), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_text);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_activity_add_text);
        }

        // 40dp converted to pixels and rounded; at density 2.0 this is 40 * 2 + 0.5 = 80.5, so 80.
        textBoxSize = (int) (40 * getResources().getDisplayMetrics().density + 0.5f);

        Intent intent = getIntent();
        imageUri = intent.getParcelableExtra("imageURI");
        type = intent.getIntExtra("type", 0);

        // Defaults for a new text: centred code 1, no custom font, white fill, black outline.
        text = "";
        textAlign = 1;
        textFont = "0";
        textColor = Color.WHITE;
        borderColor = Color.BLACK;

        editText = findViewById(R.id.editTextAddFont);
        editText.requestFocus();

        textPreviewImageView = findViewById(R.id.textPreviewImageView);
        backgroundImageView = findViewById(R.id.imageViewBackgroundText);

        loadRewardedAd();
        fontTabLayout = findViewById(R.id.tabs);
        fontViewPager = findViewById(R.id.tabViewPager);
        // The tab layout is linked to the pager before setupFontTabs adds the tabs and sets the
        // adapter.
        fontTabLayout.setupWithViewPager(fontViewPager);
        setupFontTabs();

        // Get Remote Config instance.
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Set default Remote Config values.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Read the unlock duration from Remote Config.
        unlockDuration = remoteConfig.getLong(unlockDurationKey);

        borderSeekBar = findViewById(R.id.seekBarBorder);

        textColorButton = findViewById(R.id.imageButtonTextColor);
        borderColorButton = findViewById(R.id.imageButtonBorderTextColor);
        alignLeftButton = findViewById(R.id.imageButtonAlignLeft);
        alignCenterButton = findViewById(R.id.imageButtonAlignCenter);
        alignRightButton = findViewById(R.id.imageButtonAlignRight);
        addTextButton = findViewById(R.id.fabAddText);

        addTextButton.setOnClickListener(this);
        textColorButton.setOnClickListener(this);
        borderColorButton.setOnClickListener(this);
        alignLeftButton.setOnClickListener(this);
        alignCenterButton.setOnClickListener(this);
        alignRightButton.setOnClickListener(this);

        // The stroke starts at whatever progress the seek bar has in the layout, so preview and
        // slider agree.
        strokeWidth = borderSeekBar.getProgress();

        textPaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        borderPaint = new Paint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        //Get width/height using the DisplayMetrics object,
        Glide.with(getApplicationContext()).load(imageUri).apply(new RequestOptions().override(dm.widthPixels / 2, dm.heightPixels / 2).disallowHardwareConfig()).into(backgroundImageView);

        borderSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress = 0;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = progresValue;
                // Progress is used as pixels directly, so a value of 6 gives a 6px outline and
                // pads the bitmap by 24px in width.
                strokeWidth = progresValue;
                updatePreview();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The first edit of any kind ends placeholder mode, so the add button will accept
                // the text from then on.
                if (showDefaultText) {
                    showDefaultText = false;
                }
                text = s.toString();

                // Empty input removes the preview and frees its bitmap, because updatePreview
                // returns early on empty text and would leave the old image.
                if (s.length() != 0) {
                    updatePreview();
                } else {
                    textPreviewImageView.setImageBitmap(null);
                    if (previewBitmap != null && !previewBitmap.isRecycled()) {
                        previewBitmap.recycle();
                        previewBitmap = null;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // New text: the default font is set and a placeholder is drawn; if the asset can't be
        // loaded, the failure is only logged and the paints keep the system typeface.
        if (type == 0) {
            try {
                textFont = "@Pack 1/Bangers.ttf";

                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + textFont);
                textPaint.setTypeface(typeface);
                borderPaint.setTypeface(typeface);

                showDefaultText = true;
                text = getResources().getString(R.string.preview_add_text);
                updatePreview();
            } catch (Exception e) {
                Log.d("ADD_TEXT_ACTIVITY", "failed to set default font");
            }
        }
        // Editing mode restores every style value from the extras, then re-applies font, alignment
        // and stroke before drawing.
        if (type == 1) {
            text = intent.getStringExtra("text");
            textAlign = intent.getIntExtra("textAlign", 1);
            textFont = intent.getStringExtra("textFont");
            textColor = intent.getIntExtra("textColor", Color.WHITE);
            borderColor = intent.getIntExtra("borderColor", Color.WHITE);
            strokeWidth = intent.getFloatExtra("strokeWidth", 0f);

            getSupportActionBar().setTitle(R.string.title_edit_text);
            // Appending fires the text watcher, which copies the text back and clears
            // showDefaultText.
            editText.append(text);

            if (!textFont.equals("0")) {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + textFont);
                textPaint.setTypeface(typeface);
                borderPaint.setTypeface(typeface);
            }

            // Codes 2 and 4 map to left and right; anything else, including 1 and 3, is drawn
            // centred.
            switch (textAlign) {
                case 2: {
                    textPaint.setTextAlign(Paint.Align.LEFT);
                    borderPaint.setTextAlign(Paint.Align.LEFT);
                    break;
                }
                case 4: {
                    textPaint.setTextAlign(Paint.Align.RIGHT);
                    borderPaint.setTextAlign(Paint.Align.RIGHT);
                    break;
                }
                default: {
                    textPaint.setTextAlign(Paint.Align.CENTER);
                    borderPaint.setTextAlign(Paint.Align.CENTER);
                }
                break;
            }

            // Setting the progress calls the seek bar listener, which writes strokeWidth back from
            // the rounded value and redraws.
            borderSeekBar.setProgress(Math.round(strokeWidth));

            updatePreview();
        }

        if (!isTutorialShown()) {
            showTutorial();
        }

    }

    private void onRewardEarned(Activity currentActivity, FontPackFragment.RewardCallback rewardCallback, RewardItem rewardItem) {
        Log.d("ADD_TEXT_ACTIVITY", "The user earned the reward.");
        Toast.makeText(currentActivity, getResources().getString(R.string.notify_to_watch_rewarded_ads_completed), Toast.LENGTH_SHORT).show();
        // The fragment is told about the reward only after the toast, and only through this
        // callback.
        rewardCallback.onRewarded(rewardItem);
    }

    public void loadRewardedAd() {
        String adUnit;
        // When PermissionCheck.isGranted() is false, the tester ad unit is loaded instead of the
        // font pack unit.
        if (PermissionCheck.isGranted()) {
            adUnit = getString(R.string.rewarded_ads_unlock_font_pack_unit_id);
        } else {
            adUnit = getString(R.string.tester_rewarded_ads_unit_id);
        }

        new AdLoader().loadRewarded(this, adUnit, new AdLoader.RewardedCallback() {
            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdFailedToShow(AdError adError) {
                // Nothing to do.
            }

            @Override
            public void onAdDismissed() {
                // A dismissed ad cannot be shown again, so it is cleared and a new one is loaded
                // right away for the next unlock.
                rewardedAd = null;
                loadRewardedAd();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A load failure leaves no ad and starts no retry here; the fragment's onAdFailed
                // is what starts a new load.
                rewardedAd = null;
            }

            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                AddTextActivity.this.rewardedAd = rewardedAd;
            }
        });
    }

    /**
     * Returns true only when an ad was ready and shown; false tells the caller nothing was shown,
     * and the reward arrives later through rewardCallback.
     */
    public boolean showRewardedAd(FontPackFragment.RewardCallback rewardCallback) {
        if (rewardedAd != null) {
            rewardedAd.show(this, rewardItem -> onRewardEarned(this, rewardCallback, rewardItem));
            return true;
        } else {
            Log.d("ADD_TEXT_ACTIVITY", "The rewarded ad wasn't ready yet.");
        }

        return false;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void updatePreview() {
        // Empty or null text draws nothing and keeps any existing preview; the text watcher clears
        // the preview itself in that case.
        if (text == null || text.length() == 0) {
            return;
        }

        // The old bitmap is freed before a new one is made, so at most one preview bitmap is
        // alive.
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            previewBitmap.recycle();
        }
        previewBitmap = createTextBitmap(text, textBoxSize);
        textPreviewImageView.setImageBitmap(previewBitmap);
    }

    /**
     * Last bitmap made by createTextBitmap; the same object is returned and stored in
     * previewBitmap.
     */
    Bitmap resultBitmap;

    /**
     * Sizes a bitmap from the widest line and the line count, then draws each line as an outline
     * and then a fill. With size 80, lineSpacing is 80 / 8 = 10, and line i sits (80 + 10) * i
     * pixels below the first baseline. Returns null and finishes the activity if the bitmap can't
     * be allocated.
     */
    public Bitmap createTextBitmap(String text, float size) {
        // Text made only of newlines splits into zero lines, so height falls back to the
        // single-line formula and nothing is drawn.
        String[] texts = text.split("\n");
        int lineSpacing = textBoxSize / 8;
        int width = 0;
        int height = 0;

        textPaint.setTextSize(size);
        textPaint.setColor(textColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeJoin(Paint.Join.ROUND);
        borderPaint.setStrokeWidth(strokeWidth);
        borderPaint.setTextSize(size);
        borderPaint.setColor(borderColor);

        float ascentHeight = -textPaint.ascent();
        float textWidth = 0.0f;

        // Pick the widest line to size the bitmap
        for (int i = 0; i < texts.length; i++) {
            float lineWidth = textPaint.measureText(texts[i]);
            if (lineWidth > textWidth) {
                textWidth = lineWidth;
                // The parameter is reused to hold the widest line, which is measured again just
                // below.
                text = texts[i];
            }
        }
        textWidth = textPaint.measureText(text);
        // Four stroke widths are added so the outline has room on both sides and the right-aligned
        // x position fits.
        textWidth += (strokeWidth * 4);

        width = (int) textWidth;

        if (texts.length > 0) {
            // Each line adds descent + ascent + lineSpacing, plus 1px and a stroke width above and
            // below.
            height = (int) ((textPaint.descent() + ascentHeight + lineSpacing) * texts.length + 1 + (strokeWidth * 2));
        } else {
            height = (int) (textPaint.descent() + ascentHeight + 1 + (strokeWidth * 2));
        }

        try {
            // ARGB_4444 uses two bytes per pixel; an allocation failure is reported, shown as a
            // toast and ends the activity.
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            com.misaza.wemoji.customview.CrashReporter.logException("error processing text", e);

            Toast.makeText(this, getString(R.string.error_processing_text), Toast.LENGTH_SHORT).show();
            this.finish();
            return null;
        }

        Canvas canvas = new Canvas(resultBitmap);
        // Ascent is negative, so this is the distance from the bitmap top to the first baseline,
        // shifted down by the stroke width when drawn.
        float baselineOffset = -textPaint.ascent();

        for (int i = 0; i < texts.length; i++) {
            // The x anchor follows the paint alignment: the left edge after one stroke width, the
            // integer centre, or the width minus two stroke widths for right.
            if (textPaint.getTextAlign() == Paint.Align.LEFT) {
                // The outline is drawn only for a positive width and always before the fill, so
                // the fill covers the inner half of the stroke.
                if (strokeWidth > 0) {
                    canvas.drawText(texts[i], strokeWidth, strokeWidth + baselineOffset + (((textBoxSize) + lineSpacing) * i), borderPaint);
                }
                canvas.drawText(texts[i], strokeWidth, strokeWidth + baselineOffset + (((textBoxSize) + lineSpacing) * i), textPaint);
            } else if (textPaint.getTextAlign() == Paint.Align.CENTER) {
                if (strokeWidth > 0) {
                    canvas.drawText(texts[i], width / 2, strokeWidth + baselineOffset + (((textBoxSize) + lineSpacing) * i), borderPaint);
                }
                canvas.drawText(texts[i], width / 2, strokeWidth + baselineOffset + (((textBoxSize) + lineSpacing) * i), textPaint);
            } else if (textPaint.getTextAlign() == Paint.Align.RIGHT) {
                if (strokeWidth > 0) {
                    canvas.drawText(texts[i], width - (strokeWidth * 2), strokeWidth + baselineOffset + (((textBoxSize) + lineSpacing) * i), borderPaint);
                }
                canvas.drawText(texts[i], width - (strokeWidth * 2), strokeWidth + baselineOffset + (((textBoxSize) + lineSpacing) * i), textPaint);
            }
        }

        return resultBitmap;
    }
}
