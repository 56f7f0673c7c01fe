/*
 * Fills a grid of saved cut-out images from FaceItems, reusing cells and loading files with Glide.
 * Position 0 is the exception: it always shows the add icon, whatever item sits there.
 */
package app.sticker.core.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.misaza.wemoji.R;

import java.io.File;
import java.util.ArrayList;

import app.sticker.core.model.FaceItem;

/**
 * Grid of saved cut objects; cell 0 is the "+Add" cell that opens the cropper.
 */
public class FaceGridAdapter extends ArrayAdapter<FaceItem> {
    private final int layoutResourceId;

    public FaceGridAdapter(Context context, @LayoutRes int layoutResourceId, ArrayList<FaceItem> items) {
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // A recycled cell keeps its ImageView, so both branches below must set both its image and
        // its description.
        View cell = convertView;
        if (cell == null) {
            cell = LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        }
        ImageView image = cell.findViewById(R.id.imageViewGridItem);
        if (position == 0) {
            // Clearing first cancels any Glide load the recycled cell still has pending, which
            // could otherwise finish later and replace the add icon.
            Glide.with(getContext()).clear(image);
            image.setImageResource(R.drawable.ic_add_cut_object);
            image.setContentDescription(getContext().getString(R.string.editor_add_cut_object));
        } else {
            FaceItem item = getItem(position);
            image.setContentDescription(item.getLabel());
            // Glide loads the file in the background; a missing or broken file shows sticker_error
            // instead.
            Glide.with(getContext()).load(new File(item.getFilePath())).error(R.drawable.sticker_error).into(image);
        }
        return cell;
    }
}
