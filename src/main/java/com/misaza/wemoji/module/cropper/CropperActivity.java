/*
 * Keeps the chosen image in sourceUri and sourceBitmap, along with the decode's sampleSize and a
 * cropType that follows the radio group. The chooser opens on start, and again whenever Done is
 * pressed without an image. Each picked URI is decoded to a bounded size and shown in the
 * CropImageView. For TYPE_PHOTO, Done returns the original URI with the whole-image rectangle; for
 * other types it saves the cropped bitmap as a PNG in the cache and returns that file's URI. Only
 * sourceUri survives recreation, and the bitmap is decoded again from it.
 */
package com.misaza.wemoji.module.cropper;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.misaza.wemoji.R;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picks an image and what to do with it, crops it, and returns to the editor a
 * {@link CropImage.ActivityResult} plus the int extra {@link #CROP_IMAGE_TYPE}: 99 photo layer (the whole
 * image), 1 crop, 2 oval, 3 cut face, 4 background eraser (the cropped part). The editor routes it.
 */
public class CropperActivity extends AppCompatActivity {

    public static final String CROP_IMAGE_TYPE = "CROP_IMAGE_TYPE";
    public static final int TYPE_PHOTO = 99;
    public static final int TYPE_CROP = 1;
    public static final int TYPE_OVAL = 2;
    public static final int TYPE_CUT_FACE = 3;
    public static final int TYPE_ERASER = 4;

    /**
     * Request code of the image chooser, the only result this screen reads.
     */
    private static final int PICK_IMAGE = 1;
    /**
     * Upper limit in pixels for the longer side of the decoded bitmap.
     */
    private static final int MAX_IMAGE_SIDE = 2048;
    private static final String STATE_SOURCE_URI = "source_uri";

    private CropImageView cropImageView;
    private Uri sourceUri;
    private Bitmap sourceBitmap;
    /**
     * Set by each decode and sent back in the result.
     */
    private int sampleSize = 1;
    /**
     * Overwritten in onCreate from the checked radio button; cut face is also the fallback for an
     * unknown id.
     */
    private int cropType = TYPE_CUT_FACE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropper);

        cropImageView = findViewById(R.id.cropImageView);
        RadioGroup modeGroup = findViewById(R.id.radioGroupCropMode);
        modeGroup.setOnCheckedChangeListener((group, checkedId) -> cropType = typeOf(checkedId));
        // The change listener fires only on later changes, so the button checked at start is read
        // here.
        cropType = typeOf(modeGroup.getCheckedRadioButtonId());
        findViewById(R.id.buttonPickImage).setOnClickListener(v -> pickImage());
        findViewById(R.id.buttonCropDone).setOnClickListener(v -> finishCrop());

        // After recreation the saved URI is decoded again instead of asking for a new image; a
        // fresh start opens the chooser at once.
        if (savedInstanceState != null && savedInstanceState.getParcelable(STATE_SOURCE_URI) != null) {
            showImage(savedInstanceState.getParcelable(STATE_SOURCE_URI));
        } else {
            pickImage();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null until an image has been shown, in which case a restart opens the chooser again.
        outState.putParcelable(STATE_SOURCE_URI, sourceUri);
    }

    private int typeOf(int radioButtonId) {
        if (radioButtonId == R.id.radioModePhoto) return TYPE_PHOTO;
        if (radioButtonId == R.id.radioModeCrop) return TYPE_CROP;
        if (radioButtonId == R.id.radioModeOval) return TYPE_OVAL;
        if (radioButtonId == R.id.radioModeEraser) return TYPE_ERASER;
        return TYPE_CUT_FACE;
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        try {
            startActivityForResult(Intent.createChooser(intent, getString(R.string.select_source)), PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.error_load_image, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE) {
            return;
        }
        // A cancelled pick while an image is already shown keeps that image; only a cancel before
        // any image is shown closes the screen.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            showImage(data.getData());
        } else if (sourceBitmap == null) {
            // nothing picked at all: back to the editor
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void showImage(Uri uri) {
        // A failed decode keeps the previous image and URI.
        Bitmap bitmap = decode(uri);
        if (bitmap == null) {
            Toast.makeText(this, R.string.error_load_image, Toast.LENGTH_SHORT).show();
            return;
        }
        sourceUri = uri;
        sourceBitmap = bitmap;
        cropImageView.setImageBitmap(bitmap);
    }

    /** Decodes the image, halving it until its longer side is at most MAX_IMAGE_SIDE. */
    private Bitmap decode(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so no pixel memory is allocated. That
            // stream is spent, hence the second open for the real decode.
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            sampleSize = 1;
            // Example: for a 5000x3000 image, 5000 > 2048 at 1 and 2500 > 2048 at 2, but 1250 fits
            // at 4, so sampleSize is 4 and the bitmap is about 1250x750. Unknown bounds (-1) skip
            // the loop.
            while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_IMAGE_SIDE) {
                sampleSize *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private void finishCrop() {
        if (sourceBitmap == null) {
            // Done without an image only reopens the chooser.
            pickImage();
            return;
        }
        // Measured on the decoded bitmap, so with sampleSize 4 each side is a quarter of the
        // source's.
        Rect wholeImage = new Rect(0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight());
        Uri resultUri = sourceUri;
        Rect cropRect = wholeImage;
        // TYPE_PHOTO returns the source URI and the whole rectangle untouched; every other type
        // hands back a new PNG of the crop.
        if (cropType != TYPE_PHOTO) {
            cropRect = cropImageView.getCropRect();
            // Gives each crop a fresh timestamped name under cache/cropper, creating the folder
            // first if it is absent.
            File file = new File(new File(getCacheDir(), "cropper"), "cropped_" + System.currentTimeMillis() + ".png");
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect.
                cropImageView.getCroppedImage().compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Toast.makeText(this, R.string.error_load_image, Toast.LENGTH_SHORT).show();
                return;
            }
            resultUri = Uri.fromFile(file);
        }
        Intent result = new Intent();
        result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(sourceUri, resultUri, null, null, cropRect, 0, wholeImage, sampleSize));
        result.putExtra(CROP_IMAGE_TYPE, cropType);
        setResult(RESULT_OK, result);
        finish();
    }
}
