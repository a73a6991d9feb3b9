package com.melvivia

import android.app.Application
import android.net.Uri
import android.os.Build
import com.melvivia.internal.data.AdgeistStore
import com.melvivia.internal.device.FingerprintData
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class AdgeistAttributionTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        AppRestart.restart()
        app = RuntimeEnvironment.getApplication()
    }

    @Test
    fun callsBeforeInitializeAreDropped() {
        // None of these three calls may post or leave UTM data behind. Awaiting two posts for a
        // second still gives only "opened", and that event has no metaData.
        AdgeistAttribution.sendVisitImpression(Uri.parse("https://app.example/open?utm_data=early"))
        AdgeistAttribution.sendCustomEvent("early")
        AdgeistAttribution.sendSessionDuration()

        AdgeistAttribution.initialize(app)
        AdgeistAttribution.sendCustomEvent("opened")

        val events = TestBackend.await(2, timeoutMillis = 1_000)
        assertEquals(listOf("opened"), events.map { it.type })
        assertFalse(events[0].body.has("metaData"))
    }

    @Test
    fun visitCarriesUtmDataToLaterEvents() {
        AdgeistAttribution.initialize(app)
        AdgeistAttribution.sendVisitImpression(Uri.parse("https://app.example/open?utm_data=spring"))
        val visit = TestBackend.await(1).single()
        assertEquals("VISIT", visit.type)
        assertEquals("spring", visit.body.getString("metaData"))
        // A visit carries no sessionDuration key, unlike the session-duration event checked below.
        assertFalse(visit.body.getJSONObject("additionalData").has("sessionDuration"))

        AdgeistAttribution.sendSessionDuration()
        // A later event still carries "spring" as metaData, so UTM data from a visit is kept for
        // the events that follow it.
        assertEquals("spring", TestBackend.await(2)[1].body.getString("metaData"))
    }

    @Test
    fun customEventKeepsPlainPropertiesAndMarksEngagement() {
        AdgeistAttribution.initialize(app)
        // A blank name sends nothing. The "items" list is left out of properties, while strings,
        // numbers and booleans are kept as they are.
        AdgeistAttribution.sendCustomEvent("  ")
        AdgeistAttribution.sendCustomEvent(
            "purchase",
            mapOf("plan" to "gold", "amount" to 9.5, "trial" to false, "items" to listOf(1, 2))
        )

        // Awaiting two posts shows that the blank-named event produced no post.
        val events = TestBackend.await(2, timeoutMillis = 1_000)
        assertEquals(listOf("purchase"), events.map { it.type })
        val properties = events[0].body.getJSONObject("properties")
        assertEquals(setOf("plan", "amount", "trial"), properties.keys().asSequence().toSet())
        assertEquals(9.5, properties.getDouble("amount"), 0.0)
        assertTrue(events[0].body.getJSONObject("additionalData").getBoolean("isEngaged"))
    }

    @Test
    fun sessionDurationIsTimeSincePreviousEvent() {
        AdgeistAttribution.initialize(app)
        AdgeistAttribution.sendVisitImpression()
        TestBackend.await(1)
        // The shadow clock is the clock the SDK reads, so the durations are exact. Each one is
        // measured from the previous event: 1,500 ms from the visit to "opened", then 4,000 ms
        // from "opened" to the session duration, not the 5,500 ms since the visit.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1_500))
        AdgeistAttribution.sendCustomEvent("opened")
        TestBackend.await(2)
        ShadowSystemClock.advanceBy(Duration.ofMillis(4_000))
        AdgeistAttribution.sendSessionDuration()

        // drop(1) removes the visit, which has no sessionDuration, so the list holds the two
        // events that do.
        val events = TestBackend.await(3).drop(1)
        val durations = events.map { it.body.getJSONObject("additionalData").getLong("sessionDuration") }
        assertEquals("SESSION_DURATION", events[1].type)
        assertEquals(listOf(1_500L, 4_000L), durations)
    }

    @Test
    fun everyEventCarriesOriginFingerprintAndDevice() {
        AdgeistAttribution.initialize(app)
        AdgeistAttribution.sendCustomEvent("first")
        TestBackend.await(1)
        // This is sent only after the first post has arrived, so the order in the list is fixed.
        AdgeistAttribution.sendSessionDuration()

        val (first, second) = TestBackend.await(2)
        for (event in listOf(first, second)) {
            assertEquals(app.packageName, event.origin)
            assertEquals("LOCAL_UUID", event.body.getString("fingerPrintType"))
            assertEquals(Build.MANUFACTURER, event.body.getString("deviceBrand"))
            assertEquals("ANDROID", event.body.getString("osName"))
            assertEquals(Runtime.getRuntime().availableProcessors(), event.body.getInt("noOfProcessors"))
            val device = event.body.getJSONObject("additionalData").getJSONObject("device")
            assertEquals(Build.MODEL, device.getString("deviceName"))
            assertEquals(app.resources.displayMetrics.widthPixels, device.getInt("screenWidth"))
        }
        // Every event from one core shares the same fingerprint.
        assertEquals(first.body.getString("deviceFingerPrint"), second.body.getString("deviceFingerPrint"))
    }

    @Test
    fun storedFingerprintIsReused() {
        // A fingerprint saved before initialize is used with its stored type, in place of a new
        // LOCAL_UUID one.
        runBlocking { AdgeistStore(app).saveFingerprint(FingerprintData("stored-id", "GAID")) }
        AdgeistAttribution.initialize(app)
        AdgeistAttribution.sendCustomEvent("opened")

        val body = TestBackend.await(1).single().body
        assertEquals("stored-id", body.getString("deviceFingerPrint"))
        assertEquals("GAID", body.getString("fingerPrintType"))
    }

    @Test
    fun storedUtmDataExpiresAfterSevenDays() = runBlocking {
        val before = System.currentTimeMillis()
        // Passing a value stores it and sets its expiry to one week after now.
        AdgeistStore(app).resolveUtmMeta("spring")
        val prefs = app.getSharedPreferences("adgeist_advertiser_prefs", 0)
        val expiry = prefs.getLong("adgeist_advertiser_utm_meta_expiry_key", 0L)
        val week = Duration.ofDays(7).toMillis()
        // A week is 604,800,000 ms, so the expiry must lie between the start time plus a week and
        // the current time plus a week.
        assertTrue(expiry in before + week..System.currentTimeMillis() + week)
        // Passing null returns the stored value while it has not expired.
        assertEquals("spring", AdgeistStore(app).resolveUtmMeta(null))

        // commit() writes synchronously, so the next read sees an expiry 1 ms in the past and
        // returns null. The preference names are copied from AdgeistStore, so renaming them there
        // breaks this test.
        prefs.edit().putLong("adgeist_advertiser_utm_meta_expiry_key", System.currentTimeMillis() - 1).commit()
        assertNull(AdgeistStore(app).resolveUtmMeta(null))
    }
}
