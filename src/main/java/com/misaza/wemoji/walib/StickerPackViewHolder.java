/*
 * Looks up a pack row's views by id once, when the holder is made. StickerPackListAdapter can then
 * fill them on every bind without searching the layout again.
 */
package com.misaza.wemoji.walib;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.misaza.wemoji.R;

/** One row of My stickers: title, publisher, add button and a row of sticker previews. */
public class StickerPackViewHolder extends RecyclerView.ViewHolder {
    /**
     * These fields are package-private, so only code in this package, such as the adapter, reaches
     * them.
     */
    final TextView titleView;
    final TextView publisherView;
    final Button addButton;
    /** The row holding the preview images; its width sets how many previews fit. */
    public final LinearLayout previewRow;

    StickerPackViewHolder(@NonNull View itemView) {
        super(itemView);
        titleView = itemView.findViewById(R.id.tvStickerPackTitle);
        publisherView = itemView.findViewById(R.id.tvStickerPackPublisher);
        addButton = itemView.findViewById(R.id.buttonAddToWhatsapp);
        previewRow = itemView.findViewById(R.id.layoutStickerPreviews);
    }
}
