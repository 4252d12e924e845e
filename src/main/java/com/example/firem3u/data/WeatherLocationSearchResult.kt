/*
 * Pairs a found location with a text description of it.
 */
package com.example.firem3u.data

import com.example.firem3u.model.WeatherLocation

data class WeatherLocationSearchResult(
    val location: WeatherLocation,
    val description: String,
)
