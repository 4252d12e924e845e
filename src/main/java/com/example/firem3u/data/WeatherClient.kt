/*
 * Lets callers swap weather sources; forecast stamps its snapshot with the current wall-clock time
 * unless the caller passes fetchedAtMs.
 */
package com.example.firem3u.data

import com.example.firem3u.model.TemperatureUnit
import com.example.firem3u.model.WeatherLocation
import com.example.firem3u.model.WeatherSnapshot

interface WeatherClient {
    suspend fun forecast(
        location: WeatherLocation,
        unit: TemperatureUnit,
        fetchedAtMs: Long = System.currentTimeMillis()
    ): WeatherSnapshot

    suspend fun searchLocations(query: String): List<WeatherLocationSearchResult>
}
