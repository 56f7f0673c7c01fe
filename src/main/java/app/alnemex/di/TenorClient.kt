package app.alnemex.di

import app.alnemex.remote.ApiKeyInterceptor
import app.alnemex.remote.TenorApi
import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object TenorClient {

    /**
     * Initialized Retrofit instance with api key query parameter interceptor and gson converter,
     */
    private val retrofit by lazy {
        // Built once, on first use of tenorService.
        val client: OkHttpClient = OkHttpClient.Builder()
            .addInterceptor(ApiKeyInterceptor())
            .build()
        Retrofit.Builder()
            .client(client)
            // The system property tenor.base.url points it elsewhere (e.g. a local stand-in server).
            .baseUrl(System.getProperty("tenor.base.url", "https://g.tenor.com/v1/"))
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().create()))
            .build()
    }

    /**
     * Provides Tenor api service
     */
    val tenorService: TenorApi by lazy {
        retrofit.create(TenorApi::class.java)
    }
}
