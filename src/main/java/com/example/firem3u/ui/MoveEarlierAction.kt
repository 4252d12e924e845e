/*
 * Wraps moveEarlier as a no-argument callback: earlierAction builds a MoveEarlierAction holding
 * the clock, the window start state and the active column state, and each invoke passes all three
 * to moveEarlier.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

private class MoveEarlierAction(
    private val clock: () -> Long,
    private val windowStartMs: MutableLongState,
    private val activeColumn: MutableState<ImmersiveGuideColumn>,
) : () -> Unit {
    override fun invoke(): Unit = moveEarlier(clock, windowStartMs, activeColumn)
}

internal fun earlierAction(clock: () -> Long, windowStartMs: MutableLongState, activeColumn: MutableState<ImmersiveGuideColumn>): () -> Unit =
    MoveEarlierAction(clock, windowStartMs, activeColumn)
