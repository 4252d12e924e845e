package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ShowRegionRestrictedChannelsFlow(private val source: Flow<Preferences>, private val store: ConnectionStore) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // An unset value counts as true, and a value is emitted once per preferences emission.
        source.collect { prefs ->
        collector.emit(prefs[store.showRegionRestrictedChannelsKey] ?: true)
    }
    }
}
