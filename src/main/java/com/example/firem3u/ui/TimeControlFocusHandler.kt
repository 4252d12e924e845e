/*
 * Builds a (Boolean) -> Unit focus callback that copies each focus change into a shared
 * MutableState.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

/**
 * Writes every focus change through, so the shared flag follows this control's focus.
 */
private class TimeControlFocusHandler(
    private val timeControlFocused: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        timeControlFocused.value = focused
    }
}

/**
 * The class stays private, so callers only see the plain function type.
 */
internal fun timeControlFocusListener(timeControlFocused: MutableState<Boolean>): (Boolean) -> Unit =
    TimeControlFocusHandler(timeControlFocused)
