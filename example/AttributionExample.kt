/*
 * Drives the SDK the way an app would: it records a visit, waits for the install report, then
 * sends one custom event and one session duration. Each call waits for its post before the next
 * call is made, so the backend's list comes out in that order, and the run prints the list at the
 * end. The link, referrer, event name and properties can each be replaced with a -D property of
 * the same name.
 */
package com.melvivia.example

import android.net.Uri
import android.os.Looper
import com.melvivia.AdgeistAttribution
import com.melvivia.stubs.AnalyticsBackendStub
import com.melvivia.stubs.PlayStoreStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the library as an app does, with Robolectric as the Android host, the backend and Play
 * Store stand-ins from stubs/, and its input from -D properties (see README). Asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class AttributionExample {
    @Test
    fun run() {
        val link = System.getProperty("link", "https://shop.example/open?utm_data=summer-sale")
        val referrer = System.getProperty("referrer", "utm_source=ads&utm_data=spring")
        val event = System.getProperty("event", "purchase")
        // Pairs without '=' are skipped, and limit 2 keeps any later '=' inside the value. Each
        // value is tried as a strict Boolean, then a Long, then a Double, and is kept as a String
        // otherwise. With the default input, "gold" stays a String, "9.99" becomes a Double and
        // "false" becomes a Boolean; "amount=10" would give a Long.
        val properties = System.getProperty("properties", "plan=gold,amount=9.99,trial=false")
            .split(',').filter { '=' in it }.associate { pair ->
                val (key, value) = pair.split('=', limit = 2)
                key to (value.toBooleanStrictOrNull() ?: value.toLongOrNull() ?: value.toDoubleOrNull() ?: value)
            }

        val backend = AnalyticsBackendStub()
        System.setProperty("adgeist.baseUrl", backend.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        PlayStoreStub.register(app, referrer)

        val idleMainLooper = { shadowOf(Looper.getMainLooper()).idle() }
        AdgeistAttribution.initialize(app)
        AdgeistAttribution.sendVisitImpression(Uri.parse(link))
        // The visit arrives first: the install report waits for the main looper, where the Play
        // Store's connection arrives.
        backend.awaitEvents(1)
        backend.awaitEvents(2, whileWaiting = idleMainLooper)
        AdgeistAttribution.sendCustomEvent(event, properties)
        backend.awaitEvents(3)
        AdgeistAttribution.sendSessionDuration()
        // There are four posts in all: the visit, the install, the custom event and the session
        // duration.
        val received = backend.awaitEvents(4)
        println("The backend received ${received.size} events:")
        received.forEach { println("\n$it") }
    }
}
