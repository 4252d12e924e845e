/*
 * Turns movePreviousDay into a no-argument callback. previousDayAction captures the display time
 * zone with the window start and active column states, and each invoke forwards them to
 * movePreviousDay.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.TimeZone

private class MovePreviousDayAction(
    private val displayTimeZone: TimeZone,
    private val windowStartMs: MutableLongState,
    private val activeColumn: MutableState<ImmersiveGuideColumn>,
) : () -> Unit {
    override fun invoke(): Unit = movePreviousDay(displayTimeZone, windowStartMs, activeColumn)
}

internal fun previousDayAction(displayTimeZone: TimeZone, windowStartMs: MutableLongState, activeColumn: MutableState<ImmersiveGuideColumn>): () -> Unit =
    MovePreviousDayAction(displayTimeZone, windowStartMs, activeColumn)
