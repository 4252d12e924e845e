/*
 * Returns the repository's setUnitPreference method as a callback that takes the chosen
 * temperature unit.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.WeatherRepository
import com.example.firem3u.model.TemperatureUnit

internal fun SetTemperatureUnitRef(weatherRepository: WeatherRepository): (TemperatureUnit) -> Unit =
    weatherRepository::setUnitPreference
