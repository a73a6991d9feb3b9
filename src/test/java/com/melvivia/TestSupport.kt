package com.melvivia

import android.os.Looper
import com.melvivia.stubs.AnalyticsBackendStub
import org.robolectric.Shadows.shadowOf

/** One backend stand-in for the whole run: HttpClient reads adgeist.baseUrl once. */
internal object TestBackend {
    val stub = AnalyticsBackendStub().also { System.setProperty("adgeist.baseUrl", it.baseUrl) }

    /** Waits for [count] posts, idling the main looper, where the referrer client's connection arrives. */
    fun await(count: Int, timeoutMillis: Long = 10_000) =
        stub.awaitEvents(count, timeoutMillis) { shadowOf(Looper.getMainLooper()).idle() }
}

/**
 * Robolectric keeps AdgeistAttribution across tests while the application is new each test: this
 * puts the object back as a fresh process has it, so the next initialize() builds a new core.
 */
internal object AppRestart {
    /**
     * core is a by-lazy property backed by the standard library's synchronized lazy. That lazy
     * clears its initializer after first use and keeps the result in _value, so both fields have
     * to be restored.
     */
    private val coreLazy = AdgeistAttribution::class.java.getDeclaredField("core\$delegate")
        .apply { isAccessible = true }.get(AdgeistAttribution)
    private val initializerField = coreLazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }
    private val valueField = coreLazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
    /**
     * These values are read when AppRestart is first used. They are the unset state only if core
     * has not been computed by then, which holds when restart() runs before any initialize().
     */
    private val uninitialized = valueField.get(coreLazy)
    private val initializer = initializerField.get(coreLazy)

    fun restart() {
        // With initialized set back to false, calls made before initialize() are dropped again, as
        // in a new process.
        AdgeistAttribution::class.java.getDeclaredField("initialized")
            .apply { isAccessible = true }.setBoolean(AdgeistAttribution, false)
        initializerField.set(coreLazy, initializer)
        valueField.set(coreLazy, uninitialized)
        TestBackend.stub.clear()
    }
}
