/*
 * Keeps the app's IPTV connections, favorites, watch history, progress, resume positions,
 * collections, hidden items, pinned groups, navigation states and playback preferences in one
 * preferences DataStore, mostly as JSON strings under separate keys. Reads go through Flow
 * properties backed by the store's data stream, and writes go through edit blocks. Writes that
 * touch connections, favorites or watch data take watchMutationMutex, read the current lists first
 * and then write the result in a single edit. Connections and items pass through
 * credentialCipher.protect before they are encoded. Deleting a connection removes every record
 * tied to its id.
 */
package com.example.firem3u.data

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.NavigationState
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.UserCollection
import com.example.firem3u.model.WatchHistoryItem
import com.example.firem3u.model.WatchProgress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ConnectionStore(private val context: Context) {
    /**
     * Stored JSON fields that the model classes lack are skipped instead of failing the decode,
     * and encodeDefaults writes properties that still hold their default values.
     */
    internal val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    internal val credentialCipher = CredentialCipher(context.applicationContext)
    internal val connectionsKey = stringPreferencesKey("connections_json")
    internal val defaultConnectionKey = stringPreferencesKey("default_connection_id")
    internal val resumeKey = stringPreferencesKey("resume_json")
    internal val favoritesKey = stringPreferencesKey("favorites_json")
    internal val watchHistoryKey = stringPreferencesKey("watch_history_json")
    internal val watchProgressKey = stringPreferencesKey("watch_progress_v1_json")
    internal val collectionsKey = stringPreferencesKey("user_collections_v1_json")
    internal val hiddenItemsKey = stringPreferencesKey("hidden_items_v1_json")
    internal val pinnedGroupsKey = stringPreferencesKey("pinned_groups_v1_json")
    internal val navigationStatesKey = stringPreferencesKey("navigation_states_v1_json")
    internal val preferredAudioLanguageKey = stringPreferencesKey("preferred_audio_language")
    internal val preferredSubtitleLanguageKey = stringPreferencesKey("preferred_subtitle_language")
    internal val showRegionRestrictedChannelsKey = booleanPreferencesKey("show_region_restricted_channels")
    internal val portugueseCatalogOnlyKey = booleanPreferencesKey("portuguese_catalog_only")

    /**
     * Each flow is built from the same DataStore data stream and this store, so a single edit can
     * update several of them together.
     */
    val portugueseCatalogOnly: Flow<Boolean> = PortugueseCatalogOnlyFlow(context.fireM3UStore.data, this)

    val connections: Flow<List<IptvConnection>> = ConnectionsFlow(context.fireM3UStore.data, this)
    val defaultConnectionId: Flow<String?> = DefaultConnectionFlow(context.fireM3UStore.data, this)
    val favoriteItems: Flow<List<PlaybackItem>> = FavoritesFlow(context.fireM3UStore.data, this)
    /**
     * Watch history and progress are moved to the IO dispatcher.
     */
    val watchHistory: Flow<List<WatchHistoryItem>> = WatchHistoryFlow(context.fireM3UStore.data, this).flowOn(Dispatchers.IO)
    val watchProgress: Flow<List<WatchProgress>> = WatchProgressFlow(context.fireM3UStore.data, this).flowOn(Dispatchers.IO)
    val userCollections: Flow<List<UserCollection>> = UserCollectionsFlow(context.fireM3UStore.data, this)
    val hiddenItemKeys: Flow<Set<String>> = HiddenItemKeysFlow(context.fireM3UStore.data, this)
    val pinnedGroupIds: Flow<List<String>> = PinnedGroupIdsFlow(context.fireM3UStore.data, this)
    val navigationStates: Flow<List<NavigationState>> = NavigationStatesFlow(context.fireM3UStore.data, this)
    val showRegionRestrictedChannels: Flow<Boolean> = ShowRegionRestrictedChannelsFlow(context.fireM3UStore.data, this)

    suspend fun setPortugueseCatalogOnly(enabled: Boolean) {
        context.fireM3UStore.edit { it[portugueseCatalogOnlyKey] = enabled }
    }

    suspend fun saveConnection(connection: IptvConnection) {
        watchMutationMutex.withLock {
            // An existing connection with the same id is removed and the new one is appended, so
            // an edited connection moves to the end of the list.
            val next = connections.first().filterNot { it.id == connection.id } + connection
            context.fireM3UStore.edit { prefs ->
                prefs[connectionsKey] = json.encodeToString(next.map(credentialCipher::protect))
                // A default is set only when none is stored or the stored value is blank, and only
                // for an enabled connection; an existing default is left unchanged.
                if (prefs[defaultConnectionKey].isNullOrBlank() && connection.enabled) prefs[defaultConnectionKey] = connection.id
            }
        }
    }

    suspend fun deleteConnection(id: String) {
        watchMutationMutex.withLock {
            // All lists are read before the edit so that the later writes work from one snapshot.
            // Keys that are scoped to a connection begin with its id followed by a newline, which
            // is what the startsWith filters match.
            val next = connections.first().filterNot { it.id == id }
            val nextFavorites = favoriteItems.first().filterNot { it.sourceConnectionId == id }
            val nextHistory = watchHistory.first().filterNot { it.item.sourceConnectionId == id }
            val nextResume = resumePositions().filterKeys { !it.startsWith("$id\n") }
            val nextProgress = watchProgress.first().filterNot { it.item.sourceConnectionId == id }
            val nextCollections = userCollections.first().filterNot { it.sourceConnectionId == id }
            val nextHidden = hiddenItemKeys.first().filterNot { it.startsWith("$id\n") }.toSet()
            val nextNavigation = navigationStates.first().filterNot { it.sourceConnectionId == id }
            val nextPinnedGroups = pinnedGroupIds.first().filterNot { it.startsWith("$id\n") }
            context.fireM3UStore.edit { prefs ->
                prefs[connectionsKey] = json.encodeToString(next.map(credentialCipher::protect))
                prefs[watchHistoryKey] = json.encodeToString(nextHistory.map { it.copy(item = credentialCipher.protect(it.item)) })
                prefs[resumeKey] = json.encodeToString(nextResume)
                prefs[watchProgressKey] = json.encodeToString(nextProgress.map { it.copy(item = credentialCipher.protect(it.item)) })
                prefs[collectionsKey] = json.encodeToString(nextCollections)
                prefs[hiddenItemsKey] = json.encodeToString(nextHidden.toSet())
                prefs[pinnedGroupsKey] = json.encodeToString(nextPinnedGroups.distinct())
                prefs[navigationStatesKey] = json.encodeToString(nextNavigation)
                // If the deleted connection was the default, the first enabled remaining
                // connection becomes the default; with none left, a blank value is stored, which
                // saveConnection later treats as unset.
                if (prefs[defaultConnectionKey] == id) prefs[defaultConnectionKey] = next.firstOrNull { it.enabled }?.id.orEmpty()
                prefs[favoritesKey] = json.encodeToString(nextFavorites.map(credentialCipher::protect))
            }
        }
    }

    suspend fun setDefaultConnection(id: String) {
        context.fireM3UStore.edit { it[defaultConnectionKey] = id }
    }

    /** Rewrites stored connections and items with protected credentials. */
    suspend fun migrateLegacyCredentials() {
        watchMutationMutex.withLock {
            // One edit, so nothing is half-migrated.
            context.fireM3UStore.edit { prefs -> migrateLegacyCredentials(prefs) }
        }
    }

    suspend fun saveResumePosition(item: PlaybackItem, positionMs: Long) {
        // Positions under ten seconds are not stored: 9_999 ms returns here, while 10_000 ms is
        // saved.
        if (positionMs < 10_000L) return
        watchMutationMutex.withLock {
            val current = resumePositions()
            context.fireM3UStore.edit(ConnectionStoreSaveResumePosition(this, current, item, positionMs))
        }
    }

    suspend fun resumePosition(item: PlaybackItem): Long = watchMutationMutex.withLock {
        // The connection-scoped key is tried first, then the bare item id, then 0.
        resumePositions().let { positions -> positions[resumeKey(item)] ?: positions[item.id] ?: 0L }
    }

    suspend fun clearResumePosition(item: PlaybackItem) {
        watchMutationMutex.withLock {
            val current = resumePositions()
            context.fireM3UStore.edit { prefs ->
                prefs[resumeKey] = json.encodeToString(current - resumeKey(item) - item.id)
            }
        }
    }

    suspend fun recordPlayback(item: PlaybackItem, positionMs: Long = 0L) {
        recordPlayback(item, positionMs = positionMs, durationMs = 0L, incrementPlayCount = true)
    }

    suspend fun recordPlayback(
        item: PlaybackItem,
        positionMs: Long,
        durationMs: Long,
        incrementPlayCount: Boolean
    ) {
        watchMutationMutex.withLock {
            recordPlaybackLocked(item, positionMs, durationMs, incrementPlayCount)
        }
    }

    // Caller must hold watchMutationMutex.
    private suspend fun recordPlaybackLocked(
        item: PlaybackItem,
        positionMs: Long,
        durationMs: Long,
        incrementPlayCount: Boolean
    ) {
        // The edit block decodes the raw stored JSON, which holds protected items, so stored
        // entries are compared through storedKey rather than favoriteKey.
        val key = favoriteKey(item)
        val now = System.currentTimeMillis()
        context.fireM3UStore.edit { prefs ->
            val current = prefs[watchHistoryKey]
                ?.let { runCatching { json.decodeFromString<List<WatchHistoryItem>>(it) }.getOrDefault(emptyList()) }
                .orEmpty()
                .filterNot { storedKey(it.item) == key }
            // The newest entry goes first and any older entry for the same item is dropped, so
            // each item appears once. Live items always record position 0.
            val next = listOf(WatchHistoryItem(item, now, if (item.isLive) 0L else positionMs.coerceAtLeast(0L))) + current
            prefs[watchHistoryKey] = json.encodeToString(
                next.take(MAX_WATCH_HISTORY_ITEMS).map { it.copy(item = credentialCipher.protect(it.item)) }
            )

            val progress = prefs[watchProgressKey]
                ?.let { runCatching { json.decodeFromString<List<WatchProgress>>(it) }.getOrDefault(emptyList()) }
                .orEmpty()
            val existing = progress.firstOrNull { storedKey(it.item) == key }
            // The duration never shrinks: a call with 0 ms and a stored 3_600_000 ms keeps
            // 3_600_000.
            val safeDuration = durationMs.coerceAtLeast(existing?.durationMs ?: 0L)
            // A counted play reported at position 0 keeps the stored position. For example,
            // recordPlayback(item) with a stored 120_000 ms leaves 120_000 and adds one to
            // playCount. Calls that do not count a play take the given position as it is, clamped
            // to zero.
            val safePosition = when {
                !incrementPlayCount -> positionMs.coerceAtLeast(0L)
                positionMs.coerceAtLeast(0L) > 0L -> positionMs.coerceAtLeast(0L)
                else -> existing?.positionMs ?: 0L
            }
            // Live items are never marked completed.
            val completed = !item.isLive && when {
                safeDuration > 0L -> isPlaybackComplete(safePosition, safeDuration)
                // With an unknown duration, keep the stored completed state
                // as long as the position is unchanged.
                existing != null && safePosition == existing.positionMs -> existing.completed
                else -> false
            }
            // Completed items are stored with position 0. The first-watched time is kept from the
            // existing record unless it is missing or not positive, in which case it is set to
            // now.
            val updated = WatchProgress(
                item = credentialCipher.protect(item),
                positionMs = if (completed) 0L else safePosition,
                durationMs = safeDuration,
                completed = completed,
                playCount = (existing?.playCount ?: 0) + if (incrementPlayCount) 1 else 0,
                firstWatchedAtMs = existing?.firstWatchedAtMs?.takeIf { it > 0 } ?: now,
                lastWatchedAtMs = now
            )
            // The updated record moves to the front, and only the most recent
            // MAX_WATCH_PROGRESS_ITEMS records are kept.
            val nextProgress = (listOf(updated) + progress.filterNot { storedKey(it.item) == key })
                .take(MAX_WATCH_PROGRESS_ITEMS)
            prefs[watchProgressKey] = json.encodeToString(nextProgress)
        }
    }

    /**
     * Items without a connection id are passed through credentialCipher.reveal before their key is
     * computed; items that have one are keyed as they are.
     */
    private fun storedKey(stored: PlaybackItem): String = if (stored.sourceConnectionId.isNullOrBlank()) favoriteKey(credentialCipher.reveal(stored)) else favoriteKey(stored)

    /** Marks an item watched or unwatched without counting a play. */
    suspend fun markWatched(item: PlaybackItem, watched: Boolean) = watchMutationMutex.withLock {
        // Marking an item watched sets its position to the known duration. When no duration is
        // stored, recordPlaybackLocked cannot decide completion, so the item is flagged completed
        // directly afterwards.
        val existing = watchProgress.first().firstOrNull { favoriteKey(it.item) == favoriteKey(item) }
        recordPlaybackLocked(
            item = item,
            positionMs = if (watched) existing?.durationMs ?: 0L else 0L,
            durationMs = existing?.durationMs ?: 0L,
            incrementPlayCount = false
        )
        if (watched && (existing?.durationMs ?: 0L) == 0L) updateProgressCompletionLocked(item, completed = true)
    }

    suspend fun removeFromContinueWatching(item: PlaybackItem) = watchMutationMutex.withLock {
        updateProgressCompletionLocked(item, completed = true)
    }

    /**
     * Callers must hold watchMutationMutex. Only records whose key matches the item are changed;
     * an item with no progress record is left absent.
     */
    private suspend fun updateProgressCompletionLocked(item: PlaybackItem, completed: Boolean) {
        val next = watchProgress.first().map { progress ->
            if (favoriteKey(progress.item) == favoriteKey(item)) {
                // Resetting the position with completed = true keeps the play count and timestamps
                // unchanged.
                progress.copy(positionMs = 0L, completed = completed)
            } else progress
        }
        context.fireM3UStore.edit { prefs ->
            prefs[watchProgressKey] = json.encodeToString(next.map { it.copy(item = credentialCipher.protect(it.item)) })
        }
    }

    suspend fun toggleHidden(item: PlaybackItem) {
        val key = favoriteKey(item)
        val current = hiddenItemKeys.first()
        // Calling this twice in a row on the same item restores the original set.
        val next = if (key in current) current - key else current + key
        context.fireM3UStore.edit { it[hiddenItemsKey] = json.encodeToString(next) }
    }

    suspend fun restoreHiddenItems(connectionId: String) {
        context.fireM3UStore.edit { prefs ->
            val current = prefs[hiddenItemsKey]?.let { json.decodeFromString<Set<String>>(it) }.orEmpty()
            // Only hidden keys that carry this connection's id prefix are removed; hidden items
            // from other connections stay hidden.
            prefs[hiddenItemsKey] = json.encodeToString(current.filterNot { it.startsWith("$connectionId\n") }.toSet())
        }
    }

    suspend fun saveCollection(collection: UserCollection) {
        // A collection with the same id is replaced instead of duplicated.
        val current = userCollections.first().filterNot { it.id == collection.id }
        context.fireM3UStore.edit { saveCollection(it, current, collection) }
    }

    /** Saves all collections in a single edit, dropping duplicate ids. */
    suspend fun saveCollections(collections: List<UserCollection>) {
        context.fireM3UStore.edit { preferences ->
            preferences[collectionsKey] = json.encodeToString(collections.distinctBy { it.id })
        }
    }
    suspend fun deleteCollection(id: String) {
        val next = userCollections.first().filterNot { it.id == id }
        context.fireM3UStore.edit { it[collectionsKey] = json.encodeToString(next) }
    }

    suspend fun toggleCollectionItem(collection: UserCollection, item: PlaybackItem) {
        val key = favoriteKey(item)
        // A toggle adds the item's key if it is missing and removes it if present. The collection
        // passed in is the one updated, so any stale copy overwrites the stored collection with
        // the same id.
        val itemKeys = if (key in collection.itemKeys) collection.itemKeys - key else collection.itemKeys + key
        saveCollection(collection.copy(itemKeys = itemKeys))
    }

    suspend fun setPinnedGroups(ids: List<String>) {
        // distinct keeps the first occurrence of each id, so the given pin order is preserved.
        context.fireM3UStore.edit { it[pinnedGroupsKey] = json.encodeToString(ids.distinct()) }
    }

    suspend fun saveNavigationState(state: NavigationState) {
        // Only one state is kept for each pair of connection and destination; saving replaces the
        // earlier one.
        val current = navigationStates.first().filterNot { it.sourceConnectionId == state.sourceConnectionId && it.destination == state.destination }
        context.fireM3UStore.edit { saveNavigationState(it, current, state) }
    }

    suspend fun clearWatchHistory() {
        // History, progress and resume positions are cleared together in one edit, so no leftover
        // progress can outlive its history entry.
        watchMutationMutex.withLock {
            context.fireM3UStore.edit { prefs ->
                prefs[watchHistoryKey] = json.encodeToString(emptyList<WatchHistoryItem>())
                prefs[watchProgressKey] = json.encodeToString(emptyList<WatchProgress>())
                prefs[resumeKey] = json.encodeToString(emptyMap<String, Long>())
            }
        }
    }

    suspend fun preferredAudioLanguage(): String? = context.fireM3UStore.data.first()[preferredAudioLanguageKey]
    suspend fun preferredSubtitleLanguage(): String? = context.fireM3UStore.data.first()[preferredSubtitleLanguageKey]
    suspend fun savePreferredAudioLanguage(language: String?) {
        context.fireM3UStore.edit(ConnectionStoreSavePreferredAudioLanguage(language, this))
    }
    suspend fun savePreferredSubtitleLanguage(language: String?) {
        context.fireM3UStore.edit(ConnectionStoreSavePreferredSubtitleLanguage(language, this))
    }

    suspend fun setShowRegionRestrictedChannels(show: Boolean) {
        context.fireM3UStore.edit { it[showRegionRestrictedChannelsKey] = show }
    }

    suspend fun toggleFavorite(item: PlaybackItem) {
        watchMutationMutex.withLock {
            val current = favoriteItems.first()
            val key = favoriteKey(item)
            // Favorites are matched by favoriteKey, not by object equality, so a changed copy of a
            // favorited item still removes it.
            val next = if (current.any { favoriteKey(it) == key }) current.filterNot { favoriteKey(it) == key } else current + item
            context.fireM3UStore.edit { it[favoritesKey] = json.encodeToString(next.map(credentialCipher::protect)) }
        }
    }

    /**
     * Missing or unreadable resume JSON gives an empty map instead of an error.
     */
    private suspend fun resumePositions(): Map<String, Long> = context.fireM3UStore.data.first()[resumeKey]
        ?.let { runCatching { json.decodeFromString<Map<String, Long>>(it) }.getOrDefault(emptyMap()) }
        .orEmpty()

    private companion object {
        // History keeps the 40 most recent items and progress keeps 500; older entries drop off
        // the end of each list on the next recorded playback.
        const val MAX_WATCH_HISTORY_ITEMS = 40
        const val MAX_WATCH_PROGRESS_ITEMS = 500
    }
}
