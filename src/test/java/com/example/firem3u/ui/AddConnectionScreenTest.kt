/*
 * Drives the add-connection form of MainActivity in a 960 by 540 dp landscape layout and checks
 * what ConnectionStore holds afterwards. A rule ordered ahead of the activity rule installs the
 * key store stub, makes the media session unbindable and clears the stored preferences, so each
 * test starts on Home with no connection; it closes the ProviderServer afterwards. Tests find
 * controls by test tag and wait up to ten seconds for results that arrive asynchronously. Saved
 * connections are read as the first value of the store's flow.
 */
package com.example.firem3u.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.edit
import androidx.media3.session.MediaSessionService
import com.example.firem3u.MainActivity
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.data.fireM3UStore
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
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
import stubs.ProviderServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AddConnectionScreenTest {
    private val server = ProviderServer()
    private val store by lazy { ConnectionStore(RuntimeEnvironment.getApplication()) }
    private val playlistUrl = server.url("provider/playlist.m3u")

    // The app starts with no connection saved, so Home offers to add one.
    @get:Rule(order = 0) val setup = object : ExternalResource() {
        // Order 0 makes this rule wrap the activity rule, so the store is cleared before the
        // activity launches.
        override fun before(): Unit = runBlocking {
            stubs.AndroidKeyStoreProvider.install()
            val app = RuntimeEnvironment.getApplication()
            // No playback session under Robolectric: the controller's bind fails and the app goes on without it.
            shadowOf(app).declareActionUnbindable(MediaSessionService.SERVICE_INTERFACE)
            // Clearing the preference store removes any connection an earlier test saved.
            app.fireM3UStore.edit { it.clear() }
        }
        override fun after() = server.close()
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Blocks for the first emission of the store's connection flow, which is its current list.
     */
    private fun saved() = runBlocking { store.connections.first() }

    private fun openForm() {
        // Home offers the add button only once it has loaded with no connection.
        rule.waitUntilAtLeastOneExists(hasTestTag("home-add-connection"), 10_000)
        rule.onNodeWithTag("home-add-connection").performClick()
    }

    private fun type(tag: String, text: String) = rule.onNodeWithTag(tag).performTextInput(text)

    @Test
    fun testedM3uConnectionIsSavedAndSelected() {
        openForm()
        type("connection-name", "Stub playlist")
        type("connection-url", playlistUrl)
        // The connection is tested before it is saved; Save is pressed only after "Connection
        // works" appears.
        rule.onNodeWithTag("connection-test").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Connection works"), 10_000)
        rule.onNodeWithTag("connection-save").performClick()
        rule.waitUntil(10_000) { saved().isNotEmpty() }
        assertEquals(listOf("Stub playlist" to playlistUrl), saved().map { it.name to it.url })
        // Back on Home with it selected: the bar's entries that need a connection are enabled.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithTag("nav-live").assertIsEnabled() }.isSuccess }
    }

    @Test
    fun theDemoLibraryIsAddedWithTheOpenIptvTestPlaylistAndSelected() {
        openForm()
        rule.onNodeWithTag("connection-add-demo").performClick()
        // The demo button saves two connections at once, so the wait is for both.
        rule.waitUntil(10_000) { saved().size == 2 }
        assertEquals(setOf("demo-movies-series", "open-iptv-test"), saved().map { it.id }.toSet())
        // Back on Home with the demo selected: its live channels list.
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithTag("nav-live").assertIsEnabled() }.isSuccess }
        rule.onNodeWithTag("nav-live").performClick()
        // The demo's live list shows "Playback Test Channel" once the bar entry is opened.
        rule.waitUntilAtLeastOneExists(hasText("Playback Test Channel"), 10_000)
    }

    @Test
    fun theOpenIptvTestPlaylistIsAddedAlone() {
        openForm()
        rule.onNodeWithTag("connection-add-open-iptv").performClick()
        rule.waitUntil(10_000) { saved().isNotEmpty() }
        // This button adds only the open IPTV test playlist and no demo library.
        assertEquals(listOf("open-iptv-test"), saved().map { it.id })
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithTag("nav-live").assertIsEnabled() }.isSuccess }
    }

    @Test
    fun wrongXtreamPasswordShowsTheProviderErrorAndSavesNothing() {
        openForm()
        rule.onNodeWithTag("connection-type-xtream").performClick()
        type("connection-name", "Stub Xtream")
        // The provider server's base URL is the Xtream address, and "wrong" is a password it
        // rejects.
        type("connection-url", server.baseUrl)
        type("connection-username", "alice")
        type("connection-password", "wrong")
        // Save alone checks the Xtream credentials: the provider's rejection is shown and nothing
        // is stored.
        rule.onNodeWithTag("connection-save").performClick()
        rule.waitUntilAtLeastOneExists(hasText("The server rejected the username or password"), 10_000)
        assertEquals(emptyList<IptvConnection>(), saved())
    }

    @Test
    fun emptyUrlIsRefused() {
        openForm()
        type("connection-name", "No address")
        // With no URL entered, Save shows a validation message at once and the store stays empty.
        rule.onNodeWithTag("connection-save").performClick()
        rule.onNodeWithText("Enter the playlist URL").assertExists()
        assertEquals(emptyList<IptvConnection>(), saved())
    }

    @Test
    fun editingKeepsTheId() {
        val existing = IptvConnection("m3u-1", "Old name", ConnectionType.M3U, url = playlistUrl)
        // The connection is written straight to the store, then reached through Settings, whose
        // edit entry is tagged with the connection's id.
        runBlocking { store.saveConnection(existing) }
        rule.waitUntilAtLeastOneExists(hasTestTag("home-header-settings"), 10_000)
        rule.onNodeWithTag("home-header-settings").performClick()
        rule.waitUntilAtLeastOneExists(hasTestTag("settings-provider-edit-m3u-1"), 10_000)
        rule.onNodeWithTag("settings-provider-edit-m3u-1").performClick()
        // The old name is cleared first; otherwise the typed text would be added to it.
        rule.onNodeWithTag("connection-name").performTextClearance()
        type("connection-name", "New name")
        rule.onNodeWithTag("connection-save").performClick()
        rule.waitUntil(10_000) { saved().singleOrNull()?.name == "New name" }
        // Only the name changes: id, type and URL are kept, and no second entry is created.
        assertEquals(listOf(existing.copy(name = "New name")), saved())
    }
}
