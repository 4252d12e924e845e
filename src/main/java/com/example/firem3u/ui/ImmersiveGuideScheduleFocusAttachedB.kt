/*
 * Layout callback that marks the schedule focus target as attached; the coordinates it receives
 * are ignored.
 */
package com.example.firem3u.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

private class ImmersiveGuideScheduleFocusAttachedB(
    private val scheduleFocusAttached: MutableState<Boolean>
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Only ever sets true; nothing here resets it.
        scheduleFocusAttached.value = true
    }
}
