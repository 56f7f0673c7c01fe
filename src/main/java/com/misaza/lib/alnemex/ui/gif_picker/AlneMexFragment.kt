/*
 * Wires the picker dialog's views to AlneMexViewModel. The search field's editor action sends the
 * trimmed query, the scroll listener asks for the next page, and a coroutine collecting the view
 * model's state drives the progress bar, the message and the adapter's items. The view model
 * belongs to this fragment through ViewModelProvider, so query, page and state outlive a rebuilt
 * view. The collecting scope lives only from onViewCreated to onDestroyView. A clicked GIF goes to
 * the registered listener before the dialog closes.
 */
package com.misaza.lib.alnemex.ui.gif_picker

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.misaza.lib.alnemex.data.model.GIF
import com.misaza.wemoji.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * The GIF picker dialog: a search field and a grid of GIFs (trending while the query is empty); the next page
 * of a search loads when the grid is scrolled near its end. A click hands the GIF to the listener and closes it.
 */
internal class AlneMexFragment : DialogFragment(), GifAdapter.OnGifClickListener {

    /**
     * Set by the host through setOnGifSelectedListener; while it is null, a click only closes the
     * dialog.
     */
    private var listener: GifSelectListener? = null

    /**
     * Created in onViewCreated and cancelled in onDestroyView, so the state collection never
     * outlives the views it updates.
     */
    private var scope: CoroutineScope? = null

    fun setOnGifSelectedListener(listener: GifSelectListener) {
        this.listener = listener
    }

    fun show(manager: FragmentManager) {
        show(manager, "alnemex_gif_picker")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_gif_picker, container, false)

    override fun onStart() {
        super.onStart()
        // Set in onStart, once the dialog window exists, so the picker spans the screen width and
        // wraps its height.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val viewModel = ViewModelProvider(this)[AlneMexViewModel::class.java]
        val search = ViewCompat.requireViewById<EditText>(view, R.id.gif_search)
        val list = ViewCompat.requireViewById<RecyclerView>(view, R.id.gif_list)
        val progress = ViewCompat.requireViewById<ProgressBar>(view, R.id.gif_progress)
        val message = ViewCompat.requireViewById<TextView>(view, R.id.gif_message)
        val adapter = GifAdapter(this)
        // Two vertical columns, so findLastVisibleItemPositions below reports one position per
        // column.
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        list.layoutManager = layoutManager
        list.adapter = adapter

        // Runs on any editor action and consumes it by returning true. The view model is told even
        // when the query is unchanged.
        search.setOnEditorActionListener { field, _, _ ->
            val query = field.text.toString().trim()
            // A new query starts from an empty grid, so its first page is not taken as rows appended to the old one.
            if (query != viewModel.query) adapter.setItems(emptyList()) {}
            viewModel.updateQuery(query)
            true
        }
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Trending has a single page; a search asks for its next page near the end, unless a load runs.
                val last = layoutManager.findLastVisibleItemPositions(null).maxOrNull() ?: return
                // Example: with 20 items and a furthest visible position of 16, 16 >= 20 - 4
                // holds, so page + 1 is requested. Upward scrolls (dy <= 0) never load.
                if (dy > 0 && viewModel.query.isNotEmpty() && last >= adapter.itemCount - 4
                    && viewModel.state.value !is UiState.Loading) {
                    viewModel.setPage(viewModel.page + 1)
                }
            }
        })

        // MainScope runs the collection on the main thread, where the views may be touched.
        scope = MainScope().apply {
            launch {
                // Each state sets both indicators: progress shows only while loading, and the
                // message only for empty or error results. Success replaces the grid's items and
                // passes a block that scrolls to the first cell.
                viewModel.state.collect { state ->
                    progress.visibility = if (state is UiState.Loading) View.VISIBLE else View.GONE
                    message.visibility = if (state is UiState.Empty || state is UiState.ErrorGeneral) View.VISIBLE else View.GONE
                    when (state) {
                        is UiState.Success -> adapter.setItems(state.value) { list.scrollToPosition(0) }
                        is UiState.Empty -> message.setText(R.string.gif_picker_empty)
                        is UiState.ErrorGeneral -> message.setText(R.string.gif_picker_error)
                        else -> {}
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        // Stops the collection while the views it captured still exist; a new scope is made if the
        // view is created again.
        scope?.cancel()
        super.onDestroyView()
    }

    /**
     * The listener comes first and dismiss second, so the host has the GIF before the dialog goes
     * away.
     */
    override fun onGifClick(gif: GIF) {
        listener?.onGifSelected(gif)
        dismiss()
    }
}
