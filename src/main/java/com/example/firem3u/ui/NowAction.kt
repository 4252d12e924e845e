/*
 * Wraps jumpToNow as a () -> Unit callback that keeps the clock and the guide's time and column
 * holders. The clock is read again on each call, and nowAction is the only way to build one,
 * because the class is private.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

/**
 * Hands over the state holders rather than their values, so jumpToNow's updates reach the guide.
 */
private class NowAction(
    private val clock: () -> Long,
    private val nowMs: MutableLongState,
    private val windowStartMs: MutableLongState,
    private val activeColumn: MutableState<ImmersiveGuideColumn>,
) : () -> Unit {
    override fun invoke(): Unit = jumpToNow(clock, nowMs, windowStartMs, activeColumn)
}

internal fun nowAction(clock: () -> Long, nowMs: MutableLongState, windowStartMs: MutableLongState, activeColumn: MutableState<ImmersiveGuideColumn>): () -> Unit =
    NowAction(clock, nowMs, windowStartMs, activeColumn)
