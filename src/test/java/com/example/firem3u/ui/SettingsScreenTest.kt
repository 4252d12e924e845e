/*
 * Drives the settings screen of a launched MainActivity in Robolectric and checks the results in
 * ConnectionStore, on screen and in started intents. AppSetup is the outer rule, so it seeds two
 * connections and a favourite owned by the second one before the compose rule launches the
 * activity. Each test opens a tab with open, finds nodes with tag, which waits for them to appear,
 * and waits on stored values with awaitStored. A local WeatherServer answers the weather calls,
 * and the update test adds its own UpdateServer.
 */
package com.example.firem3u.ui

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.example.firem3u.AppSetup
import com.example.firem3u.MainActivity
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.io.File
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
import stubs.PackageArchiveShadow
import stubs.UpdateServer
import stubs.WeatherServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi", shadows = [PackageArchiveShadow::class])
class SettingsScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set in a field initializer, so the property holds the server's URL before the rule chain
     * launches the activity; tearDown clears it again.
     */
    private val weather = WeatherServer().also { System.setProperty("firem3u.weather.url", it.baseUrl) }
    private val other = IptvConnection("m3u-1", "Second Provider", ConnectionType.M3U, "http://127.0.0.1:9/playlist.m3u")
    /**
     * Lazy, so the store is first built inside a test, after AppSetup has seeded it.
     */
    private val store by lazy { ConnectionStore(app) }

    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(AppSetup {
        saveConnection(AppSetup.DEMO)
        saveConnection(other)
        // The favourite's sourceConnectionId ties it to other, which is why the delete test can
        // expect the favourites list to become empty.
        toggleFavorite(PlaybackItem("ch1", "Channel 1", "http://127.0.0.1:9/1.ts", sourceConnectionId = other.id, isLive = true))
    }).around(compose)

    @After fun tearDown() {
        weather.close()
        System.clearProperty("firem3u.weather.url")
    }

    private fun open(tab: SettingsTab) {
        // The tab tags only exist once the settings destination is shown, so the navigation click
        // must come first.
        compose.onNodeWithTag("nav-settings").performClick()
        compose.onNodeWithTag(tab.tag).performClick()
    }

    private fun tag(tag: String): SemanticsNodeInteraction {
        // onNodeWithTag fails at once when no node matches, so this first polls the semantics tree
        // for up to ten seconds.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNodeWithTag(tag)
    }

    private fun <T> awaitStored(flow: Flow<T>, done: (T) -> Boolean) =
        compose.waitUntil(10_000) { done(runBlocking { flow.first() }) }

    @Test fun deletingAConnectionAfterConfirmingRemovesItAndItsData() {
        open(SettingsTab.Connections)
        tag("settings-provider-delete-${other.id}").performClick()
        // The first click only opens the dialog; the connection is deleted after its confirm
        // button is pressed.
        tag("settings-delete-dialog-confirm").performClick()
        awaitStored(store.connections) { list -> list.none { it.id == other.id } }
        // Checked after the connection is gone: the only seeded favourite belonged to it, so the
        // list must now be empty.
        assertEquals(emptyList<PlaybackItem>(), runBlocking { store.favoriteItems.first() })
        // The store changes before the UI recomposes, so the row's disappearance is awaited
        // separately.
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("settings-provider-row-${other.id}")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun weatherSearchFindsAStubPlaceAndSelectsIt() {
        open(SettingsTab.Weather)
        tag(settingsWeatherQueryTag).performTextInput("lis")
        tag(settingsWeatherSearchTag).performClick()
        // Picks the first result for the query; the status check below expects it to be Lisbon.
        tag("weather-result-0").performClick()
        // The chosen place's forecast replaces the status line.
        val status = hasTestTag("settings-weather-status") and hasText("Lisbon: ", substring = true)
        compose.waitUntil(10_000) { compose.onAllNodes(status).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun preferenceTogglesReachTheStore() {
        open(SettingsTab.Preferences)
        // Reads the starting values first, so the test holds whatever the defaults are; each
        // toggle must flip its value.
        val portuguese = runBlocking { store.portugueseCatalogOnly.first() }
        val region = runBlocking { store.showRegionRestrictedChannels.first() }
        tag("settings-portuguese-toggle").performClick()
        tag("settings-region-toggle").performClick()
        awaitStored(store.portugueseCatalogOnly) { it != portuguese }
        awaitStored(store.showRegionRestrictedChannels) { it != region }
    }

    @Test fun anUpdateSignedByTheAppsKeyIsDownloadedAndHandedToTheInstaller() {
        // Makes the "app" key the installed app's signer, so the served archive, which is signed
        // by that key, matches it.
        PackageArchiveShadow.registerInstalledSigner(app)
        // Makes PackageManager.canRequestPackageInstalls return true for the app.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // use closes the server even when an assertion fails.
        UpdateServer("updates.example", PackageArchiveShadow.apk("app"), versionCode = 40).use { server ->
            open(SettingsTab.App)
            // The first click checks for an update, and the wait below ends once the offered
            // version's text is shown; the second click downloads the archive.
            tag("settings-update-action").performClick()
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("9.40", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            tag("settings-update-action").performClick()
            compose.waitUntil(15_000) { shadowOf(compose.activity).peekNextStartedActivity() != null }
            val intent = shadowOf(compose.activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals("application/vnd.android.package-archive", intent.type)
            // The archive is handed over as a content URI with read permission granted, not as a
            // file path.
            assertEquals("content://com.firem3u.app.updates/updates/update-40.apk", intent.data.toString())
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // The bytes served and the bytes saved under cacheDir/updates must match exactly.
            assertTrue(server.apk.contentEquals(File(app.cacheDir, "updates/update-40.apk").readBytes()))
        }
    }
}
