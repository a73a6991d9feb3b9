/*
 * Pairs a device identifier string with a label naming its kind.
 */
package com.melvivia.internal.device

data class FingerprintData(
    val deviceFingerPrint: String,
    val fingerPrintType: String
)
