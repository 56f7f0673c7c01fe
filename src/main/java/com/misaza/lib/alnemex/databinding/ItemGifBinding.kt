/*
 * Inflates item_gif once and holds its root and the two child views found by id, so a view holder
 * reaches them without further lookups.
 */
package com.misaza.lib.alnemex.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.misaza.wemoji.R

/** The view binding of layout item_gif, written out since no binding generator runs in this build. */
class ItemGifBinding private constructor(
    val root: View,
    val container: ConstraintLayout,
    val image: ImageView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ItemGifBinding {
            // The view is always inflated detached, with the parent supplying its layout params,
            // and is added only when attachToParent is set and a parent exists. A missing
            // container or image id throws at the !!.
            val root = inflater.inflate(R.layout.item_gif, parent, false)
            if (attachToParent) parent?.addView(root)
            return ItemGifBinding(root, root.findViewById<ConstraintLayout>(R.id.container)!!, root.findViewById<ImageView>(R.id.image)!!)
        }
    }
}
