/*
 * Decodes the JSON list of user collections from each preferences snapshot and emits it
 * downstream, with repeated ids removed.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences
import com.example.firem3u.model.UserCollection
import kotlinx.coroutines.flow.FlowCollector

class UserCollectionsFlowCollector(
    private val collector: FlowCollector<List<UserCollection>>,
    private val store: ConnectionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[store.collectionsKey]
        // distinctBy keeps the first entry for each id, so [a(id 1), b(id 1), c(id 2)] emits [a,
        // c]. Missing or malformed JSON emits an empty list.
        val items = raw?.let {
            runCatching {
                store.json.decodeFromString<List<UserCollection>>(it)
            }.getOrDefault(emptyList())
        }.orEmpty().distinctBy { it.id }
        collector.emit(items)
    }
}
