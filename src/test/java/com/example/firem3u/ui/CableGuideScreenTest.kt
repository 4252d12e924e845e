/*
 * Tests the cable-style programme guide of MainActivity against a ProviderServer that answers the
 * Xtream API, with one saved Xtream account and touch mode off so focus follows D-pad keys.
 * openGuide opens the guide from the bar, waits for the stub's schedule and returns the time used
 * to work out the expected labels. Times are formatted with formatEpgInstant in the default time
 * zone, and the grid's window comes from cableGuideWindowStart and CABLE_GUIDE_WINDOW_MS. Playback
 * counts as started once the stream request reaches the server, which needs the main looper idled.
 */
package com.example.firem3u.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.test.platform.app.InstrumentationRegistry
import com.example.firem3u.AppSetup
import com.example.firem3u.MainActivity
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import java.util.TimeZone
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
class CableGuideScreenTest {
    private val server = ProviderServer()
    private val compose = createAndroidComposeRule<MainActivity>()

    // The Xtream connection from the stub is the only one, so the app starts with it selected; a TV has no touch mode.
    @get:Rule val rule: RuleChain = RuleChain.outerRule(AppSetup {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        saveConnection(IptvConnection("xt", "Stub Xtream", ConnectionType.XTREAM, server.baseUrl, "alice", "s3cret pass"))
    }).around(compose)

    @After fun stop() = server.close()

    /**
     * Formats a time the way the screen does, so expected labels match in any default time zone.
     */
    private fun time(ms: Long, pattern: String = "HH:mm") = formatEpgInstant(ms, pattern, TimeZone.getDefault())

    /**
     * Waits until at least one node shows the text; onNodeWithText would instead require exactly
     * one.
     */
    private fun waitForText(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** A programme card of the grid (the header repeats the focused programme's title). */
    private fun card(title: String) = compose.onNode(hasText(title) and hasClickAction())

    private fun openGuide(): Long {
        compose.onNodeWithTag("nav-guide").performClick()
        waitForText("Morning News")
        compose.waitForIdle()
        // The moment is taken just after the guide loads, so it stays close to the time the screen
        // used.
        return System.currentTimeMillis()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun guideShowsProgrammesAtTheirTimesMovesTheWindowKeepsFavouritesAndPreviews() {
        val now = openGuide()
        // The grid takes focus on the first channel's programme on the air, so the remote works at once.
        card("Morning News").assertIsFocused()
        // Down and up go to the programme of the next row that airs at the same time.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionDown) }
        card("Futebol Ao Vivo").assertIsFocused()
        compose.onRoot().performKeyInput { pressKey(Key.DirectionUp) }
        card("Morning News").assertIsFocused()
        // The stub's "Morning News" began 30 minutes before the minute of the request and lasts an hour.
        val start = now - now % 60_000L - 30 * 60_000L
        compose.onNodeWithText("${time(start)} – ${time(start + 3_600_000L)}").assertExists()
        // The window's first time label is shown, and "Early Edition", the first entry of channel
        // 101's guide row, lies outside this window.
        val windowStart = cableGuideWindowStart(now)
        compose.onNodeWithText(time(windowStart)).assertExists()
        card("Early Edition").assertDoesNotExist()
        // Left from the first programme of the window of now opens the groups; Back closes them.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionLeft) }
        compose.onNodeWithText("Sports (1)").assertExists()
        card("Early Edition").assertDoesNotExist()
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Sports (1)").assertDoesNotExist()

        // Later moves the grid one window ahead: the label starts at windowStart plus
        // CABLE_GUIDE_WINDOW_MS, "Morning News" leaves and "Noon Report" appears.
        compose.onNodeWithTag("guide-later").performClick()
        compose.onNodeWithText(time(windowStart + CABLE_GUIDE_WINDOW_MS)).assertExists()
        card("Morning News").assertDoesNotExist()
        card("Noon Report").assertExists()

        compose.onNodeWithTag("guide-earlier").performClick()
        card("Morning News").assertExists()

        // The next day's header shows the date in the "EEE d MMM" pattern, and both channels then
        // show no guide information.
        compose.onNodeWithTag("guide-next-day").performClick()
        compose.onNodeWithText(time(windowStart + 86_400_000L, "EEE d MMM")).assertExists()
        compose.onAllNodes(hasText("No guide information")).assertCountEquals(2)
        compose.onNodeWithTag("guide-previous-day").performClick()
        card("Morning News").assertExists()

        // The focused channel's actions keep it as a favourite.
        compose.onNodeWithTag("guide-channel").performClick()
        compose.onNodeWithText("Add to favourites").performClick()
        waitForText("Remove from favourites")
        compose.onNodeWithText("Close").performClick()

        // Choosing the Sports group, which lists one channel, replaces the rows with that group's
        // channel.
        compose.onNodeWithTag("guide-groups").performClick()
        compose.onNodeWithText("Sports (1)").performClick()
        // The group's rows replace the whole list once loaded ("Futebol Ao Vivo" is in both).
        compose.waitUntilDoesNotExist(hasText("Morning News") and hasClickAction(), 10_000)
        card("Futebol Ao Vivo").assertExists()
        // A channel that keeps focus a moment plays as the preview.
        compose.mainClock.advanceTimeBy(2_000L)
        compose.waitUntil(10_000) {
            // The session's delayed messages run on the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            server.requests.any { it.path.startsWith("/live/") && it.path.contains("/102.") }
        }
    }

    @Test
    fun openingTheAiringProgrammeStartsTheChannel() {
        openGuide()
        // Clicking the programme on the air opens the player titled with the channel's name, and
        // stream 101 is then requested.
        card("Morning News").performClick()
        compose.onNodeWithTag("player-title").assertTextEquals("News 24")
        compose.waitUntil(10_000) {
            // The session's delayed messages run on the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            server.requests.any { it.path.startsWith("/live/") && it.path.contains("/101.") }
        }
    }
}
