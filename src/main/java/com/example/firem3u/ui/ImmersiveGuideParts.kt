/*
 * Holds the shared parts of the immersive guide: the window length and step, actions that move the
 * schedule window and switch to the schedule column, a helper that picks the keys of the now and
 * next cards, and the tiles of the three columns. Every tile is a GuideTile, which tracks its own
 * focus for its colours, reports focus so the caller's activeColumn follows the user, and takes
 * remote OK through dpadHold as well as combinedClickable. Time state stays in the caller's
 * MutableLongState holders; these functions only read and write them.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.firem3u.data.favoriteKey
import com.example.firem3u.model.Category
import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.EpgProgram
import com.example.firem3u.model.PlaybackItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.TimeZone

/** Length of the schedule window the guide shows, and its step. */
internal const val GUIDE_WINDOW_MS = 10_800_000L
/**
 * Both values are milliseconds, and the window spans three steps.
 */
internal const val GUIDE_STEP_MS = 3_600_000L

/**
 * Rounds down to a whole hour counted from the epoch: 5_400_000 becomes 3_600_000.
 */
private fun hourStart(ms: Long): Long = ms - ms % GUIDE_STEP_MS

/**
 * Now is refreshed first, so the window start and the now and next cards agree on the same
 * instant.
 */
internal fun jumpToNow(clock: () -> Long, nowMs: MutableLongState, windowStartMs: MutableLongState, activeColumn: MutableState<ImmersiveGuideColumn>) {
    nowMs.longValue = clock()
    windowStartMs.longValue = hourStart(nowMs.longValue)
    activeColumn.value = ImmersiveGuideColumn.SCHEDULE
}

/** One hour back, but never more than a day before now. */
internal fun moveEarlier(clock: () -> Long, windowStartMs: MutableLongState, activeColumn: MutableState<ImmersiveGuideColumn>) {
    // The floor is 24 steps before the current hour, e.g. with now in hour H the window can start
    // no earlier than H minus 24 hours; moveLater has no matching ceiling.
    windowStartMs.longValue = (windowStartMs.longValue - GUIDE_STEP_MS).coerceAtLeast(hourStart(clock()) - 24 * GUIDE_STEP_MS)
    activeColumn.value = ImmersiveGuideColumn.SCHEDULE
}

internal fun moveLater(windowStartMs: MutableLongState, activeColumn: MutableState<ImmersiveGuideColumn>) {
    windowStartMs.longValue += GUIDE_STEP_MS
    activeColumn.value = ImmersiveGuideColumn.SCHEDULE
}

internal fun movePreviousDay(displayTimeZone: TimeZone, windowStartMs: MutableLongState, activeColumn: MutableState<ImmersiveGuideColumn>) {
    // The new start comes from epgCalendarDayWindowStart with an offset of -1 in the display zone,
    // and no floor is applied here, unlike moveEarlier.
    windowStartMs.longValue = epgCalendarDayWindowStart(windowStartMs.longValue, -1, displayTimeZone)
    activeColumn.value = ImmersiveGuideColumn.SCHEDULE
}

/**
 * The window is half-open: with a 10:00 start, a now of 12:59 is inside and 13:00 is away.
 */
internal fun immersiveGuideIsAwayFromNow(windowStartMs: Long, nowMs: Long): Boolean =
    nowMs < windowStartMs || nowMs >= windowStartMs + GUIDE_WINDOW_MS

/** Keys of the now-playing and next-up cards; the later list leaves out programs with those starts. */
internal data class ScheduleRenderedKeys(val activeKey: Long?, val nextKey: Long?, val excludedStarts: Set<Long?>)

/**
 * Cards are keyed by start time, so a next programme that shares the active one's start is
 * dropped; e.g. both at 36_000_000 give activeKey 36_000_000, nextKey null and excluded starts
 * {36_000_000}.
 */
internal fun scheduleRenderedKeys(schedulePrograms: List<EpgProgram>, activeProgram: EpgProgram?, nextProgram: EpgProgram?): ScheduleRenderedKeys {
    val activeKey = activeProgram?.startTimeMs
    val nextKey = nextProgram?.startTimeMs?.takeIf { it != activeKey }
    return ScheduleRenderedKeys(activeKey, nextKey, setOfNotNull(activeKey, nextKey))
}

/** A program airing now plays its channel; others (no catch-up) resolve to nothing. */
internal fun EpgProgram.resolvePlaybackItem(row: EpgGridRow?): PlaybackItem? {
    // It reads the system clock at call time rather than the guide's nowMs, which only refreshes
    // every thirty seconds.
    val now = System.currentTimeMillis()
    // A missing time makes airing false: a null start becomes Long.MAX_VALUE and a null end
    // becomes 0, so one comparison always fails.
    val airing = (startTimeMs ?: Long.MAX_VALUE) <= now && now < (endTimeMs ?: 0L)
    return row?.channel?.takeIf { airing }
}

@Composable
internal fun guideTime(ms: Long): String = formatEpgInstant(ms, "HH:mm", LocalEpgTimeZone.current)

internal val ChannelKeyFunction: (EpgGridRow) -> Any = ChannelIdKey

/** Channel rows of the guide's lazy list, drawn by ChannelRowItem at the row's index. */
internal fun ChannelItemContent(
    channels: List<EpgGridRow>,
    activeChannel: PlaybackItem,
    channelFocus: FocusRequester,
    channelFocusAttached: MutableState<Boolean>,
    browsedChannelId: MutableState<String>,
    nowMs: MutableLongState,
    activeColumn: MutableState<ImmersiveGuideColumn>,
    onTune: (PlaybackItem) -> Unit,
    actionChannel: MutableState<PlaybackItem?>,
): @Composable LazyItemScope.(EpgGridRow) -> Unit {
    val item = ChannelRowItem(channels, activeChannel, channelFocus, channelFocusAttached, browsedChannelId, nowMs, activeColumn, onTune, actionChannel)
    // indexOf finds the row by equals, scanning the list on every call; the first equal row wins.
    return { row -> with(item) { invoke(channels.indexOf(row)) } }
}

/**
 * Group ids serve as the lazy list keys, so each must be unique among the groups.
 */
internal fun GroupKeyFunction(groups: List<Category>): (Int) -> Any = { groups[it].id }

internal fun GroupContentTypeFunction(groups: List<Category>): (Int) -> Any? =
    ImmersiveGuideItemContentTypeProvider(ImmersiveGuideDefaultContentType, groups)

/** A group of the guide with its channel count (and favourites); choosing it shows its channels. */
internal fun GroupItemContent(
    groups: List<Category>,
    rows: List<EpgGridRow>,
    groupFocus: FocusRequester,
    groupFocusAttached: MutableState<Boolean>,
    activeColumn: MutableState<ImmersiveGuideColumn>,
    selectedGroupId: MutableState<String>,
    favoriteKeys: Set<String>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val group = groups[index]
    val channels = rows.filter { it.channel.categoryId == group.id }
    val favorites = channels.count { it.channel.favoriteKey() in favoriteKeys }
    val selected = group.id == selectedGroupId.value
    val focus = if (selected) Modifier.focusRequester(groupFocus).onGloballyPositioned { groupFocusAttached.value = true } else Modifier
    GuideTile(
        selected = selected,
        modifier = focus.fillMaxWidth().testTag("immersive-guide-group"),
        onFocused = { activeColumn.value = ImmersiveGuideColumn.GROUPS },
        onClick = {
            selectedGroupId.value = group.id
            activeColumn.value = ImmersiveGuideColumn.CHANNELS
        },
    ) {
        Text(group.name, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Only a single channel takes the singular; zero reads "0 channels".
        val count = if (channels.size == 1) "1 channel" else "${channels.size} channels"
        Text(if (favorites > 0) "$count · ★ $favorites" else count,
            fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun GuideColumnLabel(label: String, count: Int) {
    Text("${label.uppercase()} · $count", color = MaterialTheme.colorScheme.tertiary, fontSize = 13.sp,
        fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
}

@Composable
internal fun GuideProgramListHeader(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun GuideChannelRow(
    row: EpgGridRow,
    nowMs: Long,
    selected: Boolean,
    isActive: Boolean,
    modifier: Modifier,
    onFocused: () -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The first programme in list order that covers now is shown, and one missing either time
    // never counts as airing.
    val airing = row.programs.firstOrNull { (it.startTimeMs ?: Long.MAX_VALUE) <= nowMs && nowMs < (it.endTimeMs ?: 0L) }
    GuideTile(selected, modifier.fillMaxWidth().testTag("immersive-guide-channel"), onFocused, onClick, onLongClick) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (isActive) Text("▶", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
            Text(row.channel.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Text(airing?.title ?: "No programme information", fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        if (airing != null) ProgramProgress(airing, nowMs)
    }
}

@Composable
internal fun GuideProgramCard(
    program: EpgProgram,
    focusRequester: FocusRequester,
    onPositioned: (LayoutCoordinates) -> Unit,
    onFocused: () -> Unit,
    nowMs: Long,
    active: Boolean,
    muted: Boolean,
    nextLabel: Boolean,
    imageMuted: Boolean,
    bordered: Boolean,
    onSelect: () -> Unit,
) {
    // The airing or bordered card is drawn as selected, and muted fades it to 60% opacity.
    GuideTile(
        selected = active || bordered,
        modifier = Modifier.fillMaxWidth().focusRequester(focusRequester).onGloballyPositioned(onPositioned)
            .alpha(if (muted) 0.6f else 1f).testTag("immersive-guide-program"),
        onFocused = onFocused,
        onClick = onSelect,
        onLongClick = onSelect,
    ) {
        val start = program.startTimeMs
        val end = program.endTimeMs
        Text(
            (if (nextLabel) "NEXT · " else "") + if (start != null && end != null) "${guideTime(start)}–${guideTime(end)}" else "",
            fontSize = 12.sp, color = MaterialTheme.colorScheme.tertiary,
        )
        Text(program.title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        program.description?.takeIf { it.isNotBlank() }?.let {
            Text(it, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (active) ProgramProgress(program, nowMs)
    }
}

@Composable
internal fun GuideActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusable: Boolean = true,
    onFocusChanged: (Boolean) -> Unit = {},
) {
    // With canFocus false the button stays visible, but D-pad navigation skips it.
    GuideTile(false, modifier.focusProperties { canFocus = focusable }, onClick = onClick, onFocusChanged = onFocusChanged) {
        Text(label, fontSize = 13.sp, maxLines = 1)
    }
}

@Composable
internal fun GuideEmptySchedule(text: String, modifier: Modifier, onFocused: () -> Unit) {
    // The tile can take focus so it can report it, but its click does nothing.
    GuideTile(false, modifier.fillMaxWidth(), onFocused = onFocused, onClick = {}) {
        Text(text, fontSize = 15.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
private fun ProgramProgress(program: EpgProgram, nowMs: Long) {
    val start = program.startTimeMs ?: return
    // Nothing is drawn when either end is missing or the span is zero or negative, which also
    // keeps the division from dividing by zero.
    val span = ((program.endTimeMs ?: return) - start).takeIf { it > 0 } ?: return
    // E.g. start 0, end 3_600_000 and now 900_000 give 0.25; before the start it clamps to 0 and
    // after the end to 1.
    val fraction = ((nowMs - start).toFloat() / span).coerceIn(0f, 1f)
    LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(3.dp))
}

/**
 * A focusable tile of the guide: the focused one is filled and outlined, the selected one shaded.
 * OK on the remote clicks on release; held past the long-press timeout it long-clicks instead.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun GuideTile(
    selected: Boolean,
    modifier: Modifier,
    onFocused: () -> Unit = {},
    onClick: () -> Unit,
    onLongClick: () -> Unit = onClick,
    onFocusChanged: (Boolean) -> Unit = {},
    content: @Composable () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(8.dp)
    Column(
        modifier
            .onFocusChanged {
                // Focus events can repeat the same state, so onFocusChanged is told only about
                // real changes, while onFocused runs on every focused event.
                if (it.isFocused != focused) onFocusChanged(it.isFocused)
                focused = it.isFocused
                if (it.isFocused) onFocused()
            }
            .dpadHold(onClick, onLongClick)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .background(if (focused) colors.primaryContainer else if (selected) colors.surfaceVariant else colors.surface.copy(alpha = 0.55f), shape)
            .border(2.dp, if (focused) colors.primary else Color.Transparent, shape)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) { CompositionLocalProvider(LocalContentColor provides if (focused) colors.onPrimaryContainer else colors.onSurface, content) }
}

/** OK (centre or Enter) pressed and released clicks; held until the long-press timeout it long-clicks. */
@Composable
internal fun Modifier.dpadHold(onClick: () -> Unit, onLongClick: () -> Unit): Modifier {
    val scope = rememberCoroutineScope()
    // keyDown ignores key repeats while OK is held, and handled marks a press the long press has
    // already used, so the release does not click as well.
    val keyDown = remember { mutableStateOf(false) }
    val handled = remember { mutableStateOf(false) }
    val job = remember { mutableStateOf<Job?>(null) }
    // The disposable gets the job holder, so what it does on dispose can reach a pending
    // long-press job.
    DisposableEffect(Unit) { DpadHoldActionDisposable(job) }
    return onPreviewKeyEvent { event ->
        if (event.key != Key.DirectionCenter && event.key != Key.Enter && event.key != Key.NumPadEnter) return@onPreviewKeyEvent false
        when (event.type) {
            KeyEventType.KeyDown -> if (!keyDown.value) {
                keyDown.value = true
                handled.value = false
                // dpadHoldLongPress is given both flags, so it can see whether OK is still down
                // and mark the press as handled.
                job.value = scope.launch { dpadHoldLongPress(onLongClick, keyDown, handled) }
            }
            // A release without its press here (focus arrived with the key held) does nothing.
            KeyEventType.KeyUp -> if (keyDown.value) {
                keyDown.value = false
                job.value?.cancel()
                if (!handled.value) onClick()
            }
        }
        // Every OK event is consumed, including repeats and a release with no recorded press.
        true
    }
}
