/*
 * Exposes the stored default connection id as a flow: each collection subscribes to the
 * Preferences source and relays values through DefaultConnectionCollector.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class DefaultConnectionFlow(
    private val source: Flow<Preferences>,
    private val store: ConnectionStore
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(DefaultConnectionCollector(collector, store))
    }
}
