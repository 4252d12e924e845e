/*
 * Runs the TV guide: a preview panel and details of the focused program above a window of channel
 * rows whose start time, focus and scroll are held here and handed to the rows and button actions.
 * Focus moves by request: an action sets a channel key and program index and bumps a version, then
 * an effect scrolls the row into view and retries focus once a row has attached the requester. A
 * channel that stays focused becomes the preview, played on the shared media controller. The
 * guide's place is emitted on each change and saved after a second without change, and Back closes
 * overlays before leaving.
 */
package com.example.firem3u.ui

import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.session.MediaController
import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.Category
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.EpgProgram
import com.example.firem3u.model.NavigationState
import com.example.firem3u.model.PlaybackItem
import com.example.firem3u.playback.PlaybackCommands
import kotlinx.coroutines.delay

/**
 * clock is read for the initial window, the 30-second tick and the Earlier and Now actions.
 */
@Composable
internal fun CableGuideScreen(
    state: EpgGridState,
    groups: List<CableGuideGroup>,
    selectedGroupId: String?,
    loading: Boolean,
    error: String?,
    mediaController: MediaController?,
    previewItem: PlaybackItem?,
    volatileNavigationState: NavigationState?,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onSelectGroup: (Category) -> Unit,
    onPreview: (PlaybackItem) -> Unit,
    onOpenPlayer: (PlaybackItem) -> Unit,
    onSaveNavigationState: (NavigationState) -> Unit,
    clock: () -> Long = CableGuideClock,
    favoriteKeys: Set<String>,
    onToggleFavorite: (PlaybackItem) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val timeZone = LocalEpgTimeZone.current
    // Only rows kept by CableGuideLiveSelector are shown; the list is recomputed only when
    // state.rows changes.
    val filteredRows = remember(state.rows) { state.rows.filter { CableGuideLiveSelector(it.channel) } }
    // The saved place (window, focused channel, scroll) is taken once, when the guide opens.
    val windowStartMs = remember {
        // The later of the saved start and the current window start wins, so a saved window
        // already in the past opens at the present one instead.
        mutableLongStateOf(maxOf(volatileNavigationState?.epgWindowStartMs ?: 0L, cableGuideWindowStart(clock())))
    }
    // Refreshed every 30 seconds below; airing highlights and progress follow it rather than the
    // live clock.
    val nowMs = remember { mutableLongStateOf(clock()) }
    // Channel key, program index and version together make one focus request; bumping the version
    // re-runs the request effect even when key and index are unchanged.
    val focusRequestChannelKey = remember { mutableStateOf(volatileNavigationState?.itemKey) }
    val focusRequestProgramIndex = remember { mutableIntStateOf(0) }
    val focusRequestVersion = remember { mutableIntStateOf(0) }
    // Passed with focusedProgram to the rows' item content; the header and focusedRow read it.
    val focusedChannelKey = remember { mutableStateOf<String?>(null) }
    val focusedProgram = remember { mutableStateOf<EpgProgram?>(null) }
    // Becomes true once a row reports that its card carries timelineFocusRequester; the request
    // effect waits for it.
    val timelineFocusAttached = remember { mutableStateOf(false) }
    val timelineFocusRequester = remember { FocusRequester() }
    val channelAction = remember { mutableStateOf<CableGuideChannelAction?>(null) }
    val futureSelection = remember { mutableStateOf<CableGuideFutureSelection?>(null) }
    val categoryRailOpen = remember(calculation = CableGuideCategoryRailOpenDefault)
    val pendingNavigation = remember { mutableStateOf<NavigationState?>(null) }
    // Restores the saved scroll index and offset on open, 0 and 0 when nothing was saved.
    val listState = rememberLazyListState(volatileNavigationState?.listIndex ?: 0, volatileNavigationState?.listOffset ?: 0)
    // Null until a channel is focused, or when the focused channel is not among the shown rows;
    // the Channel button is disabled then.
    val focusedRow = filteredRows.firstOrNull { it.channel.personalizationKey() == focusedChannelKey.value }
    val windowEndMs = windowStartMs.longValue + CABLE_GUIDE_WINDOW_MS
    // The delayed preview effect reads this so it sees the latest preview without restarting on
    // every preview change.
    val currentPreview = rememberUpdatedState(previewItem)

    // Back peels one layer at a time: channel dialog, then program dialog, then group rail, and
    // only then leaves the guide.
    BackHandler {
        when {
            channelAction.value != null -> channelAction.value = null
            futureSelection.value != null -> CableGuideFutureSelectionClear(futureSelection)()
            categoryRailOpen.value -> categoryRailOpen.value = false
            else -> onBack()
        }
    }
    LaunchedEffect(clock) {
        while (true) {
            // Ticks for as long as the guide is shown; a new clock restarts the loop.
            delay(30_000L)
            nowMs.longValue = clock()
        }
    }
    // A channel that keeps focus for a moment becomes the preview; the preview plays on the shared controller.
    LaunchedEffect(focusedRow?.channel) {
        val channel = focusedRow?.channel ?: return@LaunchedEffect
        // Moving focus to another channel restarts this effect and cancels the wait, so scrolling
        // past channels doesn't preview each one.
        delay(1_500L)
        // Nothing happens if the channel is already the preview.
        if (currentPreview.value?.personalizationKey() != channel.personalizationKey()) onPreview(channel)
    }
    LaunchedEffect(previewItem, mediaController) {
        val item = previewItem ?: return@LaunchedEffect
        // Back from the player the channel is still playing; it is not started again.
        if (mediaController?.currentMediaItem?.mediaId == item.url) return@LaunchedEffect
        // With a null controller nothing is sent.
        mediaController?.sendCustomCommand(
            PlaybackCommands.playStreamCommand(),
            PlaybackCommands.playStreamArgs(item.url, item.title, item.headers, item.isLive),
        )
    }
    // The guide's place is written a second after it stops changing.
    val sourceConnectionId = filteredRows.firstOrNull()?.channel?.sourceConnectionId
    // A new emitter is made when the connection or group changes, which restarts both emitting
    // effects.
    val scrollEmitter = remember(sourceConnectionId, selectedGroupId) {
        CableGuideScrollEmitter(sourceConnectionId, selectedGroupId, focusedChannelKey, windowStartMs, pendingNavigation)
    }
    // Emits each change of list position as the list scrolls.
    LaunchedEffect(scrollEmitter) { snapshotFlow(CableGuideListPositionProvider(listState)).collect(scrollEmitter) }
    LaunchedEffect(scrollEmitter, focusedChannelKey.value, windowStartMs.longValue) {
        // Also emits when the focused channel or window start changes, since those don't move the
        // list.
        scrollEmitter.emit(CableGuideListPositionProvider(listState)())
    }
    LaunchedEffect(pendingNavigation.value) {
        val next = pendingNavigation.value ?: return@LaunchedEffect
        // A newer pending state restarts this effect and cancels the wait: three changes within
        // one second save only the last.
        delay(1_000L)
        onSaveNavigationState(next)
    }
    // Each focus request scrolls its row into the list, then moves focus to the requested program.
    LaunchedEffect(focusRequestVersion.intValue, timelineFocusAttached.value, filteredRows) {
        // No request runs while the group rail is open or when there are no rows.
        if (categoryRailOpen.value || filteredRows.isEmpty()) return@LaunchedEffect
        // Without a requested channel, the first row is the target.
        val key = focusRequestChannelKey.value ?: filteredRows.first().channel.personalizationKey()
        val index = filteredRows.indexOfFirst { it.channel.personalizationKey() == key }
        // Scrolls only when the target row isn't visible, so a visible row keeps its position; an
        // unknown key scrolls nowhere.
        if (index >= 0 && listState.layoutInfo.visibleItemsInfo.none { it.index == index }) listState.scrollToItem(index)
        // Focus waits until a row has attached the requester; the change of timelineFocusAttached
        // re-runs this effect.
        if (!timelineFocusAttached.value) return@LaunchedEffect
        // Tries on up to three frames, since requestFocus fails until the requester's card is
        // composed; failures are caught and tried again.
        repeat(3) {
            withFrameNanos { }
            if (runCatching { timelineFocusRequester.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }

    BoxWithConstraints(Modifier.fillMaxSize().background(colors.background)) {
        val channelWidth = 200.dp
        // Leaves room for the channel column and the 24 dp padding on each side: a 960 dp wide
        // screen gives a 712 dp timeline.
        val timelineWidth = maxWidth - channelWidth - 48.dp
        Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                GuidePreview(mediaController, previewItem)
                Column(Modifier.weight(1f)) {
                    // The group name follows the title only when selectedGroupId matches a group.
                    val groupName = groups.firstOrNull { it.category.id == selectedGroupId }?.category?.name
                    Text(listOfNotNull("TV Guide", groupName).joinToString(" · "), style = MaterialTheme.typography.titleMedium, color = colors.primary)
                    val program = focusedProgram.value
                    // The focused program's title, else the focused channel's title, else empty.
                    Text(program?.title ?: focusedRow?.channel?.title.orEmpty(), style = MaterialTheme.typography.headlineSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (program != null) {
                        val airing = if (cableGuideIsAiring(program, nowMs.longValue)) "On now · " else ""
                        Text(airing + focusedRow?.channel?.title.orEmpty() + " · " + programTimes(program, timeZone), style = MaterialTheme.typography.bodyLarge)
                        program.description?.takeIf { it.isNotBlank() }?.let {
                            Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The window buttons get the state holders they change; Later and the day buttons
                // take no clock, and the day buttons take the guide's time zone.
                FocusButton("Groups", Modifier.testTag("guide-groups"), onClick = CableGuideOpenCategoryRailAction(categoryRailOpen))
                FocusButton("Earlier", Modifier.testTag("guide-earlier"), onClick = CableGuideFocusEarlierAction(clock, focusedRow, windowStartMs,
                    filteredRows, focusRequestChannelKey, focusRequestProgramIndex, focusRequestVersion))
                FocusButton("Now", Modifier.testTag("guide-now"), onClick = CableGuideFocusNowAction(clock, focusedRow, windowStartMs,
                    filteredRows, focusRequestChannelKey, focusRequestProgramIndex, focusRequestVersion))
                FocusButton("Later", Modifier.testTag("guide-later"), onClick = CableGuideFocusLaterAction(focusedRow, windowStartMs,
                    filteredRows, focusRequestChannelKey, focusRequestProgramIndex, focusRequestVersion))
                FocusButton("Previous day", Modifier.testTag("guide-previous-day"), onClick = CableGuideFocusPreviousDayAction(timeZone, focusedRow,
                    windowStartMs, filteredRows, focusRequestChannelKey, focusRequestProgramIndex, focusRequestVersion))
                FocusButton("Next day", Modifier.testTag("guide-next-day"), onClick = CableGuideFocusNextDayAction(timeZone, focusedRow,
                    windowStartMs, filteredRows, focusRequestChannelKey, focusRequestProgramIndex, focusRequestVersion))
                FocusButton("Channel", Modifier.testTag("guide-channel"), enabled = focusedRow != null,
                    onClick = CableGuideOpenChannelAction(focusedRow, channelAction))
            }
            Row(Modifier.height(28.dp)) {
                Text(formatEpgInstant(windowStartMs.longValue, "EEE d MMM", timeZone), Modifier.width(channelWidth).testTag("guide-day"),
                    style = MaterialTheme.typography.titleSmall)
                Box(Modifier.width(timelineWidth).fillMaxHeight().drawBehind(CableGuideRulerDrawer)) {
                    // Six labels split the window evenly: slot k shows the window start plus k
                    // sixths of the window, at k/6 of the timeline width plus 4 dp.
                    for (slot in 0 until 6) {
                        Text(formatEpgInstant(windowStartMs.longValue + slot * CABLE_GUIDE_WINDOW_MS / 6, "HH:mm", timeZone),
                            Modifier.offset(x = timelineWidth * slot / 6 + 4.dp), style = MaterialTheme.typography.titleSmall)
                    }
                }
            }
            when {
                // Error and loading replace the list only when no rows remain; with rows present
                // the list stays and neither is shown.
                error != null && filteredRows.isEmpty() -> ActionableError(error, onRetry)
                loading && filteredRows.isEmpty() -> LoadingBox("Loading the TV guide…")
                filteredRows.isEmpty() -> Text("No live channels in this group.", style = MaterialTheme.typography.titleMedium)
                else -> {
                    // One shared content object, holding the guide's state holders, draws every
                    // row at 64 dp tall.
                    val itemContent = CableGuideIndexedItemContent(filteredRows, windowEndMs, filteredRows, channelWidth, timelineWidth, 64.dp,
                        timelineFocusRequester, timelineFocusAttached, windowStartMs, focusRequestChannelKey, nowMs, focusRequestProgramIndex,
                        focusedChannelKey, focusedProgram, onOpenPlayer, channelAction, futureSelection, focusRequestVersion, categoryRailOpen)
                    LazyColumn(Modifier.fillMaxSize(), state = listState) {
                        items(
                            count = filteredRows.size,
                            key = CableGuideIndexedKey(CableGuideRowKeySelector, filteredRows),
                            contentType = CableGuideIndexedContentType(filteredRows),
                        ) { index -> itemContent(this, index) }
                    }
                }
            }
        }
        // The rail is drawn after the guide, so it sits over its left side.
        if (categoryRailOpen.value) {
            val select = CableGuideGroupSelectAction(onSelectGroup, categoryRailOpen, focusRequestChannelKey, focusRequestProgramIndex, focusRequestVersion)
            val firstFocus = remember { FocusRequester() }
            Surface(Modifier.width(320.dp).fillMaxHeight(), color = colors.surface) {
                LazyColumn(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    item { Text("Groups", style = MaterialTheme.typography.headlineSmall) }
                    items(groups.size) { index ->
                        val group = groups[index]
                        val selected = group.category.id == selectedGroupId
                        FocusButton(
                            (if (selected) "● " else "") + group.category.name + " (" + group.channelCount + ")",
                            Modifier.fillMaxWidth().then(if (selected || (index == 0 && groups.none { it.category.id == selectedGroupId })) Modifier.focusRequester(firstFocus) else Modifier),
                        ) { select(group) }
                    }
                }
            }
            // Waits one frame for the requester to be attached; a failed request is ignored.
            LaunchedEffect(Unit) {
                withFrameNanos { }
                runCatching { firstFocus.requestFocus() }
            }
        }
        // The favourites button leaves the dialog open, and its label follows favoriteKeys once
        // the toggle shows there.
        channelAction.value?.let { action ->
            val channel = action.channel
            GuideDialog(channel.title, null) {
                FocusButton("Watch", Modifier.focusRequester(it)) { channelAction.value = null; onOpenPlayer(channel) }
                FocusButton("Preview") { channelAction.value = null; onPreview(channel) }
                FocusButton(if (favoriteKey(channel) in favoriteKeys) "Remove from favourites" else "Add to favourites") { onToggleFavorite(channel) }
                FocusButton("Close") { channelAction.value = null }
            }
        }
        futureSelection.value?.let { selection ->
            GuideDialog(selection.program.title, selection.channel.title + " · " + programTimes(selection.program, timeZone)) {
                // The program dialog offers only the channel as it plays now.
                FocusButton("Watch channel now", Modifier.focusRequester(it)) {
                    CableGuideFutureSelectionClear(futureSelection)()
                    onOpenPlayer(selection.channel)
                }
                FocusButton("Close", onClick = CableGuideFutureSelectionClear(futureSelection))
            }
        }
    }
}

private fun programTimes(program: EpgProgram, timeZone: java.util.TimeZone): String {
    // Empty without a start; the end part is left out without an end, as in "Mon 20:00 – 21:00" or
    // "Mon 20:00".
    val start = program.startTimeMs ?: return ""
    return formatEpgInstant(start, "EEE HH:mm", timeZone) + (program.endTimeMs?.let { " – " + formatEpgInstant(it, "HH:mm", timeZone) } ?: "")
}

/** The focused channel's picture, drawn by the shared controller; a plain panel without one. */
@Composable
private fun GuidePreview(mediaController: MediaController?, previewItem: PlaybackItem?) {
    Box(Modifier.size(width = 192.dp, height = 108.dp).clip(RoundedCornerShape(8.dp)).background(Color.Black), contentAlignment = Alignment.Center) {
        if (mediaController != null && previewItem != null) {
            // The surface is handed to the controller when the view is created and cleared on
            // disposal or when the controller changes.
            AndroidView(factory = { SurfaceView(it).also(mediaController::setVideoSurfaceView) }, modifier = Modifier.fillMaxSize())
            DisposableEffect(mediaController) { onDispose { mediaController.clearVideoSurface() } }
        } else {
            Text(previewItem?.title ?: "Preview", color = Color.White, maxLines = 2, modifier = Modifier.padding(8.dp))
        }
    }
}

/** A centred panel of buttons; the first button is handed the requester that takes focus. */
@Composable
private fun GuideDialog(title: String, subtitle: String?, buttons: @Composable (FocusRequester) -> Unit) {
    val first = remember { FocusRequester() }
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f)), contentAlignment = Alignment.Center) {
        Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surface) {
            Column(Modifier.padding(24.dp).width(420.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(title, style = MaterialTheme.typography.headlineSmall)
                subtitle?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
                buttons(first)
            }
        }
    }
    // Keyed on title, so a dialog for another channel or program focuses its first button again
    // after one frame.
    LaunchedEffect(title) {
        withFrameNanos { }
        runCatching { first.requestFocus() }
    }
}
