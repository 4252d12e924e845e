/*
 * Logs snapshots of an ExoPlayer's playback state for one playback request at a time, both every
 * ten seconds and on selected player events. The constructor registers the object as the player's
 * analytics and video-frame-metadata listener, and release undoes both registrations. begin resets
 * the per-request counters, logs a "prepare" sample and starts a self-reposting sample task on the
 * player's application looper. stop logs a closing sample and cancels that task. Frame and
 * transfer callbacks only bump atomic counters, and each log line reads those counters.
 */
package com.example.firem3u.playback

import android.media.MediaFormat
import android.os.Handler
import android.util.Log

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.DecoderCounters
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import androidx.media3.exoplayer.video.VideoFrameMetadataListener

import java.util.concurrent.atomic.AtomicLong

/**
 * Bounded video-presentation diagnostics for one playback request.
 * Media bytes, media URLs, and playlist content are never emitted.
 */
internal class PlaybackStageDiagnostics(
  private val player: ExoPlayer,
) : AnalyticsListener, VideoFrameMetadataListener, TransferListener {
  /**
   * Posting on the player's application looper keeps the periodic samples on the same thread as
   * the analytics callbacks and the player getters that sample reads.
   */
  private val handler = Handler(player.applicationLooper)
  private val networkBytes = AtomicLong()
  private val frameCallbacks = AtomicLong()
  /**
   * C.TIME_UNSET means no frame has been reported since the last begin.
   */
  private val lastVideoPtsUs = AtomicLong(C.TIME_UNSET)
  private var active = false
  private var generation = 0L
  /**
   * This is counted across all begin calls and never reset, so two requests that share a
   * generation value still log distinct preparation numbers.
   */
  private var preparation = 0
  private var live = false

  /**
   * The task reposts itself every SAMPLE_MS, and the active check ends the chain if a queued run
   * fires after stop.
   */
  private val sampleTask = object : Runnable {
    override fun run() {
      if (!active) return
      sample("tick")
      handler.postDelayed(this, SAMPLE_MS)
    }
  }

  init {
    player.addAnalyticsListener(this)
    player.setVideoFrameMetadataListener(this)
  }

  fun begin(requestGeneration: Long, isLive: Boolean) {
    // Cancelling any pending task first means a second begin without stop still leaves only one
    // sampling chain.
    handler.removeCallbacks(sampleTask)
    generation = requestGeneration
    preparation += 1
    live = isLive
    active = true
    networkBytes.set(0L)
    frameCallbacks.set(0L)
    lastVideoPtsUs.set(C.TIME_UNSET)
    sample("prepare")
    handler.postDelayed(sampleTask, SAMPLE_MS)
  }

  fun stop(reason: String) {
    // The closing sample is logged only while a request is running, so a stop or release after an
    // earlier stop adds no line.
    if (active) sample(reason)
    active = false
    handler.removeCallbacks(sampleTask)
  }

  fun release() {
    stop("release")
    player.removeAnalyticsListener(this)
    player.clearVideoFrameMetadataListener(this)
  }

  private fun counts(counters: DecoderCounters?): String {
    if (counters == null) return "none"
    // ensureUpdated makes counter values updated on another thread visible before they are read.
    counters.ensureUpdated()
    // The result reads as queued input, rendered output, skipped output and dropped buffers, for
    // example "120/118/0/2".
    return "${counters.queuedInputBufferCount}/${counters.renderedOutputBufferCount}/" +
      "${counters.skippedOutputBufferCount}/${counters.droppedBufferCount}"
  }

  private fun sample(event: String) {
    val video = player.videoFormat
    Log.i(
      TAG,
      "event=$event generation=$generation preparation=$preparation live=$live state=${player.playbackState} " +
        "playWhenReady=${player.playWhenReady} playing=${player.isPlaying} " +
        "suppression=${player.playbackSuppressionReason} loading=${player.isLoading} " +
        "positionMs=${player.currentPosition} bufferedMs=${player.bufferedPosition} " +
        "selectedVideo=${player.currentTracks.isTypeSelected(C.TRACK_TYPE_VIDEO)} " +
        "size=${video?.width ?: 0}x${video?.height ?: 0} networkBytes=${networkBytes.get()} " +
        "videoInOutSkipDrop=${counts(player.videoDecoderCounters)} " +
        "audioInOutSkipDrop=${counts(player.audioDecoderCounters)} " +
        "frameCallbacks=${frameCallbacks.get()} lastVideoPtsUs=${lastVideoPtsUs.get()}",
    )
  }

  override fun onPlaybackStateChanged(eventTime: AnalyticsListener.EventTime, state: Int) {
    if (active) sample("state")
  }

  override fun onPlayWhenReadyChanged(
    eventTime: AnalyticsListener.EventTime,
    playWhenReady: Boolean,
    reason: Int,
  ) {
    if (active) sample("playWhenReady")
  }

  override fun onRenderedFirstFrame(
    eventTime: AnalyticsListener.EventTime,
    output: Any,
    renderTimeMs: Long,
  ) {
    if (active) sample("firstFrame")
  }

  override fun onVideoDecoderInitialized(
    eventTime: AnalyticsListener.EventTime,
    decoderName: String,
    initializedTimestampMs: Long,
    initializationDurationMs: Long,
  ) {
    // This line is logged even when no request is active. Characters outside letters, digits, dot,
    // underscore and hyphen become "_", and the name is cut to 96 characters, so "a b" becomes
    // "a_b".
    Log.i(
      TAG,
      "event=videoDecoderInit generation=$generation preparation=$preparation " +
        "decoder=${decoderName.replace(Regex("[^a-zA-Z0-9._-]"), "_").take(96)} " +
        "initializationMs=$initializationDurationMs",
    )
  }

  override fun onVideoDecoderReleased(
    eventTime: AnalyticsListener.EventTime,
    decoderName: String,
  ) {
    if (active) sample("videoDecoderReleased")
  }

  override fun onSurfaceSizeChanged(
    eventTime: AnalyticsListener.EventTime,
    width: Int,
    height: Int,
  ) {
    if (active) {
      Log.i(
        TAG,
        "event=surface generation=$generation preparation=$preparation size=${width}x$height",
      )
    }
  }

  override fun onVideoFrameAboutToBeRendered(
    presentationTimeUs: Long,
    releaseTimeNs: Long,
    format: Format,
    mediaFormat: MediaFormat?,
  ) {
    // This callback runs for every frame about to be rendered, so it only updates the atomics and
    // leaves logging to sample.
    frameCallbacks.incrementAndGet()
    lastVideoPtsUs.set(presentationTimeUs)
  }

  override fun onTransferInitializing(
    source: DataSource,
    dataSpec: DataSpec,
    isNetwork: Boolean,
  ) = Unit

  override fun onTransferStart(
    source: DataSource,
    dataSpec: DataSpec,
    isNetwork: Boolean,
  ) = Unit

  override fun onBytesTransferred(
    source: DataSource,
    dataSpec: DataSpec,
    isNetwork: Boolean,
    bytesTransferred: Int,
  ) {
    // Only transfers flagged as network add to the count, and begin resets that count to zero.
    if (isNetwork) networkBytes.addAndGet(bytesTransferred.toLong())
  }

  override fun onTransferEnd(
    source: DataSource,
    dataSpec: DataSpec,
    isNetwork: Boolean,
  ) = Unit

  private companion object {
    const val TAG = "FireM3UPlaybackStage"
    /**
     * Sets the period between periodic samples, in milliseconds.
     */
    const val SAMPLE_MS = 10_000L
  }
}
