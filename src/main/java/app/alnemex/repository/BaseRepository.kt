package app.alnemex.repository

import app.alnemex.remote.ApiResult
import kotlinx.coroutines.CancellationException
import retrofit2.HttpException

abstract class BaseRepository {

    /**
     * Safely call service method and return a result
     */
    suspend fun <T: Any?> safeApiCall(call: suspend () -> T): ApiResult<T> {
        return try {
            ApiResult.Success(call.invoke())
        } catch (e: Throwable) {
            // A cancelled call stays cancelled, so the caller's coroutine stops here.
            if (e is CancellationException) throw e
            // Only HttpException carries a status code and error body; every other throwable is
            // reported as a network failure.
            if (e is HttpException) {
                ApiResult.Failure(false, e.code(), e.response()?.errorBody())
            } else {
                ApiResult.Failure(true, null, null)
            }
        }
    }

}
