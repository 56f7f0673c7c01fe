/*
 * Runs the sticker editor screen, where a 512-pixel square canvas held by a PasteView is built up
 * from layers: photos, cut-out faces, emojis, pack stickers, text and GIFs. Option buttons open
 * one panel at a time, or start other activities whose results come back through onActivityResult
 * and are turned into PasteView layer calls. The four panel flags, the face list rebuilt from the
 * cut directory on every resume, and the ad fields are shared by the callbacks. Rewarded ads are
 * kept loaded in fields and reloaded after each dismissal. A dismissed GIF reward ad saves the
 * pending pack only if the reward was earned.
 */
package com.misaza.wemoji.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.misaza.wemoji.R;
import com.misaza.wemoji.customview.CrashReporter;
import com.misaza.wemoji.customview.PasteView;
import com.misaza.wemoji.lib.bgeraser.EraserActivity;
import com.misaza.wemoji.module.cropper.CropperActivity;
import com.misaza.wemoji.walib.StickerPack;
import com.theartofdev.edmodo.cropper.CropImage;
import com.xw.repo.BubbleSeekBar;

import app.sticker.core.adapter.FaceGridAdapter;
import app.sticker.core.model.FaceItem;
import app.sticker.model.TextBitmapRenderer;
import app.permission.PermissionCheck;
import app.sticker.ui.AllStickerPacksFragment;
import app.sticker.ui.StickerPackFragment;
import app.core.common.stickers.AdLoader;
import app.stickers.AppUtils;
import app.stickers.AlneMexHelper;
import app.stickers.RewardedAdTimer;
import app.stickers.StickerHelper;

import emojicon.EmojiGrid;
import emojicon.emoji.Emoji;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * One instance acts as the click listener for every option button, the emoji grid listener and the
 * listener for all three filter seek bars. Because of this, each callback tells its sources apart
 * by view id.
 */
public class PasteFaceNewActivity extends BaseActivity implements View.OnClickListener, EmojiGrid.OnEmojiClickedListener, BubbleSeekBar.OnProgressChangedListener
{
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Other
	////////////////////////////////////////////////////////////////////////////////////////////////

	// String Extra IDs
	public final static String IMAGE_URI		= "imageURI";		// Image URI        (Uri)
	/**
	 * Result extra read in onActivityResult: 0 adds a lower-third layer and 1 adds a plain text
	 * layer. The text button always sends 0 when it starts AddTextActivity.
	 */
	public final static String EXTRA_TEXT_TYPE	= "type";			// Text type        (int)
	public final static String IMAGE_TEXT		= "text";			// Text string      (String)
	// Request Code IDs
	public final static int ADD_PHOTO						= 1;
	/**
	 * Request code for AddTextActivity; its result carries the text, alignment, font, colours and
	 * stroke width as extras.
	 */
	public final static int ADD_TEXT						= 2;
	/**
	 * Request code for CropperActivity. Its result is read both through
	 * CropImage.getActivityResult and through the crop-type extra, which picks the next step.
	 */
	public final static int CROP_IMAGE						= 203;
	/**
	 * Preference key; once true, the face-grid tutorial is not offered again.
	 */
	private static final String PASTE_STICKER_TUTORIAL  	= "PASTE_STICKER_TUTORIAL";
	/**
	 * Read from the default shared preferences (missing means true). When true, a back press with
	 * no panel open asks for confirmation before leaving.
	 */
	private boolean askBeforeLeave;
	private RelativeLayout pasteFaceContainer;
	/**
	 * Visible until onCanvasReady hides it and shows the paste view.
	 */
	private ProgressBar progressBar;


	// Screen Dimensions
	public int screenHeight;
	/**
	 * Filled from the display metrics in onCreate and used by loadPhotoLayer to choose the decode
	 * size. They must be set before any photo is loaded.
	 */
	public int screenWidth;
	// Image URI
	public Uri imageUri;


	/**
	 * Pack whose GIF limit is being unlocked; saved through pasteView.saveAnimatedSticker once the
	 * GIF reward ad closes.
	 */
	private StickerPack pendingGifItem; // saved the pending gif item who want to remove limit
	/**
	 * Set by grantGifReward. The GIF ad's onAdDismissed checks it to decide whether to save
	 * pendingGifItem.
	 */
	public boolean gifLimitUnlocked;
	private SharedPreferences preferences;
	////////////////////////////////////////////////////////////////////////////////////////////////
	// UI Components
	////////////////////////////////////////////////////////////////////////////////////////////////

	// Main views
	private RelativeLayout addFaceWindow, addEmojiWindow;
	private LinearLayout addFilterWindow;
	private FrameLayout addStickerWindow;

	/**
	 * The waiting popup for the most recent GIF-limit request. A new request, onPause and
	 * onDestroy each dismiss its progress.
	 */
	private RewardedAdTimer rewardPopup;
	// Buttons
	public ImageButton addFaceButton, addPhotoButton, addEmojiButton, addStickerButton, addTextButton, addGifButton,
			deleteButton, editButton, copyButton, flipButton, filterButton, sendBackwardButton;
	private Button saveButton;
	/**
	 * At most one of these is true at a time; toggleOptionPanel and resetOptionPanels keep that.
	 * onBackPressed reads them to decide whether back closes a panel or leaves.
	 */
	private boolean faceOptionOpen, emojiOptionOpen, stickerOptionOpen, filterOptionOpen;

	// Panels
	private GridView faceGrid;
	public BubbleSeekBar brightnessSeekBar, contrastSeekBar, saturationSeekBar;
	/**
	 * filterToast overlays the filter panel while a seek bar moves. gifContainer holds the GIF
	 * button and is shown only in animated mode.
	 */
	private View filterToast, gifContainer;
	private TextView filterToastText;
	/**
	 * True while the tap-target tutorial is on screen; onBackPressed ignores back during that
	 * time.
	 */
	private boolean tutorialShowing;

	// Core Components
	private FaceGridAdapter faceAdapter;
	/**
	 * Both come from launch extras (default false); isCreateAnimatedSticker also decides the
	 * PasteView mode and the startup panel.
	 */
	public boolean onlyGenerateTrayIcon, isCreateAnimatedSticker;
	public String stickerPackIdentifier;
	/**
	 * Rebuilt from disk on every onResume; index 0 is always the empty +Add entry, which the grid
	 * click handlers rely on.
	 */
	public ArrayList<FaceItem> faceItems;
	private PasteView pasteView;
	// Ads
	public InterstitialAd interstitialAd;
	private RelativeLayout adContainer;
	public StickerPackFragment currentStickerPackFragment;
	private AdView bannerAd;
	private AdRequest adRequest;
	// reward unlock
	public long unlockDuration = 1;
	private AllStickerPacksFragment allStickerPacksFragment;
	/**
	 * Each holds a loaded rewarded ad or null; the matching load method sets it, and the show
	 * methods return false while it is null.
	 */
	private RewardedAd unlockPackRewardedAd;
	private RewardedAd maxGifRewardedAd;
	// Remote config
	private FirebaseRemoteConfig remoteConfig;

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Static Components
	////////////////////////////////////////////////////////////////////////////////////////////////
	private final String TAG = "PASTE_FACE_ACTIVITY";
	/**
	 * Remote config key read in onCreate into unlockDuration.
	 */
	private final String rewardDurationKey = "unlock_emoji_sticker_pack_duration";


	////////////////////////////////////////////////////////////////////////////////////////////////
	// Core Activity Events
	////////////////////////////////////////////////////////////////////////////////////////////////


	private void grantStickerPackReward(Activity activity, StickerPackFragment.RewardCallback callback, RewardItem rewardItem) {
		// Reward listener for the pack-unlock ad: shows a completion toast, then hands the reward
		// to the fragment's callback, which decides what gets unlocked.
		Log.d(TAG, "The user earned the reward.");
		Toast.makeText(activity, getResources().getString(R.string.notify_to_watch_rewarded_ads_completed), Toast.LENGTH_SHORT).show();
		callback.onRewarded(rewardItem);
	}

	private void grantGifReward(StickerPack stickerPack,RewardItem rewardItem) {
		// Only records the reward and the pack. The save itself waits for the GIF ad's
		// onAdDismissed in loadRewardedGifAd, which reads these two fields.
		Log.d(TAG, "The user earned the reward.");
		gifLimitUnlocked = true;
		pendingGifItem = stickerPack;
	}

	/**
	 * Dialog listener for exiting sticker creator activity
	 *
	 * @param dialog	Dialog
	 * @param button	Button that was clicked
	 */
	private void onExitDialogClick(DialogInterface dialog, int button)
	{
		// The exit dialog sets only a positive and a negative button, so no other value is
		// handled.
		switch (button)
		{
			// "Yes" - exit without saving
			case DialogInterface.BUTTON_POSITIVE:
				exitPasteScreen();
				break;
			// "No" - do nothing, cancel dialog
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.cancel();
				break;
		}
	}

	/**
	 * Dismisses the face detail dialog and deletes the face item
	 *
	 * @param faceDialog	Face detail dialog to be dismissed
	 * @param item			Face item to be deleted
	 * @param v				Delete button that was clicked
	 */
	private void confirmDeleteFace(Dialog faceDialog, final FaceItem item, View v)
	{
		// The dialog is dismissed before the file is deleted, so it never shows an item that has
		// been removed.
		faceDialog.dismiss();
		deleteFaceFile(item);
	}

	/**
	 * Loads interstitial ad into the activity
	 *
	 * @param adUnitId  String for admob console
	 */
	private void loadInterstitialAd(final String adUnitId)
	{
		// Keeps interstitialAd pointing at a ready ad or null. A dismissal clears the field and
		// loads again with the same unit id, so the next showing has an ad.
		AdLoader.InterstitialCallback callback = new AdLoader.InterstitialCallback() {
			@Override
			public void onAdFailedToShow(AdError adError) {
				interstitialAd = null;
			}

			@Override
			public void onAdShown() {

			}

			@Override
			public void onAdDismissed() {
				interstitialAd = null;
				// Reload right after dismissal; failures do not reload, so the field stays null
				// until the next successful load.
				loadInterstitialAd(adUnitId);
			}


			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError) {
				// handle error
				interstitialAd = null;
			}

			@Override
			public void onAdLoaded(InterstitialAd ad) {
				interstitialAd = ad;
			}

		};
		new AdLoader().loadInterstitial(this, adUnitId, callback);
	}

	private void onPhotoPicked(Uri uri) {
		// Common entry for gallery picks and cropper results of TYPE_PHOTO; both end up as a new
		// bitmap layer.
		loadPhotoLayer(uri);
	}

	private void loadPhotoLayer(Uri uri) {
		RequestBuilder<Bitmap> bitmapRequest = Glide
				.with(this)
				.asBitmap()
				.load(uri);
		// Forces a software ARGB_8888 bitmap and bypasses both caches, so the result can be copied
		// as mutable and drawn into a layer. Hardware-config bitmaps cannot be drawn into through
		// a software Canvas.
		BaseRequestOptions<?> opts = new RequestOptions()
				.format(DecodeFormat.PREFER_ARGB_8888)
				.diskCacheStrategy(DiskCacheStrategy.NONE)
				.skipMemoryCache(true)
				.disallowHardwareConfig();
		// Half the screen is used only when both sides are under 1024 pixels; otherwise the box is
		// 512 by 512. For example, an 800 by 600 screen gives a 400 by 300 box. A 720 by 1280
		// screen fails the height test and gets 512 by 512.
		int requestWidth = screenWidth <1024 && screenHeight < 1024 ? screenWidth / 2 : 512;
		int requestHeight = screenWidth < 1024 && screenHeight < 1024 ? screenHeight / 2 : 512;
		bitmapRequest.apply(opts.override(requestWidth, requestHeight)).into(new CustomTarget<Bitmap>() {
			@Override
			public void onResourceReady(@NonNull Bitmap originalArgbBitmap, @Nullable Transition<? super Bitmap> transition) {
				try {
					// The layer receives a mutable copy rather than the bitmap Glide delivered,
					// which is what setPastePhoto hands to pasteView.addBitmapLayer.
					setPastePhoto(originalArgbBitmap.copy(originalArgbBitmap.getConfig(), true));
				} catch (OutOfMemoryError oom) {
					// Out of memory during the copy only shows a toast; no layer is added and the
					// editor keeps working.
					oom.printStackTrace();
					Toast.makeText(getApplicationContext(), getString(R.string.error_load_image), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onLoadFailed(@Nullable Drawable errorDrawable) {
				super.onLoadFailed(errorDrawable);
				// Reported with no throwable, since Glide's failure callback here only supplies a
				// drawable.
				CrashReporter.logException("failed load photo layer paste using glide", null);
				Toast.makeText(PasteFaceNewActivity.this, getResources().getString(R.string.error_loading_image), Toast.LENGTH_SHORT).show();
			}

			// Nothing needs releasing on clear, because the layer holds its own copy, not the
			// delivered bitmap.
			@Override
			public void onLoadCleared(@Nullable Drawable placeholder) {
			}
		});
	}

	/**
	 * Returns false, after a toast with the limit 6, whenever pasteView.isAnimatedLayerLimitReached()
	 * reports true. Both the copy and the add-gif buttons are gated by this check.
	 */
	private boolean canAddMoreGif() {
		if (pasteView.isAnimatedLayerLimitReached()) {
			Toast.makeText(this, String.format(getString(R.string.alert_maximum_gif_limit), 6), Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Toggle visibility of the panels that appears when one of the option button is clicked
	 *
	 * @param button	Button that was clicked
	 * @param panelNum	Panel number of the panel to be shown
	 *                  (1:  Add Face Panel)
	 *					(2:  Add Sticker Panel)
	 *					(3:  Add Filter Panel)
	 *					(4:  Add Emoji Panel)
	 */
	private void toggleOptionPanel(ImageButton button, int panelNum)
	{
		// The first step resets every button background and hides every panel. The branch below
		// then decides whether the clicked panel reopens. Clicking the face button while the face
		// panel is open flips faceOptionOpen to false and leaves everything closed. Clicking it
		// while the emoji panel is open clears emojiOptionOpen and opens the face panel.
		addFaceButton		.setBackground(getResources().getDrawable(R.drawable.round_button));
		addFaceWindow		.setVisibility(View.GONE);
		addEmojiButton	    .setBackground(getResources().getDrawable(R.drawable.round_button));
		addEmojiWindow		.setVisibility(View.GONE);
		addStickerButton	.setBackground(getResources().getDrawable(R.drawable.round_button));
		addStickerWindow	.setVisibility(View.GONE);
		filterButton		.setBackground(getResources().getDrawable(R.drawable.round_button));
		addFilterWindow		.setVisibility(View.GONE);

		// Highlight preset for the clicked button; each branch below overrides it depending on
		// whether its panel ends up open or closed.
		button				.setBackground(getResources().getDrawable(R.drawable.round_button_pressed));

		if (panelNum == 1)
		{
			faceOptionOpen = !faceOptionOpen;
			emojiOptionOpen = false;
			stickerOptionOpen = false;
			filterOptionOpen = false;

			if (faceOptionOpen)
			{
				addFaceWindow	.setVisibility(View.VISIBLE);
				button			.setBackground(getResources().getDrawable(R.drawable.round_button_pressed));
			}
			else
			{
				addFaceWindow	.setVisibility(View.GONE);
				button			.setBackground(getResources().getDrawable(R.drawable.round_button));
			}
		}
		else if (panelNum == 4)
		{
			emojiOptionOpen = !emojiOptionOpen;
			faceOptionOpen = false;
			filterOptionOpen = false;
			stickerOptionOpen = false;

			if (emojiOptionOpen)
			{
				addEmojiWindow	.setVisibility(View.VISIBLE);
				button			.setBackground(getResources().getDrawable(R.drawable.round_button_pressed));
			}
			else
			{
				addEmojiWindow	.setVisibility(View.GONE);
				button			.setBackground(getResources().getDrawable(R.drawable.round_button));
			}
		}
		else if (panelNum == 2)
		{
			stickerOptionOpen = !stickerOptionOpen;
			faceOptionOpen = false;
			filterOptionOpen = false;
			emojiOptionOpen = false;

			if (stickerOptionOpen)
			{
				addStickerWindow.setVisibility(View.VISIBLE);
				button	.setBackground(getResources().getDrawable(R.drawable.round_button_pressed));
			}
			else
			{

				addStickerWindow.setVisibility(View.GONE);
				button	.setBackground(getResources().getDrawable(R.drawable.round_button));
			}
		}
		else if (panelNum == 3)
		{
			filterOptionOpen = !filterOptionOpen;
			faceOptionOpen = false;
			stickerOptionOpen = false;
			emojiOptionOpen = false;

			if (filterOptionOpen)
			{
				addFilterWindow	.setVisibility(View.VISIBLE);
				button			.setBackground(getResources().getDrawable(R.drawable.round_button_pressed));
				// Runs only when the filter panel opens, before the user can touch the seek bars.
				pasteView.syncControlsToLayer();
			}
			else
			{
				addFilterWindow	.setVisibility(View.GONE);
				button			.setBackground(getResources().getDrawable(R.drawable.round_button));
			}
		}
	}


	////////////////////////////////////////////////////////////////////////////////////////////////
	// Methods
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Updates the saved preference of paste sticker tutorial
	 * @param shown boolean
	 */
	private void setPasteTutorialShown(boolean shown) {
		AppUtils.saveFlag(this, PASTE_STICKER_TUTORIAL, shown);
	}

	/**
	 * Shows the tutorial tap target on the first item of the face grid
	 */
	private void showPasteTutorial() {
		// Set first so a back press is ignored even if the tap target is still being created.
		tutorialShowing = true;
		// The grid may not have laid out any cell yet. The tutorial is then marked shown, so it is
		// skipped for good instead of being retried.
		if (faceGrid.getChildAt(0) == null) {
			tutorialShowing = false;
			setPasteTutorialShown(true);
			return;
		}
		// Targets grid cell 0, which is always the +Add entry from loadFaceItems.
		TapTargetView.showFor(this,
				TapTarget.forView(
                                faceGrid.getChildAt(0),
                                getString(R.string.tut_create_sticker))
				.icon(getResources().getDrawable(R.drawable.ic_add_cut_object))
				.drawShadow(false)
				.cancelable(true)
				.outerCircleAlpha(.6f)
				.targetCircleColor(android.R.color.transparent)
				.titleTextDimen(R.dimen.tap_view_title_text_size_main)
                .targetRadius(90),
				new TapTargetView.Listener() {
					@Override
					public void onOuterCircleClick(TapTargetView tapView) {
						super.onOuterCircleClick(tapView);

					}
					@Override
					public void onTargetClick(TapTargetView tapView) {
						super.onTargetClick(tapView);
						// Tapping the highlighted cell acts like clicking it: the cropper opens.
						PasteFaceNewActivity.this.openCropper();
					}
					@Override
					public void onTargetDismissed(TapTargetView tapView, boolean userInitiated) {
						// Any dismissal, whether by the user or not, records the flag, so the
						// tutorial is shown at most once while the preference keeps it.
						tutorialShowing = false;
						setPasteTutorialShown(true);
					}
				});
	}

	/**
	 * Shows prompt to verify user's request to exit paste face screen
	 */
	private void showExitConfirmDialog() {
		// Prepare dialog click listener
		final DialogInterface.OnClickListener listener = (dialog, button) -> onExitDialogClick(dialog, button);

		// Both buttons share one listener, which tells them apart in onExitDialogClick by the
		// button constant.
		new AlertDialog.Builder(PasteFaceNewActivity.this)
				// Set message and buttons
				.setMessage(getString(R.string.confrim_back_main_menu))
				.setPositiveButton(getString(R.string.dialog_yes), listener)
				.setNegativeButton(getString(R.string.dialog_no), listener)
				.show().setCancelable(true);
	}

	/**
	 * Shows Brightness/Contrast/Saturation value when these filters are being changed
	 *
	 * @param value string of current seek bar values
	 */
	private void showFilterToast(String value)
	{
		filterToastText.setText(value);
		// INVISIBLE rather than GONE keeps the panel's space. It also lets hideFilterToast tell a
		// panel hidden by the toast from one that is closed.
		if (addFilterWindow.getVisibility() == View.VISIBLE) {
			addFilterWindow.setVisibility(View.INVISIBLE);
		}
		if (filterToast.getVisibility() != View.VISIBLE) {
			filterToast.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Opens image cropper screen
	 */
	private void openCropper()
	{
		// The result comes back in onActivityResult under CROP_IMAGE, where the crop type picks
		// the next step.
		startActivityForResult(new Intent(this, CropperActivity.class), CROP_IMAGE);
	}

	/**
	 * Exits paste screen back to main menu
	 */
	private void exitPasteScreen() {
		// Release all bitmaps from RAM
		pasteView.releaseLayers();
		// Back press, the confirm dialog and the request-3 result all reach finish through this
		// method, so layers are always released first on those paths.
		finish();
	}

	/**
	 * Creates arraylist of face items as data source for the grid view
	 *
	 * @return	ArrayList of face items
	 */
	private ArrayList<FaceItem> loadFaceItems()
	{
		ArrayList<FaceItem> items = new ArrayList<>();
		// The empty item at index 0 is the +Add cell. The click handler opens the cropper for it,
		// and the long-click handler ignores it.
		items.add(new FaceItem());
		File cutDir = new File(StickerHelper.getCutDirectoryPath(this));
		if (cutDir.exists())
		{
			String[] pictures = cutDir.list();
			// Sorts the file names by last modified time, oldest first
			Arrays.sort(pictures, (name1, name2) -> {
                // The comparator rereads lastModified from disk on every comparison; names are
                // joined onto the directory path by hand.
                File file1 = new File(cutDir.getPath() + "/" + name1);
                File file2 = new File(cutDir.getPath() + "/" + name2);

                if (file1.lastModified() > file2.lastModified()) {
                    return 1;
                } else if (file1.lastModified() < file2.lastModified()) {
                    return -1;
                } else {
                    return 0;
                }
            });

			// Adding images to data, newest first
			for (int i = pictures.length - 1; i >= 0; i--)
			{
				// Files are taken in reverse sort order, so the newest comes first. With a
				// (modified 1), b (3) and c (2), the sort gives a, c, b, and the grid shows b as
				// Face#2, c as Face#1, a as Face#0. Any name containing ".png" is accepted, and
				// the label number is the sorted index, not the position in the grid.
				if (pictures[i].contains(".png"))
				{
					items.add(new FaceItem(cutDir.getPath() + "/" + pictures[i], "Face#" + i));
				}
			}
		}
		return items;
	}


    /**
     * Adds the given bitmap as a new layer of the paste view
     *
     * @param bitmap    Bitmap to be added
     */
    private void setPastePhoto(Bitmap bitmap)
	{
		// All bitmap layers from photos pass through here.
		pasteView.addBitmapLayer(bitmap);
	}

	/**
	 * Sets the canvas bitmap of the paste view and enables the option buttons
	 *
	 * @param bitmap Bitmap to be rendered.
	 */
	private void onCanvasReady(Bitmap bitmap) {
		// Called once from onCreate with the checkerboard base. It enables the buttons onCreate
		// disabled and swaps the progress bar for the paste view.
		pasteView.setImageBitmap(bitmap);
		addFaceButton		.setEnabled(true);
		addPhotoButton		.setEnabled(true);
		addEmojiButton      .setEnabled(true);
		addStickerButton	.setEnabled(true);
		addTextButton		.setEnabled(true);
		addGifButton		.setEnabled(true);
		saveButton			.setEnabled(true);
		pasteView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Returns flag whether the tutorial is shown
	 * @return boolean
	 */
	private boolean isPasteTutorialShown() {
		// A missing preference counts as not shown, so a fresh install sees the tutorial.
		return AppUtils.getBooleanPref(this, PASTE_STICKER_TUTORIAL, false);
	}

	private void onGifGenerated(Movie gifMovie, File tempGifFile) {
		pasteView.addGifLayer(gifMovie, tempGifFile);
	}

	private boolean onDeleteLongClick(View view) {
		// Returning true consumes the long press, so the ordinary delete click does not also fire.
		pasteView.showClearAllDialog();
		return true;
	}

	private void onCanvasClick(View view) {
		// Tapping the canvas closes any open option panel.
		resetOptionPanels();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Click Listener for Face Grid View
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Face Grid View listener
	 */
	private void onFaceItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (position == 0)
		{
			// +Add button
			openCropper();
		} else {
			FaceItem item = (FaceItem) parent.getItemAtPosition(position);
			// Face cells load their saved PNG as a new layer from its file path.
			pasteView.loadFileLayer(item.getFilePath());
		}
	}

	/**
	 * Face Grid View long press listener
	 */
	private boolean onFaceItemLongClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The +Add cell has no file, so a long press on it shows no details to delete.
		if (position == 0) return true;
		final FaceItem item = (FaceItem) parent.getItemAtPosition(position);
        // Opens the details dialog, whose delete button removes the file and the grid entry.
        showFaceDetailDialog(item);
		return true;
	}


	public void loadRewardedStickerAd() {
		// The real unit id is used only when PermissionCheck.isGranted() returns true; otherwise
		// the tester unit id is loaded.
		String rewardAdUnitId = getString(
				PermissionCheck.isGranted()
						? R.string.rewarded_ads_unlock_emoji_sticker_pack_unit_id
						: R.string.tester_rewarded_ads_unit_id);
		AdLoader loader = new AdLoader();
		// Keeps unlockPackRewardedAd set to a ready ad or null; a dismissal clears it and loads a
		// fresh one for the next unlock.
		AdLoader.RewardedCallback callback =  new AdLoader.RewardedCallback() {
			@Override
			public void onAdLoaded(@NonNull RewardedAd ad) {
				unlockPackRewardedAd = ad;
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError adError) {
				unlockPackRewardedAd = null;
			}

			@Override
			public void onAdFailedToShow(@NonNull AdError adError) {

			}

			@Override
			public void onAdDismissed() {
				unlockPackRewardedAd = null;
				loadRewardedStickerAd();
			}

			@Override
			public void onAdShown() {

			}

		};
		loader.loadRewarded(this, rewardAdUnitId, callback);
	}

	public void loadRewardedGifAd() {
		String rewardAdUnitId = getString(
				PermissionCheck.isGranted()
						? R.string.rewarded_ads_unlock_max_gif_limit_unit_id
						: R.string.tester_rewarded_ads_unit_id);
		AdLoader loader = new AdLoader();
		// Same pattern as the pack ad, but for the GIF-limit ad, loaded at startup only in
		// animated mode.
		AdLoader.RewardedCallback callback =  new AdLoader.RewardedCallback() {
			@Override
			public void onAdLoaded(@NonNull RewardedAd ad) {
				maxGifRewardedAd = ad;
			}

			@Override
			public void onAdFailedToLoad(@NonNull LoadAdError adError) {
				maxGifRewardedAd = null;
			}

			@Override
			public void onAdFailedToShow(@NonNull AdError adError) {

			}

			@Override
			public void onAdDismissed() {
				maxGifRewardedAd = null;
				loadRewardedGifAd();
				// Saving happens only after the ad closes, and only if grantGifReward recorded an
				// earned reward and set pendingGifItem.
				if (gifLimitUnlocked) {
					pasteView.saveAnimatedSticker(pendingGifItem);
				}
			}

			@Override
			public void onAdShown() {

			}

		};
		loader.loadRewarded(this, rewardAdUnitId, callback);
	}

	public boolean showStickerRewardAd(StickerPackFragment.RewardCallback callback) {
		// Returning false tells the caller (the pack fragment listener) that no ad is ready; that
		// fragment can then call onAdFailed to trigger a reload.
		if (unlockPackRewardedAd != null) {
			Activity activityContext = PasteFaceNewActivity.this;
			unlockPackRewardedAd.show(activityContext,
					rewardItem -> grantStickerPackReward(activityContext, callback, rewardItem));
			return true;
		} else {
			Log.d("TAG", "The rewarded ad wasn't loaded yet.");
			return false;
		}
	}

	public boolean showGifRewardAd(StickerPack stickerPack) {
		// Used by RewardedAdTimer as its isAdLoaded check: showing succeeds only when an ad has
		// already loaded.
		if (maxGifRewardedAd != null) {
			maxGifRewardedAd.show(PasteFaceNewActivity.this,
					rewardItem -> grantGifReward(stickerPack, rewardItem));
			return true;
		} else {
			Log.d("TAG", "The rewarded ad wasn't loaded yet.");
			return false;
		}
	}
	////////////////////////////////////////////////////////////////////////////////////////////////
	// Interface Overrides
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Adds the selected emoji to the paste view
	 * @param emoji selected emoji
	 */
	@Override
	public void onEmojiClicked(Emoji emoji) {
		// Emoji grid taps become an emoji layer; the panel stays open for further picks.
		pasteView.addEmojiLayer(emoji);
	}

	/**
	 * Set visibility of the paste view option menu
	 * @param options option menu ids
	 * @param visible flag to show options
	 */
	public void setOptionVisibility(String options, boolean visible) {
		// Keys are "all", "delete", "edit", "copy", "flip", "filter" and "sendBackward"; any other
		// string changes nothing. "all" sets all six top option buttons together.
		switch (options) {
			case "all":
				if (visible) {
					editButton.setVisibility(View.VISIBLE);
					deleteButton.setVisibility(View.VISIBLE);
					copyButton.setVisibility(View.VISIBLE);
					flipButton.setVisibility(View.VISIBLE);
					filterButton.setVisibility(View.VISIBLE);
					sendBackwardButton.setVisibility(View.VISIBLE);
				} else {
					editButton.setVisibility(View.GONE);
					deleteButton.setVisibility(View.GONE);
					copyButton.setVisibility(View.GONE);
					flipButton.setVisibility(View.GONE);
					filterButton.setVisibility(View.GONE);
					sendBackwardButton.setVisibility(View.GONE);
				}
				break;
			case "delete":
				if (visible) {
					deleteButton.setVisibility(View.VISIBLE);
				} else {
					deleteButton.setVisibility(View.GONE);
				}
				break;
			case "edit":
				if (visible) {
					editButton.setVisibility(View.VISIBLE);
				} else {
					editButton.setVisibility(View.GONE);
				}
				break;
			case "copy":
				if (visible) {
					copyButton.setVisibility(View.VISIBLE);
				} else {
					copyButton.setVisibility(View.GONE);
				}
				break;
			case "flip":
				if (visible) {
					flipButton.setVisibility(View.VISIBLE);
				} else {
					flipButton.setVisibility(View.GONE);
				}
				break;
			case "filter":
				if (visible) {
					filterButton.setVisibility(View.VISIBLE);
				} else {
					filterButton.setVisibility(View.GONE);
				}
				break;
			case "sendBackward":
				if (visible) {
					sendBackwardButton.setVisibility(View.VISIBLE);
				} else {
					sendBackwardButton.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Show face detail dialog for a item
	 * @param faceItem to be shown
	 */
	public void showFaceDetailDialog(FaceItem faceItem) {
		// Setup view and initialize variables
		final Dialog faceDialog = new Dialog(this);
		faceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Preview, delete and cancel views come from this layout; the detail dialog has no title
		// bar.
		faceDialog.setContentView(R.layout.dialog_detail_cut_object);

		ImageView preview = faceDialog.findViewById(R.id.sticker_preview);
		Button buttonViewAll = faceDialog.findViewById(R.id.buttonViewAllCuttedObject);
		Button buttonDelete = faceDialog.findViewById(R.id.buttonDelete);
		Button buttonCancel = faceDialog.findViewById(R.id.buttonCancel);
		// Load sticker
		Glide
				.with(this)
				.load("file:" + faceItem.getFilePath())
				.apply(new RequestOptions().override(200,200).centerInside()).
				into(preview);


		// 'Cancel' button click listener
		buttonCancel.setOnClickListener(v -> faceDialog.dismiss());

		// 'Delete' button click listener
		buttonDelete.setOnClickListener(v -> confirmDeleteFace(faceDialog, faceItem, v));

		// The width is set after show() so it applies to the shown window. The width comes from a
		// dimension resource, and the height wraps the content.
		faceDialog.show();
		faceDialog.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.dialog_single_sticker_width),ViewGroup.LayoutParams.WRAP_CONTENT);

	}

	/**
	 * Shows the gif limit popup that waits for the rewarded ad
	 */
	public void showGifLimitPopup(final StickerPack stickerPack) {
		// A timer is made for each call, so the reward and the save go to this call's pack. An
		// earlier one still waiting is stopped first.
		if (rewardPopup != null) {
			rewardPopup.dismissProgress();
		}
		// The timer keeps the pack as its model. onTimeout asks for a new GIF ad, and isAdLoaded
		// tries to show one, giving true only if it did.
		rewardPopup = new RewardedAdTimer<>(PasteFaceNewActivity.this, stickerPack, new RewardedAdTimer.AdCallback<StickerPack>() {
			@Override
			public void onTimeout() {
				loadRewardedGifAd();
			}

			@Override
			public boolean isAdLoaded(StickerPack model) {
				return showGifRewardAd(model);
			}
		});
		// Waiting starts at once; the timer's own logic decides when to call isAdLoaded or
		// onTimeout.
		rewardPopup.startWaiting();
	}

	/**
	 * When seek bar value is changed
	 *
	 * @param seekBar View
	 * @param progress int
	 * @param progressFloat Float
	 */
	@Override
	public void onProgressChanged(BubbleSeekBar seekBar, int progress, float progressFloat)
	{
		// The whole-number progress goes into the on-screen label, and the float value goes to the
		// paste view. Each bar changes only the layer last touched on the canvas.
		if (seekBar.getId() == R.id.sbBrightness) {
			showFilterToast(getString(R.string.brightness) + " "+ progress);
			pasteView.setLastTouchedBitmapBrightness(progressFloat);
		}
		else if (seekBar.getId() == R.id.sbContrast) {
			showFilterToast(getString(R.string.contrast) + " "+ progress);
			pasteView.setLastTouchedBitmapContrast(progressFloat);
		}
		else if (seekBar.getId() == R.id.sbSaturation) {
			showFilterToast(getString(R.string.saturation) + " "+ progress);
			pasteView.setLastTouchedBitmapSaturation(progressFloat);
		}
	}

	/**
	 * Hides the filter toast
	 *
	 * @param seekBar View
	 * @param progress int
	 * @param progressFloat float
	 */
	@Override
	public void getProgressOnActionUp(BubbleSeekBar seekBar, int progress, float progressFloat)
	{
		// Lifting the finger and the bar's final callback both hide the label and restore the
		// filter panel.
		hideFilterToast();
	}

	/**
	 * Hides the filter toast
	 *
	 * @param seekBar View
	 * @param progress int
	 * @param progressFloat float
	 */
	@Override
	public void getProgressOnFinally(BubbleSeekBar seekBar, int progress, float progressFloat)
	{
		hideFilterToast();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Other Methods
	////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Resets all option panels
 	 */
	public void resetOptionPanels()
	{
		// Same reset as the start of toggleOptionPanel, but every flag is cleared, so no panel
		// stays open.
		addFaceButton		.setBackground(getResources().getDrawable(R.drawable.round_button));
		addFaceWindow		.setVisibility(View.GONE);
		addEmojiButton      .setBackground(getResources().getDrawable(R.drawable.round_button));
		addEmojiWindow		.setVisibility(View.GONE);
		addStickerButton	.setBackground(getResources().getDrawable(R.drawable.round_button));
		addStickerWindow	.setVisibility(View.GONE);
		filterButton		.setBackground(getResources().getDrawable(R.drawable.round_button));
		addFilterWindow		.setVisibility(View.GONE);

		faceOptionOpen = false;
		emojiOptionOpen = false;
		stickerOptionOpen = false;
		filterOptionOpen = false;
	}

	/**
	 * Deletes the face file and removes the item from the grid
	 *
	 * @param item		Face item to be removed
	 */
	public void deleteFaceFile(FaceItem item)
	{
		// The file path comes from the grid item. Any of three outcomes (deleted, delete failed,
		// missing) produces a toast.
		File 			file = new File(item.getFilePath());
		String 			message;

		if (file.exists())
		{
			// File exists, delete, notify user and update media scanner
			boolean deleted = file.delete();
			if (deleted)
			{
				message = getString(R.string.notice_photo_deleted);
			}
			else
			{
				message = getString(R.string.notice_photo_delete_failed);
			}

			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			// The media scanner is notified of the path after both successful and failed
			// deletions.
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));

		}
		else
		{
			// File doesn't exist, notify user
			message = getString(R.string.notice_photo_not_exist);
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}

		// Update data source and update adapter
		faceItems.remove(item);
		// The entry is dropped from the list whatever the outcome. The next onResume rebuilds the
		// list from the directory anyway.
		faceAdapter.notifyDataSetChanged();
	}

	/**
	 * Hides the filter toast.
	 */
	public void hideFilterToast() {
		this.filterToastText.setText("");
		filterToast.setVisibility(View.GONE);
		if (addFilterWindow.getVisibility() == View.INVISIBLE) {
			addFilterWindow.setVisibility(View.VISIBLE);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	// Core Activity Events
	////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only successful results that carry an Intent reach the switch below.
		if (resultCode == RESULT_OK && data != null)
		{
			switch (requestCode)
			{
				case ADD_PHOTO:
					// The picked image's content URI goes through the same Glide loading path as
					// cropped photos.
					onPhotoPicked(data.getData());
					break;
				case ADD_TEXT:
					// Missing type defaults to 0, the lower-third style.
					int type = data.getIntExtra(EXTRA_TEXT_TYPE, 0);
					String text = data.getStringExtra(IMAGE_TEXT);
					int alignment = data.getIntExtra("textAlign", 3);
					String font = data.getStringExtra("textFont");
					int textColor = data.getIntExtra("textColor", Color.WHITE);
					int borderColor = data.getIntExtra("borderColor", Color.WHITE);
					float strokeWidth = data.getFloatExtra("strokeWidth", 0f);
					// One renderer holds every text setting; the type below only chooses which
					// layer method receives it.
					TextBitmapRenderer renderer = new TextBitmapRenderer(this, text, alignment, font, textColor, borderColor, strokeWidth);
					// Type 0 adds a lower-third layer and type 1 a text layer; any other type is
					// ignored. Missing extras fall back to centred text (code 3), white text and
					// border, and a zero stroke.
					if (type == 0) {
						pasteView.addLayerLowerThird(renderer);
					}
					else if (type == 1) {
						pasteView.addTextLayer(renderer);
					}
					break;
				case CROP_IMAGE:
					// A result without a type is treated as TYPE_CUT_FACE and forwarded to
					// CutFaceActivity.
					int cropType = data.getIntExtra(CropperActivity.CROP_IMAGE_TYPE, CropperActivity.TYPE_CUT_FACE);

					CropImage.ActivityResult result = CropImage.getActivityResult(data);
					// Kept in imageUri, which the add-text button later passes on to
					// AddTextActivity.
					imageUri = result.getUri();

					switch(cropType){
						case CropperActivity.TYPE_PHOTO:
							onPhotoPicked(imageUri);
							break;
						case CropperActivity.TYPE_OVAL:
							pasteView.loadCroppedUri(imageUri);
							break;
						case CropperActivity.TYPE_CUT_FACE:
							// CutFaceActivity and EraserActivity both use request code 4, so both
							// return through case 4 with a "filePath" extra.
							Intent cutIntent = new Intent(this, CutFaceActivity.class);
							cutIntent.putExtra(IMAGE_URI, imageUri);
                            startActivityForResult(cutIntent, 4);
							break;
						case CropperActivity.TYPE_ERASER:
							Intent backgroundEraser = new Intent(this, EraserActivity.class);
							backgroundEraser.putExtra(IMAGE_URI, imageUri);
							startActivityForResult(backgroundEraser, 4);
							break;
						case CropperActivity.TYPE_CROP:
							pasteView.loadImageFromUri(imageUri);
							break;
					}
					break;
				case 4:
					// Finished cut-out files come back as a path and are added as a file layer,
					// like a face grid pick.
					pasteView.loadFileLayer(data.getStringExtra("filePath"));
					break;
				default:
					break;
			}
		}
		else if (requestCode == 3 && resultCode == RESULT_OK)
		{
			// Leave the paste screen
			exitPasteScreen();
		}
	}

	/**
	 * Triggered when back button is pressed, closes panel if one of the panel is opened, else shows
	 * exit screen prompt.
	 */
	@Override
	public void onBackPressed()
	{
		/*
		If no panel is open and the 'Back' button is pressed, an exit confirmation
		dialog will appear asking the user if he is sure about exiting the activity.
		 */
        if (tutorialShowing) {
            // Back does nothing while the tutorial shows; the tap target's own dismissal clears
            // tutorialShowing.
            return;
        }
		// An open panel takes priority: back closes it without leaving or asking.
		if (stickerOptionOpen || faceOptionOpen
				|| filterOptionOpen || emojiOptionOpen)
		{
			resetOptionPanels();
		}
		else if (!askBeforeLeave)
		{
			exitPasteScreen();
		}
		else
		{
			showExitConfirmDialog();
		}
	}

	/**
	 * Handles button click events
	 *
	 * @param v Button that was clicked
	 */
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.optionAddFaceButton){
			toggleOptionPanel(addFaceButton,1);
			if (!isPasteTutorialShown()) {
				// Deferring to the next layout pass lets the grid create its cells, the adapter
				// set in onResume included, before the tutorial targets cell 0. The flag is
				// checked again at that time, and the listener removes itself after its first
				// call.
				faceGrid.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						if (!isPasteTutorialShown()) {
							showPasteTutorial();
						}
						faceGrid.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				});
			}
		}
		else if(v.getId() == R.id.optionAddPhotoButton){
			resetOptionPanels();
			try
			{
				// The gallery picker is tried first. If no activity handles it, a chooser offers a
				// GET_CONTENT picker with the plain ACTION_PICK picker as an extra choice.
				startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), ADD_PHOTO);
			}
			catch (ActivityNotFoundException e)
			{
				Intent chooserIntent, galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
				galleryIntent.setType("image/*");
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.select_source));
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photoPickerIntent});

				startActivityForResult(chooserIntent, ADD_PHOTO);
			}
		}
		else if(v.getId() == R.id.optionAddEmojiButton){
			toggleOptionPanel(addEmojiButton, 4);
		}
		else if(v.getId() == R.id.optionAddStickerButton){
			toggleOptionPanel(addStickerButton, 2);
		}
		else if(v.getId() == R.id.optionAddTextButton){
			resetOptionPanels();
			Intent intent = new Intent(this, AddTextActivity.class);
			intent.putExtra(IMAGE_URI, imageUri);
			// Always sends type 0; the type in the returned result decides the layer kind in
			// onActivityResult.
			intent.putExtra(EXTRA_TEXT_TYPE, 0);
			startActivityForResult(intent, ADD_TEXT);
		}
		else if(v.getId() == R.id.optionDeleteTopButton){
			pasteView.removeSelectedLayer();
		}
		else if(v.getId() == R.id.optionEditTopButton){
			pasteView.editSelectedText();
		}
		else if(v.getId() == R.id.optionFlipHorizontalTopButton) {
			pasteView.flipSelectedLayer();
		}
		else if(v.getId() == R.id.optionAddFilterTopButton){
			toggleOptionPanel(filterButton,3);
		}
		else if(v.getId() == R.id.optionCopyTopButton){
			// Copying is refused once canAddMoreGif reports the limit, whatever kind of layer is
			// selected.
			if (!canAddMoreGif()) {return;}
			pasteView.copySelectedLayer();
		}
		else if(v.getId() == R.id.optionSendBackwardTopButton){
			pasteView.sendToBack();
		}
		else if(v.getId() == R.id.buttonPasteSave) {
			pasteView.showSaveDialog();
		}
		else if(v.getId() == R.id.optionAddGifButton) {
			if (!canAddMoreGif()) {return;}
			// The helper reports a generated movie and its temporary file, which onGifGenerated
			// adds as a GIF layer. Like copy, this is refused once the limit is reached.
			AlneMexHelper.showAlneMex(PasteFaceNewActivity.this, getSupportFragmentManager(), (movie, file) -> onGifGenerated(movie, file));
		}
	}

	/**
	 * First method called when activity is created
	 *
	 * @param savedInstanceState Bundle
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_paste_face);

		resetInterstitialCount();
		remoteConfig = FirebaseRemoteConfig.getInstance();
		remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults); // load default parameter

		// Read once here; later config changes do not reach unlockDuration.
		unlockDuration = remoteConfig.getLong(rewardDurationKey);
		Intent intent = getIntent();
		// Launch extras: the target pack id and two mode flags, each defaulting to false when
		// absent.
		stickerPackIdentifier = intent.getStringExtra("sticker_pack_identifier");
		onlyGenerateTrayIcon  = intent.getBooleanExtra("only_generate_tray_icon", false);
		isCreateAnimatedSticker  = intent.getBooleanExtra("is_create_animated_sticker", false);
		// Ads
		adContainer	= findViewById(R.id.relativeLayoutAdContent);
		bannerAd = new AdView(this);
		bannerAd.setAdSize(AdSize.BANNER);

		// The same PermissionCheck test as the other ad loaders picks between the real and the
		// tester banner unit.
		if(PermissionCheck.isGranted()){
			bannerAd.setAdUnitId(getString(R.string.banner_sticker_editor_unit_id));
		} else {
			bannerAd.setAdUnitId(getString(R.string.tester_banner_unit_id));
		}
		adContainer.addView(bannerAd);

		adRequest = new AdRequest.Builder().build();
		bannerAd.loadAd(adRequest);

		// Instantiate interstitial ad
		String interstitialAdId = getString(PermissionCheck.isGranted()
				? R.string.interstitial_sticker_editor_unit_id
				: R.string.tester_interstitial_unit_id);
		loadInterstitialAd(interstitialAdId);
		loadRewardedStickerAd();
		// The GIF-limit rewarded ad is only needed in animated mode, so other modes never load it.
		if (isCreateAnimatedSticker) loadRewardedGifAd();

		// Load preferences and screen dimensions
		preferences	= PreferenceManager.getDefaultSharedPreferences(this);
		askBeforeLeave	= preferences.getBoolean("ask_before_leave", true);


		// Screen size is read here, before any photo can be loaded, because loadPhotoLayer sizes
		// its decode from these fields.
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;


		// Retrieve and save reference to photo view, and the add face, sticker, and filter panels
		progressBar			  = findViewById(R.id.progressBarPasteFace);
		pasteFaceContainer    = findViewById(R.id.relativeLayoutPasteFaceView);
		brightnessSeekBar	  = findViewById(R.id.sbBrightness);
		contrastSeekBar		  = findViewById(R.id.sbContrast);
		saturationSeekBar	  = findViewById(R.id.sbSaturation);
		gifContainer          = findViewById(R.id.containerAddGifButton);

		// Retrieve and save reference to paste option buttons and save button
		addFaceButton		= findViewById(R.id.optionAddFaceButton);
		addPhotoButton		= findViewById(R.id.optionAddPhotoButton);
		addEmojiButton = findViewById(R.id.optionAddEmojiButton);
		addStickerButton	= findViewById(R.id.optionAddStickerButton);
		addTextButton		= findViewById(R.id.optionAddTextButton);
		addGifButton        = findViewById(R.id.optionAddGifButton);
		deleteButton		= findViewById(R.id.optionDeleteTopButton);
		editButton			= findViewById(R.id.optionEditTopButton);
		copyButton			= findViewById(R.id.optionCopyTopButton);
		flipButton			= findViewById(R.id.optionFlipHorizontalTopButton);
		filterButton		= findViewById(R.id.optionAddFilterTopButton);
		sendBackwardButton = findViewById(R.id.optionSendBackwardTopButton);

		addFaceWindow		= findViewById(R.id.windowAddFaceView);
		addEmojiWindow = findViewById(R.id.windowAddEmojiView);
		addStickerWindow	= findViewById(R.id.windowAddStickerView);
		addFilterWindow		= findViewById(R.id.windowAddFilterView);

		saveButton			= findViewById(R.id.buttonPasteSave);

		// Filter
		filterToast = findViewById(R.id.toastFilterChange);

		filterToastText = findViewById(R.id.textViewToastFilterChange);

		// Attached click listener
		addFaceButton		.setOnClickListener(this);
		addPhotoButton		.setOnClickListener(this);
		addEmojiButton		.setOnClickListener(this);
		addStickerButton	.setOnClickListener(this);
		addTextButton		.setOnClickListener(this);
		addGifButton		.setOnClickListener(this);
		deleteButton		.setOnClickListener(this);
		editButton			.setOnClickListener(this);
		copyButton			.setOnClickListener(this);
		flipButton			.setOnClickListener(this);
		filterButton		.setOnClickListener(this);
		sendBackwardButton.setOnClickListener(this);
		saveButton			.setOnClickListener(this);
		// Disabled until the canvas is ready
		addFaceButton.setEnabled(false);
		addPhotoButton.setEnabled(false);
		addEmojiButton.setEnabled(false);
		addStickerButton.setEnabled(false);
		addTextButton.setEnabled(false);
		addGifButton.setEnabled(false);
		saveButton.setEnabled(false);

		deleteButton.setOnLongClickListener(view -> {
			return onDeleteLongClick(view);
		});

		// The paste view is created in code with the animated-mode flag and stays invisible until
		// onCanvasReady.
		pasteView = new PasteView(this, isCreateAnimatedSticker);
		pasteView.setVisibility(View.INVISIBLE);
		pasteFaceContainer.addView(pasteView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		pasteView.setOnClickListener((view) -> onCanvasClick(view));

		// The base is a 512 by 512 white bitmap. A repeating tile shader paints the whole square
		// over it, giving a checkerboard backdrop.
		Bitmap originalArgbBitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(originalArgbBitmap);
		originalArgbBitmap.eraseColor(Color.WHITE);
		Bitmap gridTileBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.transparent_small_grid_tile_20px);
		Paint gridTilePaint = new Paint();
		gridTilePaint.setShader(
				new BitmapShader(
						gridTileBitmap,
						Shader.TileMode.REPEAT,
						Shader.TileMode.REPEAT
				)
		);
		canvas.drawRect(0, 0, 512, 512, gridTilePaint);
		// The paste view receives a copy, so the local bitmap can be recycled on the next line
		// without affecting the canvas.
		onCanvasReady(originalArgbBitmap.copy(originalArgbBitmap.getConfig(), true));
		originalArgbBitmap.recycle();


		// Setup grid view
		faceGrid = findViewById(R.id.gridView);
		// Attach click listeners
		faceGrid.setOnItemClickListener((parent, view, position, id) -> onFaceItemClick(parent, view, position, id));
		// Long clicks go to onFaceItemLongClick, which skips the +Add cell at position 0.
		faceGrid.setOnItemLongClickListener((parent, view, position, id) -> onFaceItemLongClick(parent, view, position, id));

		// Setup filter seek bars
		brightnessSeekBar.setOnProgressChangedListener(this);
		contrastSeekBar.setOnProgressChangedListener(this);
		saturationSeekBar.setOnProgressChangedListener(this);

		// The startup click needs faceGrid and the listeners assigned above. Animated mode opens
		// the GIF picker at once; otherwise the face panel opens, with its tutorial check.
		if (isCreateAnimatedSticker) {
			gifContainer.setVisibility(View.VISIBLE);
			addGifButton.performClick();
		} else {
			gifContainer.setVisibility(View.GONE);
			addFaceButton.performClick();
		}
		// Only on first creation. After a recreation the fragment manager restores the fragment it
		// already holds, and adding another would stack a second copy.
		if (savedInstanceState == null) {
			allStickerPacksFragment =
					AllStickerPacksFragment.newInstance(PasteFaceNewActivity.this, new StickerPackFragment.StickerPackListener(){
						@Override
						public void onAdFailed() {
							// A failed or missing ad triggers a new load for the next attempt.
							loadRewardedStickerAd();
						}

						@Override
						public boolean tryShowRewardedAd(StickerPackFragment.RewardCallback callback) {
							return PasteFaceNewActivity.this.showStickerRewardAd(callback);
						}

						@Override
						public void onStickerSelected(String packIdentifier, String stickerPath) {
							resetOptionPanels();
							// Pack stickers are read from the app's assets by their relative path
							// and loaded as an image layer once panels close.
							pasteView.loadImageFromUri(Uri.parse("file:///android_asset/stickers/" + stickerPath));
						}
					});
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.windowAddStickerView, allStickerPacksFragment)
					.commit();
		}

	}


	/**
	 * Dismiss prompts and dialogs before exiting
	 */
	@Override
	public void onDestroy()
	{
		// A dialog still showing when the activity is destroyed would leak its window, so the
		// paste view's progress dialog is closed first.
		if (pasteView.progressDialog != null && pasteView.progressDialog.isShowing())
		{
			pasteView.progressDialog.dismiss();
		}
		if (rewardPopup != null) {
			rewardPopup.dismissProgress();
		}
		super.onDestroy();
	}

	/**
	 * Dismiss prompts and dialogs before pausing
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		// Leaving the screen dismisses the reward wait popup, so it is not left waiting in the
		// background.
		if (rewardPopup != null) {
			rewardPopup.dismissProgress();
		}
	}


	/**
	 * Update face grid on resume
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt and a new adapter attached on every resume, so cut-outs saved by
		// other screens, and files deleted here, are reflected.
		faceItems = loadFaceItems();

		faceAdapter = new FaceGridAdapter(this, R.layout.grid_item_paste_layout, faceItems);
		faceGrid.setAdapter(faceAdapter);
	}



}
