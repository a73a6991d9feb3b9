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

        assertEquals(listOf("opened"), start().map { it.type })
    }

    @Test
    fun failedReferrerFetchIsTriedAgainOnLaterStart() {
        assertEquals(listOf("opened"), start().map { it.type })

        PlayStoreStub.register(app, "utm_data=autumn")
        assertEquals(listOf("INSTALL", "opened"), start().map { it.type }.sorted())
    }
}
