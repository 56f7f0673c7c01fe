/*
 * Shows a fixed list of emoji in a GridView and reports taps. The constructor finds the listener
 * by walking the context chain, turns each code point into an Emoji, and installs an adapter that
 * draws each one as centred text. The click listener then hands the tapped Emoji to that listener.
 */
package emojicon;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import emojicon.emoji.Emoji;

/**
 * Grid of emoji for the editor's emoji panel. A tap is reported to the hosting activity when it
 * implements {@link OnEmojiClickedListener}.
 */
public class EmojiGrid extends GridView {

    public interface OnEmojiClickedListener {
        void onEmojiClicked(Emoji emoji);
    }

    /**
     * Unicode code points, in display order. Character.toChars turns values above 0xFFFF into two
     * chars and lower values such as 0x270C into one.
     */
    private static final int[] EMOJI_CODE_POINTS = {
            0x1F600, 0x1F601, 0x1F602, 0x1F923, 0x1F603, 0x1F604, 0x1F605, 0x1F606, 0x1F609, 0x1F60A,
            0x1F60B, 0x1F60E, 0x1F60D, 0x1F618, 0x1F617, 0x1F642, 0x1F917, 0x1F914, 0x1F610, 0x1F611,
            0x1F644, 0x1F60F, 0x1F623, 0x1F625, 0x1F62E, 0x1F62A, 0x1F62B, 0x1F634, 0x1F60C, 0x1F61B,
            0x1F61C, 0x1F61D, 0x1F612, 0x1F613, 0x1F614, 0x1F615, 0x1F643, 0x1F632, 0x1F641, 0x1F616,
            0x1F61E, 0x1F61F, 0x1F624, 0x1F622, 0x1F62D, 0x1F626, 0x1F627, 0x1F628, 0x1F629, 0x1F62C,
            0x1F630, 0x1F631, 0x1F633, 0x1F635, 0x1F621, 0x1F620, 0x1F637, 0x1F607, 0x1F920, 0x1F921,
            0x1F925, 0x1F913, 0x1F608, 0x1F47F, 0x1F479, 0x1F47A, 0x1F480, 0x1F47B, 0x1F47D, 0x1F916,
            0x1F4A9, 0x1F63A, 0x1F638, 0x1F639, 0x1F63B, 0x1F63C, 0x1F63D, 0x1F640, 0x1F63F, 0x1F63E,
            0x1F44D, 0x1F44E, 0x1F44C, 0x1F44F, 0x1F64F, 0x1F4AA, 0x270C, 0x1F91E, 0x1F44B, 0x1F918,
            0x2764, 0x1F494, 0x1F495, 0x1F496, 0x1F525, 0x2B50, 0x1F31F, 0x1F4AF, 0x1F389, 0x1F381,
            0x1F436, 0x1F431, 0x1F42D, 0x1F430, 0x1F98A, 0x1F43B, 0x1F43C, 0x1F428, 0x1F42F, 0x1F981,
            0x1F34E, 0x1F355, 0x1F354, 0x1F369, 0x1F382, 0x2615, 0x1F37A, 0x26BD, 0x1F3C0, 0x1F308
    };

    /**
     * Stays null when no context in the chain implements the interface, and taps are then ignored.
     */
    private OnEmojiClickedListener listener;

    public EmojiGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The listener is the activity the grid was inflated into (through any theme wrappers).
        Context host = context;
        // An Activity is itself a ContextWrapper. The loop stops there only if it implements the
        // listener; otherwise it keeps unwrapping until it reaches a context that is not a
        // wrapper.
        while (!(host instanceof OnEmojiClickedListener) && host instanceof ContextWrapper) {
            host = ((ContextWrapper) host).getBaseContext();
        }
        if (host instanceof OnEmojiClickedListener) {
            listener = (OnEmojiClickedListener) host;
        }

        ArrayList<Emoji> emojis = new ArrayList<>();
        for (int codePoint : EMOJI_CODE_POINTS) {
            emojis.add(Emoji.fromCodePoint(codePoint));
        }
        // Resource id 0 is passed because getView builds its own cells and never inflates a
        // layout.
        setAdapter(new ArrayAdapter<Emoji>(context, 0, emojis) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView cell = (TextView) convertView;
                // A new cell is made only when there is none to reuse. Gravity and text size are
                // set once, and reused cells keep them.
                if (cell == null) {
                    cell = new TextView(getContext());
                    cell.setGravity(Gravity.CENTER);
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
                }
                // On reuse only the text changes.
                cell.setText(getItem(position).getEmoji());
                return cell;
            }
        });
        setOnItemClickListener((parent, view, position, id) -> {
            if (listener != null) {
                // The item is taken from the adapter by position, so it is the same Emoji that the
                // tapped cell shows.
                listener.onEmojiClicked((Emoji) parent.getItemAtPosition(position));
            }
        });
    }
}
