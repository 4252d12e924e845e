package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences
import com.example.firem3u.model.WatchProgress
import kotlinx.coroutines.flow.FlowCollector

class WatchProgressFlowCollector(
    private val collector: FlowCollector<List<WatchProgress>>,
    private val store: ConnectionStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[store.watchProgressKey]
        // Stored items are kept protected; reveal them before handing them on.
        val items = raw?.let {
            // A missing key or malformed JSON both give an empty list; only decoding is guarded,
            // so a reveal failure still propagates.
            runCatching {
                store.json.decodeFromString<List<WatchProgress>>(it)
            }.getOrDefault(emptyList())
        }.orEmpty().mapNotNull { entry ->
            // Entries tied to a connection are kept only if their revealed URL is playable.
            entry.copy(item = store.credentialCipher.reveal(entry.item))
                .takeIf { entry.item.sourceConnectionId.isNullOrBlank() || it.item.isPlayableUrl() }
        }.distinctBy { favoriteKey(it.item) }
        collector.emit(items)
    }
}
