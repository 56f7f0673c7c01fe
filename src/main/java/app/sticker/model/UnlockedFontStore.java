/*
 * Keeps the unlocked font packs in one list that Gson serializes under a single key, with add,
 * list and remove-by-name operations.
 */
package app.sticker.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UnlockedFontStore {
    @SerializedName("unlockedFontPacks")
    private List<UnlockedFontPack> unlockedFontPacks;

    public UnlockedFontStore() {
        unlockedFontPacks = new ArrayList<>();
    }
    public void addPack(UnlockedFontPack pack) {
        // Creates the list on demand if it is null, so adding always has a list to add to.
        if (unlockedFontPacks == null) {
            unlockedFontPacks = new ArrayList<>();
        }
        unlockedFontPacks.add(pack);
    }

    /**
     * Returns the live list, so edits made through it change the store.
     */
    public List<UnlockedFontPack> getPacks() {
        return unlockedFontPacks;
    }
    public void removePack(String packName) {
        // Logs each removal request at error level, whether or not a pack matches.
        Log.e("UnlockedFontPack", "removeFontPack: " + packName);
        Iterator<UnlockedFontPack> iterator = unlockedFontPacks.iterator();
        // The iterator's own remove allows deleting during the loop; every pack with the name
        // goes, duplicates included.
        while (iterator.hasNext()) {
            UnlockedFontPack pack = iterator.next();
            if (pack.getName().equals(packName)) {
                iterator.remove();
            }
        }
    }
}
