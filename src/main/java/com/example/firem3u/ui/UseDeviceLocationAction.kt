/*
 * Builds a callback that switches weather to the device location when permission is already
 * recorded as granted, and otherwise asks for coarse location permission.
 */
package com.example.firem3u.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.State

import com.example.firem3u.data.WeatherRepository
import com.example.firem3u.model.WeatherState

internal fun UseDeviceLocationAction(
    weatherRepository: WeatherRepository,
    locationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    weatherState: State<WeatherState>,
): () -> Unit = {
        if (weatherState.value.deviceLocationPermissionGranted) {
            weatherRepository.useDeviceLocation()
        } else {
            // This call only starts the permission request, and its result goes to the launcher's
            // registered handler, so no location switch happens on this path.
            locationPermissionLauncher.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
}
