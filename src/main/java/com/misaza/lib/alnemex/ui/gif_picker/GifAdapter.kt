/*
 * Shows a list of GIFs in a RecyclerView. Each row is sized to its thumbnail's width-to-height
 * ratio and filled by Glide. setItems swaps in a new list and chooses how to notify: growth is
 * reported as an append at the end, and any other change as a full remove and reinsert. A tap on a
 * row passes the GIF at that position to the listener.
 */
package com.misaza.lib.alnemex.ui.gif_picker

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.misaza.lib.alnemex.ImageRequestOptions
import com.misaza.lib.alnemex.data.model.GIF
import com.misaza.lib.alnemex.databinding.ItemGifBinding
import timber.log.Timber

internal class GifAdapter(
    private val listener: OnGifClickListener
) : RecyclerView.Adapter<GifAdapter.GifViewHolder>() {

    private var gifs: List<GIF> = ArrayList()

    /**
     * A grown list is assumed to keep the old items at the front, as when pages are accumulated.
     * For example, 20 old and 40 new items notify an insert of 20 rows starting at position 20.
     */
    fun setItems(items: List<GIF>, backToTop: () -> Unit) {
        val previousSize = gifs.size
        val newSize = items.size
        gifs = items
        Timber.d("GIF_PICKER Holder Size. prev:$previousSize ${gifs.hashCode()} || new:$newSize ${items.hashCode()}")
        if(newSize > previousSize){
            Timber.d("GIF_PICKER Adapter notify insert")
            notifyItemRangeInserted(previousSize, newSize - previousSize)
        } else {
            // The list was replaced: scroll up and rebuild every row
            backToTop()
            // An equal or smaller size, such as a new query's first page, counts as a replacement.
            // For example, 40 old and 20 new items remove rows 0 to 39, then insert 20.
            notifyItemRangeRemoved(0,previousSize)
            notifyItemRangeInserted(0,newSize)
            Timber.d("GIF_PICKER Adapter notify changed")
        }
    }

    override fun getItemCount(): Int {
        return gifs.size
    }

    override fun onBindViewHolder(holder: GifViewHolder, position: Int) {
        holder.bind(gifs[position])
        // A fresh click listener is set on every bind, replacing the one left from the row's
        // previous item.
        holder.itemView.setOnClickListener { view ->
            dispatchClick(position, view)
        }
    }

    private fun dispatchClick(position: Int, view: View) {
        val selectedGif = gifs[position]
        listener.onGifClick(selectedGif)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GifViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemGifBinding.inflate(inflater, parent, false)
        return GifViewHolder(binding)
    }

    class GifViewHolder(
        private val binding: ItemGifBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(gif: GIF) {
            val constraints = ConstraintSet()
            constraints.clone(binding.container)
            // The dimensions are truncated to ints to form the ratio string, so thumbDims of 200.0
            // and 150.5 give "200:150". The set is cloned from the current layout, so the other
            // constraints are kept.
            constraints.setDimensionRatio(binding.image.id,
                "${gif.thumbDims[0].toInt()}:${gif.thumbDims[1].toInt()}")
            constraints.applyTo(binding.container)
            // Loading into the same image view replaces any earlier request for that view, so a
            // recycled row shows only its new GIF.
            Glide.with(binding.root.context)
                .load(gif.thumbUrl)
                .apply(ImageRequestOptions.thumbnail)
                .into(binding.image)
        }
    }

    /**
     * Receives the GIF of the tapped row.
     */
    interface OnGifClickListener {
        fun onGifClick(gif: GIF)
    }
}
