/*
 * When invoked, this action steps the guide's time window later from its current start, without
 * reading any clock, and then issues a timeline focus request for the focused row's channel.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.firem3u.model.EpgGridRow

internal class CableGuideFocusLaterAction(
    private val focusedRow: EpgGridRow?,
    private val windowStartMs: MutableLongState,
    private val filteredRows: List<EpgGridRow>,
    private val focusRequestChannelKey: MutableState<String?>,
    private val focusRequestProgramIndex: MutableIntState,
    private val focusRequestVersion: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        windowStartMs.longValue = cableGuideLaterWindowStart(windowStartMs.longValue)
        // This runs after the window update; the safe call passes null as the channel when no row
        // is focused.
        requestTimelineFocus(
            filteredRows,
            focusRequestChannelKey,
            focusRequestProgramIndex,
            focusRequestVersion,
            focusedRow?.channel,
        )
    }
}
