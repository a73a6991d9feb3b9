/*
 * Sends attribution events by building each payload with EventBuilder and posting it through
 * AnalyticsApi on a background IO scope. Every public send goes through sendEvent, which returns a
 * Deferred that resolves to true only when building and posting finished without an exception.
 * Construction also starts an install report that waits for the install referrer and then the post
 * before setting the stored flag.
 */
package com.melvivia.internal

import android.content.Context
import android.net.Uri
import android.util.Log

import com.melvivia.internal.data.AdgeistStore
import com.melvivia.internal.data.InstallReferrerTracker
import com.melvivia.internal.device.AdvertisingID
import com.melvivia.internal.device.DeviceInfoProvider
import com.melvivia.internal.event.EventBuilder
import com.melvivia.internal.event.SessionTracker
import com.melvivia.internal.net.AnalyticsApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal class AdgeistCore(context: Context) {

    private val appContext = context.applicationContext
    /**
     * SupervisorJob keeps one failed send from cancelling the other coroutines in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val origin = appContext.packageName

    private val store = AdgeistStore(appContext)
    internal val sessionTracker = SessionTracker()
    internal val api = AnalyticsApi(origin)
    private val installReferrerTracker = InstallReferrerTracker(appContext)
    internal val eventBuilder = EventBuilder(
        store,
        AdvertisingID(appContext, store),
        DeviceInfoProvider(appContext),
        sessionTracker,
        origin
    )

    /**
     * Runs after the fields above are initialized, so the install coroutine sees a ready store,
     * referrer tracker and event builder.
     */
    init {
        reportInstallIfNeeded()
    }

    fun sendVisitImpression(uri: Uri? = null) {
        sendEvent(EVENT_VISIT, webUri = uri)
    }

    fun sendSessionEndEvent() {
        sendEvent(EVENT_SESSION_DURATION)
    }

    fun sendCustomEvent(eventName: String, properties: Map<String, Any>? = null) {
        // Custom events mark the session as engaged before their timing is recorded.
        sendEvent(eventName, properties, markEngaged = true)
    }

    private fun reportInstallIfNeeded() {
        scope.launch {
            if (store.isInstallReported()) return@launch

            // The install is only reported once the referrer has been fetched successfully
            val referrerUri = installReferrerTracker.fetchReferrerUri().getOrElse {
                return@launch
            }

            // The flag is set only once the post has gone through, so a failed post is tried
            // again on a later construction of AdgeistCore.
            if (sendEvent(EVENT_INSTALL, webUri = referrerUri).await()) store.markInstallReported()
        }
    }

    private fun sendEvent(
        eventName: String,
        properties: Map<String, Any>? = null,
        markEngaged: Boolean = false,
        webUri: Uri? = null
    ): Deferred<Boolean> =
        scope.async {
            try {
                if (markEngaged) {
                    sessionTracker.markEngaged()
                }
                // A visit is sent with null timing and does not call recordEvent; every other
                // event records one and sends its timing.
                val timing = if (eventName == EVENT_VISIT) null else sessionTracker.recordEvent()
                api.postEvent(eventBuilder.build(eventName, properties, timing, webUri))
                true
            } catch (error: Exception) {
                // Errors are logged and turned into false instead of propagating, so callers that
                // ignore the Deferred never see them.
                Log.e("ERROR", "failed to send message", error)
                false
            }
        }

    private companion object {
        private const val EVENT_INSTALL = "INSTALL"
        private const val EVENT_VISIT = "VISIT"
        private const val EVENT_SESSION_DURATION = "SESSION_DURATION"
    }
}
