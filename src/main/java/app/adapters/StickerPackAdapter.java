/*
 * Shows the app's own sticker packs as clickable rows. Each row reads its pack's tray image from
 * that pack's folder under the sticker pack root dir, and a tap passes the pack to the listener.
 */
package app.adapters;

import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.misaza.wemoji.R;
import com.misaza.wemoji.walib.StickerPack;

import java.io.File;
import java.util.ArrayList;

import app.stickers.StickerHelper;

/** The rows of the pack chooser: tray icon, name and sticker count. */
public class StickerPackAdapter extends RecyclerView.Adapter<StickerPackAdapter.ViewHolder> {

    /**
     * Receives the pack whose row was tapped.
     */
    public interface OnPackClickListener {
        void onPackClick(StickerPack stickerPack);
    }

    private final ArrayList<StickerPack> stickerPacks;
    private final OnPackClickListener listener;

    public StickerPackAdapter(ArrayList<StickerPack> stickerPacks, OnPackClickListener listener) {
        // The list is held by reference, so changes to it reach the rows only after the adapter is
        // notified.
        this.stickerPacks = stickerPacks;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_sticker_pack_chooser, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        StickerPack pack = stickerPacks.get(position);
        holder.name.setText(pack.name);
        // The sticker count is passed as the format argument of the sticker_count string.
        holder.info.setText(holder.itemView.getContext().getString(R.string.sticker_count, pack.getStickers().size()));
        // The tray image path is root / identifier / trayImageFile, so a pack's identifier is also
        // the name of its folder.
        File tray = new File(new File(StickerHelper.getStickerPackRootDir(holder.itemView.getContext()), pack.identifier), pack.trayImageFile);
        // The file is decoded on the calling thread on every bind; decodeFile gives null for a
        // missing or unreadable file, which leaves the icon empty.
        holder.trayIcon.setImageBitmap(BitmapFactory.decodeFile(tray.getPath()));
        // The lambda captures this position's pack, and the listener must not be null or the tap
        // fails.
        holder.itemView.setOnClickListener(v -> listener.onPackClick(pack));
    }

    @Override
    public int getItemCount() {
        return stickerPacks.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView trayIcon;
        final TextView name;
        final TextView info;

        ViewHolder(View itemView) {
            super(itemView);
            trayIcon = itemView.findViewById(R.id.ivTrayIcon);
            name = itemView.findViewById(R.id.tvPackName);
            info = itemView.findViewById(R.id.tvPackInfo);
        }
    }
}
