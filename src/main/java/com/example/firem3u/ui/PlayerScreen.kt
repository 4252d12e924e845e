/*
 * A full-screen Media3 player driven through a MediaController. Effects start streams with a
 * custom command, mirror player events and a 500 ms poll into Compose state, and save progress on
 * a scope that outlives the screen. That state picks one overlay: the error with Retry, the
 * up-next prompt, or the control bar with its track panels. The in-player guide covers all of them
 * when it is open. With the controls hidden, handleHiddenKey turns remote keys into playback
 * actions. Every player callback checks the current item by comparing the media id with its url,
 * so the previous stream's events are ignored.
 */
package com.example.firem3u.ui

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.session.MediaController
import com.example.firem3u.data.ConnectionStore
import com.example.firem3u.data.favoriteKey
import com.example.firem3u.model.Category
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.model.SeriesDetails
import com.example.firem3u.model.WatchProgress
import com.example.firem3u.playback.PlaybackCommands
import com.example.firem3u.playback.playbackFailureMessage
import com.example.firem3u.playback.playbackHttpStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/** Progress writes outlive the screen: leaving the player still saves where it stopped. */
private val playerProgressScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

/**
 * The full-screen player. [seriesDetails] is the series being watched (when opened from its details),
 * [onLoadGuide] loads the in-player guide (true forces a refresh), [onPlayNextEpisode] and [onPlayUpNext]
 * switch to another episode, and [onBack] returns to the screen the player was opened from.
 */
@Composable
internal fun PlayerScreen(
    item: PlaybackItem,
    seriesDetails: SeriesDetails?,
    continueWatching: List<WatchProgress>,
    nextEpisode: PlaybackItem?,
    store: ConnectionStore,
    controller: MediaController?,
    reuseExistingPlayback: Boolean,
    guideState: EpgGridState,
    channelCategories: List<Category>,
    guideLoading: Boolean,
    guideError: String?,
    favoriteKeys: Set<String>,
    onLoadGuide: (Boolean) -> Unit,
    onSelectGuideChannel: (PlaybackItem) -> Unit,
    onBack: () -> Unit,
    onPlayNextEpisode: (PlaybackItem) -> Unit,
    onPlayUpNext: (PlaybackItem) -> Unit,
) {
    // This scope belongs to the composition, so retries and saved track languages launched on it
    // are cancelled when the player leaves. Progress writes use playerProgressScope instead.
    val scope = rememberCoroutineScope()
    // The listener and the polling loop live across recompositions and item changes, so they read
    // the item through this and always see the latest one, not the one captured when they started.
    val currentItem by rememberUpdatedState(item)
    var timeline by remember { mutableStateOf(PlayerTimelineSnapshot()) }
    var playing by remember { mutableStateOf(false) }
    var videoSize by remember { mutableStateOf(VideoSize.UNKNOWN) }
    var tracks by remember { mutableStateOf(PlayerTrackState()) }
    // ended and failure are keyed on item, so switching episode or channel resets them; the other
    // flags and the panel state carry over.
    var ended by remember(item) { mutableStateOf(false) }
    var failure by remember(item) { mutableStateOf<String?>(null) }
    var trackPanel by remember { mutableStateOf<PlayerTrackPanel?>(null) }
    var controlsVisible by remember { mutableStateOf(true) }
    var guideOpen by remember { mutableStateOf(false) }
    // Counts every key the root sees. The auto-hide effect is keyed on it, so each press restarts
    // the 5 s countdown.
    val inputCount = remember { mutableIntStateOf(0) }
    val rootFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    // The player's media id is compared with the item's url. An item counts as current only once
    // its own stream is loaded, and events for the stream being left are ignored.
    val isCurrent = { player: Player -> player.currentMediaItem?.mediaId == currentItem.url }

    // Records the item once each time it changes, whether playback starts here or is taken over
    // from a preview.
    LaunchedEffect(item) { recordPlayback(store, item) }
    LaunchedEffect(controller, item) {
        // With reuseExistingPlayback the stream already playing is kept and no start command is
        // sent. The effect also runs again when a controller arrives after the first composition.
        if (controller != null && !reuseExistingPlayback) startPlayback(controller, store, item, continueWatching, null)
    }
    DisposableEffect(controller) {
        // A null controller registers nothing and gives an empty dispose.
        val player = controller ?: return@DisposableEffect onDispose {}
        // The listener is keyed only on the controller, so it stays across item changes and
        // reaches the current item through currentItem.
        val listener = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) {
                playing = player.isPlaying
                videoSize = player.videoSize
                tracks = playerTrackState(player.currentTracks)
                // The ended flag stops repeated STATE_ENDED events from writing completion more
                // than once per item.
                if (player.playbackState == Player.STATE_ENDED && !ended && isCurrent(player)) {
                    ended = true
                    markComplete(store, currentItem)
                }
            }

            override fun onPlayerError(error: PlaybackException) {
                // A failure for this item shows the error overlay, and the message is built from
                // the HTTP status and the error code. While it is shown, hidden-key handling is
                // off.
                if (isCurrent(player)) failure = playbackFailureMessage(currentItem.isLive, playbackHttpStatus(error), null, error.errorCode)
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }
    // The timeline follows the player; every 10 s the position is saved as progress.
    LaunchedEffect(controller, item) {
        val player = controller ?: return@LaunchedEffect
        // At 500 ms per tick, every 20th tick is 10 s. The save is skipped while paused, so a
        // paused position is not written again.
        var ticks = 0
        while (true) {
            if (isCurrent(player)) {
                // The duration is clamped to 0 because Media3 reports C.TIME_UNSET, a negative
                // value, while it is unknown.
                timeline = PlayerTimelineSnapshot(player.currentPosition, player.duration.coerceAtLeast(0L), player.bufferedPosition, player.isCurrentMediaItemSeekable)
                if (++ticks % 20 == 0 && player.isPlaying) saveProgress(store, item, timeline.positionMs, timeline.durationMs)
            }
            // The loop ends only by cancellation, when the controller or the item changes or the
            // screen leaves.
            delay(500)
        }
    }
    // Switching item or leaving saves the position reached.
    DisposableEffect(controller, item) {
        onDispose {
            // This runs on dispose with the item being left. The media id check skips the save if
            // the player has already moved to another stream, whose position would be wrong for
            // this item.
            if (controller != null && controller.currentMediaItem?.mediaId == item.url) saveProgress(store, item, controller.currentPosition, controller.duration.coerceAtLeast(0L))
        }
    }
    // Leaving the player stops it, unless it was taken over from a live preview that goes on.
    val keepPlaying by rememberUpdatedState(item.isLive && reuseExistingPlayback)
    DisposableEffect(controller) {
        onDispose { if (!keepPlaying) controller?.stop() }
    }
    LaunchedEffect(guideOpen) {
        // The guide loads only when it has no row for the playing channel, and false asks for no
        // forced refresh.
        if (guideOpen && guideState.rows.none { it.channel.id == item.id }) onLoadGuide(false)
    }
    // Shown controls (or the error, or up next) take the focus; hidden, the screen keeps it for the keys.
    LaunchedEffect(controlsVisible, guideOpen, failure, ended, trackPanel == null) {
        if (guideOpen || trackPanel != null) return@LaunchedEffect
        // runCatching is needed because requestFocus throws when its requester is not yet
        // attached, for example before Retry has been composed.
        runCatching { if (controlsVisible || failure != null) playFocus.requestFocus() else rootFocus.requestFocus() }
    }
    // Controls hide after 5 s without input while playing.
    LaunchedEffect(controlsVisible, inputCount.intValue, playing, trackPanel, guideOpen) {
        // Any change of the keys cancels the pending delay. A key press, a pause or an opened
        // panel therefore keeps the controls up, and resuming play restarts the 5 s countdown.
        if (controlsVisible && !guideOpen && playing && trackPanel == null) {
            delay(5_000)
            controlsVisible = false
        }
    }
    // Back closes the guide or the track choice first; otherwise the app's Back leaves the player.
    BackHandler(enabled = guideOpen || trackPanel != null) {
        // The guide closes before a track panel. When neither is open, this handler is disabled.
        if (guideOpen) guideOpen = false else trackPanel = null
    }

    // The target is clamped at 0 only at the start. Example: at 4 s, −10 s seeks to 0.
    val seek = { deltaMs: Long ->
        controller?.let { it.seekTo((it.currentPosition + deltaMs).coerceAtLeast(0L)) }
        Unit
    }
    val retry = {
        failure = null
        controller?.let { scope.launch { startPlayback(it, store, item, continueWatching, if (item.isLive) 0L else timeline.positionMs) } }
        Unit
    }
    Box(
        Modifier.fillMaxSize().background(Color.Black)
            .onPreviewKeyEvent { inputCount.intValue++; false }
            .onKeyEvent { event ->
                !controlsVisible && !guideOpen && failure == null && handleHiddenKey(event, item.isLive, controller, seek) { controlsVisible = true }
            }
            .focusRequester(rootFocus).focusable().testTag("player-screen"),
        contentAlignment = Alignment.Center,
    ) {
        // The surface is drawn first, and the Box stacks the overlays over it in order.
        VideoSurface(controller, videoSize)
        // Only one overlay shows at a time, in this order: the error, then up next, then the
        // controls.
        if (failure != null && !guideOpen) {
            Column(
                Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)).testTag("player-error"),
                verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(item.title, style = MaterialTheme.typography.headlineSmall, color = Color.White)
                Text(failure.orEmpty(), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleMedium)
                FocusButton("Retry", Modifier.focusRequester(playFocus).testTag("error-retry"), onClick = retry)
            }
        } else if (ended && nextEpisode != null && !guideOpen) {
            Column(Modifier.align(Alignment.BottomEnd).padding(32.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Up next: ${nextEpisode.title}", fontSize = 20.sp, color = Color.White)
                FocusButton("Play next episode", Modifier.focusRequester(playFocus).testTag("player-up-next")) { onPlayUpNext(nextEpisode) }
            }
        } else if (controlsVisible && !guideOpen) {
            Column(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.9f))))
                    .padding(horizontal = 40.dp, vertical = 28.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Inside a series this gives, for example, "Show · S2 · E5". Otherwise it is the
                // category name, and there is no subtitle if that is null too.
                val subtitle = seriesDetails?.series?.title?.let { series ->
                    listOfNotNull(series, item.seasonNumber?.let { "S$it" }, item.episodeNumber?.let { "E$it" }).joinToString(" · ")
                } ?: item.categoryName
                subtitle?.let { Text(it, fontSize = 16.sp, color = MaterialTheme.colorScheme.tertiary) }
                Text(item.title, style = MaterialTheme.typography.headlineSmall, color = Color.White, modifier = Modifier.testTag("player-title"))
                if (item.isLive) {
                    Text(listOfNotNull("LIVE", item.epg?.now?.title).joinToString(" · "), fontSize = 16.sp, color = MaterialTheme.colorScheme.primary)
                } else {
                    // Example: 90 000 of 360 000 ms gives 0.25. An unknown duration of 0 gives an
                    // empty bar instead of a division by zero.
                    val fraction = if (timeline.durationMs > 0) timeline.positionMs.toFloat() / timeline.durationMs else 0f
                    LinearProgressIndicator(progress = { fraction.coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth().height(4.dp).testTag("player-timeline"))
                    Text("${clockText(timeline.positionMs)} / ${clockText(timeline.durationMs)}", fontSize = 15.sp, color = Color.White)
                }
                PlayerControls(
                    item, playing, tracks, item.favoriteKey() in favoriteKeys, nextEpisode != null, seriesDetails != null, playFocus, trackPanel,
                    onPlayPause = { controller?.let { if (it.isPlaying) it.pause() else it.play() } },
                    onSeek = seek,
                    onTrackPanel = { trackPanel = if (trackPanel == it) null else it },
                    onGuide = { guideOpen = true },
                    onFavorite = { toggleFavorite(scope, store, item) },
                    onNextEpisode = { nextEpisode?.let(onPlayNextEpisode) },
                    onBack = onBack,
                    onSelectTrack = { option ->
                        val audio = trackPanel == PlayerTrackPanel.AUDIO
                        controller?.let { applyTrack(it, audio, option) }
                        trackPanel = null
                        scope.launch {
                            if (audio) store.savePreferredAudioLanguage(option?.language) else store.savePreferredSubtitleLanguage(option?.language)
                        }
                    },
                )
            }
        }
        if (guideOpen) {
            // Choosing the channel that is already playing only closes the guide.
            ImmersiveGuide(guideState, channelCategories, guideLoading, guideError, item, favoriteKeys,
                onRetry = { onLoadGuide(true) },
                onTune = { channel ->
                    guideOpen = false
                    if (channel.id != item.id) onSelectGuideChannel(channel)
                },
                onToggleFavorite = { toggleFavorite(scope, store, it) })
        }
    }
}

@Composable
private fun PlayerControls(
    item: PlaybackItem,
    playing: Boolean,
    tracks: PlayerTrackState,
    favorite: Boolean,
    hasNextEpisode: Boolean,
    inSeries: Boolean,
    playFocus: FocusRequester,
    trackPanel: PlayerTrackPanel?,
    onPlayPause: () -> Unit,
    onSeek: (Long) -> Unit,
    onTrackPanel: (PlayerTrackPanel) -> Unit,
    onGuide: () -> Unit,
    onFavorite: () -> Unit,
    onNextEpisode: () -> Unit,
    onBack: () -> Unit,
    onSelectTrack: (PlayerTrackOption?) -> Unit,
) {
    val audioFocus = remember { FocusRequester() }
    val subtitleFocus = remember { FocusRequester() }
    val firstOptionFocus = remember { FocusRequester() }
    // Reset to true whenever the panel changes, so the first option is offered focus once each
    // time a panel opens.
    val focusFirstOption = remember(trackPanel) { mutableStateOf(true) }
    // Wider than a TV screen with every control; the row scrolls to the focused one.
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        FocusButton(if (playing) "Pause" else "Play", Modifier.focusRequester(playFocus).testTag("player-play-pause"), onClick = onPlayPause)
        if (!item.isLive) {
            FocusButton("−10 s", Modifier.repeatWhileHeld { onSeek(-10_000L) }.testTag("player-seek-back")) { onSeek(-10_000L) }
            FocusButton("+10 s", Modifier.repeatWhileHeld { onSeek(10_000L) }.testTag("player-seek-forward")) { onSeek(10_000L) }
        }
        FocusButton("Audio: ${tracks.selectedAudioLabel}", Modifier.focusRequester(audioFocus).testTag("player-audio")) { onTrackPanel(PlayerTrackPanel.AUDIO) }
        FocusButton("Subtitles: ${tracks.selectedSubtitleLabel}", Modifier.focusRequester(subtitleFocus).testTag("player-subtitles")) { onTrackPanel(PlayerTrackPanel.SUBTITLES) }
        if (item.isLive) FocusButton("Guide", Modifier.testTag("player-guide"), onClick = onGuide)
        FocusButton(if (favorite) "★ Favourite" else "☆ Favourite", Modifier.testTag("player-favorite"), onClick = onFavorite)
        if (hasNextEpisode) FocusButton("Next episode", Modifier.testTag("player-next-episode"), onClick = onNextEpisode)
        if (inSeries) FocusButton("Back to series", Modifier.testTag("player-back-to-series"), onClick = onBack)
    }
    if (trackPanel == null) return
    val subtitles = trackPanel == PlayerTrackPanel.SUBTITLES
    val options = if (subtitles) tracks.subtitleOptions else tracks.audioOptions
    // The second lambda keeps trying to focus the first option while the flag is set, and clears
    // the flag once requestFocus succeeds.
    val optionItem = TrackOptionItem(options, subtitles, options, firstOptionFocus, { focusFirstOption.value = true },
        { if (focusFirstOption.value) focusFirstOption.value = !runCatching { firstOptionFocus.requestFocus() }.isSuccess },
        if (subtitles) subtitleFocus else audioFocus, onSelectTrack)
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Off is offered only for subtitles and holds firstOptionFocus there, so the effect below
        // focuses it.
        if (subtitles) item { FocusButton("Off", Modifier.focusRequester(firstOptionFocus).testTag("player-subtitle-off")) { onSelectTrack(null) } }
        items(options.size) { index -> with(optionItem) { invoke(index) } }
        // With no options, only the message is shown, apart from Off for subtitles.
        if (options.isEmpty()) item { Text("No other tracks in this stream", color = Color.White, modifier = Modifier.padding(12.dp)) }
    }
    // For subtitles, focus moves once to Off when the panel is composed; runCatching covers a
    // requester that is not yet attached.
    if (subtitles) LaunchedEffect(Unit) { runCatching { firstOptionFocus.requestFocus() } }
}

@Composable
private fun VideoSurface(controller: MediaController?, videoSize: VideoSize) {
    val view = remember { mutableStateOf<SurfaceView?>(null) }
    // Width divided by height, corrected by the pixel aspect ratio. Example: 1440×1080 with a
    // ratio of 4/3 gives 1920/1080 ≈ 1.78. An unknown size with height 0 fills the screen instead.
    val ratio = if (videoSize.height > 0) videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height else 0f
    AndroidView(
        factory = { SurfaceView(it).also { surface -> view.value = surface } },
        modifier = if (ratio > 0f) Modifier.aspectRatio(ratio) else Modifier.fillMaxSize(),
    )
    // Also keyed on the view, because the SurfaceView exists only after the factory runs. The
    // dispose clears the same surface that was attached.
    DisposableEffect(controller, view.value) {
        val surface = view.value
        if (controller != null && surface != null) controller.setVideoSurfaceView(surface)
        onDispose { if (controller != null && surface != null) controller.clearVideoSurfaceView(surface) }
    }
}

/** With the controls hidden, remote keys act on playback directly, or bring the controls back. */
internal fun hiddenPlayerControlAction(key: Key, isLive: Boolean): HiddenPlayerControlAction = when (key) {
    Key.MediaPlayPause, Key.MediaPlay, Key.MediaPause -> HiddenPlayerControlAction.TogglePlayPause
    // A live stream can't seek, so left, right and the seek keys only bring the controls back.
    Key.DirectionLeft, Key.MediaRewind -> if (isLive) HiddenPlayerControlAction.RevealControls else HiddenPlayerControlAction.SeekBack
    Key.DirectionRight, Key.MediaFastForward -> if (isLive) HiddenPlayerControlAction.RevealControls else HiddenPlayerControlAction.SeekForward
    // Keys not listed here, such as Back, map to None and are left to the rest of the UI.
    Key.DirectionCenter, Key.Enter, Key.NumPadEnter, Key.DirectionUp, Key.DirectionDown, Key.Menu -> HiddenPlayerControlAction.RevealControls
    else -> HiddenPlayerControlAction.None
}

/**
 * Holding a seek key seeks 10 s per repeat at first, 30 s once held longer. Controls come back on the
 * key's release, so the release does not also press the button that takes the focus.
 */
private fun handleHiddenKey(event: KeyEvent, isLive: Boolean, controller: MediaController?, seek: (Long) -> Unit, reveal: () -> Unit): Boolean {
    val action = hiddenPlayerControlAction(event.key, isLive)
    // Returning false lets keys with no action go on to other handlers.
    if (action == HiddenPlayerControlAction.None) return false
    // Controls appear on key-up, so the release can't press the control that takes the focus.
    if (event.type == KeyEventType.KeyUp && action == HiddenPlayerControlAction.RevealControls) reveal()
    // Other key-ups are consumed with no action, so each press acts once, on its down event.
    if (event.type != KeyEventType.KeyDown) return true
    // The first press has repeatCount 0. Example: the press and its first five repeats seek 10 s
    // each, and from the sixth repeat each seeks 30 s.
    val step = if (event.nativeKeyEvent.repeatCount > 5) 30_000L else 10_000L
    when (action) {
        // A RevealControls key-down does nothing here but is still consumed.
        HiddenPlayerControlAction.TogglePlayPause -> controller?.let { if (it.isPlaying) it.pause() else it.play() }
        HiddenPlayerControlAction.SeekBack -> seek(-step)
        HiddenPlayerControlAction.SeekForward -> seek(step)
        else -> Unit
    }
    return true
}

/** OK held on a button repeats its action with the key's auto-repeat. */
private fun Modifier.repeatWhileHeld(action: () -> Unit): Modifier = onPreviewKeyEvent { event ->
    val ok = event.key == Key.DirectionCenter || event.key == Key.Enter
    // Only auto-repeats, with repeatCount above 0, are handled and consumed here. The first press
    // falls through to the button's own click, so one press never acts twice.
    if (ok && event.type == KeyEventType.KeyDown && event.nativeKeyEvent.repeatCount > 0) {
        action()
        true
    } else false
}

/** Asks the service to play [item]: from [positionMs], else its resume point; preferred languages first. */
private suspend fun startPlayback(controller: MediaController, store: ConnectionStore, item: PlaybackItem, continueWatching: List<WatchProgress>, positionMs: Long?) {
    // Order of the start position: the given positionMs, then 0 for live, then the stored resume
    // point if above 0, then the first unfinished continue-watching entry for this item, then 0.
    val start = positionMs ?: if (item.isLive) 0L else store.resumePosition(item).takeIf { it > 0L }
        ?: continueWatching.firstOrNull { it.item.id == item.id && !it.completed }?.positionMs ?: 0L
    val audioLanguage = store.preferredAudioLanguage()
    val subtitleLanguage = store.preferredSubtitleLanguage()
    // The controller takes calls on its own (the main) thread only.
    withContext(Dispatchers.Main) {
        // Overrides left from the previous stream are cleared. Text tracks are turned off when no
        // subtitle language is preferred.
        controller.trackSelectionParameters = controller.trackSelectionParameters.buildUpon()
            .clearOverrides()
            .setPreferredAudioLanguage(audioLanguage)
            .setPreferredTextLanguage(subtitleLanguage)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, subtitleLanguage == null)
            .build()
        // The stream's url, title, headers, live flag and start position all go to the service as
        // the custom command's arguments.
        controller.sendCustomCommand(PlaybackCommands.playStreamCommand(), PlaybackCommands.playStreamArgs(item.url, item.title, item.headers, item.isLive, start))
    }
}

/** Selects [option] for its kind (subtitles off when null) and makes its language the preferred one. */
private fun applyTrack(controller: MediaController, audio: Boolean, option: PlayerTrackOption?) {
    val type = if (audio) C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
    // The type's overrides are cleared before a new one is set, so at most one override per type
    // remains. A null option turns the type off.
    val builder = controller.trackSelectionParameters.buildUpon().setTrackTypeDisabled(type, option == null).clearOverridesOfType(type)
    if (option != null) {
        // groupIndex refers to the tracks as they were when the panel was built. If that group is
        // gone, no override is set and only the preferred language applies.
        controller.currentTracks.groups.getOrNull(option.groupIndex)?.let { builder.setOverrideForType(TrackSelectionOverride(it.mediaTrackGroup, option.trackIndex)) }
        if (audio) builder.setPreferredAudioLanguage(option.language) else builder.setPreferredTextLanguage(option.language)
    }
    controller.trackSelectionParameters = builder.build()
}

internal fun playerTrackState(tracks: Tracks): PlayerTrackState {
    // It keeps each track's position in tracks.groups and within its group, and applyTrack uses
    // both to rebuild the override.
    fun options(type: Int) = tracks.groups.withIndex().filter { it.value.type == type }.flatMap { (groupIndex, group) ->
        (0 until group.length).map { trackIndex ->
            val format = group.getTrackFormat(trackIndex)
            val language = format.language?.takeIf { it != C.LANGUAGE_UNDETERMINED }
            // A label comes from the stream's own label first, then the language's display name in
            // the device locale, and otherwise "Track n" counting from 1. An undetermined language
            // counts as no language.
            val label = format.label ?: language?.let { Locale.forLanguageTag(it).displayLanguage } ?: "Track ${trackIndex + 1}"
            PlayerTrackOption(groupIndex, trackIndex, label, language, group.isTrackSelected(trackIndex))
        }
    }
    val audio = options(C.TRACK_TYPE_AUDIO)
    val text = options(C.TRACK_TYPE_TEXT)
    // When nothing is selected the label is "Auto" for audio and "Off" for subtitles.
    return PlayerTrackState(audio, text, audio.firstOrNull { it.selected }?.label ?: "Auto", text.firstOrNull { it.selected }?.label ?: "Off")
}

private fun saveProgress(store: ConnectionStore, item: PlaybackItem, positionMs: Long, durationMs: Long) {
    // Live streams and a position of 0 or less store nothing.
    if (item.isLive || positionMs <= 0L) return
    playerProgressScope.launch {
        store.saveResumePosition(item, positionMs)
        // incrementPlayCount is false, so these repeated saves only update the position and
        // duration.
        store.recordPlayback(item, positionMs, durationMs, incrementPlayCount = false)
    }
}

private fun markComplete(store: ConnectionStore, item: PlaybackItem) {
    if (item.isLive) return
    playerProgressScope.launch {
        store.markWatched(item, true)
        // Clearing the resume point means startPlayback no longer finds a stored position for this
        // item.
        store.clearResumePosition(item)
    }
}

private fun clockText(ms: Long): String {
    val s = ms / 1000
    // Minutes are not padded below an hour. Example: 3 725 000 ms is 3725 s and shows as 1:02:05,
    // and 125 000 ms shows as 2:05.
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
