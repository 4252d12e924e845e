/*
 * Reads the device's last known position from Android's location service, gated on the location
 * hardware feature and coarse-location permission. lastKnownLocation runs both checks first. It
 * then asks three providers for their cached fix and keeps the freshest one. It returns null at
 * any failing step instead of throwing.
 */
package com.example.firem3u.data

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.example.firem3u.model.WeatherLocation
import com.example.firem3u.model.WeatherLocationSource
import java.util.TimeZone
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.thenBy

class WeatherLocationProvider(
    context: Context,
) : WeatherLocationReader {
    private val appContext = context.applicationContext
    private val packageManager = appContext.packageManager

    override fun isDeviceLocationAvailable(): Boolean =
        packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION)

    override fun hasCoarsePermission(): Boolean {
        // Before API 23, permissions are granted at install time, so the runtime check is skipped
        // and access is assumed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        return ContextCompat.checkSelfPermission(
            appContext,
            Manifest.permission.ACCESS_COARSE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED
    }

    override fun lastKnownLocation(): WeatherLocation? {
        if (!isDeviceLocationAvailable() || !hasCoarsePermission()) return null
        val manager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null

        // Newest fix first, then the most accurate one.
        val location = listOf(
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER,
            LocationManager.GPS_PROVIDER,
        )
            .mapNotNull { provider ->
                runCatching { manager.getLastKnownLocation(provider) }.getOrNull()
            }
            .minWithOrNull(compareByDescending<Location> { it.time }.thenBy { it.accuracy })
            ?: return null

        if (!location.latitude.isFinite() || !location.longitude.isFinite()) return null
        return WeatherLocation(
            name = "Current location",
            latitude = location.latitude,
            longitude = location.longitude,
            timezone = TimeZone.getDefault().id,
            source = WeatherLocationSource.DEVICE,
        )
    }
}
