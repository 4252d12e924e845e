/*
 * When invoked, this action resets the window start from the current clock time and then requests
 * timeline focus for the focused row's channel. The channel is null when no row is focused.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.firem3u.model.EpgGridRow

internal class CableGuideFocusNowAction(
    private val clock: () -> Long,
    private val focusedRow: EpgGridRow?,
    private val windowStartMs: MutableLongState,
    private val filteredRows: List<EpgGridRow>,
    private val focusRequestChannelKey: MutableState<String?>,
    private val focusRequestProgramIndex: MutableIntState,
    private val focusRequestVersion: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The old start is overwritten without being read, so any earlier, later or day steps are
        // discarded.
        windowStartMs.longValue = cableGuideWindowStart(clock())
        requestTimelineFocus(
            filteredRows,
            focusRequestChannelKey,
            focusRequestProgramIndex,
            focusRequestVersion,
            focusedRow?.channel,
        )
    }
}
