/*
 * Carries a success flag and a message as one immutable value.
 */
package com.melvivia.internal.net

internal data class AnalyticsEventResponseDto(
    val success: Boolean,
    val message: String,
)
