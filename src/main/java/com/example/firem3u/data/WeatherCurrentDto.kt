/*
 * Current-conditions JSON block; fields default to null so absent keys still decode, leaving
 * forecast to reject gaps.
 */
package com.example.firem3u.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WeatherCurrentDto(
    @SerialName("temperature_2m") val temperature: Double? = null,
    @SerialName("apparent_temperature") val apparentTemperature: Double? = null,
    @SerialName("weather_code") val weatherCode: Int? = null
)
