/*
 * Tests playback through the media session: a MediaController binds to PlaybackService and sends
 * the play-stream custom command, and the results are read from PlayerSession and from the
 * requests ProviderServer logs. AppSetup prepares the app for each test. The main looper must be
 * idled for controller futures and the session's delayed messages to run. A second class tests
 * PlaybackRecoveryTracker on its own; it decides whether a failed stream is retried, after what
 * delay and with which action.
 */
package com.example.firem3u.playback

import android.content.ComponentName
import android.os.Looper
import androidx.media3.common.PlaybackException
import androidx.media3.session.MediaController
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import com.example.firem3u.AppSetup
import com.example.firem3u.FireM3UApp
import com.example.firem3u.service.PlaybackService
import com.google.common.util.concurrent.ListenableFuture
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ProviderServer

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    private val provider = ProviderServer()
    private val context = RuntimeEnvironment.getApplication()

    @get:Rule
    val setup = AppSetup()

    @After
    fun tearDown() = provider.close()

    /**
     * Idles the main looper in 50 ms steps, up to 100 times, until the future completes; get()
     * then returns the value or throws.
     */
    private fun <T> await(future: ListenableFuture<T>): T {
        repeat(100) { if (!future.isDone) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        return future.get()
    }

    /**
     * Checks the condition up to 200 times, idling 50 ms of looper time and sleeping 20 ms between
     * checks, and fails if it never holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        throw AssertionError("condition not met")
    }

    private fun controller(): MediaController =
        await(MediaController.Builder(context, SessionToken(context, ComponentName(context, PlaybackService::class.java))).buildAsync())

    private fun play(controller: MediaController, url: String, isLive: Boolean, startMs: Long = 0L, headers: Map<String, String> = emptyMap()) =
        await(controller.sendCustomCommand(PlaybackCommands.playStreamCommand(), PlaybackCommands.playStreamArgs(url, "Title", headers, isLive, startMs)))

    @Test
    fun playStreamLoadsTheUrlWithTheItemsHeadersFromItsPositionAfterReleasingSearchIndexes() {
        val repository = (context as FireM3UApp).repository
        // A search first fills the repository's search indexes, so the test can see the
        // play-stream command release them.
        runBlocking { repository.search(AppSetup.DEMO, "playback", false) {} }
        assertTrue(repository.memoryRetentionCounts().searchDocuments > 0)
        val url = provider.url("provider/streams/news.ts")
        val result = play(controller(), url, isLive = false, startMs = 30_000L, headers = mapOf("X-Token" to "abc"))
        assertEquals(SessionResult.RESULT_SUCCESS, result.resultCode)
        val player = PlayerSession.state(context)
        assertEquals(url, player.currentMediaItem?.localConfiguration?.uri.toString())
        // The start position given with the command is already applied when the result returns.
        assertEquals(30_000L, player.currentPosition)
        assertEquals(0L, repository.memoryRetentionCounts().searchDocuments)
        waitFor { provider.requests.any { it.path == "/provider/streams/news.ts" } }
        // The header given to the command reaches the provider together with the media request.
        assertEquals("abc", provider.requests.first { it.path == "/provider/streams/news.ts" }.headers["X-token"])
    }

    @Test
    fun aBlankUrlIsRefused() {
        // A URL of only whitespace is refused with ERROR_BAD_VALUE, and no media item is set.
        assertEquals(SessionError.ERROR_BAD_VALUE, play(controller(), " ", isLive = true).resultCode)
        assertNull(PlayerSession.state(context).currentMediaItem)
    }

    @Test
    fun aStopCancelsThePendingRetryOfARefusedLiveStream() {
        val controller = controller()
        // The stub refuses unknown credentials with HTTP 401: a live stream is retried after a second.
        play(controller, "${provider.baseUrl}/live/nobody/wrong/101.ts", isLive = true)
        // Once the retry is scheduled, the diagnostics hold the 401 that caused it.
        waitFor { PlayerSession.recoveryDiagnostics().scheduledRestarts == 1 }
        assertEquals(401, PlayerSession.recoveryDiagnostics().lastHttpStatus)
        // The request count is taken before stop; after four seconds of idled looper time no new
        // request may appear, which shows the retry was cancelled.
        val requests = provider.requests.size
        controller.stop()
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10) }
        assertEquals(requests, provider.requests.size)
    }
}

class PlaybackRecoveryTrackerTest {
    @Test
    fun liveAuthFailuresRetryThreeTimesThenGiveUpUntilPlaybackRecovers() {
        val tracker = PlaybackRecoveryTracker()
        // Three live authorisation failures give delays of 1000, 2500 and 5000 ms; a fourth gets
        // null, and after onPlaybackReady the next failure counts again from attempt 1.
        val delays = (1..3).map { tracker.onPlaybackError(isLive = true, httpStatusCode = 403)!!.delayMs }
        assertEquals(listOf(1_000L, 2_500L, 5_000L), delays)
        assertNull(tracker.onPlaybackError(isLive = true, httpStatusCode = 401))
        tracker.onPlaybackReady()
        assertEquals(1, tracker.onPlaybackError(isLive = true, httpStatusCode = 401)!!.attempt)
    }

    @Test
    fun onDemand416RestartsFromTheBeginningOnceAndLiveDecoderFailuresOnce() {
        val tracker = PlaybackRecoveryTracker()
        // An on-demand 416 restarts from the beginning only once; the second 416 gets null.
        assertEquals(PlaybackRecoveryAction.RestartVodFromBeginning, tracker.onPlaybackError(false, 416)!!.action)
        assertNull(tracker.onPlaybackError(false, 416))
        val decoding = PlaybackException.ERROR_CODE_DECODING_FAILED
        // A live decoding failure restarts the decoder once, whatever HTTP status comes with it.
        assertEquals(PlaybackRecoveryAction.RestartLiveDecoder, tracker.onPlaybackError(true, 401, decoding)!!.action)
        assertNull(tracker.onPlaybackError(true, null, decoding))
        // An on-demand 500 gets no recovery action at all.
        assertNull(tracker.onPlaybackError(false, 500))
        // resetForNewRequest clears the spent 416 allowance, so the next 416 is handled again.
        tracker.resetForNewRequest()
        assertTrue(tracker.onPlaybackError(false, 416) != null)
    }
}
