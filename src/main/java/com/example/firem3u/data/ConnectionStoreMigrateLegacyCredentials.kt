/*
 * Upgrades stored preferences in place. The saved connections, favorites, watch history and watch
 * progress lists are each decoded, and any list holding an item that
 * credentialCipher.needsMigration flags is rewritten with every item passed through
 * credentialCipher.protect. If no progress value is stored yet, one is then built from the
 * history. Every change goes into the passed MutablePreferences, so the caller decides when it is
 * committed.
 */
package com.example.firem3u.data

import androidx.datastore.preferences.core.MutablePreferences

import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.WatchHistoryItem
import com.example.firem3u.model.WatchProgress

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

internal suspend fun ConnectionStore.migrateLegacyCredentials(
    prefs: MutablePreferences,
) {
    // A missing or undecodable value becomes an empty list. An empty list has no item needing
    // migration, so a malformed value is left as stored rather than overwritten.
    val storedConnections = prefs[connectionsKey]
        ?.let { raw ->
            runCatching {
                json.decodeFromString(
                    ListSerializer(IptvConnection.serializer()),
                    raw,
                )
            }.getOrDefault(emptyList())
        }
        .orEmpty()

    // A list is rewritten only when at least one item is flagged, so already migrated data stays
    // as stored. Once triggered, every item goes through protect, not just the flagged ones.
    if (storedConnections.any(credentialCipher::needsMigration)) {
        prefs[connectionsKey] = json.encodeToString(
            ListSerializer(IptvConnection.serializer()),
            storedConnections.map(credentialCipher::protect),
        )
    }

    val storedFavorites = prefs[favoritesKey]
        ?.let { raw ->
            runCatching {
                json.decodeFromString(
                    ListSerializer(PlaybackItem.serializer()),
                    raw,
                )
            }.getOrDefault(emptyList())
        }
        .orEmpty()

    if (storedFavorites.any(credentialCipher::needsMigration)) {
        prefs[favoritesKey] = json.encodeToString(
            ListSerializer(PlaybackItem.serializer()),
            storedFavorites.map(credentialCipher::protect),
        )
    }

    val storedHistory = prefs[watchHistoryKey]
        ?.let { raw ->
            runCatching {
                json.decodeFromString(
                    ListSerializer(WatchHistoryItem.serializer()),
                    raw,
                )
            }.getOrDefault(emptyList())
        }
        .orEmpty()

    // History and progress entries wrap a PlaybackItem, so only the nested item is checked and
    // replaced via copy. Positions and timestamps keep their values.
    if (storedHistory.any { credentialCipher.needsMigration(it.item) }) {
        prefs[watchHistoryKey] = json.encodeToString(
            ListSerializer(WatchHistoryItem.serializer()),
            storedHistory.map { it.copy(item = credentialCipher.protect(it.item)) },
        )
    }

    val storedProgress = prefs[watchProgressKey]
        ?.let { raw ->
            runCatching {
                json.decodeFromString(
                    ListSerializer(WatchProgress.serializer()),
                    raw,
                )
            }.getOrDefault(emptyList())
        }
        .orEmpty()

    if (storedProgress.any { credentialCipher.needsMigration(it.item) }) {
        prefs[watchProgressKey] = json.encodeToString(
            ListSerializer(WatchProgress.serializer()),
            storedProgress.map { it.copy(item = credentialCipher.protect(it.item)) },
        )
    }

    // Build watch progress from the history once, preferring legacy resume positions.
    if (prefs[watchProgressKey] == null) {
        // The block above writes progress only after decoding a non-empty list, so the key is null
        // only when nothing was stored. An unparseable resume map counts as empty.
        val legacyResume = prefs[resumeKey]
            ?.let { raw ->
                runCatching {
                    json.decodeFromString(
                        MapSerializer(String.serializer(), Long.serializer()),
                        raw,
                    )
                }.getOrDefault(emptyMap())
            }
            .orEmpty()

        // Uses storedHistory as decoded before its migration, hence reveal and then protect on
        // each item. An empty history still writes an empty list, which sets the key and keeps
        // this rebuild from running again. Example: with resume map {"abc": 5000}, an item whose
        // id is "abc" and whose resumeKey is absent from the map gets positionMs 5000.
        prefs[watchProgressKey] = json.encodeToString(
            ListSerializer(WatchProgress.serializer()),
            storedHistory.map { oldItem ->
                val legacyItem = credentialCipher.reveal(oldItem.item)
                // The position is looked up by resumeKey(item), then by item id, then falls back
                // to the history position. playCount starts at 1.
                WatchProgress(
                    item = credentialCipher.protect(legacyItem),
                    positionMs = legacyResume[resumeKey(legacyItem)]
                        ?: legacyResume[legacyItem.id]
                        ?: oldItem.positionMs,
                    playCount = 1,
                    firstWatchedAtMs = oldItem.watchedAtMs,
                    lastWatchedAtMs = oldItem.watchedAtMs,
                )
            },
        )
    }
}
