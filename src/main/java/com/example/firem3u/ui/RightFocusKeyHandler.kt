/*
 * Key listener that flags a pending right focus move when Right is pressed and clears it for any
 * other key.
 */
package com.example.firem3u.ui

import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class RightFocusKeyHandler(
    private val pendingRightFocus: androidx.compose.runtime.MutableState<Boolean>
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(event: androidx.compose.ui.input.key.KeyEvent): Boolean {
        // Only key-down events change the flag, so key-up events leave it untouched.
        if (event.type == androidx.compose.ui.input.key.KeyEventType.KeyDown) {
            if (event.key == androidx.compose.ui.input.key.Key.DirectionRight) {
                pendingRightFocus.value = true
            } else {
                pendingRightFocus.value = false
            }
        }
        // Never consumes the event, so other key handlers still receive it.
        return false
    }
}
