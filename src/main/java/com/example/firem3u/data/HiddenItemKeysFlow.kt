/*
 * Turns a flow of preferences snapshots into a flow of hidden item key sets. Each collection wraps
 * the downstream collector and collects the upstream flow once.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HiddenItemKeysFlow(
    private val upstream: Flow<Preferences>,
    private val store: ConnectionStore,
) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(HiddenItemKeysFlowCollector(collector, store))
    }
}
