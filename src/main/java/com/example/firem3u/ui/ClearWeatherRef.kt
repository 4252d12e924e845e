/*
 * Returns the weather repository's clear method as a no-argument callback.
 */
package com.example.firem3u.ui

import com.example.firem3u.data.WeatherRepository

internal fun ClearWeatherRef(weatherRepository: WeatherRepository): () -> Unit =
    weatherRepository::clear
