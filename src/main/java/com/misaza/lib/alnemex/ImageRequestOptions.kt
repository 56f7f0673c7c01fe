/*
 * Shares one Glide option set for thumbnails, which caches both the source and the transformed
 * image on disk and center-crops them.
 */
package com.misaza.lib.alnemex

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions

object ImageRequestOptions {
    /** The picker's grid cells: thumbnails kept in the disk cache, cropped to the cell. */
    val thumbnail: RequestOptions = RequestOptions()
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .centerCrop()
}
