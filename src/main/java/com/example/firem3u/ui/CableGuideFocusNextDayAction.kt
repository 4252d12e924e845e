/*
 * When invoked, this action moves the window start one calendar day forward, computed in
 * displayTimeZone, and then requests timeline focus for the focused row's channel.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.example.firem3u.model.EpgGridRow

import java.util.TimeZone

internal class CableGuideFocusNextDayAction(
    private val displayTimeZone: TimeZone,
    private val focusedRow: EpgGridRow?,
    private val windowStartMs: MutableLongState,
    private val filteredRows: List<EpgGridRow>,
    private val focusRequestChannelKey: MutableState<String?>,
    private val focusRequestProgramIndex: MutableIntState,
    private val focusRequestVersion: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // The offset 1 is applied to the current window start rather than to a clock reading, so
        // the step is relative to wherever the window already sits.
        windowStartMs.longValue =
            epgCalendarDayWindowStart(windowStartMs.longValue, 1, displayTimeZone)
        // This runs after the window update; the channel is null when no row is focused.
        requestTimelineFocus(
            filteredRows,
            focusRequestChannelKey,
            focusRequestProgramIndex,
            focusRequestVersion,
            focusedRow?.channel,
        )
    }
}
