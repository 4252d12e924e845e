/*
 * Returns a callback that asks the weather repository for a refresh with force set to true.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.WeatherRepository

internal fun RefreshWeatherAction(weatherRepository: WeatherRepository): () -> Unit =
    { weatherRepository.refresh(force = true) }
