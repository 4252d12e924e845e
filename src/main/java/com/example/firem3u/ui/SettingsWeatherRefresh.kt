/*
 * Points pending focus at the "weather-location-query" target before running the caller's weather
 * refresh callback.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class SettingsWeatherRefresh(
    private val onWeatherRefresh: () -> Unit,
    private val pendingFocus: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        pendingFocus.value = "weather-location-query"
        onWeatherRefresh()
    }
}
