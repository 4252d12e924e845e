/*
 * Turns a Preferences flow into the favorites list: each collection subscribes to the source, and
 * FavoritesCollector decodes, reveals and filters every snapshot before emitting it.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.Preferences
import com.example.firem3u.model.PlaybackItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FavoritesFlow(
    private val source: Flow<Preferences>,
    private val store: ConnectionStore
) : Flow<List<PlaybackItem>> {
    override suspend fun collect(collector: FlowCollector<List<PlaybackItem>>) {
        source.collect(FavoritesCollector(collector, store))
    }
}
