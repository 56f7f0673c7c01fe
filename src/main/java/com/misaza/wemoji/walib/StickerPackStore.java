/*
 * Builds StickerPack objects from disk. Each subfolder of the pack root whose data file
 * StickerHelper can read becomes one pack, and its stickers are the .webp files in that folder.
 */
package com.misaza.wemoji.walib;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.stickers.StickerHelper;

/** Reads the user's packs from the folders under StickerHelper.getStickerPackRootDir. */
public class StickerPackStore {

    /** A fresh mutable list, one entry per folder holding a pack data file. */
    public static ArrayList<StickerPack> getAllStickerPacks(Context context) {
        ArrayList<StickerPack> packs = new ArrayList<>();
        // Only directories are taken. listFiles gives null when the root cannot be listed, and the
        // result is then an empty list.
        File[] folders = StickerHelper.getStickerPackRootDir(context).listFiles(File::isDirectory);
        if (folders == null) {
            return packs;
        }
        // Sorting by path keeps the pack order stable between calls, because listFiles makes no
        // promise about order.
        Arrays.sort(folders);
        for (File folder : folders) {
            StickerPackData data = StickerHelper.readStickerPack(context, folder);
            // Folders without a readable data file are skipped.
            if (data == null) {
                continue;
            }
            String[] files = folder.list((dir, name) -> name.endsWith(".webp"));
            // Stickers follow file-name string order, so 10.webp comes before 2.webp.
            Arrays.sort(files);
            List<Sticker> stickers = new ArrayList<>();
            for (String file : files) {
                stickers.add(new Sticker(file));
            }
            packs.add(new StickerPack(data, stickers));
        }
        return packs;
    }
}
