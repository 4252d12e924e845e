/*
 * Focus callback that copies the card's current focused flag into shared state, so focus loss sets
 * it false.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class LiveCardFocusListener(
    private val liveCardFocused: MutableState<Boolean>,
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        liveCardFocused.value = focusState.isFocused
    }
}
