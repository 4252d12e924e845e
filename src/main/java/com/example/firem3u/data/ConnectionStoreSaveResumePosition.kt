/*
 * Edit block that writes resume positions to preferences as one JSON object, mapping each item's
 * resume key to a position in milliseconds.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.MutablePreferences

import com.example.firem3u.model.PlaybackItem

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

internal class ConnectionStoreSaveResumePosition(private val store: ConnectionStore, private val current: Map<String, Long>, private val item: PlaybackItem, private val positionMs: Long) : suspend (MutablePreferences) -> Unit {
    /**
     * The saved value is rebuilt from current alone, so any key missing from that map is dropped
     * from the stored JSON.
     */
    override suspend fun invoke(prefs: MutablePreferences) {
        // Stores the whole resume map as JSON, with this item's position added or replaced
        prefs[store.resumeKey] = store.json.encodeToString(MapSerializer(String.serializer(), Long.serializer()), current + (item.resumeKey() to positionMs))
    }
}
