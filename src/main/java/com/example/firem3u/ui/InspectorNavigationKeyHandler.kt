/*
 * Serves as a key handler that consumes only the key-down of the D-pad right key and then sets
 * pendingInspectorNavigation. The matching key-up and every other key return false, so they pass
 * through unhandled.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class InspectorNavigationKeyHandler(
    private val pendingInspectorNavigation: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean =
        (event.type == KeyEventType.KeyDown &&
            event.key == Key.DirectionRight).also { handled ->
            if (handled) pendingInspectorNavigation.value = true
        }
}
