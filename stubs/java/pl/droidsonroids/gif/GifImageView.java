// Stands in for pl.droidsonroids.gif.GifImageView (android-gif-drawable 1.2.28): the real class decodes
// through its own native library (libpl_droidsonroids_gif.so), which cannot load under Robolectric.
// Members the app calls: the inflation constructor and setImageResource (a GIF drawable resource).
package pl.droidsonroids.gif;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        // The library's freezesAnimation attribute is not read here.
        super(context, attrs);
    }

    /** Shows the GIF through the platform decoder; an animated drawable is started. */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        if (getDrawable() instanceof Animatable) {
            ((Animatable) getDrawable()).start();
        }
    }
}
