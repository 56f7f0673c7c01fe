package com.misaza.lib.alnemex.ui.gif_picker

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.alnemex.di.RepositoryProvider
import app.alnemex.mapper.GifMapper
import app.alnemex.remote.ApiResult
import com.misaza.lib.alnemex.data.model.GIF
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

internal class AlneMexViewModel : ViewModel() {

    private val mutableState = MutableStateFlow<UiState<List<GIF>>>(UiState.Idle)

    val state: StateFlow<UiState<List<GIF>>> = mutableState

    /**
     * Accumulates every loaded page; Success emits a copy of it, so each page is a new state and list.
     */
    private val gifs = ArrayList<GIF>()

    fun getGifs() = gifs

    var page = 0
        private set

    var query = ""
        private set

    private var loadJob: Job? = null

    init {
        // The first load starts on creation; with an empty query it fetches trending.
        loadData()
    }

    /**
     * Page 0 only resets the counter; any higher page triggers a load.
     */
    fun setPage(value: Int) {
        this.page = value
        if (value > 0) {
            loadData()
        }
    }

    fun updateQuery(value: String) {
        if (this.query == value) {
            return
        }
        this.query = value

        // The page is reset and old results cleared before loading, so the new query starts fresh.
        // A load still in flight is for the old query: it is cancelled, so it neither blocks this
        // query's load nor adds its results.
        loadJob?.cancel()
        setPage(0)
        gifs.clear()
        loadData()
    }

    fun loadData() {
        Timber.d("GIF_PICKER loadData. Init state:${mutableState.value}")
        // While a load is in flight, further calls are dropped.
        if (loadJob?.isActive == true) {
            return
        } else {

            Timber.d("GIF_PICKER loadData. isCoroutineActive=${viewModelScope.coroutineContext.isActive}")

            loadJob = viewModelScope.launch {
                mutableState.value = UiState.Loading
                val result = if (query.isNotEmpty()) {
                    RepositoryProvider.getRepository().search(query, page)
                } else {
                    RepositoryProvider.getRepository().trending()
                }
                when (result) {
                    is ApiResult.Success -> {
                        Timber.d("GIF_PICKER LoadData. Success=$result")
                        val list = GifMapper().toGifList(
                            result.value.results
                        )
                        // An empty later page leaves the list and state untouched; only page 0
                        // reports Empty.
                        if (list.isNotEmpty()) {
                            gifs.addAll(list)
                            mutableState.value = UiState.Success(gifs.toList())
                        } else if (list.isEmpty() && page == 0) {
                            mutableState.value = UiState.Empty
                        }
                    }
                    is ApiResult.Failure -> {
                        Timber.d("GIF_PICKER LoadData. Failed: ${result.errorBody}")
                        // Failures on later pages keep the results already shown.
                        if (page == 0) {
                            mutableState.value = UiState.ErrorGeneral("")
                        }
                    }
                }
                // Nothing else replaced the loading state, so fall back to idle
                if (mutableState.value is UiState.Loading) mutableState.value = UiState.Idle
            }
        }
    }
}
