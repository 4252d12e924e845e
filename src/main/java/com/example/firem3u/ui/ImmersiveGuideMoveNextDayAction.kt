/*
 * Builds a callback that moves the guide window start forward one calendar day in the display time
 * zone, then switches the active column to the schedule.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import java.util.Calendar
import java.util.TimeZone

private class ImmersiveGuideMoveNextDayAction(
    private val displayTimeZone: TimeZone,
    private val windowStartMs: MutableLongState,
    private val activeColumn: MutableState<ImmersiveGuideColumn>
) : () -> Unit {
    override fun invoke() {
        // Advance the guide window by one calendar day in the display time zone.
        val calendar = Calendar.getInstance(displayTimeZone)
        calendar.timeInMillis = windowStartMs.longValue
        // Adding to DAY_OF_YEAR keeps the local time of day, so across a daylight-saving change
        // the step is 23 or 25 hours.
        calendar.add(Calendar.DAY_OF_YEAR, 1)
        windowStartMs.longValue = calendar.timeInMillis
        activeColumn.value = ImmersiveGuideColumn.SCHEDULE
    }
}

/**
 * The class is private to this file, so other code reaches it only through this function, as a
 * plain () -> Unit.
 */
internal fun nextDayAction(displayTimeZone: TimeZone, windowStartMs: MutableLongState, activeColumn: MutableState<ImmersiveGuideColumn>): () -> Unit =
    ImmersiveGuideMoveNextDayAction(displayTimeZone, windowStartMs, activeColumn)
