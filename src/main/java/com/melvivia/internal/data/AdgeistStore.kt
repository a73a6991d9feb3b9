/*
 * Keeps advertiser state in one private SharedPreferences file: a UTM metadata string with a
 * seven-day expiry, an install-reported flag, and a device fingerprint. Reads and writes run on
 * Dispatchers.IO. The UTM value is also cached in a volatile field, which saves and successful
 * reads fill. The expiry check always reads the stored timestamp, so an expired cached copy falls
 * through to readUtmMeta, which then clears both stored keys.
 */
package com.melvivia.internal.data

import android.content.Context
import android.content.SharedPreferences
import com.melvivia.internal.device.FingerprintData
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AdgeistStore(context: Context) {

    private val appContext = context.applicationContext

    /**
     * The preferences file is opened on first access rather than when the object is built.
     */
    private val prefs: SharedPreferences by lazy {
        appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    @Volatile
    private var cachedUtmMeta: String? = null

    // A non-null incoming value is persisted and returned; otherwise the in-memory copy, while
    // unexpired, is preferred over the stored one.
    suspend fun resolveUtmMeta(incoming: String?): String? =
        when {
            incoming != null -> incoming.also { saveUtmMeta(it) }
            // The deadline comes from storage, not from the cache, so the cached copy expires at
            // the same moment as the stored one.
            cachedUtmMeta != null && !isUtmMetaExpired() -> cachedUtmMeta
            else -> readUtmMeta()
        }

    private suspend fun saveUtmMeta(data: String): Unit =
        withContext(Dispatchers.IO) {
            prefs.edit()
                .putString(KEY_UTM_META, data)
                .putLong(KEY_UTM_META_EXPIRY, System.currentTimeMillis() + UTM_META_TTL_MILLIS)
                .apply()
            cachedUtmMeta = data
        }

    private suspend fun readUtmMeta(): String? =
        withContext(Dispatchers.IO) {
            if (isUtmMetaExpired()) {
                prefs.edit().remove(KEY_UTM_META).remove(KEY_UTM_META_EXPIRY).apply()
                null
            } else {
                prefs.getString(KEY_UTM_META, null)?.also { cachedUtmMeta = it }
            }
        }

    /**
     * With no stored deadline, the default of 0 makes any current time count as expired.
     */
    private fun isUtmMetaExpired(): Boolean =
        System.currentTimeMillis() > prefs.getLong(KEY_UTM_META_EXPIRY, 0L)

    suspend fun isInstallReported(): Boolean =
        withContext(Dispatchers.IO) { prefs.getBoolean(KEY_INSTALL_DONE, false) }

    suspend fun markInstallReported(): Unit =
        withContext(Dispatchers.IO) {
            prefs.edit().putBoolean(KEY_INSTALL_DONE, true).apply()
        }

    suspend fun readFingerprint(): FingerprintData? =
        withContext(Dispatchers.IO) {
            // This returns null when no ID has been saved, and a missing type falls back to
            // LOCAL_UUID.
            prefs.getString(KEY_DEVICE_ID, null)?.let { id ->
                FingerprintData(
                    deviceFingerPrint = id,
                    fingerPrintType = prefs.getString(KEY_DEVICE_TYPE, DEFAULT_FINGERPRINT_TYPE)
                        ?: DEFAULT_FINGERPRINT_TYPE,
                )
            }
        }

    suspend fun saveFingerprint(data: FingerprintData): Unit =
        withContext(Dispatchers.IO) {
            prefs.edit()
                .putString(KEY_DEVICE_ID, data.deviceFingerPrint)
                .putString(KEY_DEVICE_TYPE, data.fingerPrintType)
                .apply()
        }

    private companion object {
        const val PREFS_NAME            = "adgeist_advertiser_prefs"
        const val KEY_UTM_META          = "adgeist_advertiser_utm_meta_key"
        const val KEY_UTM_META_EXPIRY   = "adgeist_advertiser_utm_meta_expiry_key"
        const val KEY_INSTALL_DONE      = "adgeist_advertiser_install_done_key"
        const val KEY_DEVICE_ID         = "adgeist_advertiser_device_id"
        const val KEY_DEVICE_TYPE       = "adgeist_advertiser_device_type"
        const val DEFAULT_FINGERPRINT_TYPE = "LOCAL_UUID"
        val    UTM_META_TTL_MILLIS      = TimeUnit.DAYS.toMillis(7L)
    }
}
