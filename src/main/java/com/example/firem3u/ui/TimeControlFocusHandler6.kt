/*
 * Focus-change callback: each call overwrites timeControlFocused with the latest focused flag it
 * receives.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class TimeControlFocusHandler6(
    private val timeControlFocused: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        timeControlFocused.value = focused
    }
}
