/*
 * Suspending store for weather settings and cached data. read returns the stored preferences,
 * while each other call persists or removes one part, or everything through clear.
 */
package com.example.firem3u.data

import com.example.firem3u.model.TemperatureUnit
import com.example.firem3u.model.WeatherLocation
import com.example.firem3u.model.WeatherSnapshot

interface WeatherPersistence {
    suspend fun read(): WeatherPreferences
    suspend fun saveUnit(unit: TemperatureUnit)
    suspend fun saveLocation(location: WeatherLocation)
    suspend fun markDeviceLocationPrompted()
    suspend fun saveSnapshot(snapshot: WeatherSnapshot)
    suspend fun clearSnapshot()
    suspend fun clear()
}
