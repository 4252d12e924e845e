/*
 * Immutable weather state: status, chosen location, latest snapshot, message, unit preference and
 * device-location flags, all defaulting to disabled, empty or false.
 */
package com.example.firem3u.model

data class WeatherState(
    val status: WeatherStatus = WeatherStatus.DISABLED,
    val selectedLocation: WeatherLocation? = null,
    val snapshot: WeatherSnapshot? = null,
    val message: String? = null,
    val unitPreference: TemperatureUnit = TemperatureUnit.AUTO,
    val deviceLocationAvailable: Boolean = false,
    val deviceLocationPermissionGranted: Boolean = false,
    val shouldPromptForDeviceLocation: Boolean = false
)
