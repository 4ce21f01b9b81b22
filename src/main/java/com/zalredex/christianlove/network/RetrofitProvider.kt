/*
 * Provides the lazily built Api used for network calls, backed by one OkHttp client. Application
 * interceptors run in the order added: an unchanged request rebuild, then BASIC logging, then a
 * step that sets the Authorization header from the token in shared preferences. The token is read
 * fresh on every request, so a newly saved token applies without rebuilding the client.
 */
package com.zalredex.christianlove.network

import com.zalredex.christianlove.base.ChristianApplication
import com.zalredex.christianlove.utils.sharedPreferences

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Built on first access. All API calls then share this one client and its interceptors. The system
 * property christianlove.api.url, when set, points the app at another server.
 */
val christianloveApi: Api by lazy {
    // createAsync makes each Single enqueue its call on OkHttp's own threads instead of blocking
    // the subscribing thread.
    Retrofit.Builder()
        .baseUrl(System.getProperty("christianlove.api.url") ?: "https://api.datingservice.example")
        .client(provideOkHttpClient(provideLoggingInterceptor()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createAsync())
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(Api::class.java)
}

private fun provideLoggingInterceptor(): HttpLoggingInterceptor {
    val loggingInterceptor = HttpLoggingInterceptor()

    // BASIC logs only the request and response lines with status and timing, without headers or
    // bodies.
    loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC

    return loggingInterceptor
}
private fun provideOkHttpClient(interceptor: HttpLoggingInterceptor) : OkHttpClient{
    val httpClient = OkHttpClient.Builder()

    httpClient.addInterceptor(object : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val original = chain.request()
            val request = original.newBuilder()
                .build()
            return chain.proceed(request)
        }
    })

    httpClient.addInterceptor(interceptor)

    //jwt가 액세스토큰과 함께 요청 시 추가되는 부분
    httpClient.addInterceptor(object : Interceptor{
        override fun intercept(chain: Interceptor.Chain): Response {
            // Falls back to an empty token when the application context is unset or no token is
            // stored, so the header is still sent with nothing after Bearer.
            val token = ChristianApplication.context?.sharedPreferences()
                ?.getString("Authorization","")
                ?: ""
            // header replaces any Authorization value already on the request rather than adding a
            // second one.
            val newRequest = chain.request().newBuilder()
                .header("Authorization", "Bearer $token")
                .build()
            return chain.proceed(newRequest)
        }
    })


    // Each phase, connect, write and read, may take up to one minute before the call fails with a
    // timeout.
    httpClient.connectTimeout(1, TimeUnit.MINUTES)
    httpClient.writeTimeout(1, TimeUnit.MINUTES)
    httpClient.readTimeout(1, TimeUnit.MINUTES)
    return httpClient.build()
}
