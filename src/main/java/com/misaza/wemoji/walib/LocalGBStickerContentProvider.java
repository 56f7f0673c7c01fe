/*
 * Overrides only the authority and the metadata URI, which the parent's matcher setup, getType and
 * change notice read. It shares the parent's static change counter, so either provider's update
 * reloads both.
 */
package com.misaza.wemoji.walib;

import android.net.Uri;

/** The same packs for GB WhatsApp, under its own authority. */
public class LocalGBStickerContentProvider extends LocalStickerContentProvider {
    public static final String AUTHORITY = "com.misaza.wemoji.gbstickercontentprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/metadata");

    @Override
    protected String getAuthority() {
        return AUTHORITY;
    }

    @Override
    protected Uri getContentUri() {
        return CONTENT_URI;
    }
}
