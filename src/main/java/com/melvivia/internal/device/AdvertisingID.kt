package com.melvivia.internal.device

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.melvivia.internal.data.AdgeistStore
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Supplies a device identifier that stays fixed once stored.
 */
internal class AdvertisingID(
    context: Context,
    private val store: AdgeistStore
    ){

    private val appContext = context.applicationContext

    /**
     * Retrieves the device advertising ID, either from the store or by fetching it.
     * This operation is performed on the I/O dispatcher to avoid blocking the main thread.
     *
     * @return FingerprintData containing the ID and its type, or a locally generated ID if it's not available.
     */
    suspend fun getId(): FingerprintData = withContext(Dispatchers.IO) {
        // A stored fingerprint always wins, so the first identifier obtained, even a random
        // fallback, is reused on later calls.
        store.readFingerprint()?.let { return@withContext it }
        val id = try {
            // Needs Play Services and, on API 33+, the AD_ID permission; otherwise a random UUID
            // is used.
            if (isPlayServicesAvailable() && hasAdIdPermission()) {
                val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext)
                // With limit-ad-tracking on, the advertising ID is never used.
                if (adInfo.isLimitAdTrackingEnabled) {
                    createFallbackFingerprintId()
                } else {
                    val id = adInfo.id?.takeIf { it.isNotBlank() }
                    if (id == null) {
                        createFallbackFingerprintId()
                    } else {
                        FingerprintData(id, "GAID")
                    }
                }
            } else {
                createFallbackFingerprintId()
            }
        } catch (_: Exception) {
            createFallbackFingerprintId()
        }
        // Every path saves, so a random fallback also becomes permanent.
        store.saveFingerprint(id)
        id
    }

    /**
     * Checks if Google Play Services are available on the device.
     */
    private fun isPlayServicesAvailable(): Boolean =
        GoogleApiAvailability.getInstance()
            .isGooglePlayServicesAvailable(appContext) == ConnectionResult.SUCCESS

    /**
     * Checks if the necessary permission to access the advertising ID is granted on Android 13+.
     */
    private fun hasAdIdPermission(): Boolean {
        // Below API 33 the permission is treated as granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.checkSelfPermission("com.google.android.gms.permission.AD_ID") ==
                    PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    /**
     * Generates a fallback unique identifier when the advertising ID is not available or permitted.
     */
    private fun createFallbackFingerprintId(): FingerprintData {
        return FingerprintData(UUID.randomUUID().toString(), "LOCAL_UUID")
    }
}
