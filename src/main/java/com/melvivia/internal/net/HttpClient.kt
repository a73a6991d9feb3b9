/*
 * Provides one lazily built OkHttp client that callers share, with 15-second timeouts and a
 * default Accept header, plus a helper that resolves paths against the base URL.
 */
package com.melvivia.internal.net

import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/** Shared OkHttp client and URL helper for SDK requests. */
internal object HttpClient {
    /** The system property adgeist.baseUrl, when set, points the SDK at another backend. */
    private val BASE_URL = (System.getProperty("adgeist.baseUrl") ?: "https://prod.v2.bg-services.adgeist.ai").toHttpUrl()

    private val defaultHeaders = Interceptor { chain ->
        val req = chain.request().let {
            // An Accept header the caller already set is kept; otherwise the request asks for
            // JSON.
            if (it.header("Accept") == null) it.newBuilder().header("Accept", "application/json").build() else it
        }
        chain.proceed(req)
    }

    /**
     * Built on first access and then reused, so every request shares one pool that keeps up to 5
     * idle connections for 5 minutes.
     */
    val instance: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(5, 5, TimeUnit.MINUTES))
            .addInterceptor(defaultHeaders)
            .build()
    }

    /**
     * A path that cannot be resolved makes resolve return null, and the helper turns that null
     * into IllegalArgumentException.
     */
    fun url(path: String): HttpUrl =
        BASE_URL.resolve(path) ?: throw IllegalArgumentException("Invalid path: $path")
}
