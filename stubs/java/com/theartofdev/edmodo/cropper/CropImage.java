// Stand-in for com.theartofdev.edmodo.cropper.CropImage of Android-Image-Cropper 2.8 (not served here):
// only the members this app calls, doing the same work.
package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public final class CropImage {

    /** The key of the crop result in the result intent. */
    public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";

    /** The request code a crop activity is started with. */
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

    private CropImage() {
    }

    /** Returns a new bitmap holding the given one cut to the oval inside its bounds; the given one is recycled. */
    public static Bitmap toOvalBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        canvas.drawOval(new RectF(0, 0, width, height), paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();
        return output;
    }

    /** The crop result a crop activity put into its result intent, or null. */
    public static ActivityResult getActivityResult(Intent data) {
        return data != null ? data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT) : null;
    }

    /** Result of a crop activity. */
    public static final class ActivityResult implements Parcelable {
        private final Uri originalUri;
        private final Uri uri;
        private final Exception error;
        private final float[] cropPoints;
        private final Rect cropRect;
        private final int rotation;
        private final Rect wholeImageRect;
        private final int sampleSize;

        public ActivityResult(Uri originalUri, Uri uri, Exception error, float[] cropPoints, Rect cropRect,
                              int rotation, Rect wholeImageRect, int sampleSize) {
            this.originalUri = originalUri;
            this.uri = uri;
            this.error = error;
            this.cropPoints = cropPoints;
            this.cropRect = cropRect;
            this.rotation = rotation;
            this.wholeImageRect = wholeImageRect;
            this.sampleSize = sampleSize;
        }

        private ActivityResult(Parcel in) {
            originalUri = in.readParcelable(Uri.class.getClassLoader());
            uri = in.readParcelable(Uri.class.getClassLoader());
            error = (Exception) in.readSerializable();
            cropPoints = in.createFloatArray();
            cropRect = in.readParcelable(Rect.class.getClassLoader());
            wholeImageRect = in.readParcelable(Rect.class.getClassLoader());
            rotation = in.readInt();
            sampleSize = in.readInt();
        }

        /** The Uri of the cropped image. */
        public Uri getUri() {
            return uri;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(originalUri, flags);
            dest.writeParcelable(uri, flags);
            dest.writeSerializable(error);
            dest.writeFloatArray(cropPoints);
            dest.writeParcelable(cropRect, flags);
            dest.writeParcelable(wholeImageRect, flags);
            dest.writeInt(rotation);
            dest.writeInt(sampleSize);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
            @Override
            public ActivityResult createFromParcel(Parcel in) {
                return new ActivityResult(in);
            }

            @Override
            public ActivityResult[] newArray(int size) {
                return new ActivityResult[size];
            }
        };
    }
}
