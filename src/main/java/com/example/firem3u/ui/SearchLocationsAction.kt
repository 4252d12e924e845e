/*
 * Turns location search into a callback that hands the query and a result handler to the weather
 * repository. The handler takes a match list and a nullable String.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.WeatherLocationSearchResult
import com.example.firem3u.data.WeatherRepository

internal fun SearchLocationsAction(
    weatherRepository: WeatherRepository,
): (String, (List<WeatherLocationSearchResult>, String?) -> Unit) -> Unit = { query, onResults ->
    weatherRepository.searchLocations(query, onResults)
}
