/*
 * Keeps one shared ExoPlayer, built on first use, together with the request it is playing, and
 * restarts failed streams after a delay. play() records a new request, resets recovery state and
 * prepares an HTTP media source that sends the request headers. Player errors reach
 * handlePlaybackError through the listener, which asks the recovery tracker for a plan and posts a
 * delayed retry on the player's looper. A generation counter and the identity of activeRequest let
 * a posted retry see that play, stop, release or a controller stop or pause has replaced it.
 */
package com.example.firem3u.playback

import android.content.Context
import android.os.Handler
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.firem3u.BuildConfig
import com.example.firem3u.FireM3UApp

/**
 * Byte target for the load control, also written into every full memory log line.
 */
const val PLAYBACK_TARGET_BUFFER_BYTES = 67108864

object PlayerSession {
    private var player: ExoPlayer? = null
    private var activeRequest: PlaybackRequest? = null
    /**
     * Incremented by play, stop, release and controller stop or pause, so a retry that captured an
     * older value does nothing when it runs.
     */
    private var requestGeneration = 0L
    private var recoveryHandler: Handler? = null
    private var pendingRecovery: Runnable? = null
    private var stageDiagnostics: PlaybackStageDiagnostics? = null
    private val recoveryTracker = PlaybackRecoveryTracker()
    /**
     * Replaced as a whole value rather than mutated, so a volatile read always gets one consistent
     * snapshot.
     */
    @Volatile private var recoveryDiagnostics = PlayerSessionRecoveryDiagnostics()

    /**
     * Later calls return the same instance until release() clears it. Turning off time-over-size
     * priority makes loading stop at the byte target even when less time is buffered than the time
     * thresholds ask for. The true flag makes the player handle audio focus.
     */
    fun get(context: Context): ExoPlayer {
        val app = context.applicationContext
        return player ?: ExoPlayer.Builder(app)
            .setLoadControl(
                DefaultLoadControl.Builder()
                    .setTargetBufferBytes(PLAYBACK_TARGET_BUFFER_BYTES)
                    .setPrioritizeTimeOverSizeThresholds(false)
                    .build()
            )
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                true
            )
            .build()
            .also { created ->
                player = created
                // Retries are posted to the player's own looper, so preparePlayback runs on the
                // thread the player belongs to.
                recoveryHandler = Handler(created.applicationLooper)
                if (BuildConfig.DEBUG) {
                    // Only debug builds create stage diagnostics, and every use is a null-safe
                    // call, so release builds skip them.
                    stageDiagnostics = PlaybackStageDiagnostics(created)
                }
                created.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        if (playbackState == Player.STATE_READY) {
                            recoveryTracker.onPlaybackReady()
                        }
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        // Uses the application context captured when the player was built,
                        // whichever context later calls pass in.
                        handlePlaybackError(app, error)
                    }
                })
            }
    }

    /**
     * A negative start position is clamped, so -500 ms becomes 0.
     */
    fun play(context: Context, url: String, headers: Map<String, String>, title: String, isLive: Boolean, startPositionMs: Long) {
        // Cancelled first, so a retry queued for the previous stream cannot restart it after the
        // new one is prepared.
        cancelPendingRecovery()
        val app = context.applicationContext
        val repository = (app as? FireM3UApp)?.repository
        // Logged before and after index eviction, so the two lines show what the eviction freed.
        logMemoryCounts(context, "start-before-index-eviction")
        repository?.releaseSearchIndexesForPlayback()
        logMemoryCounts(context, "start")
        requestGeneration += 1L
        recoveryTracker.resetForNewRequest()
        recoveryDiagnostics = PlayerSessionRecoveryDiagnostics()
        val request = PlaybackRequest(
            url = url,
            headers = headers,
            title = title,
            isLive = isLive,
            startPositionMs = startPositionMs.coerceAtLeast(0L)
        )
        activeRequest = request
        preparePlayback(app, request)
    }

    /**
     * Builds a fresh data source factory on every attempt, so retries resend the same headers.
     * Redirects may switch between http and https.
     */
    private fun preparePlayback(context: Context, request: PlaybackRequest) {
        val p = get(context)
        val dataSource = DefaultHttpDataSource.Factory()
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
            .setDefaultRequestProperties(request.headers)
        stageDiagnostics?.let { dataSource.setTransferListener(it) }
        val mediaSource = DefaultMediaSourceFactory(dataSource)
            .createMediaSource(
                MediaItem.Builder()
                    .setUri(request.url)
                    .setMediaId(request.url)
                    .setMediaMetadata(MediaMetadata.Builder().setTitle(request.title).build())
                    .build()
            )
        // Tags the diagnostics with the current generation before the new source starts loading.
        stageDiagnostics?.begin(requestGeneration, request.isLive)
        p.setMediaSource(mediaSource, request.startPositionMs)
        p.prepare()
        p.playWhenReady = true
    }

    private fun handlePlaybackError(context: Context, error: PlaybackException) {
        logMemoryCounts(context, "error")
        // With no active request after a stop, release or controller stop, errors are ignored. A
        // null plan from the tracker also means no retry.
        val request = activeRequest ?: return
        val httpStatus = playbackHttpStatus(error)
        val plan = recoveryTracker.onPlaybackError(
            isLive = request.isLive,
            httpStatusCode = httpStatus,
            errorCode = error.errorCode
        ) ?: return
        val scheduledGeneration = requestGeneration
        val retryRequest = when (plan.action) {
            PlaybackRecoveryAction.RestartLiveStream,
            PlaybackRecoveryAction.RestartLiveDecoder -> request
            // VOD restarts at 0 whatever the original start was, so a request that started at
            // 90000 ms retries from 0. Live actions reuse the same request object.
            PlaybackRecoveryAction.RestartVodFromBeginning -> request.copy(startPositionMs = 0L)
        }
        val retry = Runnable {
            // Skip the retry if a newer request or a stop happened in the meantime.
            if (requestGeneration != scheduledGeneration || activeRequest !== request) return@Runnable
            pendingRecovery = null
            // The retry request becomes active, so the identity check of any later error's retry
            // compares against it.
            activeRequest = retryRequest
            preparePlayback(context, retryRequest)
        }
        // At most one retry stays queued, because an earlier one is removed before the new one is
        // posted.
        cancelPendingRecovery()
        pendingRecovery = retry
        // Counts schedules rather than executed retries. A retry that is later skipped still
        // counts until the next play, stop or release.
        recoveryDiagnostics = PlayerSessionRecoveryDiagnostics(
            scheduledRestarts = recoveryDiagnostics.scheduledRestarts + 1,
            lastAction = plan.action,
            lastHttpStatus = httpStatus
        )
        Log.w(
            "FireM3UPlayback",
            "Scheduling ${plan.action} errorCode=${error.errorCode} " +
                "httpStatus=${httpStatus ?: "none"} attempt=${plan.attempt}/${plan.maxAttempts}"
        )
        recoveryHandler?.postDelayed(retry, plan.delayMs)
    }

    private fun cancelPendingRecovery() {
        // removeCallbacks only affects a retry that has not run yet.
        pendingRecovery?.let { recoveryHandler?.removeCallbacks(it) }
        pendingRecovery = null
    }

    /**
     * Any stop or media change counts as a stop. PLAY_PAUSE counts only if the player ended up not
     * playWhenReady. Both cases cancel and invalidate queued retries. A pause keeps activeRequest,
     * so a later error can still schedule recovery, while a stop clears it.
     */
    internal fun onControllerCommandsFinished(commands: Player.Commands) {
        val stopsRequest =
            commands.contains(Player.COMMAND_STOP) ||
                commands.contains(Player.COMMAND_CHANGE_MEDIA_ITEMS) ||
                commands.contains(Player.COMMAND_SET_MEDIA_ITEM)
        val pausesRequest =
            commands.contains(Player.COMMAND_PLAY_PAUSE) &&
                player?.playWhenReady == false
        if (!stopsRequest && !pausesRequest) return
        cancelPendingRecovery()
        requestGeneration += 1L
        if (stopsRequest) {
            stageDiagnostics?.stop("controllerStop")
            activeRequest = null
        }
    }

    private fun logMemoryCounts(context: Context, event: String) {
        val runtime = Runtime.getRuntime()
        val usedHeap = runtime.totalMemory() - runtime.freeMemory()
        val maxHeap = runtime.maxMemory()
        if (!shouldCollectMemoryRetentionCounts(maxHeapBytes = maxHeap, usedHeapBytes = usedHeap)) {
            // Every event except "error", including "start-before-index-eviction", is logged here
            // as start.
            Log.i(
                "FireM3UMemory",
                if (event == "error") "event=error retention=omitted-low-headroom"
                else "event=start retention=omitted-low-headroom"
            )
            return
        }
        val counts = (context.applicationContext as? FireM3UApp)?.repository?.memoryRetentionCounts()
        Log.i(
            "FireM3UMemory",
            "event=$event heapUsedBytes=$usedHeap heapMaxBytes=$maxHeap " +
                "targetBufferBytes=$PLAYBACK_TARGET_BUFFER_BYTES retention=$counts"
        )
    }

    internal fun recoveryDiagnostics(): PlayerSessionRecoveryDiagnostics = recoveryDiagnostics

    /**
     * Builds a player if none exists, then chooses between pause and play by isPlaying.
     */
    fun toggle(context: Context) {
        val p = get(context)
        if (p.isPlaying) p.pause() else p.play()
    }

    fun seekBy(context: Context, deltaMs: Long) {
        val p = get(context)
        // Clamped only at zero: position 5000 with delta -10000 seeks to 0.
        p.seekTo((p.currentPosition + deltaMs).coerceAtLeast(0L))
    }

    /**
     * Keeps the player instance for reuse, while release() drops it so the next get() builds a new
     * one.
     */
    fun stop() {
        stageDiagnostics?.stop("stop")
        cancelPendingRecovery()
        requestGeneration += 1L
        activeRequest = null
        recoveryTracker.resetForNewRequest()
        recoveryDiagnostics = PlayerSessionRecoveryDiagnostics()
        player?.apply {
            stop()
            clearMediaItems()
            playWhenReady = false
        }
    }

    fun release() {
        stageDiagnostics?.release()
        stageDiagnostics = null
        cancelPendingRecovery()
        requestGeneration += 1L
        activeRequest = null
        recoveryTracker.resetForNewRequest()
        recoveryDiagnostics = PlayerSessionRecoveryDiagnostics()
        player?.release()
        player = null
        // Cleared only after cancelPendingRecovery, which needs the handler to remove the queued
        // retry.
        recoveryHandler = null
    }

    fun state(context: Context): Player = get(context)

    /**
     * The VOD retry's copy is a separate instance, which is why the retry checks identity with !==
     * rather than equality.
     */
    private data class PlaybackRequest(
        val url: String,
        val headers: Map<String, String>,
        val title: String,
        val isLive: Boolean,
        val startPositionMs: Long
    )
}
