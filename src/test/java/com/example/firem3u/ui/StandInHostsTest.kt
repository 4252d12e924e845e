/*
 * Runs one full path through the app against HostsServer. The Open IPTV Test connection is added,
 * its live catalog is loaded through the app's repository, and one item is played through
 * PlaybackService's media session. The server's request log then shows that exactly the playlist
 * and one stream segment were fetched, in that order.
 */
package com.example.firem3u.ui

import android.content.ComponentName
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.media3.session.MediaController
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import com.example.firem3u.AppSetup
import com.example.firem3u.FireM3UApp
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.playback.PlaybackCommands
import com.example.firem3u.service.PlaybackService
import com.google.common.util.concurrent.ListenableFuture
import java.time.Duration
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.HostsServer

/** The app's fixed outside addresses reach the stand-in through stubs/data/hosts and the stub's trusted certificate. */
@RunWith(RobolectricTestRunner::class)
class StandInHostsTest {
    /**
     * Started when the test instance is built, before AppSetup applies, and closed in tearDown.
     */
    private val hosts = HostsServer()
    private val context = RuntimeEnvironment.getApplication()

    @get:Rule
    val setup = AppSetup()

    @After
    fun tearDown() = hosts.close()

    private fun <T> await(future: ListenableFuture<T>): T {
        // Advances the main looper in 50 ms steps, at most 100 times, because the controller's
        // futures are completed on the main looper's thread; get() then returns the result or
        // throws the future's failure.
        repeat(100) { if (!future.isDone) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        return future.get()
    }

    @Test
    fun addedOpenIptvTestPlaylistLoadsItsChannelsAndOnePlays() {
        val store = ConnectionStore(context)
        val catalog = runBlocking {
            // coroutineScope returns only after everything the action launched on this scope has
            // finished, so the store already holds the new connection.
            coroutineScope { AddOpenIptvTestAction(this, store, mutableStateOf(null)).invoke() }
            (context as FireM3UApp).repository.liveCatalog(store.connections.first().single())
        }
        assertEquals(listOf("Open Cinema (720p)", "Steel TV (1080p)", "Plain Feed"), catalog.items.map { it.title })
        assertEquals("https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8", catalog.items.first().url)
        // The demo streams are HLS, which this build cannot play (no media3 HLS module): the playlist's TS feed plays.
        val item = catalog.items.last()
        val controller = await(MediaController.Builder(context, SessionToken(context, ComponentName(context, PlaybackService::class.java))).buildAsync())
        val args = PlaybackCommands.playStreamArgs(item.url, item.title, item.headers, item.isLive, 0L)
        assertEquals(SessionResult.RESULT_SUCCESS, await(controller.sendCustomCommand(PlaybackCommands.playStreamCommand(), args)).resultCode)
        // Polls up to 200 times until the player has made its request; the real sleep gives the
        // player's own threads time while the looper is advanced.
        repeat(200) {
            if (hosts.requests.size < 2) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)).also { Thread.sleep(20) }
        }
        // There must be exactly two requests in this order: the catalog load fetched the playlist,
        // and playback fetched the TS segment. Any extra request fails the test here.
        assertEquals(listOf("iptv-org.github.io" to "/iptv/categories/general.m3u", "test-streams.mux.dev" to "/segment.ts"),
            hosts.requests.map { it.host to it.path })
    }
}
