/*
 * Maps each Preferences snapshot to the stored connection list, decoding its JSON and passing
 * every entry through the credential cipher before emitting it downstream.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences
import com.example.firem3u.model.IptvConnection
import kotlinx.coroutines.flow.FlowCollector

class ConnectionsCollector<T>(
    private val collector: FlowCollector<List<IptvConnection>>,
    private val store: ConnectionStore
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        val encoded = preferences[store.connectionsKey]
        // A missing key or undecodable JSON gives an empty list rather than an error.
        val connections = encoded
            ?.let { raw -> runCatching { store.json.decodeFromString<List<IptvConnection>>(raw) }.getOrElse { emptyList() } }
            ?.map(store.credentialCipher::reveal)
            .orEmpty()
        collector.emit(connections)
    }
}
