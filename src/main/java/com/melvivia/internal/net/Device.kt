/*
 * Groups a device's hardware, screen and OS details; every field is nullable and defaults to null,
 * so any subset can be filled.
 */
package com.melvivia.internal.net

internal data class Device(
    val deviceManufacturer: String? = null,
    val deviceName: String? = null,
    val deviceVersion: String? = null,
    val screenWidth: Int? = null,
    val screenHeight: Int? = null,
    val screenDensity: Int? = null,
    val osName: String? = null,
    val osVersion: String? = null,
    val noOfCPUs: Int? = null,
    val ram: Int? = null,
    val architecture: String? = null
)
