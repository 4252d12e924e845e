/*
 * Exposes watch progress as a flow. Each collection passes every preferences snapshot through a
 * new WatchProgressFlowCollector, which decodes, reveals, filters and deduplicates the entries.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences
import com.example.firem3u.model.WatchProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WatchProgressFlow(
    private val upstream: Flow<Preferences>,
    private val store: ConnectionStore,
) : Flow<List<WatchProgress>> {
    override suspend fun collect(collector: FlowCollector<List<WatchProgress>>) {
        upstream.collect(WatchProgressFlowCollector(collector, store))
    }
}
