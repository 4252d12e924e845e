package com.example.firem3u.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One list per daily variable, index-aligned with time; every field defaults to null.
 */
@Serializable
data class WeatherDailyDto(
    val time: List<String>? = null,
    @SerialName("weather_code") val weatherCode: List<Int?>? = null,
    @SerialName("temperature_2m_max") val temperatureMax: List<Double?>? = null,
    @SerialName("temperature_2m_min") val temperatureMin: List<Double?>? = null,
    @SerialName("precipitation_probability_max") val precipitationProbability: List<Int?>? = null,
)
