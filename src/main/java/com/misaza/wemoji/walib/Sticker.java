/*
 * Wraps one sticker's image file name so it can pass between Android components as a Parcelable.
 * The parcel holds just that one string, so writeToParcel and the private Parcel constructor must
 * stay in step.
 */
package com.misaza.wemoji.walib;

import android.os.Parcel;
import android.os.Parcelable;

/** One sticker file of a pack (a .webp in the pack folder). */
public class Sticker implements Parcelable {
    public final String imageFileName;

    /**
     * Package-private: only code in this package, such as StickerPackStore, makes stickers from
     * the file names it lists.
     */
    Sticker(String imageFileName) {
        this.imageFileName = imageFileName;
    }

    private Sticker(Parcel in) {
        imageFileName = in.readString();
    }

    public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
        @Override
        public Sticker createFromParcel(Parcel in) {
            return new Sticker(in);
        }

        @Override
        public Sticker[] newArray(int size) {
            return new Sticker[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageFileName);
    }
}
