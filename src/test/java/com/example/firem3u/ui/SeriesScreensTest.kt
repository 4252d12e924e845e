/*
 * Checks series browsing on a stub Xtream account: the series list, season tabs, episode rows, the
 * player's controls, watched marks, the remembered group and the Portuguese filter. Setup keeps
 * the store AppSetup hands to its block in the store field, shows every catalog, leaves touch mode
 * off and gives the playback service no binder. All of this runs before MainActivity starts. The
 * tests open a series through the sidebar, wait for episode titles, and then check focus, layout,
 * or values read back from the store.
 */
package com.example.firem3u.ui

import android.content.ComponentName
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import com.example.firem3u.AppSetup
import com.example.firem3u.MainActivity
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.service.PlaybackService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ProviderServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SeriesScreensTest {
    private val provider = ProviderServer()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Assigned inside AppSetup's block, so it is only usable once the rule has run; reading it
     * earlier throws.
     */
    private lateinit var store: ConnectionStore

    /** The stub provider's Xtream account as the only connection, every catalog shown, no touch mode (a TV). */
    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(AppSetup {
        store = this
        saveConnection(IptvConnection("x", "Stub Xtream", ConnectionType.XTREAM, provider.baseUrl, "alice", "s3cret pass"))
        // Turned off so non-Portuguese series show. portugueseOnlyHidesOtherSeries turns it back
        // on.
        setPortugueseCatalogOnly(false)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // No playback service: under the test dispatcher the player's MediaController calls can resume off
        // the main thread and fail; playing is the player's to test, here only the screen it opens.
        val app = RuntimeEnvironment.getApplication()
        // A null binder for the service's component means binding never yields a service.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), null)
    }).around(compose)

    @After fun tearDown() = provider.close()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Returns once the first episode of season one is listed, meaning the details screen has
     * loaded.
     */
    private fun openSeries() {
        compose.onNodeWithTag("nav-series").performClick()
        waitForText("Harbor Lights")
        compose.onNodeWithText("Harbor Lights").performClick()
        waitForText("Harbor Lights - S01E01 - Pilot")
    }

    @Test
    fun browsesSeriesSeasonsAndPlaysAnEpisode() {
        openSeries()
        compose.onNodeWithText("Harbor Lights - S01E02 - Fog").assertExists()
        compose.onNodeWithTag("season-2").performClick()
        waitForText("Harbor Lights - S02E01 - Return")
        // The player opens on the episode; back returns to the details with it focused.
        compose.onNodeWithTag("episode:9021").performClick()
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasTestTag("player-title") and hasText("Harbor Lights - S02E01 - Return")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitForText("Harbor Lights - S02E01 - Return")
        // Back must restore focus to the episode that was played.
        compose.onNodeWithTag("episode:9021").assertIsFocused()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun anEpisodesControlsAreReadableAndTheRemoteReachesBackToSeries() {
        openSeries()
        compose.onNodeWithTag("episode:9011").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("player-back-to-series").fetchSemanticsNodes().isNotEmpty() }
        // Each control's label is laid out whole, on one line.
        val controls = listOf("play-pause", "seek-back", "seek-forward", "audio", "subtitles", "favorite", "next-episode", "back-to-series")
        for (control in controls) {
            val layouts = mutableListOf<TextLayoutResult>()
            // The action fills the list with the node's text layouts. single() fails unless there
            // is exactly one.
            compose.onNodeWithTag("player-$control").fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
            // The control's name is the failure message.
            assertEquals(control, 1, layouts.single().lineCount)
        }
        // From Play, Right moves along the row to "Back to series", which then shows on screen and leads back.
        repeat(controls.size - 1) { compose.onRoot().performKeyInput { pressKey(Key.DirectionRight) } }
        val back = compose.onNodeWithTag("player-back-to-series").assertIsFocused()
        compose.waitForIdle()
        // The control's right edge must lie within the root's, so it is not clipped off screen.
        assertTrue(back.getBoundsInRoot().right <= compose.onRoot().getBoundsInRoot().right)
        // Enter activates the focused control, and the series details with season one's episodes
        // must show again.
        compose.onRoot().performKeyInput { pressKey(Key.Enter) }
        waitForText("Harbor Lights - S01E02 - Fog")
    }

    @Test
    fun markingAnEpisodeWatchedIsStored() {
        openSeries()
        // [0] is the first episode's button. The store check below expects "episode:9011".
        compose.onAllNodesWithText("Mark watched")[0].performClick()
        waitForText("Mark unwatched")
        val progress = runBlocking { store.watchProgress.first() }
        // single() fails unless exactly one progress entry matches this episode.
        assertTrue(progress.single { it.item.id == "episode:9011" }.completed)
        compose.onNodeWithText("Watched").assertExists()
    }

    @Test
    fun theChosenGroupIsKeptForTheNextVisit() {
        compose.onNodeWithTag("nav-series").performClick()
        waitForText("Series Drama")
        compose.onNodeWithText("Series Drama").performClick()
        compose.onNodeWithTag("nav-home").performClick()
        compose.onNodeWithTag("nav-series").performClick()
        // Selected again: its name shows in the sidebar and as the header.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Series Drama").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun portugueseOnlyHidesOtherSeries() {
        // Written after the activity has started, so the series screen must apply the stored
        // setting when it opens.
        runBlocking { store.setPortugueseCatalogOnly(true) }
        compose.onNodeWithTag("nav-series").performClick()
        waitForText("No titles with Portuguese audio or subtitles found.")
    }
}
