package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences
import com.example.firem3u.model.PlaybackItem
import kotlinx.coroutines.flow.FlowCollector

class FavoritesCollector<T>(
    private val collector: FlowCollector<List<PlaybackItem>>,
    private val store: ConnectionStore
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        val encoded = preferences[store.favoritesKey]
        // A missing key or undecodable JSON both give an empty list rather than an error. Every
        // decoded item passes through credentialCipher.reveal; items tied to a connection are kept
        // only if their revealed URL is playable.
        val favorites = encoded
            ?.let { raw -> runCatching { store.json.decodeFromString<List<PlaybackItem>>(raw) }.getOrElse { emptyList() } }
            ?.mapNotNull { stored -> store.credentialCipher.reveal(stored).takeIf { stored.sourceConnectionId.isNullOrBlank() || it.isPlayableUrl() } }
            .orEmpty()
        collector.emit(favorites)
    }
}
