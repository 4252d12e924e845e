/*
 * Checks that the home screen builds its shelves from the stored history and favourites of the
 * selected connection, and that a shelf card opens the player. Before MainActivity starts, the
 * rule saves the playlist and the demo library, records two live channels as played and favourites
 * one demo movie. The tests wait for shelf tags, then either click a provider card to switch
 * connections or click a shelf card and poll until the player shows its title.
 */
package com.example.firem3u.ui

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import android.os.Looper
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.firem3u.AppSetup
import com.example.firem3u.MainActivity
import com.example.firem3u.data.AppRepository
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ProviderServer

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class HomeScreenTest {
    private val provider = ProviderServer()
    private val m3u = IptvConnection("m3u", "Stub M3U", ConnectionType.M3U, url = provider.url("provider/playlist.m3u"))
    private val compose = createAndroidComposeRule<MainActivity>()

    // Before the start: the playlist (selected) with two channels watched, the demo library with a favourite movie.
    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(AppSetup {
        saveConnection(m3u)
        saveConnection(AppSetup.DEMO)
        // A repository built directly against the application loads the same catalogs the app
        // does, so the seeded history and favourite refer to real catalog items.
        val repository = AppRepository(RuntimeEnvironment.getApplication())
        // take(2) records at most the first two channels; a shorter playlist records fewer.
        repository.liveCatalog(m3u).items.take(2).forEach { recordPlayback(it) }
        toggleFavorite(repository.movieCatalog(AppSetup.DEMO).items.first())
    }).around(compose)

    @After fun tearDown() = provider.close()

    @Test
    fun showsTheShelvesOfTheSelectedConnectionAndSwitches() {
        // waitUntilExactlyOneExists also fails if the shelf appears more than once.
        compose.waitUntilExactlyOneExists(hasTestTag("home-shelf-channels"), 10_000)
        compose.onNodeWithText("News One HD").assertExists()
        compose.onNodeWithTag("provider-card-${AppSetup.DEMO.id}").performClick()
        compose.waitUntilExactlyOneExists(hasTestTag("home-shelf-favorites"), 10_000)
        // After switching to the demo library, the channels shelf must be gone, since only the
        // playlist's channels were recorded.
        compose.onNodeWithTag("home-shelf-channels").assertDoesNotExist()
    }

    @Test
    fun playingAShelfItemOpensThePlayerForIt() {
        compose.waitUntilExactlyOneExists(hasTestTag("home-shelf-channels"), 10_000)
        // item-1 is the second card. Its title is read from semantics rather than hard-coded, so
        // the check follows whatever order the shelf uses.
        val card = compose.onNodeWithTag("home-shelf-channels-item-1")
        val title = card.fetchSemanticsNode().config[SemanticsProperties.Text].first().text
        card.performClick()
        // The session's messages run on the main looper while the player opens.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            runCatching { compose.onNodeWithTag("player-title").assertTextEquals(title) }.isSuccess
        }
        // Playing replaces the home screen rather than overlaying it.
        compose.onNodeWithTag("home-screen").assertDoesNotExist()
    }
}
