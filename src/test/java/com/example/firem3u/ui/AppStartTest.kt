/*
 * Starts MainActivity in a TV-sized landscape layout and checks which navigation bar entry is
 * selected and which are enabled. A RuleChain puts AppSetup outside the compose rule, so
 * AppSetup's block runs before the activity starts. In the first class that block saves the demo
 * connection; in the second no block is given and no connection exists. Waits allow up to ten
 * seconds for the saved connection to be selected.
 */
package com.example.firem3u.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.example.firem3u.AppSetup
import com.example.firem3u.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppStartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(AppSetup { saveConnection(AppSetup.DEMO) }).around(compose)

    @Test
    fun startsIntoHomeWithTheSavedConnectionSelected() {
        compose.onNodeWithTag("nav-home").assertIsSelected()
        // Entries that need a connection are enabled only once the saved one is selected.
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithTag("nav-live").assertIsEnabled() }.isSuccess }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun theBarReachesEachScreenAndBackReturnsWhereTheViewerWas() {
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithTag("nav-live").assertIsEnabled() }.isSuccess }
        // Each of these entries changes the selection in place on the bar, and the loop ends back
        // on Home.
        for (tag in listOf("nav-live", "nav-movies", "nav-series", "nav-favorites", "nav-recent", "nav-home")) {
            compose.onNodeWithTag(tag).performClick()
            compose.onNodeWithTag(tag).assertIsSelected()
        }
        // The guide, Search and Settings open full screen; Back leaves them for Home, where the bar opened them.
        for (tag in listOf("nav-guide", "nav-search", "nav-settings")) {
            compose.onNodeWithTag(tag).performClick()
            // Full-screen screens hide the bar, so the test waits until the Home entry is gone.
            compose.waitUntilDoesNotExist(hasTestTag("nav-home"), 10_000)
            // Back goes through the activity's dispatcher and must return to Home with its entry
            // selected again.
            compose.activity.onBackPressedDispatcher.onBackPressed()
            compose.onNodeWithTag("nav-home").assertIsSelected()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class AppStartWithoutConnectionTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rule: RuleChain = RuleChain.outerRule(AppSetup()).around(compose)

    @Test
    fun entriesThatNeedAConnectionStayDisabled() {
        compose.onNodeWithTag("nav-home").assertIsSelected()
        // With no connection, Live stays disabled while Settings can still be opened.
        compose.onNodeWithTag("nav-live").assertIsNotEnabled()
        compose.onNodeWithTag("nav-settings").assertIsEnabled()
    }
}
