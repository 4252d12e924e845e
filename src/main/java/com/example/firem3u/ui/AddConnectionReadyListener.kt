/*
 * Placement callback that sets shared state to true, so a screen can tell the add-connection
 * action has been placed at least once.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

// Marks the add-connection action as laid out once it has been placed.
internal class AddConnectionReadyListener(
    private val addConnectionReady: MutableState<Boolean>,
) : Function1<LayoutCoordinates, Unit> {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Set on every placement and never reset here; the coordinates are ignored.
        addConnectionReady.value = true
    }
}
