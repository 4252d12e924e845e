/*
 * Persists weather preferences with Jetpack DataStore, storing the whole WeatherPreferences object
 * as one JSON string under a single key. Each setter reads the current value, changes one field
 * and writes the result back inside one edit, so the other fields are kept.
 */
package com.example.firem3u.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.example.firem3u.model.TemperatureUnit
import com.example.firem3u.model.WeatherLocation
import com.example.firem3u.model.WeatherSnapshot
import kotlinx.coroutines.flow.first
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * The delegate creates the DataStore named firem3u_weather once and reuses it for the process.
 */
internal val Context.fireM3UWeatherStore: DataStore<Preferences> by preferencesDataStore(name = "firem3u_weather")

/**
 * Keeps WeatherPreferences as one JSON value in fireM3UWeatherStore; unreadable JSON reads as the
 * defaults.
 */
class WeatherStore(context: Context) : WeatherPersistence {
    private val store = context.applicationContext.fireM3UWeatherStore
    private val preferencesKey = stringPreferencesKey("weather_preferences")
    // ignoreUnknownKeys lets stored JSON with extra fields still decode.
    private val json = Json { ignoreUnknownKeys = true }

    private fun decode(prefs: Preferences): WeatherPreferences =
        prefs[preferencesKey]?.let { runCatching { json.decodeFromString<WeatherPreferences>(it) }.getOrNull() }
            ?: WeatherPreferences()

    private suspend fun update(change: (WeatherPreferences) -> WeatherPreferences) {
        // Decoding, changing and encoding all happen inside edit, so concurrent updates are
        // applied one after another and none overwrites another.
        store.edit { prefs -> prefs[preferencesKey] = json.encodeToString(change(decode(prefs))) }
    }

    // Takes the current value once from the data flow instead of observing later changes.
    override suspend fun read(): WeatherPreferences = decode(store.data.first())

    override suspend fun saveUnit(unit: TemperatureUnit) = update { it.copy(unit = unit) }

    override suspend fun saveLocation(location: WeatherLocation) = update { it.copy(location = location) }

    override suspend fun markDeviceLocationPrompted() = update { it.copy(deviceLocationPrompted = true) }

    override suspend fun saveSnapshot(snapshot: WeatherSnapshot) = update { it.copy(snapshot = snapshot) }

    override suspend fun clearSnapshot() = update { it.copy(snapshot = null) }

    override suspend fun clear() {
        // Removes the key, so the next read returns the defaults.
        store.edit { prefs -> prefs.remove(preferencesKey) }
    }
}
