/*
 * Turns a Preferences flow into watch history: each collection subscribes to the source, and
 * WatchHistoryCollector decodes, reveals, filters and deduplicates every snapshot before emitting
 * it.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences
import com.example.firem3u.model.WatchHistoryItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WatchHistoryFlow(
    private val source: Flow<Preferences>,
    private val store: ConnectionStore
) : Flow<List<WatchHistoryItem>> {
    override suspend fun collect(collector: FlowCollector<List<WatchHistoryItem>>) {
        source.collect(WatchHistoryCollector(collector, store))
    }
}
