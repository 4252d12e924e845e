package com.example.firem3u.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Declared once per file name; the delegate yields one shared DataStore per process.
 */
internal val Context.fireM3UWeatherStore: DataStore<Preferences> by preferencesDataStore(name = "firem3u_weather")
