/*
 * Binds pack asset paths to image cells, loading each one through Glide from the app's assets.
 * Clicks are routed, with the pack name and path, to whichever listener is current at the time of
 * the click.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.misaza.wemoji.R;

import java.util.ArrayList;

/**
 * Grid of the stickers of one built-in pack; items are paths relative to the assets "stickers"
 * folder ("pack/file.png"). Clicks go to the lock handler, none while it is null.
 */
public class StickerGridAdapter extends RecyclerView.Adapter<StickerGridAdapter.ViewHolder> {

    public interface StickerClickListener {
        void onStickerClicked(View view, String packName, String imagePath);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.ivStickerPackItem);
        }
    }

    private final Context context;
    private final int errorDrawable;
    private final String packName;
    private final ArrayList<String> stickerPaths;
    /**
     * Not final, because setLockHandler swaps it after construction.
     */
    private StickerClickListener listener;

    public StickerGridAdapter(Context context, @DrawableRes int errorDrawable, String packName,
                              ArrayList<String> stickerPaths, StickerClickListener listener) {
        this.context = context;
        this.errorDrawable = errorDrawable;
        this.packName = packName;
        this.stickerPaths = stickerPaths;
        this.listener = listener;
    }

    public void setLockHandler(StickerClickListener listener) {
        // Rows already bound see the new listener too, because the click lambda reads the field
        // when clicked, not when bound; setting null makes clicks do nothing.
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.grid_item_sticker_pack, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        String imagePath = stickerPaths.get(position);
        Glide.with(context)
                .load("file:///android_asset/stickers/" + imagePath)
                .error(errorDrawable)
                .into(holder.image);
        // A new click listener on every bind replaces the one left from the row's previous
        // position.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onStickerClicked(v, packName, imagePath);
            }
        });
    }

    @Override
    public int getItemCount() {
        return stickerPaths.size();
    }
}
