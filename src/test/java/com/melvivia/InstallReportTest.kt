package com.melvivia

import android.app.Application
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
        AppRestart.restart()
        app = RuntimeEnvironment.getApplication()
    }

    /** Starts the app as a process does and returns the types posted until its "opened" event. */
    private fun start(expected: Int): List<String> {
        AppRestart.restart()
        AdgeistAttribution.initialize(app)
        AdgeistAttribution.sendCustomEvent("opened")
        return TestBackend.await(expected, timeoutMillis = 3_000).map { it.type }.sorted()
    }

    @Test
    fun installIsReportedOnceWithReferrerUtmData() {
        PlayStoreStub.register(app, "utm_source=ads&utm_data=spring")
        AdgeistAttribution.initialize(app)
        AdgeistAttribution.sendCustomEvent("opened")

        val events = TestBackend.await(2)
        val install = events.single { it.type == "INSTALL" }
        assertEquals("spring", install.body.getString("metaData"))

        assertEquals(listOf("opened"), start(expected = 2))
    }

    @Test
    fun failedReferrerFetchIsTriedAgainOnLaterStart() {
        assertEquals(listOf("opened"), start(expected = 2))

        PlayStoreStub.register(app, "utm_data=autumn")
        assertEquals(listOf("INSTALL", "opened"), start(expected = 2))
    }
}
