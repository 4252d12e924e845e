package com.example.firem3u.ui

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.example.firem3u.MainActivity
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.model.ConnectionType
import com.example.firem3u.model.IptvConnection
import com.example.firem3u.service.PlaybackService
import androidx.media3.session.MediaSessionService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.TimeZone
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.ProviderServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class CableGuideScreenTest {
    private val server = ProviderServer()

    // The Xtream connection is saved before the activity starts, so the app opens with it selected.
    @get:Rule(order = 0) val connection = object : ExternalResource() {
        override fun before() = runBlocking {
            stubs.AndroidKeyStoreProvider.install()
            // The playback service answers the app's bind, so the shared controller connects.
            val app = RuntimeEnvironment.getApplication()
            val service = ComponentName(app, PlaybackService::class.java)
            val binder = playback.create().get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(service))
            shadowOf(app).setComponentNameAndServiceForBindService(service, binder)
            ConnectionStore(RuntimeEnvironment.getApplication())
                .saveConnection(IptvConnection("xt", "Stub Xtream", ConnectionType.XTREAM, server.baseUrl, "alice", "s3cret pass"))
        }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val playback = Robolectric.buildService(PlaybackService::class.java)

    @After fun stop() {
        server.close()
        playback.destroy()
    }

    private fun time(ms: Long, pattern: String = "HH:mm") = formatEpgInstant(ms, pattern, TimeZone.getDefault())

    private fun waitForText(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun openGuide(): Long {
        rule.onNodeWithTag("nav-guide").performClick()
        try { waitForText("Morning News") } finally { screenshot("guide-debug") }
        return System.currentTimeMillis()
    }

    private fun screenshot(name: String) {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("/tmp/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun guideShowsProgrammesAtTheirTimesAndMovesTheWindow() {
        val now = openGuide()
        rule.waitForIdle()
        screenshot("guide-now")
        // The grid takes focus on its first channel's programme on the air, so the remote works at once.
        rule.onNodeWithText("Morning News").assertIsFocused()
        // The stub's "Morning News" began 30 minutes before the minute of the request and lasts an hour.
        val minute = now - now % 60_000L
        val start = minute - 30 * 60_000L
        rule.onNodeWithText("${time(start)} – ${time(start + 3_600_000L)}").assertExists()
        val windowStart = cableGuideWindowStart(now)
        rule.onNodeWithText(time(windowStart)).assertExists()
        rule.onNodeWithText("Early Edition").assertDoesNotExist()

        rule.onNodeWithTag("guide-later").performClick()
        rule.onNodeWithText(time(windowStart + CABLE_GUIDE_WINDOW_MS)).assertExists()
        rule.onNodeWithText("Morning News").assertDoesNotExist()
        rule.onNodeWithText("Noon Report").assertExists()

        rule.onNodeWithTag("guide-earlier").performClick()
        rule.onNodeWithText("Morning News").assertExists()

        rule.onNodeWithTag("guide-next-day").performClick()
        rule.onNodeWithText(time(windowStart + 86_400_000L, "EEE d MMM")).assertExists()
        rule.onNodeWithText("No guide information").assertExists()
        rule.onNodeWithTag("guide-previous-day").performClick()
        rule.onNodeWithText("Morning News").assertExists()

        rule.onNodeWithTag("guide-groups").performClick()
        rule.onNodeWithText("Sports (1)").performClick()
        waitForText("Futebol Ao Vivo")
        screenshot("guide-sports")
    }

    @Test
    fun openingTheAiringProgrammeStartsTheChannel() {
        openGuide()
        rule.onNodeWithText("Morning News").performClick()
        rule.waitUntil(10_000) { server.requests.any { it.path.startsWith("/live/") && it.path.contains("/101.") } }
    }
}
