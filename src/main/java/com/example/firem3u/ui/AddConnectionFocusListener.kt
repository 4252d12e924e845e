/*
 * Focus callback that copies a FocusState's focus flag into shared state, so a screen can read
 * whether the add-connection action is focused.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/**
 * Tracks whether the add-connection action currently has focus.
 */
internal class AddConnectionFocusListener(
    private val addConnectionFocused: MutableState<Boolean>,
) : Function1<FocusState, Unit> {
    override fun invoke(focus: FocusState) {
        // Mirrors isFocused, so it turns false when focus moves away.
        addConnectionFocused.value = focus.isFocused
    }
}
