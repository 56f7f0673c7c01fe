// Stand-in for com.rengwuxian.materialedittext.MaterialEditText (2.1.4 extends android.support.v7 classes,
// which are not served). The app only uses it as a plain edit text (getText, listeners, focus).
package com.rengwuxian.materialedittext;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MaterialEditText extends AppCompatEditText {
    public MaterialEditText(Context context) {
        super(context);
    }

    /**
     * Ignores the library's own met_ styling attributes, which the real class reads.
     */
    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
