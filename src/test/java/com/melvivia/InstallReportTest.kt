package com.melvivia

import android.app.Application
import com.melvivia.stubs.AnalyticsBackendStub
import com.melvivia.stubs.PlayStoreStub
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class InstallReportTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
    }

    /** Starts the app as a process does and returns what was posted, waiting for two posts at most. */
    private fun start(): List<AnalyticsBackendStub.Received> {
        AppRestart.restart()
        AdgeistAttribution.initialize(app)
        AdgeistAttribution.sendCustomEvent("opened")
        return TestBackend.await(2, timeoutMillis = 3_000)
    }

    @Test
    fun installIsReportedOnceWithReferrerUtmData() {
        PlayStoreStub.register(app, "utm_source=ads&utm_data=spring")
        val install = start().single { it.type == "INSTALL" }
        assertEquals("spring", install.body.getString("metaData"))
        // The install is marked as reported once its post has been answered.
        val prefs = app.getSharedPreferences("adgeist_advertiser_prefs", 0)
        // This polls for up to 150 × 20 ms = 3 s, so the second start does not race the first
        // install's answer.
        repeat(150) { if (!prefs.getBoolean("adgeist_advertiser_install_done_key", false)) Thread.sleep(20) }

        assertEquals(listOf("opened"), start().map { it.type })
    }

    @Test
    fun failedReferrerFetchIsTriedAgainOnLaterStart() {
        // With no Play Store registered, the referrer fetch fails and no INSTALL is sent.
        assertEquals(listOf("opened"), start().map { it.type })

        PlayStoreStub.register(app, "utm_data=autumn")
        // The list is sorted because the two posts can arrive in either order; "INSTALL" sorts
        // first since uppercase letters come before lowercase.
        assertEquals(listOf("INSTALL", "opened"), start().map { it.type }.sorted())
    }

    @Test
    fun installPostFailedOfflineIsSentAgainOnLaterStart() {
        PlayStoreStub.register(app, "utm_data=winter")
        // While the stub is offline, the install post gets no answer, so the install is not marked
        // done and the next start sends it again.
        TestBackend.stub.offline = true
        start()
        TestBackend.stub.offline = false
        assertEquals(listOf("INSTALL", "opened"), start().map { it.type }.sorted())
    }
}
