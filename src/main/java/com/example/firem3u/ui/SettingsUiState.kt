/*
 * Checks on WeatherState that decide whether the settings refresh, device location and clear
 * actions are enabled.
 */
package com.example.firem3u.ui

import com.example.firem3u.model.WeatherState
import com.example.firem3u.model.WeatherStatus

internal fun WeatherState.canRefreshSettingsWeather(): Boolean {
    return status != WeatherStatus.LOADING && status != WeatherStatus.REFRESHING
}

internal fun WeatherState.canUseSettingsDeviceLocation(): Boolean {
    return deviceLocationAvailable &&
        (deviceLocationPermissionGranted || shouldPromptForDeviceLocation)
}

/**
 * True whenever a snapshot exists; with no snapshot, true unless status is NEEDS_LOCATION.
 */
internal fun WeatherState.canClearSettingsWeather(): Boolean {
    return snapshot != null || status != WeatherStatus.NEEDS_LOCATION
}
