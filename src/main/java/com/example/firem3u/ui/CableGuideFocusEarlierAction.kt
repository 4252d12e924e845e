/*
 * When invoked, this action steps the guide's time window earlier and then issues a timeline focus
 * request for the focused row's channel. The clock is a constructor argument, so a fixed function
 * can stand in for CableGuideClock.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.firem3u.model.EpgGridRow

internal class CableGuideFocusEarlierAction(
    private val clock: () -> Long,
    private val focusedRow: EpgGridRow?,
    private val windowStartMs: MutableLongState,
    private val filteredRows: List<EpgGridRow>,
    private val focusRequestChannelKey: MutableState<String?>,
    private val focusRequestProgramIndex: MutableIntState,
    private val focusRequestVersion: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The clock reading is passed along with the current start, so the new start can depend on
        // the present time.
        windowStartMs.longValue = cableGuideEarlierWindowStart(windowStartMs.longValue, clock())
        // This runs after the window update and passes null as the channel when no row is focused.
        requestTimelineFocus(
            filteredRows,
            focusRequestChannelKey,
            focusRequestProgramIndex,
            focusRequestVersion,
            focusedRow?.channel,
        )
    }
}
