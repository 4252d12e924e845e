/*
 * Serializable choice of temperature unit: automatic, Celsius or Fahrenheit.
 */
package com.example.firem3u.model

import kotlinx.serialization.Serializable

@Serializable
enum class TemperatureUnit {
    AUTO,
    CELSIUS,
    FAHRENHEIT
}
