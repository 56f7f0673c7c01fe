/*
 * Joins a pack's data file, read into StickerPackData, with the list of its sticker files, and
 * lets the whole pack travel as a Parcelable. writeToParcel writes in the same order the Parcel
 * constructor reads: eight strings, the version int, two flag bytes, the typed sticker list and
 * the whitelist byte. isWhitelisted is the one mutable field. It is not in the data file and is
 * set afterwards through setWhitelisted.
 */
package com.misaza.wemoji.walib;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.misaza.wemoji.R;

import java.util.ArrayList;
import java.util.List;

/** A pack as the screens and the provider use it: its data file plus its sticker files. */
public class StickerPack implements Parcelable {
    public final String identifier;
    public final String name;
    public final String publisher;
    public final String trayImageFile;
    public final String publisherEmail;
    public final String publisherWebsite;
    public final String privacyPolicyWebsite;
    public final String licenseAgreementWebsite;
    public final int imageDataVersion;
    public final boolean avoidCache;
    public final boolean animated;
    /**
     * The constructor stores the list it is given without copying it, and getStickers returns that
     * same list, so changes to it show in the pack.
     */
    private final List<Sticker> stickers;
    /** True when WhatsApp reports the pack as added. */
    public boolean isWhitelisted;

    /**
     * Copies every field from the data object, with animatedStickerPack becoming animated. The
     * data object is not kept, so later setter calls on it do not reach this pack.
     */
    StickerPack(StickerPackData data, List<Sticker> stickers) {
        identifier = data.identifier;
        name = data.name;
        publisher = data.publisher;
        trayImageFile = data.trayImageFile;
        publisherEmail = data.publisherEmail;
        publisherWebsite = data.publisherWebsite;
        privacyPolicyWebsite = data.privacyPolicyWebsite;
        licenseAgreementWebsite = data.licenseAgreementWebsite;
        imageDataVersion = data.imageDataVersion;
        avoidCache = data.avoidCache;
        animated = data.animatedStickerPack;
        this.stickers = stickers;
    }

    /**
     * Reads in exactly the order writeToParcel writes. Each boolean comes back from a byte, where
     * any nonzero value means true.
     */
    private StickerPack(Parcel in) {
        identifier = in.readString();
        name = in.readString();
        publisher = in.readString();
        trayImageFile = in.readString();
        publisherEmail = in.readString();
        publisherWebsite = in.readString();
        privacyPolicyWebsite = in.readString();
        licenseAgreementWebsite = in.readString();
        imageDataVersion = in.readInt();
        avoidCache = in.readByte() != 0;
        animated = in.readByte() != 0;
        // Sticker.CREATOR rebuilds each entry that writeTypedList wrote.
        stickers = in.createTypedArrayList(Sticker.CREATOR);
        isWhitelisted = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(identifier);
        dest.writeString(name);
        dest.writeString(publisher);
        dest.writeString(trayImageFile);
        dest.writeString(publisherEmail);
        dest.writeString(publisherWebsite);
        dest.writeString(privacyPolicyWebsite);
        dest.writeString(licenseAgreementWebsite);
        dest.writeInt(imageDataVersion);
        dest.writeByte((byte) (avoidCache ? 1 : 0));
        dest.writeByte((byte) (animated ? 1 : 0));
        dest.writeTypedList(stickers);
        // The whitelist flag travels too, so a pack passed to another screen keeps the state last
        // set on it.
        dest.writeByte((byte) (isWhitelisted ? 1 : 0));
    }

    public static final Creator<StickerPack> CREATOR = new Creator<StickerPack>() {
        @Override
        public StickerPack createFromParcel(Parcel in) {
            return new StickerPack(in);
        }

        @Override
        public StickerPack[] newArray(int size) {
            return new StickerPack[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /** All sticker files, the empty placeholders included. */
    public List<Sticker> getStickers() {
        return stickers;
    }

    /** The placeholder stickers that keep a pack at WhatsApp's minimum of three. */
    public List<Sticker> getEmptyStickers(Context context) {
        // A sticker counts as empty when its file name contains this prefix anywhere, not only at
        // its start.
        String prefix = context.getString(R.string.sticker_pack_prefix_empty_sticker);
        // Each call builds a new list, and the pack's own list is left unchanged.
        List<Sticker> empty = new ArrayList<>();
        for (Sticker sticker : stickers) {
            if (sticker.imageFileName.contains(prefix)) {
                empty.add(sticker);
            }
        }
        return empty;
    }

    /** Sets what AppConfig.isStickerPackAdded found out: whether WhatsApp has the pack. */
    public void setWhitelisted(boolean isWhitelisted) {
        this.isWhitelisted = isWhitelisted;
    }
}
