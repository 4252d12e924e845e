/*
 * Focus-change callback that copies the time control's focus into shared state on both gain and
 * loss.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState

private class ImmersiveGuideTimeControlFocusCallback(
    private val timeControlFocused: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(focused: Boolean) {
        timeControlFocused.value = focused
    }
}
