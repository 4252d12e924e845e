/*
 * Focus callback that copies the home entry's focus into shared state, but only while
 * homeEntryIndex holds -1.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class HomeEntryFocusListener(
    private val homeEntryIndex: MutableState<Int>,
    private val homeEntryFocused: MutableState<Boolean>,
) : (FocusState) -> Unit {

    override fun invoke(focusState: FocusState) {
        // Any other index leaves homeEntryFocused at its last value.
        if (homeEntryIndex.value == -1) homeEntryFocused.value = focusState.isFocused
    }
}
