/*
 * Serializable daily forecast with a temperature range and an optional precipitation chance.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
data class WeatherDay(
    val date: String,
    val weatherCode: Int,
    val temperatureMax: Double,
    val temperatureMin: Double,
    val precipitationProbability: Int? = null,
) {
    /**
     * Derived from weatherCode on each read and has no backing field, so it is never serialized.
     */
    val condition: WeatherCondition
        get() = WeatherCondition.fromWmoCode(weatherCode)
}
