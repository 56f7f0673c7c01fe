/*
 * Implements GifRepository by calling the API service through safeApiCall, which turns failures
 * into ApiResult values; search converts page numbers into offsets.
 */
package app.alnemex.repository

import app.alnemex.mapper.GifMapper
import app.alnemex.remote.ApiResult
import app.alnemex.remote.TenorApi
import com.misaza.lib.alnemex.data.repository.remote.response.ResponseSearch

class TenorRepository(private val tenorService: TenorApi, private val gifDomainMapper: GifMapper) : BaseRepository(), GifRepository{
    override suspend fun trending(): ApiResult<ResponseSearch> {
        return safeApiCall { tenorService.trending() }
    }

    override suspend fun search(query: String, page: Int): ApiResult<ResponseSearch> {
        // page offset for 20 results per page
        val pos = (page * 20).toString()
        // Page 0 sends pos "0" and page 2 sends pos "40", so pages count from zero.
        return safeApiCall { tenorService.search(query, 20, pos) }
    }
}
