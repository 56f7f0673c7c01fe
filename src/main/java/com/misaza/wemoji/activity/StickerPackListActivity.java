/*
 * Shows the sticker packs passed in by the launching intent as a vertical list, and lets the user
 * open a pack's details, add a pack to WhatsApp, or create a new normal or animated pack. onCreate
 * builds the banner ad, starts loading an interstitial ad and fills the adapter. Each onResume
 * runs LoadStickerPacksTask, which sets each pack's whitelist flag off the main thread and then
 * refreshes the adapter; onPause cancels that task. Creating a pack, or a details screen returning
 * a refresh request, finishes this screen and starts EntryActivity.
 */
package com.misaza.wemoji.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.misaza.wemoji.R;
import com.misaza.wemoji.walib.AppConfig;
import com.misaza.wemoji.walib.StickerPack;
import com.misaza.wemoji.walib.StickerPackListAdapter;
import com.misaza.wemoji.walib.StickerPackValidatorBeforeAddToWhatsapp;
import com.misaza.wemoji.walib.StickerPackViewHolder;
import com.rengwuxian.materialedittext.MaterialEditText;

import app.permission.PermissionCheck;
import app.stickers.AppUtils;
import app.core.common.stickers.AdLoader;
import app.stickers.StickerHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StickerPackListActivity extends AddStickerPackActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private StickerPackListAdapter adapter;
    /**
     * Holds the most recently loaded interstitial, or null when none has loaded, it failed, or it
     * has already been shown. It is handed, possibly null, to startWhatsAppAddPack.
     */
    private com.google.android.gms.ads.interstitial.InterstitialAd interstitialAdHome;
    /**
     * The same list the adapter is built from in onCreate. onResume passes its elements to the
     * background task, which updates their whitelist flags in place.
     */
    private ArrayList<StickerPack> stickerPacks;
    private TextView noStickerPackText;

    private final StickerPackListAdapter.OnStickerPackClickListener stickerPackClickListener = (stickerPack) -> openStickerPackDetails(stickerPack);
    private final StickerPackListAdapter.OnAddToWhatsAppListener addToWhatsAppListener = (stickerPack) -> addStickerPackToWhatsApp(stickerPack);

    /**
     * Dismisses the dialog before creating the pack, so the dialog is gone whether or not creation
     * succeeds. A null error from StickerHelper means success, which restarts the flow from
     * EntryActivity. A non-null error is shown to the user as an alert.
     */
    private void onCreateStickerPackSubmit(Dialog dialog,
                                           MaterialEditText etStickerPackName,
                                           MaterialEditText etStickerPackAuthor,
                                           boolean isAnimated,
                                           View v) {
        dialog.dismiss();

        String error = StickerHelper.createStickerPack(StickerPackListActivity.this,
                etStickerPackName.getText().toString(),
                etStickerPackAuthor.getText().toString(), isAnimated);

        if (error == null) {
            finish();
            startActivity(new Intent(this, EntryActivity.class));
        }
        else {
            BaseActivity.AlertDialogFragment.newInstance(R.string.title_validation_to_user, error).show(getSupportFragmentManager(), "validation error");
        }
    }

    /**
     * Request code 1 is the value onActivityResult checks to decide whether the list must be
     * rebuilt.
     */
    private void openStickerPackDetails(StickerPack stickerPack) {
        Intent intent = new Intent(StickerPackListActivity.this, StickerPackDetailsActivity.class);
        intent.putExtra("show_up_button", true);
        intent.putExtra("sticker_pack", stickerPack);
        startActivityForResult(intent, 1);
    }

    /**
     * Validation happens before the add request, so an invalid pack only shows the validator's
     * message. It never reaches startWhatsAppAddPack.
     */
    private void addStickerPackToWhatsApp(StickerPack stickerPack) {
        String error = StickerPackValidatorBeforeAddToWhatsapp.validate(StickerPackListActivity.this, stickerPack);
        if (error != null) {
            BaseActivity.AlertDialogFragment.newInstance(R.string.title_validation_to_user, error).show(getSupportFragmentManager(), "validation error");
        }
        else {
            startWhatsAppAddPack(stickerPack.identifier, stickerPack.name, interstitialAdHome);
        }
    }

    private void onCreateFabClick(View view) {
        showCreateStickerOptions();
    }

    /**
     * The callback keeps interstitialAdHome in step with the ad's lifecycle. Load and dismiss are
     * the only events that can make a new ad available.
     */
    private void loadInterstitialAd(String adUnitId) {

        AdLoader.InterstitialCallback listener = new AdLoader.InterstitialCallback() {
            @Override
            public void onAdLoaded(com.google.android.gms.ads.interstitial.InterstitialAd ad) {
                interstitialAdHome = ad;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                interstitialAdHome = null;
            }

            @Override
            public void onAdShown() {

            }

            @Override
            public void onAdDismissed() {
                // Clears the shown ad and requests a new one with the same unit id, so a fresh ad
                // can be ready for the next add.
                interstitialAdHome = null;
                loadInterstitialAd(adUnitId);
            }

            @Override
            public void onAdFailedToShow(AdError e) {
                interstitialAdHome = null;
            }
        };

        AdLoader loader = new AdLoader();
        loader.loadInterstitial(this, adUnitId, listener);
    }

    /**
     * Fits as many preview images as the first visible row's preview area can hold, clamped to the
     * range 1 to 5. For a 1000 px row and a 220 px image size, 1000 / 220 = 4 columns. A 100 px
     * row gives 0, raised to 1. A 2000 px row gives 9, capped at 5. If the first visible row has
     * no bound holder yet, the count is left unchanged.
     */
    private void updateColumnCount() {
        int previewImageSizePx = getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        StickerPackViewHolder viewHolder = (StickerPackViewHolder) recyclerView.findViewHolderForAdapterPosition(firstVisiblePosition);
        if (viewHolder != null) {
            final int columnCount = Math.min(5, Math.max(viewHolder.previewRow.getMeasuredWidth() / previewImageSizePx, 1));
            adapter.setColumnCount(columnCount);
        }
    }


    /**
     * Opens a bottom sheet with two choices, normal or animated pack. Each choice opens the create
     * dialog with the matching flag and then closes the sheet.
     */
    private void showCreateStickerOptions() {

        final View bottomSheetView = getLayoutInflater().inflate(R.layout.layout_bottomsheet_create_sticker_option, null);
        final ImageButton imageButtonNormalSticker = bottomSheetView.findViewById(R.id.imageButtonCreateNormalSticker);
        final ImageButton imageButtonAniSticker = bottomSheetView.findViewById(R.id.imageButtonCreateAnimatedSticker);

        final BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);
        bottomSheetDialog.setContentView(bottomSheetView);

        imageButtonNormalSticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateStickerPackDialog(false);
                bottomSheetDialog.dismiss();
            }
        });

        imageButtonAniSticker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCreateStickerPackDialog(true);
                bottomSheetDialog.dismiss();
            }
        });

        // Forces the sheet to the expanded state once shown, so both options are fully visible
        // without dragging.
        bottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BottomSheetDialog sheetDialog = (BottomSheetDialog) dialog;
                FrameLayout bottomSheet = sheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });

        bottomSheetDialog.show();

        // Restart the animation whenever it ends so the icon keeps animating
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_sticker_icon_anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                imageButtonAniSticker.startAnimation(anim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        imageButtonAniSticker.startAnimation(anim);
    }

    /**
     * Must run after recyclerView and noStickerPackText are looked up in onCreate. The
     * layoutManager created here is also what updateColumnCount reads.
     */
    private void setupStickerPackList(final List<StickerPack> stickerPackList) {
        adapter = new StickerPackListAdapter(this, stickerPackList, addToWhatsAppListener, stickerPackClickListener);
        recyclerView.setAdapter(adapter);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        final DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation());
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setLayoutManager(layoutManager);
        // Runs on every global layout pass, so the column count is recalculated whenever row
        // widths change, for example after rotation.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(() -> updateColumnCount());

        // An empty list shows the "no sticker pack" text instead of leaving a blank screen.
        if(stickerPackList.size() > 0) {
            noStickerPackText.setVisibility(View.GONE);
        }
        else {
            noStickerPackText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the create-pack dialog; the title is changed only for animated packs. The isAnimated
     * flag is passed through to onCreateStickerPackSubmit unchanged.
     */
    public void showCreateStickerPackDialog(boolean isAnimated) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_sticker_pack);

        if (isAnimated) {
            TextView dialogTitle = dialog.findViewById(R.id.dialogTitle);
            dialogTitle.setText(R.string.dialog_title_create_anim_sticker_pack);
        }

        final MaterialEditText etStickerPackName = dialog.findViewById(R.id.etStickerPackName);
        final MaterialEditText etStickerPackAuthor = dialog.findViewById(R.id.etStickerPackAuthor);
        final Button buttonSave = dialog.findViewById(R.id.buttonSave);
        final Button buttonCancel = dialog.findViewById(R.id.buttonCancel);

        // Save starts disabled because both fields are empty when the dialog opens.
        buttonSave.setEnabled(false);
        buttonSave.setTextColor(Color.GRAY);

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // One watcher is shared by both fields and checks both texts on every change. Save is
            // enabled only while name and author are both non-empty. Whitespace-only text counts
            // as non-empty.
            @Override
            public void afterTextChanged(Editable editable) {

                if(!etStickerPackName.getText().toString().isEmpty() && !etStickerPackAuthor.getText().toString().isEmpty()) {
                    buttonSave.setEnabled(true);
                    buttonSave.setTextColor(ContextCompat.getColor(StickerPackListActivity.this, R.color.colorAccent));
                }
                else {
                    buttonSave.setEnabled(false);
                    buttonSave.setTextColor(Color.GRAY);
                }
            }
        };

        etStickerPackName.addTextChangedListener(textWatcher);
        etStickerPackAuthor.addTextChangedListener(textWatcher);

        buttonSave.setOnClickListener(v -> onCreateStickerPackSubmit(dialog, etStickerPackName, etStickerPackAuthor, isAnimated, v));

        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.show();

        // The window size is set after show(), so the dialog fills the screen width and wraps its
        // content height.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Acts only on the details request (code 1) when it returned RESULT_OK with should_refresh set
     * to true. Any other result, including a null intent, leaves the list as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null && data.getBooleanExtra("should_refresh", false)) {
                    finish();
                    startActivity(new Intent(this, EntryActivity.class));
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_pack_list);

        final RelativeLayout relativeLayout = findViewById(R.id.relativeLayoutAdContent);
        // The ad unit id must be set before loadAd. PermissionCheck.isGranted() chooses between
        // the list banner unit id and the tester banner unit id.
        final BaseAdView bannerAdView = new AdView(this);

        if(PermissionCheck.isGranted()) {
            bannerAdView.setAdUnitId(getString(R.string.banner_sticker_packs_list_unit_id));
        }
        else {
            bannerAdView.setAdUnitId(getString(R.string.tester_banner_unit_id));
        }

        relativeLayout.addView(bannerAdView);

        final AdRequest adRequest = new AdRequest.Builder().build();

        // The adaptive size is computed by AppUtils and applied before the request is sent.
        AdSize adSize = AppUtils.getAdaptiveBannerSize(this);
        bannerAdView.setAdSize(adSize);
        bannerAdView.loadAd(adRequest);

        // Uses the same PermissionCheck choice as the banner, here between the add-to-WhatsApp
        // interstitial id and the tester interstitial id.
        String adId = getString(PermissionCheck.isGranted() ?  R.string.interstitial_add_stickerpacks_to_wa_unit_id : R.string.tester_interstitial_unit_id);
        loadInterstitialAd(adId);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        findViewById(R.id.fab).setOnClickListener(this::onCreateFabClick);

        noStickerPackText = findViewById(R.id.tvNoStickerPack);
        recyclerView = findViewById(R.id.sticker_pack_list);

        // A missing list shows a toast and finishes. Calling finish() inside onCreate makes
        // Android skip onStart and onResume, so onResume never dereferences a null stickerPacks.
        stickerPacks = getIntent().getParcelableArrayListExtra("sticker_pack_list");
        if (stickerPacks != null) {
            setupStickerPackList(stickerPacks);
        }
        else {
            Toast.makeText(this, R.string.there_are_no_stickerpack, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling with interruption stops the whitelist check when the screen leaves the
        // foreground. A cancelled AsyncTask does not call onPostExecute, so the adapter is not
        // touched afterwards.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fresco is initialized here if needed, before the task refreshes the adapter that loads
        // preview images.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(this);
        }
        // A new task is created on each resume because an AsyncTask can be executed only once.
        // This refreshes whitelist flags that may have changed while another screen was in front.
        loadTask = new LoadStickerPacksTask(this);
        // The list is copied into an array of exactly its size to fit the task's varargs
        // parameter.
        loadTask.execute(stickerPacks.toArray(new StickerPack[stickerPacks.size()]));
    }

    private LoadStickerPacksTask loadTask;

    /**
     * Static, holding the activity only through a WeakReference, so a running task does not keep a
     * destroyed activity in memory.
     */
    static class LoadStickerPacksTask extends AsyncTask<StickerPack, Void, java.util.List<StickerPack>> {
        private final WeakReference<StickerPackListActivity> activityRef;

        LoadStickerPacksTask(StickerPackListActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected final java.util.List<StickerPack> doInBackground(StickerPack... stickerPacks) {
            final StickerPackListActivity activity = this.activityRef.get();
            // If the activity has already been collected, the packs are returned unchanged,
            // without any whitelist lookup.
            if (activity == null) {
                return Arrays.asList(stickerPacks);
            }
            // The whitelist flag is set on the same StickerPack objects that were passed in, so the
            // entries of the activity's list carry it as well as the returned list.
            for (final StickerPack stickerPack : stickerPacks) {
                stickerPack.setWhitelisted(AppConfig.isStickerPackAdded(activity, stickerPack.identifier));
            }
            return Arrays.asList(stickerPacks);
        }

        @Override
        protected void onPostExecute(final java.util.List<StickerPack> stickerPacks) {
            // Only updates the adapter if the activity is still reachable. It replaces the
            // adapter's packs with the returned list and redraws every row.
            final StickerPackListActivity activity = this.activityRef.get();
            if (activity != null) {
                activity.adapter.setStickerPacks(stickerPacks);
                activity.adapter.notifyDataSetChanged();
            }
        }
    }

}
