/*
 * Contract for fetching trending or searched GIF pages, each wrapped in an ApiResult instead of
 * throwing.
 */
package app.alnemex.repository

import app.alnemex.remote.ApiResult
import com.misaza.lib.alnemex.data.repository.remote.response.ResponseSearch

interface GifRepository {
    suspend fun trending(): ApiResult<ResponseSearch>
    suspend fun search(query: String, page: Int): ApiResult<ResponseSearch>
}
