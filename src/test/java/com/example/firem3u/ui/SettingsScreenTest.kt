package com.example.firem3u.ui

import android.content.ComponentName
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.example.firem3u.MainActivity
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.service.PlaybackService
import kotlinx.coroutines.flow.Flow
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
import stubs.AndroidKeyStoreProvider
import stubs.UpdateServer
import stubs.WeatherServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class SettingsScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val weather = WeatherServer()
    private val other = IptvConnection("m3u-1", "Second Provider", ConnectionType.M3U, "http://127.0.0.1:9/playlist.m3u")
    private val store by lazy { ConnectionStore(app) }

    @get:Rule(order = 0) val setUp = object : ExternalResource() {
        override fun before() {
            AndroidKeyStoreProvider.install()
            // The playback session is no part of Settings: its service refuses the bind.
            shadowOf(app).declareComponentUnbindable(ComponentName(app, PlaybackService::class.java))
            System.setProperty("firem3u.weather.url", weather.baseUrl)
            runBlocking {
                store.saveConnection(IptvConnection("demo-movies-series", "Demo Movies & Series", ConnectionType.DEMO))
                store.saveConnection(other)
                store.toggleFavorite(PlaybackItem("ch1", "Channel 1", "http://127.0.0.1:9/1.ts", sourceConnectionId = other.id, isLive = true))
            }
        }
        override fun after() {
            weather.close()
            System.clearProperty("firem3u.weather.url")
        }
    }

    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun open(tab: SettingsTab) {
        // The top bar is wider than 960dp, so Settings lies past the right edge: click it by its action.
        rule.onNodeWithTag("nav-settings").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithTag(tab.tag).performClick()
    }

    private fun tag(tag: String): SemanticsNodeInteraction {
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }
        return rule.onNodeWithTag(tag)
    }

    private fun <T> awaitStored(flow: Flow<T>, done: (T) -> Boolean) =
        rule.waitUntil(10_000) { done(runBlocking { flow.first() }) }

    @Test fun deletingAConnectionAfterConfirmingRemovesItAndItsData() {
        open(SettingsTab.Connections)
        tag("settings-provider-delete-${other.id}").performClick()
        tag("settings-delete-dialog-confirm").performClick()
        awaitStored(store.connections) { list -> list.none { it.id == other.id } }
        assertEquals(emptyList<PlaybackItem>(), runBlocking { store.favoriteItems.first() })
        rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag("settings-provider-row-${other.id}")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun weatherSearchFindsAStubPlaceAndSelectsIt() {
        open(SettingsTab.Weather)
        tag(settingsWeatherQueryTag).performTextInput("lis")
        tag(settingsWeatherSearchTag).performClick()
        tag("weather-result-0").performClick()
        // The chosen place's forecast replaces the status line.
        val status = hasTestTag("settings-weather-status") and hasText("Lisbon: ", substring = true)
        rule.waitUntil(10_000) { rule.onAllNodes(status).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun preferenceTogglesReachTheStore() {
        open(SettingsTab.Preferences)
        val portuguese = runBlocking { store.portugueseCatalogOnly.first() }
        val region = runBlocking { store.showRegionRestrictedChannels.first() }
        tag("settings-portuguese-toggle").performClick()
        tag("settings-region-toggle").performClick()
        awaitStored(store.portugueseCatalogOnly) { it != portuguese }
        awaitStored(store.showRegionRestrictedChannels) { it != region }
    }

    @Test fun updateCheckShowsTheStubsNewerVersion() {
        UpdateServer("updates.example", ByteArray(1000) { it.toByte() }, versionCode = 40).use {
            open(SettingsTab.App)
            tag("settings-update-action").performClick()
            rule.waitUntil(15_000) { rule.onAllNodes(hasText("9.40", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
