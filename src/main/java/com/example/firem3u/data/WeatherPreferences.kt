/*
 * Serializable record of the weather settings kept between runs: chosen location, temperature
 * unit, last fetched snapshot, and whether the device-location prompt was shown.
 */
package com.example.firem3u.data

import com.example.firem3u.model.TemperatureUnit
import com.example.firem3u.model.WeatherLocation
import com.example.firem3u.model.WeatherSnapshot

import kotlinx.serialization.Serializable

@Serializable
data class WeatherPreferences(
    val location: WeatherLocation? = null,
    val unit: TemperatureUnit = TemperatureUnit.AUTO,
    val snapshot: WeatherSnapshot? = null,
    val deviceLocationPrompted: Boolean = false
)
