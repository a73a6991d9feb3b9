/*
 * Public entry point that forwards events to an AdgeistCore built lazily from the stored
 * application context. Until initialize has run, every send method returns without doing anything,
 * so the core is never created before the context is set. sendCustomEvent also drops blank names
 * and keeps only String, Number or Boolean property values.
 */
package com.melvivia

import android.content.Context
import android.net.Uri
import android.util.Log

import com.melvivia.internal.AdgeistCore

object AdgeistAttribution {
    private lateinit var appContext: Context

    @Volatile
    private var initialized = false

    private val core by lazy { AdgeistCore(appContext) }

    @JvmStatic
    fun initialize(context: Context) {
        if (initialized) return
        // Checked again under the lock so racing callers store the context only once.
        synchronized(this) {
            if (initialized) return
            appContext = context.applicationContext
            initialized = true
        }
    }

    @JvmOverloads
    fun sendVisitImpression(uri: Uri? = null) {
        if (!initialized) {
            return
        }
        core.sendVisitImpression(uri)
    }

    fun sendSessionDuration() {
        if (!initialized) {
            return
        }
        core.sendSessionEndEvent()
    }

    @JvmOverloads
    fun sendCustomEvent(eventName: String, properties: Map<String, Any>? = null) {
        if (!initialized) {
            return
        }

        if (eventName.isBlank()) {
            return
        }

        val validatedProperties = properties?.let { props ->
            val filtered = props.filterValues { value ->
                value is String || value is Number || value is Boolean
            }

            // E.g. {a=1, b=[2]} keeps a and logs [b]; null properties stay null.
            val dropped = props.keys - filtered.keys
            if (dropped.isNotEmpty()) {
                Log.d("ERROR","sendCustomEvent: dropped properties with unsupported value types: $dropped")
            }

            filtered
        }

        core.sendCustomEvent(eventName, validatedProperties)
    }
}
