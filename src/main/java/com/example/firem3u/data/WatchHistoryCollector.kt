package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences
import com.example.firem3u.model.WatchHistoryItem
import kotlinx.coroutines.flow.FlowCollector

class WatchHistoryCollector<T>(
    private val collector: FlowCollector<List<WatchHistoryItem>>,
    private val store: ConnectionStore
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        val encoded = preferences[store.watchHistoryKey]
        // A missing key or undecodable JSON both give an empty list. Only the nested item goes
        // through reveal; copy keeps the other history fields. Entries tied to a connection are
        // kept only if their revealed URL is playable, and one entry per item remains.
        val history = encoded
            ?.let { raw -> runCatching { store.json.decodeFromString<List<WatchHistoryItem>>(raw) }.getOrElse { emptyList() } }
            ?.mapNotNull { item -> item.copy(item = store.credentialCipher.reveal(item.item)).takeIf { item.item.sourceConnectionId.isNullOrBlank() || it.item.isPlayableUrl() } }
            ?.distinctBy { favoriteKey(it.item) }
            .orEmpty()
        collector.emit(history)
    }
}
