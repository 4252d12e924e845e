/*
 * Serializable forecast payload whose current, daily and timezone parts may each be absent.
 */
package com.example.firem3u.data

import kotlinx.serialization.Serializable

@Serializable
data class WeatherForecastDto(
    val current: WeatherCurrentDto? = null,
    val daily: WeatherDailyDto? = null,
    val timezone: String? = null,
)
