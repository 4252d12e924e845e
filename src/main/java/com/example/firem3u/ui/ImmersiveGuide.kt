/*
 * Draws the full-screen guide over playback as up to three side-by-side columns: groups, the
 * selected group's channels, and the browsed channel's schedule. All selection, focus and time
 * state is remembered here and handed to the panels as MutableState holders; panels write to it,
 * and each recomposition re-derives the groups, channels, airing and next programmes and the
 * windowed schedule. A ticker refreshes the clock every thirty seconds, and overlay action panels
 * sit above the columns.
 */
package com.example.firem3u.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.firem3u.data.favoriteKey
import com.example.firem3u.model.Category
import com.example.firem3u.model.EpgGridState
import com.example.firem3u.model.EpgProgram
import com.example.firem3u.model.PlaybackItem
import kotlinx.coroutines.delay

/**
 * The guide over the playing video: the groups that have channels in the guide, the chosen group's
 * channels and the browsed channel's schedule. OK on a channel (or on the programme airing now)
 * tunes to it; holding OK opens the channel's or programme's actions.
 */
@Composable
internal fun ImmersiveGuide(
    state: EpgGridState,
    categories: List<Category>,
    loading: Boolean,
    error: String?,
    activeChannel: PlaybackItem,
    favoriteKeys: Set<String>,
    onRetry: () -> Unit,
    onTune: (PlaybackItem) -> Unit,
    onToggleFavorite: (PlaybackItem) -> Unit,
) {
    val rows = state.rows
    val clock = remember { { System.currentTimeMillis() } }
    val nowMs = remember { mutableLongStateOf(clock()) }
    // Computed once at first composition as the whole hour counted from the epoch, e.g. a now of
    // 7_500_000 gives 7_200_000.
    val windowStartMs = remember { mutableLongStateOf(nowMs.longValue - nowMs.longValue % GUIDE_STEP_MS) }
    val activeColumn = remember { mutableStateOf(ImmersiveGuideColumn.CHANNELS) }
    // A channel with no category starts at an empty id, and when no row matches the selected id,
    // channels falls back to every row.
    val selectedGroupId = remember { mutableStateOf(activeChannel.categoryId.orEmpty()) }
    val browsedChannelId = remember { mutableStateOf(activeChannel.id) }
    val groupFocus = remember { FocusRequester() }
    val channelFocus = remember { FocusRequester() }
    val scheduleFocus = remember { FocusRequester() }
    // Each attached flag turns true once its requester's node is placed, so focus is requested
    // only through a requester that is attached.
    val groupFocusAttached = remember { mutableStateOf(false) }
    val channelFocusAttached = remember { mutableStateOf(false) }
    val scheduleFocusAttached = remember { mutableStateOf(false) }
    val timeControlFocused = remember { mutableStateOf(false) }
    val actionChannel = remember { mutableStateOf<PlaybackItem?>(null) }
    val actionProgram = remember { mutableStateOf<EpgProgram?>(null) }
    val groupListState = rememberLazyListState()
    val channelListState = rememberLazyListState()
    val scheduleListState = rememberLazyListState()
    val displayTimeZone = LocalEpgTimeZone.current

    // The catalog's groups that have channels here, or else the groups the channels name.
    val groups = categories.filter { category -> rows.any { it.channel.categoryId == category.id } }.ifEmpty {
        rows.mapNotNull { row -> row.channel.categoryId?.let { Category(it, row.channel.categoryName ?: it) } }.distinct()
    }
    val channels = rows.filter { it.channel.categoryId == selectedGroupId.value }.ifEmpty { rows }
    val browsedRow = rows.firstOrNull { it.channel.id == browsedChannelId.value }
    val now = nowMs.longValue
    // Only programmes with both times are kept, which is what lets the !! below hold.
    val timed = browsedRow?.programs.orEmpty().filter { it.startTimeMs != null && it.endTimeMs != null }.sortedBy { it.startTimeMs }
    val activeProgram = timed.firstOrNull { it.startTimeMs!! <= now && now < it.endTimeMs!! }
    // Next is the first programme starting at or after the airing one's end, or at or after now
    // when nothing airs; with 10:00–11:00 airing, an 11:00 start is next and a 10:30 start is
    // skipped.
    val nextProgram = timed.firstOrNull { it.startTimeMs!! >= (activeProgram?.endTimeMs ?: now) }
    val windowStart = windowStartMs.longValue
    // Any overlap with the window counts: for a 10:00–13:00 window, 09:30–10:15 is kept and one
    // ending exactly at 10:00 is not.
    val schedulePrograms = timed.filter { it.endTimeMs!! > windowStart && it.startTimeMs!! < windowStart + GUIDE_WINDOW_MS }

    // The key never changes, so the loop runs as long as the guide is composed and is cancelled
    // when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            nowMs.longValue = clock()
        }
    }
    // The playing channel is scrolled into view and focused once the guide has it.
    LaunchedEffect(rows.isEmpty()) {
        // Keyed on rows.isEmpty(), this runs at first composition and again when rows first
        // arrive; a browsed channel missing from the list leaves the scroll unchanged.
        val index = channels.indexOfFirst { it.channel.id == browsedChannelId.value }
        if (index >= 0) channelListState.scrollToItem(index)
    }
    LaunchedEffect(channelFocusAttached.value) {
        if (channelFocusAttached.value) runCatching { channelFocus.requestFocus() }
    }
    BackHandler(enabled = actionChannel.value != null || actionProgram.value != null) {
        actionChannel.value = null
        actionProgram.value = null
    }

    // Over the video the guide's text is light whatever the theme around it.
    CompositionLocalProvider(LocalContentColor provides Color.White) {
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.85f)).padding(24.dp).testTag("immersive-guide")) {
        when {
            // Error wins over loading, and both count only while there are no rows; once rows
            // exist they stay on screen.
            rows.isEmpty() && error != null -> ActionableError(error, onRetry)
            rows.isEmpty() && loading -> LoadingBox("Loading the guide…")
            rows.isEmpty() -> ActionableError("No channels in the guide.", onRetry)
            else -> Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The group column appears only with two or more groups; without it, the other two
                // weights share the whole width.
                if (groups.size > 1) {
                    Column(Modifier.weight(0.24f).fillMaxHeight()) {
                        with(ImmersiveGuideGroupPanel(groups, groupListState, rows, groupFocus, groupFocusAttached, activeColumn, selectedGroupId, favoriteKeys)) { invoke() }
                    }
                }
                Column(Modifier.weight(0.34f).fillMaxHeight()) {
                    GuideChannelPanel(channels, channelListState, activeChannel, channelFocus, channelFocusAttached, browsedChannelId, nowMs, activeColumn, onTune, actionChannel)
                        .invoke(this)
                }
                Column(Modifier.weight(0.42f).fillMaxHeight()) {
                    GuideSchedulePanel(browsedRow, scheduleFocus, scheduleFocusAttached, activeColumn, schedulePrograms, scheduleListState,
                        windowStartMs, clock, timeControlFocused, nowMs, displayTimeZone, activeProgram, nextProgram, onTune, actionProgram)
                }
            }
        }
        // Action panels are drawn after the columns inside the Box, so they sit on top of them.
        actionChannel.value?.let { channel ->
            GuideActions(channel.title, "Channel actions") {
                FocusButton("Watch", Modifier.focusRequester(it)) { actionChannel.value = null; onTune(channel) }
                FocusButton(if (channel.favoriteKey() in favoriteKeys) "Remove from favourites" else "Add to favourites") {
                    onToggleFavorite(channel)
                    actionChannel.value = null
                }
                FocusButton("Close") { actionChannel.value = null }
            }
        }
        actionProgram.value?.let { program ->
            GuideActions(program.title, program.description?.takeIf { it.isNotBlank() } ?: "This programme has ended.") {
                FocusButton("Close", Modifier.focusRequester(it)) { actionProgram.value = null }
            }
        }
    }
    }
}

/** A small panel of actions over the guide; its first button takes the focus. */
@Composable
private fun androidx.compose.foundation.layout.BoxScope.GuideActions(title: String, subtitle: String, buttons: @Composable (FocusRequester) -> Unit) {
    // The requester is passed into the buttons lambda, so the panel focuses whichever button
    // attaches it.
    val first = remember { FocusRequester() }
    Column(
        Modifier.align(Alignment.Center).width(420.dp)
            .background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(12.dp)).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(subtitle, fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        buttons(first)
    }
    // Keyed on title, so a panel with a different title refocuses its first button; runCatching
    // absorbs a request when no button attached the requester.
    LaunchedEffect(title) { runCatching { first.requestFocus() } }
}
