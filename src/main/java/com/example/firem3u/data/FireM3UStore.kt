package com.example.firem3u.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.sync.Mutex

/**
 * The main store: connections and the viewer's own data, read and written by ConnectionStore.
 */
internal val Context.fireM3UStore: DataStore<Preferences> by preferencesDataStore(name = "firem3u")

/**
 * Guards ConnectionStore's read-modify-write edits. One per process, like the store it guards, so
 * several ConnectionStore instances never interleave their edits.
 */
internal val watchMutationMutex = Mutex()
