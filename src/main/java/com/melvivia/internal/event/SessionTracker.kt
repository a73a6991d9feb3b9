/*
 * Keeps per-instance session state: a random flow ID, the start time, the last event time and an
 * engagement flag. Synchronized methods guard the mutable fields. recordEvent measures gaps with
 * elapsedRealtime, so wall-clock changes don't affect the result.
 */
package com.melvivia.internal.event

import android.os.SystemClock
import java.util.UUID

internal class SessionTracker {
    val flowId: String by lazy { UUID.randomUUID().toString() }

    private val sessionStartTime = SystemClock.elapsedRealtime()
    private var lastEventSentTime: Long? = null
    private var engaged: Boolean = false

    @Synchronized
    fun isEngaged(): Boolean = engaged

    @Synchronized
    fun markEngaged() {
        engaged = true
    }

    // Time since the previous event, or since session start for the first one.
    @Synchronized
    fun recordEvent(): SessionTiming {
        val now = SystemClock.elapsedRealtime()
        val duration = now - (lastEventSentTime ?: sessionStartTime)
        lastEventSentTime = now
        return SessionTiming(duration)
    }
}
