/*
 * Nested analytics payload; every field is optional and defaults to null.
 */
package com.melvivia.internal.net

internal data class AdditionalData(
    val userId: String? = null,
    val lastDeepLinkReferrer: String? = null,
    val sessionDuration: Long? = null,
    val isEngaged: Boolean? = null,
    val device: Device? = null,
)
