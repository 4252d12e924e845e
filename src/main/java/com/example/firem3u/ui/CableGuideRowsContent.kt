package com.example.firem3u.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import com.example.firem3u.model.EpgGridRow
import com.example.firem3u.model.EpgProgram
import com.example.firem3u.model.PlaybackItem

/**
 * Feeds the guide's lazy list with one row per filtered channel. Most state is passed as holders
 * rather than values, so each row reads the current window start, focus request and clock when it
 * composes.
 */
private class CableGuideRowsContent(
    private val filteredRows: List<EpgGridRow>,
    private val windowEndMs: Long,
    private val channelWidth: Dp,
    private val timelineWidth: Dp,
    private val rowHeight: Dp,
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
    private val categoryRailOpenState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    /**
     * Opening the category rail sets the requested program index to -1 and increments the focus
     * request version. The version therefore changes even when the other request fields repeat
     * earlier values.
     */
    override fun invoke(scope: LazyListScope) {
        // Rows are keyed by CableGuideRowKey, so per-row state follows the item rather than its
        // list position when filtering changes.
        scope.itemsIndexed(
            items = filteredRows,
            key = CableGuideRowKey,
        ) { _, row ->
            CableGuideRow(
                row = row,
                windowStartMs = windowStartMsState.longValue,
                windowEndMs = windowEndMs,
                channelWidth = channelWidth,
                timelineWidth = timelineWidth,
                rowHeight = rowHeight,
                timelineFocusRequester = timelineFocusRequester,
                timelineFocusAttached = timelineFocusAttachedState.value,
                focusRequestChannelKey = focusRequestChannelKeyState.value,
                focusRequestProgramIndex = focusRequestProgramIndexState.intValue,
                onFocusProgram = { focusedEntry ->
                    focusedChannelKeyState.value = focusedEntry.channelKey
                    focusedProgramState.value = focusedEntry.program
                },
                nowMs = nowMsState.longValue,
                onPlay = onPlay,
                onOpenActions = { item ->
                    channelActionState.value = CableGuideChannelAction(item)
                },
                onOpenFuture = { entry, item, isMovie ->
                    futureSelectionState.value = CableGuideFutureSelection(
                        entry = entry,
                        item = item,
                        isMovie = isMovie,
                    )
                },
                onNavigateCategories = {
                    categoryRailOpenState.value = true
                    focusRequestProgramIndexState.intValue = -1
                    focusRequestVersionState.intValue += 1
                },
            )
        }
    }
}
