/*
 * Checks ConnectionStore's persistence against the real preferences file. This covers connections
 * and the default, favourites, history and progress, collections, hidden items, pinned groups,
 * navigation states, language and catalog settings, and migration of old plain records. setUp
 * installs AndroidKeyStoreProvider and empties the file before building a store, so each test
 * starts clean. raw() reads every stored value as text, which lets tests prove secrets and URLs
 * are not written in plain form. Items belong to a connection through sourceConnectionId, which
 * deleting and restoring use to pick what to remove.
 */
package com.example.firem3u.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.NavigationState
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.UserCollection
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ConnectionStoreTest {
    private lateinit var context: Context
    private lateinit var store: ConnectionStore

    @Before
    fun setUp() = runBlocking {
        // Installed before the store is created, since the store encrypts what it saves.
        AndroidKeyStoreProvider.install()
        context = RuntimeEnvironment.getApplication()
        context.fireM3UStore.edit { it.clear() }
        store = ConnectionStore(context)
    }

    /**
     * The username and password carry the id, so raw() can look for one connection's secret by
     * name.
     */
    private fun xtream(id: String, enabled: Boolean = true) =
        IptvConnection(id, "Provider $id", ConnectionType.XTREAM, "http://iptv.test", "user-$id", "secret-$id", enabled)

    /**
     * Each item's URL includes its id, so a raw() check can look for one exact URL.
     */
    private fun item(id: String, source: String? = "a", live: Boolean = false) =
        PlaybackItem(id = id, title = "Title $id", url = "http://iptv.test/movie/user/secret/$id.mp4", sourceConnectionId = source, isLive = live)

    /**
     * Joins the stored values only, not the keys; a plain credential or URL anywhere in them makes
     * a contains check true.
     */
    private suspend fun raw(): String = context.fireM3UStore.data.first().asMap().values.joinToString("\n")

    @Test
    fun connectionsAreSavedEditedAndEncrypted() = runBlocking {
        store.saveConnection(xtream("a", enabled = false))
        store.saveConnection(xtream("b"))
        store.saveConnection(xtream("a").copy(name = "Renamed"))
        // Re-saving a lists it after b, so an edited connection is replaced and moved last rather
        // than kept in its first place.
        assertEquals(listOf("b", "a"), store.connections.first().map { it.id })
        assertEquals(xtream("a").copy(name = "Renamed"), store.connections.first().last())
        // The first enabled connection becomes the default; picking another replaces it.
        assertEquals("b", store.defaultConnectionId.first())
        store.setDefaultConnection("a")
        assertEquals("a", store.defaultConnectionId.first())
        // Neither a password nor a username shows up in the stored text.
        assertFalse(raw().contains("secret-a"))
        assertFalse(raw().contains("user-b"))
    }

    @Test
    fun deletePurgesEveryListOfThatConnectionOnly() = runBlocking {
        store.saveConnection(xtream("a"))
        store.saveConnection(xtream("b"))
        // Every list gets one entry for each connection, so the delete can be shown to take only
        // a's entries.
        for (source in listOf("a", "b")) {
            val item = item("1", source)
            store.toggleFavorite(item)
            store.recordPlayback(item, 60_000L, 600_000L, incrementPlayCount = true)
            store.saveResumePosition(item, 60_000L)
            store.saveCollection(UserCollection(id = "c$source", sourceConnectionId = source, name = "Mine"))
            store.toggleHidden(item("2", source))
            store.saveNavigationState(NavigationState(sourceConnectionId = source, destination = "live"))
        }
        // Pinned group ids are the connection id and the group id joined by a newline.
        store.setPinnedGroups(listOf("a\nnews", "b\nnews"))

        store.deleteConnection("a")

        assertEquals(listOf("b"), store.connections.first().map { it.id })
        // a was the default as the first enabled connection, and deleting it moves the default to
        // b.
        assertEquals("b", store.defaultConnectionId.first())
        assertEquals(listOf("b"), store.favoriteItems.first().map { it.sourceConnectionId })
        assertEquals(listOf("b"), store.watchHistory.first().map { it.item.sourceConnectionId })
        assertEquals(listOf("b"), store.watchProgress.first().map { it.item.sourceConnectionId })
        // A missing resume position reads as 0, not null.
        assertEquals(0L, store.resumePosition(item("1", "a")))
        assertEquals(60_000L, store.resumePosition(item("1", "b")))
        assertEquals(listOf("cb"), store.userCollections.first().map { it.id })
        // Hidden keys use the same connection-newline-id form.
        assertEquals(setOf("b\n2"), store.hiddenItemKeys.first())
        assertEquals(listOf("b\nnews"), store.pinnedGroupIds.first())
        assertEquals(listOf("b"), store.navigationStates.first().map { it.sourceConnectionId })
    }

    @Test
    fun favoritesToggleAndComeBackPlayable() = runBlocking {
        val bound = item("1")
        // An item with no source connection is stored and read back too.
        val loose = item("2", source = null)
        store.toggleFavorite(bound)
        store.toggleFavorite(loose)
        // Both are stored encrypted and read back with their original, playable URLs.
        assertFalse(raw().contains(bound.url))
        // Favourites come back in the order they were added.
        assertEquals(listOf(bound, loose), store.favoriteItems.first())
        store.toggleFavorite(bound)
        assertEquals(listOf(loose), store.favoriteItems.first())
    }

    @Test
    fun playbackFillsHistoryProgressAndResume() = runBlocking {
        val movie = item("1")
        store.recordPlayback(movie, 120_000L, 1_000_000L, incrementPlayCount = true)
        assertEquals(listOf(movie), store.watchHistory.first().map { it.item })
        val progress = store.watchProgress.first().single()
        assertEquals(movie, progress.item)
        assertEquals(120_000L, progress.positionMs)
        // incrementPlayCount true took the count from nothing to 1.
        assertEquals(1, progress.playCount)
        assertFalse(progress.completed)

        // Resume positions under 10 s are not saved.
        store.saveResumePosition(movie, 9_999L)
        assertEquals(0L, store.resumePosition(movie))
        store.saveResumePosition(movie, 120_000L)
        assertEquals(120_000L, store.resumePosition(movie))
        store.clearResumePosition(movie)
        assertEquals(0L, store.resumePosition(movie))

        // Playing to the end completes the item, which leaves continue watching.
        store.recordPlayback(movie, 990_000L, 1_000_000L, incrementPlayCount = false)
        store.watchProgress.first().single().let {
            assertTrue(it.completed)
            assertEquals(0L, it.positionMs)
        }
        store.markWatched(movie, false)
        // markWatched sets completed either way, whatever the position.
        assertFalse(store.watchProgress.first().single().completed)
        store.markWatched(movie, true)
        assertTrue(store.watchProgress.first().single().completed)

        val episode = item("2")
        store.recordPlayback(episode, 300_000L, 1_000_000L, incrementPlayCount = true)
        // Removing the episode from continue watching marks it completed but keeps its play count
        // of 1.
        store.removeFromContinueWatching(episode)
        store.watchProgress.first().first { it.item == episode }.let {
            assertTrue(it.completed)
            assertEquals(1, it.playCount)
        }

        store.clearWatchHistory()
        assertTrue(store.watchHistory.first().isEmpty())
        // Clearing the history empties the progress list as well.
        assertTrue(store.watchProgress.first().isEmpty())
    }

    @Test
    fun historyAndProgressAreCapped() = runBlocking {
        // Ids 0 to 500, each recorded after the last.
        repeat(501) { store.recordPlayback(item("$it"), 60_000L, 600_000L, incrementPlayCount = true) }
        val history = store.watchHistory.first()
        // History keeps only the 40 newest, newest first, so "500" leads.
        assertEquals(40, history.size)
        assertEquals("500", history.first().item.id)
        val progress = store.watchProgress.first()
        // Progress keeps 500 entries, so of the 501 only the oldest, "0", is dropped.
        assertEquals(500, progress.size)
        assertFalse(progress.any { it.item.id == "0" })
    }

    @Test
    fun collectionsAreSavedRenamedFilledAndDeleted() = runBlocking {
        val collection = UserCollection(id = "c1", sourceConnectionId = "a", name = "Kids")
        store.saveCollection(collection)
        store.saveCollection(collection.copy(name = "Family"))
        // The collection is read back from the store before it is passed in; the item is stored
        // under the key "a\n1".
        store.toggleCollectionItem(store.userCollections.first().single(), item("1"))
        assertEquals(listOf(collection.copy(name = "Family", itemKeys = listOf("a\n1"))), store.userCollections.first())
        store.toggleCollectionItem(store.userCollections.first().single(), item("1"))
        // A second toggle of the same item removes it and leaves an empty list.
        assertEquals(emptyList<String>(), store.userCollections.first().single().itemKeys)
        store.deleteCollection("c1")
        assertTrue(store.userCollections.first().isEmpty())
    }

    @Test
    fun hiddenPinnedAndNavigationStates() = runBlocking {
        store.toggleHidden(item("1"))
        store.toggleHidden(item("2"))
        store.toggleHidden(item("3", source = "b"))
        store.toggleHidden(item("2"))
        // Toggling 2 twice cancels out, which leaves a's 1 and b's 3.
        assertEquals(setOf("a\n1", "b\n3"), store.hiddenItemKeys.first())
        // Restoring for connection a clears only a's keys.
        store.restoreHiddenItems("a")
        assertEquals(setOf("b\n3"), store.hiddenItemKeys.first())

        store.setPinnedGroups(listOf("a\nnews", "a\nsport", "a\nnews"))
        // The duplicate is dropped and the first positions are kept.
        assertEquals(listOf("a\nnews", "a\nsport"), store.pinnedGroupIds.first())

        store.saveNavigationState(NavigationState(sourceConnectionId = "a", destination = "live", groupId = "news"))
        store.saveNavigationState(NavigationState(sourceConnectionId = "a", destination = "movies"))
        store.saveNavigationState(NavigationState(sourceConnectionId = "a", destination = "live", groupId = "sport"))
        // One state is kept per connection and destination: the later live state replaced the news
        // one and moved after movies.
        assertEquals(listOf("movies" to null, "live" to "sport"), store.navigationStates.first().map { it.destination to it.groupId })
    }

    @Test
    fun languagesAndCatalogSettings() = runBlocking {
        store.savePreferredAudioLanguage("por")
        store.savePreferredSubtitleLanguage("eng")
        assertEquals("por", store.preferredAudioLanguage())
        assertEquals("eng", store.preferredSubtitleLanguage())
        // A blank language clears the setting, so it reads back as null.
        store.savePreferredSubtitleLanguage(" ")
        assertNull(store.preferredSubtitleLanguage())

        // Both flags are true on a fresh store.
        assertTrue(store.portugueseCatalogOnly.first())
        assertTrue(store.showRegionRestrictedChannels.first())
        store.setPortugueseCatalogOnly(false)
        store.setShowRegionRestrictedChannels(false)
        assertFalse(store.portugueseCatalogOnly.first())
        assertFalse(store.showRegionRestrictedChannels.first())
    }

    @Test
    fun legacyPlainCredentialsAreMigrated() = runBlocking {
        val legacy = item("1")
        context.fireM3UStore.edit {
            // Written straight into the file with the store's own key and Json, without
            // saveConnection, so the values sit in plain text as old data would.
            it[store.connectionsKey] = store.json.encodeToString(listOf(xtream("a")))
            // An old history record has a position but no play count and no progress entry.
            it[store.watchHistoryKey] = """[{"item":${store.json.encodeToString(legacy)},"watchedAtMs":5,"positionMs":70000}]"""
        }
        store.migrateLegacyCredentials()
        assertFalse(raw().contains("secret-a"))
        assertFalse(raw().contains(legacy.url))
        assertEquals(listOf(xtream("a")), store.connections.first())
        store.watchProgress.first().single().let {
            assertEquals(legacy, it.item)
            assertEquals(70_000L, it.positionMs)
            // Migration turned the old history record into progress with its 70 s position and a
            // play count of 1.
            assertEquals(1, it.playCount)
        }
    }
}
