/*
 * Points pending focus at the "weather-location-query" target, then asks the caller to use the
 * device's location.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class SettingsUseDeviceLocation(
    private val onUseDeviceLocation: () -> Unit,
    private val pendingFocus: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pendingFocus.value = "weather-location-query"
        onUseDeviceLocation()
    }
}
