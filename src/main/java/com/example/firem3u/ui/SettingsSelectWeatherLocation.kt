/*
 * Passes the chosen location to the caller's callback. It then clears the query, resets the search
 * state and sends focus back to the "weather-location-query" target, which leaves the field empty
 * for another lookup.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import com.example.firem3u.model.WeatherLocation

private class SettingsSelectWeatherLocation(
    private val onSelectWeatherLocation: (WeatherLocation) -> Unit,
    private val query: MutableState<String>,
    private val search: MutableState<SettingsWeatherSearch>,
    private val pendingFocus: MutableState<String?>,
) : (WeatherLocation) -> Unit {
    override fun invoke(location: WeatherLocation) {
        onSelectWeatherLocation(location)
        query.value = ""
        search.value = search.value.reset()
        pendingFocus.value = "weather-location-query"
    }
}
