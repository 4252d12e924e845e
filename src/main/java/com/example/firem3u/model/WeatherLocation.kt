/*
 * Serializable named place with coordinates, where timezone and country are optional and source
 * defaults to MANUAL.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
data class WeatherLocation(
    val name: String,
    val latitude: Double,
    val longitude: Double,
    val timezone: String? = null,
    val country: String? = null,
    val source: WeatherLocationSource = WeatherLocationSource.MANUAL,
)
