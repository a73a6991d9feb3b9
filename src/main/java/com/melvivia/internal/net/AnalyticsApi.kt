package com.melvivia.internal.net

import android.util.Log
import com.melvivia.BuildConfig
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Client for POST /v2/ssp/analytics-event.
 *
 * @param origin sent as the Origin header.
 */
internal class AnalyticsApi(private val origin: String) {

    suspend fun postEvent(event: AnalyticsEventRequestDto) {
        // execute() blocks, so the call runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val request = Request.Builder()
                .url(HttpClient.url(ANALYTICS_EVENT_PATH))
                .header("Origin", origin)
                .header("SDK-Version", BuildConfig.SDK_VERSION)
                .post(event.toRequestBody())
                .build()

            // use closes the response so the connection is released; an IOException from execute,
            // or one for an error status, reaches the caller.
            HttpClient.instance.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected response: ${response.code}")
                Log.d("SUCCESS", response.toString())

            }
        }
    }

    private companion object {
        const val ANALYTICS_EVENT_PATH = "/v2/ssp/analytics-event"
    }
}
