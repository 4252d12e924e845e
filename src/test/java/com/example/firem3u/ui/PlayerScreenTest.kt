/*
 * Three Robolectric classes check the full-screen player: resuming a movie, applying an audio
 * choice and remembering its language, and switching channels from the live guide. Top-level
 * helpers read the app, store and player through getters. wait polls a condition while advancing
 * the main looper in 50 ms steps, and click repeats a lookup and click until it succeeds. Each
 * class seeds its connection, and where needed its progress, through AppSetup before MainActivity
 * launches. It then drives the UI by clicks or D-pad keys and checks both the player's state and
 * what ConnectionStore saved.
 */
package com.example.firem3u.ui

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.media3.common.C
import com.example.firem3u.AppSetup
import com.example.firem3u.MainActivity
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.playback.PlayerSession
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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
import java.time.Duration

private val app get() = RuntimeEnvironment.getApplication()
/**
 * Each access builds a new ConnectionStore over the application.
 */
private val store get() = ConnectionStore(app)
/**
 * Each access calls PlayerSession.state again, so reads see the current player rather than a
 * captured one.
 */
private val player get() = PlayerSession.state(app)

/** Waits for [condition], letting the looper's delayed work (the media session's messages) run meanwhile. */
private fun AndroidComposeTestRule<*, *>.wait(condition: () -> Boolean) = waitUntil(30_000) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    // A condition that throws counts as false, so assertions inside it are retried until they pass
    // or 30 seconds elapse.
    runCatching(condition).getOrDefault(false)
}

/**
 * The lambda runs again on each try, so the node is looked up afresh. A click that throws, for
 * example because its node is not there yet, is retried.
 */
private fun AndroidComposeTestRule<*, *>.click(node: () -> SemanticsNodeInteraction) = wait { node().performClick(); true }

/**
 * The id is fixed and the url varies per class. Tests compare the player's mediaId with this url.
 */
private fun movie(url: String) = PlaybackItem(id = "movie:stub", title = "Stub Movie", url = url, sourceConnectionId = AppSetup.DEMO.id, isLive = false)

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlayerScreenTest {
    private val provider = ProviderServer()
    private val movie = movie(provider.url("stream.ts"))
    private val compose = createAndroidComposeRule<MainActivity>()

    // The movie was left at one minute: its progress knows it, no resume point is saved yet.
    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(AppSetup {
        saveConnection(AppSetup.DEMO)
        // incrementPlayCount = false keeps the seeding from counting as a play.
        recordPlayback(movie, 60_000L, 600_000L, incrementPlayCount = false)
    }).around(compose)

    @After
    fun stop() = provider.close()

    @Test
    fun playsFromTheResumePointRecordsHistoryAndSavesThePositionOnLeaving() {
        // The first card on the continue shelf is the seeded movie.
        compose.click { compose.onNodeWithTag("home-shelf-continue-item-0") }
        compose.wait { player.currentMediaItem?.mediaId == movie.url }
        // The start position must equal the seeded 60_000 ms, which shows playback resumed rather
        // than starting at zero.
        assertEquals(60_000L, player.currentPosition)
        // The newest history entry must be this movie, which shows that opening it recorded
        // history.
        assertEquals(movie.id, runBlocking { store.watchHistory.first().first().item.id })
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.wait { compose.onNodeWithTag("home-screen").assertExists(); true }
        // After leaving, the saved resume point must equal 60_000 ms, the position played from.
        compose.wait { runBlocking { store.resumePosition(movie) } == 60_000L }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlayerTrackChoiceTest {
    private val provider = ProviderServer()
    private val movie = movie(provider.url("provider/streams/two-audio.ts"))
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(AppSetup {
        saveConnection(AppSetup.DEMO)
        recordPlayback(movie, 60_000L, 600_000L, incrementPlayCount = false)
    }).around(compose)

    @After
    fun stop() = provider.close()

    @Test
    fun anAudioChoiceIsAppliedAndItsLanguageRemembered() {
        compose.click { compose.onNodeWithTag("home-shelf-continue-item-0") }
        compose.click { compose.onNodeWithTag("player-audio") }
        // Both the tag and the text must match, picking the Portuguese row among the audio
        // choices.
        compose.click { compose.onNode(hasTestTag("player-audio-choice") and hasText("Portuguese")) }
        // The choice counts as applied once some override's track group has a first format whose
        // language is "pt".
        compose.wait { player.trackSelectionParameters.overrides.values.any { it.mediaTrackGroup.getFormat(0).language == "pt" } }
        compose.wait { runBlocking { store.preferredAudioLanguage() } == "pt" }
        // Played again, the stream starts with the remembered language preferred and no leftover choice.
        compose.waitForIdle()
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.wait { compose.onNodeWithTag("home-screen").assertExists(); true }
        // onFirst is used because the title may appear on more than one shelf.
        compose.click { compose.onAllNodesWithText("Stub Movie").onFirst() }
        // On the second play, the expected parameters are no overrides, exactly ["pt"] as the
        // preferred audio languages, and text tracks disabled.
        compose.wait { player.trackSelectionParameters.overrides.isEmpty() }
        assertEquals(listOf("pt"), player.trackSelectionParameters.preferredAudioLanguages)
        assertTrue(player.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT))
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlayerGuideTest {
    private val provider = ProviderServer()
    // This account's provider answers a category with its own channels, so Live TV loads Sports only when it is chosen.
    private val xtream = IptvConnection("xtream", "Stub provider", ConnectionType.XTREAM, provider.baseUrl, "alice", "s3cret pass")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(AppSetup { saveConnection(xtream) }).around(compose)

    @After
    fun stop() = provider.close()

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theGuideListsEveryGroupAndSwitchingAChannelPlaysIt() {
        // The live entry can be disabled while the app starts, so this waits until it can be
        // clicked.
        compose.wait { compose.onNodeWithTag("nav-live").assertIsEnabled(); true }
        compose.onNodeWithTag("nav-live").performClick()
        // OK on News 24 previews it, OK again plays it full screen.
        compose.click { compose.onAllNodesWithText("News 24").onFirst() }
        compose.wait { compose.onAllNodesWithTag("live-preview").fetchSemanticsNodes().isNotEmpty() }
        compose.click { compose.onAllNodesWithText("News 24").onFirst() }
        // Full screen is reached when the player's title is News 24 and the preview has closed.
        compose.wait { player.mediaMetadata.title == "News 24" && compose.onAllNodesWithTag("live-preview").fetchSemanticsNodes().isEmpty() }
        // The controls hide after a few seconds of playback; a remote key brings them back.
        compose.click {
            // Up is pressed only when the guide is missing. click repeats the whole block, so
            // controls that hide again between tries are brought back again.
            if (compose.onAllNodesWithTag("player-guide").fetchSemanticsNodes().isEmpty()) {
                compose.onRoot().performKeyInput { pressKey(Key.DirectionUp) }
            }
            compose.onNodeWithTag("player-guide")
        }
        compose.wait { compose.onNode(hasTestTag("immersive-guide-channel") and hasText("News 24")).assertExists(); true }
        // The schedule lists each later programme, a listing given twice as well.
        compose.onNode(hasScrollAction() and hasAnyDescendant(hasText("Weather Watch"))).performScrollToNode(hasText("Noon Report"))
        // Exactly two "Market Hour" nodes are expected.
        compose.onAllNodesWithText("Market Hour").assertCountEquals(2)
        // Choosing the group loads its channels inside the guide, where the channel can then be
        // clicked.
        compose.click { compose.onNode(hasTestTag("immersive-guide-group") and hasText("Sports")) }
        compose.click { compose.onNode(hasTestTag("immersive-guide-channel") and hasText("Sport Arena")) }
        compose.wait { player.mediaMetadata.title == "Sport Arena" }
        // Playing the chosen channel must close the guide while its title stays on screen.
        compose.onNodeWithTag("immersive-guide").assertDoesNotExist()
        compose.onNodeWithText("Sport Arena").assertExists()
    }
}
