package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PortugueseCatalogOnlyFlow(private val source: Flow<Preferences>, private val store: ConnectionStore) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emits true while the setting has never been written, and once per preferences emission.
        source.collect { prefs ->
        collector.emit(prefs[store.portugueseCatalogOnlyKey] ?: true)
    }
    }
}
