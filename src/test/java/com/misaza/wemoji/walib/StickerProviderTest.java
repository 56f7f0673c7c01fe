/*
 * Robolectric tests for the app's sticker content provider and for the validator run before a pack
 * is added to WhatsApp, plus makePack, the helper the flow tests also use to seed packs. makePack
 * creates a pack through StickerHelper, writes real WEBP stickers into its folder, signals the
 * change and reads the pack back from StickerPackStore. The provider test then reads the pack
 * through the ContentResolver by the metadata, stickers and stickers_asset paths.
 */
package com.misaza.wemoji.walib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;

import app.stickers.StickerHelper;

@RunWith(RobolectricTestRunner.class)
public class StickerProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** A pack made the way the app makes one, with `count` real WEBP stickers saved into it. */
    public static StickerPack makePack(Context context, String name, int count) throws Exception {
        StringBuilder id = new StringBuilder();
        // createStickerPackWithId must return null here, and it writes the new pack's identifier
        // into the builder, which locates the folder.
        assertNull(StickerHelper.createStickerPackWithId(context, name, "Ann", false, id));
        File dir = new File(StickerHelper.getStickerPackRootDir(context), id.toString());
        Bitmap bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            // Each sticker is a solid 512 x 512 colour whose green grows 0x40 per index (0x40,
            // 0x80, 0xC0 for three), so the files differ; at i = 3 the value 0x100 spills into
            // red.
            bitmap.eraseColor(0xFF000000 | (0x40 * (i + 1)) << 8);
            try (FileOutputStream out = new FileOutputStream(new File(dir, "sticker_" + i + ".webp"))) {
                bitmap.compress(Bitmap.CompressFormat.WEBP, 80, out);
            }
        }
        // Called after all sticker files are written and before the store is read, and the pack is
        // then found by identifier in that fresh list.
        StickerHelper.notifyStickerPacksChanged(context);
        return StickerHelper.findStickerPackById(StickerPackStore.getAllStickerPacks(context), id.toString());
    }

    @Test
    public void providerServesMetadataStickersAndFilesAsWhatsAppReadsThem() throws Exception {
        StickerPack pack = makePack(context, "Cats", 3);
        ContentResolver resolver = context.getContentResolver();
        String base = "content://" + LocalStickerContentProvider.AUTHORITY + "/";

        // The bare metadata path lists every pack, which here is the one just made, with the
        // default tray icon and the non-animated flag.
        try (Cursor c = resolver.query(Uri.parse(base + "metadata"), null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(pack.identifier, c.getString(c.getColumnIndexOrThrow("sticker_pack_identifier")));
            assertEquals("Cats", c.getString(c.getColumnIndexOrThrow("sticker_pack_name")));
            assertEquals("Ann", c.getString(c.getColumnIndexOrThrow("sticker_pack_publisher")));
            assertEquals("default_tray_icon.png", c.getString(c.getColumnIndexOrThrow("sticker_pack_icon")));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("animated_sticker_pack")));
            assertNotNull(c.getString(c.getColumnIndexOrThrow("image_data_version")));
        }
        // metadata/<id> narrows the result to that one pack.
        try (Cursor c = resolver.query(Uri.parse(base + "metadata/" + pack.identifier), null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        // stickers/<id> gives one row per sticker, and row 2 is sticker_2.webp.
        try (Cursor c = resolver.query(Uri.parse(base + "stickers/" + pack.identifier), null, null, null, null)) {
            assertEquals(3, c.getCount());
            c.moveToPosition(2);
            assertEquals("sticker_2.webp", c.getString(c.getColumnIndexOrThrow("sticker_file_name")));
        }

        File sticker = new File(new File(StickerHelper.getStickerPackRootDir(context), pack.identifier), "sticker_1.webp");
        try (AssetFileDescriptor fd = resolver.openAssetFileDescriptor(
                Uri.parse(base + "stickers_asset/" + pack.identifier + "/sticker_1.webp"), "r");
             InputStream in = fd.createInputStream()) {
            byte[] served = new byte[(int) sticker.length()];
            int read = 0;
            // Reads until the buffer holds the file's length or the stream ends, since a single
            // read may return fewer bytes; the result must match the file on disk.
            for (int n; read < served.length && (n = in.read(served, read, served.length - read)) > 0; ) read += n;
            assertArrayEquals(Files.readAllBytes(sticker.toPath()), served);
        }
        // the tray icon is served as well; a file outside the pack's list is not
        assertNotNull(resolver.openAssetFileDescriptor(Uri.parse(base + "stickers_asset/" + pack.identifier + "/default_tray_icon.png"), "r"));
        // The refusal is expected as FileNotFoundException; any other exception fails the test.
        boolean refused = false;
        try {
            resolver.openAssetFileDescriptor(Uri.parse(base + "stickers_asset/" + pack.identifier + "/stickerpack.json"), "r");
        } catch (java.io.FileNotFoundException e) {
            refused = true;
        }
        assertTrue(refused);
    }

    @Test
    public void validatorRefusesPackWithFewerThanThreeStickers() throws Exception {
        // A two-sticker pack gets an error message that mentions 3, and a three-sticker pack gets
        // null, meaning it passes.
        String error = StickerPackValidatorBeforeAddToWhatsapp.validate(context, makePack(context, "Two", 2));
        assertNotNull(error);
        assertTrue(error, error.contains("3"));
        assertNull(StickerPackValidatorBeforeAddToWhatsapp.validate(context, makePack(context, "Three", 3)));
    }
}
