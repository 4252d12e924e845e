/*
 * Runs the caller's weather-clearing callback, then empties the query and resets the search state.
 * Focus goes back to the "weather-location-query" target.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class SettingsClearWeather(
    private val onClearWeather: () -> Unit,
    private val query: MutableState<String>,
    private val search: MutableState<SettingsWeatherSearch>,
    private val pendingFocus: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        onClearWeather()
        query.value = ""
        search.value = search.value.reset()
        pendingFocus.value = "weather-location-query"
    }
}
