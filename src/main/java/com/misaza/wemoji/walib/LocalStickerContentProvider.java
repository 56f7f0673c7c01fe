/*
 * Registers four URI shapes under getAuthority() in onCreate, so a subclass that overrides it
 * serves the same data under another authority. Packs are read lazily from StickerPackStore and
 * cached per instance until update bumps the change counter that all instances share. query
 * answers with MatrixCursors: metadata for all packs or for one, and the sticker list of one pack.
 * openAssetFile opens a listed sticker or tray file read-only, and getType names each shape's MIME
 * type. Inserts and deletes are refused.
 */
package com.misaza.wemoji.walib;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.stickers.StickerHelper;

/** Serves the user's packs to WhatsApp through WhatsApp's sticker content provider contract. */
public class LocalStickerContentProvider extends ContentProvider {
    public static final String AUTHORITY = "com.misaza.wemoji.stickercontentprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/metadata");

    private static final int METADATA = 1, METADATA_SINGLE_PACK = 2, STICKERS = 3, STICKERS_ASSET = 4;
    /**
     * Filled in onCreate, because the authority comes from the overridable getAuthority().
     */
    private final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
    /** Counts the changes reported to either provider, so that both reload what they serve. */
    private static final AtomicInteger changes = new AtomicInteger();
    private List<StickerPack> stickerPacks;
    /**
     * The counter value at the last load; a mismatch marks the cache stale.
     */
    private int loadedChanges;

    protected String getAuthority() {
        return AUTHORITY;
    }

    protected Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    public boolean onCreate() {
        matcher.addURI(getAuthority(), "metadata", METADATA);
        matcher.addURI(getAuthority(), "metadata/*", METADATA_SINGLE_PACK);
        matcher.addURI(getAuthority(), "stickers/*", STICKERS);
        matcher.addURI(getAuthority(), "stickers_asset/*/*", STICKERS_ASSET);
        return true;
    }

    private synchronized List<StickerPack> getStickerPacks() {
        // Example: update moves the counter from 3 to 4, so the next call sees 4 != 3 and rereads
        // storage. Later calls reuse that list until the next update. Synchronized so that
        // concurrent binder calls do not load twice.
        if (stickerPacks == null || loadedChanges != changes.get()) {
            loadedChanges = changes.get();
            stickerPacks = StickerPackStore.getAllStickerPacks(getContext());
        }
        return stickerPacks;
    }

    private StickerPack findPack(String identifier) {
        for (StickerPack pack : getStickerPacks()) {
            // An exact, case-sensitive identifier match; null when no pack has it.
            if (pack.identifier.equals(identifier)) {
                return pack;
            }
        }
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (matcher.match(uri)) {
            case METADATA:
                return packsCursor(uri, getStickerPacks());
            case METADATA_SINGLE_PACK: {
                StickerPack pack = findPack(uri.getLastPathSegment());
                // An unknown identifier gives an empty cursor, not an error.
                return packsCursor(uri, pack == null ? Collections.emptyList() : Collections.singletonList(pack));
            }
            case STICKERS: {
                MatrixCursor cursor = new MatrixCursor(new String[]{"sticker_file_name", "sticker_emoji"});
                StickerPack pack = findPack(uri.getLastPathSegment());
                if (pack != null) {
                    for (Sticker sticker : pack.getStickers()) {
                        // Every sticker is listed with an empty emoji string; an unknown pack
                        // gives an empty cursor.
                        cursor.addRow(new Object[]{sticker.imageFileName, ""});
                    }
                }
                // Readers of this cursor are told of changes notified on its URI.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return cursor;
            }
            default:
                // openAssetFile serves stickers_asset URIs, so query rejects them like any unknown
                // shape.
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private Cursor packsCursor(Uri uri, List<StickerPack> packs) {
        // Row values below must follow this column order exactly.
        MatrixCursor cursor = new MatrixCursor(new String[]{
                "sticker_pack_identifier", "sticker_pack_name", "sticker_pack_publisher", "sticker_pack_icon",
                "android_play_store_link", "ios_app_download_link", "sticker_pack_publisher_email",
                "sticker_pack_publisher_website", "sticker_pack_privacy_policy_website",
                "sticker_pack_license_agreement_website", "image_data_version", "whatsapp_will_not_cache_stickers",
                "animated_sticker_pack"});
        String playStoreLink = "https://play.google.com/store/apps/details?id=" + getContext().getPackageName();
        for (StickerPack pack : packs) {
            // The store link is built from this app's package name and the iOS link is empty.
            // image_data_version is sent as a string, and the two flags as 1 or 0.
            cursor.addRow(new Object[]{pack.identifier, pack.name, pack.publisher, pack.trayImageFile,
                    playStoreLink, "", pack.publisherEmail, pack.publisherWebsite, pack.privacyPolicyWebsite,
                    pack.licenseAgreementWebsite, String.valueOf(pack.imageDataVersion), pack.avoidCache ? 1 : 0,
                    pack.animated ? 1 : 0});
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** stickers_asset/<pack id>/<file>: a sticker or the tray icon of that pack. */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        if (matcher.match(uri) != STICKERS_ASSET) {
            // Any other URI shape gets null.
            return null;
        }
        List<String> segments = uri.getPathSegments();
        StickerPack pack = findPack(segments.get(1));
        String fileName = segments.get(2);
        // Opens only the pack's tray file or one of its listed sticker files. Any other name, or
        // an unknown pack id, throws FileNotFoundException.
        boolean known = pack != null && fileName.equals(pack.trayImageFile);
        for (int i = 0; pack != null && !known && i < pack.getStickers().size(); i++) {
            known = fileName.equals(pack.getStickers().get(i).imageFileName);
        }
        if (!known) {
            throw new FileNotFoundException("Not in a pack: " + uri);
        }
        // The path is root dir / pack identifier / file name. mode is ignored, and the file opens
        // read-only with an unknown length.
        File file = new File(new File(StickerHelper.getStickerPackRootDir(getContext()), pack.identifier), fileName);
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
    }

    @Override
    public String getType(Uri uri) {
        switch (matcher.match(uri)) {
            case METADATA:
                return "vnd.android.cursor.dir/vnd." + getAuthority() + ".metadata";
            case METADATA_SINGLE_PACK:
                return "vnd.android.cursor.item/vnd." + getAuthority() + ".metadata";
            case STICKERS:
                return "vnd.android.cursor.dir/vnd." + getAuthority() + ".stickers";
            case STICKERS_ASSET:
                // Chosen by extension alone and case-sensitively: tray.png gives image/png, while
                // any other name, including .PNG, gives image/webp.
                return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/webp";
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    /** Makes both providers reload the packs from storage and tells readers they changed. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The counter is static, so the instance behind every authority sees the bump. The uri and
        // values are ignored, and 0 rows are reported.
        changes.incrementAndGet();
        // Only this provider's own metadata URI is notified.
        getContext().getContentResolver().notifyChange(getContentUri(), null);
        return 0;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Not supported");
    }
}
