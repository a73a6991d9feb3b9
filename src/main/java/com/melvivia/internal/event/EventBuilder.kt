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
 * sdkType, deviceType and nativeAppVersion values are fixed.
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
        // Null when there is no uri or it lacks the utm_data parameter; that null is still passed
        // to resolveUtmMeta.
        val utmQueryValue = uri?.getQueryParameter(UTM_QUERY_PARAM)
        val utmMeta = store.resolveUtmMeta(utmQueryValue)

        val fp = advertisingID.getId()
        val info = deviceInfoProvider.getDeviceInfo()
        // Created lazily once per tracker, so every event built with the same tracker shares one
        // flow ID.
        val flowId = sessionTracker.flowId

        return AnalyticsEventRequestDto(
            flowID = flowId,
            eventDataType = type,
            sdkType = "ANDROID",
            origin = origin,
            utmMeta = utmMeta,
            deviceFingerPrint = fp.deviceFingerPrint,
            deviceFingerPrintType = fp.fingerPrintType,
            deviceType = "MOBILE",
            manufacturer = info.deviceManufacturer,
            screenWidth = info.screenWidth,
            screenHeight = info.screenHeight,
            pixelRatio = info.screenDensity,
            architecture = info.architecture,
            deviceOS = info.osName,
            deviceOSVersion = info.osVersion,
            cpuCores = info.noOfCPUs,
            nativeAppVersion = true,
            metaData = additionalData(timing,info),
            eventProperties = properties

            )
    }

    /**
     * Engagement is read when the event is built, not when timing was recorded; null timing leaves
     * sessionDuration null.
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
