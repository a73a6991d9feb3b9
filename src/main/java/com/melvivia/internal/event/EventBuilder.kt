/*
 * Builds one AnalyticsEventRequestDto by merging the caller's event type, properties and optional
 * timing with a UTM lookup from the store, the advertising ID's fingerprint, device info, and the
 * session tracker's flow ID and engagement flag. build suspends, so it must run inside a
 * coroutine.
 */
package com.melvivia.internal.event

import android.net.Uri
import com.melvivia.internal.data.AdgeistStore
import com.melvivia.internal.device.AdvertisingID
import com.melvivia.internal.device.DeviceInfoProvider
import com.melvivia.internal.net.AdditionalData
import com.melvivia.internal.net.AnalyticsEventRequestDto
import com.melvivia.internal.net.Device

/**
 * Assembles one analytics event from UTM data, advertising ID, device info and session state; the
 * platform, deviceType and isTouchScreenCapable values are fixed.
 */
internal class EventBuilder(
    private val store: AdgeistStore,
    private val advertisingID: AdvertisingID,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val sessionTracker: SessionTracker,
    private val origin: String
) {

    suspend fun build(
        type: String,
        properties: Map<String, Any>?,
        timing: SessionTiming?,
        uri: Uri?
    ): AnalyticsEventRequestDto {
        // A null uri, or one without the utm_data parameter, yields null, and that null is still
        // passed to resolveUtmMeta.
        val utmQueryValue = uri?.getQueryParameter(UTM_QUERY_PARAM)
        val utmMeta = store.resolveUtmMeta(utmQueryValue)

        val fp = advertisingID.getId()
        val info = deviceInfoProvider.deviceInfo
        // flowId is created lazily once per SessionTracker, so every event built with the same
        // tracker carries the same ID.
        val flowId = sessionTracker.flowId

        // The same Device object fills the top-level device fields and is also nested in
        // additionalData.
        return AnalyticsEventRequestDto(
            flowId = flowId,
            type = type,
            platform = "ANDROID",
            origin = origin,
            metaData = utmMeta,
            deviceFingerPrint = fp.deviceFingerPrint,
            fingerPrintType = fp.fingerPrintType,
            deviceType = "MOBILE",
            deviceBrand = info.deviceManufacturer,
            screenWidth = info.screenWidth,
            screenHeight = info.screenHeight,
            screenDensity = info.screenDensity,
            coreArchitecture = info.architecture,
            osName = info.osName,
            osVersion = info.osVersion,
            noOfProcessors = info.noOfCPUs,
            isTouchScreenCapable = true,
            additionalData = additionalData(timing,info),
            properties = properties

            )
    }

    /**
     * userId and lastDeepLinkReferrer keep their null defaults; a null timing leaves
     * sessionDuration null, but the engagement flag is still read.
     */
    private fun additionalData(timing: SessionTiming?, info: Device): AdditionalData {
        return AdditionalData(
            sessionDuration = timing?.sessionDuration,
            isEngaged = sessionTracker.isEngaged(),
            device = info
        )
    }

    private companion object {
        const val UTM_QUERY_PARAM = "utm_data"
    }
}
