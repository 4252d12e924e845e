/*
 * Serializable weather reading for one location; fields with defaults fall back to them when
 * absent from decoded input.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
data class WeatherSnapshot(
    val location: WeatherLocation,
    val temperature: Double,
    val apparentTemperature: Double? = null,
    val weatherCode: Int,
    val days: List<WeatherDay> = emptyList(),
    val unit: TemperatureUnit = TemperatureUnit.CELSIUS,
    val timezone: String? = null,
    val fetchedAtMs: Long = 0,
) {
    /**
     * Derived from weatherCode on every access with no backing field, so it is never serialized.
     */
    val condition: WeatherCondition get() = WeatherCondition.fromWmoCode(weatherCode)
}
