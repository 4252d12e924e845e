/*
 * Draws the schedule side of the immersive guide: a title block for the browsed channel, a row of
 * buttons that move the time window, and a lazy list split into now playing, next up and later
 * sections. The caller owns every holder passed in, including windowStartMs, activeColumn,
 * timeControlFocused, scheduleFocusAttached and actionProgram, so the button actions and cards
 * built here act on state the rest of the guide reads. scheduleContent asks scheduleRenderedKeys
 * once which programs get headed cards and which start times to drop from the later list. Cards
 * resolve a playable item from the browsed row and pass it to onTune.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.EpgProgram
import com.example.firem3u.model.PlaybackItem
import java.util.Locale
import java.util.TimeZone

/** Schedule panel content: channel title, time window controls and the schedule list. */
@Composable
internal fun ColumnScope.GuideSchedulePanel(
    browsedRow: EpgGridRow?,
    scheduleFocus: FocusRequester,
    scheduleFocusAttached: MutableState<Boolean>,
    activeColumn: MutableState<ImmersiveGuideColumn>,
    schedulePrograms: List<EpgProgram>,
    scheduleListState: LazyListState,
    windowStartMs: MutableLongState,
    clock: () -> Long,
    timeControlFocused: MutableState<Boolean>,
    nowMs: MutableLongState,
    displayTimeZone: TimeZone,
    activeProgram: EpgProgram?,
    nextProgram: EpgProgram?,
    onTune: (PlaybackItem) -> Unit,
    actionProgram: MutableState<EpgProgram?>,
) {
    // Title + window controls
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
        // weight(1f) gives this block all the row width left over, so the ellipsis on the channel
        // title applies at that width.
        Column(Modifier.weight(1f)) {
            // Falls back to the fixed label when no channel or title is present. Uppercasing uses
            // the device default locale.
            Text(browsedRow?.channel?.title?.uppercase(Locale.getDefault()) ?: "SCHEDULE", color = MaterialTheme.colorScheme.tertiary, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The heading never changes. The line below shows the range from windowStartMs to
            // windowStartMs plus GUIDE_WINDOW_MS, both formatted by guideTime, so it updates
            // whenever a button moves the window.
            Text("Now & next", style = MaterialTheme.typography.titleLarge)
            // The shown window spans three hours
            Text(
                text = "${guideTime(windowStartMs.longValue)}–${guideTime(windowStartMs.longValue + GUIDE_WINDOW_MS)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        }
    }

    // Gap between the title block and the time controls.
    Spacer(Modifier.height(8.dp))

    // Window navigation buttons
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
        // The earlier control stops taking focus once the window start reaches zero, so the window
        // is not stepped back past that point.
        GuideActionButton(
            "Earlier",
            remember(clock, windowStartMs, activeColumn) { earlierAction(clock, windowStartMs, activeColumn) },
            Modifier.testTag("immersive-guide-earlier"),
            focusable = windowStartMs.longValue > 0L,
            onFocusChanged = remember { timeControlFocusListener(timeControlFocused) },
        )
        // Besides the clock, Now also receives the nowMs holder, which Earlier does not. Each time
        // control gets its own remembered focus listener, but all of them are built over the same
        // timeControlFocused holder.
        GuideActionButton(
            "Now",
            remember(clock, windowStartMs, activeColumn) { nowAction(clock, nowMs, windowStartMs, activeColumn) },
            Modifier.testTag("immersive-guide-now"),
            onFocusChanged = remember { timeControlFocusListener(timeControlFocused) },
        )
        // Unlike earlier and now, this step does not read the clock, so its remembered action is
        // keyed without it.
        GuideActionButton(
            "Later",
            remember(windowStartMs, activeColumn) { laterAction(windowStartMs, activeColumn) },
            Modifier.testTag("immersive-guide-later"),
            onFocusChanged = remember { timeControlFocusListener(timeControlFocused) },
        )
        // Day steps take the display time zone, and the same zone is passed to both day controls.
        GuideActionButton(
            "Prev day",
            previousDayAction(displayTimeZone, windowStartMs, activeColumn),
            Modifier.testTag("immersive-guide-previous-day"),
            onFocusChanged = remember { timeControlFocusListener(timeControlFocused) },
        )
        // Both day actions are built afresh on every recomposition rather than remembered, so a
        // change of displayTimeZone reaches them at once.
        GuideActionButton(
            "Next day",
            nextDayAction(displayTimeZone, windowStartMs, activeColumn),
            Modifier.testTag("immersive-guide-next-day"),
            onFocusChanged = remember { timeControlFocusListener(timeControlFocused) },
        )
        // The jump control appears only while the window is away from the current time, so it
        // shows and hides as the window moves.
        if (immersiveGuideIsAwayFromNow(windowStartMs.longValue, nowMs.longValue)) {
            // Because this remember sits inside the condition, its slot is dropped when the button
            // hides, and showing it again builds a new action.
            GuideActionButton(
                "Jump to now",
                remember(clock, windowStartMs, activeColumn) {
                    // Receives the same clock, nowMs, windowStartMs and activeColumn as the Now
                    // action.
                    jumpToNowAction(clock, nowMs, windowStartMs, activeColumn)
                },
                Modifier.testTag("guide-jump-now"),
                onFocusChanged = remember { timeControlFocusListener(timeControlFocused) },
            )
        }
    }

    // A slightly wider gap, 10dp against 8dp above, separates the controls from the schedule.
    Spacer(Modifier.height(10.dp))

    // Schedule list or empty state
    if (browsedRow == null) {
        // Even with no channel, the empty state carries the schedule focus requester, so moving
        // focus into the schedule always has a target. Focusing it makes the schedule the active column.
        GuideEmptySchedule(
            text = "Choose a channel to see its schedule",
            modifier = Modifier
                .focusRequester(scheduleFocus)
                .onGloballyPositioned(remember(scheduleFocusAttached) { focusAttachedListener(scheduleFocusAttached) }),
            onFocused = remember(activeColumn) { emptyScheduleFocusListener(activeColumn) },
        )
    } else if (schedulePrograms.isEmpty()) {
        // This empty state takes the same focus wiring as the no-channel case, so focus behaves
        // the same whether the channel is missing or the window has no programs.
        GuideEmptySchedule(
            text = "Schedule unavailable in this time window",
            modifier = Modifier
                .focusRequester(scheduleFocus)
                .onGloballyPositioned(remember(scheduleFocusAttached) { focusAttachedListener(scheduleFocusAttached) }),
            onFocused = remember(activeColumn) { emptyScheduleFocusListener(activeColumn) },
        )
    } else {
        // Bottom padding matches the channel list's 12dp, while rows sit 8dp apart rather than the
        // channel list's 7dp.
        LazyColumn(
            Modifier.fillMaxSize(),
            state = scheduleListState,
            contentPadding = PaddingValues(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // All sections go into one lazy list that keeps the caller's list state, so the scroll
            // position survives recomposition.
            scheduleContent(
                schedulePrograms, activeProgram, nextProgram, scheduleFocus,
                scheduleFocusAttached, activeColumn, nowMs, browsedRow, onTune, actionProgram,
            )
        }
    }
}

/** Populates the schedule `LazyColumn` with active/next/other sections. */
private fun LazyListScope.scheduleContent(
    schedulePrograms: List<EpgProgram>,
    activeProgram: EpgProgram?,
    nextProgram: EpgProgram?,
    scheduleFocus: FocusRequester,
    scheduleFocusAttached: MutableState<Boolean>,
    activeColumn: MutableState<ImmersiveGuideColumn>,
    nowMs: MutableLongState,
    browsedRow: EpgGridRow?,
    onTune: (PlaybackItem) -> Unit,
    actionProgram: MutableState<EpgProgram?>,
) {
    // The keys are computed once so the two headed sections and the later filter agree on which
    // programs have already been placed.
    val renderedKeys = scheduleRenderedKeys(schedulePrograms, activeProgram, nextProgram)
    // "Now playing" section
    item("immersive-guide-now-playing-header") {
        // Header items use fixed keys, so each header keeps its slot whichever programs sit under
        // it. Card keys carry the immersive-guide-schedule- prefix, which keeps them from clashing
        // with the headers.
        GuideProgramListHeader("NOW PLAYING")
    }
    // The active card appears only when a key was produced for it. A non-null active program alone
    // is not enough, and otherwise the section shows just its header.
    activeProgram?.takeIf { renderedKeys.activeKey != null }?.let { program ->
        item("immersive-guide-schedule-${renderedKeys.activeKey}") {
            // Every card shares the single schedule focus requester, and acquiring focus marks
            // that requester as attached.
            GuideProgramCard(
                program = program, focusRequester = scheduleFocus,
                onPositioned = remember(scheduleFocusAttached) { focusAttachedListener(scheduleFocusAttached) },
                onFocused = remember(activeColumn) { schedulePanelFocusListener(activeColumn) },
                nowMs = nowMs.longValue, active = true, muted = false, nextLabel = false,
                imageMuted = true, bordered = false,
                onSelect = { program.resolvePlaybackItem(browsedRow)?.let(onTune) },
            )
        }
    }
    // "Next up" section
    item("immersive-guide-next-up-header") {
        // This header is always emitted, between the active card and the next card, even when
        // neither card is shown.
        GuideProgramListHeader("NEXT UP")
    }
    // The next card follows the same rule: it needs a key from the rendered set, not just a
    // non-null next program.
    nextProgram?.takeIf { renderedKeys.nextKey != null }?.let { program ->
        item("immersive-guide-schedule-${renderedKeys.nextKey}") {
            // Differs from the active card only in active being false and nextLabel being true. As
            // with the active card, a program that resolves to no playable item does nothing when
            // selected, unlike the later list.
            GuideProgramCard(
                program = program, focusRequester = scheduleFocus,
                onPositioned = remember(scheduleFocusAttached) { focusAttachedListener(scheduleFocusAttached) },
                onFocused = remember(activeColumn) { schedulePanelFocusListener(activeColumn) },
                nowMs = nowMs.longValue, active = false, muted = false, nextLabel = true,
                imageMuted = true, bordered = false,
                onSelect = { program.resolvePlaybackItem(browsedRow)?.let(onTune) },
            )
        }
    }
    // "Later" section -- all remaining programs
    item("immersive-guide-later-header") {
        // The later filter compares start times only, so any other listing whose start is in
        // renderedKeys.excludedStarts is dropped along with the headed card. A missing endTimeMs
        // counts as 0, so such a program is muted and treated as ended. For example, with nowMs at
        // 10000, a program ending at 9000 is muted and, if unplayable, sets actionProgram when
        // selected. One ending at 12000 stays unmuted and does nothing.
        GuideProgramListHeader("LATER")
    }
    // Programs already shown as now playing or next up are dropped here by start time. Item keys
    // pair the start time with the position, as two listings may share a start. On long press, an
    // ended program with no playable item opens the action program instead. An unresolvable future
    // program does nothing.
    itemsIndexed(
        schedulePrograms.filter { it.startTimeMs !in renderedKeys.excludedStarts },
        key = { index, program -> "${program.startTimeMs}-$index" },
    ) { _, program ->
        GuideProgramCard(
            program = program, focusRequester = scheduleFocus,
            onPositioned = remember(scheduleFocusAttached) { focusAttachedListener(scheduleFocusAttached) },
            onFocused = remember(activeColumn) { schedulePanelFocusListener(activeColumn) },
            nowMs = nowMs.longValue, active = false, muted = (program.endTimeMs ?: 0L) <= nowMs.longValue,
            nextLabel = false, imageMuted = true, bordered = false,
            onSelect = {
                program.resolvePlaybackItem(browsedRow)?.let(onTune) ?: run { if ((program.endTimeMs ?: 0L) <= nowMs.longValue) actionProgram.value = program }
            },
        )
    }
}
