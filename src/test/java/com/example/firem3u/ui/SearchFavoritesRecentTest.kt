/*
 * Checks search, favourites and recently watched against the demo library, with no provider
 * server. A plain ExternalResource, ordered before the compose rule, does the setup: it clears the
 * DataStore, blocks the media session binding, saves and selects the demo connection, and records
 * two plays. Only then does MainActivity start. Each test navigates by sidebar tags and checks
 * both the screen and the store's flows.
 */
package com.example.firem3u.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.media3.session.MediaSessionService
import com.example.firem3u.MainActivity
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.data.fireM3UStore
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SearchFavoritesRecentTest {
    /**
     * Lazy, so the store is built inside the Robolectric environment, when setup or a test first
     * uses it.
     */
    private val store by lazy { ConnectionStore(RuntimeEnvironment.getApplication()) }
    private val demo = IptvConnection("demo-movies-series", "Demo Movies & Series", ConnectionType.DEMO)
    /**
     * Builds a non-live item on the demo connection. The id is used both as the item id and in its
     * url.
     */
    private fun watched(id: String, title: String) = PlaybackItem(id, title, "http://cdn.example/$id.mp4", demo.id, isLive = false)

    // The demo library is saved and selected before the activity starts.
    @get:Rule(order = 0) val setup = object : ExternalResource() {
        override fun before(): Unit = runBlocking {
            // Installed before any store access in this block.
            stubs.AndroidKeyStoreProvider.install()
            val app = RuntimeEnvironment.getApplication()
            // No playback session under Robolectric: the controller's bind fails and the app goes on without it.
            shadowOf(app).declareActionUnbindable(MediaSessionService.SERVICE_INTERFACE)
            // Wipes every stored key first, so the test starts only from the state written below.
            app.fireM3UStore.edit { it.clear() }
            store.saveConnection(demo)
            store.setDefaultConnection(demo.id)
            // The order matters: "new" is recorded after "old", and the recent test expects the
            // later play first.
            store.recordPlayback(watched("old", "Older Film"))
            store.recordPlayback(watched("new", "Newest Film"))
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Passes once at least one node has the exact text, and fails after ten seconds.
     */
    private fun waitFor(text: String) = rule.waitUntilAtLeastOneExists(hasText(text), 10_000)

    private fun search(query: String) {
        // The search entry can be disabled while the app starts, so runCatching retries until it
        // is enabled.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithTag("nav-search").assertIsEnabled() }.isSuccess }
        rule.onNodeWithTag("nav-search").performClick()
        rule.onNodeWithTag("search-field").performTextInput(query)
        rule.onNodeWithTag("search-submit").performClick()
    }

    @Test
    fun searchShowsLiveMovieAndSeriesMatchesAndPlaysOne() {
        search("playback")
        // Each heading shows a count of one. The list is waited on in order, so a missing entry
        // fails at that entry.
        listOf("Live TV (1)", "Playback Test Channel", "Movies (1)", "Tears of Steel", "Series (1)", "Playback Lab").forEach(::waitFor)
        rule.onNodeWithText("Tears of Steel").performClick()
        rule.waitForIdle()
        // Opening a result must close search, so its field is gone.
        rule.onNodeWithTag("search-field").assertDoesNotExist()
    }

    @Test
    fun favouriteAddedInSearchShowsInFavouritesAndIsRemoved() {
        search("steel")
        waitFor("Tears of Steel")
        // The single result leaves one "Add favourite" button.
        rule.onNodeWithContentDescription("Add favourite").performClick()
        rule.waitUntil(5_000) { runBlocking { store.favoriteItems.first() }.isNotEmpty() }
        // Search is closed before the sidebar is used.
        rule.onNodeWithTag("search-close").performClick()
        rule.onNodeWithTag("nav-favorites").performClick()
        waitFor("Tears of Steel")
        rule.onNodeWithContentDescription("Remove favourite").performClick()
        rule.waitUntil(5_000) { runBlocking { store.favoriteItems.first() }.isEmpty() }
        // Removal must update both the store and the favourites screen.
        rule.onNodeWithText("Tears of Steel").assertDoesNotExist()
    }

    @Test
    fun lastPlayedComesFirstInRecentlyWatchedAndOpens() {
        rule.onNodeWithTag("nav-recent").performClick()
        waitFor("Newest Film")
        // recent-item-0 must be the play recorded last.
        rule.onNodeWithTag("recent-item-0").assert(hasText("Newest Film", substring = true))
        rule.onNodeWithTag("recent-item-1").assert(hasText("Older Film", substring = true))
        rule.onNodeWithTag("recent-item-0").performClick()
        rule.waitForIdle()
        // Opening an item leaves the recent screen, so its heading must be gone.
        assertEquals(0, rule.onAllNodes(hasText("Recently watched")).fetchSemanticsNodes().size)
    }
}
