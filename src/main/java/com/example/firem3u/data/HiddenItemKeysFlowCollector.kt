/*
 * Decodes each preferences snapshot into the set of hidden item keys, stored as JSON under the
 * store's hidden-items key, and passes it downstream.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HiddenItemKeysFlowCollector(
    private val collector: FlowCollector<Set<String>>,
    private val store: ConnectionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[store.hiddenItemsKey]
        val hidden = raw?.let {
            // A missing key or undecodable JSON both emit an empty set, so bad data does not stop
            // collection.
            runCatching {
                store.json.decodeFromString<Set<String>>(it)
            }.getOrDefault(emptySet())
        }.orEmpty()
        collector.emit(hidden)
    }
}
