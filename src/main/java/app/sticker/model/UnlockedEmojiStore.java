/*
 * Holds the unlocked emoji packs in one list that Gson reads and writes under a single key; packs
 * are added, listed and removed by name.
 */
package app.sticker.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UnlockedEmojiStore {

    @SerializedName("unlockedEmojiStickerPacks")
    private List<UnlockedEmojiPack> unlockedEmojiPacks;

    public UnlockedEmojiStore() {
        unlockedEmojiPacks = new ArrayList<>();
    }
    /**
     * Recreates the list if it has become null before adding.
     */
    public void addPack(UnlockedEmojiPack pack) {
        if (unlockedEmojiPacks == null) {
            unlockedEmojiPacks = new ArrayList<>();
        }
        unlockedEmojiPacks.add(pack);
    }
    /**
     * Returns the live list, so changes made through it change the store.
     */
    public List<UnlockedEmojiPack> getPacks() {
        return unlockedEmojiPacks;
    }
    /**
     * Removes every pack with that name, duplicates included; each stored pack needs a non-null
     * name.
     */
    public void removePack(String packName) {
        Iterator<UnlockedEmojiPack> iterator = unlockedEmojiPacks.iterator();
        while (iterator.hasNext()) {
            UnlockedEmojiPack pack = iterator.next();
            if (pack.getName().equals(packName)) {
                iterator.remove();
            }
        }
    }

}
