/*
 * Renders one channel row of the cable guide's lazy list and turns that row's focus and click
 * events into writes on shared Compose state. Invoke lays out the row's programs inside the
 * current window, decides whether this row should take the pending timeline focus, and passes
 * callbacks to CableGuideChannelTimelineRow. Those callbacks update the focused channel and
 * program, open channel or future-program actions, shift the window start earlier or later, or
 * move focus to a neighbouring row. After each window shift or row move they call
 * requestTimelineFocus so that focus lands on the timeline again.
 */
package com.example.firem3u.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import com.example.firem3u.data.personalizationKey
import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.EpgProgram
import com.example.firem3u.model.PlaybackItem

/**
 * Holds the row lists, fixed sizes and window end, plus the mutable states it shares with the
 * surrounding guide. The callbacks read these states when they run, so they see current values
 * rather than the values captured at composition.
 */
internal class CableGuideIndexedItemContent(
    private val items: List<EpgGridRow>,
    private val windowEndMs: Long,
    private val filteredRows: List<EpgGridRow>,
    private val channelWidth: androidx.compose.ui.unit.Dp,
    private val timelineWidth: androidx.compose.ui.unit.Dp,
    private val rowHeight: androidx.compose.ui.unit.Dp,
    private val timelineFocusRequester: FocusRequester,
    private val timelineFocusAttachedState: MutableState<Boolean>,
    private val windowStartMsState: MutableLongState,
    private val focusRequestChannelKeyState: MutableState<String?>,
    private val nowMsState: MutableLongState,
    private val focusRequestProgramIndexState: MutableIntState,
    private val focusedChannelKeyState: MutableState<String?>,
    private val focusedProgramState: MutableState<EpgProgram?>,
    private val onPlay: (PlaybackItem) -> Unit,
    private val channelActionState: MutableState<CableGuideChannelAction?>,
    private val futureSelectionState: MutableState<CableGuideFutureSelection?>,
    private val focusRequestVersionState: MutableIntState,
    private val categoryRailOpenState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        val row = items[index]
        // Reading windowStartMsState here makes this row recompose when the window shifts, so its
        // layouts follow the current start.
        val layouts = cableGuideProgramLayouts(row.programs, windowStartMsState.longValue, windowEndMs)
        // A pending focus request names a channel; without one, the first filtered row is the
        // default focus target.
        val activeFocusChannelKey = focusRequestChannelKeyState.value ?: filteredRows.firstOrNull()?.channel?.personalizationKey()
        val focusThisRow = row.channel.personalizationKey() == activeFocusChannelKey
        // Remembered per state object so that later recompositions pass the same callback instance
        // instead of a new lambda each time.
        val onTimelineFocusAttached = remember(timelineFocusAttachedState) {
            { timelineFocusAttachedState.value = true }
        }
        CableGuideChannelTimelineRow(
            row                          = row,
            layouts                      = layouts,
            rowIndex                     = index,
            nowMs                        = nowMsState.longValue,
            channelWidth                 = channelWidth,
            timelineWidth                = timelineWidth,
            rowHeight                    = rowHeight,
            timelineFocusRequester       = timelineFocusRequester,
            requestFocus                 = focusThisRow,
            focusedProgramIndex          = focusRequestProgramIndexState.intValue,
            timelineFocusAttached        = onTimelineFocusAttached,
            onFocusProgram               = {
                focusedChannelKeyState.value = row.channel.personalizationKey()
                focusedProgramState.value = row.programs.firstOrNull { cableGuideIsAiring(it, nowMsState.longValue) }
            },
            onProgramFocused             = { program ->
                focusedChannelKeyState.value = row.channel.personalizationKey()
                focusedProgramState.value = program
            },
            onPlay                       = { onPlay(row.channel) },
            onChannelInfo                = {
                channelActionState.value = CableGuideChannelAction(row.channel)
            },
            onTimelineActivate           = { program ->
                if (cableGuideIsAiring(program, nowMsState.longValue)) {
                    // Activating a program that is airing now plays the channel; any other program
                    // is stored as a future selection for the guide to handle.
                    onPlay(row.channel)
                } else {
                    futureSelectionState.value = CableGuideFutureSelection(row.channel, program)
                }
            },
            onRequestEarlierOrCategories = {
                if (windowStartMsState.longValue > cableGuideWindowStart(nowMsState.longValue)) {
                    // Steps the window back from the current start using
                    // cableGuideEarlierWindowStart, then requests focus on this same channel so
                    // that focus follows the shifted timeline.
                    windowStartMsState.longValue =
                        cableGuideEarlierWindowStart(
                            currentWindowStartMs = windowStartMsState.longValue,
                            nowMs = nowMsState.longValue
                        )
                    requestTimelineFocus(
                        filteredRows = filteredRows,
                        focusRequestChannelKeyState = focusRequestChannelKeyState,
                        focusRequestProgramIndexState = focusRequestProgramIndexState,
                        focusRequestVersionState = focusRequestVersionState,
                        channel = row.channel
                    )
                } else {
                    // Once the window is at the current time or earlier, asking for earlier opens
                    // the category rail instead.
                    categoryRailOpenState.value = true
                }
            },
            onRequestMore                = {
                // Shift the window forward by three hours.
                windowStartMsState.longValue = windowStartMsState.longValue + CABLE_GUIDE_WINDOW_MS
                requestTimelineFocus(
                    filteredRows = filteredRows,
                    focusRequestChannelKeyState = focusRequestChannelKeyState,
                    focusRequestProgramIndexState = focusRequestProgramIndexState,
                    focusRequestVersionState = focusRequestVersionState,
                    channel = row.channel
                )
            },
            onMoveVertical               = { offset, program ->
                val targetRow = filteredRows.getOrNull(index + offset)
                if (targetRow == null) {
                    // Returning false reports that there is no row at the requested offset, for
                    // example when moving up from the first filtered row or down past the last
                    // one.
                    false
                } else {
                    // Lays out the target row against the same window so that the candidate
                    // programs match what that row shows.
                    val targetLayouts = cableGuideProgramLayouts(
                        programs = targetRow.programs,
                        windowStartMs = windowStartMsState.longValue,
                        windowEndMs = windowEndMs
                    )
                    val targetPrograms = targetLayouts.map { it.program }
                    // The anchor is the focused program's midpoint when both times exist: a start
                    // of 1000 and an end of 3000 give 1000 + (3000 - 1000) / 2 = 2000. With only a
                    // start, the start is used, and with no start, the window start is used.
                    val anchor = when {
                        program.startTimeMs != null && program.endTimeMs != null ->
                            program.startTimeMs + ((program.endTimeMs - program.startTimeMs) / 2L)
                        program.startTimeMs != null -> program.startTimeMs
                        else -> windowStartMsState.longValue
                    }
                    // Picks the target program closest to the anchor, and any negative result is
                    // clamped to 0.
                    val preferredIndex = cableGuideNearestProgramIndex(
                        programs = targetPrograms,
                        referenceTimeMs = anchor
                    ).coerceAtLeast(0)
                    requestTimelineFocus(
                        filteredRows = filteredRows,
                        focusRequestChannelKeyState = focusRequestChannelKeyState,
                        focusRequestProgramIndexState = focusRequestProgramIndexState,
                        focusRequestVersionState = focusRequestVersionState,
                        channel = targetRow.channel,
                        preferredProgramIndex = preferredIndex
                    )
                    // True tells the caller that the move was handled and that focus was requested
                    // on the target channel.
                    true
                }
            }
        )
    }
}
