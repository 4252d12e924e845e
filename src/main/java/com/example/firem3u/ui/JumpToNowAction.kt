/*
 * Wraps jumpToNow, together with its clock and state holders, as a no-argument callback, so one
 * call refreshes now, moves the window to the current hour and activates the schedule column.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Passes the state holders themselves, so anything jumpToNow sets is seen by the guide.
 */
private class JumpToNowAction(
    private val clock: () -> Long,
    private val nowMs: MutableLongState,
    private val windowStartMs: MutableLongState,
    private val activeColumn: MutableState<ImmersiveGuideColumn>,
) : () -> Unit {
    override fun invoke(): Unit = jumpToNow(clock, nowMs, windowStartMs, activeColumn)
}

internal fun jumpToNowAction(clock: () -> Long, nowMs: MutableLongState, windowStartMs: MutableLongState, activeColumn: MutableState<ImmersiveGuideColumn>): () -> Unit =
    JumpToNowAction(clock, nowMs, windowStartMs, activeColumn)
