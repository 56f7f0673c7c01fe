/*
 * Callback contract for reporting the GIF a user has selected.
 */
package com.misaza.lib.alnemex.ui.gif_picker

import com.misaza.lib.alnemex.data.model.GIF

internal interface GifSelectListener {

    fun onGifSelected(gif: GIF)

}
