package app.alnemex.remote

import okhttp3.ResponseBody

/**
 * Success allows a null value; Failure uses Nothing so it can stand in for ApiResult of any type.
 */
sealed class ApiResult<out T> {

    /**
     * Service success result
     */
    data class Success<out T : Any?>(val value: T) : ApiResult<T>()

    /**
     * Service failure result
     * @param isNetworkError indicate network error
     * @param errorCode for HTTP errors, only if isNetworkError == false
     * @param errorBody for HTTP errors, only if isNetworkError == false
     */
    data class Failure(
        val isNetworkError: Boolean,
        val errorCode: Int?,
        val errorBody: ResponseBody?
    ) : ApiResult<Nothing>()
}
