/*
 * Serializable two-value enum, DEVICE or MANUAL, naming a weather location's source.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
enum class WeatherLocationSource {
    DEVICE,
    MANUAL,
}
