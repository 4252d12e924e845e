/*
 * Exposes pinned group IDs as a flow. Each collection runs the upstream preferences flow through a
 * new PinnedGroupIdsFlowCollector, which emits one list per snapshot.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PinnedGroupIdsFlow(
    private val upstream: Flow<Preferences>,
    private val store: ConnectionStore,
) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(PinnedGroupIdsFlowCollector(collector, store))
    }
}
