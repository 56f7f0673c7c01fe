/*
 * Checks a pack against fixed limits in a set order and stops at the first failure: sticker count,
 * name, publisher, tray icon, then each sticker's file size. Only the first problem found is
 * reported, as a message for the user.
 */
package com.misaza.wemoji.walib;

import android.content.Context;

import com.misaza.wemoji.R;

import java.io.File;

import app.stickers.StickerHelper;

/** WhatsApp's rules for a sticker pack, checked before the pack is handed to it. */
public class StickerPackValidatorBeforeAddToWhatsapp {
    private static final int MIN_STICKERS = 3, MAX_STICKERS = 30, MAX_CHARS = 128;
    /**
     * Sizes are in KB and compared as KB × 1024 bytes, so 100 KB allows up to 102,400 bytes.
     */
    private static final long TRAY_MAX_KB = 50, STATIC_STICKER_MAX_KB = 100, ANIMATED_STICKER_MAX_KB = 500;

    /** Null when the pack may be added, otherwise a message for the user. */
    public static String validate(Context context, StickerPack pack) {
        int count = pack.getStickers().size();
        // Placeholders are in getStickers, so one real sticker plus two empty ones gives a count
        // of 3 and passes.
        if (count < MIN_STICKERS || count > MAX_STICKERS) {
            return context.getString(R.string.validation_sticker_count, MIN_STICKERS, MAX_STICKERS, count);
        }
        if (isBlank(pack.name) || pack.name.length() > MAX_CHARS) {
            return context.getString(R.string.validation_pack_name, MAX_CHARS);
        }
        if (isBlank(pack.publisher) || pack.publisher.length() > MAX_CHARS) {
            return context.getString(R.string.validation_pack_publisher, MAX_CHARS);
        }
        File packDir = new File(StickerHelper.getStickerPackRootDir(context), pack.identifier);
        if (!StickerHelper.hasTrayIconFile(context, pack)
                || new File(packDir, pack.trayImageFile).length() > TRAY_MAX_KB * 1024) {
            return context.getString(R.string.validation_tray_icon, TRAY_MAX_KB);
        }
        // One limit applies to every file in the pack and depends on the pack type, not on each
        // file.
        long maxKb = pack.animated ? ANIMATED_STICKER_MAX_KB : STATIC_STICKER_MAX_KB;
        for (Sticker sticker : pack.getStickers()) {
            if (new File(packDir, sticker.imageFileName).length() > maxKb * 1024) {
                return context.getString(R.string.validation_sticker_size, sticker.imageFileName, maxKb);
            }
        }
        return null;
    }

    private static boolean isBlank(String text) {
        // Text that is only whitespace counts as blank.
        return text == null || text.trim().isEmpty();
    }
}
