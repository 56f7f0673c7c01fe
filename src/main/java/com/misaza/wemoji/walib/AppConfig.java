/*
 * Keeps one static flag, gbEnabled, which initialize derives from the WhatsApp packages that are
 * installed and enabled. initialize must run before isStickerPackAdded, which otherwise sees
 * false. Installation is checked through PackageManager. A pack's status comes from querying each
 * app's whitelist-check content provider with this app's provider authority and the pack
 * identifier.
 */
package com.misaza.wemoji.walib;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

/** Which WhatsApp the packs go to, and whether it already has a pack. */
public class AppConfig {
    private static final String WHATSAPP = "com.whatsapp";
    private static final String WHATSAPP_BUSINESS = "com.whatsapp.w4b";
    private static final String GB_WHATSAPP = "com.gbwhatsapp";

    /** True when GB WhatsApp is the only WhatsApp on the device: packs then go to it. */
    public static boolean gbEnabled;

    public static void initialize(Context context) {
        // Example: with only GB_WHATSAPP installed the flag is true; if WHATSAPP or
        // WHATSAPP_BUSINESS is installed as well, it is false.
        gbEnabled = !isInstalled(context, WHATSAPP) && !isInstalled(context, WHATSAPP_BUSINESS)
                && isInstalled(context, GB_WHATSAPP);
    }

    /** WhatsApp's whitelist check; false when no WhatsApp is installed. */
    public static boolean isStickerPackAdded(Context context, String identifier) {
        if (gbEnabled) {
            // In this mode only GB_WHATSAPP is asked, under the GB provider's authority.
            return isWhitelisted(context, GB_WHATSAPP, LocalGBStickerContentProvider.AUTHORITY, identifier);
        }
        boolean consumer = isInstalled(context, WHATSAPP);
        boolean business = isInstalled(context, WHATSAPP_BUSINESS);
        if (!consumer && !business) {
            return false;
        }
        // Each installed app must report the pack. With both apps installed, both must say yes;
        // with one, only that one is asked.
        return (!consumer || isWhitelisted(context, WHATSAPP, LocalStickerContentProvider.AUTHORITY, identifier))
                && (!business || isWhitelisted(context, WHATSAPP_BUSINESS, LocalStickerContentProvider.AUTHORITY, identifier));
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            // An installed but disabled app counts as absent.
            return context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean isWhitelisted(Context context, String whatsAppPackage, String ourAuthority, String identifier) {
        String authority = whatsAppPackage + ".provider.sticker_whitelist_check";
        // An app without the whitelist provider counts as not having the pack.
        if (context.getPackageManager().resolveContentProvider(authority, PackageManager.GET_META_DATA) == null) {
            return false;
        }
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .appendPath("is_whitelisted")
                .appendQueryParameter("authority", ourAuthority)
                .appendQueryParameter("identifier", identifier).build();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            // The pack counts as added only when the first row's result column is 1. An empty or
            // null cursor means not added, and a missing result column throws.
            return cursor != null && cursor.moveToFirst()
                    && cursor.getInt(cursor.getColumnIndexOrThrow("result")) == 1;
        }
    }
}
