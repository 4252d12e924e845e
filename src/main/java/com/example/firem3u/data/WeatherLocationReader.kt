/*
 * Abstracts device location lookup so callers can check support and permission before reading a
 * fix.
 */
package com.example.firem3u.data

import com.example.firem3u.model.WeatherLocation

interface WeatherLocationReader {
    fun isDeviceLocationAvailable(): Boolean
    fun hasCoarsePermission(): Boolean
    fun lastKnownLocation(): WeatherLocation?
}
