/*
 * Carries the elapsed milliseconds computed by SessionTracker.recordEvent.
 */
package com.melvivia.internal.event

internal data class SessionTiming(val sessionDuration: Long)
