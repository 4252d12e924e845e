/*
 * Drives the catalog screens of MainActivity under Robolectric, on a landscape TV-sized
 * configuration and against a stub provider server. Before the activity launches, each test's
 * connection is chosen from connectionByTest by its method name. That is why the rule chain runs
 * TestName first, then AppSetup, then the compose rule. Catalog loads are asynchronous, so the
 * helpers poll semantics nodes with timeouts instead of sleeping. Assertions then check the UI,
 * what ConnectionStore persisted (favourites and collections), and what the player session or the
 * server received.
 */
package com.example.firem3u.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.example.firem3u.MainActivity
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.playback.PlayerSession
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.rules.TestName
import com.example.firem3u.AppSetup
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.ProviderServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class CatalogScreenTest {
    /**
     * JUnit builds a new instance for every test method, so each test gets its own server and
     * request log, which stop closes afterwards.
     */
    private val server = ProviderServer()
    /**
     * This is a getter, so the application is looked up on every use rather than captured when the
     * instance is built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the store is only built when a test first reads favourites or collections.
     */
    private val store by lazy { ConnectionStore(app) }
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * This is the fallback connection for any test missing from connectionByTest; its url points
     * at the server's playlist path.
     */
    private val m3u = IptvConnection("m3u", "Stub playlist", ConnectionType.M3U, url = server.url("provider/playlist.m3u"))
    /**
     * An Xtream account on the server's base url; its password contains a space.
     */
    private val xtream = IptvConnection("x", "Stub Xtream", ConnectionType.XTREAM, server.baseUrl, "alice", "s3cret pass")
    /**
     * Keys must match method names exactly. A renamed test no longer finds its entry and quietly
     * runs with m3u.
     */
    private val connectionByTest = mapOf(
        "focusingAChannelLoadsItsScheduleAndOkPreviewsIt" to xtream,
        "moviesShowPostersWithPortugueseOnlyByDefault" to xtream,
        "aCategoryNotLoadedYetShowsItsChannelsOnceChosen" to xtream,
        "aLoadErrorOffersRetry" to m3u.copy(url = server.url("provider/missing.m3u")),
    )

    /**
     * This must be the outermost rule so that methodName is already set when AppSetup's block
     * reads it.
     */
    private val testName = TestName()

    /** Before the activity starts: the test's connection saved as the only one; no touch mode, as on a TV. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(testName).around(AppSetup {
        // This is set inside AppSetup, which runs before the compose rule starts the activity, so
        // the activity's first composition already sees it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        // Elvis fallback: a name with no entry, or a null methodName, uses the M3U playlist.
        saveConnection(connectionByTest[testName.methodName] ?: m3u)
    }).around(compose)

    @After fun stop() = server.close()

    /**
     * With substring = true, a fragment such as "Now: Morning News" inside a longer label still
     * matches. The wait passes as soon as one node holds the text and fails the test after ten
     * seconds.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Navigation entries can stay disabled while the app starts. runCatching turns the assertion
     * error into a retry until the entry is enabled or ten seconds pass, and only then is the
     * click sent.
     */
    private fun open(tag: String) {
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithTag(tag).assertIsEnabled() }.isSuccess }
        compose.onNodeWithTag(tag).performClick()
    }

    /**
     * Unlike waitForText, this needs an exact whole-text match and returns at once without
     * waiting, so callers poll it inside waitUntil.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * Ids take forms such as "all", "provider:<id>" or "smart:collection:<id>". The sidebar is
     * scrolled to the group's tag first, so a group off screen can still be clicked, and an
     * unknown id fails the scroll.
     */
    private fun chooseGroup(id: String) {
        compose.onNodeWithTag("catalog-groups").performScrollToNode(hasTestTag("catalog-group-$id"))
        compose.onNodeWithTag("catalog-group-$id").performClick()
    }

    @Test
    fun liveTvListsChannelsByCategoryFiltersAndStoresAFavourite() {
        open("nav-live")
        waitForText("News One HD")
        chooseGroup("provider:sports")
        // All three conditions are checked in one wait, so a half-applied switch, with news still
        // shown or only one sports channel, keeps waiting.
        compose.waitUntil(5_000) { !shown("News One HD") && shown("Sports Arena") && shown("Sports Extra") }

        chooseGroup("all")
        waitForText("News One HD")
        // The fragment "weath" is typed and then submitted with the IME action. The wait that
        // follows expects every non-matching channel, such as the news one, to disappear.
        compose.onNodeWithTag("catalog-filter").performTextInput("weath")
        compose.onNodeWithTag("catalog-filter").performImeAction()
        compose.waitUntil(5_000) { !shown("News One HD") && shown("Weather Now") }

        // After filtering, only one row carries "Add favourite". onNode throws if more than one
        // node matches.
        compose.onNodeWithContentDescription("Add favourite").performClick()
        // favoriteItems is a flow, and first() takes its current value. The check is repeated
        // until the store's write has landed.
        compose.waitUntil(5_000) { runBlocking { store.favoriteItems.first() }.isNotEmpty() }
        // Exactly one favourite is expected, and its title must be the one row left by the filter.
        assertEquals(listOf("Weather Now"), runBlocking { store.favoriteItems.first() }.map { it.title })
    }

    @Test
    fun focusingAChannelLoadsItsScheduleAndOkPreviewsIt() {
        open("nav-live")
        waitForText("News 24")
        // RequestFocus stands in for a D-pad move onto the row. Focus alone must load the
        // schedule, which the next wait finds as a substring.
        compose.onNodeWithText("News 24").performSemanticsAction(SemanticsActions.RequestFocus)
        waitForText("Now: Morning News")
        // A click on the focused row acts as OK. The wait that follows expects the inline
        // live-preview to open.
        compose.onNodeWithText("News 24").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("live-preview").fetchSemanticsNodes().isNotEmpty() }
        compose.waitUntil(10_000) {
            // The session's delayed messages run on the main looper.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // PlayerSession.get returns the app's session. Polling continues until it holds a
            // media item.
            PlayerSession.get(app).currentMediaItem != null
        }
        // The item's uri must start with the server's base url, so the preview streams from the
        // provider.
        assertEquals(true, PlayerSession.get(app).currentMediaItem!!.localConfiguration!!.uri.toString().startsWith(server.baseUrl))
    }

    @Test
    fun moviesShowPostersWithPortugueseOnlyByDefault() {
        open("nav-movies")
        // With the default Portuguese-only catalog, exactly one poster tile is expected and the
        // other title stays hidden.
        waitForText("Laugh Track")
        assertEquals(1, compose.onAllNodesWithTag("playback-tile").fetchSemanticsNodes().size)
        assertEquals(false, shown("Quiet Harbor"))
    }

    @Test
    fun aCategoryNotLoadedYetShowsItsChannelsOnceChosen() {
        open("nav-live")
        waitForText("News 24")
        // For this connection the "provider:2" group is not loaded until chosen. The wait passes
        // only once its channel shows and the loading message is gone.
        chooseGroup("provider:2")
        compose.waitUntil(10_000) { shown("Sport Arena") && !shown("Loading this category...") }
    }

    /**
     * Opens an item's actions. Robolectric lays a dialog's window out but never draws it, and Compose runs the
     * onGloballyPositioned callbacks in the draw pass, where the name field asks for one more layout that the next
     * draw settles (a device's next frame); without draws the test sync never ends. So the dialog is drawn twice
     * after each layout.
     */
    private fun openActions(title: String) {
        // The long-click semantics action opens the item's actions. [0] is used because the title
        // can appear in more than one node.
        compose.onAllNodesWithText(title)[0].performSemanticsAction(SemanticsActions.OnLongClick)
        // The dialog's name entry appearing marks the dialog as open before its window is touched.
        waitForText("New collection or name…")
        // View and window access must happen on the main thread.
        compose.runOnUiThread {
            val window = ShadowDialog.getLatestDialog().window!!.decorView
            // The listener fires after every global layout, not once, so each relayout the name
            // field requests is followed by draws.
            window.viewTreeObserver.addOnGlobalLayoutListener {
                repeat(2) { window.draw(Canvas(Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888))) }
            }
        }
    }

    /**
     * One dialog serves both create and rename: it opens the name field, types the name, then
     * presses the button named by action.
     */
    private fun nameCollection(name: String, action: String) {
        compose.onNodeWithText("New collection or name…").performClick()
        compose.onNodeWithText("Collection name").performTextInput(name)
        compose.onNodeWithText(action).performClick()
    }

    @Test
    fun aCollectionIsCreatedFromAChannelsActionsAndRenamed() {
        open("nav-live")
        waitForText("News One HD")
        openActions("News One HD")
        nameCollection("Evening", "Create collection")
        compose.waitUntil(5_000) { runBlocking { store.userCollections.first() }.isNotEmpty() }
        // single() fails unless exactly one collection exists.
        val created = runBlocking { store.userCollections.first() }.single()
        assertEquals("Evening", created.name)
        // The collection holds one key, the channel whose actions created it.
        assertEquals(1, created.itemKeys.size)
        // Its group joins the sidebar.
        compose.waitUntil(5_000) {
            // The scroll throws until the new group is in the sidebar, so runCatching turns each
            // failure into a retry.
            runCatching { compose.onNodeWithTag("catalog-groups").performScrollToNode(hasTestTag("catalog-group-smart:collection:${created.id}")) }.isSuccess
        }
        compose.onNodeWithText("Close").performClick()
        // Waiting for catalog-actions to vanish ensures the next openActions attaches its listener
        // to a fresh dialog returned by getLatestDialog.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("catalog-actions").fetchSemanticsNodes().isEmpty() }

        openActions("News One HD")
        // The same channel now belongs to the collection, and this call presses "Rename" instead
        // of "Create collection".
        nameCollection("Late news", "Rename")
        compose.waitUntil(5_000) { runBlocking { store.userCollections.first() }.single().name == "Late news" }
        // Renaming must keep the original item keys unchanged.
        assertEquals(created.itemKeys, runBlocking { store.userCollections.first() }.single().itemKeys)
    }

    @Test
    fun aLoadErrorOffersRetry() {
        open("nav-live")
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("error-retry").fetchSemanticsNodes().isNotEmpty() }
        // Baseline count of requests for the missing playlist after the first failed load. A retry
        // must push this count higher.
        val before = server.requests.count { it.path == "/provider/missing.m3u" }
        compose.onNodeWithTag("error-retry").performClick()
        compose.waitUntil(10_000) { server.requests.count { it.path == "/provider/missing.m3u" } > before }
    }
}
