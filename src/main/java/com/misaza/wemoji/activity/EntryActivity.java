/*
 * Passes straight through: it reads every stored pack, starts the pack list with them under the
 * sticker_pack_list extra, and finishes at once so Back skips this screen.
 */
package com.misaza.wemoji.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.misaza.wemoji.walib.StickerPackStore;

/** My stickers entry: loads the user's packs and opens the pack list with them. */
public class EntryActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, StickerPackListActivity.class)
                .putParcelableArrayListExtra("sticker_pack_list", StickerPackStore.getAllStickerPacks(this)));
        finish();
    }
}
