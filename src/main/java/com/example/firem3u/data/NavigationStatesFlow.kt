/*
 * Turns each preferences emission into the saved navigation state list by decoding the JSON string
 * under the store's navigation key.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences

import com.example.firem3u.model.NavigationState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.builtins.ListSerializer

internal class NavigationStatesFlow(private val source: Flow<Preferences>, private val store: ConnectionStore) : Flow<List<NavigationState>> {
    override suspend fun collect(collector: FlowCollector<List<NavigationState>>) {
        source.collect { prefs ->
        val states = prefs[store.navigationStatesKey]
        collector.emit(
            if (states != null) {
                // Malformed or incompatible JSON gives an empty list instead of an exception, so a
                // bad value does not end collection.
                runCatching {
                    store.json.decodeFromString(ListSerializer(NavigationState.serializer()), states)
                }.getOrDefault(emptyList())
            } else {
                // A missing key also gives an empty list, so collectors cannot tell missing state
                // from unreadable state.
                emptyList()
            }
        )
    }
    }
}
