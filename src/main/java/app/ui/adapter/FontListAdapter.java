/*
 * Adapts a list of asset font paths to text rows, each of which both names and previews its font.
 */
package app.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import java.util.ArrayList;

/**
 * Rows of font paths relative to "fonts/" (e.g. "@Pack 1/Bangers.ttf"); each row shows the font's
 * name written in that font. The row layout's root is a TextView.
 */
public class FontListAdapter extends ArrayAdapter<String> {

    public FontListAdapter(Context context, @LayoutRes int resource, ArrayList<String> fontPaths) {
        super(context, resource, fontPaths);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or reuses the row and sets its default text, which the next
        // lines replace.
        TextView row = (TextView) super.getView(position, convertView, parent);
        String fontPath = getItem(position);
        // Drops the folder and the last extension: "@Pack 1/Bangers.ttf" gives "Bangers", and a
        // name without a dot is kept whole.
        String name = fontPath.substring(fontPath.lastIndexOf('/') + 1);
        row.setText(name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        // The typeface is created from the assets again each time a row is bound.
        row.setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontPath));
        return row;
    }
}
