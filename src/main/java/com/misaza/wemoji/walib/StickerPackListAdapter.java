/*
 * Binds the stored packs into list rows. Each row shows the pack's name, a line with the sticker
 * count, publisher and animated label, an add button, and up to columnCount preview images decoded
 * from the pack folder. Taps on a row and on its add button go to the two listeners passed to the
 * constructor, each with that row's pack. isWhitelisted decides whether the add button is enabled.
 */
package com.misaza.wemoji.walib;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.misaza.wemoji.R;

import java.io.File;
import java.util.List;

import app.stickers.StickerHelper;

/** The list of My stickers. */
public class StickerPackListAdapter extends RecyclerView.Adapter<StickerPackViewHolder> {

    public interface OnAddToWhatsAppListener {
        void onAddToWhatsApp(StickerPack stickerPack);
    }

    public interface OnStickerPackClickListener {
        void onStickerPackClick(StickerPack stickerPack);
    }

    private final Activity activity;
    private List<StickerPack> stickerPacks;
    private final OnAddToWhatsAppListener addToWhatsAppListener;
    private final OnStickerPackClickListener stickerPackClickListener;
    /**
     * The number of preview images per row, 5 until setColumnCount changes it.
     */
    private int columnCount = 5;

    public StickerPackListAdapter(Activity activity, List<StickerPack> stickerPacks,
                                  OnAddToWhatsAppListener addToWhatsAppListener,
                                  OnStickerPackClickListener stickerPackClickListener) {
        this.activity = activity;
        this.stickerPacks = stickerPacks;
        this.addToWhatsAppListener = addToWhatsAppListener;
        this.stickerPackClickListener = stickerPackClickListener;
    }

    /** How many sticker previews a row shows. */
    public void setColumnCount(int columnCount) {
        // Rebinds every row only when the count really changes, since each bind rebuilds all of a
        // row's preview images.
        if (this.columnCount != columnCount) {
            this.columnCount = columnCount;
            notifyDataSetChanged();
        }
    }

    public void setStickerPacks(List<StickerPack> stickerPacks) {
        this.stickerPacks = stickerPacks;
    }

    @NonNull
    @Override
    public StickerPackViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new StickerPackViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sticker_pack_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull StickerPackViewHolder holder, int position) {
        StickerPack pack = stickerPacks.get(position);
        holder.titleView.setText(pack.name);
        // For a 12-sticker animated pack, this shows the count string for 12, the publisher and
        // the animated label, joined by " · ". A static pack drops the last part.
        holder.publisherView.setText(activity.getString(R.string.sticker_count, pack.getStickers().size())
                + " · " + pack.publisher + (pack.animated ? " · " + activity.getString(R.string.label_animated_pack) : ""));
        holder.itemView.setOnClickListener(v -> stickerPackClickListener.onStickerPackClick(pack));
        // An added pack gets a disabled button with the added label, so its add listener cannot be
        // clicked again.
        holder.addButton.setEnabled(!pack.isWhitelisted);
        holder.addButton.setText(pack.isWhitelisted ? R.string.label_added_to_whatsapp : R.string.button_add_to_whatsapp);
        holder.addButton.setOnClickListener(v -> addToWhatsAppListener.onAddToWhatsApp(pack));

        // A recycled holder still carries the previous pack's images, so they are cleared before
        // the new ones are added.
        holder.previewRow.removeAllViews();
        int size = activity.getResources().getDimensionPixelSize(R.dimen.sticker_pack_list_item_preview_image_size);
        File packDir = new File(StickerHelper.getStickerPackRootDir(activity), pack.identifier);
        // Shows min(columnCount, sticker count) previews. For example, a 3-sticker pack with 5
        // columns shows 3. Empty placeholders count as stickers here too.
        for (int i = 0; i < Math.min(columnCount, pack.getStickers().size()); i++) {
            ImageView image = new ImageView(activity);
            image.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            // Decodes the file on the main thread at bind time. A file that cannot be decoded
            // gives null, which leaves that image empty.
            image.setImageBitmap(BitmapFactory.decodeFile(new File(packDir, pack.getStickers().get(i).imageFileName).getPath()));
            holder.previewRow.addView(image);
        }
    }

    @Override
    public int getItemCount() {
        return stickerPacks.size();
    }
}
