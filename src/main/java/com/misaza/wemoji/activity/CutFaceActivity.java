/*
 * Lets the user cut a face out of an image. The image Uri comes from a shared image or an
 * "imageURI" extra. Glide decodes it within the screen size and passes the bitmap to a FaceCutView
 * that fills the content layout. Toolbar controls stay disabled until that bitmap arrives; after
 * that they reset, undo or finish the cut, or switch the view between cut and zoom through
 * setMode. An optional tutorial chains TapTargetView steps and GIF dialogs, and back presses are
 * ignored while it runs. finishWithFile returns a file path to the caller as the activity result.
 */
package com.misaza.wemoji.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.misaza.wemoji.R;
import com.misaza.wemoji.customview.CrashReporter;
import com.misaza.wemoji.customview.FaceCutView;

import app.permission.PermissionCheck;
import app.permission.PermissionConstants;
import app.stickers.AppUtils;

import java.io.File;

import pl.droidsonroids.gif.GifImageView;

public class CutFaceActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Read once in onCreate, only for the ask_before_leave setting.
	 */
	private SharedPreferences preferences;

	/**
	 * Stays null until the Glide callback builds it, so every handler that dereferences it depends
	 * on its control staying disabled until then.
	 */
	private FaceCutView cropView;

	/**
	 * Also passed to the FaceCutView constructor along with the decoded bitmap.
	 */
	private Uri imageUri;

	// editing modes
	public static int modeCut = 0;
	/**
	 * These values match the raw 0 and 1 that setMode writes into cropView.mode, so they must
	 * change together.
	 */
	public static int modeZoom = 1;
	private final int defaultMode = modeZoom;

	/**
	 * Screen size in pixels: it caps the Glide decode and sizes the tutorial dialogs.
	 */
	private int screenHeight;
	private int screenWidth;

	//UI
	private RelativeLayout contentLayout;
	private TextView modeLabel;
	private Button saveButton;
	private FloatingActionButton cutFab;

	private ImageButton cutModeButton;
	private ImageButton zoomModeButton;
	private ImageButton undoButton;
	private ImageButton refreshButton;
	private ImageButton helpButton;
	private ImageButton settingsButton;

	private ProgressBar progressBar;

	/**
	 * Defaults to true when the preference was never saved, so a fresh install asks before
	 * leaving.
	 */
	private boolean askBeforeLeave;

	/**
	 * Set when the help tutorial starts and cleared only when the final save step is dismissed.
	 */
	private boolean tutorialRunning;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cut_face);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setupToolbar(toolbar);

		RelativeLayout adContent = findViewById(R.id.relativeLayoutAdContent);

		AdView adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		// When the permission check passes, the production banner unit is used; otherwise the test
		// unit id is loaded.
		if (PermissionCheck.isGranted()) {
			adView.setAdUnitId(getString(R.string.banner_cut_editor_unit_id));
		} else {
			adView.setAdUnitId(getString(R.string.tester_banner_unit_id));
		}

		adContent.addView(adView);

		AdRequest request = new AdRequest.Builder().build();
		adView.loadAd(request);

		contentLayout = findViewById(R.id.relativeLayoutContent);

		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		// Only ACTION_SEND with a MIME type starting with "image" reads the stream extra, and it
		// also sets the shared storageGranted flag. Any other launch reads the "imageURI" extra.
		if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image")) {
			imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
			PermissionConstants.storageGranted = true;
		} else {
			imageUri = intent.getParcelableExtra("imageURI");
		}

		// With no Uri the activity closes before preferences, screen metrics or buttons are set
		// up, so none of the later fields are touched.
		if (imageUri == null) {
			Toast.makeText(this, getString(R.string.failed_load_implicit_image), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		askBeforeLeave = preferences.getBoolean("ask_before_leave", true);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		screenHeight = displayMetrics.heightPixels;
		screenWidth = displayMetrics.widthPixels;

		cutFab = findViewById(R.id.fabCut);
		// Safe to call cropView here only because the button is disabled below and re-enabled in
		// setupCropView.
		cutFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cropView.finishCut();
			}
		});

		modeLabel = findViewById(R.id.textViewMode);
		refreshButton = findViewById(R.id.optionRefreshButton);
		cutModeButton = findViewById(R.id.optionCutButton);
		zoomModeButton = findViewById(R.id.optionZoomButton);
		undoButton = findViewById(R.id.optionUndoButton);
		progressBar = findViewById(R.id.progressBarPasteFace);
		saveButton = findViewById(R.id.buttonCutSave);
		helpButton = findViewById(R.id.ibHelp);
		settingsButton = findViewById(R.id.ibSettings);

		// Every control that reaches cropView starts disabled. The mode label is not disabled, so
		// onClick guards it with a null check instead.
		refreshButton.setEnabled(false);
		cutModeButton.setEnabled(false);
		zoomModeButton.setEnabled(false);
		undoButton.setEnabled(false);
		cutFab.setEnabled(false);
		saveButton.setEnabled(false);
		helpButton.setEnabled(false);
		settingsButton.setEnabled(false);

		refreshButton.setOnClickListener(this);
		cutModeButton.setOnClickListener(this);
		zoomModeButton.setOnClickListener(this);
		undoButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		modeLabel.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		settingsButton.setOnClickListener(this);

		loadImage(imageUri);
	}

	/**
	 * Third step of the tutorial. The dialog cannot be cancelled, so pressing OK is the only way
	 * forward, and OK opens the cut-mode step.
	 */
	private void showZoomGifDialog() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_tutorial_gif, null);

		builder.setView(dialogLayout);

		final GifImageView gif = dialogLayout.findViewById(R.id.ivGifTutorial);
		final TextView titleTextView = dialogLayout.findViewById(R.id.textViewTitle);
		final Button buttonOk = dialogLayout.findViewById(R.id.buttonOk);

		gif.setImageResource(R.drawable.gif_tutorial_zoom);

		titleTextView.setText(getString(R.string.dialog_tutorial_zoom_photo));

		builder.setCancelable(false);

		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		// Sizes the window to 4/5 of the screen width and 2/3 of its height. For example, on a
		// 1080×1920 screen it becomes 864×1280 pixels.
		alertDialog.getWindow().setLayout(4 * screenWidth/5, 2 * screenHeight/3);

		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				showCutModeTutorial();
			}
		});
	}

	/**
	 * Runs on the Glide callback once the bitmap is ready. It enables every control, hides the
	 * spinner, then adds a FaceCutView that matches the parent in both dimensions.
	 */
	private void setupCropView(Bitmap bitmap) {
		refreshButton.setEnabled(true);
		cutModeButton.setEnabled(true);
		zoomModeButton.setEnabled(true);
		undoButton.setEnabled(true);
		cutFab.setEnabled(true);
		saveButton.setEnabled(true);
		helpButton.setEnabled(true);
		settingsButton.setEnabled(true);

		progressBar.setVisibility(View.GONE);

		cropView = new FaceCutView(this, bitmap, imageUri);
		contentLayout.addView(cropView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void loadImage(Uri imageUri) {
		loadBitmap(imageUri);
	}

	/**
	 * Decodes to ARGB_8888 with no disk or memory caching. Hardware bitmaps are disallowed,
	 * because their pixels cannot be read or drawn into a software canvas. The override keeps the
	 * decoded size within the screen dimensions, which limits memory for large photos.
	 */
	private void loadBitmap(Uri imageUri) {

		Glide
				.with(this)
				.asBitmap()
				.load(imageUri)
				.apply(new RequestOptions()
						.format(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888)
						.diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
						.skipMemoryCache(true)
						.disallowHardwareConfig()
						.override(screenWidth, screenHeight))
				.into(new CustomTarget<Bitmap>() {
					// Receives the loaded bitmap. An OutOfMemoryError while building the view shows
					// a toast and closes the activity, as a failed load does.
					@Override
					public void onResourceReady(final Bitmap resource, Transition<? super Bitmap> transition) {
						try {
							setupCropView(resource);
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							Toast.makeText(getApplicationContext(), getString(R.string.error_load_image), Toast.LENGTH_SHORT).show();
							finish();
						}
					}

					@Override
					public void onLoadFailed(Drawable errorDrawable) {
						super.onLoadFailed(errorDrawable);
						// A failed load is reported, a toast is shown and the activity closes,
						// leaving the editor unused.
						CrashReporter.logException("failed load free draw image", null);
						Toast.makeText(CutFaceActivity.this, getResources().getString(R.string.error_loading_image), Toast.LENGTH_SHORT).show();
						finish();
					}

					@Override
					public void onLoadCleared(Drawable placeholder) {
					}
				});
	}

	/**
	 * Persists the flag under "CUT_STICKER_TUTORIAL" through AppUtils.
	 */
	private void setCutTutorialShown(boolean toSet) {
		AppUtils.saveFlag(this, "CUT_STICKER_TUTORIAL", toSet);
	}

	/**
	 * Starts the tutorial chain: zoom button, mode label, zoom GIF, cut button, mode label, crop
	 * GIF, undo, then save. Each step is not cancelable and starts the next one from its target
	 * click.
	 */
	private void startTutorial() {
		tutorialRunning = true;

		TapTargetView.showFor(this,
				TapTarget.forView(zoomModeButton, getString(R.string.tutorial_cut_face_1_switch_to_zoom))
						.cancelable(false)
						.outerCircleAlpha(0.9f)
						.transparentTarget(true)
						.titleTextDimen(R.dimen.tap_view_title_text_size)
						.tintTarget(true)
						.outerCircleColor(R.color.colorAccent)
						.targetRadius(30),

				new TapTargetView.Listener() {
					@Override
					public void onOuterCircleClick(TapTargetView tapTargetView) {
						super.onOuterCircleClick(tapTargetView);
					}

					@Override
					public void onTargetClick(TapTargetView tapTargetView) {
						super.onTargetClick(tapTargetView);
						// performClick goes through onClick, so the view really switches to zoom
						// mode before the next step explains it.
						zoomModeButton.performClick();
						showZoomModeTutorial();
					}

					@Override
					public void onTargetDismissed(TapTargetView tapTargetView, boolean clicked) {
					}
				});
	}

	private void showZoomModeTutorial() {
		// Second step. It highlights the mode label, which now reads the zoom text, and a tap on
		// it opens the zoom GIF dialog.
		TapTargetView.showFor(this,
				TapTarget.forView(modeLabel, getString(R.string.tutorial_cut_face_2_in_zoom_mode))
						.cancelable(false)
						.outerCircleAlpha(0.9f)
						.transparentTarget(true)
						.outerCircleColor(R.color.colorAccent)
						.titleTextDimen(R.dimen.tap_view_title_text_size)
						.tintTarget(true)
						.targetRadius(70),

				new TapTargetView.Listener() {
					@Override
					public void onOuterCircleClick(TapTargetView tapTargetView) {
						super.onOuterCircleClick(tapTargetView);
					}

					@Override
					public void onTargetClick(TapTargetView tapTargetView) {
						super.onTargetClick(tapTargetView);
						onZoomTutorialEnd();
					}

					@Override
					public void onTargetDismissed(TapTargetView tapTargetView, boolean clicked) {
					}
				});
	}

	/**
	 * Routes the end of the zoom explanation into the non-cancelable GIF dialog.
	 */
	private void onZoomTutorialEnd() {
		showZoomGifDialog();
	}

	private void showCutModeTutorial() {
		TapTargetView.showFor(this,
				TapTarget.forView(cutModeButton, getString(R.string.tutorial_cut_face_3_switch_to_cut))
						.cancelable(false)
						.outerCircleAlpha(0.9f)
						.transparentTarget(true)
						.outerCircleColor(R.color.colorAccent)
						.titleTextDimen(R.dimen.tap_view_title_text_size)
						.tintTarget(true)
						.targetRadius(30),

				new TapTargetView.Listener() {
					@Override
					public void onOuterCircleClick(TapTargetView tapTargetView) {
						super.onOuterCircleClick(tapTargetView);
					}

					@Override
					public void onTargetClick(TapTargetView tapTargetView) {
						super.onTargetClick(tapTargetView);
						// Switches the view into cut mode through the normal click path, so the
						// following tip matches the label.
						cutModeButton.performClick();
						showCutModeTip();
					}

					@Override
					public void onTargetDismissed(TapTargetView tapTargetView, boolean clicked) {
					}
				});
	}

	private void showCutModeTip() {
		// Fifth step. It highlights the mode label in cut mode, and a tap opens the crop GIF
		// dialog.
		TapTargetView.showFor(this,
				TapTarget.forView(modeLabel, getString(R.string.tutorial_cut_face_4_in_cut_mode))
						.cancelable(false)
						.outerCircleAlpha(0.9f)
						.transparentTarget(true)
						.outerCircleColor(R.color.colorAccent)
						.titleTextDimen(R.dimen.tap_view_title_text_size)
						.tintTarget(true)
						.targetRadius(70),

				new TapTargetView.Listener() {
					@Override
					public void onOuterCircleClick(TapTargetView tapTargetView) {
						super.onOuterCircleClick(tapTargetView);
					}

					@Override
					public void onTargetClick(TapTargetView tapTargetView) {
						super.onTargetClick(tapTargetView);
						onCutModeTipEnd();
					}

					@Override
					public void onTargetDismissed(TapTargetView tapTargetView, boolean clicked) {
					}
				});
	}

	/**
	 * Moves the chain from the cut tip to the crop GIF dialog.
	 */
	private void onCutModeTipEnd() {
		showCropGifDialog();
	}

	private void showUndoTutorial() {
		// Seventh step. Its target click moves straight to the save step without triggering an
		// undo.
		TapTargetView.showFor(this,
				TapTarget.forView(undoButton, getString(R.string.tutorial_cut_face_5_you_can_undo))
						.cancelable(false)
						.outerCircleAlpha(0.9f)
						.transparentTarget(true)
						.outerCircleColor(R.color.colorAccent)
						.titleTextDimen(R.dimen.tap_view_title_text_size)
						.tintTarget(true)
						.targetRadius(40),

				new TapTargetView.Listener() {
					@Override
					public void onOuterCircleClick(TapTargetView tapTargetView) {
						super.onOuterCircleClick(tapTargetView);
					}

					@Override
					public void onTargetClick(TapTargetView tapTargetView) {
						super.onTargetClick(tapTargetView);
						showSaveTutorial();
					}

					@Override
					public void onTargetDismissed(TapTargetView tapTargetView, boolean clicked) {
					}
				});
	}

	private void showSaveTutorial() {
		// Final step. It does not press save, so no cut is finished by the tutorial itself.
		TapTargetView.showFor(this,
				TapTarget.forView(saveButton, getString(R.string.tutorial_cut_face_6_finnaly_press_save))
						.cancelable(false)
						.outerCircleAlpha(0.9f)
						.transparentTarget(true)
						.outerCircleColor(R.color.colorAccent)
						.titleTextDimen(R.dimen.tap_view_title_text_size)
						.tintTarget(true)
						.targetRadius(50),

				new TapTargetView.Listener() {
					@Override
					public void onOuterCircleClick(TapTargetView tapTargetView) {
						super.onOuterCircleClick(tapTargetView);
					}

					@Override
					public void onTargetClick(TapTargetView tapTargetView) {
						super.onTargetClick(tapTargetView);
					}

					@Override
					public void onTargetDismissed(TapTargetView tapTargetView, boolean clicked) {
						// Only this last step clears tutorialRunning, so back stays blocked for
						// the whole chain. The flag saying the tutorial was shown is written here
						// as well.
						tutorialRunning = false;
						setCutTutorialShown(true);
					}
				});
	}

	@Override
	public void onBackPressed() {
		// Back presses are swallowed while tutorial overlays are up, which keeps the chain from
		// being left half-run.
		if(tutorialRunning)
			return;

		if(askBeforeLeave) {
			showExitConfirmDialog();
		} else {
			super.onBackPressed();
		}
	}

	private void showExitConfirmDialog() {

		// Yes closes the editor without saving; Cancel only closes the dialog.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						finish();
						break;

					case DialogInterface.BUTTON_NEGATIVE:
						dialog.cancel();
						break;
				}
			}
		};

		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
		// Tapping outside or pressing back also closes the dialog without leaving the editor,
		// because it is made cancelable after show().
		builder.setMessage(getString(R.string.confrim_back_main_menu))
				.setPositiveButton(getString(R.string.dialog_yes), dialogClickListener)
				.setNegativeButton(getString(R.string.dialog_cancel), dialogClickListener)
				.show().setCancelable(true);
	}

	/**
	 * Sixth step. It reuses the GIF dialog layout with the crop animation, and OK opens the undo
	 * step.
	 */
	private void showCropGifDialog() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_tutorial_gif, null);

		builder.setView(dialogLayout);

		final GifImageView gif = dialogLayout.findViewById(R.id.ivGifTutorial);
		final TextView titleTextView = dialogLayout.findViewById(R.id.textViewTitle);
		final Button buttonOk = dialogLayout.findViewById(R.id.buttonOk);

		gif.setImageResource(R.drawable.gif_tutorial_crop);

		titleTextView.setText(getString(R.string.dialog_tutorial_crop_photo));

		builder.setCancelable(false);

		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		alertDialog.getWindow().setLayout(4 * screenWidth/5, 2 * screenHeight/3);

		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				showUndoTutorial();
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the settings launch in onClick. The result code is ignored, and
		// settings are reloaded only once the view exists.
		if (requestCode == 1) {
			if (cropView != null) {
				cropView.refreshSettings();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Puts the file's path string under "filePath" and passes the caller's result code through
	 * unchanged before closing.
	 */
	public void finishWithFile(int resultCode, File file) {
		Intent intent = new Intent();
		intent.putExtra("filePath", file.toString());
		setResult(resultCode, intent);
		finish();
	}

	@Override
	public void onClick(View view) {

		// Dispatches on view id. Apart from the mode label, each branch relies on its button
		// staying disabled until cropView exists.
		int id = view.getId();

		if (id == R.id.optionRefreshButton) {
			cropView.resetCut();
		} else if (id == R.id.optionCutButton) {
			setMode(modeCut);
		} else if (id == R.id.optionZoomButton) {
			setMode(modeZoom);
		} else if (id == R.id.optionUndoButton) {
			cropView.undo();
		} else if (id == R.id.buttonCutSave) {
			cropView.finishCut();
		} else if (id == R.id.textViewMode) {
			// the mode label stays clickable while the image is still loading
			if (cropView == null) {
				return;
			}
			// The label toggles: cut switches to zoom, and any other mode switches to cut.
			if (cropView.mode == modeCut) {
				setMode(modeZoom);
			} else {
				setMode(modeCut);
			}
		} else if (id == R.id.ibHelp) {
			// Help can replay the tutorial at any time once the image has loaded, and it sets
			// tutorialRunning again.
			startTutorial();
		} else if (id == R.id.ibSettings) {
			Intent settingsIntent = new Intent(this, SettingsActivity.class);
			settingsIntent.putExtra("SOURCE_ACTIVITY", SettingsActivity.freeCutEditorSource);
			// Opens settings for this editor and expects request code 1, which onActivityResult
			// uses to refresh the view.
			startActivityForResult(settingsIntent, 1);
		}
	}

	public void setMode(int mode) {

		// Resets both buttons first, so exactly one of them ends up with the pressed background.
		cutModeButton.setBackground(getResources().getDrawable(R.drawable.round_button));
		zoomModeButton.setBackground(getResources().getDrawable(R.drawable.round_button));

		// Any value other than modeCut highlights the zoom button, even though neither branch
		// below then changes the view's mode.
		ImageButton pressedButton = mode == modeCut ? cutModeButton : zoomModeButton;
		pressedButton.setBackground(getResources().getDrawable(R.drawable.round_button_pressed));

		if (mode == modeCut) {
			// 0: cut mode of the crop view
			cropView.mode = 0;
			// Only entering cut mode marks the magnifier for redraw; zoom mode leaves the flag as
			// it is.
			cropView.magnifierDirty = true;
			modeLabel.setText(getResources().getString(R.string.cut_view_mode_cut));
		}
		else if (mode == modeZoom) {
			// 1: zoom mode of the crop view
			cropView.mode = 1;
			modeLabel.setText(getResources().getString(R.string.cut_view_mode_zoom));
		}
	}

	/**
	 * Public, so it can be shown from outside the tutorial chain. It reuses the crop animation
	 * with warning text, and OK only dismisses the dialog without starting any further step.
	 */
	public void showDrawCropWarning() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater inflater = getLayoutInflater();
		View dialogLayout = inflater.inflate(R.layout.dialog_tutorial_gif, null);

		builder.setView(dialogLayout);

		final GifImageView gif = dialogLayout.findViewById(R.id.ivGifTutorial);
		final TextView titleTextView = dialogLayout.findViewById(R.id.textViewTitle);
		final Button buttonOk = dialogLayout.findViewById(R.id.buttonOk);

		gif.setImageResource(R.drawable.gif_tutorial_crop);

		titleTextView.setText(getString(R.string.warning_draw_crop_area));

		builder.setCancelable(false);

		final AlertDialog alertDialog = builder.create();
		alertDialog.show();
		alertDialog.getWindow().setLayout(4 * screenWidth/5, 2 * screenHeight/3);

		buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
	}
}
