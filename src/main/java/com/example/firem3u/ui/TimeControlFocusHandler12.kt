/*
 * Focus-change callback: every call stores the given focused flag in timeControlFocused, replacing
 * the previous value.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class TimeControlFocusHandler12(
    private val timeControlFocused: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        timeControlFocused.value = focused
    }
}
