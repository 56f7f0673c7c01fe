/*
 * Adds a fixed key query parameter to each request URL and passes the rebuilt request down the
 * OkHttp chain.
 */
package app.alnemex.remote

import okhttp3.Interceptor
import okhttp3.Response

class ApiKeyInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        val url = original.url.newBuilder()
            .addQueryParameter("key", "YOUR_TENOR_API_KEY")
            .build()
        val request = original.newBuilder().url(url).build()
        return chain.proceed(request)
    }
}
