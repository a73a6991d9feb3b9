package com.melvivia.internal.net

/**
 * Only flowId, type, origin and platform must be given; every other field defaults to null, so a
 * caller sets just the details it has by name, and copy() can add the rest later.
 */
data class AnalyticsEventRequestDto(
    val flowId: String,
    val type: String,
    val origin: String,
    val platform: String,
    val metaData: String? = null,
    val pageUrl: String? = null,
    val userAgent: String? = null,

    val additionalData: AdditionalData? = null,

    // Device / environment fields
    val deviceFingerPrint: String? = null,
    val fingerPrintType: String? = null,
    val deviceType: String? = null,
    val deviceBrand: String? = null,
    val screenWidth: Int? = null,
    val screenHeight: Int? = null,
    val screenPixelRatio: Int? = null,
    val screenDensity: Int? = null,
    val coreArchitecture: String? = null,
    val osName: String? = null,
    val osVersion: String? = null,
    val noOfProcessors: Int? = null,
    val browserName: String? = null,
    val browserVersion: String? = null,
    val networkType: String? = null,
    val isTouchScreenCapable: Boolean? = null,
    val isNFCCapable: Boolean? = null,
    val isNFCEnabled: Boolean? = null,
    val isGPUCapable: Boolean? = null,
    val isVRCapable: Boolean? = null,
    val isScreenReaderEnabled: Boolean? = null,
    val webglRenderer: String? = null,
    val properties: Map<String, Any?>? = null
)
