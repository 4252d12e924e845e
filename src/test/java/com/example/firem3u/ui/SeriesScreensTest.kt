package com.example.firem3u.ui

import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ProviderServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SeriesScreensTest {
    private val provider = ProviderServer()
    private val compose = createAndroidComposeRule<MainActivity>()
    private lateinit var store: ConnectionStore

    /** The stub provider's Xtream account as the only connection, every catalog shown, no touch mode (a TV). */
    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(AppSetup {
        store = this
        saveConnection(IptvConnection("x", "Stub Xtream", ConnectionType.XTREAM, provider.baseUrl, "alice", "s3cret pass"))
        setPortugueseCatalogOnly(false)
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    }).around(compose)

    @After fun tearDown() = provider.close()

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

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
        // Playing leaves the details for the player; back returns to them with the played episode focused.
        compose.onNodeWithTag("episode:9021").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("episode:9021").fetchSemanticsNodes().isEmpty() }
        compose.activity.onBackPressedDispatcher.onBackPressed()
        waitForText("Harbor Lights - S02E01 - Return")
        compose.onNodeWithTag("episode:9021").assertIsFocused()
    }

    @Test
    fun markingAnEpisodeWatchedIsStored() {
        openSeries()
        compose.onAllNodesWithText("Mark watched")[0].performClick()
        waitForText("Mark unwatched")
        val progress = runBlocking { store.watchProgress.first() }
        assertTrue(progress.single { it.item.id == "episode:9011" }.completed)
        compose.onNodeWithText("Watched").assertExists()
    }

    @Test
    fun portugueseOnlyHidesOtherSeries() {
        runBlocking { store.setPortugueseCatalogOnly(true) }
        compose.onNodeWithTag("nav-series").performClick()
        waitForText("No titles with Portuguese audio or subtitles found.")
    }
}
