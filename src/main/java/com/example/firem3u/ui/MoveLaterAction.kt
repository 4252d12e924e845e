/*
 * Packages moveLater as a no-argument callback: laterAction captures the window start and active
 * column states, and each invoke hands them to moveLater.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

private class MoveLaterAction(
    private val windowStartMs: MutableLongState,
    private val activeColumn: MutableState<ImmersiveGuideColumn>,
) : () -> Unit {
    override fun invoke(): Unit = moveLater(windowStartMs, activeColumn)
}

internal fun laterAction(windowStartMs: MutableLongState, activeColumn: MutableState<ImmersiveGuideColumn>): () -> Unit =
    MoveLaterAction(windowStartMs, activeColumn)
