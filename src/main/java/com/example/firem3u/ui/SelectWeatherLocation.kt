/*
 * Returns the repository's selectLocation method as a callback that takes the chosen weather
 * location.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.WeatherRepository
import com.example.firem3u.model.WeatherLocation

internal fun SelectWeatherLocation(weatherRepository: WeatherRepository): (WeatherLocation) -> Unit =
    weatherRepository::selectLocation
