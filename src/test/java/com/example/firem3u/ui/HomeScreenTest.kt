package com.example.firem3u.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.datastore.preferences.core.edit
import com.example.firem3u.MainActivity
import com.example.firem3u.data.AppRepository
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.data.fireM3UStore
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import androidx.test.platform.app.InstrumentationRegistry
import androidx.media3.session.MediaSessionService
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.AndroidKeyStoreProvider
import stubs.ProviderServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class HomeScreenTest {
    private val server = ProviderServer()
    private val m3u = IptvConnection("m3u", "Stub playlist", ConnectionType.M3U, url = server.url("provider/playlist.m3u"))
    private val demo = IptvConnection("demo-movies-series", "Demo Movies & Series", ConnectionType.DEMO)

    // Before the app starts: two connections, channels watched on the playlist, a demo movie kept as favourite.
    @get:Rule(order = 0) val seed = object : ExternalResource() {
        override fun before() = runBlocking {
            AndroidKeyStoreProvider.install()
            val context = RuntimeEnvironment.getApplication()
            // No playback session under Robolectric: the controller's bind fails and the app goes on without it.
            Shadows.shadowOf(context).declareActionUnbindable(MediaSessionService.SERVICE_INTERFACE)
            // A TV has no touch screen: focus is shown and moved with the D-pad.
            InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
            context.fireM3UStore.edit { it.clear() }
            val store = ConnectionStore(context)
            store.saveConnection(m3u)
            store.saveConnection(demo)
            store.setDefaultConnection(m3u.id)
            val repository = AppRepository(context)
            repository.liveCatalog(m3u).items.take(2).forEach { store.recordPlayback(it) }
            store.toggleFavorite(repository.movieCatalog(demo).items.first())
        }
        override fun after() = server.close()
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private fun waitFor(tag: String) = rule.waitUntil(10_000) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    private fun screenshot(name: String) {
        val view = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        File("/tmp/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun showsTheShelvesOfTheSelectedConnectionAndSwitches() {
        waitFor("home-shelf-channels")
        rule.onNodeWithText("News One HD").assertExists()
        rule.onNodeWithTag("home-entry-live").assertIsFocused()
        screenshot("home-m3u")
        rule.onNodeWithTag("provider-card-${demo.id}").performClick()
        waitFor("home-shelf-favorites")
        rule.onNodeWithTag("home-shelf-channels").assertDoesNotExist()
        screenshot("home-demo")
    }
}
