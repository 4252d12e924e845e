/*
 * Wraps a Preferences flow so that each collection subscribes to the source anew, and
 * ConnectionsCollector turns every snapshot into a decoded connection list.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences
import com.example.firem3u.model.IptvConnection
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConnectionsFlow(
    private val source: Flow<Preferences>,
    private val store: ConnectionStore
) : Flow<List<IptvConnection>> {
    override suspend fun collect(collector: FlowCollector<List<IptvConnection>>) {
        source.collect(ConnectionsCollector(collector, store))
    }
}
