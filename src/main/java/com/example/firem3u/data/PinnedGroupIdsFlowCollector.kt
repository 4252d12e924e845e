package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class PinnedGroupIdsFlowCollector(
    private val collector: FlowCollector<List<String>>,
    private val store: ConnectionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[store.pinnedGroupsKey]
        val pinned = raw?.let {
            runCatching {
                // A List keeps the stored order; missing or malformed data yields an empty list.
                store.json.decodeFromString<List<String>>(it)
            }.getOrDefault(emptyList())
        }.orEmpty().distinct()
        collector.emit(pinned)
    }
}
