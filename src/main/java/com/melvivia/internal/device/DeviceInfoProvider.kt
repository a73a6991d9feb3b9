/*
 * Collects a snapshot of device hardware and OS details into a Device record. The lazy deviceInfo
 * property runs the collection on first access and caches the result for the provider's lifetime.
 * Later changes to screen size or memory are therefore not reflected.
 */
package com.melvivia.internal.device

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import com.melvivia.internal.net.Device

internal class DeviceInfoProvider(context: Context) {

    private val appContext = context.applicationContext

    val deviceInfo: Device by lazy {
        collectDeviceInfo()
    }

    @SuppressLint("HardwareIds")
    private fun collectDeviceInfo(): Device {
        val metrics = appContext.resources.displayMetrics
        val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()

        activityManager.getMemoryInfo(memoryInfo)

        // ram is whole gigabytes truncated by Long division, so a device reporting 5.8 GiB of
        // total memory gives 5.
        return Device(
            deviceManufacturer = Build.MANUFACTURER,
            deviceName = Build.MODEL,
            deviceVersion = Build.DEVICE,
            screenHeight = metrics.heightPixels,
            screenWidth = metrics.widthPixels,
            screenDensity = metrics.densityDpi,
            osName = "ANDROID",
            osVersion = Build.VERSION.RELEASE,
            noOfCPUs = Runtime.getRuntime().availableProcessors(),
            ram = (memoryInfo.totalMem / (1024 * 1024 * 1024)).toInt(),
            architecture = coreArchitecture()
        )
    }

    /**
     * Only the first, preferred ABI is looked up; any ABI not in the map, or none at all, gives
     * null.
     */
    private fun coreArchitecture(): String? {
        val abi = Build.SUPPORTED_ABIS.firstOrNull()
        val archMap = mapOf(
            "armeabi-v7a" to "ARM",
            "arm64-v8a" to "ARM64",
            "x86" to "x86",
            "x86_64" to "x86-64"
        )
        return archMap[abi]
    }
}
