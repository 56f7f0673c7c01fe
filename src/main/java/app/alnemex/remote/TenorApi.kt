package app.alnemex.remote

import com.misaza.lib.alnemex.data.repository.remote.response.ResponseSearch
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Paths resolve against the Retrofit base URL; the key query parameter comes from
 * ApiKeyInterceptor.
 */
interface TenorApi {

    /**
     * Get trending gifs
     */
    @GET("trending")
    suspend fun trending(): ResponseSearch

    /**
     * Search gif according on pos and limit
     */
    @GET("search")
    suspend fun search(@Query("q") query: String, @Query("limit") limit: Int, @Query("pos") pos: String): ResponseSearch

}
