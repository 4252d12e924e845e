/*
 * Focus-change callback that writes each reported focused flag into the shared timeControlFocused
 * state.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class TimeControlFocusHandler10(
    private val timeControlFocused: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        timeControlFocused.value = focused
    }
}
