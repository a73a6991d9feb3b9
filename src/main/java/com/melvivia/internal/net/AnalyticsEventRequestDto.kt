/*
 * Carries one analytics event and turns it into an OkHttp request body holding a JSON object. A
 * caller builds AnalyticsEventRequestDto with the four required strings plus whichever optional
 * fields it has, then calls toRequestBody. That function copies a fixed set of fields into a
 * JSONObject, nests the properties map and the additional data with its device as child objects,
 * and serializes the whole to a string for the body.
 */
package com.melvivia.internal.net

import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Every field after platform defaults to null, and a field reaches the body only if toRequestBody
 * puts it.
 */
internal data class AnalyticsEventRequestDto(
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

/**
 * Copies each entry as is; a NaN or infinite number makes put throw JSONException, which
 * propagates out of toRequestBody.
 */
private fun Map<String,Any?>.toJsonObject(): JSONObject = JSONObject().apply {
    for ((k, v) in this@toJsonObject) put(k, v)
}

internal fun AnalyticsEventRequestDto.toRequestBody(): RequestBody {
    // JSONObject.put with a null value removes the key, so an unset field is left out rather than
    // sent as JSON null: with deviceType null the output has no "deviceType" key at all.
    val json = JSONObject().apply {
        put("type", type); put("origin", origin); put("flowId", flowId)
        put("platform", platform); put("metaData", metaData)
        put("deviceFingerPrint", deviceFingerPrint)
        put("fingerPrintType", fingerPrintType); put("deviceType", deviceType)
        put("deviceBrand", deviceBrand); put("screenWidth", screenWidth)
        put("screenHeight", screenHeight); put("screenDensity", screenDensity)
        put("coreArchitecture", coreArchitecture); put("osName", osName)
        put("osVersion", osVersion); put("noOfProcessors", noOfProcessors)
        put("isTouchScreenCapable", isTouchScreenCapable)

        // A null map leaves out the key, while an empty map is sent as {}.
        properties?.let { put("properties", it.toJsonObject()) }

        additionalData?.let { ad ->
            put("additionalData", JSONObject().apply {
                put("userId", ad.userId)
                put("lastDeepLinkReferrer", ad.lastDeepLinkReferrer)
                put("sessionDuration", ad.sessionDuration)
                put("isEngaged", ad.isEngaged)
                // The device object is written only when both additionalData and its device are
                // non-null.
                ad.device?.let { d ->
                    put("device", JSONObject().apply {
                        put("deviceManufacturer", d.deviceManufacturer)
                        put("deviceName", d.deviceName)
                        put("deviceVersion", d.deviceVersion)
                        put("screenWidth", d.screenWidth)
                        put("screenHeight", d.screenHeight)
                        put("screenDensity", d.screenDensity)
                        put("osName", d.osName)
                        put("osVersion", d.osVersion)
                        put("noOfCPUs", d.noOfCPUs)
                        put("ram", d.ram)
                        put("architecture", d.architecture)
                    })
                }
            })
        }
    }.toString()

    // String.toRequestBody encodes the text as UTF-8 and, with no media type passed, leaves
    // contentType() null.
    return json.toRequestBody()
}
