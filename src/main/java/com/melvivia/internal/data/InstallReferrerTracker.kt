/*
 * Wraps the install referrer client's callback-based connection in a suspending call that returns
 * the referrer as a Uri. fetchReferrerUri builds a client, starts a connection and then waits. The
 * listener's setup-result or disconnect callback closes the connection and resumes the coroutine
 * with a success or failure Result. An atomic flag lets only the first of those callbacks resume,
 * and cancelling the caller also closes the connection.
 */
package com.melvivia.internal.data

import android.content.Context
import android.net.Uri
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class InstallReferrerTracker(context: Context){

    private val appContext = context.applicationContext


    private companion object {
        /**
         * Prepended to the raw referrer so that it parses as a URL whose query is the referrer;
         * for example, utm_source=x becomes this prefix followed by utm_source=x.
         */
        private const val REFERRER_URL_PREFIX = "https://dummy.com/?"
    }

    /**
     * Fetches the install referrer data from the Play Store.
     * It uses a coroutine to manage the asynchronous callback from the client.
     *
     * @return A Result containing the Uri of the referrer, or null if none was found.
     */

    suspend fun fetchReferrerUri(): Result<Uri?> = suspendCancellableCoroutine { continuation ->
        val referrerClient = InstallReferrerClient.newBuilder(appContext).build()
        // A disconnect can still arrive after a setup response, and resuming a continuation twice
        // throws, so this flag lets only the first resume through.
        val hasResumed = AtomicBoolean(false)

        // Failures while closing are swallowed so that closing never stops the continuation from
        // being resumed.
        fun endConnectionSafely() {
            try {
                referrerClient.endConnection()
            } catch (t: Throwable) {
                // ignore
            }
        }

        fun resumeOnce(result: Result<Uri?>) {
            if (hasResumed.compareAndSet(false, true)) {
                continuation.resume(result)
            }
        }

        // Closes the connection if the caller is cancelled before any callback has resumed the
        // continuation.
        continuation.invokeOnCancellation {
            endConnectionSafely()
        }

        referrerClient.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> {
                        // A throwing referrer lookup becomes a failure Result, and a blank
                        // referrer gives success(null) rather than a Uri.
                        val result = runCatching {
                            val referrerUrl = referrerClient.installReferrer.installReferrer
                                .takeIf { it.isNotBlank() }
                                ?.let { REFERRER_URL_PREFIX + it }
                            referrerUrl?.let { Uri.parse(it) }
                        }.onFailure {
                            Log.e("Referrer", "Internal Error")
                        }
                        // Every branch closes the connection before resuming, so the client is
                        // released whatever the outcome.
                        endConnectionSafely()
                        resumeOnce(result)
                    }

                    InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
                        Log.i("Referrer", "service not available")
                        endConnectionSafely()
                        resumeOnce(Result.failure(IllegalStateException("Service not available")))
                    }

                    InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
                        Log.i("Referrer", "Feature not supported")
                        endConnectionSafely()
                        resumeOnce(Result.failure(IllegalStateException("Feature not supported")))
                    }

                    else -> {
                        // Any other response code becomes a failure that carries the numeric code
                        // in its message.
                        endConnectionSafely()
                        resumeOnce(Result.failure(IllegalStateException("Unexpected response: $responseCode")))
                    }
                }
            }

            // The connection is closed here too; if a response already resumed, this failure is
            // dropped.
            override fun onInstallReferrerServiceDisconnected() {
                Log.i("Referrer", "Playstore Referrer disconnected")
                endConnectionSafely()
                resumeOnce(Result.failure(IllegalStateException("Referrer service disconnected")))
            }
        })
    }
}
